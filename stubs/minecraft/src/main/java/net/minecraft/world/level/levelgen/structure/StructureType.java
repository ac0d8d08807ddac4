// Stand-in for net.minecraft.world.level.levelgen.structure.StructureType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** The codec of one kind of structure. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    /** codec. */
    Codec<S> m_226878_();
}
