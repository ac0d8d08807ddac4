// Stand-in for net.minecraft.nbt.ListTag (outside code that cannot be had here): an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag extends CollectionTag<Tag> {
    public static final TagType<ListTag> TYPE = TagType.of("LIST", "TAG_List", false, (input, depth, accounter) -> {
        accounter.m_6800_(37);
        if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        byte type = input.readByte();
        int length = input.readInt();
        if (type == 0 && length > 0) throw new RuntimeException("Missing type on ListTag");
        accounter.m_6800_(4L * length);
        TagType<?> elementType = TagTypes.m_129397_(type);
        List<Tag> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) list.add(elementType.m_7300_(input, depth + 1, accounter));
        return new ListTag(list, type);
    });

    private final List<Tag> list;
    private byte type;

    public ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public ListTag() {
        this(new ArrayList<>(), (byte) 0);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        type = list.isEmpty() ? 0 : list.get(0).m_7060_();
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.m_6434_(output);
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public TagType<ListTag> m_6458_() {
        return TYPE;
    }

    @Override
    public int m_263179_() {
        int size = 37 + 4 * list.size();
        for (Tag tag : list) size += tag.m_263179_();
        return size;
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public ListTag copy() {
        return m_6426_();
    }

    @Override
    public byte m_7264_() {
        return type;
    }

    private boolean accepts(Tag tag) {
        if (tag.m_7060_() == 0) return false;
        if (type == 0) {
            type = tag.m_7060_();
            return true;
        }
        return type == tag.m_7060_();
    }

    // ---- typed getters (a wrong type or index gives the empty value) ----

    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag) return tag;
        return new CompoundTag();
    }

    public ListTag m_128744_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof ListTag tag) return tag;
        return new ListTag();
    }

    public short m_128757_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof ShortTag tag) return tag.m_7053_();
        return 0;
    }

    public int m_128763_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag) return tag.m_7047_();
        return 0;
    }

    public int[] m_128767_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof IntArrayTag tag) return tag.m_128648_();
        return new int[0];
    }

    public long[] m_177991_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof LongArrayTag tag) return tag.m_128851_();
        return new long[0];
    }

    public double m_128772_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag tag) return tag.m_7061_();
        return 0.0D;
    }

    public float m_128775_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof FloatTag tag) return tag.m_7057_();
        return 0.0F;
    }

    public String m_128778_(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag.m_7060_() == TAG_STRING ? tag.m_7916_() : tag.toString();
    }

    // ---- newer getters ----

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return m_128728_(index);
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof StringTag tag ? Optional.of(tag.m_7916_()) : Optional.empty();
    }

    public String getStringOr(int index, String defaultValue) {
        return getString(index).orElse(defaultValue);
    }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag tag ? Optional.of(tag.m_7047_()) : Optional.empty();
    }

    public int getIntOr(int index, int defaultValue) {
        return getInt(index).orElse(defaultValue);
    }

    // ---- list ----

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = get(index);
        if (!m_7615_(index, tag)) {
            throw new UnsupportedOperationException(String.format("Trying to add tag of type %d to list of %d", tag.m_7060_(), type));
        }
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!m_7614_(index, tag)) {
            throw new UnsupportedOperationException(String.format("Trying to add tag of type %d to list of %d", tag.m_7060_(), type));
        }
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = 0;
        return old;
    }

    @Override
    public boolean m_7615_(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.set(index, tag);
        return true;
    }

    @Override
    public boolean m_7614_(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.add(index, tag);
        return true;
    }

    @Override
    public void clear() {
        list.clear();
        type = 0;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
