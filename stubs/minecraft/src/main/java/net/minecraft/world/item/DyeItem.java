// Stand-in for net.minecraft.world.item.DyeItem (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

/** A dye of one colour. */
public class DyeItem extends Item {
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
    }

    /** getDyeColor */
    public DyeColor m_41089_() {
        return dyeColor;
    }
}
