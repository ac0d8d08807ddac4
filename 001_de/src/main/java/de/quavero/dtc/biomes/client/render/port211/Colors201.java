package de.quavero.dtc.biomes.client.render.port211;

public final class Colors201 {
    private Colors201() {
    }

    // Swaps the red and blue channels, keeping alpha and green.
    public static int fromArgb32(final int argb) {
        // Example: 0x11223344 becomes 0x11443322.
        return argb & -16711936 | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16;
    }
}
