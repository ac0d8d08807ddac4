// Stand-in for com.ixnovik.survival.client.DtcSurvivalHud (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The survival HUD's pixel glyphs: 5 by 7 bitmaps, one row per int (bit 4 is the left pixel). */
public final class DtcSurvivalHud {
    private DtcSurvivalHud() {}

    /** Draws the glyph with its top left at x, y, each pixel {@code scale} wide. */
    public static void drawGlyph(GuiGraphicsExtractor graphics, int[] rows, int x, int y, int scale, int color) {
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < 5; column++) {
                if ((rows[row] >> (4 - column) & 1) == 0) continue;
                int left = x + column * scale;
                int top = y + row * scale;
                graphics.fill(left, top, left + scale, top + scale, color);
            }
        }
    }
}
