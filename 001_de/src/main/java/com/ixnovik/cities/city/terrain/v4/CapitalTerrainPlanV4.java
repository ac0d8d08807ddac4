/*
 * Stores one capital's terrain plan as three parallel arrays (target ground Y, zone ordinal,
 * reservation mask), laid row-major over an inclusive Bounds rectangle. The constructor clones its
 * inputs and validates every cell and the spawn, so accessors can index without rechecking.
 * Package-private getters hand out copies, so instances never change. columnAt, targetGroundYAt
 * and forEachInfluencedColumn all read through index. requireBoundTo checks the plan against the
 * regional plan and footprint it claims to belong to.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * Terrain detail of one V4 capital: for every column of its plan rectangle the target ground Y,
 * the zone it lies in and the reservations on it, bound to one regional plan and biome role.
 * Columns without a target are not part of the plan.
 */
public final class CapitalTerrainPlanV4 {
    /** Marks a column of the rectangle that the plan does not shape. */
    static final int NO_COLUMN = Integer.MIN_VALUE;

    private final String regionalRootSha256;
    private final MandatoryCapitalRegionsV4.BiomeRole role;
    private final Bounds bounds;
    private final int spawnX;
    private final int spawnZ;
    /** Row-major over bounds (z outer, x inner). */
    private final int[] targetGroundY;
    /**
     * Holds Zone ordinals, so reordering Zone constants changes what stored values mean.
     */
    private final byte[] zones;
    /**
     * Holds Reservation bits; only bits within ALL_BITS may be set.
     */
    private final int[] reservationMasks;

    CapitalTerrainPlanV4(
            String regionalRootSha256,
            MandatoryCapitalRegionsV4.BiomeRole role,
            Bounds bounds,
            int spawnX,
            int spawnZ,
            int[] targetGroundY,
            byte[] zones,
            int[] reservationMasks) {
        this.regionalRootSha256 = MandatoryCapitalRegionsV4.requireSha256(regionalRootSha256, "regional root");
        this.role = Objects.requireNonNull(role, "biome role");
        this.bounds = Objects.requireNonNull(bounds, "bounds");
        // The count is a long and is compared with each array length. Bounds keeps it below
        // Integer.MAX_VALUE - 8, so the int loop below reaches every cell.
        long size = bounds.columnCount();
        if (targetGroundY.length != size || zones.length != size || reservationMasks.length != size) {
            throw new CapitalTerrainPlanFormatException("V4 capital plan arrays do not cover its bounds");
        }
        // Cloning after the length check means later changes to the caller's arrays cannot alter
        // the validated plan.
        this.targetGroundY = targetGroundY.clone();
        this.zones = zones.clone();
        this.reservationMasks = reservationMasks.clone();
        for (int i = 0; i < size; i++) {
            // Bytes are signed, so any stored value outside 0 to 2 is rejected here rather than
            // failing later in Zone.VALUES.
            if (this.zones[i] < 0 || this.zones[i] >= Zone.VALUES.length) {
                throw new CapitalTerrainPlanFormatException("Unknown V4 capital zone " + this.zones[i]);
            }
            if ((this.reservationMasks[i] & ~Reservation.ALL_BITS) != 0) {
                throw new CapitalTerrainPlanFormatException("Unknown V4 reservation bits");
            }
            // An unshaped column must look empty, with zone OUTSIDE and no reservation bits, so
            // only targetGroundY decides whether a column is planned.
            if (this.targetGroundY[i] == NO_COLUMN && (this.zones[i] != Zone.OUTSIDE.ordinal()
                    || this.reservationMasks[i] != 0)) {
                throw new CapitalTerrainPlanFormatException("Unplanned V4 column carries a zone or reservation");
            }
        }
        this.spawnX = spawnX;
        this.spawnZ = spawnZ;
        // Containment is tested first, so index is never computed for a point outside the
        // rectangle.
        if (!bounds.contains(spawnX, spawnZ) || targetGroundY[index(spawnX, spawnZ)] == NO_COLUMN) {
            throw new CapitalTerrainPlanFormatException("V4 capital spawn is not a planned column");
        }
    }

    public String regionalRootSha256() {
        return regionalRootSha256;
    }

    public MandatoryCapitalRegionsV4.BiomeRole role() {
        return role;
    }

    public Bounds bounds() {
        return bounds;
    }

    public int spawnX() {
        return spawnX;
    }

    public int spawnZ() {
        return spawnZ;
    }

    /** Planned ground block Y of a planned column; throws for a column the plan does not shape. */
    public int targetGroundYAt(int x, int z) {
        // Points outside the rectangle are treated like unshaped cells, so both throw
        // IllegalArgumentException.
        int y = bounds.contains(x, z) ? targetGroundY[index(x, z)] : NO_COLUMN;
        // NO_COLUMN is Integer.MIN_VALUE, so that Y value can never be read back as a planned
        // height.
        if (y == NO_COLUMN) {
            throw new IllegalArgumentException("No planned V4 capital column at " + x + "," + z);
        }
        return y;
    }

    /** The planned column at x, z, if the plan shapes it. */
    public Optional<Column> columnAt(int x, int z) {
        if (!bounds.contains(x, z)) {
            return Optional.empty();
        }
        int i = index(x, z);
        if (targetGroundY[i] == NO_COLUMN) {
            return Optional.empty();
        }
        // Zone.VALUES is indexed directly because the constructor proved every ordinal in range.
        return Optional.of(new Column(x, z, targetGroundY[i], Zone.VALUES[zones[i]], reservationMasks[i]));
    }

    /** Visits every planned column in row order (z, then x). */
    public void forEachInfluencedColumn(ColumnConsumer consumer) {
        Objects.requireNonNull(consumer, "column consumer");
        int width = bounds.width();
        for (int i = 0; i < targetGroundY.length; i++) {
            if (targetGroundY[i] != NO_COLUMN) {
                // This is the inverse of index: with width 4 and bounds starting at (10, 20), i =
                // 6 yields x = 10 + 6 % 4 = 12 and z = 20 + 6 / 4 = 21.
                consumer.accept(bounds.minX() + i % width, bounds.minZ() + i / width, targetGroundY[i]);
            }
        }
    }

    /** Fails unless this plan was made for the given regional plan and role. */
    public void requireBoundTo(MandatoryCapitalRegionsV4 regionalPlan, MandatoryCapitalRegionsV4.BiomeRole role) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        // Roles are compared by identity and the root against the regional plan's canonical root;
        // a null role fails here as a mismatch.
        if (this.role != role || !regionalRootSha256.equals(regionalPlan.canonicalRootSha256())) {
            throw new CapitalTerrainPlanFormatException(
                    "V4 capital detail plan for " + this.role + " is not bound to this " + role + " regional plan");
        }
        MandatoryCapitalRegionsV4.ProtectionZone zone =
                regionalPlan.requireProtectionZone(regionalPlan.anchors().get(role.ordinal()).stableId());
        // Every shaped column must lie inside the capital's protected footprint.
        forEachInfluencedColumn((x, z, y) -> {
            if (!zone.contains(x, z)) {
                throw new CapitalTerrainPlanFormatException(
                        "V4 capital column " + x + "," + z + " lies outside the " + role + " footprint");
            }
        });
    }

    int[] targetGroundYs() {
        // Copies keep callers from changing the plan's arrays.
        return targetGroundY.clone();
    }

    byte[] zoneOrdinals() {
        return zones.clone();
    }

    int[] reservationMasks() {
        return reservationMasks.clone();
    }

    private int index(int x, int z) {
        // Example: bounds from (10, 20) to (13, 22) have width 4, and column (12, 21) sits at
        // index (21 - 20) * 4 + (12 - 10) = 6.
        return (z - bounds.minZ()) * bounds.width() + (x - bounds.minX());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CapitalTerrainPlanV4 plan
                && role == plan.role
                && spawnX == plan.spawnX
                && spawnZ == plan.spawnZ
                && regionalRootSha256.equals(plan.regionalRootSha256)
                && bounds.equals(plan.bounds)
                && Arrays.equals(targetGroundY, plan.targetGroundY)
                && Arrays.equals(zones, plan.zones)
                && Arrays.equals(reservationMasks, plan.reservationMasks);
    }

    @Override
    public int hashCode() {
        // Zones and masks are left out of the hash; equals still separates plans that differ only
        // there, and such plans simply share a hash code.
        return Objects.hash(regionalRootSha256, role, bounds, spawnX, spawnZ, Arrays.hashCode(targetGroundY));
    }

    /** Receives one planned column. */
    @FunctionalInterface
    public interface ColumnConsumer {
        void accept(int x, int z, int targetGroundY);
    }

    /** Inclusive plan rectangle. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (maxX < minX || maxZ < minZ) {
                throw new IllegalArgumentException("Empty V4 capital plan bounds");
            }
            // The sides are multiplied as longs, so large rectangles are rejected instead of
            // wrapping. Staying below Integer.MAX_VALUE - 8 lets the count size arrays and serve
            // as an int index.
            if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > Integer.MAX_VALUE - 8) {
                throw new IllegalArgumentException("V4 capital plan bounds too large");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        int width() {
            return maxX - minX + 1;
        }

        long columnCount() {
            return (long) width() * (maxZ - minZ + 1);
        }
    }

    /** Part of the capital a column belongs to. */
    public enum Zone {
        /** The flat town core. */
        CORE,
        /** A gateway road start, level with the core. */
        GATEWAY,
        /** Planned, but outside the capital proper (the arrival pad beyond a gateway). */
        OUTSIDE;

        static final Zone[] VALUES = values();
    }

    /** Reservations a column may carry, as bits of a mask. */
    public enum Reservation {
        /** The arrival pad of new players. */
        SPAWN,
        /** A gateway road start. */
        GATEWAY;

        /**
         * With two constants this is (1 << 2) - 1 = 3, covering SPAWN bit 1 and GATEWAY bit 2.
         */
        static final int ALL_BITS = (1 << values().length) - 1;

        public int bit() {
            return 1 << ordinal();
        }
    }

    /** One planned column. */
    public record Column(int x, int z, int targetGroundY, Zone zone, int reservationMask) {
        public Column {
            Objects.requireNonNull(zone, "zone");
        }

        public boolean reserved(Reservation reservation) {
            // Example: mask 3 is reserved for both SPAWN and GATEWAY, and mask 2 only for GATEWAY.
            return (reservationMask & reservation.bit()) != 0;
        }
    }
}
