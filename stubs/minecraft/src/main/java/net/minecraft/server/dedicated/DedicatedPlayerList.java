// Stand-in for net.minecraft.server.dedicated.DedicatedPlayerList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.dedicated;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** The player list of a dedicated server. */
public class DedicatedPlayerList extends PlayerList {
    public DedicatedPlayerList(DedicatedServer server, PlayerDataStorage playerIo) {
        // This constructor only passes on to PlayerList, while Minecraft's dedicated player list
        // also loads the ban, op and white lists from their files.
        super(server, playerIo);
    }

    @Override
    public DedicatedServer m_7873_() {
        return (DedicatedServer) super.m_7873_();
    }
}
