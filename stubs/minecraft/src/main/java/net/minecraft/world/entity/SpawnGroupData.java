// Stand-in for net.minecraft.world.entity.SpawnGroupData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
