// Stand-in for net.minecraftforge.client.event.RenderLevelStageEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
