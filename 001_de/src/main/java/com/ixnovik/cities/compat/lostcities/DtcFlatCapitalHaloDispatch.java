/*
 * Aborts generation whenever DtcConfiguredFeatureWriteScopeCore reports an active exterior halo
 * frame, and otherwise returns without effect; once the frame is active, every path throws through
 * NativeLostCitiesFailureState.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class DtcFlatCapitalHaloDispatch {
  private DtcFlatCapitalHaloDispatch() {}

  public static void rejectIfActive(WorldGenRegion region, ChunkAccess target) {
    if (!DtcConfiguredFeatureWriteScopeCore.exteriorHaloFrameActive()) {
      return;
    }
    MinecraftServer server = region.m_6018_().m_7654_();
    // The halo check and the region-center equality only choose the failure message; both branches
    // throw.
    if (DtcConfiguredFeatureWriteScopeCore.exteriorHaloActive(
            region, target.m_7697_().f_45578_, target.m_7697_().f_45579_)
        && region.m_143488_().equals(target.m_7697_())) {
      throw NativeLostCitiesFailureState.INSTANCE.fail(
          server, "Exterior halo has no canonical atlas readback/write capability", null);
    }
    throw NativeLostCitiesFailureState.INSTANCE.fail(
        server, "Exterior halo escaped its exact WorldGenRegion center", null);
  }
}
