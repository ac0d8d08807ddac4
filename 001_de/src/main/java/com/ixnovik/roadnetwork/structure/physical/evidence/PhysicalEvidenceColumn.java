/*
 * Normalises one column's intervals by sorting them, and refuses an empty list or intervals that
 * overlap or touch; cellCount sums their lengths with overflow checks.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The cells of one block column that must be observed, as ascending intervals that neither touch
 * nor overlap (touching runs are one interval).
 */
public record PhysicalEvidenceColumn(String dimension, int x, int z, List<PhysicalEvidenceInterval> intervals) {
    public PhysicalEvidenceColumn {
        Objects.requireNonNull(dimension, "dimension");
        List<PhysicalEvidenceInterval> ordered = new ArrayList<>(Objects.requireNonNull(intervals, "intervals"));
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_EVIDENCE_COLUMN");
        }
        // Sorting with null uses PhysicalEvidenceInterval's natural order, by lower bound and then
        // upper bound.
        ordered.sort(null);
        for (int i = 1; i < ordered.size(); i++) {
            // Uses <= so touching runs are refused too: [4, 7) followed by [7, 9) fails because 7
            // <= 7, while [4, 7) followed by [8, 9) passes.
            if (ordered.get(i).minYInclusive() <= ordered.get(i - 1).maxYExclusive()) {
                throw new IllegalArgumentException("OVERLAPPING_EVIDENCE_INTERVALS");
            }
        }
        intervals = List.copyOf(ordered);
    }

    public ChunkKey chunk() {
        return ChunkKey.containing(x, z);
    }

    public long cellCount() {
        long cells = 0L;
        for (PhysicalEvidenceInterval interval : intervals) {
            cells = Math.addExact(cells, interval.cellCount());
        }
        return cells;
    }
}
