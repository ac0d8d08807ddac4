/*
 * Places a wall-mounted frame whose state holds facing, a photo variant and a tilt. The variant is
 * chosen from the position when placed and decides, through the PORTRAIT table, whether the
 * outline is the tall or the wide shape. Using it builds a caption from a translation key ending
 * in the variant number, wraps it in a broken-frame message when the tilt is BROKEN and hands it
 * to caption.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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

/**
 * A photo frame hung on a wall. Using it shows a caption for its photo,
 * marked as broken when the frame is.
 */
public final class PhotoFrameBlock extends DekoBlock {

    private static final MapCodec<PhotoFrameBlock> CODEC = Port211.simpleCodec(PhotoFrameBlock::new);

    /** Photo variants that are taller than wide. */
    private static final boolean[] PORTRAIT = {
            false, true, true, false, false, true, false, false, true, false, false, true};

    private static final VoxelShape[] TALL = DekoShapes.rotations(2.5, 2.5, 15.0, 13.5, 15.0, 16.0);
    private static final VoxelShape[] WIDE = DekoShapes.rotations(2.0, 3.0, 15.0, 14.0, 14.5, 16.0);

    public PhotoFrameBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.PHOTO_VARIANT, 0)
                .m_61124_(DekoProps.TILT, DekoProps.Tilt.STRAIGHT));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, DekoProps.PHOTO_VARIANT, DekoProps.TILT);
    }

    @Override
    protected DekoBlock.Mount mount(BlockState state) {
        return DekoBlock.Mount.WALL;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        VoxelShape[] set = PORTRAIT[state.m_61143_(DekoProps.PHOTO_VARIANT)] ? TALL : WIDE;
        return set[DekoShapes.index(state.m_61143_(f_54117_))];
    }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext ctx) {
        // Only the variant is chosen here; facing and tilt keep the values of the incoming state.
        return hashedVariant(state, DekoProps.PHOTO_VARIANT, ctx.m_8083_());
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Example: variant 3 looks up the key ending in ".3".
        String key = "message.b7_cities.photo_frame." + state.m_61143_(DekoProps.PHOTO_VARIANT);
        MutableComponent text = Component.m_237115_(key);
        if (state.m_61143_(DekoProps.TILT) == DekoProps.Tilt.BROKEN) {
            // The variant caption becomes the argument of the broken message rather than being
            // replaced.
            text = Component.m_237110_("message.b7_cities.photo_frame.broken", new Object[]{text});
        }
        // The result of DekoBlock's caption is the interaction result.
        return caption(level, player, text);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
