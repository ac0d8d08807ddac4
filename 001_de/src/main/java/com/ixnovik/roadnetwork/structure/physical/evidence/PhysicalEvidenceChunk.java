/*
 * Builds one chunk's evidence slice from columns. The constructor sorts them by x, then z, and
 * checks that each lies in the given dimension and chunk, with no repeated position. In the same
 * pass it hashes the columns and totals their intervals and cells. Every derived value is fixed at
 * construction, so the getters only return stored results.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The slice of an evidence demand that falls in one chunk: its columns in (x, z) order, each inside
 * the chunk, with the number of intervals and distinct cells they hold and a root over all of it.
 */
public final class PhysicalEvidenceChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<PhysicalEvidenceColumn> columns;
    private final int intervals;
    private final int uniqueCells;
    private final String rootSha256;

    public PhysicalEvidenceChunk(String dimension, ChunkKey chunk, List<PhysicalEvidenceColumn> columns) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        List<PhysicalEvidenceColumn> ordered = new ArrayList<>(Objects.requireNonNull(columns, "columns"));
        // Sorting first makes the root independent of input order and puts equal positions next to
        // each other for the duplicate check.
        ordered.sort(Comparator.comparingInt(PhysicalEvidenceColumn::x).thenComparingInt(PhysicalEvidenceColumn::z));
        int intervalCount = 0;
        long cellCount = 0L;
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:physical-evidence-chunk:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(ordered.size());
        PhysicalEvidenceColumn previous = null;
        for (PhysicalEvidenceColumn column : ordered) {
            // column.chunk() derives the chunk from x and z, so a column outside this chunk is
            // refused even when its dimension matches.
            if (!column.dimension().equals(dimension) || !column.chunk().equals(chunk)) {
                throw new IllegalArgumentException("EVIDENCE_COLUMN_OUTSIDE_CHUNK");
            }
            // Comparing only neighbours is enough, because the sort groups equal (x, z) pairs
            // together.
            if (previous != null && previous.x() == column.x() && previous.z() == column.z()) {
                throw new IllegalArgumentException("DUPLICATE_EVIDENCE_COLUMN");
            }
            previous = column;
            // Each column's interval count precedes its bounds, so the boundaries between columns
            // stay unambiguous in the hash.
            root.put(column.x()).put(column.z()).put(column.intervals().size());
            for (PhysicalEvidenceInterval interval : column.intervals()) {
                root.put(interval.minYInclusive()).put(interval.maxYExclusive());
            }
            // addExact throws on int overflow instead of wrapping; cells are summed as long and
            // narrowed with toIntExact, so a total past the int range also throws.
            intervalCount = Math.addExact(intervalCount, column.intervals().size());
            cellCount = Math.addExact(cellCount, column.cellCount());
        }
        this.columns = List.copyOf(ordered);
        this.intervals = intervalCount;
        this.uniqueCells = Math.toIntExact(cellCount);
        this.rootSha256 = root.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<PhysicalEvidenceColumn> columns() {
        return columns;
    }

    /** Number of intervals over all columns. */
    public int intervals() {
        return intervals;
    }

    /** Number of cells over all intervals; intervals never overlap, so each cell counts once. */
    public int uniqueCells() {
        return uniqueCells;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
