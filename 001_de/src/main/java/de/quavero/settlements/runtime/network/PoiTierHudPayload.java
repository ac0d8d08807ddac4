/*
 * Sends one POI tier value to the client HUD, written with m_130130_ and read back with m_130242_.
 */
package de.quavero.settlements.runtime.network;

import de.calsator.world.port201.CustomPacketPayload;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;
import de.quavero.settlements.runtime.DtcSettlements;

public record PoiTierHudPayload(int tier) implements CustomPacketPayload {
    public static final Type<PoiTierHudPayload> TYPE =
            new Type<>(DtcSettlements.id("poi_tier_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PoiTierHudPayload> STREAM_CODEC =
            StreamCodec.ofMember(PoiTierHudPayload::write, PoiTierHudPayload::read);

    /**
     * Every construction goes through this check, including decoding in read. A tier of 0 or 7,
     * from a caller or off the wire, throws IllegalArgumentException instead of reaching the HUD.
     */
    public PoiTierHudPayload {
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("POI HUD tier must be between 1 and 6");
        }
    }

    /**
     * Must use the read call that pairs with m_130130_ in write.
     */
    private static PoiTierHudPayload read(RegistryFriendlyByteBuf buffer) {
        return new PoiTierHudPayload(buffer.m_130242_());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.m_130130_(tier);
    }

    @Override
    public Type<PoiTierHudPayload> type() {
        return TYPE;
    }
}
