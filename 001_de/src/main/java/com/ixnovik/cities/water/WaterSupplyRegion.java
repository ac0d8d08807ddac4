/*
 * Holds one water supply region as an immutable record: its inclusive x/z bounds, biome role, the
 * gate of each facility, the spot of each fault's component and an optional spare store. The
 * compact constructor checks the required fields and the bounds. It also copies the component map
 * into an unmodifiable EnumMap, so later edits to the caller's map never reach the region.
 */
package com.ixnovik.cities.water;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One water supply region: the plane it covers (inclusive block bounds), the biome role of its
 * town, its waterworks and treatment plant, the component marker of each fault its facilities can
 * suffer and the container that receives spare parts.
 */
public record WaterSupplyRegion(String regionId, String biomeRole,
                                int minX, int minZ, int maxX, int maxZ,
                                Facility waterworks, Facility treatmentPlant,
                                Map<WaterFault, Pos> components,
                                Optional<Pos> spareStore) {
    public enum FacilityKind {
        WATERWORKS,
        TREATMENT_PLANT
    }

    /** A facility by the gate it is entered through, and its floor height. */
    public record Facility(int gateX, int y, int gateZ) {
    }

    public record Pos(int x, int y, int z) {
        /** True when the block lies within the distance of this one on each of the three axes. */
        public boolean near(int blockX, int blockY, int blockZ, int distance) {
            // Widens to long before subtracting so that extreme block coordinates cannot overflow
            // int. A distance of 0 matches only the same block.
            return Math.abs((long) blockX - x) <= distance && Math.abs((long) blockY - y) <= distance
                    && Math.abs((long) blockZ - z) <= distance;
        }
    }

    public WaterSupplyRegion {
        Objects.requireNonNull(regionId, "regionId");
        Objects.requireNonNull(biomeRole, "biomeRole");
        Objects.requireNonNull(waterworks, "waterworks");
        Objects.requireNonNull(treatmentPlant, "treatmentPlant");
        Objects.requireNonNull(spareStore, "spareStore");
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Water supply region bounds are inverted: " + regionId);
        }
        // The EnumMap keeps the components in fault declaration order when iterated. A null
        // components map throws from putAll.
        Map<WaterFault, Pos> copy = new EnumMap<>(WaterFault.class);
        copy.putAll(components);
        components = Collections.unmodifiableMap(copy);
    }

    /**
     * Both bounds are inclusive, so a region whose min equals its max still covers one column.
     */
    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Any kind other than WATERWORKS, null included, yields the treatment plant.
     */
    public Facility facility(FacilityKind kind) {
        return kind == FacilityKind.WATERWORKS ? waterworks : treatmentPlant;
    }
}
