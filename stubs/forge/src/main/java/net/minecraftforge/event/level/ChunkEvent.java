// Stand-in for net.minecraftforge.event.level.ChunkEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
}
