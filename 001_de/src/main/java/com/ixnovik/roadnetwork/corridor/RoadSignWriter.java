package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.roadsign.RoadSignBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlockEntity;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.ixnovik.roadnetwork.roadsign.RoadSignPanelBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignPostBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes a road sign into the world: its board columns, the posts under the post columns, and the
 * clearing around them.
 *
 * <p>Placement is all-or-nothing: the board cells, the board columns and the pole columns are all
 * validated before any block is written, so a sign either stands complete or not at all. A board
 * or post write the region refuses is counted with the chunk's refused writes, and the sign then
 * counts as not placed.
 */
final class RoadSignWriter {
    /** How far below the sign base a post column searches for solid ground. */
    static final int MAX_POST = 12;
    /**
     * Flags for every write: 2 sends the change to clients, 16 skips neighbour shape updates.
     */
    private static final int FLAGS = 18;

    private RoadSignWriter() {
    }

    /** Columns a sign may not use. */
    interface Blocked {
        boolean test(int x, int z);
    }

    /**
     * Place one sign at {@code footprint}, between {@code floorY} and {@code ceilingY}.
     * Returns whether it was placed.
     */
    static boolean place(WorldGenLevel level, RoadSignPlanner.Footprint footprint,
                         RoadSignContent content, Blocked blocked, int floorY, int ceilingY) {
        int width = content.width();
        // Small signs always use a two-cell board, whatever content.height() returns.
        int boardH = content.small() ? 2 : content.height();
        int baseY = footprint.baseY();

        // Room for the longest post below and for the board plus two cells above.
        if (baseY - MAX_POST < floorY + 1 || baseY + boardH + 2 > ceilingY) {
            return false;
        }
        boolean angled = footprint.angled();

        // One mutable position is re-set before every read and write; nothing keeps a reference to
        // it.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Resolve the face columns; a repeated cell is only handled once.
        int[] cx = new int[width];
        int[] cz = new int[width];
        boolean[] dup = new boolean[width];
        for (int i = 0; i < width; i++) {
            int[] c = footprint.cell(i);
            cx[i] = c[0];
            cz[i] = c[1];
            for (int j = 0; j < i; j++) {
                // Only the first occurrence of a cell is validated and written; later copies are
                // flagged and skipped.
                if (cx[j] == cx[i] && cz[j] == cz[i]) dup[i] = true;
            }
            if (dup[i]) continue;
            // Any refusal here returns before a single block is written.
            if (blocked.test(cx[i], cz[i])) return false;
            // Every board cell must be clearable.
            for (int yy = baseY; yy < baseY + boardH; yy++) {
                if (!clearable(level.m_8055_(pos.m_122178_(cx[i], yy, cz[i])))) return false;
            }
        }
        // The board columns must be free and dry over the board height.
        List<int[]> catcherCols = footprint.boardColumns(width);
        for (int[] col : catcherCols) {
            if (blocked.test(col[0], col[1])) return false;
            for (int yy = baseY; yy < baseY + boardH; yy++) {
                // Board and pole columns use stripClearable, so they must also hold no fluid; face
                // cells need only be clearable.
                if (!stripClearable(level.m_8055_(pos.m_122178_(col[0], yy, col[1])))) return false;
            }
        }

        int[] postCols = content.postColumns();
        int[] support = new int[postCols.length];
        for (int i = 0; i < postCols.length; i++) {
            int col = postCols[i];
            // The nearest ground below the sign, at least two cells under the base.
            int top = Integer.MIN_VALUE;
            for (int yy = baseY - 1; yy >= baseY - MAX_POST; yy--) {
                // postColumns() holds indices into the face cells, so each must be below width.
                if (groundLike(level.m_8055_(pos.m_122178_(cx[col], yy, cz[col])))) {
                    top = yy;
                    break;
                }
            }
            // Ground directly under the base is refused, so every post is at least one block tall:
            // with baseY 70, ground at 69 fails and ground at 68 gives one post at 69.
            if (top == Integer.MIN_VALUE || top > baseY - 2) return false;
            // The pole columns beside the post must be free and dry from the ground up to the base.
            for (int[] span : footprint.poleColumns(col)) {
                if (span[0] == cx[col] && span[1] == cz[col]) continue; // the post column itself
                if (blocked.test(span[0], span[1])) return false;
                for (int yy = top + 1; yy < baseY; yy++) {
                    if (!stripClearable(level.m_8055_(pos.m_122178_(span[0], yy, span[1])))) return false;
                }
            }
            support[i] = top;
        }

        // Board and post cells go through the corridor writer's counted write (flags 18 too); a
        // refused one means the sign is not placed.
        boolean placed = true;
        // Post runs from the ground up to one under the base; their heights go to the block entity.
        int[] postHeight = new int[support.length];
        for (int i = 0; i < support.length; i++) {
            int col = postCols[i];
            BlockState post = RoadSignPostBlock.state(footprint.facing(), angled);
            for (int yy = support[i] + 1; yy < baseY; yy++) {
                placed &= CorridorRoadFeature.writeAccepted(level, pos, cx[col], yy, cz[col], post);
            }
            // Example: baseY 70 and ground at 65 give posts at 66 to 69, height 4.
            postHeight[i] = baseY - support[i] - 1;
        }

        // The board columns.
        for (int i = 0; i < width; i++) {
            if (dup[i]) continue;
            for (int k = 0; k < boardH; k++) {
                // Only the bottom cell of the first column is marked; its block entity is the one
                // read below.
                placed &= CorridorRoadFeature.writeAccepted(level, pos, cx[i], baseY + k, cz[i],
                        RoadSignBlock.state(footprint.facing(), i == 0 && k == 0, angled));
            }
            // Three cells above the board.
            for (int yy = baseY + boardH; yy <= baseY + boardH + 2; yy++) {
                clearSoft(level, pos.m_122178_(cx[i], yy, cz[i]));
            }
            int bx = cx[i] + footprint.facing().m_122429_();
            int bz = cz[i] + footprint.facing().m_122431_();
            // boardH + 2 cells, from one under the base to one over the board.
            for (int yy = baseY - 1; yy <= baseY + boardH; yy++) { // the column one step along the facing
                clearSoft(level, pos.m_122178_(bx, yy, bz));
            }
        }

        // Angled boards also clear their board and pole columns.
        if (angled) {
            for (int[] col : catcherCols) {
                for (int yy = baseY; yy < baseY + boardH; yy++) {
                    clearForBoard(level, pos.m_122178_(col[0], yy, col[1]));
                }
            }
            for (int i = 0; i < support.length; i++) {
                int col = postCols[i];
                for (int[] span : footprint.poleColumns(col)) {
                    if (span[0] == cx[col] && span[1] == cz[col]) continue;
                    for (int yy = support[i] + 1; yy < baseY; yy++) {
                        clearForBoard(level, pos.m_122178_(span[0], yy, span[1]));
                    }
                }
            }
        }

        if (level.m_7702_(pos.m_122178_(cx[0], baseY, cz[0])) instanceof RoadSignBlockEntity sign) {
            // Post heights go only to angled signs; straight signs get an empty array.
            sign.setContentForGeneration(content, footprint.yaw(),
                    angled ? postHeight : new int[0]);
        }
        return placed;
    }

    /** May a sign block overwrite this cell? Air, replaceable blocks, leaves, flowers and vegetation. */
    static boolean clearable(BlockState state) {
        return state.m_60795_() || state.m_247087_()
                || state.m_204336_(BlockTags.f_13035_)   // leaves
                || state.m_204336_(BlockTags.f_13106_)   // flowers
                || CorridorRoadFeature.vegetationLike(state);
    }

    /** {@link #clearable} cells that hold no fluid. */
    static boolean stripClearable(BlockState state) {
        return clearable(state) && state.m_60819_().m_76178_();
    }

    /** Clears a dry, clearable cell to air unless it holds a road sign block. */
    private static void clearForBoard(WorldGenLevel level, BlockPos.MutableBlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || !stripClearable(state)) return;
        // Sign blocks already standing here, from this sign or another, are left in place.
        if (state.m_60734_() instanceof RoadSignBlock
                || state.m_60734_() instanceof RoadSignPostBlock
                || state.m_60734_() instanceof RoadSignPanelBlock) return;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
    }

    /** Ground a post rests on: a solid block that is not air, replaceable, leaves, flowers or vegetation. */
    static boolean groundLike(BlockState state) {
        if (state.m_60795_() || state.m_247087_()) return false; // air and replaceable blocks
        if (state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13106_)) return false; // leaves and flowers
        if (CorridorRoadFeature.vegetationLike(state)) return false; // grass, plants, vines
        return state.m_280555_();
    }

    /** Clears dry leaves, vegetation and replaceable blocks (except {@code Blocks.f_50125_}) to air. */
    private static void clearSoft(WorldGenLevel level, BlockPos.MutableBlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || !state.m_60819_().m_76178_()) return;
        if (state.m_204336_(BlockTags.f_13035_)
                || CorridorRoadFeature.vegetationLike(state)
                || (state.m_247087_() && !state.m_60713_(Blocks.f_50125_))) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
        }
    }
}
