// Stand-in for net.minecraft.util.datafix.DataFixTypes (outside code that cannot be had here): the kinds of stored data a data fixer can bring up to date.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import java.util.Locale;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public enum DataFixTypes {
    LEVEL,
    PLAYER,
    CHUNK,
    HOTBAR,
    OPTIONS,
    STRUCTURE,
    STATS,
    SAVED_DATA,
    ADVANCEMENTS,
    POI_CHUNK,
    WORLD_GEN_SETTINGS,
    ENTITY_CHUNK;

    private final String type = name().toLowerCase(Locale.ROOT);

    public static int m_264081_() {
        return SharedConstants.m_183709_().m_183476_().m_193006_();
    }

    public <T> Dynamic<T> m_264226_(DataFixer fixer, Dynamic<T> input, int version, int newVersion) {
        return fixer.update(type, input, version, newVersion);
    }

    public CompoundTag m_264218_(DataFixer fixer, CompoundTag tag, int version) {
        return m_264349_(fixer, tag, version, m_264081_());
    }

    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        return m_264218_(fixer, tag, version);
    }

    /** The tag brought from one data version to another; a fix that does not give a compound keeps the input. */
    public CompoundTag m_264349_(DataFixer fixer, CompoundTag tag, int version, int newVersion) {
        Tag fixed = m_264226_(fixer, new Dynamic<>(NbtOps.f_128958_, (Tag) tag), version, newVersion).getValue();
        // The game's class casts the fixed value to a compound instead, so a result that is not a
        // compound fails there rather than giving back the input.
        return fixed instanceof CompoundTag compound ? compound : tag;
    }
}
