// Stand-in for net.minecraftforge.client.event.ModelEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

public class ModelEvent {
    public static class ModifyBakingResult {
    }
    public static class RegisterAdditional {
    }
}
