// Stand-in for net.minecraft.nbt.LongArrayTag (outside code that cannot be had here): an NBT array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag extends CollectionTag<LongTag> {
    public static final TagType<LongArrayTag> TYPE = TagType.of("LONG[]", "TAG_Long_Array", false, (input, depth, accounter) -> {
        accounter.m_6800_(24);
        int length = input.readInt();
        accounter.m_6800_(8L * length);
        long[] data = new long[length];
        for (int i = 0; i < length; i++) data[i] = input.readLong();
        return new LongArrayTag(data);
    });

    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<Long> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i) == null ? 0 : values.get(i);
    }

    /** The backing array (not a copy). */
    public long[] m_128851_() {
        return data;
    }

    public long[] getAsArray() {
        return data;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long v : data) output.writeLong(v);
    }

    @Override
    public byte m_7060_() {
        return 12;
    }

    @Override
    public TagType<LongArrayTag> m_6458_() {
        return TYPE;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public int m_263179_() {
        return 24 + 8 * data.length;
    }

    @Override
    public byte m_7264_() {
        return 4;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public LongTag get(int index) {
        return LongTag.valueOf(data[index]);
    }

    @Override
    public LongTag set(int index, LongTag tag) {
        long old = data[index];
        data[index] = tag.m_7046_();
        return LongTag.valueOf(old);
    }

    @Override
    public void add(int index, LongTag tag) {
        long[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.m_7046_();
        data = grown;
    }

    @Override
    public LongTag remove(int index) {
        long old = data[index];
        long[] shrunk = new long[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return LongTag.valueOf(old);
    }

    @Override
    public boolean m_7615_(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.m_7046_();
        return true;
    }

    @Override
    public boolean m_7614_(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, LongTag.valueOf(n.m_7046_()));
        return true;
    }

    @Override
    public void clear() {
        data = new long[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
