/*
 * Declares six block tag keys in the id namespace of DtcSettlements. This code only names them,
 * and which blocks belong to each comes from tag data loaded by the game. Each key is built the
 * same way, from the block registry key plus a path.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class DtcBlockTags {
  public static final TagKey<Block> NATURAL_VEGETATION_CLEARABLE =
      TagKey.m_203882_(
          Registries.f_256747_,
          DtcSettlements.id("natural_vegetation_clearable"));

  public static final TagKey<Block> FLOATING_GROUND_VEGETATION_REPAIRABLE =
      TagKey.m_203882_(
          Registries.f_256747_,
          DtcSettlements.id("floating_ground_vegetation_repairable"));

  public static final TagKey<Block> PHASE_FOUR_NATURAL_SUPPORT =
      TagKey.m_203882_(
          Registries.f_256747_,
          DtcSettlements.id("phase_four_natural_support"));

  public static final TagKey<Block> CITY_ROAD_PALETTE_V2 =
      TagKey.m_203882_(
          Registries.f_256747_,
          DtcSettlements.id("city_road_palette_v2"));

  public static final TagKey<Block> CITY_CARRIAGEWAY_V2 =
      TagKey.m_203882_(
          Registries.f_256747_,
          DtcSettlements.id("city_carriageway_v2"));

  public static final TagKey<Block> CITY_ROADSIDE_SUPPORT_V2 =
      TagKey.m_203882_(
          Registries.f_256747_,
          DtcSettlements.id("city_roadside_support_v2"));

  /**
   * The class holds only constants, and its private constructor stops it from being instantiated.
   */
  private DtcBlockTags() {
  }
}
