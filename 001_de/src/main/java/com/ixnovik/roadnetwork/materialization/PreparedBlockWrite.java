/*
 * Describes one block write of a chunk slice. Record equality over all five components is what
 * slices and authorized work compare, and the comparator gives a total order for sorting writes.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Comparator;
import java.util.Objects;

/**
 * One block a chunk slice writes: the world position, the palette slot and the phase it runs in.
 * Ordered by position (x, y, z), then slot, then phase.
 */
public record PreparedBlockWrite(int x, int y, int z, MaterialSlot materialSlot, WritePhase phase)
        implements Comparable<PreparedBlockWrite> {
    /**
     * Slots compare through MaterialSlot.compareTo and phases by WritePhase declaration order, so
     * two writes compare equal only when every component does.
     */
    private static final Comparator<PreparedBlockWrite> ORDER = Comparator.comparingInt(PreparedBlockWrite::x)
            .thenComparingInt(PreparedBlockWrite::y).thenComparingInt(PreparedBlockWrite::z)
            .thenComparing(PreparedBlockWrite::materialSlot).thenComparing(PreparedBlockWrite::phase);

    public PreparedBlockWrite {
        Objects.requireNonNull(materialSlot, "materialSlot");
        Objects.requireNonNull(phase, "phase");
    }

    public MaterialRole materialRole() {
        return materialSlot.role();
    }

    public MaterialVariant materialVariant() {
        return materialSlot.variant();
    }

    @Override
    public int compareTo(PreparedBlockWrite other) {
        return ORDER.compare(this, other);
    }
}
