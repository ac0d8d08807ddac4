// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The saved data of one dimension: loaded on first use from dataFolder/NAME.dat, saved on save(). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    /**
     * The fixerUpper argument is ignored, so files are loaded exactly as stored, while Minecraft
     * first upgrades older saved data with its data fixer.
     */
    public DimensionDataStorage(File dataFolder, Object fixerUpper) {
        this.dataFolder = dataFolder;
    }

    public DimensionDataStorage(File dataFolder) {
        this(dataFolder, null);
    }

    private File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }

    /** The data under that name: cached, else loaded from its file, else made new (and cached). */
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = get(loader, name);
        if (data != null) return data;
        T made = factory.get();
        set(name, made);
        return made;
    }
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        return computeIfAbsent(loader, factory, name);
    }

    /** The data under that name: cached, else loaded from its file, else null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> loader, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = readSavedData(loader, name);
            cache.put(name, data);
        }
        return (T) data;
    }
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) { return get(loader, name); }

    private <T extends SavedData> T readSavedData(Function<CompoundTag, T> loader, String name) {
        File file = getDataFile(name);
        if (!file.exists()) return null;
        try {
            CompoundTag root = NbtIo.m_128937_(file);
            return loader.apply(root.m_128469_("data"));
        } catch (IOException e) {
            // A failed read throws in this stub, while Minecraft logs the error and treats the
            // data as absent, so computeIfAbsent then makes fresh data.
            throw new UncheckedIOException("Error loading saved data: " + name, e);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }
    public void m_164855_(String name, SavedData data) { set(name, data); }

    /** Writes every dirty entry to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) data.m_77757_(getDataFile(name));
        });
    }
    public void m_78151_() { save(); }

    public File getDataFolder() { return dataFolder; }
}
