/*
 * Wraps a CompoundTag and a registry lookup so saved data can be read by key. Primitive getters
 * delegate to Port211 with a fallback or an Optional. Codec reads parse through Port211.ops built
 * from the same lookup. Nested compounds and lists are wrapped with that lookup too, and the
 * OrEmpty variants return empty wrappers so callers can keep chaining without null checks. The
 * list wrappers copy or decode their entries once, at construction.
 */
package de.calsator.world.port211;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Read-side view of a CompoundTag together with a registry lookup.
 */
public final class ValueInput {
    private final CompoundTag tag;
    private final HolderLookup.Provider lookup;

    /**
     * Private so that instances come only from of() or from the nested list classes, which always
     * share the parent's lookup.
     */
    private ValueInput(CompoundTag tag, HolderLookup.Provider lookup) {
        this.tag = tag;
        this.lookup = lookup;
    }

    /** Wrap a CompoundTag with the registry lookup used when decoding. */
    public static ValueInput of(CompoundTag tag, HolderLookup.Provider lookup) {
        return new ValueInput(tag, lookup);
    }

    public CompoundTag tag() {
        return tag;
    }

    public HolderLookup.Provider lookup() {
        return lookup;
    }

    /** Decode a codec-typed Tag, empty on absence or a failed codec. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        // A missing key gives empty. A codec failure also gives empty, and its error message is
        // discarded.
        Tag decoded = tag.m_128423_(key);
        if (decoded == null) return Optional.empty();

        return codec.parse(Port211.ops(lookup, NbtOps.f_128958_), decoded).result();
    }

    public Optional<ValueInput> child(String key) {
        // A key holding any tag other than a compound counts as absent.
        return tag.m_128423_(key) instanceof CompoundTag nested
                ? Optional.of(new ValueInput(nested, lookup))
                : Optional.empty();
    }

    public ValueInput childOrEmpty(String key) {
        // The fallback wraps a fresh CompoundTag on each call, which is not attached to this tag.
        return child(key).orElseGet(() -> new ValueInput(new CompoundTag(), lookup));
    }

    public Optional<ValueInputList> childrenList(String key) {
        // A key holding a non-list tag gives empty, just as a missing key does.
        return tag.m_128423_(key) instanceof ListTag list
                ? Optional.of(new ValueInputList(list, lookup))
                : Optional.empty();
    }

    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new ValueInputList(new ListTag(), lookup));
    }

    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return tag.m_128423_(key) instanceof ListTag list
                ? Optional.of(new TypedInputList<>(list, codec, lookup))
                : Optional.empty();
    }

    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        // The fallback decodes an empty list, so it iterates over nothing.
        return list(key, codec).orElseGet(() -> new TypedInputList<>(new ListTag(), codec, lookup));
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return Port211.getBooleanOr(tag, key, fallback);
    }

    public byte getByteOr(String key, byte fallback) {
        return Port211.getByteOr(tag, key, fallback);
    }

    /**
     * Takes a short fallback but returns the value widened to int.
     */
    public int getShortOr(String key, short fallback) {
        return Port211.getShortOr(tag, key, fallback);
    }

    public Optional<Integer> getInt(String key) {
        return Port211.getInt(tag, key);
    }

    public int getIntOr(String key, int fallback) {
        return Port211.getIntOr(tag, key, fallback);
    }

    public Optional<Long> getLong(String key) {
        return Port211.getLong(tag, key);
    }

    public long getLongOr(String key, long fallback) {
        return Port211.getLongOr(tag, key, fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return Port211.getFloatOr(tag, key, fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return Port211.getDoubleOr(tag, key, fallback);
    }

    public Optional<String> getString(String key) {
        return Port211.getString(tag, key);
    }

    public String getStringOr(String key, String fallback) {
        return Port211.getStringOr(tag, key, fallback);
    }

    public Optional<int[]> getIntArray(String key) {
        return Port211.getIntArray(tag, key);
    }

    /** List of child CompoundTags, wrapped as ValueInputs. */
    public static final class ValueInputList implements Iterable<ValueInput> {
        private final List<ValueInput> items = new ArrayList<>();

        ValueInputList(ListTag list, HolderLookup.Provider lookup) {
            // Entries that are not compounds are skipped without notice, so the wrapper can be
            // shorter than the ListTag.
            for (Tag entry : list)
                if (entry instanceof CompoundTag nested) items.add(new ValueInput(nested, lookup));
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public Stream<ValueInput> stream() {
            return items.stream();
        }

        @Override
        public Iterator<ValueInput> iterator() {
            return items.iterator();
        }
    }

    /** List decoded element-wise by a codec; undecodable elements are dropped. */
    public static final class TypedInputList<T> implements Iterable<T> {
        private final List<T> items = new ArrayList<>();

        TypedInputList(ListTag list, Codec<T> codec, HolderLookup.Provider lookup) {
            // Each entry is parsed on its own. Failures are dropped while the rest keep their
            // order, so a list of 3 with one bad entry yields 2 items.
            for (Tag entry : list)
                codec.parse(Port211.ops(lookup, NbtOps.f_128958_), entry).result().ifPresent(items::add);
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public Stream<T> stream() {
            return items.stream();
        }

        @Override
        public Iterator<T> iterator() {
            return items.iterator();
        }
    }
}
