// Stand-in for the roller doors' key switch of the b7_furniture mod (outside code that cannot be had here), as
// b7_overgrowth's gate lookup reads it: a horizontal facing and whether it is turned on.
package de.ixvenia.dtcfurniture.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A key switch on the wall beside a shop's roller grille. */
public class KeySwitchBlock extends Block {
    public static final BooleanProperty ON = BooleanProperty.create("on");

    public KeySwitchBlock(Block.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, ON);
    }
}
