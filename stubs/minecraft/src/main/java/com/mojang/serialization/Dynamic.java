// Stand-in for com.mojang.serialization.Dynamic (outside code that cannot be had here): a value together with the ops of its data format.
package com.mojang.serialization;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public Dynamic<T> map(Function<? super T, ? extends T> function) {
        return new Dynamic<>(ops, function.apply(value));
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <U> U cast(DynamicOps<U> outOps) {
        return convert(outOps).getValue();
    }

    /**
     * Unlike the library, whose get returns an OptionalDynamic that keeps the error, this stub
     * returns a plain Optional, so a missing key or a value that is not a map gives an empty
     * Optional and the error message is lost.
     */
    public Optional<Dynamic<T>> get(String key) {
        return ops.get(value, key).result().map(v -> new Dynamic<>(ops, v));
    }

    public Dynamic<T> set(String key, Dynamic<?> entry) {
        return new Dynamic<>(ops, ops.set(value, key, entry.cast(ops)));
    }

    public Dynamic<T> remove(String key) {
        return new Dynamic<>(ops, ops.remove(value, key));
    }

    public DataResult<Number> asNumber() {
        return ops.getNumberValue(value);
    }

    public DataResult<String> asString() {
        return ops.getStringValue(value);
    }

    public int asInt(int defaultValue) {
        return asNumber().result().map(Number::intValue).orElse(defaultValue);
    }

    public long asLong(long defaultValue) {
        return asNumber().result().map(Number::longValue).orElse(defaultValue);
    }

    public String asString(String defaultValue) {
        return asString().result().orElse(defaultValue);
    }

    public Dynamic<T> createString(String text) {
        return new Dynamic<>(ops, ops.createString(text));
    }

    public Dynamic<T> createInt(int number) {
        return new Dynamic<>(ops, ops.createInt(number));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && Objects.equals(ops, d.ops) && Objects.equals(value, d.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        return ops + " " + value;
    }
}
