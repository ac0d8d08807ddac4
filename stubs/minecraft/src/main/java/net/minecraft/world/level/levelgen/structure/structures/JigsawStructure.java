// Stand-in for net.minecraft.world.level.levelgen.structure.structures.JigsawStructure (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * A structure assembled from template pools: a start element from the start pool at the chunk,
 * on the surface. The stand-in places the start element only; jigsaw connections are not followed.
 */
public class JigsawStructure extends Structure {
    /** {"biomes", "step", "terrain_adaptation", "start_pool", "size"}; other fields are not read. */
    public static final Codec<JigsawStructure> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegistryCodecs.homogeneousList(Registries.f_256952_).fieldOf("biomes")
                    .forGetter(structure -> structure.f_226554_.biomes()),
            Codec.STRING.xmap(JigsawStructure::step, step -> step.name().toLowerCase(java.util.Locale.ROOT))
                    .fieldOf("step").forGetter(structure -> structure.f_226554_.step()),
            Codec.STRING.xmap(JigsawStructure::adaptation, adaptation -> adaptation.getSerializedName())
                    .optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE)
                    .forGetter(structure -> structure.f_226554_.terrainAdaptation()),
            StructureTemplatePool.f_210555_.fieldOf("start_pool").forGetter(structure -> structure.f_227605_),
            Codec.intRange(0, 20).fieldOf("size").forGetter(JigsawStructure::maxDepth))
            .apply(instance, (biomes, step, adaptation, pool, size) ->
                    new JigsawStructure(new StructureSettings(biomes, step, adaptation), pool, size)));
    /** The type jigsaw structures are registered under. */
    public static final StructureType<JigsawStructure> TYPE = () -> CODEC;

    private final Holder<StructureTemplatePool> f_227605_;
    private final int maxDepth;

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int maxDepth) {
        super(settings);
        this.f_227605_ = startPool;
        this.maxDepth = maxDepth;
    }

    public int maxDepth() {
        return maxDepth;
    }

    @Override
    public StructureType<?> m_213658_() {
        return TYPE;
    }

    /**
     * An unknown step falls back to SURFACE_STRUCTURES in this stub, where Minecraft's codec gives
     * a decoding error.
     */
    private static GenerationStep.Decoration step(String name) {
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            if (step.getSerializedName().equals(name)) {
                return step;
            }
        }
        return GenerationStep.Decoration.SURFACE_STRUCTURES;
    }

    /**
     * An unknown name falls back to NONE in this stub, where Minecraft's codec gives a decoding
     * error.
     */
    private static TerrainAdjustment adaptation(String name) {
        for (TerrainAdjustment adjustment : TerrainAdjustment.values()) {
            if (adjustment.getSerializedName().equals(name)) {
                return adjustment;
            }
        }
        return TerrainAdjustment.NONE;
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        return JigsawPlacement.m_227238_(context, f_227605_);
    }
}
