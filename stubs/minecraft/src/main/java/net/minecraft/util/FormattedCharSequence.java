// Stand-in for net.minecraft.util.FormattedCharSequence (outside code that cannot be had here): styled text walked one code point at a time.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;
    FormattedCharSequence EMPTY = f_13691_;

    /** Feeds every code point to the sink; false if the sink stopped early. */
    boolean m_13731_(FormattedCharSink sink);

    default boolean accept(FormattedCharSink sink) {
        return m_13731_(sink);
    }

    static FormattedCharSequence m_13714_(String text, Style style) {
        return text.isEmpty() ? f_13691_ : sink -> {
            for (int i = 0; i < text.length(); ) {
                // A lone surrogate reaches the sink unchanged in this stub, unlike Minecraft,
                // which feeds U+FFFD in its place; a proper pair still arrives as one code point
                // at its first char's index.
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence forward(String text, Style style) {
        return m_13714_(text, style);
    }

    static FormattedCharSequence m_13693_(int codePoint, Style style) {
        return sink -> sink.m_6411_(0, style, codePoint);
    }

    static FormattedCharSequence m_13722_(List<FormattedCharSequence> parts) {
        if (parts.isEmpty()) return f_13691_;
        if (parts.size() == 1) return parts.get(0);
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : copy) {
                if (!part.m_13731_(sink)) return false;
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return m_13722_(parts);
    }

    static FormattedCharSequence m_13696_(FormattedCharSequence first, FormattedCharSequence second) {
        return m_13722_(List.of(first, second));
    }


    /** The plain text of a sequence. */
    static String plainText(FormattedCharSequence sequence) {
        StringBuilder builder = new StringBuilder();
        sequence.m_13731_((position, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }
}
