/*
 * Lays every open filler of one town plan into a shared block map once, then replays that map
 * chunk by chunk. fillers() builds a V6Bauten buffer per filler, and each buffer commits into the
 * same map; afterwards the keys are grouped by chunk. writeCurrentChunk calls fillers() first, so
 * the first chunk written triggers the whole layout, and later calls only look up their chunk's
 * key list. One shop-sign register per town is handed to every plot.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The open ground of one V5 town: every filler of its plan is laid out in a {@link V6Bauten}
 * buffer and committed to a block map, which is then written chunk by chunk.
 */
public final class V5Decor {
    private final V5SurfacePlan surface;
    private final long seed;
    /**
     * World position keys from V6Bauten.key to the block placed there. A later filler's cells
     * replace an earlier one's at the same key, but its outside blocks do not.
     */
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, List<Long>> byChunk = new HashMap<>();
    private final V6Schilder.Town signs;
    private boolean laid;

    public V5Decor(V5SurfacePlan surface, long seed) {
        this.surface = Objects.requireNonNull(surface, "surface");
        this.seed = seed;
        this.signs = new V6Schilder.Town(surface.cityId(), V6Schilder.TRADES, seed);
    }

    /** Lays out and commits every filler of the town once. */
    public synchronized void fillers() {
        if (laid) return;
        // Set before laying, so a layout that throws is never retried.
        laid = true;
        for (V5TownPlan.Filler filler : surface.plan().fillers()) {
            V6Bauten plot = new V6Bauten(filler, surface.biomeRole(), seed, surface.originX(), surface.originZ(),
                    surface.groundY(), blocks, signs);
            plot.layTimed();
        }
        for (Long key : blocks.keySet()) {
            // The shift floors negative coordinates: x = -1 gives chunk -1, and x = 17 gives chunk
            // 1.
            long chunk = chunkKey(V6Bauten.keyX(key) >> 4, V6Bauten.keyZ(key) >> 4);
            byChunk.computeIfAbsent(chunk, k -> new ArrayList<>()).add(key);
        }
    }

    public String cityId() {
        return surface.cityId();
    }

    /** Chunks holding blocks of the fillers. */
    public synchronized int chunkCount() {
        return byChunk.size();
    }

    /** The shop signs the houses hung. */
    public List<V6Schilder.Sign> signs() {
        return signs.signs();
    }

    public synchronized boolean reachesChunk(int chunkX, int chunkZ) {
        return byChunk.containsKey(chunkKey(chunkX, chunkZ));
    }

    /** Writes the filler blocks of the current chunk; true when a block changed. */
    public boolean writeCurrentChunk(DtcV4MaterializationSessions.CurrentChunkContext context) {
        fillers();
        List<Long> keys;
        synchronized (this) {
            keys = byChunk.get(chunkKey(context.currentChunkPos().f_45578_, context.currentChunkPos().f_45579_));
        }
        if (keys == null) return false;
        boolean changed = false;
        for (long key : keys) {
            BlockPos pos = new BlockPos(V6Bauten.keyX(key), V6Bauten.keyY(key), V6Bauten.keyZ(key));
            BlockState state = blocks.get(key);
            // Only states that differ from the level's are written, so rewriting an unchanged
            // chunk reports false.
            if (!state.equals(context.writeLevel().m_8055_(pos))) {
                changed |= context.writeLevel().m_7731_(pos, state, 2);
            }
        }
        return changed;
    }

    static long chunkKey(int chunkX, int chunkZ) {
        // Masking z keeps a negative z from sign-extending into the x half: chunk (-1, 2) packs to
        // 0xFFFFFFFF00000002.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }
}
