// Stand-in for net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** One candidate chunk per square cell of spacing chunks, at least separation chunks from the cell's far edge. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    public static final Codec<RandomSpreadStructurePlacement> f_204975_ = RecordCodecBuilder.create(instance -> instance.group(
            VEC3I_CODEC.optionalFieldOf("locate_offset", Vec3i.f_123288_).forGetter(RandomSpreadStructurePlacement::m_227072_),
            FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                    .forGetter(RandomSpreadStructurePlacement::m_227073_),
            Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(RandomSpreadStructurePlacement::m_227074_),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(RandomSpreadStructurePlacement::m_227075_),
            ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(RandomSpreadStructurePlacement::m_227076_),
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::m_205003_),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::m_205004_),
            RandomSpreadType.f_205014_.optionalFieldOf("spread_type", RandomSpreadType.LINEAR)
                    .forGetter(RandomSpreadStructurePlacement::m_205005_))
            .apply(instance, RandomSpreadStructurePlacement::new));

    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone, int spacing, int separation,
            RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        // A separation equal to or larger than the spacing throws here in any use, unlike
        // Minecraft, where the codec's validation returns an error result and the constructor
        // itself does not check.
        if (spacing <= separation) {
            throw new IllegalArgumentException("Spacing has to be larger than separation");
        }
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        this(Vec3i.f_123288_, FrequencyReductionMethod.DEFAULT, 1.0F, salt, Optional.empty(), spacing, separation,
                spreadType);
    }

    /** spacing. */
    public int m_205003_() {
        return spacing;
    }

    /** separation. */
    public int m_205004_() {
        return separation;
    }

    /** spreadType. */
    public RandomSpreadType m_205005_() {
        return spreadType;
    }

    /** getPotentialStructureChunk: the candidate chunk of the cell that holds the given chunk. */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.m_190058_(seed, cellX, cellZ, m_227075_());
        int limit = spacing - separation;
        int offsetX = spreadType.m_207025_(random, limit);
        int offsetZ = spreadType.m_207025_(random, limit);
        return new ChunkPos(cellX * spacing + offsetX, cellZ * spacing + offsetZ);
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos candidate = m_227008_(state.m_254887_(), chunkX, chunkZ);
        return candidate.f_45578_ == chunkX && candidate.f_45579_ == chunkZ;
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        // Each call builds a new type object, unlike Minecraft, which returns its single
        // registered random_spread type.
        StructurePlacementType<RandomSpreadStructurePlacement> type = () -> f_204975_;
        return type;
    }
}
