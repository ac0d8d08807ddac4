/*
 * Reads typed values out of NBT lists and compounds, turning an out-of-range index or an entry of
 * the wrong tag type into an empty Optional instead of an exception. Every list getter goes
 * through the private bounds check and then pattern-matches the entry's type. The numeric getters
 * accept any NumericTag, so an int tag can be read with getDouble and a double tag with getInt.
 */
package de.calsator.world.port211;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * NBT-Helfer mit typisierten, {@link Optional}-basierten Gettern für
 * Listen- und Compound-Einträge.
 */
public final class WgNbt {
    private WgNbt() {}

    /** Eintrag an {@code index} oder {@code null}, wenn der Index außerhalb der Liste liegt. */
    private static Tag at(ListTag list, int index) {
        // A negative or too-large index yields null, which fails every instanceof test in the
        // getters; for example, index 3 on a three-element list gives Optional.empty.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static Optional<CompoundTag> getCompound(ListTag list, int index) {
        return at(list, index) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public static Optional<ListTag> getList(ListTag list, int index) {
        return at(list, index) instanceof ListTag sublist ? Optional.of(sublist) : Optional.empty();
    }

    public static Optional<Integer> getInt(ListTag list, int index) {
        return at(list, index) instanceof NumericTag numeric ? Optional.of(numeric.m_7047_()) : Optional.empty();
    }

    public static Optional<Double> getDouble(ListTag list, int index) {
        return at(list, index) instanceof NumericTag numeric ? Optional.of(numeric.m_7061_()) : Optional.empty();
    }

    public static Optional<String> getString(ListTag list, int index) {
        return at(list, index) instanceof StringTag string ? Optional.of(string.m_7916_()) : Optional.empty();
    }

    public static Optional<Double> getDouble(CompoundTag compound, String key) {
        return compound.m_128423_(key) instanceof NumericTag numeric ? Optional.of(numeric.m_7061_()) : Optional.empty();
    }

    /** Liefert die Einträge des Compounds als Liste von Schlüssel-Wert-Paaren. */
    public static List<Map.Entry<String, Tag>> entrySet(CompoundTag compound) {
        // The list is presized to the compound's entry count and is a new ArrayList, so callers
        // may add or remove pairs without changing the compound.
        List<Map.Entry<String, Tag>> entries = new ArrayList<>(compound.m_128440_());
        for (String key : (Set<String>) compound.m_128431_()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(key, compound.m_128423_(key)));
        }
        return entries;
    }
}
