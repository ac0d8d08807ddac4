// Stand-in for net.minecraftforge.client.event.ViewportEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

public class ViewportEvent {
    public static class ComputeFogColor {
    }
    public static class RenderFog {
    }
}
