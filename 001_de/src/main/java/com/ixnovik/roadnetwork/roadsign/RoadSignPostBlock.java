/*
 * Defines the sign post block, whose state holds a horizontal facing and an angled flag. A
 * non-angled post renders its model and uses a thin column pushed off centre, opposite its facing,
 * for both outline and collision. An angled post draws nothing, offers a wider outline for
 * targeting and a small centred collision, and breaking it breaks the owning board through
 * RoadSignBlock. The static state helpers build placement states from the registered post.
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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A vertical post that holds up sign panels. */
public final class RoadSignPostBlock extends HorizontalDirectionalBlock {

    public static final BooleanProperty ANGLED = RoadSignBlock.ANGLED;

    private static final MapCodec<RoadSignPostBlock> CODEC = Port211.simpleCodec(RoadSignPostBlock::new);

    /**
     * Coordinates are in sixteenths of a block; CENTRE spans 6 to 10 on x and z, a 4-pixel column,
     * while TARGET spans 4 to 12.
     */
    private static final VoxelShape CENTRE = Block.m_49796_(6.0, 0, 6.0, 10.0, 16.0, 10.0);
    private static final VoxelShape TARGET = Block.m_49796_(4.0, 0, 4.0, 12.0, 16.0, 12.0);
    /**
     * Each facing box is 3 pixels wide and shifted away from the named side: NORTH spans z 8.6 to
     * 11.6, centre 10.1, so it sits 2.1 pixels toward the south.
     */
    private static final VoxelShape NORTH = Block.m_49796_(6.5, 0, 8.6, 9.5, 16.0, 11.6);
    private static final VoxelShape SOUTH = Block.m_49796_(6.5, 0, 4.4, 9.5, 16.0, 7.4);
    private static final VoxelShape WEST = Block.m_49796_(8.6, 0, 6.5, 11.6, 16.0, 9.5);
    private static final VoxelShape EAST = Block.m_49796_(4.4, 0, 6.5, 7.4, 16.0, 9.5);

    public RoadSignPostBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH).m_61124_(ANGLED, false));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, ANGLED);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return state.m_61143_(ANGLED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        if (state.m_61143_(ANGLED)) {
            return TARGET;
        }
        // Facing holds only horizontal values; NORTH is handled by the default branch.
        return switch (state.m_61143_(f_54117_)) {
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            default -> NORTH;
        };
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        // Non-angled collision reuses the outline, so the two always match.
        return state.m_61143_(ANGLED) ? CENTRE : m_5940_(state, level, pos, context);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (state.m_61143_(ANGLED)) {
            // Only an angled post looks for an owning board; a plain post breaks on its own.
            RoadSignBlock.breakOwningBoard(level, pos);
        }
        super.m_5707_(level, pos, state, player);
    }

    /** A non-angled post facing {@code roadOutward}. */
    public static BlockState state(Direction roadOutward) {
        return state(roadOutward, false);
    }

    public static BlockState state(Direction roadOutward, boolean angled) {
        // Starts from the registered post's default state, so this must not run before block
        // registration.
        return RoadSignBlocks.ROAD_SIGN_POST.get().m_49966_()
                .m_61124_(f_54117_, roadOutward).m_61124_(ANGLED, angled);
    }
}
