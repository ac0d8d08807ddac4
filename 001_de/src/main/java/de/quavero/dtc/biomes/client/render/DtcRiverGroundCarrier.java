/*
 * Gives access to river ground data, or null when the holder has none.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import org.jspecify.annotations.Nullable;

public interface DtcRiverGroundCarrier {
  @Nullable
  DtcRiverGroundData dtc$riverGroundData();
}
