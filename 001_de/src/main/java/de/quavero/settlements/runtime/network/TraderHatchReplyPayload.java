/*
 * Sends the client a dimension, a hatch position and a trader name. The explicit constructor
 * serves both callers and read. It rejects null components and stores the results of m_7949_ and
 * m_6881_ rather than the arguments, and the traderName accessor also returns m_6881_ of the
 * stored value. write emits the dimension, the position and the name in the order read consumes
 * them.
 */
package de.quavero.settlements.runtime.network;

import de.calsator.world.port201.CustomPacketPayload;
import de.calsator.world.port201.McStreamCodecs;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;
import de.quavero.settlements.runtime.DtcSettlements;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record TraderHatchReplyPayload(ResourceLocation dimension,
                                       BlockPos hatchPos, Component traderName)
        implements CustomPacketPayload {
    public static final Type<TraderHatchReplyPayload> TYPE =
            new Type<>(DtcSettlements.id("trader_hatch_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TraderHatchReplyPayload>
            STREAM_CODEC = StreamCodec.ofMember(
            TraderHatchReplyPayload::write, TraderHatchReplyPayload::read);
    /**
     * A null argument throws NullPointerException naming that component, including when a decoded
     * value is null.
     */
    public TraderHatchReplyPayload(ResourceLocation dimension, BlockPos hatchPos,
                                    Component traderName) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.hatchPos = Objects.requireNonNull(hatchPos, "hatchPos").m_7949_();
        this.traderName = Objects.requireNonNull(traderName, "traderName").m_6881_();
    }

    /** Defensive component copies make the payload immune to caller-side mutation. */
    @Override public Component traderName() { return traderName.m_6881_(); }

    /**
     * The order must match write: the location, then the position, then the name through
     * McStreamCodecs.COMPONENT.
     */
    private static TraderHatchReplyPayload read(RegistryFriendlyByteBuf buffer) {
        return new TraderHatchReplyPayload(buffer.m_130281_(),
                buffer.m_130135_(), McStreamCodecs.COMPONENT.decode(buffer));
    }
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.m_130085_(dimension);
        buffer.m_130064_(hatchPos);
        McStreamCodecs.COMPONENT.encode(buffer, traderName);
    }
    @Override public Type<TraderHatchReplyPayload> type() { return TYPE; }
}
