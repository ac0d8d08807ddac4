/*
 * Carries a client's purchase request to the server as four ints, which DtcRuntimeNetwork hands to
 * the open TraderMenu's buy method.
 */
package de.quavero.settlements.runtime.network;

import de.calsator.world.port201.CustomPacketPayload;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;
import de.quavero.settlements.runtime.DtcSettlements;

public record TraderBuyPayload(int containerId, int tier, int offerIndex, int quantity) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TraderBuyPayload> TYPE = new CustomPacketPayload.Type<>(DtcSettlements.id("trader_buy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TraderBuyPayload> STREAM_CODEC = StreamCodec.ofMember(TraderBuyPayload::write, TraderBuyPayload::read);
    /**
     * Reads containerId, tier, offerIndex and quantity in the same order write emits them. No
     * range check happens here, so the values arrive exactly as the client sent them.
     */
    private static TraderBuyPayload read(RegistryFriendlyByteBuf b) { return new TraderBuyPayload(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_()); }
    private void write(RegistryFriendlyByteBuf b) { b.m_130130_(this.containerId); b.m_130130_(this.tier); b.m_130130_(this.offerIndex); b.m_130130_(this.quantity); }
    @Override public Type<TraderBuyPayload> type() { return TYPE; }
}
