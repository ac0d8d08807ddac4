// Stand-in for a machine block of the b7_furniture mod (outside code that cannot be had here), as b7_overgrowth's
// machine lookup reads it: a horizontal facing, the multiblock's part and, with more than one frame, its state.
package de.ixvenia.dtcfurniture.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** One block per machine; each cell of the placed machine is one of its parts, 0..parts-1 (0..1 for a single cell). */
public class MachineBlock extends Block {
    /** The machine being made: the state definition is built inside Block's constructor, before the fields. */
    private static final ThreadLocal<int[]> MAKING = new ThreadLocal<>();

    public MachineBlock(Block.Properties properties, int parts, int frames) {
        super(making(properties, parts, frames));
        MAKING.remove();
    }

    private static Block.Properties making(Block.Properties properties, int parts, int frames) {
        MAKING.set(new int[]{parts, frames});
        return properties;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        int[] made = MAKING.get();
        builder.add(BlockStateProperties.HORIZONTAL_FACING, IntegerProperty.create("part", 0, Math.max(1, made[0] - 1)));
        if (made[1] > 1) builder.add(IntegerProperty.create("state", 0, made[1] - 1));
    }
}
