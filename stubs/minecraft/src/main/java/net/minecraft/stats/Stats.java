// Stand-in for net.minecraft.stats.Stats (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

/** The custom stats the pack awards, by id. */
public final class Stats {
    /** OPEN_CHEST */
    public static final ResourceLocation f_12968_ = new ResourceLocation("minecraft", "open_chest");

    private Stats() {
    }
}
