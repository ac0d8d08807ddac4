// Stand-in for net.minecraft.server.level.ChunkMap (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The chunks of a level by position, and their generation. A chunk is brought to a status by
 * running each status in order; a status with a range first brings the neighbours within it to
 * the status before it, then works on the square of chunks. The last status turns the proto chunk
 * into the level's chunk. Everything runs on the calling thread. Chunks with tickets stay loaded.
 *
 * <p>A chunk the level's chunk folder holds is read from there (ChunkSerializer's NBT, one compressed file per chunk)
 * instead of being generated, and carries on from its saved status; saving writes every chunk changed since. Each
 * player holds a ticket on the chunks within the view distance around the chunk it stands in, moved with it, and
 * watches those chunks.
 */
public class ChunkMap {
    private static final java.util.concurrent.Executor DIRECT = Runnable::run;
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /** The ticket a player holds on the chunks around it. */
    private static final TicketType<ChunkPos> PLAYER = TicketType.m_9462_("player",
            Comparator.comparingLong(ChunkPos::m_45588_));

    /** The square of chunks a player sees: around the chunk it stands in, within the view distance. */
    private record View(ChunkPos center, int radius) {
        boolean contains(int x, int z) {
            return Math.abs(x - center.f_45578_) <= radius && Math.abs(z - center.f_45579_) <= radius;
        }
    }

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState chunkGeneratorState;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Map<Long, Integer> ticketCounts = new HashMap<>();
    private final java.util.Set<Long> generating = new java.util.HashSet<>();
    private final Map<ServerPlayer, View> playerViews = new java.util.LinkedHashMap<>();
    private final Path folder;

    public ChunkMap(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        RegistryAccess registries = level.m_9598_();
        long seed = level.m_7328_();
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.m_224341_().m_203334_() : NoiseGeneratorSettings.overworld();
        this.randomState = RandomState.m_255302_(settings, registries.m_255025_(Registries.f_256865_), seed);
        this.chunkGeneratorState = generator.m_255169_(registries.m_255025_(Registries.f_256998_), randomState, seed);
        this.folder = level.chunkFolder();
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
        // This stub returns the same map as the updating lookup. Minecraft keeps a separate
        // visible map that is refreshed only between ticks, so a holder added mid-tick is not yet
        // visible there.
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
            chunk = read(holder.m_140092_());
            if (chunk instanceof LevelChunk full) {
                becomeLevelChunk(holder, full, false);
                return full;
            }
            if (chunk == null) {
                chunk = new ProtoChunk(holder.m_140092_(), UpgradeData.f_63320_, level,
                        level.m_9598_().m_175515_(Registries.f_256952_), null);
            }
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
        becomeLevelChunk(holder, full, true);
        full.m_62812_();
        return full;
    }

    /** The level chunk takes its place in the holder and ticks; the level is told it loaded (new or read). */
    private void becomeLevelChunk(ChunkHolder holder, LevelChunk full, boolean newChunk) {
        holder.currentlyLoading = full;
        try {
            // In this stub, every loaded chunk ticks entities at once. In Minecraft, a chunk's
            // full status follows its ticket level, so chunks near the edge of a ticket's reach
            // only border or block-tick.
            full.setFullStatus(FullChunkStatus.ENTITY_TICKING);
            full.m_62913_(true);
            holder.setChunk(full);
            level.chunkLoaded(full, newChunk);
        } finally {
            holder.currentlyLoading = null;
        }
    }

    private Path file(ChunkPos pos) {
        // This stub writes one file per chunk, while Minecraft stores chunks in region files of 32
        // by 32 chunks.
        return folder.resolve("c." + pos.f_45578_ + "." + pos.f_45579_ + ".dat");
    }

    /** The chunk saved at the position (the level is told of its NBT), or null when none is or it can't be read. */
    private ChunkAccess read(ChunkPos pos) {
        Path file = file(pos);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            // This stub reads the tag as it is, while Minecraft first runs saved chunk NBT through
            // its data fixers to upgrade older formats.
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            ChunkAccess chunk = ChunkSerializer.read(level, pos, tag);
            level.chunkData(chunk, tag, true);
            return chunk;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't load chunk {}, it is generated again", pos, e);
            return null;
        }
    }

    /** Loads the chunks within the radius to full and keeps them while the ticket stays. */
    <T> void addTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int x = pos.f_45578_ + dx;
                int z = pos.f_45579_ + dz;
                // In this stub, the type and value are ignored and only a count per chunk is kept.
                // Every chunk in the square is generated to full at once, while Minecraft loads
                // through its ticket levels on worker threads.
                getOrGenerate(x, z, ChunkStatus.f_62326_);
                ticketCounts.merge(ChunkPos.m_45589_(x, z), 1, Integer::sum);
            }
        }
    }

    <T> void removeTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // In this stub, dropping a chunk's last ticket only removes its count. The chunk
                // stays loaded and ticking, while Minecraft unloads and saves chunks that no
                // ticket holds.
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

    /** The players' tickets follow the players who moved to another chunk. */
    void tick() {
        for (ServerPlayer player : List.copyOf(playerViews.keySet())) {
            move(player);
        }
    }

    /**
     * move: when the player stands in another chunk than its ticket's centre (or has none), the chunks within the
     * view distance around it are loaded (generated where needed) and kept, those it had and no longer sees are let
     * go, and the player watches the chunks it newly sees.
     */
    void move(ServerPlayer player) {
        View before = playerViews.get(player);
        View now = new View(new ChunkPos(player.m_20183_()), level.m_7654_().m_6846_().m_11312_());
        if (now.equals(before)) {
            return;
        }
        playerViews.put(player, now);
        addTicket(PLAYER, now.center(), now.radius(), now.center());
        for (int x = now.center().f_45578_ - now.radius(); x <= now.center().f_45578_ + now.radius(); x++) {
            for (int z = now.center().f_45579_ - now.radius(); z <= now.center().f_45579_ + now.radius(); z++) {
                if (before == null || !before.contains(x, z)) {
                    level.chunkWatched(player, new ChunkPos(x, z), (LevelChunk) getIfReached(x, z, ChunkStatus.f_62326_));
                }
            }
        }
        if (before != null) {
            unwatch(player, before, now);
        }
    }

    /** updatePlayerStatus for a player who leaves the level: its ticket goes and it watches no chunk. */
    void removePlayer(ServerPlayer player) {
        View before = playerViews.remove(player);
        if (before != null) {
            unwatch(player, before, null);
        }
    }

    private void unwatch(ServerPlayer player, View before, View now) {
        removeTicket(PLAYER, before.center(), before.radius(), before.center());
        for (int x = before.center().f_45578_ - before.radius(); x <= before.center().f_45578_ + before.radius(); x++) {
            for (int z = before.center().f_45579_ - before.radius(); z <= before.center().f_45579_ + before.radius(); z++) {
                if (now == null || !now.contains(x, z)) {
                    level.chunkWatched(player, new ChunkPos(x, z), null);
                }
            }
        }
    }

    /**
     * save: every chunk changed since it was last saved is written to the chunk folder (the level adds to its NBT
     * first).
     */
    void saveAll(boolean flush) {
        // In this stub, flush is ignored because every chunk is written before the call returns.
        // In Minecraft, a save without flush only queues the writes.
        for (ChunkHolder holder : updatingChunkMap.values()) {
            ChunkAccess chunk = holder.getLatestChunk();
            if (chunk == null || !chunk.m_6344_()) {
                continue;
            }
            CompoundTag tag = ChunkSerializer.write(level, chunk);
            level.chunkData(chunk, tag, false);
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(tag, file(chunk.m_7697_()));
                chunk.m_8092_(false);
            } catch (IOException e) {
                LOGGER.error("Failed to save chunk {}", chunk.m_7697_(), e);
            }
        }
    }
}
