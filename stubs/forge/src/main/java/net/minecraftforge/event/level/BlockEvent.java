// Stand-in for net.minecraftforge.event.level.BlockEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class EntityMultiPlaceEvent {
    }
    public static class EntityPlaceEvent {
    }
}
