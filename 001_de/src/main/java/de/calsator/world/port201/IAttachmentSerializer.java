package de.calsator.world.port201;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

/**
 * Custom persistence of an attachment value (NeoForge's {@code IAttachmentSerializer}): the value
 * is written to a tag of type {@code S} and read back for a given holder.
 */
public interface IAttachmentSerializer<S extends Tag, T> {
    /** Reads the value stored for {@code holder}. */
    T read(Object holder, S tag, HolderLookup.Provider provider);

    /** The tag to store, or null to store nothing. */
    S write(T value, HolderLookup.Provider provider);
}
