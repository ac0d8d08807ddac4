// Stand-in for net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Starts on rings around the origin: count starts, the first ring at distance chunks, spread per ring. */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone, int distance, int spread, int count) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    /** distance / spread / count. */
    public int m_204958_() {
        return distance;
    }

    public int m_204962_() {
        return spread;
    }

    public int m_204963_() {
        return count;
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // A null ring list throws here, where Minecraft returns false for it.
        for (ChunkPos pos : state.m_255182_(this)) {
            if (pos.f_45578_ == chunkX && pos.f_45579_ == chunkZ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        // This codec writes no fields and decodes to this same object, unlike Minecraft's
        // concentric_rings codec, which reads and writes the fields.
        return () -> com.mojang.serialization.Codec.unit(this);
    }
}
