// Stand-in for net.minecraft.world.entity.player.Player (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.player;

public class Player {
}
