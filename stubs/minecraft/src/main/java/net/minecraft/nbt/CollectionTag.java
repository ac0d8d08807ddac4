// Stand-in for net.minecraft.nbt.CollectionTag (outside code that cannot be had here): an NBT list or array, usable as a java List.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    /** Replaces the element at the index if the tag fits; false otherwise. */
    public abstract boolean m_7615_(int index, Tag tag);

    /** Inserts the tag at the index if it fits; false otherwise. */
    public abstract boolean m_7614_(int index, Tag tag);

    /** The element type id. */
    public abstract byte m_7264_();

    public byte getElementType() {
        return m_7264_();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
