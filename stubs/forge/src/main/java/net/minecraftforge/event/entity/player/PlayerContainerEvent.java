// Stand-in for net.minecraftforge.event.entity.player.PlayerContainerEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent {
    public static class Close {
    }
    public static class Open {
    }
}
