/*
 * Builds planning contexts for the corridor tests. terrain wraps a height function into a
 * RoadCorridorContracts.Terrain, and capital places a city with exits 40 blocks from its centre.
 * zweiStaedte combines two capitals 1000 blocks apart on z 0. Callers pass a lambda such as (x, z)
 * -> 64 for flat ground, or piecewise heights to make valleys and hills.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;

import java.util.List;
import java.util.function.IntBinaryOperator;

/** A planning context as Cities hands it to the planner: capitals with gateway exits over a terrain given by a height function. */
final class Gelaende {
    private Gelaende() {
    }

    static RoadCorridorContracts.Terrain terrain(IntBinaryOperator ground, int waterFromX, int waterToX) {
        return new RoadCorridorContracts.Terrain() {
            @Override
            public int seaLevel() {
                return 63;
            }

            @Override
            public int estimatedGroundY(int x, int z) {
                return ground.applyAsInt(x, z);
            }

            @Override
            public RoadCorridorContracts.Surface exactSurface(int x, int z) {
                // Columns with waterFromX <= x < waterToX are water, with 62 as the surface's last
                // value instead of the ground height. Equal bounds, such as the 0, 0 every caller
                // here passes, give no water at all.
                boolean water = x >= waterFromX && x < waterToX;
                int y = ground.applyAsInt(x, z);
                return new RoadCorridorContracts.Surface(y, water, water ? 62 : y);
            }

            @Override
            public boolean cityOwned(int x, int z) {
                // No column is ever city-owned in these contexts.
                return false;
            }

            @Override
            public boolean supportsConcurrentQueries() {
                return true;
            }
        };
    }

    /** A capital at (x, 0) with the given exits, each 40 blocks from the centre. */
    static RoadCorridorContracts.Capital capital(String id, int x, int y, RoadCorridorContracts.Heading... headings) {
        List<RoadCorridorContracts.Exit> exits = java.util.Arrays.stream(headings)
                .map(h -> new RoadCorridorContracts.Exit(id, h, x + 40 * h.stepX(), y, 40 * h.stepZ()))
                .toList();
        // The bounds form an 80 by 80 square around (x, 0), so an exit along an axis sits exactly
        // on its edge.
        return new RoadCorridorContracts.Capital(id, "TEMPERATE", "minecraft:plains", x, 0, y,
                new RoadCorridorContracts.Bounds(x - 40, -40, x + 40, 40), exits);
    }

    /** Alpha at x 0 (exits east and north), Beta at x 1000 (exit west), over the given ground. */
    static RoadCorridorContracts.PlanningContext zweiStaedte(long seed, RoadCorridorContracts.Terrain terrain) {
        return new RoadCorridorContracts.PlanningContext(seed, "minecraft:overworld", List.of(
                capital("alpha", 0, 64, RoadCorridorContracts.Heading.EAST, RoadCorridorContracts.Heading.NORTH),
                capital("beta", 1000, 64, RoadCorridorContracts.Heading.WEST)), terrain);
    }
}
