// Stand-in for net.neoforged.neoforge.client.event.ScreenEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class KeyPressed {
    }
    public static class MouseButtonPressed {
    }
    public static class Render {
    }
}
