// Stand-in for com.mojang.serialization.RecordBuilder (outside code that cannot be had here): collects the fields of a map being encoded.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    RecordBuilder<T> setLifecycle(Lifecycle lifecycle);

    RecordBuilder<T> mapError(UnaryOperator<String> onError);

    DataResult<T> build(T prefix);

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(String key, E value, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), value));
    }

    /** Collects entries in order, then merges them into the prefix map. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private DataResult<Boolean> status = DataResult.success(true, Lifecycle.stable());

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            status = status.apply2((s, v) -> s, value);
            value.resultOrPartial().ifPresent(v -> entries.add(Pair.of(key, v)));
            return this;
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            status = status.apply2((s, k) -> s, key).apply2((s, v) -> s, value);
            if (key.resultOrPartial().isPresent() && value.resultOrPartial().isPresent()) {
                entries.add(Pair.of(key.resultOrPartial().get(), value.resultOrPartial().get()));
            }
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            status = status.apply2((s, r) -> s, result.map(r -> (Object) r));
            return this;
        }

        @Override
        public RecordBuilder<T> setLifecycle(Lifecycle lifecycle) {
            status = status.setLifecycle(lifecycle);
            return this;
        }

        @Override
        public RecordBuilder<T> mapError(UnaryOperator<String> onError) {
            status = status.mapError(onError);
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // The collected entries stay after building, so building twice merges them twice,
            // whereas the library's builder starts over empty after each build.
            T start = prefix == null || prefix.equals(ops.empty()) ? ops.emptyMap() : prefix;
            DataResult<T> merged = DataResult.success(start);
            for (Pair<T, T> entry : entries) {
                merged = merged.flatMap(m -> ops.mergeToMap(m, entry.getFirst(), entry.getSecond()));
            }
            return merged.flatMap(m -> status.map(s -> m)).setLifecycle(status.lifecycle());
        }
    }
}
