/*
 * Turns a block position into a display label for its biome: the caller's lookup resolves the
 * biome id, and each id's label is built once and kept in a shared map until clearCache empties
 * it.
 */
package de.quavero.settlements.runtime.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class RadarBiomeLabel {

  private static final Map<ResourceLocation, Component> NAMES = new HashMap<>();

  private RadarBiomeLabel() {
  }

  static Component at(BlockPos pos, Function<BlockPos, Optional<ResourceLocation>> biomeLookup) {
    // When the lookup yields no biome, the label comes from Component::m_237119_ and is not
    // cached.
    return biomeLookup.apply(pos).map(RadarBiomeLabel::name).orElseGet(Component::m_237119_);
  }

  static Component name(ResourceLocation biome) {
    return NAMES.computeIfAbsent(biome, RadarBiomeLabel::createName);
  }

  static void clearCache() {
    NAMES.clear();
  }

  /** Translated biome name, falling back to a title-cased form of the path. */
  private static Component createName(ResourceLocation biome) {
    return Component.m_264568_(biome.m_214296_("biome"), readablePath(biome.m_135815_()));
  }

  /**
   * Slashes and underscores become word breaks and each word gets an upper-cased first letter, so
   * "deep/dark_forest" becomes "Deep Dark Forest"; a leading separator leaves an empty first part,
   * which is skipped, so "_x" yields " X".
   */
  private static String readablePath(String path) {
    String[] parts = path.replace('/', ' ').replace('_', ' ').split(" +");
    for (int index = 0; index < parts.length; index++) {
      if (!parts[index].isEmpty()) {
        parts[index] = parts[index].substring(0, 1).toUpperCase(Locale.ROOT) + parts[index].substring(1);
      }
    }
    return String.join(" ", parts);
  }
}
