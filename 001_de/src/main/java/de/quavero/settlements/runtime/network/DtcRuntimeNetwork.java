/*
 * Registers the runtime's packets with a PayloadRegistrar created from "b7_settlements" and "6".
 * Two client-to-server payloads get handlers that act for the sending player. Three
 * server-to-client payloads are declared by type and codec only.
 */
package de.quavero.settlements.runtime.network;

import de.calsator.world.port201.PayloadRegistrar;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.TraderMenu;

import net.minecraft.server.level.ServerPlayer;

/** Registers every client/server runtime packet on its only permitted side. */
public final class DtcRuntimeNetwork {
    private DtcRuntimeNetwork() {
    }

    public static void register() {
        PayloadRegistrar registrar = PayloadRegistrar.create("b7_settlements", "6")
                .playToServer(LootSearchRequestPayload.TYPE, LootSearchRequestPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) {
                                DtcSettlements.handleLootSearchRequest(player);
                            }
                        }))
                .playToServer(TraderBuyPayload.TYPE, TraderBuyPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // A buy proceeds only when the sender is a ServerPlayer whose f_36096_
                            // field holds a TraderMenu. Otherwise the packet is dropped without
                            // any reply.
                            if (context.player() instanceof ServerPlayer player
                                    && player.f_36096_ instanceof TraderMenu menu) {
                                menu.buy(player, payload.containerId(), payload.tier(),
                                        payload.offerIndex(), payload.quantity());
                            }
                        }));
        // Client-bound types get no handler here, only their type and codec.
        registrar
                .playToClient(RadarSnapshotPayload.TYPE, RadarSnapshotPayload.STREAM_CODEC)
                .playToClient(PoiTierHudPayload.TYPE, PoiTierHudPayload.STREAM_CODEC)
                .playToClient(TraderHatchReplyPayload.TYPE, TraderHatchReplyPayload.STREAM_CODEC);
    }
}
