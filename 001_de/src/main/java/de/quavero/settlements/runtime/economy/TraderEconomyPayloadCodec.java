/*
 * Converts the economy's JSON payload to and from a form that fits the NBT string limit. A payload
 * whose modified UTF-8 size fits in 65,535 bytes is stored as one string, and a larger one is
 * split into a list of strings that are joined back on read.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class TraderEconomyPayloadCodec {
    private static final int MAX_NBT_STRING_BYTES = 65_535;
    private static final int CHUNK_CHARS = 16_384;

    /**
     * Decoding accepts either shape and tries the single string first; a list is concatenated in
     * order, so packing and then decoding returns the original text.
     */
    static final Codec<String> JSON = Codec
            .either(Codec.STRING, Codec.STRING.listOf())
            .xmap(
                    either -> either.map(
                            Function.identity(),
                            list -> String.join("", list)
                    ),
                    TraderEconomyPayloadCodec::pack
            );

    private TraderEconomyPayloadCodec() {
    }

    private static Either<String, List<String>> pack(String json) {
        if (fitsNbtString(json)) {
            return Either.left(json);
        }

        List<String> chunks = new ArrayList<>();
        for (int start = 0; start < json.length(); ) {
            // A chunk of 16,384 chars needs at most 49,152 bytes at three bytes per char, so each
            // chunk fits the limit.
            int end = start + Math.min(CHUNK_CHARS, json.length() - start);
            chunks.add(json.substring(start, end));
            start = end;
        }

        return Either.right(chunks);
    }

    private static boolean fitsNbtString(String value) {
        // NbtOps stores a string as modified UTF-8 with a 16-bit byte length.
        if (value.length() > MAX_NBT_STRING_BYTES) {
            // Each char needs at least one byte, so a string longer than the limit is rejected
            // without scanning it.
            return false;
        }

        // Char 0 falls outside the one-byte range and is counted as two bytes, as modified UTF-8
        // encodes it; the loop returns as soon as the running sum passes the limit.
        int bytes = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            bytes += character >= 0x0001 && character <= 0x007F
                    ? 1
                    : character <= 0x07FF ? 2 : 3;
            if (bytes > MAX_NBT_STRING_BYTES) {
                return false;
            }
        }

        return true;
    }
}
