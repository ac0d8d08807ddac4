/*
 * Wall-mounted decal whose state is a horizontal facing plus a decal variant. Placement stores a
 * variant taken from the clicked position, and the outline is empty for every state.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Wall-mounted decal whose variant is hashed from the position. */
public final class WallDecalBlock extends DekoBlock {

    private static final MapCodec<WallDecalBlock> CODEC = Port211.simpleCodec(WallDecalBlock::new);

    public WallDecalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing NORTH and variant 0 only fill the default state; placedState overwrites the
        // variant when the block is set down.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.WALL_DECAL_VARIANT, 0));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering both properties here is what lets the constructor and placedState set them
        // without throwing.
        builder.m_61104_(f_54117_, DekoProps.WALL_DECAL_VARIANT);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // The empty shape is returned for every facing and variant, so the decal has no outline
        // box of its own.
        return Shapes.m_83040_();
    }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        // Because the variant comes from the position alone, breaking and replacing a decal in the
        // same spot brings back the same variant.
        return hashedVariant(state, DekoProps.WALL_DECAL_VARIANT, context.m_8083_());
    }
}
