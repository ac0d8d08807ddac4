/*
 * Represents a half-open height range that is never empty, ordered by its lower bound and then its
 * upper bound.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

/** A run of cells in one column, from minYInclusive up to (not including) maxYExclusive. */
public record PhysicalEvidenceInterval(long minYInclusive, long maxYExclusive) implements Comparable<PhysicalEvidenceInterval> {
    public PhysicalEvidenceInterval {
        // [5, 5) and [6, 5) are both refused, so cellCount is always at least 1.
        if (maxYExclusive <= minYInclusive) {
            throw new IllegalArgumentException("EMPTY_EVIDENCE_INTERVAL");
        }
    }

    public long cellCount() {
        return maxYExclusive - minYInclusive;
    }

    public boolean contains(long y) {
        return y >= minYInclusive && y < maxYExclusive;
    }

    @Override
    public int compareTo(PhysicalEvidenceInterval other) {
        // Ties on the lower bound fall back to the upper bound, so [3, 5) sorts before [3, 8).
        int byMin = Long.compare(minYInclusive, other.minYInclusive);
        return byMin != 0 ? byMin : Long.compare(maxYExclusive, other.maxYExclusive);
    }
}
