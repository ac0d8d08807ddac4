// Stand-in for net.minecraftforge.common.world.StructureModifier (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.world;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;

/** A data-driven change to structures, applied phase by phase when the server starts. */
public interface StructureModifier {
    /** Applies this modifier's change for one structure in one phase. */
    void modify(Holder<Structure> structure, Phase phase, ModifiableStructureInfo.StructureInfo.Builder builder);

    /** The codec that reads this modifier from data packs. */
    Codec<? extends StructureModifier> codec();

    enum Phase {
        BEFORE_EVERYTHING,
        ADD,
        REMOVE,
        MODIFY,
        AFTER_EVERYTHING
    }
}
