/*
 * A multi-tile decal: placing tile 0 fills the air positions of a width by height grid that
 * extends sideways and downward, and each tile gets its ID in TILE while sharing the facing. Width
 * and height are fixed per block instance and captured in its codec and in the sized factory, so a
 * block recreated from either keeps its size. Placement orientation and shapes come from
 * DecalBlock.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Large graffiti made of {@code width * height} tiles.
 * 
 * The placed block is tile {@code 0}; the other tiles are filled in row by row going down,
 * with tile ID {@code row * width + column}.
 */
public class GraffitiBlock extends DecalBlock {
    private final int width;
    private final int height;
    private final MapCodec<GraffitiBlock> codec;

    public GraffitiBlock(BlockBehaviour.Properties properties, int width, int height) {
        super(properties);
        this.width = width;
        this.height = height;
        // Each instance builds its own codec, so decoding recreates a block with this same width
        // and height.
        this.codec = Port211.simpleCodec(properties1 -> new GraffitiBlock(properties1, width, height));
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LeisureProperties.TILE, 0));
    }

    /**
     * Returns a properties-to-block function with the size bound, usable where a one-argument
     * constructor reference is expected.
     */
    public static Function<BlockBehaviour.Properties, GraffitiBlock> sized(int width, int height) {
        return properties -> new GraffitiBlock(properties, width, height);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, LeisureProperties.TILE);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity entity, ItemStack stack) {
        super.m_6402_(level, pos, state, entity, stack);

        // Only the server spreads tiles, and only from tile 0, so the tiles written below never
        // spread again.
        if (!level.m_5776_() && (state.m_61143_(LeisureProperties.TILE)) == 0) {
            // Columns run along the facing turned by m_122428_, and rows run downward.
            Direction direction = state.m_61143_(f_54117_).m_122428_();
            for (int i=0; i<height; ++i) {
                for (int j = 0; j < width; ++j) {
                    if (i != 0 || j != 0) { // Skip the placed block itself.
                        // Example: with width 3 and height 2, row 1, column 2 sits 2 steps
                        // sideways and 1 down, with ID 1 * 3 + 2 = 5.
                        BlockPos pos1 = pos.m_5484_(direction, j).m_6625_(i);
                        // Occupied positions are skipped, so those tiles are left out rather than
                        // overwriting existing blocks.
                        if (level.m_8055_(pos1).m_60795_()) {
                            level.m_7731_(pos1, state.m_61124_(LeisureProperties.TILE, i * width + j), 2);
                        }
                    }
                }
            }
        }
    }
}
