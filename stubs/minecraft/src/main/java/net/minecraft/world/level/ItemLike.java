// Stand-in for net.minecraft.world.level.ItemLike (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (an item, a block). */
public interface ItemLike {
    Item m_5456_();

    default Item asItem() { return m_5456_(); }
}
