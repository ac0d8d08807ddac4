// Stand-in for net.minecraft.nbt.TagParser (outside code that cannot be had here): reads SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    public static final SimpleCommandExceptionType f_129335_ = new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("Unexpected trailing data"));
    public static final SimpleCommandExceptionType f_129336_ = new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("Expected key"));
    public static final SimpleCommandExceptionType f_129337_ = new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("Expected value"));
    public static final DynamicCommandExceptionType f_129340_ = new DynamicCommandExceptionType(type -> new com.mojang.brigadier.LiteralMessage("Invalid array type '" + type + "'"));
    public static final SimpleCommandExceptionType MIXED_LIST = new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("Can't insert mixed types into a list"));

    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** Parses a whole SNBT compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        return new TagParser(new StringReader(text)).m_129373_();
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        return m_129359_(text);
    }

    public CompoundTag m_129373_() throws CommandSyntaxException {
        CompoundTag tag = m_129371_();
        reader.skipWhitespace();
        if (reader.canRead()) throw f_129335_.createWithContext(reader);
        return tag;
    }

    /** Reads one value of any type. */
    public Tag m_129374_() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw f_129337_.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return m_129371_();
        if (c == '[') return readList();
        return readTypedValue();
    }

    private Tag readTypedValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.m_129297_(reader.readQuotedString());
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw f_129337_.createWithContext(reader);
        }
        return type(text);
    }

    private Tag type(String text) {
        try {
            if (FLOAT.matcher(text).matches()) return FloatTag.m_128566_(Float.parseFloat(text.substring(0, text.length() - 1)));
            if (BYTE.matcher(text).matches()) return ByteTag.m_128266_(Byte.parseByte(text.substring(0, text.length() - 1)));
            if (LONG.matcher(text).matches()) return LongTag.m_128882_(Long.parseLong(text.substring(0, text.length() - 1)));
            if (SHORT.matcher(text).matches()) return ShortTag.m_129258_(Short.parseShort(text.substring(0, text.length() - 1)));
            if (INT.matcher(text).matches()) return IntTag.m_128679_(Integer.parseInt(text));
            if (DOUBLE.matcher(text).matches()) return DoubleTag.m_128500_(Double.parseDouble(text.substring(0, text.length() - 1)));
            if (DOUBLE_NO_SUFFIX.matcher(text).matches()) return DoubleTag.m_128500_(Double.parseDouble(text));
            if ("true".equalsIgnoreCase(text)) return ByteTag.f_128260_;
            if ("false".equalsIgnoreCase(text)) return ByteTag.f_128259_;
        } catch (NumberFormatException ignored) {
            // out of range: read as text
        }
        return StringTag.m_129297_(text);
    }

    public CompoundTag m_129371_() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            reader.skipWhitespace();
            if (!reader.canRead()) throw f_129336_.createWithContext(reader);
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw f_129336_.createWithContext(reader);
            }
            expect(':');
            tag.m_128365_(key, m_129374_());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw f_129336_.createWithContext(reader);
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') {
            return readArray();
        }
        expect('[');
        reader.skipWhitespace();
        ListTag list = new ListTag();
        while (reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = m_129374_();
            if (!list.m_7614_(list.size(), value)) {
                reader.setCursor(start);
                throw MIXED_LIST.createWithContext(reader);
            }
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw f_129337_.createWithContext(reader);
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        char type = reader.read();
        reader.read();
        reader.skipWhitespace();
        if (!reader.canRead()) throw f_129337_.createWithContext(reader);
        List<Number> values = new ArrayList<>();
        while (reader.peek() != ']') {
            Tag value = m_129374_();
            if (!(value instanceof NumericTag n)) throw MIXED_LIST.createWithContext(reader);
            values.add(n.m_8103_());
            if (!hasElementSeparator()) break;
        }
        expect(']');
        switch (type) {
            case 'B': {
                byte[] data = new byte[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
                return new ByteArrayTag(data);
            }
            case 'I': {
                int[] data = new int[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
                return new IntArrayTag(data);
            }
            case 'L': {
                long[] data = new long[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
                return new LongArrayTag(data);
            }
            default:
                reader.setCursor(start);
                throw f_129340_.createWithContext(reader, String.valueOf(type));
        }
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
