// Stand-in for net.minecraftforge.event.OnDatapackSyncEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}
