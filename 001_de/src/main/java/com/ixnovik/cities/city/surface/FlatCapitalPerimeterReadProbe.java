/*
 * Summarises the surface of one chunk at a capital's exterior perimeter from 256 column readings.
 * Column checks that each reading is consistent with itself. inspect folds the columns into the
 * range of ocean-floor heights, the count and deepest fluid run of the wet columns, a count per
 * fluid kind, and one Finding chosen by precedence. The Inspection constructor checks only the
 * column count and copies its collections, so its derived fields agree with its columns when it is
 * built through inspect.
 */
package com.ixnovik.cities.city.surface;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What a flat capital's exterior perimeter looks like in one finished chunk: per column the solid
 * ground (first free y above the ocean floor heightmap), the world surface, and the fluid that
 * stands where the flat surface was expected. The inspection sums the 16 x 16 columns into the
 * relief of the ground, the wet columns and whether structures reference the chunk.
 */
public final class FlatCapitalPerimeterReadProbe {
    /**
     * The 16 x 16 columns of one chunk.
     */
    public static final int COLUMNS = 256;

    private FlatCapitalPerimeterReadProbe() {
    }

    /** The fluid kind read at one cell; DRY when the cell holds no fluid. */
    public enum Fluid {
        DRY,
        WATER,
        LAVA,
        OTHER
    }

    /** Whether a column was shown to be free above its surface; UNKNOWN when it was not read. */
    public enum Clearance {
        UNKNOWN,
        CLEAR,
        BLOCKED
    }

    /** The overall reading of the chunk, in order of precedence. */
    public enum Finding {
        /** Structures reference the chunk, so its surface is not the natural perimeter. */
        STRUCTURE_REFERENCES,
        /** Lava or another non-water fluid stands on the ground. */
        HAZARDOUS_FLUID,
        /** Water stands on the ground of at least one column. */
        WATER_SURFACE,
        /** The ground is dry, whatever its relief. */
        DRY_GROUND
    }

    /**
     * One column: the first free y of the ocean-floor and world-surface heightmaps, and the unbroken
     * run of one fluid directly below the world surface.
     */
    public record Column(
            int oceanFloorY,
            int worldSurfaceY,
            Fluid missingSurfaceFluid,
            int missingSurfaceDepth,
            Clearance headroom,
            Clearance footing) {
        public Column {
            Objects.requireNonNull(missingSurfaceFluid, "missing-surface fluid");
            Objects.requireNonNull(headroom, "headroom clearance");
            Objects.requireNonNull(footing, "footing clearance");
            // Equal heights mean the ground is also the world surface; the reverse order is
            // rejected as an impossible reading.
            if (oceanFloorY > worldSurfaceY) {
                throw new IllegalArgumentException("Ocean floor lies above the world surface");
            }
            // DRY carries no depth and every fluid carries at least one cell; the run cannot be
            // deeper than the column, except the single cell read below a flush surface.
            if ((missingSurfaceFluid == Fluid.DRY) != (missingSurfaceDepth == 0)
                    || missingSurfaceDepth < 0
                    || missingSurfaceDepth > Math.max(1, worldSurfaceY - oceanFloorY)) {
                throw new IllegalArgumentException("Missing-surface fluid and depth disagree");
            }
        }

        /**
         * Any fluid other than DRY counts as wet, OTHER included.
         */
        public boolean wet() {
            return missingSurfaceFluid != Fluid.DRY;
        }
    }

    /** The summed reading of one chunk; columns are held in x-major order (index x * 16 + z). */
    public record Inspection(
            int chunkX,
            int chunkZ,
            boolean hasStructureReferences,
            List<Column> columns,
            int minimumGroundY,
            int maximumGroundY,
            int wetColumnCount,
            int maximumMissingSurfaceDepth,
            Map<Fluid, Integer> fluidColumns,
            Finding finding) {
        public Inspection {
            // List.copyOf and Map.copyOf reject null elements and detach the record from the
            // caller's collections.
            columns = List.copyOf(columns);
            fluidColumns = Map.copyOf(fluidColumns);
            Objects.requireNonNull(finding, "finding");
            if (columns.size() != COLUMNS) {
                throw new IllegalArgumentException("Perimeter inspection needs all 256 columns");
            }
        }
    }

    /**
     * Columns are used in the caller's order and only their count is checked, so keeping the
     * x-major order of Inspection is up to the caller.
     */
    public static Inspection inspect(int chunkX, int chunkZ, boolean hasStructureReferences, List<Column> columns) {
        Objects.requireNonNull(columns, "perimeter columns");
        if (columns.size() != COLUMNS) {
            throw new IllegalArgumentException("Perimeter inspection needs all 256 columns");
        }
        // The first column replaces both starting values. Exactly 256 columns are required, so
        // these values never reach the result.
        int minimumGround = Integer.MAX_VALUE;
        int maximumGround = Integer.MIN_VALUE;
        int wet = 0;
        int deepest = 0;
        Map<Fluid, Integer> fluids = new EnumMap<>(Fluid.class);
        Set<Fluid> seen = EnumSet.noneOf(Fluid.class);
        for (Column column : columns) {
            Objects.requireNonNull(column, "perimeter column");
            // Ground relief takes the ocean-floor height of every column, wet or dry.
            minimumGround = Math.min(minimumGround, column.oceanFloorY());
            maximumGround = Math.max(maximumGround, column.oceanFloorY());
            if (column.wet()) {
                wet++;
                // Depth is taken only from wet columns, so a chunk with no wet column reports 0 as
                // its deepest run.
                deepest = Math.max(deepest, column.missingSurfaceDepth());
                // Only wet fluids are counted, so DRY is never a key, and an absent key means no
                // column held that fluid.
                fluids.merge(column.missingSurfaceFluid(), 1, Integer::sum);
                seen.add(column.missingSurfaceFluid());
            }
        }
        // Structure references override everything, then any lava or other fluid, then water. For
        // example, 255 water columns and one lava column give HAZARDOUS_FLUID.
        Finding finding = hasStructureReferences ? Finding.STRUCTURE_REFERENCES
                : seen.contains(Fluid.LAVA) || seen.contains(Fluid.OTHER) ? Finding.HAZARDOUS_FLUID
                : seen.contains(Fluid.WATER) ? Finding.WATER_SURFACE
                : Finding.DRY_GROUND;
        return new Inspection(chunkX, chunkZ, hasStructureReferences, columns, minimumGround, maximumGround, wet,
                deepest, fluids, finding);
    }
}
