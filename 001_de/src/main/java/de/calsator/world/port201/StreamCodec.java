/*
 * Pairs a decoder and an encoder over one buffer type; PayloadRegistrar calls decode and encode on
 * each payload's codec. ofMember adapts an instance writer and a reader, and unit makes a constant
 * that takes no bytes.
 */
package de.calsator.world.port201;

import java.util.Objects;

/**
 * Network codec of the newer API ({@code StreamCodec}): writes a value to a buffer of type
 * {@code B} and reads it back in the same order.
 */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /** A codec from an instance writer ({@code value.write(buffer)}) and a static reader. */
    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        // Null parts are refused when the codec is built, not at first use.
        Objects.requireNonNull(encoder, "encoder");
        Objects.requireNonNull(decoder, "decoder");
        // Adapts the argument order: StreamMemberEncoder takes the value first, while
        // StreamCodec.encode takes the buffer first.
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(value, buffer);
            }
        };
    }

    /**
     * A codec that writes nothing and always decodes to {@code instance}; encoding any other value
     * is refused.
     */
    static <B, V> StreamCodec<B, V> unit(V instance) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return instance;
            }

            @Override
            public void encode(B buffer, V value) {
                // Objects.equals also lets a null value through when the instance is null. For
                // example, unit(PING) writes no bytes when encoding PING, and decoding returns
                // PING without reading anything.
                if (!Objects.equals(value, instance)) {
                    throw new IllegalStateException("Can't encode '" + value + "', expected '" + instance + "'");
                }
            }
        };
    }

    /** Reads a value from the buffer. */
    @FunctionalInterface
    interface StreamDecoder<B, V> {
        V decode(B buffer);
    }

    /** Writes the value (the receiver) into the buffer. */
    @FunctionalInterface
    interface StreamMemberEncoder<B, V> {
        void encode(V value, B buffer);
    }
}
