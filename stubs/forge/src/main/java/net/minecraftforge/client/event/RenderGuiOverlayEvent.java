// Stand-in for net.minecraftforge.client.event.RenderGuiOverlayEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
