// Stand-in for net.neoforged.neoforge.client.event.RenderFrameEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
    public static class Post {
    }
}
