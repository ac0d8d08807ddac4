// Stand-in for net.minecraftforge.client.event.ClientPlayerNetworkEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingIn {
    }
    public static class LoggingOut {
    }
}
