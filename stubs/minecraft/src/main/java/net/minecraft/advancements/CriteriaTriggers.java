// Stand-in for net.minecraft.advancements.CriteriaTriggers (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.ItemUsedOnLocationTrigger;
import net.minecraft.advancements.critereon.PlayerInteractTrigger;

/** The advancement triggers the pack fires. */
public final class CriteriaTriggers {
    /** ITEM_USED_ON_BLOCK */
    public static final ItemUsedOnLocationTrigger f_10562_ = new ItemUsedOnLocationTrigger();
    /** PLAYER_INTERACTED_WITH_ENTITY */
    public static final PlayerInteractTrigger f_10565_ = new PlayerInteractTrigger();

    private CriteriaTriggers() {
    }
}
