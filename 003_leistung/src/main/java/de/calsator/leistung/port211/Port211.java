package de.calsator.leistung.port211;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;

/**
 * Lesehilfen für NBT: fehlende oder anders typisierte Einträge werden als
 * leer behandelt.
 */
public final class Port211 {

    private Port211() {}

    /** Liste unter {@code key}, sonst leere Liste. */
    public static ListTag getListOrEmpty(CompoundTag tag, String key) {
        // The pattern match is also false when the key is missing. A fresh list is returned then,
        // so adding to it never changes the tag.
        return tag.m_128423_(key) instanceof ListTag list ? list : new ListTag();
    }

    /** Zahl unter {@code key}, sonst leer. */
    public static Optional<Integer> getInt(CompoundTag tag, String key) {
        // Any numeric tag type is accepted, not only int tags. The tag itself does the conversion.
        return tag.m_128423_(key) instanceof NumericTag number
                ? Optional.of(number.m_7047_()) : Optional.empty();
    }

    /** Zahl an Position {@code index}, sonst leer. */
    public static Optional<Integer> getInt(ListTag tag, int index) {
        // The index is checked before get, so a negative or too large index gives empty instead of
        // an exception.
        return index >= 0 && index < tag.size() && tag.get(index) instanceof NumericTag number
                ? Optional.of(number.m_7047_()) : Optional.empty();
    }

    /** Compound an Position {@code index}, sonst leer. */
    public static Optional<CompoundTag> getCompound(ListTag tag, int index) {
        return index >= 0 && index < tag.size() && tag.get(index) instanceof CompoundTag compound
                ? Optional.of(compound) : Optional.empty();
    }
}
