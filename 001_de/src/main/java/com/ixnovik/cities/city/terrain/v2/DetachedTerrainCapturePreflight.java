/*
 * Turns an exact read closure into per-chunk capture work before any chunk is generated. plan()
 * walks the closure's columns and checks each column's total cell count. It groups the columns by
 * 16-block chunk in a TreeMap that caps the number of chunks. It then checks each chunk's halo and
 * emits the targets in map order. The Plan carries the closure's source descriptor and root
 * unchanged.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.world.level.ChunkPos;

/**
 * Checks a read closure before any detached chunk is made and splits it into capture work: one
 * target per chunk the closure reads, each with the columns it holds in that chunk. Every target
 * needs its generation halo to lie inside the world.
 */
public final class DetachedTerrainCapturePreflight {
    /** Chunks of generation halo each target builds around its center. */
    public static final int HALO_RADIUS_CHUNKS = 8;
    /** The world's outer chunk coordinate (30,000,000 blocks). */
    public static final int MAX_CHUNK_COORDINATE = 30_000_000 / 16;
    /** Most target chunks one capture may generate. */
    public static final int MAX_TARGETS = 1_024;
    /** Most cells one column may hold (the captured state column budget). */
    public static final int MAX_COLUMN_CELLS = 8_388_608;

    private DetachedTerrainCapturePreflight() {
    }

    /** The columns of one target chunk. */
    public record TargetWork(ChunkPos chunk, List<ColumnWork> columns) {
        public TargetWork {
            Objects.requireNonNull(chunk, "target chunk");
            // Copies the columns and rejects an empty list, so every target has work.
            columns = List.copyOf(columns);
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("Detached target has no column");
            }
        }
    }

    /** One column to read, with its ascending intervals. */
    public record ColumnWork(ExactTerrainPatch.ColumnPosition position, List<ExactTerrainPatch.YInterval> intervals) {
        public ColumnWork {
            Objects.requireNonNull(position, "column position");
            // Intervals are copied as given; their order is not checked here.
            intervals = List.copyOf(intervals);
        }
    }

    /** The capture work of one closure, targets in chunk order (x, then z). */
    public record Plan(ExactTerrainSourceDescriptor sourceDescriptor, String readClosureRootSha256,
                       List<TargetWork> targets) {
        public Plan {
            Objects.requireNonNull(sourceDescriptor, "exact source descriptor");
            Objects.requireNonNull(readClosureRootSha256, "read closure root");
            targets = List.copyOf(targets);
        }
    }

    public static Plan plan(ExactTerrainReadClosure readClosure) {
        Objects.requireNonNull(readClosure, "exact read closure");
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ColumnWork>> byChunk = new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> column
                : readClosure.coverage().intervalsByColumn().entrySet()) {
            // Sums cellCount over the column's intervals as a long. A column with no cells fails
            // the same check as one over MAX_COLUMN_CELLS.
            long cells = column.getValue().stream().mapToLong(ExactTerrainPatch.YInterval::cellCount).sum();
            require(cells >= 1 && cells <= MAX_COLUMN_CELLS, "Exact read column exceeds the column cell budget");
            // floorDiv rounds negatives down: x 15 is chunk 0, x 16 is chunk 1 and x -1 is chunk
            // -1.
            ExactTerrainPatch.ColumnPosition chunk = new ExactTerrainPatch.ColumnPosition(
                    Math.floorDiv(column.getKey().x(), 16), Math.floorDiv(column.getKey().z(), 16));
            // The size is read before the new chunk is added: the 1,024th chunk sees 1,023 and
            // passes, and the 1,025th sees 1,024 and fails.
            byChunk.computeIfAbsent(chunk, ignored -> {
                // Counted when a chunk first appears, so an oversized closure fails early.
                require(byChunk.size() < MAX_TARGETS, "Exact read closure exceeds the target chunk budget");
                return new ArrayList<>();
            }).add(new ColumnWork(column.getKey(), column.getValue()));
        }
        List<TargetWork> targets = new ArrayList<>(byChunk.size());
        // Halos are checked only after every column has been grouped, and in chunk order, so the
        // first failing chunk in that order is the one the error names.
        byChunk.forEach((chunk, columns) -> {
            requireValidHalo(chunk.x(), chunk.z());
            targets.add(new TargetWork(new ChunkPos(chunk.x(), chunk.z()), columns));
        });
        return new Plan(readClosure.sourceDescriptor(), readClosure.rootSha256(), targets);
    }

    /** Fails unless the target chunk and its whole halo lie inside the world's chunk range. */
    public static void requireValidHalo(int chunkX, int chunkZ) {
        // Widened to long so Math.abs cannot overflow on Integer.MIN_VALUE. With
        // MAX_CHUNK_COORDINATE at 1,875,000, chunk 1,874,992 passes and 1,874,993 fails.
        require(Math.abs((long) chunkX) + HALO_RADIUS_CHUNKS <= MAX_CHUNK_COORDINATE
                        && Math.abs((long) chunkZ) + HALO_RADIUS_CHUNKS <= MAX_CHUNK_COORDINATE,
                "Detached target halo leaves the world at chunk " + chunkX + ", " + chunkZ);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // Every preflight failure is an IllegalArgumentException.
            throw new IllegalArgumentException(message);
        }
    }
}
