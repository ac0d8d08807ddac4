/*
 * Places a small note that faces one way, hangs on a wall or lies on the floor or a table, and
 * carries a note variant. When placed on a top face the attachment depends on the block below and
 * the note turns to face the player; on any face the variant comes from the position through
 * hashedVariant. Using it succeeds on both sides, but only the client plays a page sound and
 * passes the variant to clientOpener.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * A paper note on a wall, the floor or a table. Using it opens the note of
 * its variant on the client.
 */
public final class PaperNoteBlock extends DekoBlock {

    private static final MapCodec<PaperNoteBlock> CODEC = Port211.simpleCodec(PaperNoteBlock::new);

    /**
     * One shape per facing, picked through DekoShapes.index; WALL sits against one side, FLAT lies
     * one unit high on the floor.
     */
    private static final VoxelShape[] WALL = DekoShapes.rotations(2.5, 2.0, 15.0, 13.5, 15.0, 16.0);
    private static final VoxelShape[] FLAT = DekoShapes.rotations(2.0, 0.0, 2.0, 14.0, 1.0, 14.0);

    /** Set by the client to show a note; receives the note variant. */
    public static volatile IntConsumer clientOpener = v -> {};

    public PaperNoteBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.ATTACH, DekoProps.Attach.WALL)
                .m_61124_(DekoProps.NOTE_VARIANT, 0));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, DekoProps.ATTACH, DekoProps.NOTE_VARIANT);
    }

    @Override
    protected DekoBlock.Mount mount(BlockState state) {
        // TABLE and FLOOR both count as a floor mount.
        return state.m_61143_(DekoProps.ATTACH) == DekoProps.Attach.WALL
                ? DekoBlock.Mount.WALL : DekoBlock.Mount.FLOOR;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // Table notes share the flat shape with floor notes.
        VoxelShape[] set = state.m_61143_(DekoProps.ATTACH) == DekoProps.Attach.WALL ? WALL : FLAT;
        return set[DekoShapes.index(state.m_61143_(f_54117_))];
    }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext ctx) {
        // Only clicks on a top face change the attachment; other faces keep the wall attachment of
        // the incoming state.
        if (ctx.m_43719_() == Direction.UP) {
            BlockPos below = ctx.m_8083_().m_7495_();
            boolean supported = ctx.m_43725_().m_8055_(below).m_60838_(ctx.m_43725_(), below);
            // Example: clicking the top of a block whose state below passes the check gives FLOOR,
            // otherwise TABLE; facing is the opposite of the player's horizontal direction.
            state = state.m_61124_(DekoProps.ATTACH, supported ? DekoProps.Attach.FLOOR : DekoProps.Attach.TABLE)
                    .m_61124_(f_54117_, ctx.m_8125_().m_122424_());
        }
        return hashedVariant(state, DekoProps.NOTE_VARIANT, ctx.m_8083_());
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the client plays the sound and opens the note.
        if (level.m_5776_()) {
            level.m_5594_(player, pos, SoundEvents.f_11713_, SoundSource.BLOCKS, 0.8f, 1.1f);
            clientOpener.accept(state.m_61143_(DekoProps.NOTE_VARIANT));
        }
        // SUCCESS is returned on the server too, though it does nothing there.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
