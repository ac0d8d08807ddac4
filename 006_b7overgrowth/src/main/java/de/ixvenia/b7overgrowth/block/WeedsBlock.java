/*
 * Defines a bush-type plant block with a KIND state property of six values (0 to 5). It also sets
 * its own rule for which block below can hold it, and an outline shape that follows the offset of
 * each position.
 */
package de.ixvenia.b7overgrowth.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decorative weed plant: survives on any sturdy upward face outside one block tag, with a
 * small offset outline shape.
 */
public class WeedsBlock extends BushBlock {
    // Variant index 0..5.
    public static final IntegerProperty KIND = IntegerProperty.m_61631_("kind", 0, 5);

    /**
     * Built once and shared by every state; the shape method derives a moved copy per position
     * instead of changing this one.
     */
    private static final VoxelShape SHAPE =
            Block.m_49796_(2.0, 0.0, 2.0, 14.0, 10.0, 14.0);

    public WeedsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state needs KIND, which only exists because the method below adds it to the
        // state definition.
        m_49959_(f_49792_.m_61090_().m_61124_(KIND, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Adding KIND here gives the block six states, one per value from 0 to 5.
        builder.m_61104_(KIND);
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        // Any sturdy upward face, except blocks in the excluded tag.
        return state.m_60783_(level, pos, Direction.UP)
                && !state.m_204336_(BlockTags.f_13035_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The offset depends on the position, so each placed plant gets its outline moved to match
        // where it is drawn.
        var offset = state.m_60824_(level, pos);
        return SHAPE.m_83216_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }
}
