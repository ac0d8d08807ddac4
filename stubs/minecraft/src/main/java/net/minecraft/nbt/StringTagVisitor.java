// Stand-in for net.minecraft.nbt.StringTagVisitor (outside code that cannot be had here): writes a tag as SNBT text.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class StringTagVisitor {
    private static final Pattern SIMPLE_VALUE = Pattern.compile("[A-Za-z0-9._+-]+");

    private final StringBuilder builder = new StringBuilder();

    /** The SNBT text of the tag. */
    public String m_178187_(Tag tag) {
        write(tag);
        return builder.toString();
    }

    public String visit(Tag tag) {
        return m_178187_(tag);
    }

    private void write(Tag tag) {
        if (tag instanceof StringTag s) {
            builder.append(StringTag.m_129303_(s.m_7916_()));
        } else if (tag instanceof ByteTag b) {
            builder.append(b.m_7063_()).append('b');
        } else if (tag instanceof ShortTag s) {
            builder.append(s.m_7053_()).append('s');
        } else if (tag instanceof IntTag i) {
            builder.append(i.m_7047_());
        } else if (tag instanceof LongTag l) {
            builder.append(l.m_7046_()).append('L');
        } else if (tag instanceof FloatTag f) {
            builder.append(f.m_7057_()).append('f');
        } else if (tag instanceof DoubleTag d) {
            builder.append(d.m_7061_()).append('d');
        } else if (tag instanceof ByteArrayTag a) {
            builder.append("[B;");
            byte[] data = a.m_128227_();
            for (int i = 0; i < data.length; i++) {
                if (i != 0) builder.append(',');
                builder.append(data[i]).append('B');
            }
            builder.append(']');
        } else if (tag instanceof IntArrayTag a) {
            builder.append("[I;");
            int[] data = a.m_128648_();
            for (int i = 0; i < data.length; i++) {
                if (i != 0) builder.append(',');
                builder.append(data[i]);
            }
            builder.append(']');
        } else if (tag instanceof LongArrayTag a) {
            builder.append("[L;");
            long[] data = a.m_128851_();
            for (int i = 0; i < data.length; i++) {
                if (i != 0) builder.append(',');
                builder.append(data[i]).append('L');
            }
            builder.append(']');
        } else if (tag instanceof ListTag list) {
            builder.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i != 0) builder.append(',');
                write(list.get(i));
            }
            builder.append(']');
        } else if (tag instanceof CompoundTag compound) {
            builder.append('{');
            List<String> keys = new ArrayList<>(compound.m_128431_());
            Collections.sort(keys);
            boolean first = true;
            for (String key : keys) {
                if (!first) builder.append(',');
                first = false;
                builder.append(handleEscape(key)).append(':');
                write(compound.m_128423_(key));
            }
            builder.append('}');
        } else if (tag instanceof EndTag) {
            builder.append("END");
        } else {
            builder.append(tag);
        }
    }

    protected static String handleEscape(String key) {
        return SIMPLE_VALUE.matcher(key).matches() ? key : StringTag.m_129303_(key);
    }
}
