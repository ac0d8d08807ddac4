// Stand-in for com.mojang.serialization.Decoder (outside code that cannot be had here): reads a value from a data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<Pair<A, T>> decode(Dynamic<T> input) {
        return decode(input.getOps(), input.getValue());
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return decode(input).map(Pair::getFirst);
    }
}
