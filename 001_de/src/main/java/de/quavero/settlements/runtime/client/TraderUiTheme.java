/*
 * Draws the trader screen's layered panels, slots, plates, frames and dividers from one shared
 * ARGB palette. Most methods stack the same steps: a top-to-bottom gradient, a textured overlay
 * from drawMaterialSurface, a darker inset gradient, then an outline and one-pixel light and
 * shadow lines. The order matters because each layer paints over the ones before it. Every drawing
 * method returns early for sizes too small for its insets. The public colors are also read by
 * other client classes such as TrailRadarLayer.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port211.client.GuiPort;

import net.minecraft.client.gui.GuiGraphics;

/** Shared surface drawing for the trader client screen. */
final class TraderUiTheme {
    /**
     * Colors are ARGB ints whose top byte is alpha, which is how lerpArgb and drawMaterialSurface
     * read them.
     */
    static final int SURFACE_TOP = 0xFC1E1D1B;
    static final int SURFACE_BOTTOM = 0xFC100F0E;
    static final int HEADER_TOP = 0xFF34322E;
    static final int HEADER_BOTTOM = 0xFF1E1D1B;
    static final int PANEL_TOP = 0xF0242320;
    static final int PANEL_BOTTOM = 0xF0131210;
    static final int PANEL_ALT_TOP = 0xF02B2926;
    static final int PANEL_ALT_BOTTOM = 0xF0161513;
    static final int SLOT_TOP = 0xFF242320;
    static final int SLOT_BOTTOM = 0xFF100F0E;
    static final int SLOT_DISABLED_TOP = 0xFF161513;
    static final int SLOT_DISABLED_BOTTOM = 0xFF0D0C0B;
    static final int OUTER_BORDER = 0xFF0D0C0B;
    static final int BORDER = 0xFF716C64;
    static final int PANEL_BORDER = 0xFF6C675C;
    static final int SLOT_BORDER = 0xFF716C64;
    static final int DISABLED_BORDER = 0xFF4A4741;
    static final int FOCUS = 0xFF968E7E;
    static final int FOCUS_BRIGHT = 0xFFD4CAB6;
    static final int TEXT = 0xFFE8E2D6;
    static final int MUTED = 0xFFA49E93;
    static final int DIM = 0xFF716C64;
    static final int GOOD = 0xFF8DA870;
    static final int BAD = 0xFFBA5442;
    private static final int EDGE_LIGHT = 0x80968E7E;
    private static final int EDGE_SHADOW = 0xD00D0C0B;
    private static final int ACCENT_DARK = 0xFF4A4741;
    private static final int ACCENT_SOFT = 0x80968E7E;

    private TraderUiTheme() {
    }

    static void drawSurface(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) return;
        graphics.m_280024_(x, y, x + width, y + height, SURFACE_TOP, SURFACE_BOTTOM);
        // The overlay is inset 1 px so that the outline drawn afterwards keeps a clean edge.
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, 0x60);
        // The inner gradient is inset 14 px per side, so it is drawn only when both sides exceed
        // 28 px and the rectangle stays positive.
        if (width > 28 && height > 28) {
            graphics.m_280024_(x + 14, y + 14, x + width - 14, y + height - 14, 0xB8161513, 0xD20D0C0B);
        }
        graphics.m_280637_(x, y, width, height, OUTER_BORDER);
        // The inner border and edge lines are inset up to 3 px, so they need more than 4 px in
        // each direction.
        if (width > 4 && height > 4) {
            graphics.m_280637_(x + 1, y + 1, width - 2, height - 2, BORDER);
            graphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, EDGE_LIGHT);
            graphics.m_280509_(x + 2, y + height - 3, x + width - 2, y + height - 2, EDGE_SHADOW);
        }
    }

    static void drawHeader(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) return;
        graphics.m_280024_(x, y, x + width, y + height, HEADER_TOP, HEADER_BOTTOM);
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, 0x76);
        graphics.m_280024_(x + 3, y + 3, x + width - 3, y + height - 3, 0xA82B2926, 0xC4161513);
        graphics.m_280637_(x, y, width, height, PANEL_BORDER);
        if (width > 4 && height > 4) {
            graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
            // The bottom accent is 2 px tall and sits just inside the outline.
            graphics.m_280509_(x + 1, y + height - 3, x + width - 1, y + height - 1, ACCENT_DARK);
        }
    }

    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, boolean alternate) {
        if (!drawable(width, height)) return;
        graphics.m_280024_(x, y, x + width, y + height,
                alternate ? PANEL_ALT_TOP : PANEL_TOP, alternate ? PANEL_ALT_BOTTOM : PANEL_BOTTOM);
        // Alternate panels get a stronger texture overlay (0x46 against 0x34) in addition to their
        // own gradient colors.
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, alternate ? 0x46 : 0x34);
        if (width > 20 && height > 20) {
            graphics.m_280024_(x + 4, y + 4, x + width - 4, y + height - 4,
                    alternate ? 0xAA242320 : 0xB71E1D1B,
                    alternate ? 0xCF131210 : 0xD0100F0E);
        }
        graphics.m_280637_(x, y, width, height, PANEL_BORDER);
        if (width > 4 && height > 4) {
            graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
            graphics.m_280509_(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
        }
    }

    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height, false);
    }

    static void drawSlot(GuiGraphics graphics, int x, int y, int width, int height,
                         boolean hovered, boolean selected, boolean enabled) {
        if (!drawable(width, height)) return;
        // Disabled overrides selected, which overrides hovered. For example, an enabled slot that
        // is both selected and hovered uses the header colors and the FOCUS border.
        int top = !enabled ? SLOT_DISABLED_TOP : selected ? HEADER_TOP : hovered ? 0xFF2B2926 : SLOT_TOP;
        int bottom = !enabled ? SLOT_DISABLED_BOTTOM : selected ? HEADER_BOTTOM : hovered ? SLOT_DISABLED_TOP : SLOT_BOTTOM;
        int border = !enabled ? DISABLED_BORDER : selected ? FOCUS : hovered ? FOCUS : SLOT_BORDER;
        graphics.m_280024_(x, y, x + width, y + height, top, bottom);
        graphics.m_280637_(x, y, width, height, border);
        if (width > 4 && height > 4) {
            graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, enabled ? 0x70716C64 : 0x40423F3A);
            graphics.m_280509_(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
        }
        // A selected slot gets the focus outline painted over its own border.
        if (selected) drawFocus(graphics, x, y, width, height);
    }

    static void drawFocus(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) return;
        graphics.m_280637_(x, y, width, height, FOCUS_BRIGHT);
        // The inner ring and the 3 px bright bar on the left edge are drawn only when both sides
        // exceed 5 px.
        if (width > 5 && height > 5) {
            graphics.m_280637_(x + 1, y + 1, width - 2, height - 2, FOCUS);
            graphics.m_280509_(x + 2, y + 2, x + 5, y + height - 2, FOCUS_BRIGHT);
        }
    }

    static void drawMetricPlate(GuiGraphics graphics, int x, int y, int width, int height,
                                boolean emphasized) {
        if (width < 12 || height < 8) return;
        // The plate's right end is cut in a point by up to 7 px, and by at most a third of the
        // height.
        int cut = Math.min(7, height / 3);
        int top = emphasized ? HEADER_TOP : 0xFF2B2926;
        int bottom = emphasized ? 0xFF161513 : 0xFF131210;
        int border = emphasized ? FOCUS : PANEL_BORDER;
        for (int row = 0; row < height; row++) {
            // The cut shrinks with each row's distance from the nearer of the top and bottom
            // edges. With height 15 and cut 5, rows 0 and 14 cut 5, row 2 cuts 3 and row 7 cuts 0.
            int cutAtRow = Math.max(0, cut - Math.min(row, height - 1 - row));
            int edge = x + width - cutAtRow;
            // Each row is first filled in the border color. Its interior, except on the first and
            // last rows, is then painted over, which leaves a 1 px border that follows the cut.
            graphics.m_280509_(x, y + row, edge, y + row + 1, border);
            if (row > 0 && row + 1 < height && edge > x + 2) {
                graphics.m_280509_(x + 1, y + row, edge - 1, y + row + 1,
                        lerpArgb(top, bottom, row, Math.max(1, height - 1)));
            }
        }
        // The overlay stays 3 px inside the plate and stops before the cut, and the highlight line
        // is at most 34 px long.
        drawMaterialSurface(graphics, x + 3, y + 3, width - cut - 5, height - 6,
                emphasized ? 0x4C : 0x36);
        graphics.m_280509_(x + 3, y + 2, x + Math.min(width - cut - 3, 34), y + 3,
                emphasized ? FOCUS_BRIGHT : EDGE_LIGHT);
    }

    static void drawItemShowcase(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) return;
        graphics.m_280024_(x, y, x + width, y + height, HEADER_BOTTOM, OUTER_BORDER);
        drawMaterialSurface(graphics, x + 2, y + 2, width - 4, height - 4, 0x3A);
        // The dark inner well is inset 5 px. The short FOCUS line at the top-left and the
        // ACCENT_DARK line at the bottom-right are drawn over it.
        graphics.m_280509_(x + 5, y + 5, x + width - 5, y + height - 5, 0xB80D0C0B);
        graphics.m_280637_(x, y, width, height, BORDER);
        graphics.m_280509_(x + 2, y + 2, x + 12, y + 3, FOCUS);
        graphics.m_280509_(x + width - 3, y + height - 11, x + width - 2, y + height - 2, ACCENT_DARK);
    }

    static void drawSurfaceDetail(GuiGraphics graphics, int x, int y, int width, int height) {
        if (width < 20 || height < 8) return;
        int lit = ACCENT_SOFT;
        // The light line at the top-left and the dark line at the bottom-right are each at most 24
        // px long.
        graphics.m_280509_(x + 4, y + 3, x + Math.min(width - 4, 28), y + 4, lit);
        graphics.m_280509_(x + width - Math.min(width - 4, 28), y + height - 4, x + width - 4, y + height - 3, ACCENT_DARK);
    }

    static void drawModernFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        if (width < 12 || height < 12) return;
        graphics.m_280637_(x, y, width, height, OUTER_BORDER);
        // The frame is two outlines 2 px apart, with accent lines along its top and bottom.
        graphics.m_280637_(x + 2, y + 2, width - 4, height - 4, DIM);
        graphics.m_280509_(x + 4, y + 2, x + width - 4, y + 3, ACCENT_DARK);
        graphics.m_280509_(x + 4, y + height - 3, x + width - 4, y + height - 2, EDGE_SHADOW);
    }

    static void drawDivider(GuiGraphics graphics, int x, int y, int width) {
        if (width < 2) return;
        // The divider is 2 px tall: a border-colored row over a dark row.
        graphics.m_280509_(x, y, x + width, y + 1, PANEL_BORDER);
        graphics.m_280509_(x, y + 1, x + width, y + 2, ACCENT_DARK);
    }

    /** Overlays the weathered steel texture at the given alpha when the texture is available. */
    static void drawMaterialSurface(GuiGraphics graphics, int x, int y, int width, int height, int alpha) {
        if (!drawable(width, height) || alpha <= 0 || !TraderFrontendAssets.hasWeatheredSteel()) return;

        // The atlas is treated as 1254 px square. The sampled region is three times the target
        // size, at least 64x48 and at most the whole atlas.
        final int atlasSize = 1254;
        final int uSize = Math.min(atlasSize, Math.max(64, width * 3));
        final int vSize = Math.min(atlasSize, Math.max(48, height * 3));
        // The start point comes from the target position, so panels at different positions sample
        // different patches. floorMod keeps it between 0 and atlasSize - uSize so the region stays
        // inside the atlas; for example x = 10, y = 20 gives u = 323.
        int u = Math.floorMod(193 + x * 7 + y * 3, atlasSize - uSize + 1);
        int v = Math.floorMod(467 + y * 7 + x * 2, atlasSize - vSize + 1);
        // Alpha is capped at 255 and placed in the top byte, with the color bits all set.
        int tint = (Math.min(255, alpha) << 24) | 0x00FFFFFF;
        GuiPort.blitTextured(graphics, TraderFrontendAssets.WEATHERED_STEEL,
                x, y, u, v, width, height, uSize, vSize, atlasSize, atlasSize, tint);
    }

    private static int lerpArgb(int top, int bottom, int y, int travel) {
        // Each channel is interpolated with integer division truncating toward zero. A channel
        // going from 0x20 to 0x10 at y = 1 of travel 2 gives 0x18.
        int alpha = channel(top, 24) + (channel(bottom, 24) - channel(top, 24)) * y / travel;
        int red = channel(top, 16) + (channel(bottom, 16) - channel(top, 16)) * y / travel;
        int green = channel(top, 8) + (channel(bottom, 8) - channel(top, 8)) * y / travel;
        int blue = channel(top, 0) + (channel(bottom, 0) - channel(top, 0)) * y / travel;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int channel(int color, int shift) {
        // The unsigned shift keeps the alpha channel from picking up sign bits.
        return (color >>> shift) & 0xFF;
    }

    private static boolean drawable(int width, int height) {
        return width > 0 && height > 0;
    }
}
