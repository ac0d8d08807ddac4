/*
 * Runs a two-cell booth: placement checks the cell above, then the lower cell writes the upper
 * half as a copy of itself. Clicking toggles the door through setDoor, which updates both halves
 * together, and breaking either half clears the matching pair through MultiBlock.breakTogether,
 * with the lower cell kept for loot. While closed, the lower cell takes random ticks that may hand
 * the booth to DixiOccupant, and a monster standing in it can burst the door open. Both halves
 * offer a seat, limited to players already inside while the door is closed.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatSpec;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// a two-block booth (lower and upper half) whose door opens and closes both halves together
public class PortableToiletBlock extends HorizontalDirectionalBlock implements LeisureSeat
{
    public static final MapCodec<PortableToiletBlock> CODEC = Port211.simpleCodec(PortableToiletBlock::new);
    /**
     * Quarter-turn tables used only while open: the lower half combines walls with the floor seat,
     * the upper half walls with the roof, both indexed with ShapeUtil.index of the facing.
     */
    private static final VoxelShape[] LOWER_OPEN =
            ShapeUtil.rotations(PortableToiletShapes.concat(
                    PortableToiletShapes.WALLS, PortableToiletShapes.FLOOR_SEAT));
    private static final VoxelShape[] UPPER_OPEN =
            ShapeUtil.rotations(PortableToiletShapes.concat(
                    PortableToiletShapes.WALLS, PortableToiletShapes.ROOF));
    /**
     * Radius of the nearest-player search in m_7892_; a player found within it is one reason for a
     * monster inside to burst out.
     */
    static final double BURST_RANGE = 4;
    private static final SeatSpec SEAT_LOWER = SeatSpec.single(8, 8, 12.75, 0);
    private static final SeatSpec SEAT_UPPER = SeatSpec.single(-8, 8, 12.75, 0);

    public PortableToiletBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        // New booths start LOWER and closed, and m_5573_ changes only the facing, so the placed
        // cell is always the closed lower half.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(ConstructionProperties.PART, DoubleBlockHalf.LOWER)
                .m_61124_(ConstructionProperties.OPEN, false));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_54117_, ConstructionProperties.PART, ConstructionProperties.OPEN);
    }

    private static boolean lower(BlockState state)
    {
        return state.m_61143_(ConstructionProperties.PART) == DoubleBlockHalf.LOWER;
    }

    private static boolean open(BlockState state)
    {
        return state.m_61143_(ConstructionProperties.OPEN);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        // a closed booth is a full block, an open one shows its walls
        return !open(state) ? Shapes.m_83144_()
                : (lower(state) ? LOWER_OPEN : UPPER_OPEN)[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        return PortableToiletShapes.collision(state.m_61143_(f_54117_), lower(state), open(state));
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        return Shapes.m_83040_();
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context)
    {
        // Only the cell directly above must be within build height and replaceable; the stored
        // facing is the context's direction passed through m_122424_, unlike the excavator, which
        // keeps it as given.
        if (!MultiBlock.free(context, List.of(context.m_8083_().m_7494_())))
        {
            return null;
        }
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack)
    {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.m_5776_() && lower(state))
        {
            // Copies the lower state with only the half changed, so the upper half starts with the
            // same facing and the same closed door, which the break, tick and setDoor checks
            // require.
            level.m_7731_(pos.m_7494_(), state.m_61124_(ConstructionProperties.PART, DoubleBlockHalf.UPPER), 3);
        }
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player)
    {
        // Both halves resolve to the lower cell, and the list is lower then upper, so the
        // predicate's index 0 must be a lower half and index 1 an upper half. Breaking an upper
        // cell at y 65 keeps y 64, skips y 65 as the hit cell, and drops loot from y 64 unless the
        // player is in creative mode.
        BlockPos kept = lower(state) ? pos : pos.m_7495_();
        Direction facing = state.m_61143_(f_54117_);
        MultiBlock.breakTogether(level, pos, player, kept, List.of(kept, kept.m_7494_()),
                (half, cellState) -> cellState.m_60713_(this) && cellState.m_61143_(f_54117_) == facing
                        && lower(cellState) == (half == 0));
        super.m_5707_(level, pos, state, player);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        if (player.m_6144_()) // sneaking passes the click on
        {
            return InteractionResult.PASS;
        }
        // The new door state comes from the clicked half alone and setDoor writes it to both, so
        // halves that disagreed end up matching. The pitch is a random float times 0.1 plus 0.9,
        // so a draw of 0.5 gives 0.95. SUCCESS is returned on both sides, while the state changes
        // only where m_5776_ is false.
        boolean newOpen = !open(state);
        if (!level.m_5776_())
        {
            setDoor(level, lower(state) ? pos : pos.m_7495_(), newOpen);
            level.m_5594_(null, pos, newOpen ? SoundEvents.f_243707_ : SoundEvents.f_244543_,
                    SoundSource.BLOCKS, 1, level.m_213780_().m_188501_() * 0.1F + 0.9F);
            level.m_142346_(player, newOpen ? GameEvent.f_157796_ : GameEvent.f_157793_, pos);
        }
        return InteractionResult.SUCCESS;
    }

    private void setDoor(Level level, BlockPos lower, boolean newOpen)
    {
        // updates both halves that still belong to this booth
        for (int part = 0; part < 2; part++)
        {
            BlockPos cell = lower.m_6630_(part);
            BlockState state = level.m_8055_(cell);
            // A cell now holding another block, or a half in the wrong position, is left
            // untouched.
            if (state.m_60713_(this) && lower(state) == (part == 0))
            {
                level.m_7731_(cell, state.m_61124_(ConstructionProperties.OPEN, newOpen), 10);
            }
        }
    }

    @Override
    public boolean m_6724_(BlockState state)
    {
        // only the closed lower cell carries the ticks
        return lower(state) && !open(state);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
    {
        if (!lower(state) || open(state))
        {
            return;
        }
        // a closed booth whose upper half matches may get an occupant
        BlockState above = level.m_8055_(pos.m_7494_());
        // The upper cell must be this block, an upper half, closed and with the same facing, so a
        // half-broken or mismatched booth never gets an occupant.
        if (!above.m_60713_(this) || lower(above) || open(above) || above.m_61143_(f_54117_) != state.m_61143_(f_54117_))
        {
            return;
        }
        DixiOccupant.offer(level, pos, state.m_61143_(f_54117_));
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity)
    {
        // Runs only on the server, for a living Monster, and only when its f_19797_ is a multiple
        // of 5, which thins the checks below to one value in five.
        if (level.m_5776_() || !(entity instanceof Monster monster) || !monster.m_6084_()
                || monster.f_19797_ % 5 != 0)
        {
            return;
        }
        BlockPos lower = lower(state) ? pos : pos.m_7495_();
        BlockState lowerState = level.m_8055_(lower);
        // The monster's block position must equal the lower cell of a closed booth; a monster
        // touching only the upper half, or standing in an open booth, is ignored.
        if (!lowerState.m_60713_(this) || !lower(lowerState) || open(lowerState)
                || !monster.m_20183_().equals(lower))
        {
            return;
        }
        LivingEntity target = monster.m_5448_();
        // Any one of three reasons suffices: f_20916_ above zero, a live target with m_20280_ at
        // most 16, or a player within BURST_RANGE for whom m_5833_ is false.
        boolean angry = monster.f_20916_ > 0 // just hurt
                || target != null && target.m_6084_() && monster.m_20280_(target) <= 16
                || level.m_5788_(monster.m_20185_(), monster.m_20186_(), monster.m_20189_(),
                        BURST_RANGE, player -> !player.m_5833_()) != null; // inside the burst range
        if (!angry)
        {
            return;
        }
        // flip the door open and burst out along the booth's facing
        setDoor(level, lower, true);
        level.m_5594_(null, lower, SoundEvents.f_12599_, SoundSource.HOSTILE,
                1, level.m_213780_().m_188501_() * 0.2F + 0.9F);
        level.m_142346_(monster, GameEvent.f_157796_, lower);
        Direction facing = lowerState.m_61143_(f_54117_);
        // Adds 0.35 times the facing's m_122429_ and m_122431_ steps plus 0.05 upward to the
        // current motion; for a facing with steps 1 and 0 that adds (0.35, 0.05, 0).
        monster.m_20256_(monster.m_20184_()
                .m_82520_(facing.m_122429_() * 0.35, 0.05, facing.m_122431_() * 0.35));
        monster.f_19864_ = true;
    }

    @Override
    public SeatSpec seatSpec(BlockState state)
    {
        // Both halves offer a seat; the specs differ only in the first argument, 8 for the lower
        // half and -8 for the upper.
        return lower(state) ? SEAT_LOWER : SEAT_UPPER;
    }

    @Override
    public boolean canSitDown(BlockState state, BlockPos pos, Player player)
    {
        if (open(state))
        {
            return true; // with the door open anybody can step in
        }
        // closed booth: only a player already inside the booth's two cells may sit
        BlockPos lower = lower(state) ? pos : pos.m_7495_();
        // The test box starts at the lower cell, is extended one block up with m_82363_ and grown
        // by 0.05 with m_82406_, and the player's box must intersect it.
        return player.m_20191_().m_82381_(new AABB(lower).m_82363_(0, 1, 0).m_82406_(0.05));
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos)
    {
        return true;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type)
    {
        return false;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit)
    {
        // Clicks go through Port211.use, which is handed useWithoutItem as the callback carrying
        // the door logic.
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
