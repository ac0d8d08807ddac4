// Stand-in for net.minecraftforge.event.level.ChunkWatchEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.level;

public class ChunkWatchEvent {
    public static class Watch {
    }
}
