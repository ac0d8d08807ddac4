// Stand-in for net.minecraft.client.gui.Font (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A fixed-width font: every character is {@link #CHAR_WIDTH} pixels wide and a line is
 * {@link #lineHeight} pixels high. It measures and wraps text and records what it is asked to
 * draw in batch (text, position after the pose, colour, shadow).
 */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    public final int f_92710_ = lineHeight;

    /** One text drawn in batch, at its position after the pose matrix. */
    public record Drawn(String text, float x, float y, int color, boolean shadow, DisplayMode mode, int light) {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /** The plain characters of a String, text component or character sequence. */
    public static String plainText(Object text) {
        if (text == null) {
            return "";
        }
        if (text instanceof FormattedCharSequence sequence) {
            StringBuilder plain = new StringBuilder();
            sequence.accept((position, style, codePoint) -> {
                plain.appendCodePoint(codePoint);
                return true;
            });
            return plain.toString();
        }
        if (text instanceof FormattedText formatted) {
            return formatted.getString();
        }
        return text.toString();
    }

    /** One code point with its style. */
    private record StyledChar(int codePoint, Style style) {
    }

    private static List<StyledChar> styledChars(FormattedText text) {
        List<StyledChar> chars = new ArrayList<>();
        Language.getInstance().getVisualOrder(text).accept((position, style, codePoint) -> {
            chars.add(new StyledChar(codePoint, style));
            return true;
        });
        return chars;
    }

    private static FormattedCharSequence sequence(List<StyledChar> chars) {
        List<StyledChar> copy = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.m_6411_(i, copy.get(i).style(), copy.get(i).codePoint())) {
                    return false;
                }
            }
            return true;
        };
    }

    // Measuring

    public int width(String text) {
        // Every code point counts six pixels whatever its glyph or style, where the game adds up
        // each glyph's own advance, so widths here differ from the game's.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(plainText(text));
    }

    public int width(FormattedCharSequence text) {
        return width(plainText(text));
    }

    public int m_92895_(String text) {
        return width(text);
    }

    public int m_92852_(FormattedText text) {
        return width(text);
    }

    public int m_92724_(FormattedCharSequence text) {
        return width(text);
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int count = Math.max(0, maxWidth / CHAR_WIDTH);
        int length = text.codePointCount(0, text.length());
        return count >= length ? text : text.substring(0, text.offsetByCodePoints(0, count));
    }

    public String m_92834_(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth);
    }

    /** The longest start of the text that fits the width, with its styles. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<StyledChar> chars = styledChars(text);
        int count = Math.max(0, maxWidth / CHAR_WIDTH);
        if (count >= chars.size()) {
            return text;
        }
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style runStyle = null;
        for (StyledChar c : chars.subList(0, count)) {
            if (runStyle != null && !runStyle.equals(c.style())) {
                parts.add(FormattedText.of(run.toString(), runStyle));
                run.setLength(0);
            }
            runStyle = c.style();
            run.appendCodePoint(c.codePoint());
        }
        if (runStyle != null) {
            parts.add(FormattedText.of(run.toString(), runStyle));
        }
        return FormattedText.composite(parts);
    }

    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        return substrByWidth(text, maxWidth);
    }

    /**
     * Wraps the text into lines no wider than the width, breaking after spaces where it can and
     * inside a word where it must; line breaks in the text always start a new line.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<StyledChar> chars = styledChars(text);
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Each line takes at most maxWidth / 6 whole characters, unlike the game's wrapping by
        // measured glyph widths.
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        int start = 0;
        while (true) {
            int newline = -1;
            for (int i = start; i < chars.size() && i - start <= perLine; i++) {
                if (chars.get(i).codePoint() == '\n') {
                    newline = i;
                    break;
                }
            }
            if (newline >= 0) {
                lines.add(sequence(chars.subList(start, newline)));
                start = newline + 1;
                continue;
            }
            if (chars.size() - start <= perLine) {
                lines.add(sequence(chars.subList(start, chars.size())));
                return lines;
            }
            int cut = start + perLine;
            int space = -1;
            for (int i = cut; i > start; i--) {
                if (chars.get(i).codePoint() == ' ') {
                    space = i;
                    break;
                }
            }
            if (space > start) {
                lines.add(sequence(chars.subList(start, space)));
                start = space + 1;
            } else {
                lines.add(sequence(chars.subList(start, cut)));
                start = cut;
            }
        }
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        return split(text, maxWidth);
    }

    // Drawing in batch

    /** Records the text at its position after the matrix; returns the x after the text. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // Nothing reaches the buffers: they, the background colour and the glyph shapes are
        // ignored and the call is only recorded, where the game writes glyph quads (and a shadow
        // copy) into the buffers.
        return record(plainText(text), x, y, color, shadow, matrix, mode, packedLight);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return record(text, x, y, color, shadow, matrix, mode, packedLight);
    }

    private int record(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, DisplayMode mode,
            int packedLight) {
        Vector3f at = matrix.transformPosition(new Vector3f(x, y, 0.0F));
        drawn.add(new Drawn(text, at.x(), at.y(), color, shadow, mode, packedLight));
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text, x, y, color, shadow, matrix, buffers, mode, backgroundColor, packedLight);
    }
}
