// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted before and after each client tick. */
public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
