// Stand-in for net.minecraft.util.KeyDispatchDataCodec (outside code that cannot be had here): the map codec a type-dispatched value is written with.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public record KeyDispatchDataCodec<A>(Codec<A> codec) {
    public Codec<A> f_216232_() {
        return codec;
    }

    public static <A> KeyDispatchDataCodec<A> m_216238_(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec.codec());
    }

    public static <A> KeyDispatchDataCodec<A> m_216236_(Codec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }

    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return m_216238_(codec);
    }
}
