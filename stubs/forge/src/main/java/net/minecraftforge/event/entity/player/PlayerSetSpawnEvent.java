// Stand-in for net.minecraftforge.event.entity.player.PlayerSetSpawnEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity.player;

public class PlayerSetSpawnEvent {
}
