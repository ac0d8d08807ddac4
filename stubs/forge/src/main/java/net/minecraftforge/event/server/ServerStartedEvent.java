// Stand-in for net.minecraftforge.event.server.ServerStartedEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server is up. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
