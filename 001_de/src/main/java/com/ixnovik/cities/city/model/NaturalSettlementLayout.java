/*
 * Holds one additional city's planned layout. On construction it requires every land-use chunk and
 * every building chunk to lie inside the shape, freezes each chunk set in sorted order and copies
 * the building list. Callers translate between relative and absolute chunk coordinates through the
 * centre chunk and ask landUse for a chunk's single use. cityGroundY returns LEGACY_CITY_GROUND_Y
 * when storedCityGroundY holds the Integer.MIN_VALUE marker.
 */
package com.ixnovik.cities.city.model;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.natural.model.NaturalCitySize;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The physical layout of one additional city: the identity it was planned under (revision, seed,
 * catalog and policy roots, city id, biome role, source size, anchor and radius), its city ground,
 * centre chunk, shape and the land use of its chunks (relative to the centre), and its buildings.
 * Layouts from before per-city ground heights carry no stored ground (Integer.MIN_VALUE).
 */
public record NaturalSettlementLayout(int plannerRevision, long worldSeed, String catalogRootSha256,
                                      String cityPolicyRootSha256, String cityId, DtcBiomeRole biomeRole,
                                      NaturalCitySize sourceSize, int anchorBlockX, int anchorBlockZ, int radiusBlocks,
                                      int storedCityGroundY, int centerChunkX, int centerChunkZ, CityShape shape,
                                      Set<CityChunk> streets, Set<CityChunk> footpaths, Set<CityChunk> parking,
                                      Set<CityChunk> plazas, Set<CityChunk> parks,
                                      List<CityBuildingPlacement> buildings) {
    /** The ground plane of layouts that stored none. */
    public static final int LEGACY_CITY_GROUND_Y = 71;

    /**
     * Only these references are null-checked here; the chunk sets and the building list are copied
     * below, and null sets or null elements fail there.
     */
    public NaturalSettlementLayout {
        Objects.requireNonNull(catalogRootSha256, "catalogRootSha256");
        Objects.requireNonNull(cityPolicyRootSha256, "cityPolicyRootSha256");
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(biomeRole, "biomeRole");
        Objects.requireNonNull(sourceSize, "sourceSize");
        Objects.requireNonNull(shape, "shape");
        if (radiusBlocks < 1) {
            throw new IllegalArgumentException("Natural settlement radius must be positive");
        }
        streets = sorted(streets);
        footpaths = sorted(footpaths);
        parking = sorted(parking);
        plazas = sorted(plazas);
        parks = sorted(parks);
        buildings = List.copyOf(buildings);
        // The sets are not checked for overlap; a chunk listed in two sets gets whichever use
        // landUse tests first.
        for (Set<CityChunk> use : List.of(streets, footpaths, parking, plazas, parks)) {
            for (CityChunk chunk : use) {
                if (!shape.contains(chunk)) {
                    throw new IllegalArgumentException("Natural settlement land use lies outside its shape: " + chunk);
                }
            }
        }
        // Every chunk a building reports is checked, not only its anchor.
        for (CityBuildingPlacement building : buildings) {
            for (CityChunk chunk : building.chunks()) {
                if (!shape.contains(chunk)) {
                    throw new IllegalArgumentException("Natural settlement building lies outside its shape: "
                            + building.placementId());
                }
            }
        }
    }

    private static Set<CityChunk> sorted(Set<CityChunk> chunks) {
        return Collections.unmodifiableSet(new TreeSet<>(chunks));
    }

    /**
     * Integer.MIN_VALUE marks a layout without stored ground, so that value can never itself be a
     * stored ground height.
     */
    public boolean hasStoredCityGroundY() {
        return storedCityGroundY != Integer.MIN_VALUE;
    }

    public int cityGroundY() {
        return hasStoredCityGroundY() ? storedCityGroundY : LEGACY_CITY_GROUND_Y;
    }

    public int absoluteChunkX(CityChunk relative) {
        // addExact throws ArithmeticException instead of wrapping when the sum leaves the int
        // range.
        return Math.addExact(centerChunkX, relative.x());
    }

    public int absoluteChunkZ(CityChunk relative) {
        return Math.addExact(centerChunkZ, relative.z());
    }

    /**
     * This is the inverse of the two methods above: with centre (8, -3), absolute (10, -5) maps to
     * relative (2, -2).
     */
    public CityChunk relativeChunk(int absoluteChunkX, int absoluteChunkZ) {
        return new CityChunk(Math.subtractExact(absoluteChunkX, centerChunkX), Math.subtractExact(absoluteChunkZ, centerChunkZ));
    }

    /** The land use of a relative chunk. */
    public CityLandUse landUse(CityChunk chunk) {
        // The order of the tests sets precedence: a chunk outside the shape is EMPTY, then
        // streets, footpaths, parking, plazas and parks are tested, then buildings. A chunk inside
        // the shape that matches none of them is EMPTY as well.
        if (!shape.contains(chunk)) {
            return CityLandUse.EMPTY;
        }
        if (streets.contains(chunk)) {
            return CityLandUse.STREET;
        }
        if (footpaths.contains(chunk)) {
            return CityLandUse.FOOTPATH;
        }
        if (parking.contains(chunk)) {
            return CityLandUse.PARKING;
        }
        if (plazas.contains(chunk)) {
            return CityLandUse.PLAZA;
        }
        if (parks.contains(chunk)) {
            return CityLandUse.PARK;
        }
        // This is a linear scan, so each call makes one covers test per building.
        for (CityBuildingPlacement building : buildings) {
            if (building.covers(chunk)) {
                return CityLandUse.BUILDING;
            }
        }
        return CityLandUse.EMPTY;
    }
}
