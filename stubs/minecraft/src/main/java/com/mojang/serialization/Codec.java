// Stand-in for com.mojang.serialization.Codec (outside code that cannot be had here): a two-way translation between a value and any data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.datafixers.util.Unit;
import com.mojang.serialization.codecs.PrimitiveCodec;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    // ---- primitives ----

    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    PrimitiveCodec<Byte> BYTE = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Byte value) {
            return ops.createByte(value);
        }

        @Override
        public String toString() {
            return "Byte";
        }
    };

    PrimitiveCodec<Short> SHORT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Short> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::shortValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Short value) {
            return ops.createShort(value);
        }

        @Override
        public String toString() {
            return "Short";
        }
    };

    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }

        @Override
        public String toString() {
            return "Int";
        }
    };

    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }

        @Override
        public String toString() {
            return "Long";
        }
    };

    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }

        @Override
        public String toString() {
            return "Float";
        }
    };

    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }

        @Override
        public String toString() {
            return "Double";
        }
    };

    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    PrimitiveCodec<ByteBuffer> BYTE_BUFFER = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<ByteBuffer> read(DynamicOps<T> ops, T input) {
            return ops.getByteBuffer(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, ByteBuffer value) {
            return ops.createByteList(value);
        }

        @Override
        public String toString() {
            return "ByteBuffer";
        }
    };

    PrimitiveCodec<IntStream> INT_STREAM = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<IntStream> read(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, IntStream value) {
            return ops.createIntList(value);
        }

        @Override
        public String toString() {
            return "IntStream";
        }
    };

    PrimitiveCodec<LongStream> LONG_STREAM = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<LongStream> read(DynamicOps<T> ops, T input) {
            return ops.getLongStream(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, LongStream value) {
            return ops.createLongList(value);
        }

        @Override
        public String toString() {
            return "LongStream";
        }
    };

    MapCodec<Unit> EMPTY = MapCodec.unit(Unit.INSTANCE);

    /** Any value, kept as it is together with its ops. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            if (input.getValue() == input.getOps().empty()) return DataResult.success(prefix, Lifecycle.experimental());
            T value = input.convert(ops).getValue();
            if (prefix == null || prefix.equals(ops.empty())) return DataResult.success(value, Lifecycle.experimental());
            // Only a value that reads as a map is merged into a non-empty prefix here.
            // DataFixerUpper also merges a value that reads as a list into the prefix as a list,
            // and returns an error saying it cannot merge when the value is neither.
            return ops.getMap(value).flatMap(map -> ops.mergeToMap(prefix, map));
        }

        @Override
        public String toString() {
            return "passthrough";
        }
    };

    // ---- building codecs ----

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return of(encoder, decoder, "Codec[" + encoder + " " + decoder + "]");
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder, String name) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static <E> Codec<List<E>> list(Codec<E> elementCodec) {
        return new ListCodec<>(elementCodec);
    }

    static <F, S> Codec<Pair<F, S>> pair(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Pair<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                return first.decode(ops, input).flatMap(p1 ->
                        second.decode(ops, p1.getSecond()).map(p2 -> Pair.of(Pair.of(p1.getFirst(), p2.getFirst()), p2.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(Pair<F, S> input, DynamicOps<T> ops, T prefix) {
                return second.encode(input.getSecond(), ops, prefix).flatMap(f -> first.encode(input.getFirst(), ops, f));
            }

            @Override
            public String toString() {
                return "PairCodec[" + first + ", " + second + "]";
            }
        };
    }

    /** Tries the first codec, then the second. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> left = first.decode(ops, input).map(p -> p.mapFirst(Either::left));
                if (left.isSuccess()) return left;
                DataResult<Pair<Either<F, S>, T>> right = second.decode(ops, input).map(p -> p.mapFirst(Either::right));
                if (right.isSuccess()) return right;
                return left.apply2((l, r) -> r, right);
            }

            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
            }

            @Override
            public String toString() {
                return "EitherCodec[" + first + ", " + second + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> decodeMap(keyCodec, elementCodec, ops, map)).map(m -> Pair.of(m, input));
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                return encodeMap(keyCodec, elementCodec, input, ops, ops.mapBuilder()).build(prefix);
            }

            @Override
            public String toString() {
                return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    static <K, V> MapCodec<Map<K, V>> simpleMap(Codec<K> keyCodec, Codec<V> elementCodec, Keyable keys) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return keys.keys(ops);
            }

            @Override
            public <T> DataResult<Map<K, V>> decode(DynamicOps<T> ops, MapLike<T> input) {
                return decodeMap(keyCodec, elementCodec, ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(Map<K, V> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return encodeMap(keyCodec, elementCodec, input, ops, prefix);
            }
        };
    }

    private static <K, V, T> DataResult<Map<K, V>> decodeMap(Codec<K> keyCodec, Codec<V> elementCodec, DynamicOps<T> ops, MapLike<T> input) {
        Map<K, V> read = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        input.entries().forEach(entry -> {
            DataResult<K> k = keyCodec.parse(ops, entry.getFirst());
            DataResult<V> v = elementCodec.parse(ops, entry.getSecond());
            DataResult<Pair<K, V>> both = k.apply2(Pair::of, v);
            both.error().ifPresent(e -> errors.add(e.message()));
            both.resultOrPartial().ifPresent(p -> read.put(p.getFirst(), p.getSecond()));
        });
        if (errors.isEmpty()) return DataResult.success(read);
        return DataResult.error(() -> String.join("; ", errors), read);
    }

    private static <K, V, T> RecordBuilder<T> encodeMap(Codec<K> keyCodec, Codec<V> elementCodec, Map<K, V> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
        for (Map.Entry<K, V> entry : input.entrySet()) {
            prefix.add(keyCodec.encodeStart(ops, entry.getKey()), elementCodec.encodeStart(ops, entry.getValue()));
        }
        return prefix;
    }

    static Codec<Integer> intRange(int minInclusive, int maxInclusive) {
        Function<Integer, DataResult<Integer>> check = checkRange(minInclusive, maxInclusive);
        return INT.flatXmap(check, check);
    }

    static Codec<Float> floatRange(float minInclusive, float maxInclusive) {
        Function<Float, DataResult<Float>> check = checkRange(minInclusive, maxInclusive);
        return FLOAT.flatXmap(check, check);
    }

    static Codec<Double> doubleRange(double minInclusive, double maxInclusive) {
        Function<Double, DataResult<Double>> check = checkRange(minInclusive, maxInclusive);
        return DOUBLE.flatXmap(check, check);
    }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N minInclusive, N maxInclusive) {
        return value -> value.compareTo(minInclusive) >= 0 && value.compareTo(maxInclusive) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + minInclusive + ":" + maxInclusive + "]", value);
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> get() {
                if (codec == null) codec = delegate.get();
                return codec;
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return get().decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return get().encode(input, ops, prefix);
            }
        };
    }

    // ---- derived codecs ----

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> sizeLimitedListOf(int maxSize) {
        return listOf().flatXmap(
                list -> list.size() <= maxSize ? DataResult.success(list) : DataResult.error(() -> "List is too long: " + list.size() + ", expected range [0-" + maxSize + "]"),
                list -> list.size() <= maxSize ? DataResult.success(list) : DataResult.error(() -> "List is too long: " + list.size() + ", expected range [0-" + maxSize + "]"));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(new Encoder<S>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }
        }, new Decoder<S>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond()));
            }
        }, this + "[xmapped]");
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return of(new Encoder<S>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).<A>map(a -> a).flatMap(a -> self.encode(a, ops, prefix));
            }
        }, new Decoder<S>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).<Pair<S, T>>map(s -> Pair.of(s, p.getSecond())));
            }
        }, this + "[flatXmapped]");
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue, Lifecycle lifecycleOfDefault) {
        // This stub ignores lifecycleOfDefault. In DataFixerUpper, this argument is the lifecycle
        // given to a decode result that falls back to defaultValue.
        return optionalFieldOf(name, defaultValue);
    }

    default Codec<A> orElse(A value) {
        return orElseGet(() -> value);
    }

    default Codec<A> orElse(Consumer<String> onError, A value) {
        return orElseGet(onError, () -> value);
    }

    default Codec<A> orElseGet(Supplier<? extends A> value) {
        return orElseGet(message -> { }, value);
    }

    default Codec<A> orElseGet(Consumer<String> onError, Supplier<? extends A> value) {
        Codec<A> self = this;
        // This stub only wraps decoding, so onError never hears of encode failures. In
        // DataFixerUpper, encode errors are also passed to onError and are left in the result
        // unchanged.
        return of(self, new Decoder<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> result = self.decode(ops, input);
                if (result.isSuccess()) return result;
                onError.accept(result.error().get().message());
                return DataResult.success(Pair.of(value.get(), input));
            }
        }, this + "[orElse]");
    }

    default Codec<A> promotePartial(Consumer<String> onError) {
        Codec<A> self = this;
        return of(self, new Decoder<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).promotePartial(onError);
            }
        }, this + "[promotePartial]");
    }

    default Codec<A> withLifecycle(Lifecycle lifecycle) {
        Codec<A> self = this;
        return of(new Encoder<A>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, prefix).setLifecycle(lifecycle);
            }
        }, new Decoder<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).setLifecycle(lifecycle);
            }
        }, this.toString());
    }

    default Codec<A> stable() {
        return withLifecycle(Lifecycle.stable());
    }

    default Codec<A> deprecated(int since) {
        return withLifecycle(Lifecycle.deprecated(since));
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        return partialDispatch(typeKey, type.andThen(DataResult::success), codec.andThen(DataResult::success));
    }

    default <E> Codec<E> dispatchStable(Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        return dispatch(type, codec).stable();
    }

    default <E> Codec<E> partialDispatch(String typeKey, Function<? super E, ? extends DataResult<? extends A>> type,
                                         Function<? super A, ? extends DataResult<? extends Codec<? extends E>>> codec) {
        return partialDispatchMap(typeKey, type, codec).codec();
    }

    default <E> MapCodec<E> dispatchMap(Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        return partialDispatchMap("type", type.andThen(DataResult::success), codec.andThen(DataResult::success));
    }

    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        return partialDispatchMap(typeKey, type.andThen(DataResult::success), codec.andThen(DataResult::success));
    }

    private <E> MapCodec<E> partialDispatchMap(String typeKey, Function<? super E, ? extends DataResult<? extends A>> type,
                                        Function<? super A, ? extends DataResult<? extends Codec<? extends E>>> codec) {
        return new KeyDispatch<>(typeKey, this, type, codec);
    }

    /** A map with a type key whose value picks the codec for the rest of the map (or for its "value" entry). */
    final class KeyDispatch<K, V> extends MapCodec<V> {
        private final String typeKey;
        private final Codec<K> keyCodec;
        private final Function<? super V, ? extends DataResult<? extends K>> type;
        private final Function<? super K, ? extends DataResult<? extends Codec<? extends V>>> codec;

        KeyDispatch(String typeKey, Codec<K> keyCodec, Function<? super V, ? extends DataResult<? extends K>> type,
                    Function<? super K, ? extends DataResult<? extends Codec<? extends V>>> codec) {
            this.typeKey = typeKey;
            this.keyCodec = keyCodec;
            this.type = type;
            this.codec = codec;
        }

        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return Stream.of(ops.createString(typeKey), ops.createString("value"));
        }

        @Override
        public <T> DataResult<V> decode(DynamicOps<T> ops, MapLike<T> input) {
            T typeValue = input.get(typeKey);
            if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
            // This stub never checks ops.compressMaps(). In DataFixerUpper, when maps are
            // compressed, the payload is always read from the "value" entry, even when the chosen
            // codec is backed by a MapCodec.
            return keyCodec.parse(ops, typeValue).flatMap(k -> codec.apply(k).flatMap(c -> {
                if (c instanceof MapCodec.MapCodecCodec<? extends V> mapCodec) {
                    return mapCodec.codec().decode(ops, input).map(v -> (V) v);
                }
                T value = input.get("value");
                if (value == null) value = ops.createMap(input.entries().filter(e -> !Objects.equals(ops.getStringValue(e.getFirst()).result().orElse(null), typeKey)));
                return c.parse(ops, value).map(v -> (V) v);
            }));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> RecordBuilder<T> encode(V input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            DataResult<? extends K> key = type.apply(input);
            if (key.isError()) return prefix.withErrorsFrom(key);
            K k = key.result().get();
            DataResult<? extends Codec<? extends V>> elementCodec = codec.apply(k);
            if (elementCodec.isError()) return prefix.withErrorsFrom(elementCodec);
            Codec<V> c = (Codec<V>) elementCodec.result().get();
            // This stub also skips the compressed-map case here. With compressed ops,
            // DataFixerUpper writes the payload under "value" even for a MapCodec-backed codec,
            // instead of inlining its fields.
            prefix.add(typeKey, keyCodec.encodeStart(ops, k));
            if (c instanceof MapCodec.MapCodecCodec<V> mapCodec) {
                return mapCodec.codec().encode(input, ops, prefix);
            }
            return prefix.add("value", c.encodeStart(ops, input));
        }

        @Override
        public String toString() {
            return "KeyDispatchCodec[" + keyCodec + "]";
        }
    }

    /** A list of elements, each read and written by one codec. */
    final class ListCodec<E> implements Codec<List<E>> {
        private final Codec<E> elementCodec;

        ListCodec(Codec<E> elementCodec) {
            this.elementCodec = elementCodec;
        }

        @Override
        public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(stream -> {
                List<E> read = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                stream.forEach(element -> {
                    DataResult<E> r = elementCodec.parse(ops, element);
                    r.error().ifPresent(e -> errors.add(e.message()));
                    r.resultOrPartial().ifPresent(read::add);
                });
                // In this stub the remainder is always ops.empty(). DataFixerUpper's list codec
                // instead returns, as its remainder, a list of the input elements that failed to
                // decode.
                Pair<List<E>, T> pair = Pair.of(List.copyOf(read), ops.empty());
                if (errors.isEmpty()) return DataResult.success(pair);
                return DataResult.error(() -> String.join("; ", errors), pair);
            });
        }

        @Override
        public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
            List<T> encoded = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (E element : input) {
                DataResult<T> r = elementCodec.encodeStart(ops, element);
                r.error().ifPresent(e -> errors.add(e.message()));
                r.resultOrPartial().ifPresent(encoded::add);
            }
            DataResult<T> list = ops.mergeToList(prefix, encoded);
            if (errors.isEmpty()) return list;
            return list.flatMap(l -> DataResult.error(() -> String.join("; ", errors), l));
        }

        @Override
        public String toString() {
            return "ListCodec[" + elementCodec + "]";
        }
    }
}
