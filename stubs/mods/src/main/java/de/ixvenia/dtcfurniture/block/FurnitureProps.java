// Stand-in for de.ixvenia.dtcfurniture.block.FurnitureProps (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Block state properties of furniture. */
public final class FurnitureProps {
    /** Doors or drawers open. */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    private FurnitureProps() {}
}
