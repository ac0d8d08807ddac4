/*
 * Holds shared stream codecs. COMPONENT adapts the buffer's own write and read calls through
 * StreamCodec.ofMember, so it fits any payload codec over RegistryFriendlyByteBuf.
 */
package de.calsator.world.port201;

import net.minecraft.network.chat.Component;

/** Stream codecs of Minecraft types the newer API offers ({@code ComponentSerialization.STREAM_CODEC}). */
public final class McStreamCodecs {
    private McStreamCodecs() {
    }

    /** A chat component in the buffer's JSON component form. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> COMPONENT = StreamCodec.ofMember(
            (component, buffer) -> buffer.m_130083_(component),
            buffer -> buffer.m_130238_());
}
