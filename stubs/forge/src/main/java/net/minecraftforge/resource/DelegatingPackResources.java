// Stand-in for net.minecraftforge.resource.DelegatingPackResources (outside code that cannot be had here); members as the pack calls them.
// INTERIM: extends AbstractPackResources and serves resources from its children once the Minecraft stand-in has them.
package net.minecraftforge.resource;

import java.util.List;
import net.minecraft.server.packs.PackResources;

/** One pack made of several child packs (all mod resources as a single pack). */
public class DelegatingPackResources {
    private final String name;
    private final List<PackResources> delegates;

    public DelegatingPackResources(String name, List<PackResources> packs) {
        this.name = name;
        this.delegates = List.copyOf(packs);
    }

    public String packId() {
        return name;
    }

    /** The child packs, in lookup order. */
    public List<PackResources> getChildren() {
        return delegates;
    }
}
