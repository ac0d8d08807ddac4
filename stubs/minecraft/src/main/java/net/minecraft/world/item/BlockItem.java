// Stand-in for net.minecraft.world.item.BlockItem (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }

    /** getDescriptionId: the block's */
    @Override
    public String m_5524_() {
        return block.m_7705_();
    }
}
