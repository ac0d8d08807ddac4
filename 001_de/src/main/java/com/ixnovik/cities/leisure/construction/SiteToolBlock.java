/*
 * Defines a low decorative block in several tool forms, with the kind held in KranProperties.TOOL
 * and the direction in f_54117_. The shapes for every kind are built once into a static map of
 * four rotations each. The outline query looks up the kind first and the direction second. The
 * collision query returns Shapes.m_83040_() for every state.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.EnumMap;
import java.util.Map;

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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SiteToolBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<SiteToolBlock> CODEC = Port211.simpleCodec(
            SiteToolBlock::new);
    /**
     * An EnumMap keyed by tool kind. Every ToolKind a state can hold needs an entry here, because
     * m_5940_ indexes the looked-up array directly.
     */
    private static final Map<KranProperties.ToolKind, VoxelShape[]> SHAPES =
            new EnumMap<>(KranProperties.ToolKind.class);
    static {
        // Each entry is one pixel box x1,y1,z1,x2,y2,z2, rotated four ways. All of them start at y
        // 0, and the tallest, DRILL, reaches 5 pixels.
        SHAPES.put(KranProperties.ToolKind.DRILL,
                ShapeUtil.rotations(1, 0, 5, 12, 5, 15));
        SHAPES.put(KranProperties.ToolKind.HAMMER,
                ShapeUtil.rotations(2, 0, 5, 15, 2, 11));
        SHAPES.put(KranProperties.ToolKind.SAW,
                ShapeUtil.rotations(0.5, 0, 5.5, 15, 2.5, 11.5));
        SHAPES.put(KranProperties.ToolKind.LEVEL,
                ShapeUtil.rotations(0.5, 0, 6.5, 15.5, 2, 9.5));
        SHAPES.put(KranProperties.ToolKind.TROWEL,
                ShapeUtil.rotations(3.75, 0, 0, 12.25, 2.5, 12.25));
        SHAPES.put(KranProperties.ToolKind.SHOVEL,
                ShapeUtil.rotations(4.5, 0, 0.5, 11.5, 1.5, 15.5));
        SHAPES.put(KranProperties.ToolKind.PICKAXE,
                ShapeUtil.rotations(1, 0, 1.2, 15, 2, 15.5));
    }

    public SiteToolBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is DRILL facing NORTH. m_5573_ starts from this default and sets only
        // the direction, so a placed block keeps the DRILL kind.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(KranProperties.TOOL, KranProperties.ToolKind.DRILL));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override protected void m_7926_(
            StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, KranProperties.TOOL);
    }

    @Override public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_54117_,
                context.m_8125_().m_122424_());
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level,
                                        BlockPos pos, CollisionContext context) {
        // For example, a SAW state selects the SAW array, and the direction then picks its
        // rotation slot.
        return SHAPES.get(state.m_61143_(KranProperties.TOOL))
                [ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    @Override public VoxelShape m_5939_(BlockState state,
            BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returns the same shape for every state, so collision ignores both kind and direction.
        return Shapes.m_83040_();
    }

    @Override public boolean m_7420_(BlockState state,
            BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override public boolean m_7357_(BlockState state,
            BlockGetter level, BlockPos pos, PathComputationType type) {
        // Returns true for every state and path type, while PropBlock returns false from the same
        // method.
        return true;
    }
}
