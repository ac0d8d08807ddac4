// Stand-in for net.minecraft.tags.StructureTags (outside code that cannot be had here): the structure tags of the game, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    public static final TagKey<Structure> f_215889_ = create("village");

    private StructureTags() {
    }

    private static TagKey<Structure> create(String name) {
        return TagKey.m_203882_(Registries.f_256944_, new ResourceLocation(name));
    }
}
