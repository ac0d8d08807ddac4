// Stand-in for net.minecraft.core.DefaultedRegistry (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** A registry that answers unknown ids with a default value (air, empty, ...). */
public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();

    default ResourceLocation m_122315_() { return getDefaultKey(); }
}
