// Stand-in for de.ixvenia.dtccore.client.ui.DtcUiPalette (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client.ui;

/** Colour helpers of the core's UI. */
public final class DtcUiPalette {
    private DtcUiPalette() {}

    /** The colour's RGB with the given alpha (clamped to 0 to 255). */
    public static int withAlpha(int argb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }
}
