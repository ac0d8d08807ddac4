package com.ixnovik.cities.signs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Placement math and state lookup for multi-block sign grids.
 *
 * <p>Cells are laid out along the wall in growing part-index order, one row
 * of {@code columns} cells at a time, rows stacked upward.</p>
 */
public final class SignLayout {

    /** Block update flags for generated grids. */
    public static final int WORLDGEN_FLAGS = 2 | 16;

    private SignLayout() {}

    /** The position of a part, offset from the master along the wall and upward. */
    public static BlockPos partPos(BlockPos master, Direction facing, int part, int columns) {
        // columns must be above 0. Example: columns 4, part 6 gives column 2, row 1, so two cells
        // sideways and one up.
        int column = part % columns;
        int row = part / columns;
        return master.m_5484_(facing.m_122428_(), column).m_6630_(row);
    }

    /** The position one step from {@code anyPartPos} in the {@code facing} direction. */
    public static BlockPos wallOrigin(BlockPos anyPartPos, Direction facing) {
        return anyPartPos.m_121945_(facing);
    }

    /** The grid state for part {@code part}, keeping every other property. */
    public static BlockState partState(BlockState state, int part) {
        // state must belong to a SignBlock, or the cast throws.
        IntegerProperty property = ((SignBlock) state.m_60734_()).partProperty();
        return property == null ? state : state.m_61124_(property, part);
    }

    /**
     * Places every cell of a grid with the given block update flags.
     */
    public static void placeAll(LevelAccessor level, BlockPos master, BlockState state, int flags) {
        // Unlike placement by a player, this writes every cell without checking whether it is
        // replaceable.
        SignBlock block = (SignBlock) state.m_60734_();
        Direction facing = state.m_61143_(SignBlock.f_54117_);
        int columns = block.columns();
        int rows = block.rows();
        int parts = Math.max(1, columns * rows);
        for (int part = 0; part < parts; part++) {
            // flags is passed through unchanged; WORLDGEN_FLAGS omits the neighbour-update bit 1
            // that SignBlock uses.
            level.m_7731_(partPos(master, facing, part, columns), partState(state, part), flags);
        }
    }
}
