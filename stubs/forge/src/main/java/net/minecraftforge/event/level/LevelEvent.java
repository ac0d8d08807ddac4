// Stand-in for net.minecraftforge.event.level.LevelEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.level;

public class LevelEvent {
    public static class CreateSpawnPosition {
    }
    public static class Load {
    }
    public static class Unload {
    }
}
