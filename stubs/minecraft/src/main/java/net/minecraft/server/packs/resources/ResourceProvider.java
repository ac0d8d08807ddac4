// Stand-in for net.minecraft.server.packs.resources.ResourceProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation location);
}
