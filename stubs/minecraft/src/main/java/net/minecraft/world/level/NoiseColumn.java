// Stand-in for net.minecraft.world.level.NoiseColumn (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** One column of block states from minY upward (air outside it). */
public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y) {
        int i = y - minY;
        return i >= 0 && i < column.length ? column[i] : Blocks.AIR.defaultBlockState();
    }
    public BlockState m_183556_(int y) { return getBlock(y); }

    public void setBlock(int y, BlockState state) {
        int i = y - minY;
        if (i >= 0 && i < column.length) {
            column[i] = state;
        } else {
            throw new IllegalArgumentException("Outside of column height: " + y);
        }
    }
    public void m_183639_(int y, BlockState state) { setBlock(y, state); }
}
