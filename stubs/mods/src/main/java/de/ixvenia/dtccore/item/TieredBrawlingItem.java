// Stand-in for de.ixvenia.dtccore.item.TieredBrawlingItem (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.item;

import net.minecraft.world.item.Item;

/** A melee item (club, pipe, bat) whose swing speed follows its tool tier. */
public class TieredBrawlingItem extends Item {
    private final int baseCycleTicks;

    public TieredBrawlingItem(Item.Properties properties, int baseCycleTicks) {
        super(properties);
        if (baseCycleTicks < 1) throw new IllegalArgumentException("Swing cycle needs at least one tick");
        this.baseCycleTicks = baseCycleTicks;
    }

    /** Ticks of one swing at tier three. */
    public int baseCycleTicks() {
        return baseCycleTicks;
    }
}
