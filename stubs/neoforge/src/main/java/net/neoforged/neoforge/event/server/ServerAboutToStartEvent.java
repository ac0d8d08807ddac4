// Stand-in for net.neoforged.neoforge.event.server.ServerAboutToStartEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted before the server loads its levels. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
