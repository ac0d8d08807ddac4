// Stand-in for net.minecraftforge.event.server.ServerStoppingEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server begins to stop, before levels are saved. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
