/*
 * Registers one server-bound sit request and handles it on the main server thread. The handler
 * acts only when the sender is a server player within reach of the block, and only when the
 * claimed hit point lies near that block. It then passes the block and the hit point to
 * LeisureActions.activate.
 */
package com.ixnovik.cities.leisure.network;

import com.ixnovik.cities.leisure.LeisureActions;

import de.calsator.world.port201.IPayloadContext;
import de.calsator.world.port201.PayloadRegistrar;
import de.calsator.world.port201.PortReach;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class LeisureNetwork {
  private LeisureNetwork() {}

  public static void register() {
    PayloadRegistrar.create("b7_cities", "leisure1")
        .playToServer(
            SitRequestPayload.TYPE,
            SitRequestPayload.STREAM_CODEC,
            LeisureNetwork::handle
        );
  }

  private static void handle(SitRequestPayload payload, IPayloadContext context) {
    // Queued work runs on the main thread, where the world may be changed.
    context.enqueueWork(() -> {
      if (!(context.player() instanceof ServerPlayer player)) return;

      Vec3 hit = new Vec3(payload.hitX(), payload.hitY(), payload.hitZ());
      // 9.0 is a squared distance, so the hit point must be within 3 blocks of the block's centre;
      // a point 4 blocks away is ignored.
      if (!PortReach.canInteractWithBlock(player, payload.pos(), 1.0D)
          || hit.m_82557_(payload.pos().m_252807_()) > 9.0D) {
        return;
      }
      LeisureActions.activate(player, payload.pos(), hit);
    });
  }
}
