// Stand-in for net.minecraftforge.client.event.ScreenEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class Init {
    }
    public static class KeyPressed {
    }
    public static class KeyReleased {
    }
    public static class MouseButtonPressed {
    }
    public static class Opening {
    }
    public static class Render {
    }
}
