/*
 * Packs the block's own surface slot and those of its eight horizontal neighbours into one long,
 * and records which cardinal edges meet native ground. capture() checks each neighbour through the
 * render view and counts it only when it is exposed ground of the same visual biome. cornerCode()
 * turns the 2x2 cells around one corner into a tile index. DtcBiomeSpriteRemapper reads the same
 * packed layout in its own corner and edge logic.
 */
package de.quavero.dtc.biomes.client.render;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The corner-material neighbourhood of a ground block: the surface material of the block and of
 * its eight horizontal neighbours, packed as nine nibbles of a 3x3 grid (row-major from the
 * north-west, the block itself at index 4). 0 means no connected ground; 1..9 is the palette slot.
 */
final class DtcCornerGround {
    /** Neighbour offsets in grid order: rows run north to south, columns west to east. */
    private static final int[] GRID_X = {-1, 0, 1, -1, 0, 1, -1, 0, 1};
    private static final int[] GRID_Z = {-1, -1, -1, 0, 0, 0, 1, 1, 1};
    /** The four cardinal cells (north, east, south, west), giving native-edge bits 0..3. */
    private static final int[] EDGE_CELLS = {1, 5, 7, 3};
    /**
     * The 2x2 block of grid cells around each corner of the centre, one per tuple: 0 north-west,
     * 1 north-east, 2 south-east, 3 south-west. The order of the four cells is the corner order of
     * the tile code, most significant first.
     */
    private static final int[][] TUPLE_CELLS = {
            {0, 1, 3, 4},
            {1, 2, 4, 5},
            {4, 5, 7, 8},
            {3, 4, 6, 7}};
    private static final int CENTER = 4;

    private DtcCornerGround() {
    }

    /**
     * @param neighborhood the nine packed slots; -1 (every nibble 15) means no connections
     * @param nativeEdges bits 0..3 (north, east, south, west) for edges that meet known native
     *                    ground, counted only under the native model contract
     */
    record Capture(long neighborhood, int nativeEdges) {
    }

    /**
     * Reads the block's own selection and each neighbour's. A neighbour counts as connected when
     * it is exposed ground of the same visual biome with a surface slot; every other neighbour is
     * 0. Any failing lookup leaves that neighbour at 0.
     */
    static Capture capture(BlockAndTintGetter getter, BlockPos position, DtcVisualBiome biome,
            int selection, boolean nativeContract) {
        // A selection must be above 0 and fit in a nibble; otherwise the result is -1, which the
        // remapper treats as having no connections.
        if (selection <= 0 || selection > 15) {
            return new Capture(-1L, 0);
        }
        // The centre nibble always holds the block's own selection; neighbour nibbles start at 0
        // and are ORed in below.
        long packed = (long) selection << (CENTER * 4);
        int nativeEdges = 0;
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        // above is scratch space handed to exposed for each neighbour, and both mutable positions
        // are reused across the eight cells.
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        for (int cell = 0; cell < 9; cell++) {
            if (cell == CENTER) {
                continue;
            }
            neighbor.m_122154_(position, GRID_X[cell], 0, GRID_Z[cell]);
            // A neighbour that is not exposed ground, belongs to another biome or reports a slot
            // outside 1..15 stays 0.
            int slot = 0;
            try {
                BlockState state = getter.m_8055_(neighbor);
                if (DtcConnectedGround.isGroundId(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()))
                        && DtcConnectedGround.exposed(getter, neighbor, state, above)) {
                    DtcVisualBiome other = neighborBiome(getter, neighbor, state);
                    if (other == biome) {
                        int found = DtcBiomeAwareBlockStateModel.surfaceSelection(getter, neighbor,
                                DtcConnectedGround.groundState(state), biome);
                        slot = found > 0 && found <= 15 ? found : 0;
                    } else if (nativeContract && isEdge(cell) && knownNative(getter, neighbor, state)) {
                        nativeEdges |= 1 << edgeBit(cell);
                    }
                }
            } catch (RuntimeException ignored) {
                // A failing lookup leaves this neighbour at 0 instead of aborting the whole
                // capture.
                slot = 0;
            }
            packed |= (long) slot << (cell * 4);
        }
        return new Capture(packed, nativeEdges);
    }

    /**
     * The tile code of one corner of the centre: the four cells of the tuple's 2x2 block as
     * base-materialCount digits, the first cell most significant. A cell without connected ground
     * takes the centre's material. Returns -1 for an empty or out-of-range centre, a slot above
     * materialCount, or a tuple outside 0..3.
     */
    static int cornerCode(long packed, int tuple, int materialCount) {
        if (tuple < 0 || tuple > 3 || materialCount < 1) {
            return -1;
        }
        int center = nibble(packed, CENTER);
        if (center == 0 || center > materialCount) {
            return -1;
        }
        // For example, with materialCount 3, centre 2 and tuple 0 cells holding 1, 0, 3, 2, the
        // empty cell takes 2. The digits are then 0, 1, 2, 1, and the code goes 0, 1, 5 and ends
        // at 16.
        int code = 0;
        for (int cell : TUPLE_CELLS[tuple]) {
            int slot = nibble(packed, cell);
            if (slot == 0) {
                slot = center;
            } else if (slot > materialCount) {
                return -1;
            }
            code = code * materialCount + (slot - 1);
        }
        return code;
    }

    private static int nibble(long packed, int cell) {
        return (int) (packed >>> (cell * 4)) & 0xF;
    }

    private static boolean isEdge(int cell) {
        return edgeBit(cell) >= 0;
    }

    private static int edgeBit(int cell) {
        for (int bit = 0; bit < EDGE_CELLS.length; bit++) {
            if (EDGE_CELLS[bit] == cell) {
                return bit;
            }
        }
        return -1;
    }

    private static DtcVisualBiome neighborBiome(BlockAndTintGetter getter, BlockPos position, BlockState state) {
        // Outside a DtcRenderBiomeView every neighbour reads as BASE; within one, the block's
        // ground data takes precedence over the position's biome.
        if (getter instanceof DtcRenderBiomeView view) {
            return view.dtc$hasGroundData(position)
                    ? view.dtc$getGroundVisualBiome(position, state)
                    : view.dtc$getVisualBiome(position);
        }
        return DtcVisualBiome.BASE;
    }

    private static boolean knownNative(BlockAndTintGetter getter, BlockPos position, BlockState state) {
        // Only a view that reports KNOWN_NATIVE marks the edge, and other getters never do.
        return getter instanceof DtcRenderBiomeView view
                && view.dtc$getGroundAvailability(position, state) == DtcRenderBiomeView.Availability.KNOWN_NATIVE;
    }
}
