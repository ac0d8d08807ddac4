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

/**
 * The players on the server, by join order and by UUID, where their data is saved, the view distance and the
 * operators (ops.json in the server folder: uuid, name, level).
 */
public class PlayerList {
    /** The permission level an operator gets (the game's default op-permission-level). */
    private static final int OP_LEVEL = 4;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /** playerIo */
    private final PlayerDataStorage f_11204_;
    private int viewDistance = 10;
    private int simulationDistance = 10;
    /** ops: name and permission level by UUID */
    private final Map<UUID, Map.Entry<String, Integer>> f_11193_ = new java.util.LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this(server, new PlayerDataStorage(server.m_129843_(LevelResource.PLAYER_DATA_DIR).toFile()));
    }

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.f_11204_ = playerIo;
        java.nio.file.Path file = opsFile();
        if (java.nio.file.Files.isRegularFile(file)) {
            try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file)) {
                for (com.google.gson.JsonElement element : com.google.gson.JsonParser.parseReader(reader).getAsJsonArray()) {
                    com.google.gson.JsonObject op = element.getAsJsonObject();
                    f_11193_.put(UUID.fromString(op.get("uuid").getAsString()),
                            Map.entry(op.get("name").getAsString(), op.get("level").getAsInt()));
                }
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    private java.nio.file.Path opsFile() {
        return server.getServerDirectory().resolve("ops.json");
    }

    /** op: the player becomes an operator, and ops.json is written */
    public void m_5749_(com.mojang.authlib.GameProfile profile) {
        // Every new op gets level 4, while the game takes the level from the server's
        // op-permission-level setting and resends the permission level to that player if they are
        // online, which never happens here.
        f_11193_.put(profile.getId(), Map.entry(profile.getName(), OP_LEVEL));
        com.google.gson.JsonArray ops = new com.google.gson.JsonArray();
        f_11193_.forEach((uuid, op) -> {
            com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
            entry.addProperty("uuid", uuid.toString());
            entry.addProperty("name", op.getKey());
            entry.addProperty("level", op.getValue());
            entry.addProperty("bypassesPlayerLimit", false);
            ops.add(entry);
        });
        try {
            java.nio.file.Files.writeString(opsFile(),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(ops));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Cannot write " + opsFile(), e);
        }
    }

    /** isOp */
    public boolean m_11303_(com.mojang.authlib.GameProfile profile) {
        return f_11193_.containsKey(profile.getId());
    }

    /** The operator's permission level, 0 for a player who is none. */
    public int opLevel(com.mojang.authlib.GameProfile profile) {
        Map.Entry<String, Integer> op = f_11193_.get(profile.getId());
        return op == null ? 0 : op.getValue();
    }


    /** getServer */
    public MinecraftServer m_7873_() {
        return server;
    }

    /** placeNewPlayer: the player gets a packet listener on the connection, joins its level and its inventory goes to its client */
    public void m_11261_(Connection connection, ServerPlayer player) {
        // The game's placeNewPlayer also sends the login packet and player-info updates and
        // broadcasts the join message, none of which happens here.
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        CompoundTag saved = f_11204_.load(player.m_20148_());
        if (saved != null) {
            player.m_20258_(saved);
        }
        ServerLevel level = player.m_284548_();
        level.m_8834_(player);
        player.m_143429_();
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

    /**
     * respawn: the player's entity leaves its level and a new one (same profile, same entity id, same connection)
     * takes over its data (restoreFrom) and tags, at the overworld's spawn (respawn points are not modelled), joins
     * the overworld and the list; then the loader's respawn event.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        players.remove(player);
        player.m_284548_().m_143261_(player, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129783_();
        ServerPlayer respawned = new ServerPlayer(server, level, player.m_36316_());
        respawned.f_8906_ = player.f_8906_;
        if (respawned.f_8906_ != null) {
            respawned.f_8906_.f_9743_ = respawned;
        }
        respawned.m_9015_(player, keepEverything);
        respawned.m_20234_(player.m_19879_());
        player.m_19880_().forEach(respawned::m_20049_);
        net.minecraft.core.BlockPos spawn = level.m_220360_();
        respawned.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, level.m_220361_(), 0.0F);
        level.m_8834_(respawned);
        players.add(respawned);
        playersByUUID.put(respawned.m_20148_(), respawned);
        respawned.m_143429_();
        net.minecraft.world.level.GameplayHooks.get().playerRespawned(respawned, keepEverything);
        return respawned;
    }

    /** save: the player's data goes to playerdata/UUID.dat */
    protected void m_6765_(ServerPlayer player) {
        // Only the entity data is written, while the game's save also writes the player's
        // statistics and advancements.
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
            // Players are removed without being disconnected, where the game's removeAll first
            // disconnects each one with the server-shutdown message.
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

    /** setViewDistance: the radius in chunks each player loads and sees (server.properties view-distance) */
    public void m_11217_(int viewDistance) {
        // The value is only stored, while the game's setViewDistance also sends the new radius to
        // every player and passes it to each level's chunk source.
        this.viewDistance = viewDistance;
    }

}
