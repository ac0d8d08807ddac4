// Stand-in for net.minecraft.ChatFormatting (outside code that cannot be had here): the legacy text colours and styles with their section-sign codes.
package net.minecraft;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Unlike the game's enum, this stub does not implement StringRepresentable. It has no
 * getSerializedName and no CODEC, so it can only be looked up through the name, id and code
 * methods below.
 */
public enum ChatFormatting {
    BLACK("BLACK", '0', 0, 0x000000),
    DARK_BLUE("DARK_BLUE", '1', 1, 0x0000AA),
    DARK_GREEN("DARK_GREEN", '2', 2, 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 3, 0x00AAAA),
    DARK_RED("DARK_RED", '4', 4, 0xAA0000),
    DARK_PURPLE("DARK_PURPLE", '5', 5, 0xAA00AA),
    GOLD("GOLD", '6', 6, 0xFFAA00),
    GRAY("GRAY", '7', 7, 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 8, 0x555555),
    BLUE("BLUE", '9', 9, 0x5555FF),
    GREEN("GREEN", 'a', 10, 0x55FF55),
    AQUA("AQUA", 'b', 11, 0x55FFFF),
    RED("RED", 'c', 12, 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 13, 0xFF55FF),
    YELLOW("YELLOW", 'e', 14, 0xFFFF55),
    WHITE("WHITE", 'f', 15, 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', true),
    BOLD("BOLD", 'l', true),
    STRIKETHROUGH("STRIKETHROUGH", 'm', true),
    UNDERLINE("UNDERLINE", 'n', true),
    ITALIC("ITALIC", 'o', true),
    RESET("RESET", 'r', -1, null);

    public static final char f_178509_ = '\u00a7';
    private static final Pattern STRIP_FORMATTING_PATTERN = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private final String name;
    private final char code;
    private final boolean isFormat;
    private final String toString;
    private final int id;
    private final Integer color;

    ChatFormatting(String name, char code, int id, Integer color) {
        this(name, code, false, id, color);
    }

    ChatFormatting(String name, char code, boolean isFormat) {
        this(name, code, isFormat, -1, null);
    }

    ChatFormatting(String name, char code, boolean isFormat, int id, Integer color) {
        this.name = name;
        this.code = code;
        this.isFormat = isFormat;
        this.id = id;
        this.color = color;
        this.toString = "\u00a7" + code;
    }

    public char m_178510_() {
        return code;
    }

    public int m_126656_() {
        return id;
    }

    public boolean m_126661_() {
        return isFormat;
    }

    public boolean isFormat() {
        return isFormat;
    }

    public boolean m_126664_() {
        return !isFormat && this != RESET;
    }

    public boolean isColor() {
        return m_126664_();
    }

    /** The RGB colour, or null for formats and RESET. */
    public Integer m_126665_() {
        return color;
    }

    public Integer getColor() {
        return color;
    }

    public String m_126666_() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return m_126666_();
    }

    @Override
    public String toString() {
        return toString;
    }

    /** The text without section-sign codes. */
    public static String m_126649_(String text) {
        return text == null ? null : STRIP_FORMATTING_PATTERN.matcher(text).replaceAll("");
    }

    public static String stripFormatting(String text) {
        return m_126649_(text);
    }

    /** The formatting of that name (case and underscores ignored), or null. */
    public static ChatFormatting m_126657_(String name) {
        if (name == null) return null;
        String wanted = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        for (ChatFormatting f : values()) {
            if (f.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").equals(wanted)) return f;
        }
        return null;
    }

    public static ChatFormatting getByName(String name) {
        return m_126657_(name);
    }

    /** The colour with that id, or RESET for a negative id, or null. */
    public static ChatFormatting m_126647_(int id) {
        if (id < 0) return RESET;
        for (ChatFormatting f : values()) {
            if (f.id == id) return f;
        }
        return null;
    }

    public static ChatFormatting m_126645_(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting f : values()) {
            if (f.code == lower) return f;
        }
        return null;
    }

    public static ChatFormatting getByCode(char code) {
        return m_126645_(code);
    }
}
