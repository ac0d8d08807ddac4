/*
 * Defines the road sign master block and the helpers that tie a multi-cell sign together. A master
 * cell carries a RoadSignBlockEntity, whose boardParts lists the panel and post cells belonging to
 * that sign. Breaking the master removes the matching parts through removeParts. Breaking a
 * subordinate cell searches nearby for the owning master and removes it, which in turn clears the
 * rest. FACING and ANGLED pick the thin plate outline or the larger angled outline, and angled
 * cells have no collision.
 */
package com.ixnovik.roadnetwork.roadsign;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class RoadSignBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.f_54117_;
    /** Exactly one master owns each sign; all panel/post cells are subordinate physics parts. */
    public static final BooleanProperty MASTER = BooleanProperty.m_61465_("master");
    public static final BooleanProperty ANGLED = BooleanProperty.m_61465_("angled");
    private static final MapCodec<RoadSignBlock> CODEC = Port211.simpleCodec(RoadSignBlock::new);
    /**
     * A one-pixel-thick full-height plate centred at 7.5 to 8.5 on the z axis, used when FACING
     * lies on the Z axis; EAST_WEST is the same plate turned onto the x axis.
     */
    private static final VoxelShape NORTH_SOUTH = Block.m_49796_(0, 0, 7.5, 16, 16, 8.5);
    private static final VoxelShape EAST_WEST = Block.m_49796_(7.5, 0, 0, 8.5, 16, 16);

    public RoadSignBlock(BlockBehaviour.Properties properties) { super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(MASTER, false).m_61124_(ANGLED, false));
    }
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, MASTER, ANGLED); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return shape(state.m_61143_(FACING), state.m_61143_(ANGLED));
    }
    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return collision(state.m_61143_(FACING), state.m_61143_(ANGLED));
    }
    /**
     * A 12 by 16 by 12 box inset two pixels on each side, used as the outline of angled cells
     * instead of a plate.
     */
    private static final VoxelShape ANGLED_TARGET = Block.m_49796_(2, 0, 2, 14, 16, 14);

    static VoxelShape plate(Direction facing) {
        return facing.m_122434_() == Direction.Axis.Z ? NORTH_SOUTH : EAST_WEST;
    }
    static VoxelShape shape(Direction facing, boolean angled) { return angled ? ANGLED_TARGET : plate(facing); }
    /** Angled cells have no collision; flat cells collide with their plate. */
    static VoxelShape collision(Direction facing, boolean angled) { return angled ? Shapes.m_83040_() : plate(facing); }

    @Override public void m_6810_(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        Port211.preRemove(state, level, position, replacement); super.m_6810_(state, level, position, replacement, moved);
    }
    /**
     * Only master states get a block entity, so content, yaw and the part list exist once per
     * sign.
     */
    @Nullable @Override public BlockEntity m_142194_(BlockPos position, BlockState state) { return state.m_61143_(MASTER) ? new RoadSignBlockEntity(position, state) : null; }

    /**
     * A cell belongs to a board only if it is a RoadSignBlock or RoadSignPanelBlock with the same
     * facing and the same angled flag as the master.
     */
    static boolean boardCell(BlockState state, Direction facing, boolean angled) {
        if (state.m_60734_() instanceof RoadSignBlock)
            return state.m_61143_(FACING) == facing && state.m_61143_(ANGLED) == angled;
        if (state.m_60734_() instanceof RoadSignPanelBlock)
            return state.m_61143_(RoadSignPanelBlock.FACING) == facing
                    && state.m_61143_(RoadSignPanelBlock.ANGLED) == angled;
        return false;
    }

    static boolean anglePost(BlockState state, Direction facing) {
        return state.m_60734_() instanceof RoadSignPostBlock
                && state.m_61143_(RoadSignPostBlock.ANGLED)
                && state.m_61143_(RoadSignPostBlock.f_54117_) == facing;
    }

    /**
     * Skips the master's own position and any other master, so a master of a neighbouring sign
     * listed in the set is left standing. Posts are removed only for angled boards, and only when
     * they are angled posts with the same facing.
     */
    static void removeParts(Level level, BlockPos position, BlockState state, Set<BlockPos> parts) {
        Direction facing = state.m_61143_(FACING); boolean angled = state.m_61143_(ANGLED);
        for (BlockPos part : parts) {
            if (part.equals(position)) continue;
            BlockState partState = level.m_8055_(part);
            if (isMaster(partState)) continue;
            if (boardCell(partState, facing, angled) || (angled && anglePost(partState, facing)))
                level.m_7471_(part, false);
        }
    }

    /** Searches a fixed volume around a subordinate cell for the master whose recorded board contains it,
     *  and removes that master. */
    static void breakOwningBoard(Level level, BlockPos subordinate) {
        // Does nothing when level.m_5776_() is true. The search covers y from -4 to +13 and x and
        // z from -8 to +8 around the cell, which is 18 × 17 × 17 = 5202 positions.
        if (level.m_5776_()) return; int radius = 8; BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = -4; y <= 13; y++) for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            cursor.m_122178_(subordinate.m_123341_() + x, subordinate.m_123342_() + y, subordinate.m_123343_() + z);
            if (!isMaster(level.m_8055_(cursor))) continue;
            // Stops at the first master found, in y, then x, then z order, whose recorded parts
            // contain the broken cell; if none is found, only the broken cell itself goes away.
            if (level.m_7702_(cursor) instanceof RoadSignBlockEntity entity && entity.boardParts().contains(subordinate)) {
                level.m_7471_(cursor.m_7949_(), false); return;
            }
        }
    }

    @Override public void m_5707_(Level level, BlockPos position, BlockState state, Player player) {
        /* Breaking a subordinate cell also breaks the master that owns it. */
        if (!state.m_61143_(MASTER)) breakOwningBoard(level, position);
        super.m_5707_(level, position, state, player);
    }

    /**
     * Requires the block to be a RoadSignBlock before reading MASTER, because other blocks may not
     * have that property.
     */
    static boolean isMaster(BlockState state) {
        return state.m_60734_() instanceof RoadSignBlock && state.m_61143_(MASTER);
    }

    public static BlockState state(Direction facing, boolean master) { return state(facing, master, false); }
    public static BlockState state(Direction facing, boolean master, boolean angled) {
        // Non-master cells are built as RoadSignPanelBlock states rather than as RoadSignBlock
        // states with MASTER false, so generated subordinates never carry a block entity.
        if (!master) return RoadSignBlocks.ROAD_SIGN_PANEL.get().m_49966_()
                .m_61124_(RoadSignPanelBlock.FACING, facing).m_61124_(RoadSignPanelBlock.ANGLED, angled);
        return RoadSignBlocks.ROAD_SIGN.get().m_49966_().m_61124_(FACING, facing).m_61124_(MASTER, true)
                .m_61124_(ANGLED, angled);
    }
}
