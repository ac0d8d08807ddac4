// Stand-in for net.minecraft.nbt.NbtOps (outside code that cannot be had here): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();
    public static final NbtOps INSTANCE = f_128958_;

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.f_128534_;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        switch (input.m_7060_()) {
            case 0: return outOps.empty();
            case 1: return outOps.createByte(((NumericTag) input).m_7063_());
            case 2: return outOps.createShort(((NumericTag) input).m_7053_());
            case 3: return outOps.createInt(((NumericTag) input).m_7047_());
            case 4: return outOps.createLong(((NumericTag) input).m_7046_());
            case 5: return outOps.createFloat(((NumericTag) input).m_7057_());
            case 6: return outOps.createDouble(((NumericTag) input).m_7061_());
            case 7: return outOps.createByteList(ByteBuffer.wrap(((ByteArrayTag) input).m_128227_()));
            case 8: return outOps.createString(input.m_7916_());
            case 9: return convertList(outOps, input);
            case 10: return convertMap(outOps, input);
            case 11: return outOps.createIntList(Arrays.stream(((IntArrayTag) input).m_128648_()));
            case 12: return outOps.createLongList(Arrays.stream(((LongArrayTag) input).m_128851_()));
            default: throw new IllegalStateException("Unknown tag type: " + input);
        }
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.m_8103_());
        return DataResult.error(() -> "Not a number");
    }

    @Override
    public Tag createNumeric(Number i) {
        return DoubleTag.m_128500_(i.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.m_128266_(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.m_129258_(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.m_128679_(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.m_128882_(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.m_128566_(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.m_128500_(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.m_128273_(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.m_7916_());
        return DataResult.error(() -> "Not a string");
    }

    @Override
    public Tag createString(String value) {
        return StringTag.m_129297_(value);
    }

    /** A new list for appending to the given list: an array only when appending to an array of that element. */
    private static CollectionTag<?> newList(Tag list, byte valueType) {
        byte existing = list instanceof CollectionTag<?> c ? c.m_7264_() : 0;
        if (list instanceof ByteArrayTag && (valueType == Tag.TAG_BYTE || valueType == 0)) return new ByteArrayTag(new byte[0]);
        if (list instanceof IntArrayTag && (valueType == Tag.TAG_INT || valueType == 0)) return new IntArrayTag(new int[0]);
        if (list instanceof LongArrayTag && (valueType == Tag.TAG_LONG || valueType == 0)) return new LongArrayTag(new long[0]);
        return new ListTag(new ArrayList<>(), existing);
    }

    private static void fill(CollectionTag<?> target, Tag list) {
        if (list instanceof CollectionTag<?> source) {
            for (Tag tag : source) target.m_7614_(target.size(), tag);
        }
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (!(list instanceof CollectionTag) && !(list instanceof EndTag)) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        CollectionTag<?> result = newList(list, value.m_7060_());
        fill(result, list);
        if (!result.m_7614_(result.size(), value)) {
            return DataResult.error(() -> "Can't add " + value + " to a list of type " + result.m_7264_(), list);
        }
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        if (!(list instanceof CollectionTag) && !(list instanceof EndTag)) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        CollectionTag<?> result = newList(list, values.isEmpty() ? 0 : values.get(0).m_7060_());
        fill(result, list);
        for (Tag value : values) {
            if (!result.m_7614_(result.size(), value)) {
                return DataResult.error(() -> "Can't add " + value + " to a list of type " + result.m_7264_(), list);
            }
        }
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag result = shallowCopy(map);
        result.m_128365_(key.m_7916_(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, MapLike<Tag> values) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        CompoundTag result = shallowCopy(map);
        List<Tag> badKeys = new ArrayList<>();
        values.entries().forEach(p -> {
            if (p.getFirst() instanceof StringTag) result.m_128365_(p.getFirst().m_7916_(), p.getSecond());
            else badKeys.add(p.getFirst());
        });
        if (!badKeys.isEmpty()) return DataResult.error(() -> "some keys are not strings: " + badKeys, result);
        return DataResult.success(result);
    }

    private static CompoundTag shallowCopy(Tag map) {
        CompoundTag result = new CompoundTag();
        if (map instanceof CompoundTag compound) {
            for (String k : compound.m_128431_()) result.m_128365_(k, compound.m_128423_(k));
        }
        return result;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.m_128431_().stream().map(k -> Pair.of(createString(k), compound.m_128423_(k))));
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) {
                return compound.m_128423_(key.m_7916_());
            }

            @Override
            public Tag get(String key) {
                return compound.m_128423_(key);
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return compound.m_128431_().stream().map(k -> Pair.of(createString(k), compound.m_128423_(k)));
            }

            @Override
            public String toString() {
                return "MapLike[" + compound + "]";
            }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(p -> result.m_128365_(p.getFirst().m_7916_(), p.getSecond()));
        return result;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag result = new CompoundTag();
        map.forEach((k, v) -> result.m_128365_(k.m_7916_(), v));
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof CollectionTag<?> collection) return DataResult.success(collection.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list");
    }

    /** A list of all bytes, ints or longs becomes the matching array tag. */
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> tags = input.toList();
        if (tags.isEmpty()) return new ListTag();
        Tag first = tags.get(0);
        if (first instanceof ByteTag && tags.stream().allMatch(t -> t instanceof ByteTag)) {
            byte[] data = new byte[tags.size()];
            for (int i = 0; i < data.length; i++) data[i] = ((ByteTag) tags.get(i)).m_7063_();
            return new ByteArrayTag(data);
        }
        if (first instanceof IntTag && tags.stream().allMatch(t -> t instanceof IntTag)) {
            return new IntArrayTag(tags.stream().mapToInt(t -> ((IntTag) t).m_7047_()).toArray());
        }
        if (first instanceof LongTag && tags.stream().allMatch(t -> t instanceof LongTag)) {
            return new LongArrayTag(tags.stream().mapToLong(t -> ((LongTag) t).m_7046_()).toArray());
        }
        ListTag list = new ListTag();
        for (Tag tag : tags) list.add(tag);
        return list;
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        if (input instanceof ByteArrayTag array) return DataResult.success(ByteBuffer.wrap(array.m_128227_()));
        return DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        byte[] data = new byte[input.capacity()];
        copy.get(0, data, 0, data.length);
        return new ByteArrayTag(data);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag array) return DataResult.success(Arrays.stream(array.m_128648_()));
        return DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag array) return DataResult.success(Arrays.stream(array.m_128851_()));
        return DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag result = shallowCopy(compound);
            result.m_128473_(key);
            return result;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
