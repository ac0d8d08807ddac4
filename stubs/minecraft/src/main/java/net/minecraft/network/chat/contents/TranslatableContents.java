// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (outside code that cannot be had here): text looked up by key in the current language, with arguments for %s.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    public static final Object[] f_237494_ = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public String getKey() {
        return key;
    }

    public String m_264577_() {
        return fallback;
    }

    public Object[] m_237523_() {
        return args;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translated pattern split into pieces: text runs and the arguments it refers to. */
    private List<FormattedText> decompose() {
        // The pattern is split again on every visit. Minecraft keeps the split parts until the
        // language changes.
        Language language = Language.m_128107_();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int nextArg = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                text.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index = -1;
            int end = -1;
            if (j < pattern.length() && pattern.charAt(j) == '$' && j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                end = j + 2;
            } else if (j == i + 1 && pattern.charAt(j) == 's') {
                index = nextArg++;
                end = j + 1;
            } else if (j == i + 1 && pattern.charAt(j) == '%') {
                text.append('%');
                i = j + 1;
                continue;
            }
            // This stub keeps any other % sequence as plain text. Minecraft rejects unsupported
            // ones such as %d and then shows the whole translated pattern unsplit.
            if (end < 0) {
                text.append(c);
                i++;
                continue;
            }
            if (text.length() > 0) {
                parts.add(FormattedText.m_130775_(text.toString()));
                text.setLength(0);
            }
            parts.add(argument(index));
            i = end;
        }
        if (text.length() > 0) parts.add(FormattedText.m_130775_(text.toString()));
        return parts;
    }

    private FormattedText argument(int index) {
        // An index outside the arguments gives empty text here. Minecraft treats it as a format
        // error and shows the whole pattern as plain text.
        if (index < 0 || index >= args.length) return FormattedText.m_130775_("");
        Object arg = args[index];
        if (arg instanceof Component component) return component;
        return FormattedText.m_130775_(arg == null ? "null" : arg.toString());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.m_5651_(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.m_7451_(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * key.hashCode() + Objects.hashCode(fallback)) + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "") + ", args=" + Arrays.toString(args) + "}";
    }
}
