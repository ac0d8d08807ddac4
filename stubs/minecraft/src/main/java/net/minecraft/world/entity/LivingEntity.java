// Stand-in for net.minecraft.world.entity.LivingEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

public class LivingEntity {
}
