// Stand-in for net.minecraftforge.resource.ResourcePackLoader (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.resource;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.packs.PackResources;

/** The resource pack each mod file supplies, by mod id; the host registers them when it sets up the packs. */
public class ResourcePackLoader {
    private static final Map<String, PackResources> PACKS = new ConcurrentHashMap<>();

    public static Optional<PackResources> getPackFor(String modId) {
        return Optional.ofNullable(PACKS.get(modId));
    }

    public static void setPackFor(String modId, PackResources pack) {
        PACKS.put(modId, pack);
    }
}
