// Stand-in for net.minecraftforge.fml.ModList (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraftforge.fml.loading.moddiscovery.ModDiscoverer;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/** The loaded mods. Built from the class path's mods.toml files on first use, or set by the host. */
public class ModList {
    private static volatile ModList instance;

    private final List<IModFileInfo> files;
    private final List<IModInfo> mods = new ArrayList<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, IModFileInfo> fileById = new LinkedHashMap<>();

    private ModList(List<ModFileInfo> files) {
        this.files = List.copyOf(files);
        for (ModFileInfo file : files) {
            for (IModInfo mod : file.getMods()) {
                if (containers.containsKey(mod.getModId())) {
                    continue;
                }
                mods.add(mod);
                containers.put(mod.getModId(), new ModContainer(mod));
                fileById.put(mod.getModId(), file);
            }
        }
    }

    public static ModList get() {
        ModList list = instance;
        if (list == null) {
            synchronized (ModList.class) {
                list = instance;
                if (list == null) {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    list = new ModList(ModDiscoverer.discover(loader != null ? loader : ModList.class.getClassLoader()));
                    instance = list;
                }
            }
        }
        return list;
    }

    /** Sets the mod list the host discovered. */
    public static synchronized ModList of(List<ModFileInfo> files) {
        instance = new ModList(files);
        return instance;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public IModFileInfo getModFileById(String modId) {
        return fileById.get(modId);
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }

    public List<IModInfo> getMods() {
        return List.copyOf(mods);
    }

    public int size() {
        return mods.size();
    }

    public void forEachModContainer(Consumer<ModContainer> action) {
        containers.values().forEach(action);
    }
}
