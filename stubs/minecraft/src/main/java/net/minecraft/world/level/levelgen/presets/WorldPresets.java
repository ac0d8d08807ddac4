// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPresets (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the built-in world presets. */
public class WorldPresets {
    /** NORMAL. */
    public static final ResourceKey<WorldPreset> f_226437_ = key("normal");

    private static ResourceKey<WorldPreset> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256729_, ResourceLocation.withDefaultNamespace(name));
    }
}
