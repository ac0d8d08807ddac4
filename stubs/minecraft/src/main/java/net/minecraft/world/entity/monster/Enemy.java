// Stand-in for net.minecraft.world.entity.monster.Enemy (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
