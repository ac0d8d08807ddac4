// Stand-in for net.minecraft.util.StringRepresentable (outside code that cannot be had here): a value with a fixed name used in data files and block states.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Keyable;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface StringRepresentable {
    String m_7912_();

    default String getSerializedName() {
        return m_7912_();
    }

    /** A codec of the enum's values by name. */
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> m_216439_(Supplier<E[]> values) {
        return new EnumCodec<>(values.get(), Function.identity());
    }

    static Keyable m_14357_(StringRepresentable[] values) {
        return new Keyable() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Arrays.stream(values).map(StringRepresentable::m_7912_).map(ops::createString);
            }
        };
    }

    /** Reads and writes enum values by their serialized names. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Codec<E> codec;
        private final Map<String, E> byName;

        public EnumCodec(E[] values, Function<String, String> nameLookup) {
            this.byName = Arrays.stream(values).collect(Collectors.toMap(e -> nameLookup.apply(e.m_7912_()), e -> e, (a, b) -> a));
            // This stub only reads and writes names. The game's codec also accepts and writes the
            // value's ordinal when the ops are compressed.
            this.codec = Codec.STRING.comapFlatMap(name -> {
                E value = byName.get(nameLookup.apply(name));
                return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown element name: " + name);
            }, StringRepresentable::m_7912_);
        }

        @Override
        public <T> DataResult<com.mojang.datafixers.util.Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return codec.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, prefix);
        }

        public E m_216455_(String name) {
            return byName.get(name);
        }

        public E m_262792_(String name, E defaultValue) {
            E value = byName.get(name);
            return value != null ? value : defaultValue;
        }
    }
}
