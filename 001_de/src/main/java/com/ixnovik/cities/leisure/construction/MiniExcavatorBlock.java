/*
 * Places and breaks an excavator built from several cells, one per ExcavatorPart, each holding
 * this same block with a part and a facing in its state. Placement first checks every other cell;
 * then, on the server, the body cell writes the remaining parts, each at cell(body, facing, part).
 * Breaking any cell finds the body through body(), rebuilds the full cell list and hands it to
 * MultiBlock.breakTogether, which removes only cells still holding the part expected there. Shapes
 * and seats are looked up per part, so BODY and CANOPY can be sat on while the other parts offer
 * no seat.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.ixnovik.cities.leisure.construction.ConstructionProperties.ExcavatorPart;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatSpec;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// a multi-block machine: every part is a fixed offset from the body cell and uses its own
// quarter-turn shape table
public class MiniExcavatorBlock extends HorizontalDirectionalBlock implements LeisureSeat
{
    public static final MapCodec<MiniExcavatorBlock> CODEC = Port211.simpleCodec(MiniExcavatorBlock::new);
    /**
     * One rotated shape array per part, filled once in the static block; m_5940_ indexes it with
     * ShapeUtil.index of the facing, so a part left out of this map would make that lookup fail on
     * a null array.
     */
    private static final Map<ExcavatorPart, VoxelShape[]> SHAPES = new EnumMap<>(ExcavatorPart.class);
    private static final SeatSpec SEAT_BODY = SeatSpec.single(11.5, 8, 11.5, 0);
    private static final SeatSpec SEAT_CANOPY = SeatSpec.single(-4.5, 8, 11.5, 0);

    static
    {
        SHAPES.put(ExcavatorPart.BODY, ShapeUtil.rotations(
                0.5, 0, 0, 15.5, 10, 16,
                5.5, 10, 9, 10.5, 11.5, 14,
                5.5, 11.5, 13.4, 10.5, 16, 14.6,
                3.5, 10, 8, 4.5, 13.8, 9.3,
                11.5, 10, 8, 12.5, 13.8, 9.3,
                1.5, 10, 4.5, 2.5, 16, 5.5,
                13.5, 10, 4.5, 14.5, 16, 5.5,
                1.5, 12.5, 14.5, 2.5, 16, 15.5,
                13.5, 12.5, 14.5, 14.5, 16, 15.5,
                6, 10, 0, 10, 16, 4));
        SHAPES.put(ExcavatorPart.REAR, ShapeUtil.rotations(
                0.5, 0, 0, 15.5, 10.5, 12.5,
                2, 10, 1, 14, 12.5, 10,
                2, 5.2, 12.5, 14, 10.2, 13.6));
        SHAPES.put(ExcavatorPart.FRONT, ShapeUtil.rotations(
                0, 0, 14.8, 16, 4.2, 16,
                7, 5, 3, 9, 16, 16,
                5, 0, 0, 11, 7.7, 5.5));
        SHAPES.put(ExcavatorPart.BOOM, ShapeUtil.rotations(
                6.6, 0, 3, 9.4, 9, 16));
        SHAPES.put(ExcavatorPart.CANOPY, ShapeUtil.rotations(
                1, 15, 4, 15, 16, 16,
                1.5, 0, 4.5, 2.5, 15, 5.5,
                13.5, 0, 4.5, 14.5, 15, 5.5,
                1.5, 0, 14.5, 2.5, 15, 15.5,
                13.5, 0, 14.5, 14.5, 15, 15.5,
                5.5, 0, 13.4, 10.5, 1, 14.6,
                7, 0, 0, 9, 5.6, 3.8));
    }

    public MiniExcavatorBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        // The default state is NORTH and BODY, and m_5573_ builds on it changing only the facing,
        // so a freshly placed cell is always the body.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(ConstructionProperties.EXCAVATOR_PART, ExcavatorPart.BODY));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_54117_, ConstructionProperties.EXCAVATOR_PART);
    }

    private static ExcavatorPart part(BlockState state)
    {
        return state.m_61143_(ConstructionProperties.EXCAVATOR_PART);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        return SHAPES.get(part(state))[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    /**
     * world position of one part: every part is a fixed offset from the body cell in the
     * machine's own frame.
     */
    public static BlockPos cell(BlockPos body, Direction facing, ExcavatorPart part)
    {
        return body.m_5484_(facing, part.forward).m_6630_(part.up);
    }

    private static List<BlockPos> cells(BlockPos body, Direction facing)
    {
        // Cells are listed in ExcavatorPart.values() order, which m_5707_ relies on so that list
        // index i belongs to parts[i].
        List<BlockPos> cells = new ArrayList<>();
        for (ExcavatorPart part : ExcavatorPart.values())
        {
            cells.add(cell(body, facing, part));
        }
        return cells;
    }

    /**
     * inverse: the body cell belonging to a part cell.
     */
    private static BlockPos body(BlockPos pos, BlockState state)
    {
        ExcavatorPart part = part(state);
        // Uses the facing stored in this cell, so it lands on the real body only while that facing
        // matches the one used at placement; m_6402_ ensures this by deriving every part state
        // from the body state.
        return pos.m_5484_(state.m_61143_(f_54117_), -part.forward).m_6625_(part.up);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context)
    {
        Direction facing = context.m_8125_();
        List<BlockPos> cells = cells(context.m_8083_(), facing);
        // The body's own position is dropped from the list so only the other cells are tested; if
        // any is outside the build height or not replaceable, null is returned and the placement
        // is refused.
        cells.remove(context.m_8083_()); // the body places itself
        if (!MultiBlock.free(context, cells))
        {
            return null;
        }
        return m_49966_().m_61124_(f_54117_, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack)
    {
        super.m_6402_(level, pos, state, placer, stack);
        // Only the body cell fans out; each other cell is written as the body state with just the
        // part changed, so all cells share one facing, which the break predicate and body() both
        // depend on.
        if (level.m_5776_() || part(state) != ExcavatorPart.BODY)
        {
            return;
        }
        Direction facing = state.m_61143_(f_54117_);
        for (ExcavatorPart part : ExcavatorPart.values())
        {
            if (part != ExcavatorPart.BODY)
            {
                level.m_7731_(cell(pos, facing, part), state.m_61124_(ConstructionProperties.EXCAVATOR_PART, part), 3);
            }
        }
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player)
    {
        Direction facing = state.m_61143_(f_54117_);
        // Whichever cell was hit, the body is found first, so the same full cell list is produced
        // from any part.
        BlockPos body = body(pos, state);
        List<BlockPos> cells = cells(body, facing);
        // The body is passed as the kept cell, so by MultiBlock's rule it alone drops loot outside
        // creative mode; the hit cell is skipped there and handled by the super call below.
        ExcavatorPart[] parts = ExcavatorPart.values();
        // only cells that still hold this machine's matching part are removed along with it
        MultiBlock.breakTogether(level, pos, player, body, cells,
                (index, cellState) -> cellState.m_60713_(this) && cellState.m_61143_(f_54117_) == facing
                        && part(cellState) == parts[index]);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type)
    {
        return false;
    }

    @Override
    public SeatSpec seatSpec(BlockState state)
    {
        ExcavatorPart part = part(state);
        // BODY and CANOPY get fixed seat specs that differ only in the first argument, 11.5 versus
        // -4.5; any other part returns null and offers no seat.
        return part == ExcavatorPart.BODY ? SEAT_BODY
                : part == ExcavatorPart.CANOPY ? SEAT_CANOPY : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos)
    {
        return true;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos)
    {
        return true;
    }
}
