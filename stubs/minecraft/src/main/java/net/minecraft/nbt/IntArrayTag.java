// Stand-in for net.minecraft.nbt.IntArrayTag (outside code that cannot be had here): an NBT array of ints.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag extends CollectionTag<IntTag> {
    public static final TagType<IntArrayTag> TYPE = TagType.of("INT[]", "TAG_Int_Array", false, (input, depth, accounter) -> {
        accounter.m_6800_(24);
        int length = input.readInt();
        accounter.m_6800_(4L * length);
        int[] data = new int[length];
        for (int i = 0; i < length; i++) data[i] = input.readInt();
        return new IntArrayTag(data);
    });

    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<Integer> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i) == null ? 0 : values.get(i);
    }

    /** The backing array (not a copy). */
    public int[] m_128648_() {
        return data;
    }

    public int[] getAsArray() {
        return data;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int v : data) output.writeInt(v);
    }

    @Override
    public byte m_7060_() {
        return 11;
    }

    @Override
    public TagType<IntArrayTag> m_6458_() {
        return TYPE;
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public int m_263179_() {
        return 24 + 4 * data.length;
    }

    @Override
    public byte m_7264_() {
        return 3;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public IntTag get(int index) {
        return IntTag.valueOf(data[index]);
    }

    @Override
    public IntTag set(int index, IntTag tag) {
        int old = data[index];
        data[index] = tag.m_7047_();
        return IntTag.valueOf(old);
    }

    @Override
    public void add(int index, IntTag tag) {
        int[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.m_7047_();
        data = grown;
    }

    @Override
    public IntTag remove(int index) {
        int old = data[index];
        int[] shrunk = new int[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return IntTag.valueOf(old);
    }

    @Override
    public boolean m_7615_(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.m_7047_();
        return true;
    }

    @Override
    public boolean m_7614_(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, IntTag.valueOf(n.m_7047_()));
        return true;
    }

    @Override
    public void clear() {
        data = new int[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
