// Stand-in for net.minecraftforge.resource.ResourcePackLoader (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.resource;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.forgespi.language.IModFileInfo;

/** The resource pack of each mod file (one pack per file, named {@code mod:<first mod id>}), by mod id. */
public class ResourcePackLoader {
    private static final Map<IModFileInfo, PackResources> PACKS = new ConcurrentHashMap<>();

    /** The pack of the file the mod comes from; the same pack for every mod of one file. */
    public static Optional<PackResources> getPackFor(String modId) {
        IModFileInfo info = ModList.get().getModFileById(modId);
        if (info == null || !(info.getFile() instanceof ModFile file) || info.getMods().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(PACKS.computeIfAbsent(info, key ->
                new PathPackResources("mod:" + key.getMods().get(0).getModId(), file.getRoot(), true)));
    }
}
