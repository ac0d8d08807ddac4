/*
 * A two-block-tall decorative sofa whose state carries a horizontal facing, a HALF (lower or
 * upper) and a SOFA_COLOR. Placement sets the facing from the placement context and picks a colour
 * from a hash of the position. Once a lower half is in the world, a matching upper-half state is
 * written one block above it. From then on each half checks its partner through the neighbour hook
 * and gives up its state when the partner stops matching. The overrides of mount, solid and
 * outline give the DekoBlock base a separate answer for each half.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Sofa-barykada na dwa bloki wysokosci; dolna polowa stoi na podlodze.
 */
public final class BarricadeSofaBlock extends DekoBlock {
    private static final MapCodec<BarricadeSofaBlock> CODEC = Port211.simpleCodec(BarricadeSofaBlock::new);
    /**
     * HALF is the only property that tells the two halves apart; facing and colour are kept
     * identical between them.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    /**
     * Each array holds one shape per facing, picked with DekoShapes.index in outline. The two
     * argument lists differ only in the second and fifth numbers of their second group of six: 0
     * and 5 for the lower half, 11 and 16 for the upper.
     */
    private static final VoxelShape[] LOWER = DekoShapes.rotations(
            0, 0, 0, 10.25, 16, 16, 10.25, 0, 0, 13, 5, 12, 10.25, 0, 8.4, 16, 16, 16);
    private static final VoxelShape[] UPPER = DekoShapes.rotations(
            0, 0, 0, 10.25, 16, 16, 10.25, 11, 0, 13, 16, 12, 10.25, 0, 8.4, 16, 16, 16);

    /**
     * Starting values are NORTH, LOWER and BROWN; placement later replaces the facing and the
     * colour.
     */
    public BarricadeSofaBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(DekoProps.SOFA_COLOR, DekoProps.SofaColor.BROWN));
    }

    /**
     * The switch covers all four SofaColor values without a default, so adding a colour to the
     * enum stops this from compiling until a case is added.
     */
    public static MapColor mapColor(BlockState s) {
        return switch (s.m_61143_(DekoProps.SOFA_COLOR)) {
            case BROWN  -> MapColor.f_283748_;
            case GREEN  -> MapColor.f_283784_;
            case RED    -> MapColor.f_283913_;
            case GREY   -> MapColor.f_283818_;
        };
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(f_54117_, HALF, DekoProps.SOFA_COLOR);
    }

    private static boolean lower(BlockState s) { return s.m_61143_(HALF) == DoubleBlockHalf.LOWER; }
    /**
     * The lower half reports FLOOR and the upper half OPENING, the same mount BarrierTapeBlock
     * always uses.
     */
    @Override protected Mount mount(BlockState s) { return lower(s) ? Mount.FLOOR : Mount.OPENING; }
    @Override protected boolean solid() { return true; }

    @Override
    protected VoxelShape outline(BlockState s) {
        // The array is chosen by half and the entry by facing, so an upper state facing any
        // direction reads UPPER[DekoShapes.index(facing)].
        VoxelShape[] set = lower(s) ? LOWER : UPPER;
        return set[DekoShapes.index(s.m_61143_(f_54117_))];
    }

    /** Wyszukiwanie sciezki nigdy nie prowadzi przez sofe. */
    @Override public boolean m_7357_(BlockState s, BlockGetter b,
                                     BlockPos p, PathComputationType t) { return false; }

    /**
     * Returns null when the position is at level.m_151558_() - 1 or higher, or when the block
     * above fails m_60629_(ctx), because the upper half is written into that space later.
     */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = ctx.m_8083_();
        Level level = ctx.m_43725_();
        if (pos.m_123342_() >= level.m_151558_() - 1
                || !level.m_8055_(pos.m_7494_()).m_60629_(ctx)) return null;
        // The colour index comes from the long of pos.m_121878_(), multiplied by a constant and
        // folded with h ^= h >>> 29. Math.floorMod by the four colours keeps the index in 0..3
        // even when h is negative. The same position therefore always yields the same colour.
        long h = pos.m_121878_() * -7046029254386353131L;
        h ^= h >>> 29;
        DekoProps.SofaColor[] colors = DekoProps.SofaColor.values();
        return this.m_49966_()
                .m_61124_(f_54117_, ctx.m_8125_().m_122424_())
                .m_61124_(DekoProps.SOFA_COLOR, colors[(int) Math.floorMod(h, colors.length)]);
    }

    /**
     * The upper half is written only when level.m_5776_() is false and the placed state is a lower
     * half. It copies facing and colour and changes only HALF, so the pair passes the checks in
     * the neighbour hook. An upper state never writes a further block.
     */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.m_5776_() && lower(state)) {
            level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        }
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Each half watches only its partner: the lower half looks up and the upper half looks
        // down. The state becomes Blocks.f_50016_'s default when the partner is not this block,
        // has the same HALF, or faces another way. For example, once the upper half is gone, the
        // lower half fails the first test. Updates from any other direction leave the state
        // unchanged.
        Direction other = lower(state) ? Direction.UP : Direction.DOWN;
        if (dir == other && (!neighbor.m_60713_(this) || neighbor.m_61143_(HALF) == state.m_61143_(HALF)
                || neighbor.m_61143_(f_54117_) != state.m_61143_(f_54117_))) {
            return Blocks.f_50016_.m_49966_();
        }
        return state;
    }
}
