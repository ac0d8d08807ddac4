// Stand-in for net.minecraft.world.level.block.SupportType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** How much of a face must be solid to hold something. */
public enum SupportType {
    /** The whole face. */
    FULL {
        @Override
        public boolean isSupporting(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
            return Block.faceCovers(state.getBlockSupportShape(level, pos), face, 0.0, 0.0, 1.0, 1.0);
        }
    },
    /** The middle 2x2 pixels of the face. */
    CENTER {
        @Override
        public boolean isSupporting(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
            return Block.faceCovers(state.getBlockSupportShape(level, pos), face, 7 / 16.0, 7 / 16.0, 9 / 16.0, 9 / 16.0);
        }
    },
    /** The outer ring of the face (2 pixels wide). */
    RIGID {
        @Override
        public boolean isSupporting(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
            var shape = state.getBlockSupportShape(level, pos);
            double a = 2 / 16.0, b = 14 / 16.0;
            return Block.faceCovers(shape, face, 0, 0, 1, a) && Block.faceCovers(shape, face, 0, b, 1, 1)
                    && Block.faceCovers(shape, face, 0, 0, a, 1) && Block.faceCovers(shape, face, b, 0, 1, 1);
        }
    };

    public abstract boolean isSupporting(BlockState state, BlockGetter level, BlockPos pos, Direction face);

    public boolean m_5588_(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return isSupporting(state, level, pos, face);
    }
}
