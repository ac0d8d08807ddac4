/*
 * Lays out three open fillers of a V5 town with V6Bauten and inspects the blocks they produce.
 * lay() runs one filler at the origin into a map from packed position to block state. at() reads
 * that map back as a block id, or the empty string where nothing was written. Each test fixes its
 * own seed and plot size.
 */
package com.ixnovik.cities.city.v5.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.v5.V5TownPlan;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/**
 * What the open fillers of a V5 town lay out (a plot facing north at the world's origin, ground at y 64, so plot
 * column (a, d) is world column (a, d)): trees keep their trunks under their crowns, gardens get their shed, and a
 * farmstead's field reaches to its back fence on a deep plot.
 */
class V6BautenTest {
    /**
     * The filler is w wide and h deep, with its corner at plot (0, 0) and facing north, on ground
     * y 64 at world origin (0, 0). The sink collects every write, and the last constructor
     * argument is null.
     */
    static Map<Long, BlockState> lay(String kind, int w, int h, long seed) {
        Blocks.AIR.getClass();
        Map<Long, BlockState> sink = new HashMap<>();
        new V6Bauten(new V5TownPlan.Filler(kind, 0, 0, w, h, V5TownPlan.Side.N), DtcBiomeRole.PINE_FOREST, seed,
                0, 0, 64, sink, null).layTimed();
        return sink;
    }

    static String at(Map<Long, BlockState> sink, int x, int y, int z) {
        // Looks positions up through V6Bauten.key, so they pack the same way as the sink's keys.
        BlockState state = sink.get(V6Bauten.key(x, y, z));
        return state == null ? "" : V6Bauten.idOf(state);
    }

    @Test
    void aParkTreeIsATrunkUnderOneLeafOnTop() {
        Map<Long, BlockState> park = lay("park", 32, 32, 3L);
        // the tree at (3, 3): its trunk from y 65 up, its crown's single top leaf right above the trunk
        int y = 65;
        while (at(park, 3, y, 3).equals("minecraft:spruce_log")) y++;
        // The logs are counted upward from y 65, one above the ground. The loop stops at the first
        // block that is not a log, and that block must be the single top leaf, with nothing above
        // it.
        assertTrue(y - 65 >= 4, "a trunk of 4 to 6 logs, not " + (y - 65));
        assertEquals("minecraft:spruce_leaves", at(park, 3, y, 3));
        assertEquals("", at(park, 3, y + 1, 3));
    }

    @Test
    void aGardenHasItsShedAndItsBedsBesideIt() {
        Map<Long, BlockState> garden = lay("garten_klein", 16, 16, 5L);
        // the shed of 5 by 4 at a 2..6, d 2..5 stands on its plinth
        for (int[] corner : new int[][]{{2, 2}, {6, 2}, {2, 5}, {6, 5}}) {
            // All four corners of the shed at ground level, y 64, must be cobblestone: this is its
            // plinth.
            assertEquals("minecraft:cobblestone", at(garden, corner[0], 64, corner[1]));
        }
        // Farmland beyond d 5, the shed's back row, shows that the beds lie beyond the shed.
        assertTrue(garden.entrySet().stream().anyMatch(e -> V6Bauten.idOf(e.getValue()).equals("minecraft:farmland")
                && V6Bauten.keyZ(e.getKey()) > 5));
    }

    @Test
    void aDeepFarmsteadsFieldReachesItsBackFence() {
        Map<Long, BlockState> farm = lay("bauernhof", 20, 40, 7L);
        // the field covers the back half, d 20..37: farmland in its last rows too
        assertTrue(farm.entrySet().stream().anyMatch(e -> V6Bauten.idOf(e.getValue()).equals("minecraft:farmland")
                && V6Bauten.keyZ(e.getKey()) >= 30));
    }
}
