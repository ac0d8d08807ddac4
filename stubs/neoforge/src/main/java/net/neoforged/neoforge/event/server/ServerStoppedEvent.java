// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
