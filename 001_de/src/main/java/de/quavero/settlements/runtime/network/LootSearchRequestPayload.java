/*
 * Carries a data-less client request, which the server answers by calling
 * DtcSettlements.handleLootSearchRequest for the sending player.
 */
package de.quavero.settlements.runtime.network;

import de.calsator.world.port201.CustomPacketPayload;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;
import de.quavero.settlements.runtime.DtcSettlements;

public record LootSearchRequestPayload() implements CustomPacketPayload {
    public static final LootSearchRequestPayload INSTANCE = new LootSearchRequestPayload();
    public static final CustomPacketPayload.Type<LootSearchRequestPayload> TYPE = new CustomPacketPayload.Type<>(DtcSettlements.id("loot_search_request"));
    /**
     * The record has no components, so the codec built by StreamCodec.unit around the shared
     * INSTANCE has no field data to carry.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LootSearchRequestPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);
    @Override
    public Type<LootSearchRequestPayload> type() {
        return TYPE;
    }
}
