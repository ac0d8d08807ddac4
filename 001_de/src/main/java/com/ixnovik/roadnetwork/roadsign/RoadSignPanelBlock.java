/*
 * Fills the extra cells of a road sign board with a block that draws nothing but still gives the
 * board's outline and collision at that cell. Its facing and angled values are the same property
 * objects as RoadSignBlock's, so they pass straight to RoadSignBlock.shape and collision and
 * select the piece matching the board.
 */
package com.ixnovik.roadnetwork.roadsign;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible part of a road sign board. Its shape and collision come from
 * {@link RoadSignBlock}; breaking it breaks the owning board.
 */
public final class RoadSignPanelBlock extends Block {

    public static final EnumProperty<Direction> FACING = RoadSignBlock.FACING;
    public static final BooleanProperty ANGLED = RoadSignBlock.ANGLED;

    private static final MapCodec<RoadSignPanelBlock> CODEC = Port211.simpleCodec(RoadSignPanelBlock::new);

    public RoadSignPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to facing north and not angled; both properties must be added in m_7926_, or
        // setting them here fails.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH).m_61124_(ANGLED, false));
    }

    /**
     * Codec built from the properties-only constructor, so a panel needs no other data to be
     * recreated.
     */
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ANGLED);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // INVISIBLE, so no model is drawn for this cell.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        return RoadSignBlock.shape(state.m_61143_(FACING), state.m_61143_(ANGLED));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        // Uses RoadSignBlock.collision rather than shape, so the solid part can differ from the
        // outline.
        return RoadSignBlock.collision(state.m_61143_(FACING), state.m_61143_(ANGLED));
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Every panel break goes through breakOwningBoard before the inherited handling, unlike
        // the post, which does so only when angled.
        RoadSignBlock.breakOwningBoard(level, pos);
        super.m_5707_(level, pos, state, player);
    }
}
