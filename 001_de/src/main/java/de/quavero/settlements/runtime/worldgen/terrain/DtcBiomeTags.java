/*
 * Declares two biome tag keys, city/open_lowland and city/denied, in the namespace given by
 * DtcSettlements.id; their members come from tag data loaded by the game.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class DtcBiomeTags {
  public static final TagKey<Biome> CITY_OPEN_LOWLAND =
      create("city/open_lowland");
  public static final TagKey<Biome> CITY_DENIED =
      create("city/denied");

  private DtcBiomeTags() {}

  private static TagKey<Biome> create(final String path) {
    return TagKey.m_203882_(Registries.f_256952_, DtcSettlements.id(path));
  }
}
