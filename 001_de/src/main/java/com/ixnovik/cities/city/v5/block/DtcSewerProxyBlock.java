/*
 * Provides the filler block for the extra cells of multi-cell sewer machines. Each state carries a
 * facing, an inset from 0 to 2 and a piece. shape turns facing and inset into one of twelve boxes
 * built in the static block, and that box serves as both outline and collision. On each neighbour
 * update the cell asks DtcSewerMachineFootprint.claimed whether a machine still holds it; if not,
 * it replaces itself with air.
 */
package com.ixnovik.cities.city.v5.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Occupant of the extra cells of a multi-cell machine part. {@code INSET}
 * sets how far the shape sits back from the front; {@code PIECE} other than
 * {@code NONE} renders a model, otherwise the cell is invisible.
 */
public final class DtcSewerProxyBlock extends Block {
    private static final MapCodec<DtcSewerProxyBlock> CODEC =
            Port211.simpleCodec(DtcSewerProxyBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.f_61374_;
    /**
     * The inset selects an entry of FRONT. DtcSewerMachineFootprint maps 1 to the control cabinet,
     * 2 to the fuse box and 0 to the full-body parts.
     */
    public static final IntegerProperty INSET =
            IntegerProperty.m_61631_("inset", 0, 2);
    public static final EnumProperty<Piece> PIECE =
            EnumProperty.m_61587_("piece", Piece.class);

    /**
     * Front edge in pixels for each inset. The values 5 and 10 equal the minZ of the control
     * cabinet and fuse box boxes, so the proxy's face lines up with the part.
     */
    private static final double[] FRONT = {1.0D, 5.0D, 10.0D};
    private static final VoxelShape[][] SHAPES = new VoxelShape[4][3];

    static {
        for (int inset = 0; inset < FRONT.length; inset++) {
            double front = FRONT[inset];
            // Inset 0 leaves a one-pixel margin at the front and back, while the other insets
            // reach the back face at 16. Every box stays one pixel in from the sides and stops 15
            // pixels high.
            double back = inset == 0 ? 15.0D : 16.0D;
            SHAPES[0][inset] = Block.m_49796_(1.0D, 0.0D, front, 15.0D, 15.0D, back);
            // Rows 1 to 3 rotate the north box the same way the machine block does. Example: inset
            // 2 facing east gives x 0..6 and z 1..15.
            SHAPES[1][inset] = Block.m_49796_(16.0D - back, 0.0D, 1.0D, 16.0D - front, 15.0D, 15.0D);
            SHAPES[2][inset] = Block.m_49796_(1.0D, 0.0D, 16.0D - back, 15.0D, 15.0D, 16.0D - front);
            SHAPES[3][inset] = Block.m_49796_(front, 0.0D, 1.0D, back, 15.0D, 15.0D);
        }
    }

    public DtcSewerProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(INSET, 0)
                .m_61124_(PIECE, Piece.NONE));
    }

    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, INSET, PIECE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // A cell with piece NONE is invisible but still has a shape to hit and collide with.
        return state.m_61143_(PIECE) == Piece.NONE
                ? RenderShape.INVISIBLE
                : RenderShape.MODEL;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING turns; inset and piece are kept as they are.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is applied as the rotation it produces for the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    private static VoxelShape shape(BlockState state) {
        int facing = switch (state.m_61143_(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        // Any facing not listed falls back to the north row. The inset property's range 0..2
        // always stays inside a row of three.
        return SHAPES[facing][state.m_61143_(INSET)];
    }

    @Override
    public VoxelShape m_5940_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        return shape(state);
    }

    @Override
    public VoxelShape m_5939_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // Collision uses the same box as the outline.
        return shape(state);
    }

    @Override
    public BlockState m_7417_(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos
    ) {
        // Turns into air once no complete machine claims this cell.
        return DtcSewerMachineFootprint.claimed(level, pos, state)
                ? state
                : Blocks.f_50016_.m_49966_();
    }

    /**
     * The serialized names are the values stored in block states. BAR_SCREEN_TOP is the only piece
     * that renders a model.
     */
    public enum Piece implements StringRepresentable {
        NONE("none"),
        BAR_SCREEN_TOP("bar_screen_top");

        private final String name;

        Piece(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }
}
