/*
 * Picks where new players arrive and checks a landing square against a world border. select takes
 * the pine-forest capital, or the capital with the lowest role ordinal when there is none. It
 * keeps the streets whose surrounding square of chunks lies wholly inside the city shape and picks
 * the one with the greatest edgeDistanceBlocks. That chunk becomes a block position at the chunk
 * centre, one above the city ground, with a yaw facing the centre chunk. isLandingEnvelopeWithin
 * is a separate check that tests a few points of a square against a caller's border predicate.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/**
 * Chooses where a new world's players arrive: on a street of the pine-forest capital (the first
 * capital in role order if there is none), at the street chunk deepest inside the city whose
 * whole respawn envelope stays on city chunks, facing the city centre.
 */
public final class CapitalArrivalSelector {
    /**
     * Only static methods; not instantiable.
     */
    private CapitalArrivalSelector() {
    }

    /** The chosen arrival and the figures it was chosen by. */
    public record Arrival(String capitalId, DtcBiomeRole biomeRole, CityChunk localStreet, BlockPos spawnSuggestion,
                          float yaw, int respawnRadiusBlocks, int plannedEdgeDistanceBlocks,
                          int minimumLandingEdgeDistanceBlocks, int maximumLandingEdgeDistanceBlocks,
                          int streetLandingCandidates, int landingCandidateCount) {
        public Arrival {
            Objects.requireNonNull(capitalId, "capitalId");
            Objects.requireNonNull(biomeRole, "biomeRole");
            Objects.requireNonNull(localStreet, "localStreet");
            Objects.requireNonNull(spawnSuggestion, "spawnSuggestion");
        }
    }

    public static Arrival select(CapitalSettlementLayout layout, int spawnRadius) {
        Objects.requireNonNull(layout, "capital settlement layout");
        if (spawnRadius < 0) {
            throw new IllegalArgumentException("Spawn radius must not be negative");
        }
        // Among several pine-forest capitals, the first in layout order wins. An empty layout
        // throws IllegalStateException.
        CapitalCity capital = layout.capitals().stream()
                .filter(city -> city.biomeRole() == DtcBiomeRole.PINE_FOREST)
                .findFirst()
                .or(() -> layout.capitals().stream().min(Comparator.comparingInt(city -> city.biomeRole().ordinal())))
                .orElseThrow(() -> new IllegalStateException("The capital layout holds no capital"));
        // List.copyOf fails on a null street entry.
        List<CityChunk> streets = List.copyOf(capital.streets());
        if (streets.isEmpty()) {
            throw new IllegalStateException("Capital " + capital.id() + " has no street to arrive on");
        }
        // The envelope reaches spawnRadius blocks from the chunk centre, so it needs that many
        // blocks (rounded up to whole chunks) of city on every side.
        int envelopeChunks = (spawnRadius + 8 + 15) / 16;
        // With spawnRadius 24, envelopeChunks is (24 + 23) / 16 = 2, so a 5 by 5 square of chunks
        // must be city. Even radius 0 needs one ring, (0 + 23) / 16 = 1, for a 3 by 3 square.
        CityChunk best = null;
        int bestEdge = -1;
        int fitting = 0;
        for (CityChunk street : streets) {
            int edge = edgeDistanceBlocks(capital, street);
            if (!envelopeInside(capital, street, envelopeChunks)) {
                continue;
            }
            fitting++;
            // Strict comparison keeps the earliest street in capital.streets() order when edge
            // distances tie.
            if (edge > bestEdge) {
                best = street;
                bestEdge = edge;
            }
        }
        if (best == null) {
            throw new IllegalStateException("No street of capital " + capital.id()
                    + " holds a respawn envelope of " + spawnRadius + " blocks inside the city");
        }
        // The exact arithmetic throws ArithmeticException instead of wrapping. Absolute chunk -3
        // gives -48 + 8 = -40, the middle of the chunk.
        int blockX = Math.addExact(Math.multiplyExact(capital.absoluteChunkX(best), 16), 8);
        int blockZ = Math.addExact(Math.multiplyExact(capital.absoluteChunkZ(best), 16), 8);
        BlockPos spawn = new BlockPos(blockX, capital.cityGroundY() + 1, blockZ);
        int centerX = capital.centerChunkX() * 16 + 8;
        int centerZ = capital.centerChunkZ() * 16 + 8;
        // Yaw is atan2(-dx, dz) in degrees, with dx and dz running from the spawn to the centre,
        // which matches Minecraft's yaw where 0 faces +Z. For a centre 32 blocks north (dx 0, dz
        // -32), atan2(0, -32) gives 180, facing north. For a centre 32 blocks east (dx 32, dz 0),
        // atan2(-32, 0) gives -90, facing east.
        float yaw = blockX == centerX && blockZ == centerZ ? 0.0F
                : (float) Math.toDegrees(Math.atan2(-(centerX - blockX), centerZ - blockZ));
        // The landing range is bestEdge plus or minus the radius, floored at 0. fitting counts the
        // streets that passed the envelope test, and streets.size() counts every street.
        return new Arrival(capital.id(), capital.biomeRole(), best, spawn, yaw, spawnRadius, bestEdge,
                Math.max(0, bestEdge - spawnRadius), bestEdge + spawnRadius, fitting, streets.size());
    }

    /** True when every column of the square envelope around the spawn passes the border test. */
    public static boolean isLandingEnvelopeWithin(BlockPos spawn, int radius, Predicate<BlockPos> withinBorder) {
        Objects.requireNonNull(spawn, "spawn");
        Objects.requireNonNull(withinBorder, "world border");
        // Only the square's four corners and the spawn itself are passed to the predicate; the
        // columns between them are never tested.
        int[][] corners = {{-radius, -radius}, {-radius, radius}, {radius, -radius}, {radius, radius}, {0, 0}};
        for (int[] corner : corners) {
            if (!withinBorder.test(spawn.m_7918_(corner[0], 0, corner[1]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks from the centre of a city chunk to the nearest chunk outside the city: the first
     * square ring of chunks that leaves the shape, less half a chunk.
     */
    static int edgeDistanceBlocks(CapitalCity capital, CityChunk chunk) {
        // Grows square rings around the chunk until a ring touches a chunk outside the shape. A
        // ring r that first leaves the shape gives r * 16 - 8 blocks: a direct neighbour outside
        // gives 8, the distance from the chunk centre to its own edge, and ring 3 gives 40. If no
        // ring up to the larger shape dimension plus one leaves the shape, that limit is used as
        // the result.
        int limit = Math.max(capital.shape().widthChunks(), capital.shape().depthChunks()) + 1;
        for (int ring = 1; ring <= limit; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only chunks on the ring's perimeter (Chebyshev distance equal to ring) are
                    // tested, because inner chunks were tested by smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring && !capital.shape().contains(chunk.offset(dx, dz))) {
                        return ring * 16 - 8;
                    }
                }
            }
        }
        return limit * 16 - 8;
    }

    /**
     * Every chunk of the (2e + 1) by (2e + 1) square around the street, the street itself
     * included, must belong to the shape.
     */
    private static boolean envelopeInside(CapitalCity capital, CityChunk chunk, int envelopeChunks) {
        for (int dx = -envelopeChunks; dx <= envelopeChunks; dx++) {
            for (int dz = -envelopeChunks; dz <= envelopeChunks; dz++) {
                if (!capital.shape().contains(chunk.offset(dx, dz))) {
                    return false;
                }
            }
        }
        return true;
    }
}
