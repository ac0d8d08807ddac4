/*
 * Defines a decorative block that faces a stored direction and takes its shapes from pixel box
 * lists. The constructor turns the outline list, and an optional separate collision list, into
 * per-direction arrays once. Each shape query then picks the entry for the state's direction. The
 * codec keeps the raw lists, so a loaded block rebuilds the same arrays through the same
 * constructor.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Decorative horizontal prop with a custom outline and collision shape. */
public class PropBlock extends HorizontalDirectionalBlock {
    /**
     * Both arrays are indexed by ShapeUtil.index. When no collision list is given, collision is
     * the very same array object as outline.
     */
    private final VoxelShape[] outline, collision;
    private final MapCodec<PropBlock> codec;

    public PropBlock(BlockBehaviour.Properties properties, double[] outline, double[] collision) {
        super(properties);
        this.outline = ShapeUtil.rotations(outline);
        this.collision = collision == null
                ? this.outline : ShapeUtil.rotations(collision);
        // Captures the original double arrays rather than the rotated shapes, so the codec's block
        // runs through this constructor again.
        codec = Port211.simpleCodec(loaded ->
                new PropBlock(loaded, outline, collision));
        // The default state faces NORTH; m_5573_ sets the direction when the block is placed.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH));
    }

    /**
     * A shortcut with no separate collision list, so collision queries reuse the outline arrays.
     */
    public static PropBlock of(BlockBehaviour.Properties properties, double... outline) {
        return new PropBlock(properties, outline, null);
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override protected void m_7926_(
            StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    /**
     * The direction, taken from context.m_8125_() through m_122424_, is the only property set. It
     * is also the only one m_7926_ registers.
     */
    @Override public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_54117_,
                context.m_8125_().m_122424_());
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level,
                                        BlockPos pos, CollisionContext context) {
        return outline[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    @Override public VoxelShape m_5939_(BlockState state,
            BlockGetter level, BlockPos pos, CollisionContext context) {
        // Uses the custom collision array only while the inherited f_60443_ flag is set; otherwise
        // the superclass decides.
        return f_60443_ ? collision[ShapeUtil.index(state.m_61143_(f_54117_))]
                : super.m_5939_(state, level, pos, context);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override public boolean m_7357_(BlockState state,
            BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
