// Stand-in for net.minecraftforge.resource.DelegatingPackResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.resource;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/** One pack made of several child packs (all mods' resources as a single pack); the first child that has a file wins. */
public class DelegatingPackResources implements PackResources {
    private final String name;
    private final List<PackResources> delegates;

    /**
     * Unlike Forge's DelegatingPackResources, this takes no pack metadata. A root file such as
     * pack.mcmeta is looked up in the children like any other path.
     */
    public DelegatingPackResources(String name, List<PackResources> packs) {
        this.name = name;
        this.delegates = List.copyOf(packs);
    }

    /** The child packs, in lookup order. */
    public List<PackResources> getChildren() {
        return delegates;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        for (PackResources pack : delegates) {
            IoSupplier<InputStream> found = pack.m_8017_(path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        for (PackResources pack : delegates) {
            IoSupplier<InputStream> found = pack.m_214146_(type, location);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Map<ResourceLocation, IoSupplier<InputStream>> files = new LinkedHashMap<>();
        for (PackResources pack : delegates) {
            pack.m_8031_(type, namespace, path, files::putIfAbsent);
        }
        files.forEach(output);
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new LinkedHashSet<>();
        for (PackResources pack : delegates) {
            namespaces.addAll(pack.m_5698_(type));
        }
        return namespaces;
    }

    @Override
    public String m_5542_() {
        return name;
    }

    @Override
    public void close() {
        for (PackResources pack : delegates) {
            pack.close();
        }
    }
}
