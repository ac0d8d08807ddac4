// Stand-in for net.minecraft.client.server.IntegratedPlayerList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.server;

import net.minecraft.server.players.PlayerList;

/** The player list of the integrated server. */
public class IntegratedPlayerList extends PlayerList {
    public IntegratedPlayerList(IntegratedServer server) {
        super(server);
    }
}
