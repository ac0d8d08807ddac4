// Stand-in for net.minecraft.nbt.Tag (outside code that cannot be had here): one value of the NBT format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int OBJECT_HEADER = 8;
    int ARRAY_HEADER = 12;
    int OBJECT_REFERENCE = 4;
    int STRING_SIZE = 28;
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    /** Writes the payload (no type byte, no name). */
    void m_6434_(DataOutput output) throws IOException;

    /** The type id (TAG_*). */
    byte m_7060_();

    TagType<?> m_6458_();

    /** A deep copy. */
    Tag m_6426_();

    /** Estimated size in memory, as the accounter counts it. */
    int m_263179_();

    /** The value as text: plain for strings, SNBT for the rest. */
    default String m_7916_() {
        return new StringTagVisitor().m_178187_(this);
    }

    default void write(DataOutput output) throws IOException {
        m_6434_(output);
    }

    default byte getId() {
        return m_7060_();
    }

    default TagType<?> getType() {
        return m_6458_();
    }

    default Tag copy() {
        return m_6426_();
    }

    default int sizeInBytes() {
        return m_263179_();
    }

    default String getAsString() {
        return m_7916_();
    }
}
