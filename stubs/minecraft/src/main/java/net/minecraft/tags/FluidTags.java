// Stand-in for net.minecraft.tags.FluidTags (outside code that cannot be had here): the fluid tags of the game, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = create("water");
    /**
     * An alias of the same key; the game's FluidTags has no second field.
     */
    public static final TagKey<Fluid> WATER = f_13131_;

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.m_203882_(Registries.f_256808_, new ResourceLocation(name));
    }
}
