/*
 * Draws monochrome pixel icons with one m_280509_ call per lit pixel, with corners scaled by the
 * caller's scale. Each Icon constant parses its row strings once into a boolean grid when the enum
 * is built, so a malformed icon fails as soon as the enum class loads. The centred variants
 * compute a top-left corner and delegate to draw or drawDetailed. drawDetailed draws a shadow pass
 * first and the coloured pass over it.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Pixel-art icons (8x8 by default) of the trader screen and HUD. Each lit pixel becomes a scale x scale
 * square; the detailed variants add a one-pixel dark shadow below and to the right.
 */
public final class DtcPixelIcons {
    private DtcPixelIcons() {}

    /**
     * Rows run top to bottom, with '#' for a lit pixel and any other character for an unlit one.
     * Every row must match the first row's width, and the height is simply the number of rows.
     */
    public enum Icon {
        ALL("........", ".##..##.", ".##..##.", "........", "........", ".##..##.", ".##..##.", "........"),
        ARMOR("##....##", "########", "########", ".######.", ".######.", ".######.", "..####..", "...##..."),
        BUY(".......#", "......##", ".....##.", "#...##..", "##.##...", ".###....", "..#.....", "........"),
        DIMENSION("..####..", ".#....#.", "#..##..#", "#.#..#.#", "#.#..#.#", "#..##..#", ".#....#.", "..####.."),
        DRINK("..####..", "..#..#..", ".#....#.", ".######.", ".######.", ".######.", ".######.", "..####.."),
        FOOD("...##...", "..####..", ".######.", "########", "########", ".######.", "..####..", "........"),
        FURNITURE("........", "#.......", "#.......", "#.......", "########", "########", "#......#", "#......#"),
        JOBS("..####..", "..#..#..", "########", "#......#", "#..##..#", "#......#", "#......#", "########"),
        LEFT("....#...", "...##...", "..###...", ".####...", ".####...", "..###...", "...##...", "....#..."),
        MEDICINE("........", "...##...", "...##...", ".######.", ".######.", "...##...", "...##...", "........"),
        MONEY("...#....", ".#####..", "#..#....", ".####...", "...#.#..", "...#..#.", "######..", "...#...."),
        OBJECTIVE("...##...", ".######.", ".#....#.", "##.##.##", "##.##.##", ".#....#.", ".######.", "...##..."),
        PINE("...##...", "..####..", ".######.", "...##...", "..####..", ".######.", "########", "...##..."),
        RADIATION("...##...", "..####..", "...##...", "#..##..#", "##....##", "###..###", "##....##", "........"),
        RALLY("#.......", "#####...", "######..", "#####...", "#.......", "#.......", "#.......", "#......."),
        RETURN("..#.....", ".##.....", "#######.", ".##....#", "..#....#", "......#.", "..####..", "........"),
        RIGHT("...#....", "...##...", "...###..", "...####.", "...####.", "...###..", "...##...", "...#...."),
        ROUTE("#.......", "##......", ".##.....", "..##....", "...##...", "....##..", ".....###", "......##"),
        SEARCH(".####...", "#....#..", "#....#..", "#....#..", "#....#..", ".####...", ".....##.", "......##"),
        SELL("#.......", "##......", ".##...#.", "..##.##.", "...###..", "....##..", "...####.", "........"),
        SKULL(".######.", "########", "#..##..#", "#..##..#", "########", ".######.", ".#.##.#.", ".#.##.#."),
        SMOKE("..##....", ".#..#...", "....#.#.", "...#..#.", "..#..#..", ".#..#...", ".####...", "........"),
        SNOWFLAKE("#..#..#.", ".#.#.#..", "..###...", "#######.", "..###...", ".#.#.#..", "#..#..#.", "........"),
        STOCK("########", "#......#", "#.####.#", "#......#", "########", "#......#", "#.####.#", "########"),
        SUN("#..#..#.", ".#...#..", "..###...", "###.###.", "..###...", ".#...#..", "#..#..#.", "........"),
        TIER("...##...", "..####..", ".######.", "########", "...##...", "...##...", "...##...", "...##..."),
        TOOL("....###.", "...#..#.", "....###.", "...##...", "..##....", ".##.....", "##......", "#......."),
        TRADER("...##...", "..####..", ".######.", "########", ".#....#.", ".#.##.#.", ".#.##.#.", ".######."),
        WEAPON(".......#", "......##", ".....##.", "....##..", "#..##...", ".###....", "..##....", ".#.#....");

        /**
         * Indexed [row][column], while lit takes its arguments column first.
         */
        private final boolean[][] pixels;

        Icon(String... rows) {
            // An icon needs at least one row, because the width is read from rows[0].
            int columns = rows[0].length();
            pixels = new boolean[rows.length][columns];
            for (int row = 0; row < rows.length; row++) {
                if (rows[row].length() != columns) throw new IllegalArgumentException("icon rows differ in width");
                for (int column = 0; column < columns; column++) {
                    pixels[row][column] = rows[row].charAt(column) == '#';
                }
            }
        }

        /** Width in icon pixels. */
        public int width() {
            return pixels[0].length;
        }

        /** Height in icon pixels. */
        public int height() {
            return pixels.length;
        }

        /**
         * There is no bounds check here, so callers must keep column below width() and row below
         * height(), as draw does.
         */
        boolean lit(int column, int row) {
            return pixels[row][column];
        }
    }

    /** Draws the icon with its top-left corner at x, y. */
    public static void draw(GuiGraphics graphics, Icon icon, int x, int y, int scale, int color) {
        // A scale of 0 or below is drawn as 1, so an icon is never collapsed to nothing or
        // mirrored by a negative size.
        int pixel = Math.max(1, scale);
        for (int row = 0; row < icon.height(); row++) {
            for (int column = 0; column < icon.width(); column++) {
                if (icon.lit(column, row)) {
                    // Pixel column c, row r covers x + c*pixel to x + (c+1)*pixel. At scale 2,
                    // column 3, row 1 spans x+6..x+8 and y+2..y+4.
                    int left = x + column * pixel;
                    int top = y + row * pixel;
                    graphics.m_280509_(left, top, left + pixel, top + pixel, color);
                }
            }
        }
    }

    /** Draws the icon centred on x, y. */
    public static void drawCentered(GuiGraphics graphics, Icon icon, int x, int y, int scale, int color) {
        int pixel = Math.max(1, scale);
        // Subtracts half the scaled size using integer division. An 8-wide icon at scale 3 is 24
        // wide and starts at x - 12, while a 5-wide icon at scale 1 starts at x - 2.
        draw(graphics, icon, x - icon.width() * pixel / 2, y - icon.height() * pixel / 2, scale, color);
    }

    /** Draws a one-pixel shadow in black at half the colour's alpha, then the icon. */
    public static void drawDetailed(GuiGraphics graphics, Icon icon, int x, int y, int scale, int color) {
        // An alpha byte of 0, as in a plain 0x00FF0000, is treated as opaque. The shadow keeps
        // half of that alpha with black RGB, so alpha 0xFF gives 0x7F000000.
        int alpha = (color >>> 24) == 0 ? 0xFF : color >>> 24;
        int shadow = (alpha / 2) << 24;
        // The shadow is offset by one screen unit rather than one scaled pixel, so at larger
        // scales it stays a thin edge.
        draw(graphics, icon, x + 1, y + 1, scale, shadow);
        draw(graphics, icon, x, y, scale, color);
    }

    public static void drawCenteredDetailed(GuiGraphics graphics, Icon icon, int x, int y, int scale, int color) {
        // Centres on the icon's own scaled size; the one-unit shadow is not counted, so it extends
        // just past the centred box.
        int pixel = Math.max(1, scale);
        drawDetailed(graphics, icon, x - icon.width() * pixel / 2, y - icon.height() * pixel / 2, scale, color);
    }
}
