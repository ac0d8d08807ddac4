// Stand-in for net.minecraftforge.event.TickEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
    }
    public static class Phase {
    }
    public static class RenderTickEvent {
    }
    public static class ServerTickEvent {
    }
}
