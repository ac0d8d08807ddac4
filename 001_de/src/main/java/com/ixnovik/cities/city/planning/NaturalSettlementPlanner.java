package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.natural.model.NaturalCity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lays out one additional city in chunks: its shape is every chunk whose centre lies in the city's
 * circle, streets run every fourth chunk row and column through the anchor chunk (the same lines
 * the chunk decisions use), catalog buildings fill the blocks between the streets where they touch
 * a street, and the chunks left over become parking, plazas, footpaths or parks. Every choice is a
 * seeded rank over the world seed, the catalog and layout policy roots and the city id, so the
 * same inputs always give the same layout.
 */
public final class NaturalSettlementPlanner {
    /** The planner revision persisted layouts carry. */
    public static final int PLANNER_REVISION = 1;
    /** Streets repeat every STREET_PERIOD chunks, STREET_PHASE chunks off the anchor chunk. */
    public static final int STREET_PERIOD = 4;
    public static final int STREET_PHASE = 2;

    private static final byte[] DOMAIN = "dtc-cities-natural-settlement-layout-v1".getBytes(StandardCharsets.UTF_8);
    /** Out of 100: how many block chunks of each size class get a building where one fits. */
    private static final int SMALL_DENSITY = 60;
    private static final int MEDIUM_DENSITY = 70;
    private static final int LARGE_DENSITY = 80;
    /** A persisted layout holds at most this many buildings (NaturalSettlementPlan refuses more). */
    private static final int MAX_BUILDINGS = 128;

    /**
     * Everything a layout depends on: world seed, catalog root, layout policy, the city, the
     * ground its buildings stand on and the catalog buildings it may place.
     */
    public record Inputs(long worldSeed, String catalogRootSha256, CityLayoutPolicy policy, NaturalCity city,
                         int cityGroundY, List<CityBuildingCandidate> candidates) {
        public Inputs {
            Objects.requireNonNull(catalogRootSha256, "catalog root");
            Objects.requireNonNull(policy, "city layout policy");
            Objects.requireNonNull(city, "natural city");
            candidates = List.copyOf(candidates);
        }
    }

    public NaturalSettlementLayout plan(Inputs inputs) {
        Objects.requireNonNull(inputs, "natural settlement inputs");
        NaturalCity city = inputs.city();
        int centerChunkX = Math.floorDiv(city.anchor().x(), 16);
        int centerChunkZ = Math.floorDiv(city.anchor().z(), 16);
        int reach = city.radiusBlocks() / 16 + 1;
        long radiusSquared = (long) city.radiusBlocks() * city.radiusBlocks();
        TreeSet<CityChunk> shape = new TreeSet<>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                long blockX = ((long) centerChunkX + dx) * 16 + 8 - city.anchor().x();
                long blockZ = ((long) centerChunkZ + dz) * 16 + 8 - city.anchor().z();
                if (blockX * blockX + blockZ * blockZ <= radiusSquared) {
                    shape.add(new CityChunk(dx, dz));
                }
            }
        }
        if (shape.isEmpty()) {
            // A city smaller than one chunk still holds its anchor chunk.
            shape.add(new CityChunk(0, 0));
        }
        Set<CityChunk> streets = new TreeSet<>();
        for (CityChunk chunk : shape) {
            if (isStreet(chunk)) {
                streets.add(chunk);
            }
        }
        Set<CityChunk> taken = new HashSet<>(streets);
        List<CityBuildingPlacement> buildings = placeBuildings(inputs, shape, streets, taken);
        Set<CityChunk> footpaths = new TreeSet<>();
        Set<CityChunk> parking = new TreeSet<>();
        Set<CityChunk> plazas = new TreeSet<>();
        Set<CityChunk> parks = new TreeSet<>();
        for (CityChunk chunk : shape) {
            if (taken.contains(chunk)) {
                continue;
            }
            int pick = Integer.remainderUnsigned(rank(inputs, "open_space", chunk.x(), chunk.z()), 100);
            if (!touchesStreet(chunk, streets)) {
                // Off the streets only green space and paths through it.
                (pick < 25 ? footpaths : parks).add(chunk);
            } else if (pick < 30) {
                parking.add(chunk);
            } else if (pick < 50) {
                plazas.add(chunk);
            } else if (pick < 65) {
                footpaths.add(chunk);
            } else {
                parks.add(chunk);
            }
        }
        int minX = shape.first().x();
        int maxX = shape.last().x();
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CityChunk chunk : shape) {
            minZ = Math.min(minZ, chunk.z());
            maxZ = Math.max(maxZ, chunk.z());
        }
        CityShape cityShape = new CityShape(sizeClass(city), maxX - minX + 1, maxZ - minZ + 1, shape);
        return new NaturalSettlementLayout(PLANNER_REVISION, inputs.worldSeed(), inputs.catalogRootSha256(),
                inputs.policy().rootSha256(), city.id(), city.biomeRole(), city.size(),
                city.anchor().x(), city.anchor().z(), city.radiusBlocks(), inputs.cityGroundY(),
                centerChunkX, centerChunkZ, cityShape, streets, footpaths, parking, plazas, parks, buildings);
    }

    /** A chunk on one of the street lines through the anchor chunk. */
    public static boolean isStreet(CityChunk relative) {
        return Math.floorMod(relative.x(), STREET_PERIOD) == STREET_PHASE
                || Math.floorMod(relative.z(), STREET_PERIOD) == STREET_PHASE;
    }

    /**
     * Goes through the free chunks in chunk order. Where the occupancy rank admits a building,
     * the best-ranked candidate whose whole footprint is free, inside the shape and touching a
     * street takes the chunk; building categories are tried in the world's category order. Placing stops at
     * MAX_BUILDINGS.
     */
    private static List<CityBuildingPlacement> placeBuildings(Inputs inputs, Set<CityChunk> shape,
                                                              Set<CityChunk> streets, Set<CityChunk> taken) {
        List<CityBuildingCandidate> candidates = new ArrayList<>(inputs.candidates());
        candidates.sort(Comparator.comparing(CityBuildingCandidate::buildingId));
        List<CityBuildingCandidate> byCategory = new ArrayList<>(candidates);
        byCategory.sort(Comparator.comparingInt((CityBuildingCandidate candidate) ->
                        worldRank(inputs, "category/" + candidate.category()))
                .thenComparing(CityBuildingCandidate::buildingId));
        int density = switch (inputs.city().size()) {
            case SMALL -> SMALL_DENSITY;
            case MEDIUM -> MEDIUM_DENSITY;
            case LARGE -> LARGE_DENSITY;
        };
        List<CityBuildingPlacement> buildings = new ArrayList<>();
        for (CityChunk chunk : shape) {
            if (buildings.size() == MAX_BUILDINGS) {
                break;
            }
            if (taken.contains(chunk)
                    || Integer.remainderUnsigned(rank(inputs, "occupancy", chunk.x(), chunk.z()), 100) >= density) {
                continue;
            }
            CityBuildingCandidate best = null;
            int bestRank = 0;
            for (CityBuildingCandidate candidate : byCategory) {
                if (!fits(candidate, chunk, shape, streets, taken)) {
                    continue;
                }
                int candidateRank = rank(inputs, "building/" + chunk.x() + "," + chunk.z(),
                        0, candidates.indexOf(candidate));
                if (best == null || Integer.compareUnsigned(candidateRank, bestRank) > 0) {
                    best = candidate;
                    bestRank = candidateRank;
                }
            }
            if (best == null) {
                continue;
            }
            CityBuildingPlacement placement = best.place(
                    inputs.city().id() + "/building/" + buildings.size(), chunk);
            taken.addAll(placement.chunks());
            buildings.add(placement);
        }
        return buildings;
    }

    private static boolean fits(CityBuildingCandidate candidate, CityChunk topLeft, Set<CityChunk> shape,
                                Set<CityChunk> streets, Set<CityChunk> taken) {
        boolean frontage = false;
        for (int dx = 0; dx < candidate.widthChunks(); dx++) {
            for (int dz = 0; dz < candidate.depthChunks(); dz++) {
                CityChunk chunk = topLeft.offset(dx, dz);
                if (!shape.contains(chunk) || taken.contains(chunk)) {
                    return false;
                }
                frontage |= touchesStreet(chunk, streets);
            }
        }
        return frontage;
    }

    private static boolean touchesStreet(CityChunk chunk, Set<CityChunk> streets) {
        return streets.contains(chunk.offset(1, 0)) || streets.contains(chunk.offset(-1, 0))
                || streets.contains(chunk.offset(0, 1)) || streets.contains(chunk.offset(0, -1));
    }

    private static CitySizeClass sizeClass(NaturalCity city) {
        return switch (city.size()) {
            case SMALL -> CitySizeClass.SMALL;
            case MEDIUM -> CitySizeClass.MEDIUM;
            case LARGE -> CitySizeClass.LARGE;
        };
    }

    /**
     * The seeded rank of one choice of one city: the first four bytes of SHA-256 over the domain,
     * the world seed, the catalog and policy roots, the city id, the kind of choice, a salt and an
     * index (strings NUL-terminated, numbers big-endian).
     */
    private static int rank(Inputs inputs, String kind, int salt, int index) {
        MessageDigest digest = digest(inputs);
        string(digest, inputs.city().id());
        string(digest, kind);
        digest.update(ByteBuffer.allocate(8).putInt(salt).putInt(index).array());
        return ByteBuffer.wrap(digest.digest()).getInt();
    }

    /** The seeded rank of a choice the whole world shares, independent of the city. */
    private static int worldRank(Inputs inputs, String kind) {
        MessageDigest digest = digest(inputs);
        string(digest, "wilderness-world");
        string(digest, kind);
        return ByteBuffer.wrap(digest.digest()).getInt();
    }

    private static MessageDigest digest(Inputs inputs) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
        digest.update(DOMAIN);
        digest.update(ByteBuffer.allocate(8).putLong(inputs.worldSeed()).array());
        string(digest, inputs.catalogRootSha256());
        string(digest, inputs.policy().rootSha256());
        return digest;
    }

    private static void string(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }
}
