// Stand-in for net.minecraft.server.players.PlayerList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** The players on the server, by join order and by UUID, and where their data is saved. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /** playerIo */
    private final PlayerDataStorage f_11204_;
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this(server, new PlayerDataStorage(server.m_129843_(LevelResource.PLAYER_DATA_DIR).toFile()));
    }

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.f_11204_ = playerIo;
    }


    /** getServer */
    public MinecraftServer m_7873_() {
        return server;
    }

    /** placeNewPlayer: the player gets a packet listener on the connection and joins its level */
    public void m_11261_(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        CompoundTag saved = f_11204_.load(player.m_20148_());
        if (saved != null) {
            player.m_20258_(saved);
        }
        ServerLevel level = player.m_284548_();
        level.m_8834_(player);
    }

    public void m_11286_(ServerPlayer player) {
        remove(player);
    }

    /** remove: saves the player and takes it out of its level and the list */
    public void remove(ServerPlayer player) {
        m_6765_(player);
        player.m_9231_();
        player.m_284548_().m_143261_(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.m_20148_()) == player) {
            playersByUUID.remove(player.m_20148_());
        }
    }

    /** save: the player's data goes to playerdata/UUID.dat */
    protected void m_6765_(ServerPlayer player) {
        f_11204_.save(player.m_20148_(), player.m_20240_(new CompoundTag()));
    }

    /** saveAll */
    public void m_11302_() {
        for (ServerPlayer player : players) {
            m_6765_(player);
        }
    }

    /** removeAll */
    public void m_11313_() {
        for (ServerPlayer player : List.copyOf(players)) {
            m_11286_(player);
        }
    }

    /** tick */
    public void m_11288_() {
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** getPlayer(UUID) */
    public ServerPlayer m_11259_(UUID uuid) {
        return playersByUUID.get(uuid);
    }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }




    /** getViewDistance */
    public int m_11312_() {
        return viewDistance;
    }

    public int getViewDistance() {
        return viewDistance;
    }

}
