package com.ixnovik.cities.leisure.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Helpers for building per-horizontal-direction {@link VoxelShape}s out of
 * axis-aligned boxes given in pixel units ({@code 0..16}).
 */
public final class ShapeUtil {

    private ShapeUtil() {
    }

    /**
     * Build a four-element shape array indexed by {@link #index(Direction)}.
     *
     * <p>The boxes are given for the north-facing orientation, each as six values
     * {@code (xLow, yLow, zLow, xHigh, yHigh, zHigh)}; all boxes of one call are
     * unioned into a single shape per rotation. Trailing values that do not make up
     * a full box are ignored.</p>
     */
    public static VoxelShape[] rotations(double... planes) {
        VoxelShape[] result = new VoxelShape[4];
        for (int rotation = 0; rotation < 4; rotation++) {
            VoxelShape shape = Shapes.m_83040_();
            // A trailing partial box is dropped. An empty argument list gives four empty shapes.
            for (int i = 0; i + 5 < planes.length; i += 6) {
                shape = Shapes.m_83110_(shape, rotated(rotation,
                        planes[i], planes[i + 1], planes[i + 2],
                        planes[i + 3], planes[i + 4], planes[i + 5]));
            }
            result[rotation] = shape.m_83296_();
        }
        return result;
    }

    /** The {@link #rotations} array index for a horizontal facing: 0=N, 1=E, 2=S, 3=W. */
    public static int index(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // NORTH, and also UP and DOWN, map to index 0.
            default -> 0;
        };
    }

    /**
     * One box of {@link #rotations(double...)}, turned by the given number of 90° steps
     * around the block's vertical axis. Y is never touched.
     */
    private static VoxelShape rotated(int rotation,
                                      double xLow, double yLow, double zLow,
                                      double xHigh, double yHigh, double zHigh) {
        return switch (rotation) {
            // For east, x becomes 16 - z and z becomes x. The box x 3..13, z 0..4 turns into x
            // 12..16, z 3..13. Subtracting the high value from 16 keeps each low bound below its
            // high bound.
            case 1 -> Block.m_49796_(16 - zHigh, yLow, xLow, 16 - zLow, yHigh, xHigh);
            // For south, both axes are mirrored: x 3..13, z 0..4 turns into x 3..13, z 12..16.
            case 2 -> Block.m_49796_(16 - xHigh, yLow, 16 - zHigh, 16 - xLow, yHigh, 16 - zLow);
            // For west, x becomes z and z becomes 16 - x: x 3..13, z 0..4 turns into x 0..4, z
            // 3..13.
            case 3 -> Block.m_49796_(zLow, yLow, 16 - xHigh, zHigh, yHigh, 16 - xLow);
            default -> Block.m_49796_(xLow, yLow, zLow, xHigh, yHigh, zHigh);
        };
    }
}
