// Stand-in for a roller door block of the b7_furniture mod (outside code that cannot be had here), as b7_overgrowth's
// gate lookup reads it: a horizontal facing, the door's part and whether it is rolled up.
package de.ixvenia.dtcfurniture.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** One block per door size; a door of width w and height h is w * (h + 1) parts, 0 at the bottom, row by row. */
public class RollerBlock extends Block {
    /** The door being made: the state definition is built inside Block's constructor, before the fields. */
    private static final ThreadLocal<Integer> MAKING = new ThreadLocal<>();

    public RollerBlock(Block.Properties properties, int width, int height) {
        super(making(properties, width * (height + 1)));
        MAKING.remove();
    }

    private static Block.Properties making(Block.Properties properties, int parts) {
        MAKING.set(parts);
        return properties;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, IntegerProperty.create("part", 0, MAKING.get() - 1),
                BlockStateProperties.OPEN);
    }
}
