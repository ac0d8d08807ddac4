/*
 * Wall lamp whose state is a facing plus lit and broken flags. lightLevel reads the two flags to
 * get a brightness, and outline picks a bent or whole box set by the broken flag, then one box by
 * facing.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Wall lamp that can be lit and broken; a broken lamp is bent and gives less light. */
public final class WallLampBlock extends DekoBlock {

    private static final MapCodec<WallLampBlock> CODEC = Port211.simpleCodec(WallLampBlock::new);

    /**
     * Each array holds one rotation per facing; the bent box is wider in x (3 to 13 instead of 4.5
     * to 11.5).
     */
    private static final VoxelShape[] WHOLE = DekoShapes.rotations(4.5, 1.25, 7.5, 11.5, 13.5, 16);
    private static final VoxelShape[] BENT = DekoShapes.rotations(3, 1, 7.5, 13, 13.5, 16);

    public WallLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new lamp starts unlit and unbroken, so lightLevel gives 0 until LIT is set.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.LIT, false)
                .m_61124_(DekoProps.BROKEN, false));
    }

    /** Light emitted: none when unlit, dimmer when broken. */
    public static int lightLevel(BlockState state) {
        if (!state.m_61143_(DekoProps.LIT)) {
            return 0;
        }
        // A lit lamp gives 12, or 9 once broken; an unlit lamp gives 0 whether broken or not.
        return state.m_61143_(DekoProps.BROKEN) ? 9 : 12;
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, DekoProps.LIT, DekoProps.BROKEN);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected boolean solid() {
        // The lamp reports itself solid, unlike the calendar and decal, which do not override
        // solid().
        return true;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // The broken flag selects the array first, then the facing index picks the rotation within
        // it.
        return (state.m_61143_(DekoProps.BROKEN) ? BENT : WHOLE)[DekoShapes.index(state.m_61143_(f_54117_))];
    }
}
