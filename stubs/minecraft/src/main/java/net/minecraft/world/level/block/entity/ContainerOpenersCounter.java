// Stand-in for net.minecraft.world.level.block.entity.ContainerOpenersCounter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

public class ContainerOpenersCounter {
}
