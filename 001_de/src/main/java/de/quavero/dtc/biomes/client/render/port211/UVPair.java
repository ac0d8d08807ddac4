package de.quavero.dtc.biomes.client.render.port211;

// Packs u (high 32 bits) and v (low 32 bits) into a single long.
public final class UVPair {
    private UVPair() {
    }

    public static long pack(final float u, final float v) {
        // Masking v to 32 bits stops its sign extension from overwriting u's bits when v is
        // negative.
        return ((long) Float.floatToRawIntBits(u)) << 32 | Float.floatToRawIntBits(v) & 0xFFFFFFFFL;
    }

    public static float unpackU(final long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(final long packed) {
        // The cast keeps only the low 32 bits.
        return Float.intBitsToFloat((int) packed);
    }
}
