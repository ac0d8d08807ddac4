// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
    public static class Post {
    }
}
