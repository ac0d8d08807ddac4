/*
 * Defines a wall-hung decoration with a horizontal facing and a numbered variant. Its outline is
 * one of a set of precomputed rotated boxes picked by facing, the variant is picked at placement
 * from the position through hashedVariant, and a use of the block goes through Port211.use to
 * useWithoutItem, which turns the variant into a translated message passed to caption.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Child's drawing hung on a wall; using it shows a caption for its variant. */
public final class ChildDrawingBlock extends DekoBlock {
    private static final MapCodec<ChildDrawingBlock> CODEC = Port211.simpleCodec(ChildDrawingBlock::new);

    /**
     * A box 14 wide, 11.5 tall and one pixel deep against the z=16 edge, rotated once per facing;
     * outline picks the rotation with DekoShapes.index of the facing.
     */
    private static final VoxelShape[] SHAPE = DekoShapes.rotations(1.0, 2.0, 15.0, 15.0, 13.5, 16.0);

    public ChildDrawingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.DRAWING_VARIANT, 0));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, DekoProps.DRAWING_VARIANT);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        return SHAPE[DekoShapes.index(state.m_61143_(f_54117_))];
    }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        return hashedVariant(state, DekoProps.DRAWING_VARIANT, context.m_8083_());
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The translation key ends in the variant number, so variant 3 looks up
        // message.b7_cities.child_drawing.3; each variant the property allows needs its own key in
        // the language files.
        return caption(level, player, Component.m_237115_("message.b7_cities.child_drawing." + state.m_61143_(DekoProps.DRAWING_VARIANT)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Hands every argument on to Port211.use together with useWithoutItem, which builds the
        // caption result.
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
