/*
 * Holds, for one capital, a target first free Y for each column of each halo chunk, checked
 * against the capital's halo and a height budget when built. The constructor reuses
 * FlatCapitalHaloOwnership.City to test halo membership, checks each array's length and range, and
 * keeps copies in chunk order. Every method that returns arrays copies them again, so the atlas
 * never changes after construction. Lookups go either by chunk, returning a full 256-entry array,
 * or by world column, returning an empty OptionalInt when no target is set.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.TreeMap;

/**
 * The blend heights of one flat capital's exterior halo: for each halo chunk, the first free Y
 * every column should end at (16 x 16, indexed z * 16 + x, Integer.MIN_VALUE where the column
 * keeps its natural height), within the budget the halo writer may change.
 */
public final class FlatCapitalHeightAtlas {
    /** Chunk side in blocks. */
    public static final int SIDE = 16;

    /** The halo radius, the range targets lie in and how far one column may be moved. */
    public record Budget(int radiusBlocks, int minFirstFreeY, int maxFirstFreeY, int maxEditPerColumn) {
        /**
         * A radius below one chunk side would give an empty halo. minFirstFreeY may equal
         * maxFirstFreeY, which pins every target to one Y, and a zero edit allowance is accepted.
         */
        public Budget {
            if (radiusBlocks < SIDE || minFirstFreeY > maxFirstFreeY || maxEditPerColumn < 0) {
                throw new IllegalArgumentException("Invalid flat capital height budget");
            }
        }
    }

    private final CityShape shape;
    private final int centerChunkX;
    private final int centerChunkZ;
    private final Budget budget;
    /**
     * Sorted by chunk and holding private arrays. No caller ever receives one of these arrays
     * directly.
     */
    private final Map<CityChunk, int[]> targets;

    /** Targets by absolute chunk; every chunk must be a halo chunk and every target within the budget. */
    public FlatCapitalHeightAtlas(CityShape shape, int centerChunkX, int centerChunkZ, Budget budget,
                                  Map<CityChunk, int[]> targets) {
        this.shape = Objects.requireNonNull(shape, "capital shape");
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.budget = Objects.requireNonNull(budget, "height budget");
        // Only haloContains is used from this City. It is the same test the ownership index
        // applies, so atlas chunks are halo chunks of a capital with this shape, centre and
        // radius.
        FlatCapitalHaloOwnership.City halo = new FlatCapitalHaloOwnership.City("atlas", shape, centerChunkX,
                centerChunkZ, budget.radiusBlocks());
        TreeMap<CityChunk, int[]> sorted = new TreeMap<>();
        targets.forEach((chunk, columns) -> {
            // Chunks of the capital's own shape are rejected as well as chunks beyond the radius,
            // since haloContains is false for both.
            if (!halo.haloContains(chunk.x(), chunk.z())) {
                throw new IllegalArgumentException("Height atlas chunk " + chunk + " lies outside the capital halo");
            }
            if (columns.length != SIDE * SIDE) {
                throw new IllegalArgumentException("Height atlas chunk " + chunk + " needs 256 columns");
            }
            for (int target : columns) {
                // Integer.MIN_VALUE is exempt from the range check because it marks a column left
                // at its natural height.
                if (target != Integer.MIN_VALUE
                        && (target < budget.minFirstFreeY() || target > budget.maxFirstFreeY())) {
                    throw new IllegalArgumentException("Height atlas target " + target + " lies outside the budget");
                }
            }
            // The array is cloned so that the caller cannot change a target after it has been
            // validated.
            sorted.put(chunk, columns.clone());
        });
        this.targets = Collections.unmodifiableMap(sorted);
    }

    public CityShape shape() {
        return shape;
    }

    public int centerChunkX() {
        return centerChunkX;
    }

    public int centerChunkZ() {
        return centerChunkZ;
    }

    public int radiusBlocks() {
        return budget.radiusBlocks();
    }

    public Budget budget() {
        return budget;
    }

    /** The 256 targets of an absolute chunk; all Integer.MIN_VALUE for a chunk the atlas does not hold. */
    public int[] chunkTargets(int chunkX, int chunkZ) {
        int[] columns = targets.get(new CityChunk(chunkX, chunkZ));
        if (columns == null) {
            // Absent chunks get a fresh all-unset array, so callers can treat every chunk alike
            // and may modify the result.
            int[] none = new int[SIDE * SIDE];
            Arrays.fill(none, Integer.MIN_VALUE);
            return none;
        }
        return columns.clone();
    }

    /** The target first free Y of a world column, if the atlas sets one. */
    public OptionalInt firstFreeYAt(int blockX, int blockZ) {
        // floorDiv and floorMod keep negative coordinates in the right chunk. Block x -1 lies in
        // chunk -1 at column x 15, and block z -17 lies in chunk -2 at column z 15, so that
        // column's index is 15 * 16 + 15 = 255.
        int[] columns = targets.get(new CityChunk(Math.floorDiv(blockX, SIDE), Math.floorDiv(blockZ, SIDE)));
        if (columns == null) {
            return OptionalInt.empty();
        }
        int target = columns[Math.floorMod(blockZ, SIDE) * SIDE + Math.floorMod(blockX, SIDE)];
        return target == Integer.MIN_VALUE ? OptionalInt.empty() : OptionalInt.of(target);
    }

    /** The held chunks in chunk order with their targets (copies). */
    Map<CityChunk, int[]> targetsByChunk() {
        TreeMap<CityChunk, int[]> copy = new TreeMap<>();
        targets.forEach((chunk, columns) -> copy.put(chunk, columns.clone()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Arrays are compared by content, since equals on int[] would compare identity.
        if (!(other instanceof FlatCapitalHeightAtlas atlas) || !shape.equals(atlas.shape)
                || centerChunkX != atlas.centerChunkX || centerChunkZ != atlas.centerChunkZ
                || !budget.equals(atlas.budget) || !targets.keySet().equals(atlas.targets.keySet())) {
            return false;
        }
        for (Map.Entry<CityChunk, int[]> entry : targets.entrySet()) {
            if (!Arrays.equals(entry.getValue(), atlas.targets.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each entry is folded in in TreeMap chunk order, using the array's content hash, which
        // matches the content-based equals.
        int hash = Objects.hash(shape, centerChunkX, centerChunkZ, budget);
        for (Map.Entry<CityChunk, int[]> entry : targets.entrySet()) {
            hash = 31 * hash + entry.getKey().hashCode() ^ Arrays.hashCode(entry.getValue());
        }
        return hash;
    }
}
