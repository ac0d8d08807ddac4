// Stand-in for net.neoforged.neoforge.event.level.LevelEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Load {
    }
}
