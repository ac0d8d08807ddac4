// Stand-in for net.minecraft.server.level.ChunkMap (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The chunks of a level by position, and their generation. A chunk is brought to a status by
 * running each status in order; a status with a range first brings the neighbours within it to
 * the status before it, then works on the square of chunks. The last status turns the proto chunk
 * into the level's chunk. Everything runs on the calling thread. Chunks with tickets stay loaded.
 */
public class ChunkMap {
    private static final java.util.concurrent.Executor DIRECT = Runnable::run;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState chunkGeneratorState;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Map<Long, Integer> ticketCounts = new HashMap<>();
    private final java.util.Set<Long> generating = new java.util.HashSet<>();

    public ChunkMap(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        RegistryAccess registries = level.m_9598_();
        long seed = level.m_7328_();
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.m_224341_().m_203334_() : NoiseGeneratorSettings.overworld();
        this.randomState = RandomState.m_255302_(settings, registries.m_255025_(Registries.f_256865_), seed);
        this.chunkGeneratorState = generator.m_255169_(registries.m_255025_(Registries.f_256998_), randomState, seed);
    }

    ChunkGenerator generator() {
        return generator;
    }

    RandomState randomState() {
        return randomState;
    }

    ChunkGeneratorStructureState generatorState() {
        return chunkGeneratorState;
    }

    /** getUpdatingChunkIfPresent */
    public ChunkHolder m_140174_(long pos) {
        return updatingChunkMap.get(pos);
    }

    /** getVisibleChunkIfPresent */
    public ChunkHolder m_140327_(long pos) {
        return updatingChunkMap.get(pos);
    }

    /** The chunk at the position if it has reached the status, without generating. */
    ChunkAccess getIfReached(int x, int z, ChunkStatus status) {
        ChunkHolder holder = updatingChunkMap.get(ChunkPos.m_45589_(x, z));
        ChunkAccess chunk = holder == null ? null : holder.getLatestChunk();
        return chunk != null && chunk.m_6415_().m_62427_(status) ? chunk : null;
    }

    /** The chunk at the position, generated up to at least the status. */
    ChunkAccess getOrGenerate(int x, int z, ChunkStatus target) {
        long key = ChunkPos.m_45589_(x, z);
        ChunkHolder holder = updatingChunkMap.get(key);
        if (holder == null) {
            holder = new ChunkHolder(new ChunkPos(x, z));
            updatingChunkMap.put(key, holder);
        }
        ChunkAccess chunk = holder.getLatestChunk();
        if (chunk == null) {
            chunk = new ProtoChunk(holder.m_140092_(), UpgradeData.f_63320_, level,
                    level.m_9598_().m_175515_(Registries.f_256952_), null);
            holder.setChunk(chunk);
        }
        if (!generating.add(key)) {
            // Asked again while one of its own steps runs: it stays at the status it has reached.
            return chunk;
        }
        try {
            chunk = advance(holder, chunk, target);
        } finally {
            generating.remove(key);
        }
        return chunk;
    }

    private ChunkAccess advance(ChunkHolder holder, ChunkAccess chunk, ChunkStatus target) {
        int x = holder.m_140092_().f_45578_;
        int z = holder.m_140092_().f_45579_;
        for (ChunkStatus status : ChunkStatus.m_62349_()) {
            if (chunk.m_6415_().m_62427_(status)) {
                continue;
            }
            if (status.m_62445_() > target.m_62445_()) {
                break;
            }
            int range = status == ChunkStatus.f_62326_ ? 0 : status.range();
            List<ChunkAccess> neighborhood = new ArrayList<>((2 * range + 1) * (2 * range + 1));
            for (int dz = -range; dz <= range; dz++) {
                for (int dx = -range; dx <= range; dx++) {
                    neighborhood.add(dx == 0 && dz == 0 ? chunk : getOrGenerate(x + dx, z + dz, status.m_62482_()));
                }
            }
            ChunkHolder owner = holder;
            chunk = status.m_280308_(DIRECT, level, generator, level.m_215082_(), lightEngine,
                    done -> CompletableFuture.completedFuture(Either.left(done instanceof ProtoChunk proto
                            ? promote(owner, proto) : done)), neighborhood).join()
                    .map(done -> done, failure -> {
                        throw new IllegalStateException("Chunk " + owner.m_140092_() + " failed at " + status);
                    });
        }
        return chunk;
    }

    /**
     * The full step: the level's chunk is made from the generated proto chunk and takes its place; then, as it
     * starts ticking, the blocks generation marked are post-processed.
     */
    private LevelChunk promote(ChunkHolder holder, ProtoChunk proto) {
        LevelChunk full = new LevelChunk(level, proto);
        holder.currentlyLoading = full;
        try {
            full.setFullStatus(FullChunkStatus.ENTITY_TICKING);
            full.m_62913_(true);
            holder.setChunk(full);
            level.chunkLoaded(full);
        } finally {
            holder.currentlyLoading = null;
        }
        full.m_62812_();
        return full;
    }

    /** Loads the chunks within the radius to full and keeps them while the ticket stays. */
    <T> void addTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int x = pos.f_45578_ + dx;
                int z = pos.f_45579_ + dz;
                getOrGenerate(x, z, ChunkStatus.f_62326_);
                ticketCounts.merge(ChunkPos.m_45589_(x, z), 1, Integer::sum);
            }
        }
    }

    <T> void removeTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                ticketCounts.computeIfPresent(ChunkPos.m_45589_(pos.f_45578_ + dx, pos.f_45579_ + dz),
                        (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }

    /** The full chunks loaded now, in load order. */
    List<LevelChunk> loadedChunks() {
        List<LevelChunk> chunks = new ArrayList<>();
        for (ChunkHolder holder : updatingChunkMap.values()) {
            if (holder.m_212234_() != null) {
                chunks.add(holder.m_212234_());
            }
        }
        return chunks;
    }

    int loadedCount() {
        int count = 0;
        for (ChunkHolder holder : updatingChunkMap.values()) {
            if (holder.m_212234_() != null) {
                count++;
            }
        }
        return count;
    }

    void tick() {
    }

    /** Chunks live in memory only; nothing is written. */
    void saveAll(boolean flush) {
    }
}
