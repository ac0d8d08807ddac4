// Stand-in for net.minecraft.world.entity.Mob (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

public class Mob {
}
