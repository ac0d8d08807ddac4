// Stand-in for net.minecraft.nbt.CompoundTag (outside code that cannot be had here): an NBT map from names to tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    public static final Codec<CompoundTag> f_128325_ = Codec.PASSTHROUGH.comapFlatMap(dynamic -> {
        Tag tag = dynamic.convert(NbtOps.f_128958_).getValue();
        if (tag instanceof CompoundTag compound) {
            return DataResult.success(compound == dynamic.getValue() ? compound.m_6426_() : compound);
        }
        return DataResult.error(() -> "Not a compound tag: " + tag);
    }, tag -> new Dynamic<>(NbtOps.f_128958_, tag.m_6426_()));
    public static final Codec<CompoundTag> CODEC = f_128325_;

    public static final TagType<CompoundTag> TYPE = TagType.of("COMPOUND", "TAG_Compound", false, (input, depth, accounter) -> {
        accounter.m_6800_(48);
        if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        Map<String, Tag> map = new HashMap<>();
        byte type;
        while ((type = input.readByte()) != 0) {
            String key = input.readUTF();
            accounter.m_6800_(28 + 2L * key.length());
            Tag tag = TagTypes.m_129397_(type).m_7300_(input, depth + 1, accounter);
            if (map.put(key, tag) == null) accounter.m_6800_(36);
        }
        return new CompoundTag(map);
    });

    private final Map<String, Tag> tags;

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public CompoundTag() {
        this(new HashMap<>());
    }

    // ---- Tag ----

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            Tag tag = entry.getValue();
            output.writeByte(tag.m_7060_());
            if (tag.m_7060_() != 0) {
                output.writeUTF(entry.getKey());
                tag.m_6434_(output);
            }
        }
        output.writeByte(0);
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public TagType<CompoundTag> m_6458_() {
        return TYPE;
    }

    @Override
    public int m_263179_() {
        int size = 48;
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            size += 28 + 2 * entry.getKey().length() + 36 + entry.getValue().m_263179_();
        }
        return size;
    }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override
    public CompoundTag copy() {
        return m_6426_();
    }

    // ---- keys ----

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public Set<String> getAllKeys() {
        return m_128431_();
    }

    public Set<String> keySet() {
        return m_128431_();
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return tags.entrySet();
    }

    public int m_128440_() {
        return tags.size();
    }

    public int size() {
        return m_128440_();
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public boolean isEmpty() {
        return m_128456_();
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key) {
        return m_128441_(key);
    }

    /** Whether the key holds a tag of the type (99 = any number). */
    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public Tag get(String key) {
        return m_128423_(key);
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public void remove(String key) {
        m_128473_(key);
    }

    // ---- put ----

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag put(String key, Tag value) {
        return m_128365_(key, value);
    }

    public void m_128344_(String key, byte value) {
        tags.put(key, ByteTag.m_128266_(value));
    }

    public void m_128376_(String key, short value) {
        tags.put(key, ShortTag.m_129258_(value));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, IntTag.m_128679_(value));
    }

    public void putInt(String key, int value) {
        m_128405_(key, value);
    }

    public void m_128356_(String key, long value) {
        tags.put(key, LongTag.m_128882_(value));
    }

    public void putLong(String key, long value) {
        m_128356_(key, value);
    }

    public void m_128350_(String key, float value) {
        tags.put(key, FloatTag.m_128566_(value));
    }

    public void m_128347_(String key, double value) {
        tags.put(key, DoubleTag.m_128500_(value));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    public void putString(String key, String value) {
        m_128359_(key, value);
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, ByteTag.m_128273_(value));
    }

    public void putBoolean(String key, boolean value) {
        m_128379_(key, value);
    }

    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public void m_128388_(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    /** A UUID as four ints, most significant first. */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public UUID m_128342_(String key) {
        Tag tag = tags.get(key);
        // A missing key ends here in an IllegalArgumentException; the game's getUUID passes the
        // missing tag on to NbtUtils.loadUUID, which calls a method on it and so throws a
        // NullPointerException instead.
        if (!(tag instanceof IntArrayTag array) || array.m_128648_().length != 4) {
            throw new IllegalArgumentException("Could not read UUID from " + key + ": expected an int array of length 4");
        }
        int[] v = array.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.m_128648_().length == 4;
    }

    public void putUUID(String key, UUID value) {
        m_128362_(key, value);
    }

    public UUID getUUID(String key) {
        return m_128342_(key);
    }

    // ---- typed getters (a missing key or wrong type gives the empty value) ----

    public byte m_128445_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.m_7063_() : 0;
    }

    public short m_128448_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.m_7053_() : 0;
    }

    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.m_7047_() : 0;
    }

    public long m_128454_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.m_7046_() : 0L;
    }

    public float m_128457_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.m_7057_() : 0.0F;
    }

    public double m_128459_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.m_7061_() : 0.0D;
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public String m_128461_(String key) {
        Tag tag = tags.get(key);
        return tag != null && tag.m_7060_() == TAG_STRING ? tag.m_7916_() : "";
    }

    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? t.m_128227_() : new byte[0];
    }

    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.m_128648_() : new int[0];
    }

    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.m_128851_() : new long[0];
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    /** The list under the key if its elements have the given type (an empty list otherwise). */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == elementType)) return list;
        return new ListTag();
    }

    // ---- newer getters: empty when missing or of another type ----

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag t ? Optional.of(t.m_7916_()) : Optional.empty();
    }

    public String getStringOr(String key, String defaultValue) {
        return getString(key).orElse(defaultValue);
    }

    public Optional<Integer> getInt(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.m_7047_()) : Optional.empty();
    }

    public int getIntOr(String key, int defaultValue) {
        return getInt(key).orElse(defaultValue);
    }

    public Optional<Long> getLong(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.m_7046_()) : Optional.empty();
    }

    public long getLongOr(String key, long defaultValue) {
        return getLong(key).orElse(defaultValue);
    }

    public Optional<Boolean> getBoolean(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.m_7063_() != 0) : Optional.empty();
    }

    public boolean getBooleanOr(String key, boolean defaultValue) {
        return getBoolean(key).orElse(defaultValue);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag t ? Optional.of(t) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    // ---- merging ----

    /** Copies the other tag's entries in; nested compounds are merged, not replaced. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag compound && tags.get(entry.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(compound);
            } else {
                tags.put(entry.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    public CompoundTag merge(CompoundTag other) {
        return m_128391_(other);
    }

    /** The entries, unmodifiable. */
    protected Map<String, Tag> m_128450_() {
        return Collections.unmodifiableMap(tags);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return m_7916_();
    }

    /** The pairs of this compound, for ops. */
    Iterable<Pair<String, Tag>> pairs() {
        return () -> tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())).iterator();
    }
}
