/*
 * Derives a layout from a world seed with a 64-bit bit mixer. fromSeed fixes the origin at zero
 * and salts the seed, and topologyKey folds all four components into one mixed value.
 */
package de.quavero.dtc.biomes.worldgen;

/** Seed-derived topology parameters. */
public record DtcMacroLayout(long worldSeed, int originX, int originZ, long noiseSalt) {
    private static final long LAYOUT_SALT = 0x6a09e667f3bcc909L;
    private static final long X_GAMMA = 0x9e3779b97f4a7c15L;
    private static final long Z_GAMMA = 0xc2b2ae3d27d4eb4fL;

    public static DtcMacroLayout fromSeed(final long seed) {
        return new DtcMacroLayout(seed, 0, 0, mix64(seed ^ LAYOUT_SALT));
    }

    long topologyKey() {
        // At origin 0,0 both products are zero, so the key reduces to mix64(noiseSalt ^
        // worldSeed).
        return mix64(this.noiseSalt
                ^ this.worldSeed
                ^ ((long) this.originX * X_GAMMA)
                ^ ((long) this.originZ * Z_GAMMA));
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
