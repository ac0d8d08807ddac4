/*
 * An immutable record of one capital. Land-use chunks are relative to the centre chunk, and the
 * absolute/relative helpers convert with exact arithmetic. The constructor stores each land-use
 * set as a sorted, unmodifiable copy. It requires every land-use chunk and any road exit chunk to
 * lie inside the shape. landUse answers queries by checking the shape first, then the land-use
 * sets in a fixed priority, then the buildings.
 */
package com.ixnovik.cities.city.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * One physical capital: its id and biome role, centre chunk, surface and city ground heights, its
 * shape and the land use of its chunks (relative to the centre), its buildings, its primary trader,
 * the street where its road leaves the city and, from revision 16, its flat border contract.
 */
public record CapitalCity(String id, DtcBiomeRole biomeRole, int centerChunkX, int centerChunkZ, int surfaceY,
                          int cityGroundY, CityShape shape, Set<CityChunk> streets, Set<CityChunk> footpaths,
                          Set<CityChunk> parking, Set<CityChunk> plazas, Set<CityChunk> parks,
                          List<CityBuildingPlacement> buildings, PrimaryTraderSite primaryTrader,
                          Optional<RoadExit> roadExit, Optional<FlatCapitalBorderContract> borderContract) {
    /** The street chunk where the capital's road leaves it, and the way out. */
    public record RoadExit(CityChunk streetChunk, PrimaryTraderSite.Direction outwardDirection) {
        /**
         * An exit needs both its street chunk and its direction. Whether the chunk lies in the
         * shape is checked by CapitalCity.
         */
        public RoadExit {
            Objects.requireNonNull(streetChunk, "streetChunk");
            Objects.requireNonNull(outwardDirection, "outwardDirection");
        }
    }

    public CapitalCity {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(biomeRole, "biomeRole");
        Objects.requireNonNull(shape, "shape");
        // Each set is copied into a TreeSet, so iteration follows CityChunk order (x, then z). A
        // null set makes the TreeSet constructor throw.
        streets = sorted(streets);
        footpaths = sorted(footpaths);
        parking = sorted(parking);
        plazas = sorted(plazas);
        parks = sorted(parks);
        buildings = List.copyOf(buildings);
        Objects.requireNonNull(primaryTrader, "primaryTrader");
        Objects.requireNonNull(roadExit, "roadExit");
        Objects.requireNonNull(borderContract, "borderContract");
        // Only land-use chunks are checked against the shape. Building footprints are not, and the
        // sets may overlap one another.
        for (Set<CityChunk> use : List.of(streets, footpaths, parking, plazas, parks)) {
            for (CityChunk chunk : use) {
                if (!shape.contains(chunk)) {
                    throw new IllegalArgumentException("Capital land use lies outside its shape: " + chunk);
                }
            }
        }
        roadExit.ifPresent(exit -> {
            if (!shape.contains(exit.streetChunk())) {
                throw new IllegalArgumentException("Capital road exit lies outside its shape");
            }
        });
    }

    private static Set<CityChunk> sorted(Set<CityChunk> chunks) {
        return Collections.unmodifiableSet(new TreeSet<>(chunks));
    }

    /**
     * Math.addExact throws ArithmeticException rather than wrapping on overflow.
     */
    public int absoluteChunkX(CityChunk relative) {
        return Math.addExact(centerChunkX, relative.x());
    }

    public int absoluteChunkZ(CityChunk relative) {
        return Math.addExact(centerChunkZ, relative.z());
    }

    /** The relative chunk of an absolute chunk position. */
    public CityChunk relativeChunk(int absoluteChunkX, int absoluteChunkZ) {
        return new CityChunk(Math.subtractExact(absoluteChunkX, centerChunkX), Math.subtractExact(absoluteChunkZ, centerChunkZ));
    }

    /** The land use of a relative chunk. */
    public CityLandUse landUse(CityChunk chunk) {
        // A chunk outside the shape is EMPTY even if a set contains it. Inside, the first match
        // wins in the order street, footpath, parking, plaza, park, then building. So a chunk in
        // both streets and parks reports STREET.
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
        // A linear scan that returns BUILDING for the first placement whose footprint covers the
        // chunk.
        for (CityBuildingPlacement building : buildings) {
            if (building.covers(chunk)) {
                return CityLandUse.BUILDING;
            }
        }
        return CityLandUse.EMPTY;
    }

    public Optional<CityBuildingPlacement> building(String placementId) {
        // A linear scan returning the first match. A null id matches nothing, because placementId
        // is never null.
        return buildings.stream().filter(building -> building.placementId().equals(placementId)).findFirst();
    }
}
