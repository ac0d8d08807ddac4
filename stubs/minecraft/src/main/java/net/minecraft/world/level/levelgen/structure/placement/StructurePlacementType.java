// Stand-in for net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

/** The codec of one kind of structure placement. */
@FunctionalInterface
public interface StructurePlacementType<SP extends StructurePlacement> {
    /** codec. */
    Codec<SP> m_205000_();
}
