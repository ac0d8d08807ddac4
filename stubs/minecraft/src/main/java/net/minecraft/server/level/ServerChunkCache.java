// Stand-in for net.minecraft.server.level.ServerChunkCache (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The chunks of a server level: asks the chunk map for them, generating to the wanted status on demand. */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    /** chunkMap */
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level, generator);
    }

    /** getChunk: with load, generates up to the status; without, only what has reached it */
    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        if (load) {
            // In this stub, generation runs directly on the calling thread and adds no ticket.
            // Minecraft adds a short-lived ticket and waits through the main thread's task queue.
            return f_8325_.getOrGenerate(x, z, status);
        }
        return f_8325_.getIfReached(x, z, status);
    }

    /** getChunkNow: the full chunk if loaded, never generating */
    public LevelChunk m_7131_(int x, int z) {
        ChunkAccess chunk = f_8325_.getIfReached(x, z, ChunkStatus.f_62326_);
        return chunk instanceof LevelChunk levelChunk ? levelChunk : null;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return m_7131_(x, z);
    }

    /** hasChunk */
    public boolean m_5563_(int x, int z) {
        return m_7131_(x, z) != null;
    }


    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return f_8325_.generator();
    }

    public ChunkGenerator getGenerator() {
        return m_8481_();
    }

    /** randomState */
    public RandomState m_214994_() {
        return f_8325_.randomState();
    }

    public RandomState randomState() {
        return m_214994_();
    }

    /** getGeneratorState */
    public ChunkGeneratorStructureState m_255415_() {
        return f_8325_.generatorState();
    }

    /** getLoadedChunksCount */
    public int m_8482_() {
        // This stub counts only full chunks, while Minecraft's count is the number of chunk
        // holders, whatever their status.
        return f_8325_.loadedCount();
    }

    /** addRegionTicket: the chunks within the radius are loaded and kept */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        f_8325_.addTicket(type, pos, radius, value);
    }

    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        f_8325_.removeTicket(type, pos, radius, value);
    }

    /** The newer ticket call: loads the chunks within the radius now and keeps them. */
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType<ChunkPos> type, ChunkPos pos, int radius) {
        f_8325_.addTicket(type, pos, radius, pos);
        return CompletableFuture.completedFuture(null);
    }

    /** The newer counterpart of {@link #addTicketAndLoadWithRadius}. */
    public void removeTicketWithRadius(TicketType<ChunkPos> type, ChunkPos pos, int radius) {
        f_8325_.removeTicket(type, pos, radius, pos);
    }

    /**
     * tick: the chunk map's tick, then each loaded chunk: where mobs spawn (doMobSpawning), the
     * natural spawner's turn in the chunks near a player (persistent mobs every 400 ticks), then the chunk's tick.
     */
    public void m_201698_(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        f_8325_.tick();
        if (tickChunks) {
            int randomTickSpeed = level.m_46469_().m_46215_(net.minecraft.world.level.GameRules.RULE_RANDOMTICKING);
            java.util.List<LevelChunk> chunks = new java.util.ArrayList<>(f_8325_.loadedChunks());
            java.util.Set<LevelChunk> spawning = new java.util.HashSet<>(
                    chunks.stream().filter(this::anyPlayerCloseEnoughForSpawning).toList());
            boolean spawnMobs = level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING);
            NaturalSpawner.SpawnState state = NaturalSpawner.m_186524_(spawning.size(), level.m_8583_());
            boolean spawnPersistent = level.m_46467_() % 400L == 0L;
            for (LevelChunk chunk : chunks) {
                if (spawnMobs && spawning.contains(chunk)) {
                    // This stub always passes true for friendly and hostile spawns, while
                    // Minecraft passes the server's spawn settings, so on peaceful it spawns no
                    // monsters.
                    NaturalSpawner.m_47029_(level, chunk, state, true, true, spawnPersistent);
                }
                // This stub ticks every loaded chunk in load order. Minecraft shuffles the chunks
                // and ticks only those near a player.
                level.m_8714_(chunk, randomTickSpeed);
            }
        }
    }

    /** move: the player's chunks follow it */
    public void m_8385_(ServerPlayer player) {
        f_8325_.move(player);
    }

    /** A player who is no spectator stands within 128 blocks (horizontally) of the chunk's middle. */
    private boolean anyPlayerCloseEnoughForSpawning(LevelChunk chunk) {
        double x = chunk.m_7697_().m_45604_() + 8.0;
        double z = chunk.m_7697_().m_45605_() + 8.0;
        return level.m_6907_().stream().anyMatch(player -> !player.m_5833_()
                && (player.m_20185_() - x) * (player.m_20185_() - x) + (player.m_20189_() - z) * (player.m_20189_() - z) < 16384.0);
    }

    /** save */
    public void m_8419_(boolean flush) {
        f_8325_.saveAll(flush);
    }

}
