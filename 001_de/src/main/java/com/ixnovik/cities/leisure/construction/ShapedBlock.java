/*
 * Defines a block with one shape, built once from pixel boxes and returned for every state,
 * position and context. The codec keeps the box list, so a loaded block rebuilds the same shape
 * through the same constructor.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block with a fixed, non-rotating shape built from groups of six box
 * coordinates in pixels.
 */
public class ShapedBlock extends Block {
    private final VoxelShape shape;
    private final MapCodec<ShapedBlock> codec;

    public ShapedBlock(BlockBehaviour.Properties properties, double... boxes) {
        super(properties);
        // Starts from Shapes.m_83040_() and folds in one m_49796_ box per complete group of six
        // values. Values past the last full group are ignored; for example, eight values give one
        // box.
        VoxelShape loadedShape = Shapes.m_83040_();
        for (int loop = 0; loop + 5 < boxes.length; loop += 6)
            loadedShape = Shapes.m_83110_(loadedShape, m_49796_(
                    boxes[loop], boxes[loop + 1], boxes[loop + 2],
                    boxes[loop + 3], boxes[loop + 4], boxes[loop + 5]));
        // The result passes through m_83296_ once here, so m_5940_ hands back the stored shape
        // with no further work.
        shape = loadedShape.m_83296_();
        codec = Port211.simpleCodec(loaded -> new ShapedBlock(loaded, boxes));
    }

    protected MapCodec<? extends Block> codec() {
        return codec;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level,
                              BlockPos pos, CollisionContext context) {
        return shape;
    }

    @Override public boolean m_7898_(BlockState state, LevelReader level,
                                     BlockPos pos) {
        return true;
    }

    @Override public boolean m_7420_(BlockState state, BlockGetter level,
                                     BlockPos pos) {
        return true;
    }
}
