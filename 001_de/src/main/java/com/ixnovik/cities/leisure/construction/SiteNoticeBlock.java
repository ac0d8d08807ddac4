/*
 * Defines a thin notice plate built on DecalBlock, with a NOTICE property of
 * KranProperties.NoticeKind next to the direction. Its outline is a single plate, rotated to match
 * the stored direction. The notice kind never changes the shape.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.DecalBlock;
import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Thin wall notice board. */
public class SiteNoticeBlock extends DecalBlock {
    public static final MapCodec<SiteNoticeBlock> CODEC = Port211.simpleCodec(
            SiteNoticeBlock::new);
    /**
     * One box 15 pixels wide, from y 2 to 14, in the z 15..16 slice. The other directions read
     * rotated copies of it.
     */
    private static final VoxelShape[] PLATE = ShapeUtil.rotations(
            0.5, 2, 15, 15.5, 14, 16);

    public SiteNoticeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Sets both properties that m_7926_ registers. Any property used in the default state has
        // to be registered there.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(KranProperties.NOTICE,
                        KranProperties.NoticeKind.KEEP_OUT));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override protected void m_7926_(
            StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, KranProperties.NOTICE);
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level,
                                        BlockPos pos, CollisionContext context) {
        // Only the direction picks the entry; NOTICE is read nowhere in the shape lookup.
        return PLATE[ShapeUtil.index(state.m_61143_(f_54117_))];
    }
}
