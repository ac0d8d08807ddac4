// Stand-in for net.neoforged.neoforge.event.server.ServerStoppingEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server begins to stop. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
