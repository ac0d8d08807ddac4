// Stand-in for net.minecraft.world.level.levelgen.Noises (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Keys of the noise parameters world generation reads. */
public final class Noises {
    /** SURFACE: the noise that varies the depth of the surface layer and surface bands. */
    public static final ResourceKey<NormalNoise.NoiseParameters> f_189257_ = key("surface");

    private Noises() {
    }

    private static ResourceKey<NormalNoise.NoiseParameters> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256865_, ResourceLocation.withDefaultNamespace(name));
    }
}
