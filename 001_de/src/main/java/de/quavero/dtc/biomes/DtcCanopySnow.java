/*
 * Counts a biome as cold when its accessor returns less than 0.15, so exactly 0.15 is not cold.
 */
package de.quavero.dtc.biomes;

import net.minecraft.world.level.biome.Biome;

public final class DtcCanopySnow {
    public static final float COLD_BELOW = 0.15F;

    private DtcCanopySnow() {
    }

    public static boolean cold(Biome biome) {
        return biome.m_47554_() < COLD_BELOW;
    }
}
