// Stand-in for net.minecraft.network.chat.TextColor (outside code that cannot be had here): an RGB text colour, named when it is a legacy colour.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    private TextColor(int value) {
        this(value, null);
    }

    public int m_131265_() {
        return value;
    }

    public int getValue() {
        return value;
    }

    /** The name for legacy colours, else "#RRGGBB". */
    public String m_131274_() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    public static TextColor m_131270_(ChatFormatting formatting) {
        Integer color = formatting.m_126665_();
        return color == null ? null : new TextColor(color, formatting.m_126666_());
    }

    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return m_131270_(formatting);
    }

    /**
     * In this stub, an RGB value that matches a legacy colour takes that colour's name.
     * Minecraft's factory always builds an unnamed colour, shown as #RRGGBB.
     */
    public static TextColor m_131266_(int value) {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.m_126665_() != null && f.m_126665_() == (value & 0xFFFFFF)) return m_131270_(f);
        }
        return new TextColor(value);
    }

    public static TextColor fromRgb(int value) {
        return m_131266_(value);
    }

    /** "#RRGGBB" or a legacy colour name; null if neither. */
    public static TextColor m_131268_(String text) {
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting formatting = ChatFormatting.m_126657_(text);
        return formatting == null ? null : m_131270_(formatting);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return m_131274_();
    }
}
