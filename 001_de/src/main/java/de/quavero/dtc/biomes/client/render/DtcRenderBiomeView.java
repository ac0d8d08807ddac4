/*
 * Lets a render-side view take a biome render snapshot and answer visual-biome questions per
 * position. By default the ground queries give the plain answers: no ground data, the ordinary
 * visual biome, and the biome availability, which itself defaults to UNAVAILABLE.
 */
package de.quavero.dtc.biomes.client.render;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface DtcRenderBiomeView {
  void dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot snapshot);

  DtcVisualBiome dtc$getVisualBiome(BlockPos position);

  default boolean dtc$hasGroundData(BlockPos position) {
    return false;
  }

  default DtcVisualBiome dtc$getGroundVisualBiome(BlockPos position, BlockState state) {
    return dtc$getVisualBiome(position);
  }
  default Availability dtc$getGroundAvailability(BlockPos position, BlockState state) {
    return dtc$getBiomeAvailability(position);
  }

  enum Availability {
    UNAVAILABLE,
    KNOWN_NATIVE,
    KNOWN_DTC
  }

  default Availability dtc$getBiomeAvailability(BlockPos position) {
    return Availability.UNAVAILABLE;
  }
}
