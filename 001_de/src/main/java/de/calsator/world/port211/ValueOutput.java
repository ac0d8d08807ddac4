/*
 * Wraps a CompoundTag and a registry lookup for writing. Each put forwards its key and value
 * straight to the wrapped tag, so whoever passed the tag sees every write with no flush step.
 */
package de.calsator.world.port211;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Write-side view of a CompoundTag together with a registry lookup; the twin of
 * {@link ValueInput}. Writes go straight into the wrapped tag.
 */
public final class ValueOutput {
    private final CompoundTag tag;
    private final HolderLookup.Provider lookup;

    private ValueOutput(CompoundTag tag, HolderLookup.Provider lookup) {
        // Stored as given, with no copy, so tag() and the caller's reference are one object.
        this.tag = tag;
        this.lookup = lookup;
    }

    /** Wraps the tag that is written into, with the registry lookup used when encoding. */
    public static ValueOutput of(CompoundTag tag, HolderLookup.Provider lookup) {
        // Neither argument is checked for null; a null tag fails only at the first put.
        return new ValueOutput(tag, lookup);
    }

    /** The wrapped tag itself, not a copy. */
    public CompoundTag tag() {
        return tag;
    }

    public void putString(String key, String value) {
        tag.m_128359_(key, value);
    }

    public void putBoolean(String key, boolean value) {
        tag.m_128379_(key, value);
    }

    public void putFloat(String key, float value) {
        tag.m_128350_(key, value);
    }

    public void putDouble(String key, double value) {
        tag.m_128347_(key, value);
    }

    public void putLong(String key, long value) {
        tag.m_128356_(key, value);
    }

    public void putIntArray(String key, int[] value) {
        tag.m_128385_(key, value);
    }
}
