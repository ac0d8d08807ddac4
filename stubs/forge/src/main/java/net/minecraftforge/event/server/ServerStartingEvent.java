// Stand-in for net.minecraftforge.event.server.ServerStartingEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted after the levels are loaded, before the server starts ticking. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
