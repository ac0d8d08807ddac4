// Stand-in for net.minecraft.core.UUIDUtil (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.IntStream;

/** UUIDs as four ints (most significant first). */
public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            s -> {
                int[] a = s.toArray();
                return a.length == 4 ? DataResult.success(uuidFromIntArray(a))
                        : DataResult.error(() -> "Input is not a list of 4 ints: " + Arrays.toString(a));
            },
            u -> Arrays.stream(uuidToIntArray(u)));
    public static final Codec<UUID> f_235867_ = CODEC;
    /** Either four ints or the usual dashed string. */
    public static final Codec<UUID> AUTHLIB_CODEC = Codec.either(CODEC, Codec.STRING.comapFlatMap(s -> {
        try {
            return DataResult.success(UUID.fromString(s));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + s);
        }
    }, UUID::toString)).xmap(e -> e.map(u -> u, u -> u), com.mojang.datafixers.util.Either::left);
    public static final Codec<UUID> f_260719_ = AUTHLIB_CODEC;

    private UUIDUtil() {
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
    public static UUID m_235885_(int[] a) { return uuidFromIntArray(a); }

    public static int[] uuidToIntArray(UUID u) {
        long most = u.getMostSignificantBits(), least = u.getLeastSignificantBits();
        return new int[] { (int) (most >> 32), (int) most, (int) (least >> 32), (int) least };
    }
    public static int[] m_235881_(UUID u) { return uuidToIntArray(u); }

    public static IntStream toIntStream(UUID u) { return Arrays.stream(uuidToIntArray(u)); }
}
