/*
 * Paints a themed button plate for the trader screen in one static call. draw picks border and
 * gradient colours from the enabled, selected and hovered flags, in that priority, and otherwise
 * from the Role, then picks the corner depths for that role and hands everything to
 * drawAngledPlate. drawAngledPlate builds the chamfered outline row by row, with a vertical
 * gradient from lerpArgb. Most roles then get a textured surface from TraderUiTheme, and each
 * plate that passes the size check ends with a state accent, a top highlight when enabled and a
 * bottom shadow. Nothing is kept between calls.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Role-specific control skin: trading, progression, primary and danger controls
 * get distinct material cues.
 */
final class TraderControlSkin {
    /**
     * Border colour for each state; draw takes the first that applies in the order disabled,
     * selected, hovered, normal.
     */
    private static final int BORDER = 0xFF716C64;
    private static final int BORDER_HOVERED = 0xFF968E7E;
    private static final int BORDER_SELECTED = 0xFFD4CAB6;
    private static final int BORDER_DISABLED = 0xFF4A4741;
    /**
     * Gradient end-points: the TOP colour belongs to row 0 and the BOTTOM colour to the last row,
     * with lerpArgb filling in between; the HOVER, SELECTED and DISABLED pairs override the
     * per-role pairs.
     */
    private static final int NORMAL_TOP = 0xFF2B2926;
    private static final int NORMAL_BOTTOM = 0xFF131210;
    private static final int TAB_TOP = 0xFF34322E;
    private static final int TAB_BOTTOM = 0xFF161513;
    private static final int FILTER_TOP = 0xFF242320;
    private static final int FILTER_BOTTOM = 0xFF100F0E;
    private static final int ACTION_TOP = 0xFF34322E;
    private static final int ACTION_BOTTOM = 0xFF1E1D1B;
    private static final int PRIMARY_TOP = 0xFF423F3A;
    private static final int PRIMARY_BOTTOM = 0xFF242320;
    private static final int PROGRESSION_TOP = 0xFF242320;
    private static final int PROGRESSION_BOTTOM = 0xFF100F0E;
    private static final int HOVER_TOP = 0xFF423F3A;
    private static final int HOVER_BOTTOM = 0xFF2B2926;
    private static final int SELECTED_TOP = 0xFF4A4741;
    private static final int SELECTED_BOTTOM = 0xFF2F2D2A;
    private static final int DANGER_TOP = 0xFF4D2E27;
    private static final int DANGER_BOTTOM = 0xFF2A1D19;
    private static final int DISABLED_TOP = 0xFF1E1D1B;
    private static final int DISABLED_BOTTOM = 0xFF0D0C0B;
    /**
     * Colours drawn after the plate; SIGNAL and SIGNAL_BRIGHT are the accent for non-danger roles,
     * and DANGER_SIGNAL is used for DANGER in every state.
     */
    private static final int EDGE_LIGHT = 0x80716C64;
    private static final int EDGE_SHADOW = 0xD00D0C0B;
    private static final int SIGNAL = 0xFF968E7E;
    private static final int SIGNAL_BRIGHT = 0xFFD4CAB6;
    private static final int DANGER_SIGNAL = 0xFFBA5442;

    /**
     * The role picks the idle gradient, the two corner depths, whether the material surface is
     * drawn and whether an idle bottom accent appears.
     */
    enum Role {
        TRADE_TAB,
        PROGRESSION_TAB,
        FILTER,
        PRIMARY_ACTION,
        ACTION,
        PAGER,
        DANGER
    }

    private TraderControlSkin() {
    }

    static void draw(GuiGraphics graphics, int x, int y, int width, int height, Role role,
                     boolean hovered, boolean selected, boolean enabled) {
        // Plates under 7 pixels in either direction draw nothing at all, not even the shadow.
        if (width < 7 || height < 7) {
            return;
        }
        int border = !enabled ? BORDER_DISABLED : selected ? BORDER_SELECTED
                : hovered ? BORDER_HOVERED : BORDER;
        // These switch expressions have no default, so a new Role needs a case here, in
        // fillBottom, topCut and bottomCut, or compilation fails.
        int fillTop = !enabled ? DISABLED_TOP : selected ? SELECTED_TOP : hovered ? HOVER_TOP : switch (role) {
            case TRADE_TAB -> TAB_TOP;
            case PROGRESSION_TAB -> PROGRESSION_TOP;
            case FILTER -> FILTER_TOP;
            case PRIMARY_ACTION -> PRIMARY_TOP;
            case ACTION -> ACTION_TOP;
            case DANGER -> DANGER_TOP;
            case PAGER -> NORMAL_TOP;
        };
        int fillBottom = !enabled ? DISABLED_BOTTOM : selected ? SELECTED_BOTTOM : hovered ? HOVER_BOTTOM : switch (role) {
            case TRADE_TAB -> TAB_BOTTOM;
            case PROGRESSION_TAB -> PROGRESSION_BOTTOM;
            case FILTER -> FILTER_BOTTOM;
            case PRIMARY_ACTION -> PRIMARY_BOTTOM;
            case ACTION -> ACTION_BOTTOM;
            case DANGER -> DANGER_BOTTOM;
            case PAGER -> NORMAL_BOTTOM;
        };
        // drawAngledPlate applies topCut to the left end of both the first and last rows and
        // bottomCut to the right end, so these are the depths of the left and right diagonal
        // corners; PAGER uses at most half the height, so at height 7 both sides cut 3 and reach
        // full width at row 3.
        int topCut = switch (role) {
            case TRADE_TAB -> 2;
            case PROGRESSION_TAB -> 5;
            case PRIMARY_ACTION -> 2;
            case DANGER -> 2;
            case FILTER -> 4;
            case ACTION -> 4;
            case PAGER -> Math.min(6, height / 2);
        };
        int bottomCut = switch (role) {
            case TRADE_TAB -> 5;
            case PROGRESSION_TAB -> 2;
            case PRIMARY_ACTION -> 7;
            case DANGER -> 5;
            case FILTER -> 4;
            case ACTION -> 2;
            case PAGER -> Math.min(6, height / 2);
        };
        drawAngledPlate(graphics, x, y, width, height, topCut, bottomCut, border, fillTop, fillBottom);
        if (role != Role.FILTER && role != Role.PAGER) {
            // The surface sits 5 px in from the left and 3 px in from the top and bottom, and its
            // width also drops by both cut depths: for a 60 px PRIMARY_ACTION that is 60 - 2 - 7 -
            // 8 = 43. The last argument is 44 when selected or hovered, 78 for an idle primary
            // action and 58 otherwise.
            TraderUiTheme.drawMaterialSurface(graphics, x + 5, y + 3, width - topCut - bottomCut - 8, height - 6,
                    selected ? 44 : hovered ? 44 : role == Role.PRIMARY_ACTION ? 78 : 58);
        }

        // DANGER keeps its own accent even when selected; the other roles brighten their accent
        // only when selected.
        int edge = role == Role.DANGER ? DANGER_SIGNAL : selected ? SIGNAL_BRIGHT : SIGNAL;
        // Only one accent is drawn. A selected control gets a band along its bottom edge, and this
        // branch ignores enabled. A hovered, enabled control gets a narrow vertical band at the
        // left. An idle, enabled ACTION or PRIMARY_ACTION gets a fixed translucent bottom line.
        if (selected) {
            graphics.m_280509_(x + 4, y + height - 3, x + width - 4, y + height - 1, edge);
        } else if (hovered && enabled) {
            graphics.m_280509_(x + 3, y + 3, x + 5, y + height - 3, edge);
        } else if ((role == Role.ACTION || role == Role.PRIMARY_ACTION) && enabled) {
            graphics.m_280509_(x + 3, y + height - 2, x + width - 3, y + height - 1, 0x80968E7E);
        }
        if (enabled) {
            graphics.m_280509_(x + 4, y + 2, x + width - 4, y + 3, EDGE_LIGHT);
        }
        // Drawn last and in every state, so it lies over the lower row of the selected band, which
        // spans y + height - 3 to y + height - 1.
        graphics.m_280509_(x + 4, y + height - 2, x + width - 4, y + height - 1, EDGE_SHADOW);
    }

    private static void drawAngledPlate(GuiGraphics graphics, int x, int y, int width, int height,
                                        int topCut, int bottomCut, int border, int fillTop, int fillBottom) {
        // Dividing by height - 1 maps row 0 to fillTop and the last row to fillBottom; the max
        // keeps a height of 1 from dividing by zero.
        int denominator = Math.max(1, height - 1);
        for (int row = 0; row < height; row++) {
            // cut is the row's distance from the nearer top or bottom row, so each side's inset
            // shrinks by one per row and forms 45-degree corners. With topCut 5 the left inset
            // runs 5, 4, 3, 2, 1, 0 over rows 0 to 5 and mirrors that over the last six rows.
            int cut = Math.min(row, height - 1 - row);
            int left = Math.max(0, topCut - cut);
            int right = Math.max(0, bottomCut - cut);
            int startX = x + left;
            int endX = x + width - right;
            // Rows where the two insets meet or cross are skipped instead of being drawn with a
            // negative span.
            if (endX <= startX) {
                continue;
            }
            // Each row is laid down in the border colour first, and the gradient drawn after it
            // leaves one pixel at each end, which forms the outline. The first and last rows, and
            // rows 2 px wide or less, stay solid border.
            graphics.m_280509_(startX, y + row, endX, y + row + 1, border);
            if (row > 0 && row + 1 < height && endX - startX > 2) {
                graphics.m_280509_(startX + 1, y + row, endX - 1, y + row + 1,
                        lerpArgb(fillTop, fillBottom, row, denominator));
            }
        }
    }

    private static int lerpArgb(int top, int bottom, int value, int denominator) {
        // Each channel is interpolated on its own with integer division, which truncates toward
        // zero. A channel going from 43 to 19 at row 5 of 19 gives 43 + (-24 * 5) / 19 = 43 - 6 =
        // 37.
        int alpha = channel(top, 24) + (channel(bottom, 24) - channel(top, 24)) * value / denominator;
        int red = channel(top, 16) + (channel(bottom, 16) - channel(top, 16)) * value / denominator;
        int green = channel(top, 8) + (channel(bottom, 8) - channel(top, 8)) * value / denominator;
        int blue = channel(top, 0) + (channel(bottom, 0) - channel(top, 0)) * value / denominator;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int channel(int color, int shift) {
        // The unsigned shift keeps the alpha byte from sign-extending, so each channel comes out
        // as 0 to 255.
        return color >>> shift & 0xFF;
    }
}
