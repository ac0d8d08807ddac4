// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement, each with a weight. */
public record StructureSet(List<StructureSelectionEntry> f_210003_, StructurePlacement f_210004_) {
    public StructureSet(Holder<Structure> structure, StructurePlacement placement) {
        this(List.of(new StructureSelectionEntry(structure, 1)), placement);
    }

    /** A structure of the set and its weight. */
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int f_210027_) {
        public Holder<Structure> structure() {
            return f_210026_;
        }

        public int weight() {
            return f_210027_;
        }
    }

    public List<StructureSelectionEntry> structures() {
        return f_210003_;
    }

    public StructurePlacement placement() {
        return f_210004_;
    }
}
