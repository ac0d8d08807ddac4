/*
 * Builds codecs that apply a check in both directions, so a value is validated when decoded and
 * again when encoded. A failing check comes back as a DataResult error and is not passed through.
 */
package de.quavero.dtc.biomes.client.render.port211;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.function.Function;

public final class Codecs201 {
    private Codecs201() {
    }

    /**
     * The same function serves both flatXmap directions, so if it changes its input on success,
     * both decoding and encoding change the value.
     */
    public static <A> Codec<A> validate(final Codec<A> codec, final Function<A, DataResult<A>> function) {
        return codec.flatXmap(function, function);
    }

    // List codec that rejects lists outside [minSize, maxSize] in both directions.
    public static <A> Codec<List<A>> listOf(final Codec<A> codec, final int minSize, final int maxSize) {
        // With minSize 1 and maxSize 3, an empty list fails as too short and four elements fail as
        // too long; one to three elements pass unchanged.
        final Function<List<A>, DataResult<List<A>>> function = list -> {
            if (list.size() < minSize) {
                return DataResult.error(() -> "List is too short: " + list.size() + ", expected range [" + minSize + "-" + maxSize + "]");
            } else {
                return list.size() > maxSize
                        ? DataResult.error(() -> "List is too long: " + list.size() + ", expected range [" + minSize + "-" + maxSize + "]")
                        : DataResult.success(list);
            }
        };
        return codec.listOf().flatXmap(function, function);
    }
}
