// Stand-in for net.minecraft.server.level.ServerChunkCache (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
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

    /** tick */
    public void m_201698_(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        f_8325_.tick();
        if (tickChunks) {
            int randomTickSpeed = level.m_46469_().m_46215_(net.minecraft.world.level.GameRules.RULE_RANDOMTICKING);
            for (LevelChunk chunk : f_8325_.loadedChunks()) {
                level.m_8714_(chunk, randomTickSpeed);
            }
        }
    }

    /** move: the player's chunks follow it */
    public void m_8385_(ServerPlayer player) {
        f_8325_.move(player);
    }

    /** save */
    public void m_8419_(boolean flush) {
        f_8325_.saveAll(flush);
    }

}
