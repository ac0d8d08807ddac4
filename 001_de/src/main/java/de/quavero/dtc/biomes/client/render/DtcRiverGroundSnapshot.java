/*
 * Holds river ground data for a 3 x 3 block of chunks starting at minChunkX, minChunkZ, and turns
 * a public biome, a position and a block state into a visual biome. The slot index is localX +
 * localZ * 3, so local chunk (2, 1) lives in slot 5. A position resolves to BASE when it lies
 * outside the grid, falls in an empty slot, or is in a biome other than the two accepted keys.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;

public final class DtcRiverGroundSnapshot {
  /**
   * All nine slots are null, so resolve returns BASE and hasDataAt returns false everywhere.
   */
  public static final DtcRiverGroundSnapshot EMPTY =
    new DtcRiverGroundSnapshot(0, 0, new DtcRiverGroundData[9]);

  private final int minChunkX;
  private final int minChunkZ;
  private final DtcRiverGroundData[] chunks;

  public DtcRiverGroundSnapshot(
    int minChunkX,
    int minChunkZ,
    DtcRiverGroundData[] fixedChunks
  ) {
    if (fixedChunks.length != 9) {
      throw new IllegalArgumentException("ground snapshot must have nine chunk slots");
    }
    this.minChunkX = minChunkX;
    this.minChunkZ = minChunkZ;
    // The array is cloned, so later writes to the caller's array do not reach the snapshot. Each
    // filled slot must pass matchesChunk for its own chunk coordinates.
    chunks = fixedChunks.clone();
    for (int index = 0; index < 9; index++) {
      if (chunks[index] != null && !chunks[index].matchesChunk(
        minChunkX + index % 3,
        minChunkZ + index / 3
      )) {
        throw new IllegalArgumentException("ground provenance belongs to another chunk");
      }
    }
  }

  public DtcVisualBiome resolve(
    Holder<Biome> holder,
    BlockPos position,
    BlockState state
  ) {
    Objects.requireNonNull(holder, "public biome");
    if (!holder.m_203565_(Biomes.f_48208_) && !holder.m_203565_(Biomes.f_48212_)) {
      return DtcVisualBiome.BASE;
    }
    // >> 4 rounds toward negative infinity, so x = -1 is chunk -1 and x = 175 is chunk 10; with
    // minChunkX 10, the latter is local column 0.
    var localChunkX = (position.m_123341_() >> 4) - minChunkX;
    var localChunkZ = (position.m_123343_() >> 4) - minChunkZ;
    if (localChunkX < 0 || localChunkX >= 3 || localChunkZ < 0 || localChunkZ >= 3) {
      return DtcVisualBiome.BASE;
    }
    var data = chunks[localChunkX + localChunkZ * 3];
    if (data == null) return DtcVisualBiome.BASE;
    var family = data.resolve(position, state);
    return family == null ? DtcVisualBiome.BASE : switch (family) {
      case PINE_FOREST -> DtcVisualBiome.PINE_FOREST;
      case BURNT_FOREST -> DtcVisualBiome.BURNT_FOREST;
      case DESERT -> DtcVisualBiome.DESERT;
      case SNOW -> DtcVisualBiome.SNOW;
      case RADIOACTIVE_WASTELAND -> DtcVisualBiome.RADIOACTIVE_WASTELAND;
    };
  }

  public boolean hasDataAt(BlockPos position) {
    var localChunkX = (position.m_123341_() >> 4) - minChunkX;
    var localChunkZ = (position.m_123343_() >> 4) - minChunkZ;
    return localChunkX >= 0 && localChunkX < 3 &&
           localChunkZ >= 0 && localChunkZ < 3 &&
           chunks[localChunkX + localChunkZ * 3] != null &&
           !chunks[localChunkX + localChunkZ * 3].isEmpty();
  }
}
