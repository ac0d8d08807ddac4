/*
 * Holds one zone's planned places and, in LazyPreparation, the inputs needed to plan them later.
 * The catalog copies its place list and insists that each place's ordinal equals its index, so
 * places().get(ordinal) finds a place. A LazyPreparation is built with its trigger, a grid
 * matching its seed and a target range. It then accepts one target count through bindTargetCount,
 * which shares a lock with close; once closed, it refuses any binding.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.List;
import java.util.Objects;

/**
 * The local places planned for one C3 zone: each place's ordinal in the role schedule, its roles,
 * its anchor on the zone grid and its envelope.
 */
public final class C3LocalPlaceCatalog {
    private final DynamicRegionalPlanner.ZoneGrid grid;
    private final List<Place> places;

    public C3LocalPlaceCatalog(DynamicRegionalPlanner.ZoneGrid grid, List<Place> places) {
        this.grid = Objects.requireNonNull(grid, "C3 catalog zone grid");
        // List.copyOf makes an unmodifiable copy and rejects a null list or null element, so later
        // changes to the argument never reach the catalog.
        this.places = List.copyOf(places);
        for (int index = 0; index < this.places.size(); index++) {
            // Ordinals must run 0, 1, 2 and so on with no gap or repeat; an empty list passes.
            if (this.places.get(index).ordinal() != index) {
                throw new IllegalArgumentException("C3 catalog places must follow the role schedule order");
            }
        }
    }

    public DynamicRegionalPlanner.ZoneGrid grid() {
        return grid;
    }

    public List<Place> places() {
        return places;
    }

    /** One planned place. */
    public record Place(
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RegionalSettlementPlan.Point anchor,
            LocalPlaceEnvelope envelope) {
        /**
         * The ordinal itself is unchecked here; only the catalog ties it to a position.
         */
        public Place {
            Objects.requireNonNull(role, "C3 place role");
            Objects.requireNonNull(traderRole, "C3 place trader role");
            Objects.requireNonNull(anchor, "C3 place anchor");
            Objects.requireNonNull(envelope, "C3 place envelope");
        }
    }

    /**
     * A zone preparation deferred until its target count is known: the trigger that required it,
     * the zone grid and the capacity evidence it was measured with. The target count is bound at
     * most once, inside {@code minimumTargetLocations..capacityTargetCount}; a closed preparation
     * accepts nothing.
     */
    public static final class LazyPreparation implements AutoCloseable {
        private final C3V7Preparation.Trigger trigger;
        private final long worldSeed;
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final int minimumTargetCount;
        private final int minimumTargetLocations;
        private final int capacityTargetCount;
        private final String capacityInputFingerprint;
        private final long usableAreaBlocks;
        /**
         * 0 means unbound. Since minimumTargetLocations is at least 1, a real binding is never 0.
         */
        private int boundTargetCount;
        private boolean closed;

        public LazyPreparation(
                C3V7Preparation.Trigger trigger,
                long worldSeed,
                DynamicRegionalPlanner.ZoneGrid grid,
                int minimumTargetCount,
                int minimumTargetLocations,
                int capacityTargetCount,
                String capacityInputFingerprint,
                long usableAreaBlocks) {
            this.trigger = Objects.requireNonNull(trigger, "C3 lazy-preparation trigger");
            this.grid = Objects.requireNonNull(grid, "C3 lazy-preparation grid");
            this.capacityInputFingerprint = Objects.requireNonNull(capacityInputFingerprint,
                    "C3 lazy-preparation capacity fingerprint");
            // A grid built for another seed is refused, so the preparation and its grid describe
            // the same world.
            if (grid.worldSeed() != worldSeed) {
                throw new IllegalArgumentException("C3 lazy preparation grid belongs to another world seed");
            }
            // Requires 1 ≤ minimumTargetCount ≤ minimumTargetLocations ≤ capacityTargetCount: 1,
            // 3, 5 passes, while 2, 1, 5 and 1, 3, 2 fail.
            if (minimumTargetCount < 1 || minimumTargetLocations < minimumTargetCount
                    || capacityTargetCount < minimumTargetLocations) {
                throw new IllegalArgumentException("C3 lazy preparation target range is invalid");
            }
            this.worldSeed = worldSeed;
            this.minimumTargetCount = minimumTargetCount;
            this.minimumTargetLocations = minimumTargetLocations;
            this.capacityTargetCount = capacityTargetCount;
            // usableAreaBlocks is stored without any range check.
            this.usableAreaBlocks = usableAreaBlocks;
        }

        public C3V7Preparation.Trigger trigger() {
            return trigger;
        }

        public long worldSeed() {
            return worldSeed;
        }

        public DynamicRegionalPlanner.ZoneGrid grid() {
            return grid;
        }

        public int minimumTargetCount() {
            return minimumTargetCount;
        }

        public int minimumTargetLocations() {
            return minimumTargetLocations;
        }

        public int capacityTargetCount() {
            return capacityTargetCount;
        }

        public String capacityInputFingerprint() {
            return capacityInputFingerprint;
        }

        public long usableAreaBlocks() {
            return usableAreaBlocks;
        }

        /**
         * Package-private and synchronized with close, so a bind and a close cannot interleave.
         * The closed check comes first, so a closed preparation throws IllegalStateException even
         * for an out-of-range count.
         */
        synchronized void bindTargetCount(int targetLocations) {
            if (closed) {
                throw new IllegalStateException("C3 lazy preparation is closed");
            }
            // With the range 3..5, binding 5 succeeds, while binding 2 or 6 throws and leaves the
            // state unchanged.
            if (targetLocations < minimumTargetLocations || targetLocations > capacityTargetCount) {
                throw new IllegalArgumentException("C3 lazy target lies outside its zone capacity");
            }
            // Binding the same count again is allowed and changes nothing; a different count after
            // a binding throws.
            if (boundTargetCount != 0 && boundTargetCount != targetLocations) {
                throw new IllegalStateException("C3 lazy preparation is already bound to "
                        + boundTargetCount + " targets");
            }
            boundTargetCount = targetLocations;
        }

        @Override
        public synchronized void close() {
            // Closing is one-way and may be repeated, and it does not clear an existing binding.
            closed = true;
        }
    }
}
