// Stand-in for net.minecraft.nbt.ByteArrayTag (outside code that cannot be had here): an NBT array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    public static final TagType<ByteArrayTag> TYPE = TagType.of("BYTE[]", "TAG_Byte_Array", false, (input, depth, accounter) -> {
        accounter.m_6800_(24);
        int length = input.readInt();
        accounter.m_6800_(1L * length);
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = input.readByte();
        return new ByteArrayTag(data);
    });

    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<Byte> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i) == null ? 0 : values.get(i);
    }

    /** The backing array (not a copy). */
    public byte[] m_128227_() {
        return data;
    }

    public byte[] getAsArray() {
        return data;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte v : data) output.writeByte(v);
    }

    @Override
    public byte m_7060_() {
        return 7;
    }

    @Override
    public TagType<ByteArrayTag> m_6458_() {
        return TYPE;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public int m_263179_() {
        return 24 + 1 * data.length;
    }

    @Override
    public byte m_7264_() {
        return 1;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public ByteTag get(int index) {
        return ByteTag.valueOf(data[index]);
    }

    @Override
    public ByteTag set(int index, ByteTag tag) {
        byte old = data[index];
        data[index] = tag.m_7063_();
        return ByteTag.valueOf(old);
    }

    @Override
    public void add(int index, ByteTag tag) {
        byte[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.m_7063_();
        data = grown;
    }

    @Override
    public ByteTag remove(int index) {
        byte old = data[index];
        byte[] shrunk = new byte[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return ByteTag.valueOf(old);
    }

    @Override
    public boolean m_7615_(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.m_7063_();
        return true;
    }

    @Override
    public boolean m_7614_(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, ByteTag.valueOf(n.m_7063_()));
        return true;
    }

    @Override
    public void clear() {
        data = new byte[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
