/*
 * Renders short strings from a fixed table of 3x5 glyphs, held in a static map that is filled once
 * when the class loads. draw upper-cases the text and looks up each character. It makes one
 * one-unit m_280509_ call per lit cell and advances a cursor by a fixed step whether or not a
 * glyph exists. width counts characters with that same step.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.gui.GuiGraphics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A 3x5 pixel font for tiny HUD labels (tiers, distances). Letters are drawn upper-case; glyphs
 * are one pixel apart, so a glyph advances 4 pixels. Characters without a glyph draw as a gap.
 */
public final class DtcTinyFont {
    static final int GLYPH_WIDTH = 3;
    static final int GLYPH_HEIGHT = 5;
    private static final int ADVANCE = GLYPH_WIDTH + 1;
    /**
     * Keyed by upper-case character only; draw upper-cases the text before the lookup, so
     * lower-case letters need no entries.
     */
    private static final Map<Character, String[]> GLYPHS = new HashMap<>();

    static {
        // Each glyph is five rows of three characters, top row first, with '#' lit. glyph does not
        // check these sizes, and draw reads exactly five rows of three columns.
        glyph('0', "###", "#.#", "#.#", "#.#", "###");
        glyph('1', ".#.", "##.", ".#.", ".#.", "###");
        glyph('2', "###", "..#", "###", "#..", "###");
        glyph('3', "###", "..#", ".##", "..#", "###");
        glyph('4', "#.#", "#.#", "###", "..#", "..#");
        glyph('5', "###", "#..", "###", "..#", "###");
        glyph('6', "###", "#..", "###", "#.#", "###");
        glyph('7', "###", "..#", ".#.", ".#.", ".#.");
        glyph('8', "###", "#.#", "###", "#.#", "###");
        glyph('9', "###", "#.#", "###", "..#", "###");
        glyph('A', ".#.", "#.#", "###", "#.#", "#.#");
        glyph('B', "##.", "#.#", "##.", "#.#", "##.");
        glyph('C', ".##", "#..", "#..", "#..", ".##");
        glyph('D', "##.", "#.#", "#.#", "#.#", "##.");
        glyph('E', "###", "#..", "##.", "#..", "###");
        glyph('F', "###", "#..", "##.", "#..", "#..");
        glyph('G', ".##", "#..", "#.#", "#.#", ".##");
        glyph('H', "#.#", "#.#", "###", "#.#", "#.#");
        glyph('I', "###", ".#.", ".#.", ".#.", "###");
        glyph('J', "..#", "..#", "..#", "#.#", ".#.");
        glyph('K', "#.#", "#.#", "##.", "#.#", "#.#");
        glyph('L', "#..", "#..", "#..", "#..", "###");
        glyph('M', "#.#", "###", "###", "#.#", "#.#");
        glyph('N', "##.", "#.#", "#.#", "#.#", "#.#");
        glyph('O', ".#.", "#.#", "#.#", "#.#", ".#.");
        glyph('P', "##.", "#.#", "##.", "#..", "#..");
        glyph('Q', ".#.", "#.#", "#.#", "##.", ".##");
        glyph('R', "##.", "#.#", "##.", "#.#", "#.#");
        glyph('S', ".##", "#..", ".#.", "..#", "##.");
        glyph('T', "###", ".#.", ".#.", ".#.", ".#.");
        glyph('U', "#.#", "#.#", "#.#", "#.#", "###");
        glyph('V', "#.#", "#.#", "#.#", "#.#", ".#.");
        glyph('W', "#.#", "#.#", "###", "###", "#.#");
        glyph('X', "#.#", "#.#", ".#.", "#.#", "#.#");
        glyph('Y', "#.#", "#.#", ".#.", ".#.", ".#.");
        glyph('Z', "###", "..#", ".#.", "#..", "###");
        glyph('.', "...", "...", "...", "...", ".#.");
        glyph(',', "...", "...", "...", ".#.", "#..");
        glyph(':', "...", ".#.", "...", ".#.", "...");
        glyph('-', "...", "...", "###", "...", "...");
        glyph('+', "...", ".#.", "###", ".#.", "...");
        glyph('/', "..#", "..#", ".#.", "#..", "#..");
        glyph('%', "#.#", "..#", ".#.", "#..", "#.#");
        glyph('$', ".##", "##.", ".#.", ".##", "##.");
        glyph('!', ".#.", ".#.", ".#.", "...", ".#.");
        glyph('?', "##.", "..#", ".#.", "...", ".#.");
        glyph('(', ".#.", "#..", "#..", "#..", ".#.");
        glyph(')', ".#.", "..#", "..#", "..#", ".#.");
        glyph('[', "##.", "#..", "#..", "#..", "##.");
        glyph(']', ".##", "..#", "..#", "..#", ".##");
    }

    private DtcTinyFont() {}

    private static void glyph(char character, String... rows) {
        // A later call for the same character replaces the earlier rows.
        GLYPHS.put(character, rows);
    }

    /** Pixel width of the text: 4 per character, without the trailing gap. */
    public static int width(String text) {
        if (text == null || text.isEmpty()) return 0;
        // Every character costs a full advance, including spaces and characters with no glyph, so
        // "12" measures 2*4-1 = 7.
        return text.length() * ADVANCE - 1;
    }

    /** Draws the text with its top-left corner at x, y. */
    public static void draw(GuiGraphics graphics, String text, int x, int y, int color) {
        if (text == null) return;
        // Locale.ROOT keeps upper-casing independent of the default locale, so 'i' maps to the 'I'
        // glyph.
        String upper = text.toUpperCase(Locale.ROOT);
        int cursor = x;
        for (int index = 0; index < upper.length(); index++) {
            // A character without a glyph, such as a space, draws nothing but still advances the
            // cursor.
            String[] rows = GLYPHS.get(upper.charAt(index));
            if (rows != null) {
                for (int row = 0; row < GLYPH_HEIGHT; row++) {
                    for (int column = 0; column < GLYPH_WIDTH; column++) {
                        if (rows[row].charAt(column) == '#') {
                            // Each lit cell is a one-unit square with no scaling. For example,
                            // column 2 of the second glyph starts at x + 4 + 2 = x + 6.
                            graphics.m_280509_(cursor + column, y + row, cursor + column + 1, y + row + 1, color);
                        }
                    }
                }
            }
            // The advance sits outside the null check, so glyph positions match the fixed step
            // that width() uses.
            cursor += ADVANCE;
        }
    }
}
