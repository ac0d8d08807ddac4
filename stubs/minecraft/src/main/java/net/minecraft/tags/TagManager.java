// Stand-in for net.minecraft.tags.TagManager (outside code that cannot be had here): where the tag files of a registry live.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class TagManager {
    private TagManager() {
    }

    /** "tags/PATH" for the game's registries, "tags/NAMESPACE/PATH" for those of mods. */
    public static String m_203918_(ResourceKey<? extends Registry<?>> registry) {
        String namespace = registry.m_135782_().m_135827_();
        String path = registry.m_135782_().m_135815_();
        return "minecraft".equals(namespace) ? "tags/" + path : "tags/" + namespace + "/" + path;
    }
}
