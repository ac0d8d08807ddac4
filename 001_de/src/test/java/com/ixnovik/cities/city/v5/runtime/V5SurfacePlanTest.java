/*
 * Builds a 64 by 64 V5 town with one main street and one footpath, then asks a V5SurfacePlan for
 * the surface writes of three chunks. The plan places the town at x offset 16 and ground y 70, so
 * town x t is world x t + 16. The three chunks cover a stretch of the main street, a stretch of
 * the footpath, and a spot outside the town.
 */
package com.ixnovik.cities.city.v5.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;
import java.util.List;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The surface a V5 town writes into a chunk: its street net burnt into the plan's cells, at the town's ground, each
 * cell in the chunk and the town's frame once; a footpath's walk is a footpath, not a sidewalk.
 */
class V5SurfacePlanTest {
    @Test
    void writesTheStreetNetOfAChunkAtTheTownsGround() {
        // Runs the static initialiser of Blocks before the plan touches any block states.
        Blocks.AIR.getClass();
        // a main street along z = 8.5 across the town, a footpath along x = 40.5 in its southern half
        V5TownPlan town = new V5TownPlan("t", 64, 64, List.of(), List.of(), List.of(), List.of(), List.of(
                new V5Street("main", V5Street.Kind.MAIN, List.of(new V5Geometry.P(0, 8.5), new V5Geometry.P(64, 8.5))),
                new V5Street("path", V5Street.Kind.FUSSWEG, List.of(new V5Geometry.P(40.5, 30), new V5Geometry.P(40.5, 64)))),
                null, List.of());
        // Ground y 70, origin x 16 and z 0: the town's frame spans world x 16..79 and z 0..63.
        V5SurfacePlan surface = new V5SurfacePlan("t", DtcBiomeRole.PINE_FOREST, 70, 16, 0, town);

        // Chunk (1, 0) covers world x 16..31 and z 0..15, which is town x 0..15; the main street
        // crosses the whole chunk there.
        List<V4PineCitySurfacePlan.SurfaceWrite> street = surface.writesForChunk(1, 0);
        // 16 columns of carriageway (9), walks (2 + 2) and verges (1 + 1)
        assertEquals(16 * 15, street.size());
        assertTrue(street.stream().allMatch(write -> write.position().y() == 70
                && write.position().x() >= 16 && write.position().x() < 32 && write.position().z() < 16));
        assertEquals(16 * 9, street.stream()
                .filter(write -> write.roadRole() == V4CityRoadPalette.SurfaceRole.ASPHALT).count());
        assertEquals(16 * 4, street.stream()
                .filter(write -> write.roadRole() == V4CityRoadPalette.SurfaceRole.SIDEWALK).count());

        // Chunk (3, 2) covers world x 48..63 and z 32..47. The footpath at town x 40.5 sits at
        // world x 56.5 and runs z 30..64, so it crosses all 16 rows of the chunk.
        List<V4PineCitySurfacePlan.SurfaceWrite> path = surface.writesForChunk(3, 2);
        // The path is 3 blocks wide, x 55..57, over 16 rows: 48 writes.
        assertEquals(3 * 16, path.size());
        assertTrue(path.stream().allMatch(write -> write.kind() == V4PineCitySurfacePlan.V4SurfaceKind.FOOTPATH
                && write.roadRole() == null && write.position().x() >= 55 && write.position().x() <= 57));
        // beyond the town's frame (x 16..79) nothing is written
        assertEquals(List.of(), surface.writesForChunk(5, 0));
    }
}
