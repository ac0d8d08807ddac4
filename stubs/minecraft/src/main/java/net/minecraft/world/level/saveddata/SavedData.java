// Stand-in for net.minecraft.world.level.saveddata.SavedData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Data kept per dimension in data/NAME.dat of the world folder; written when dirty. */
public abstract class SavedData {
    private boolean dirty;

    /** Writes the data into the tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    public CompoundTag save(CompoundTag tag) { return m_7176_(tag); }

    public void setDirty() { setDirty(true); }
    public void m_77762_() { setDirty(); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public void m_77760_(boolean dirty) { setDirty(dirty); }
    public boolean isDirty() { return dirty; }
    public boolean m_77764_() { return isDirty(); }

    /** Writes {"data": ..., "DataVersion": ...} compressed to the file if dirty. */
    public void m_77757_(File file) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        // A fixed DataVersion is written here, where Minecraft writes the data version of the
        // running game.
        root.m_128405_("DataVersion", 3465);
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + this, e);
        }
        setDirty(false);
    }
    public void save(File file) { m_77757_(file); }
}
