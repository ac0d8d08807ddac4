/*
 * One cell of a slide chute whose state holds a facing, a slide part and a play color. Placement
 * and every neighbour update run refine, which classifies sloped cells as TOP, MIDDLE or BOTTOM.
 * It does this by looking at the two diagonal cells, one behind-and-above and one ahead-and-below.
 * Those diagonal cells get no ordinary update, so m_6807_ also re-refines both of them. Clicks go
 * through Port211.use: items reach useItemOn, where supported dyes recolor the chute, and empty
 * hands reach useWithoutItem, which forwards to LeisureActions. The step hook starts a
 * SlideRideEntity from TOP cells. Shapes are looked up from per-facing tables built once by
 * ShapeUtil.rotations.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.ride.SlideRideEntity;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.ItemInteractionResult;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of a slide chute. Sloped cells work out whether they are the top, middle or
 * bottom of the slope from their neighbours; a chute placed while sneaking is a flat end
 * piece. Dyes recolor the chute, and stepping onto the top cell starts a slide ride.
 */
public class SlideChuteBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<SlideChuteBlock> CODEC = Port211.simpleCodec(SlideChuteBlock::new);

    /** A sloped cell: four rising deck steps, each with a rail on both sides. */
    private static final VoxelShape[] SLOPE = ShapeUtil.rotations(
            3, 2.5, 0,  13, 4, 4,
            1, 2.5, 0,  3, 9, 4,
            13, 2.5, 0,  15, 9, 4,
            3, 6.5, 4,  13, 8, 8,
            1, 6.5, 4,  3, 13, 8,
            13, 6.5, 4,  15, 13, 8,
            3, 10.5, 8,  13, 12, 12,
            1, 10.5, 8,  3, 17, 12,
            13, 10.5, 8,  15, 17, 12,
            3, 14.5, 12,  13, 16, 16,
            1, 14.5, 12,  3, 21, 16,
            13, 14.5, 12,  15, 21, 16);

    /** A flat cell: the deck and its two rails. */
    private static final VoxelShape[] RUN_OUT = ShapeUtil.rotations(
            3, 0, 0,  13, 2, 16,
            1, 0, 0,   3, 6, 16,
            13, 0, 0,  15, 6, 16);

    public SlideChuteBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // For a normal placement, m_5573_ passes this default MIDDLE part to refine, which chooses
        // the final part. The default color is RED.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LeisureProperties.SLIDE_PART, LeisureProperties.SlidePart.MIDDLE)
                .m_61124_(LeisureProperties.COLOR, LeisureProperties.PlayColor.RED));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // No super call: this block registers its facing property itself, along with its own two
        // properties.
        builder.m_61104_(f_54117_, LeisureProperties.SLIDE_PART, LeisureProperties.COLOR);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_8125_();
        BlockState state = this.m_49966_().m_61124_(f_54117_, facing);
        // A context without a player skips the sneak check and is refined like a normal placement.
        if (context.m_43723_() != null && context.m_43723_().m_6144_()) {
            // A sneaking placement is fixed as an END piece and skips refine.
            return state.m_61124_(LeisureProperties.SLIDE_PART, LeisureProperties.SlidePart.END);
        }
        return refine(state, context.m_43725_(), context.m_8083_());
    }

    /**
     * For a sloped cell, picks TOP, MIDDLE or BOTTOM from whether sloped chutes sit one cell
     * behind and above, and one cell ahead and below.
     */
    private BlockState refine(BlockState state, LevelReader level, BlockPos pos) {
        // Cells whose part is not sloped are returned unchanged, so refine never reclassifies flat
        // pieces.
        if (!state.m_61143_(LeisureProperties.SLIDE_PART).sloped()) {
            return state;
        }
        Direction facing = state.m_61143_(f_54117_);
        // Only chutes whose own part is sloped count below; flat pieces and other blocks in these
        // diagonal cells are ignored.
        BlockState behind = level.m_8055_(pos.m_121945_(facing.m_122424_()).m_7494_());
        BlockState ahead = level.m_8055_(pos.m_121945_(facing).m_7495_());
        boolean above = behind.m_60734_() instanceof SlideChuteBlock && behind.m_61143_(LeisureProperties.SLIDE_PART).sloped();
        boolean below = ahead.m_60734_() instanceof SlideChuteBlock && ahead.m_61143_(LeisureProperties.SLIDE_PART).sloped();
        // With no sloped chute behind-above, the cell is TOP whatever lies below, so a lone sloped
        // cell is TOP. With one above but none ahead-below, it is BOTTOM; with both, it is MIDDLE.
        // A three-cell run reads TOP, MIDDLE, BOTTOM from the highest cell down.
        LeisureProperties.SlidePart part = !above ? LeisureProperties.SlidePart.TOP
                : !below ? LeisureProperties.SlidePart.BOTTOM
                : LeisureProperties.SlidePart.MIDDLE;
        return state.m_61124_(LeisureProperties.SLIDE_PART, part);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Every neighbour update re-runs refine, whichever side changed, although only the two
        // diagonal cells affect the result.
        return refine(state, level, pos);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Slope neighbours sit diagonally, so they get no ordinary neighbour update.
        Direction facing = state.m_61143_(f_54117_);
        // The cells are found from this cell's facing, but each is refined using its own facing.
        // For example, a lone TOP chute ahead-below gains a sloped cell behind-above and becomes
        // BOTTOM.
        refreshAt(level, pos.m_121945_(facing).m_7495_());
        refreshAt(level, pos.m_121945_(facing.m_122424_()).m_7494_());
    }

    private void refreshAt(Level level, BlockPos at) {
        BlockState current = level.m_8055_(at);
        // Cells holding anything other than a chute are left alone.
        if (current.m_60734_() instanceof SlideChuteBlock) {
            BlockState refined = refine(current, level, at);
            // State values with the same properties are the same instance, so this reference check
            // skips the write when refine changed nothing.
            if (refined != current) {
                level.m_7731_(at, refined, 2);
            }
        }
    }

    /**
     * Reached only through the dispatch in m_6227_.
     */
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Sneaking skips the block's own handling.
        if (player.m_6144_()) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Non-dye items give no color and fall through to the pass result below.
        DyeColor dye = stack.m_41720_() instanceof DyeItem d ? d.m_41089_() : null;
        // Light blue counts as blue and lime as green; every other dye gives no color.
        LeisureProperties.PlayColor color = dye == null ? null : switch (dye) {
            case RED -> LeisureProperties.PlayColor.RED;
            case YELLOW -> LeisureProperties.PlayColor.YELLOW;
            case BLUE, LIGHT_BLUE -> LeisureProperties.PlayColor.BLUE;
            case GREEN, LIME -> LeisureProperties.PlayColor.GREEN;
            default -> null;
        };
        // An unsupported dye, or a dye matching the current color, passes the click on, so no dye
        // is used.
        if (color == null || state.m_61143_(LeisureProperties.COLOR) == color) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The recolor, sound and item use happen only on the server; the client still reports
        // SUCCESS, so both sides agree on the outcome.
        if (!level.m_5776_()) {
            level.m_7731_(pos, state.m_61124_(LeisureProperties.COLOR, color), 2);
            level.m_5594_(null, pos, SoundEvents.f_144133_, SoundSource.BLOCKS, 1, 1);
            // Exactly one dye is taken per recolor.
            SrvPort.consume(stack, 1, player);
        }
        return ItemInteractionResult.SUCCESS;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // Hand the click to the shared leisure action handler.
        if (player instanceof ServerPlayer sp) {
            // Only a server-side player reaches the action handler; on the client the click is
            // simply reported as handled.
            LeisureActions.activate(sp, pos, hit.m_82450_());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Only the top deck catches you; everywhere else a slide is something you walk on.
        if (level instanceof ServerLevel serverLevel && entity instanceof ServerPlayer player
                && state.m_61143_(LeisureProperties.SLIDE_PART) == LeisureProperties.SlidePart.TOP
                && !player.m_20159_() && !player.m_6144_() && !player.m_5833_()
                && player.m_20202_() == null) {
            // A ride starts only on a server level, for a server player, on a TOP cell, and when
            // every player check above passes.
            SlideRideEntity.start(serverLevel, pos, state, player);
        }
        // The parent's step handling runs in every case, whether or not a ride started.
        super.m_141947_(level, pos, state, entity);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The facing picks one of the four precomputed rotations.
        int index = ShapeUtil.index(state.m_61143_(f_54117_));
        // Every sloped part shares the stepped SLOPE shape; all other parts use the flat RUN_OUT
        // shape.
        return state.m_61143_(LeisureProperties.SLIDE_PART).sloped() ? SLOPE[index] : RUN_OUT[index];
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Accepts any position and state without checking its surroundings.
        return true;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Returns false for every computation type.
        return false;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // Returns true for any state and position.
        return true;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Port211.use chooses between the two handlers; neither is called directly from elsewhere
        // in this class.
        return Port211.use(state, level, pos, player, hand, hit, this::useItemOn, this::useWithoutItem);
    }
}
