/*
 * Defines a ceiling-mounted decoration with a horizontal facing and a numbered variant, filling in
 * the hooks its DekoBlock base asks for: the mount kind, the outline and the placed state. At
 * placement the variant is picked by handing hashedVariant the placement position alone, and the
 * facing property is left as the base or the default sets it.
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

/** Flat decal on a ceiling; its variant is chosen from the position on placement. */
public final class CeilingDecalBlock extends DekoBlock {
    private static final MapCodec<CeilingDecalBlock> CODEC = Port211.simpleCodec(CeilingDecalBlock::new);

    public CeilingDecalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts facing north with variant 0; placedState replaces the variant when the block is
        // put down.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.CEILING_DECAL_VARIANT, 0));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, since the defaults above and hashedVariant set
        // values on them and a state can only hold registered properties.
        builder.m_61104_(f_54117_, DekoProps.CEILING_DECAL_VARIANT);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.CEILING;
    }

    // no outline
    @Override
    protected VoxelShape outline(BlockState state) {
        return Shapes.m_83040_();
    }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        return hashedVariant(state, DekoProps.CEILING_DECAL_VARIANT, context.m_8083_());
    }
}
