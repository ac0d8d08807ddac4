// Stand-in for net.minecraft.network.syncher.EntityDataSerializer (outside code that cannot be had here): how one kind of synced entity value is written, read and copied.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void m_6856_(FriendlyByteBuf buffer, T value);

    T m_6709_(FriendlyByteBuf buffer);

    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    /** A copy safe to hand out; plain values are their own copy. */
    default T m_7020_(T value) {
        return value;
    }

    /** A serializer from a writer and a reader. */
    static <T> EntityDataSerializer<T> simple(Writer<T> writer, Reader<T> reader) {
        return new EntityDataSerializer<>() {
            @Override
            public void m_6856_(FriendlyByteBuf buffer, T value) {
                writer.write(buffer, value);
            }

            @Override
            public T m_6709_(FriendlyByteBuf buffer) {
                return reader.read(buffer);
            }
        };
    }

    @FunctionalInterface
    interface Writer<T> {
        void write(FriendlyByteBuf buffer, T value);
    }

    @FunctionalInterface
    interface Reader<T> {
        T read(FriendlyByteBuf buffer);
    }
}
