/*
 * Builds sittable furnishings that differ only in a seat spec and a list of boxes. The constructor
 * turns the boxes into one outline per facing, placement turns the block toward the placing
 * player, and the outline is looked up from the current facing. A plain right-click on the server
 * hands the player, the position and the exact hit point to LeisureActions.activate, while a
 * sneak-click is passed on. The block reports its fixed spec through the LeisureSeat interface.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatSpec;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A furnishing with a fixed seat: only the seat spec and shape differ between
 * instances. Sneak-clicking passes the click on.
 */
public class LeisureSeatBlock extends HorizontalDirectionalBlock implements LeisureSeat {

    /**
     * One outline per facing, picked through ShapeUtil.index of the FACING value when the outline
     * is asked for.
     */
    private final VoxelShape[] shapes;
    private final SeatSpec spec;
    /**
     * The codec lambda captures this instance's spec and boxes, so a rebuilt block gets the same
     * seat and shape and only its properties come from the codec.
     */
    private final MapCodec<LeisureSeatBlock> codec;

    public LeisureSeatBlock(BlockBehaviour.Properties properties, SeatSpec spec, double... boxes) {
        super(properties);
        this.spec = spec;
        // Boxes come as six numbers each, a min corner then a max corner, as the two factories
        // below lay them out.
        this.shapes = ShapeUtil.rotations(boxes);
        this.codec = Port211.simpleCodec(p -> new LeisureSeatBlock(p, spec, boxes));
        // FACING starts at north and is the only state property, since the builder below adds
        // nothing else.
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    /** A single person on a horizontal log. */
    public static LeisureSeatBlock logSeat(BlockBehaviour.Properties properties) {
        // One box 16 wide, 9 high and 10 deep, inset by 3 on two opposite sides.
        return new LeisureSeatBlock(properties,
            SeatSpec.single(9.0, 0),
            0.0, 0.0, 3.0,  16.0, 9.0, 13.0);
    }

    /** Camping chair: a seat and a backrest. */
    public static LeisureSeatBlock campingChair(BlockBehaviour.Properties properties) {
        return new LeisureSeatBlock(properties,
            SeatSpec.single(8.0, 8.0, 7.0, 0),
            2.0,  0.0, 2.0,   14.0, 8.0, 14.0, // seat
            2.0,  8.0, 12.0,  14.0, 18.0, 14.0); // backrest
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return this.codec;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Opposite of the placer's horizontal look direction, so a player looking north places a
        // seat facing south, toward them.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public SeatSpec seatSpec(BlockState state) {
        // The same spec for every state, so turning the block does not change the seat.
        return this.spec;
    }

    // ---- interaction ---------------------------------------------------

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
        Player player, BlockHitResult hit) {
        // A sneak-click returns PASS, so this method does not consume the click.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // Only a server player triggers the action; the client skips it but still returns SUCCESS.
        if (player instanceof ServerPlayer serverPlayer) {
            LeisureActions.activate(serverPlayer, pos, hit.m_82450_());
        }
        return InteractionResult.SUCCESS;
    }

    // ---- shape ---------------------------------------------------------

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos,
        CollisionContext context) {
        return shapes[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader reader, BlockPos pos) {
        // Always true, so the seat needs no support below it.
        return true;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult hit) {
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
