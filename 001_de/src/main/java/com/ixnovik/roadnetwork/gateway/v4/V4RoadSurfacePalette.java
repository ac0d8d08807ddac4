/*
 * Picks a surface material for one road column from its block position and its place in the
 * cross-section. A fixed hash of x and z gives a roll from 0 to 99. The column's surface kind
 * decides how that roll is read: asphalt lanes, a dashed centre line, or footpaths. No state is
 * kept, so calls can run in any order and repeating a call gives the same answer.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import java.util.Objects;

/**
 * Weathered surface materials of the V4 road. The choice depends only on the column's position and
 * its place in the cross-section, so the same column always gets the same material: asphalt with
 * occasional repairs, a dashed centre marking with worn-off dashes, and worn, cracked or patched
 * paving on the footpaths.
 */
public final class V4RoadSurfacePalette {
    /** Length of one dash plus its gap along the road. */
    private static final int DASH_PERIOD = 6;
    private static final int DASH_LENGTH = 3;

    public enum Material {
        DARK_ASPHALT,
        FADED_TO_ASPHALT,
        ASPHALT_REPAIR,
        FADED_CENTER_MARKING,
        WORN_PAVING,
        CRACKED_PAVING,
        PATCHED_PAVING
    }

    private V4RoadSurfacePalette() {}

    public static Material materialFor(V4FirstConnectionPlan.RoadColumn column) {
        Objects.requireNonNull(column, "column");
        int x = column.blockX();
        int z = column.blockZ();
        // floorMod keeps the roll in 0..99 even when the mixed int is negative, so each threshold
        // below reads as a share of positions out of 100.
        int roll = Math.floorMod(mix(x, z), 100);
        return switch (column.surfaceKind()) {
            case LEFT_ASPHALT, RIGHT_ASPHALT -> roll < 6 ? Material.ASPHALT_REPAIR : Material.DARK_ASPHALT;
            case CENTER_MARKING -> {
                // x + z runs along the road on both axes, so the dashes work for any gateway side.
                if (Math.floorMod(x + z, DASH_PERIOD) >= DASH_LENGTH) {
                    yield Material.DARK_ASPHALT;
                }
                // Inside a dash, rolls 0 to 14 fade the marking away. For x=10, z=4 the sum 14
                // gives phase 2, so that column lies in a dash.
                yield roll < 15 ? Material.FADED_TO_ASPHALT : Material.FADED_CENTER_MARKING;
            }
            case LEFT_FOOTPATH, RIGHT_FOOTPATH -> {
                if (roll < 8) {
                    yield Material.PATCHED_PAVING;
                }
                yield roll < 25 ? Material.CRACKED_PAVING : Material.WORN_PAVING;
            }
        };
    }

    /** A fixed integer mix of the column position (no world seed: the plan root fixes the result). */
    private static int mix(int x, int z) {
        // Both coordinates are widened to long before the multiply, and the shift-xor-multiply
        // rounds spread their bits before only the low 32 bits are kept.
        long h = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (int) h;
    }
}
