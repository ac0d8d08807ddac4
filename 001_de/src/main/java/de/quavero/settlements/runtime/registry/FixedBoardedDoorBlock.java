/*
 * Implements a DoorBlock whose use always fails. Placement forces f_52727_ and f_52729_ to false,
 * and every neighbor update resets them to false again. The remaining hooks that could react to
 * the block return fixed values or do nothing, and pathfinding always treats it as not passable.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

public final class FixedBoardedDoorBlock extends DoorBlock {
    public static final MapCodec<FixedBoardedDoorBlock> CODEC =
            Port211.simpleCodec(FixedBoardedDoorBlock::new);

    public FixedBoardedDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, BlockSetType.f_271198_);
    }

    public MapCodec<? extends DoorBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A null from super cancels placement and is passed straight through; otherwise both
        // properties are cleared before the state is used.
        BlockState state = super.m_5573_(context);
        if (state == null) {
            return null;
        }
        return state.m_61124_(f_52727_, false).m_61124_(f_52729_, false);
    }

    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hit) {
        // FAIL for every player and every call, so using the block never changes its state.
        return InteractionResult.FAIL;
    }

    @Override
    public boolean m_52815_(BlockState state) {
        // Always false, whatever the state.
        return false;
    }

    /**
     * Empty body, so this callback has no effect for this block.
     */
    public void m_153165_(
            Entity entity,
            Level level,
            BlockState state,
            BlockPos position,
            boolean horizontalCollision) {
    }

    @Override
    public void m_6861_(
            BlockState state,
            Level level,
            BlockPos position,
            Block neighborBlock,
            BlockPos neighborPosition,
            boolean movedByPiston) {
        // Does not call super, so a neighbor change only resets the two properties. The write
        // happens only when one of them is true, so a state that is already false causes no
        // update.
        boolean needsRepair = state.m_61143_(f_52727_) || state.m_61143_(f_52729_);
        if (needsRepair) {
            level.m_7731_(
                    position,
                    state.m_61124_(f_52727_, Boolean.valueOf(false))
                            .m_61124_(f_52729_, Boolean.valueOf(false)),
                    18);
        }
    }

    @Override
    public boolean m_7357_(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            PathComputationType pathType) {
        // Always false, whatever the state or path type.
        return false;
    }

    @Override
    public net.minecraft.world.InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // Hands useWithoutItem to Port211.use, so every use through this path ends in FAIL.
        return Port211.use(
                state,
                level,
                position,
                player,
                hand,
                hit,
                null,
                this::useWithoutItem);
    }
}
