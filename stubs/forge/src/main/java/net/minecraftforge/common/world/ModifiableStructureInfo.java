// Stand-in for net.minecraftforge.common.world.ModifiableStructureInfo (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.world;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/** A structure's settings as the structure modifiers leave them: the original and, once applied, the modified one. */
public class ModifiableStructureInfo {
    private final StructureInfo originalStructureInfo;
    private StructureInfo modifiedStructureInfo;

    public ModifiableStructureInfo(StructureInfo originalStructureInfo) {
        this.originalStructureInfo = originalStructureInfo;
    }

    /** The modified settings once modifiers ran, else the original ones. */
    public StructureInfo get() {
        return modifiedStructureInfo != null ? modifiedStructureInfo : originalStructureInfo;
    }

    public StructureInfo getOriginalStructureInfo() {
        return originalStructureInfo;
    }

    public StructureInfo getModifiedStructureInfo() {
        return modifiedStructureInfo;
    }

    /** Runs every modifier through every phase, in order, on a copy of the original settings. */
    public void applyStructureModifiers(Holder<Structure> structure, List<StructureModifier> modifiers) {
        StructureInfo.Builder builder = StructureInfo.Builder.copyOf(originalStructureInfo);
        for (StructureModifier.Phase phase : StructureModifier.Phase.values()) {
            for (StructureModifier modifier : modifiers) {
                modifier.modify(structure, phase, builder);
            }
        }
        modifiedStructureInfo = builder.build();
    }

    /** The modifiable part of a structure's settings: the biomes it may start in. */
    public record StructureInfo(HolderSet<Biome> biomes) {
        public static class Builder {
            private final StructureSettingsBuilder structureSettings;

            private Builder(StructureSettingsBuilder structureSettings) {
                this.structureSettings = structureSettings;
            }

            public static Builder copyOf(StructureInfo original) {
                return new Builder(new StructureSettingsBuilder(original.biomes()));
            }

            public StructureSettingsBuilder getStructureSettings() {
                return structureSettings;
            }

            public StructureInfo build() {
                return new StructureInfo(structureSettings.getBiomes());
            }
        }
    }

    public static class StructureSettingsBuilder {
        private HolderSet<Biome> biomes;

        public StructureSettingsBuilder(HolderSet<Biome> biomes) {
            this.biomes = biomes;
        }

        public HolderSet<Biome> getBiomes() {
            return biomes;
        }

        public void setBiomes(HolderSet<Biome> biomes) {
            this.biomes = biomes;
        }
    }
}
