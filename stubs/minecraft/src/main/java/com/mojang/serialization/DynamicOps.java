// Stand-in for com.mojang.serialization.DynamicOps (outside code that cannot be had here): reading and building values of one data format (JSON, NBT ...).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    T createNumeric(Number i);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    DataResult<String> getStringValue(T input);

    T createString(String value);

    /** Appends one value to a list (an empty value counts as an empty list). */
    DataResult<T> mergeToList(T list, T value);

    default DataResult<T> mergeToList(T list, List<T> values) {
        // The library starts the fold from the list exactly as given; this stub first replaces a
        // null or empty list with emptyList().
        DataResult<T> result = DataResult.success(list == null || list.equals(empty()) ? emptyList() : list);
        for (T value : values) {
            result = result.flatMap(l -> mergeToList(l, value));
        }
        return result;
    }

    /** A primitive written over a prefix: only an empty prefix can take it. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (prefix != null && !prefix.equals(empty())) {
            return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        }
        return DataResult.success(value);
    }

    /** Adds one entry to a map (an empty value counts as an empty map). */
    DataResult<T> mergeToMap(T map, T key, T value);

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> entry : values.entrySet()) {
            result = result.flatMap(m -> mergeToMap(m, entry.getKey(), entry.getValue()));
        }
        return result;
    }

    default DataResult<T> mergeToMap(T map, MapLike<T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Pair<T, T> entry : (Iterable<Pair<T, T>>) values.entries()::iterator) {
            result = result.flatMap(m -> mergeToMap(m, entry.getFirst(), entry.getSecond()));
        }
        return result;
    }

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).flatMap(entries -> {
            Map<T, T> map = new java.util.LinkedHashMap<>();
            // The library builds this map with a collector that turns a duplicate key into an
            // error result; here a later entry with the same key silently overwrites the earlier
            // one.
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return DataResult.success(MapLike.forMap(map, this));
        });
    }

    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    DataResult<Stream<T>> getStream(T input);

    default DataResult<Consumer<Consumer<T>>> getList(T input) {
        return getStream(input).map(stream -> {
            // The library's consumer walks the live stream, so it can be run only once; this stub
            // collects the elements into a list first, so the consumer can be run again.
            List<T> list = stream.toList();
            return list::forEach;
        });
    }

    T createList(Stream<T> input);

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            ByteBuffer buffer = ByteBuffer.allocate(list.size());
            for (T element : list) {
                DataResult<Number> n = getNumberValue(element);
                if (n.isError()) return DataResult.error(() -> "Some elements are not bytes: " + input);
                buffer.put(n.result().get().byteValue());
            }
            buffer.flip();
            return DataResult.success(buffer);
        });
    }

    default T createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        List<T> list = new ArrayList<>();
        while (copy.hasRemaining()) list.add(createByte(copy.get()));
        return createList(list.stream());
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            int[] values = new int[list.size()];
            for (int i = 0; i < values.length; i++) {
                Optional<Number> n = getNumberValue(list.get(i)).result();
                if (n.isEmpty()) return DataResult.error(() -> "Some elements are not ints: " + input);
                values[i] = n.get().intValue();
            }
            return DataResult.success(IntStream.of(values));
        });
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            long[] values = new long[list.size()];
            for (int i = 0; i < values.length; i++) {
                Optional<Number> n = getNumberValue(list.get(i)).result();
                if (n.isEmpty()) return DataResult.error(() -> "Some elements are not longs: " + input);
                values[i] = n.get().longValue();
            }
            return DataResult.success(LongStream.of(values));
        });
    }

    default T createLongList(LongStream input) {
        return createList(input.mapToObj(this::createLong));
    }

    T remove(T input, String key);

    default boolean compressMaps() {
        return false;
    }

    default DataResult<T> get(T input, String key) {
        return getGeneric(input, createString(key));
    }

    default DataResult<T> getGeneric(T input, T key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No element " + key + " in the map " + input) : DataResult.success(value);
        });
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).resultOrPartial().orElse(input);
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(e -> convertTo(outOps, e)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElse(Stream.empty())
                .map(e -> Pair.of(convertTo(outOps, e.getFirst()), convertTo(outOps, e.getSecond()))));
    }
}
