// Stand-in for com.ixnovik.survival.api.LootEquipmentQualityApi (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Equipment quality (1 to 6) of loot: damageable equipment carries it in its components
 * ({@code b7_components}, key {@code b7_survival:equipment_quality}); 0 means none.
 */
public final class LootEquipmentQualityApi {
    public static final String ROOT = "b7_components";
    public static final String KEY = "b7_survival:equipment_quality";

    private LootEquipmentQualityApi() {}

    public static boolean supportsLootQuality(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41763_();
    }

    /** Sets the quality (1 to 6) on supported equipment; false otherwise. */
    public static boolean applyLootQuality(ItemStack stack, int quality) {
        if (!supportsLootQuality(stack) || quality < 1 || quality > 6) return false;
        CompoundTag tag = stack.m_41784_();
        CompoundTag components = tag.m_128469_(ROOT);
        components.m_128405_(KEY, quality);
        tag.m_128365_(ROOT, components);
        return true;
    }

    public static int readLootQuality(ItemStack stack) {
        if (stack == null) return 0;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(ROOT)) return 0;
        int quality = tag.m_128469_(ROOT).m_128451_(KEY);
        return quality < 0 || quality > 6 ? 0 : quality;
    }
}
