// Stand-in for net.minecraft.server.packs.resources.ResourceManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

/** The resources of an ordered list of packs, a later pack overriding an earlier one. */
public interface ResourceManager extends ResourceProvider {
    /** getNamespaces */
    Set<String> m_7187_();

    /** getResourceStack: every pack's version of the file, earliest pack first */
    List<Resource> m_213829_(ResourceLocation location);

    /** listResources: the winning version of each file under the path that the filter accepts */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** listResourceStacks */
    Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter);

    /** listPacks */
    java.util.stream.Stream<PackResources> m_7536_();
}
