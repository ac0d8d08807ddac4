// Stand-in for net.minecraft.nbt.TagType (outside code that cannot be had here): reads the payload of one NBT type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public interface TagType<T extends Tag> {
    /** Reads a payload of this type at the given nesting depth. */
    T m_7300_(DataInput input, int depth, NbtAccounter accounter) throws IOException;

    default T load(DataInput input, NbtAccounter accounter) throws IOException {
        return m_7300_(input, 0, accounter);
    }

    /** Type name as written in messages ("INT", "TAG_Int"). */
    String m_5987_();

    String m_5986_();

    default boolean m_7064_() {
        return false;
    }

    static TagType<EndTag> createInvalid(int id) {
        return new TagType<>() {
            @Override
            public EndTag m_7300_(DataInput input, int depth, NbtAccounter accounter) throws IOException {
                throw new IOException("Invalid tag id: " + id);
            }

            @Override
            public String m_5987_() {
                return "INVALID[" + id + "]";
            }

            @Override
            public String m_5986_() {
                return "UNKNOWN_" + id;
            }
        };
    }

    /** A type whose payloads are read by a plain function. */
    interface Reader<T extends Tag> {
        T read(DataInput input, int depth, NbtAccounter accounter) throws IOException;
    }

    static <T extends Tag> TagType<T> of(String name, String prettyName, boolean value, Reader<T> reader) {
        return new TagType<>() {
            @Override
            public T m_7300_(DataInput input, int depth, NbtAccounter accounter) throws IOException {
                return reader.read(input, depth, accounter);
            }

            @Override
            public String m_5987_() {
                return name;
            }

            @Override
            public String m_5986_() {
                return prettyName;
            }

            @Override
            public boolean m_7064_() {
                return value;
            }
        };
    }
}
