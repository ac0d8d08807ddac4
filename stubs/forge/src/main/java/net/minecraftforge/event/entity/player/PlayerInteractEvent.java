// Stand-in for net.minecraftforge.event.entity.player.PlayerInteractEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
    public static class RightClickBlock {
    }
}
