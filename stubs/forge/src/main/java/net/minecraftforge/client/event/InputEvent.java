// Stand-in for net.minecraftforge.client.event.InputEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

public class InputEvent {
    public static class Key {
    }
    public static class MouseButton {
    }
}
