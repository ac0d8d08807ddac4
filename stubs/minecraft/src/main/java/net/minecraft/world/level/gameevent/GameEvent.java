// Stand-in for net.minecraft.world.level.gameevent.GameEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
