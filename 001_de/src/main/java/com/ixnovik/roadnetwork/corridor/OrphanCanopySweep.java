package com.ixnovik.roadnetwork.corridor;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/**
 * Removes tree canopies left floating after terrain has been cut away.
 *
 * <p>{@link #sweep} looks at the neighbours of the given cells. Each log or leaf found there starts
 * a flood over the connected log/leaf blob; the moment it reaches anything resting on ground, fixed
 * leaves, wood already proven standing, or the edge of the box, the whole blob is kept. A blob that
 * reaches nothing supported is cleared wholesale, and any snow resting on it goes with it. A
 * per-blob size cap and a visit budget bound the work; exceeding either keeps the blob.
 */
final class OrphanCanopySweep {
    /** What this sweep may see and do, abstracted from the level it runs against. */
    interface Access {
        /**
         * Classifies the block at a position; every read in this sweep goes through here.
         */
        Kind kind(int x, int y, int z);

        /** Clears the block at the given position. */
        void clear(int x, int y, int z);
    }

    enum Kind { AIR, SOFT, GROUND, LOG, LEAF, FIXED_LEAF, SNOW }

    // Largest blob followed before it is kept unexamined.
    static final int MAX_GROUP = 4096;
    // Total BFS pops per sweep instance.
    static final int MAX_VISITS = 60_000;

    /**
     * Four horizontal faces, then up, then down; restsOnSomething skips only the downward entry,
     * which it tests on its own.
     */
    private static final int[][] FACES =
            {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};

    private final Access access;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final int minY;
    private final int maxY;

    /** Keys of wood proven supported this run -- later blobs bordering it are kept instantly. */
    private final LongOpenHashSet standing = new LongOpenHashSet();
    /**
     * Shared by every blob of this instance: once it reaches MAX_VISITS, the blob in progress is
     * kept and sweep takes no further seeds.
     */
    private int visits;
    private int removed;

    OrphanCanopySweep(Access access, int minX, int minZ, int maxX, int maxZ, int minY, int maxY) {
        this.access = access;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** @return blocks cleared so far (wood + snow). */
    int sweep(LongArrayList seeds) {
        // A seed cell itself is never flooded, only its face neighbours that lie inside the box.
        for (int i = 0; i < seeds.size() && visits < MAX_VISITS; i++) {
            long seed = seeds.getLong(i);
            int sx = BlockPos.m_121983_(seed);
            int sy = BlockPos.m_122008_(seed);
            int sz = BlockPos.m_122015_(seed);
            for (int[] d : FACES) {
                int nx = sx + d[0];
                int ny = sy + d[1];
                int nz = sz + d[2];
                if (!inside(nx, ny, nz)) continue;
                long key = BlockPos.m_121882_(nx, ny, nz);
                if (standing.contains(key)) continue;
                Kind k = access.kind(nx, ny, nz);
                if (k == Kind.LOG || k == Kind.LEAF) follow(key);
            }
        }
        // Running total over every sweep call on this instance, not just this one.
        return removed;
    }

    private boolean inside(int x, int y, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= minY && y <= maxY;
    }

    /** Flood one blob from {@code start}; keep it iff it touches support, else clear it. */
    private void follow(long start) {
        LongArrayList blob = new LongArrayList();
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        seen.add(start);
        blob.add(start);
        queue.enqueue(start);
        boolean supported = false;

        while (!queue.isEmpty() && !supported) {
            long key = queue.dequeueLong();
            visits++;
            int x = BlockPos.m_121983_(key);
            int y = BlockPos.m_122008_(key);
            int z = BlockPos.m_122015_(key);

            // Support is tested when a cell is popped, so the start cell is tested too.
            if (restsOnSomething(x, y, z)) {
                supported = true;
                break;
            }
            // blob counts enqueued cells, not popped ones, so the cap can trip while unvisited
            // cells are still queued.
            if (blob.size() > MAX_GROUP || visits >= MAX_VISITS) {
                supported = true; // budget exhausted -- keep the blob
                break;
            }
            for (int[] d : FACES) {
                int nx = x + d[0];
                int ny = y + d[1];
                int nz = z + d[2];
                if (!inside(nx, ny, nz)) {
                    // Leaving the box sideways: support may exist out there, so keep the blob.
                    // Neighbours above or below the box are ignored.
                    if (ny >= minY && ny <= maxY) {
                        supported = true;
                        break;
                    }
                    continue;
                }
                long nk = BlockPos.m_121882_(nx, ny, nz);
                if (seen.contains(nk)) continue;
                if (standing.contains(nk)) {
                    supported = true; // bordering proven-supported wood
                    break;
                }
                Kind k = access.kind(nx, ny, nz);
                if (k == Kind.FIXED_LEAF) {
                    // Fixed leaves count as support.
                    supported = true;
                    break;
                }
                // restsOnSomething has already ruled out ground on every face, so only wood
                // extends the blob; air, soft and snow neighbours are not followed.
                if (k == Kind.LOG || k == Kind.LEAF) {
                    seen.add(nk);
                    blob.add(nk);
                    queue.enqueue(nk);
                }
            }
        }

        if (supported) {
            // Every seen cell, including queued ones never popped, becomes standing, so later
            // seeds and blobs touching any of it stop at once.
            standing.addAll(seen);
            return;
        }
        // Reached only when the queue drained with no support, so blob is the whole connected wood
        // inside the box.
        for (int i = 0; i < blob.size(); i++) {
            long k = blob.getLong(i);
            access.clear(BlockPos.m_121983_(k), BlockPos.m_122008_(k), BlockPos.m_122015_(k));
            removed++;
        }
        // Snow resting on any cleared wood goes with it.
        for (int i = 0; i < blob.size(); i++) {
            long k = blob.getLong(i);
            int x = BlockPos.m_121983_(k);
            int y = BlockPos.m_122008_(k) + 1;
            int z = BlockPos.m_122015_(k);
            // Only the cell directly above each cleared block is checked, so of stacked snow only
            // the lowest goes.
            if (y <= maxY && access.kind(x, y, z) == Kind.SNOW) {
                access.clear(x, y, z);
                removed++;
            }
        }
    }

    /** Does the wood at (x,y,z) rest on ground, directly or through one soft layer, or touch it sideways or above? */
    private boolean restsOnSomething(int x, int y, int z) {
        // Ground directly below, or one soft/snow layer sitting on ground.
        if (y - 1 >= minY) {
            Kind below = access.kind(x, y - 1, z);
            if (below == Kind.GROUND) return true;
            // Only one soft layer is bridged: wood over two soft cells over ground is not
            // supported by this test.
            if ((below == Kind.SOFT || below == Kind.SNOW) && y - 2 >= minY
                    && access.kind(x, y - 2, z) == Kind.GROUND) return true;
        }
        // Ground touching at the same height or above, inside the box.
        for (int[] d : FACES) {
            if (d[1] < 0) continue; // down handled above
            int nx = x + d[0];
            int ny = y + d[1];
            int nz = z + d[2];
            // Ground outside the box is not read here; leaving the box sideways already keeps the
            // blob in follow.
            if (!inside(nx, ny, nz)) continue;
            if (access.kind(nx, ny, nz) == Kind.GROUND) return true;
        }
        return false;
    }
}
