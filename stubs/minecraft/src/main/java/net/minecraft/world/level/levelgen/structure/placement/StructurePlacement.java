// Stand-in for net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Where the structures of a set may start: the subclass picks candidate chunks, a frequency
 * thins them out and an exclusion zone keeps them away from another set.
 */
public abstract class StructurePlacement {
    /** CODEC: dispatches on the placement type. */
    public static final Codec<StructurePlacement> f_205036_ = Codec.lazyInitialized(StructurePlacement::typeDispatchCodec);

    /** A block offset written as [x, y, z]. */
    static final Codec<Vec3i> VEC3I_CODEC = Codec.INT.listOf().comapFlatMap(
            list -> list.size() == 3 ? com.mojang.serialization.DataResult.success(new Vec3i(list.get(0), list.get(1), list.get(2)))
                    : com.mojang.serialization.DataResult.error(() -> "Expected 3 coordinates, got " + list),
            vec -> java.util.List.of(vec.m_123341_(), vec.m_123342_(), vec.m_123343_()));

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /** The placement types by the ids they are registered under; random_spread is always there. */
    private static Codec<StructurePlacement> typeDispatchCodec() {
        Registry<StructurePlacementType<?>> types = BuiltInRegistries.STRUCTURE_PLACEMENT;
        ResourceLocation randomSpread = ResourceLocation.withDefaultNamespace("random_spread");
        // Minecraft registers its placement types at bootstrap; this codec adds random_spread to
        // the registry itself when it is missing.
        if (!types.containsKey(randomSpread)) {
            StructurePlacementType<RandomSpreadStructurePlacement> type = () -> RandomSpreadStructurePlacement.f_204975_;
            Registry.register(types, randomSpread, type);
        }
        Codec<StructurePlacementType<?>> typeCodec = ResourceLocation.f_135803_.comapFlatMap(
                id -> types.containsKey(id) ? DataResult.success(types.m_7745_(id))
                        : DataResult.error(() -> "Unknown structure placement type: " + id),
                types::m_7981_);
        return typeCodec.dispatch(StructurePlacement::m_203443_, StructurePlacementType::m_205000_);
    }

    /** placementCodec: the shared fields of every placement. */
    protected static <S extends StructurePlacement> Products.P5<S, Vec3i, FrequencyReductionMethod, Float, Integer,
            Optional<ExclusionZone>> m_227041_(RecordCodecBuilder.Instance<S> instance) {
        // Offsets decode at any size here, while Minecraft's locate_offset codec limits each
        // coordinate to 16 either way; its exclusion_zone codec also reads the other set.
        return instance.group(
                VEC3I_CODEC.optionalFieldOf("locate_offset", Vec3i.f_123288_).forGetter(StructurePlacement::m_227072_),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::m_227073_),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::m_227074_),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::m_227075_),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::m_227076_));
    }

    /** locateOffset. */
    protected Vec3i m_227072_() {
        return locateOffset;
    }

    /** frequencyReductionMethod. */
    public FrequencyReductionMethod m_227073_() {
        return frequencyReductionMethod;
    }

    /** frequency. */
    public float m_227074_() {
        return frequency;
    }

    /** salt. */
    public int m_227075_() {
        return salt;
    }

    /** exclusionZone. */
    public Optional<ExclusionZone> m_227076_() {
        return exclusionZone;
    }

    /** isStructureChunk: a candidate chunk that survives the frequency and the exclusion zone. */
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        if (!m_214090_(state, chunkX, chunkZ)) {
            return false;
        }
        if (frequency < 1.0F && !frequencyReductionMethod.m_227119_(state.m_254887_(), salt, chunkX, chunkZ, frequency)) {
            return false;
        }
        return exclusionZone.map(zone -> !zone.m_227126_(state, chunkX, chunkZ)).orElse(true);
    }

    /** isPlacementChunk. */
    protected abstract boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    /** getLocatePos: the chunk's corner moved by the locate offset. */
    public BlockPos m_227039_(ChunkPos pos) {
        return new BlockPos(pos.m_45604_(), 0, pos.m_45605_()).m_121955_(locateOffset);
    }

    /** type. */
    public abstract StructurePlacementType<?> m_203443_();

    /** How a frequency below one thins out candidate chunks. */
    public enum FrequencyReductionMethod {
        DEFAULT("default"),
        LEGACY_TYPE_1("legacy_type_1"),
        LEGACY_TYPE_2("legacy_type_2"),
        LEGACY_TYPE_3("legacy_type_3");

        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.xmap(FrequencyReductionMethod::byName,
                FrequencyReductionMethod::getSerializedName);

        private final String name;

        FrequencyReductionMethod(String name) {
            this.name = name;
        }

        static FrequencyReductionMethod byName(String name) {
            for (FrequencyReductionMethod method : values()) {
                if (method.name.equals(name)) {
                    return method;
                }
            }
            // An unknown name decodes to DEFAULT here, where Minecraft's codec reports an error.
            return DEFAULT;
        }

        public String getSerializedName() {
            return name;
        }

        /** shouldGenerate: a draw from a random seeded by seed, salt, chunk and method. */
        public boolean m_227119_(long seed, int salt, int chunkX, int chunkZ, float frequency) {
            // Every method here draws the same way, with the salt shifted by the ordinal, unlike
            // Minecraft, where each method has its own reducer and the legacy ones follow older
            // seeding schemes.
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.m_190058_(seed, chunkX, chunkZ, salt + ordinal() * 0x3C6EF372);
            return random.m_188501_() < frequency;
        }
    }

    /** No start within chunkCount chunks of a start of the other set. */
    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
        /**
         * Only chunk_count is read and the other set is left null, so a decoded zone never forbids
         * a chunk; Minecraft's codec also reads other_set.
         */
        public static final Codec<ExclusionZone> CODEC = Codec.intRange(1, 16).fieldOf("chunk_count")
                .xmap(count -> new ExclusionZone(null, count), ExclusionZone::chunkCount).codec();

        /** isPlacementForbidden. */
        boolean m_227126_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
            return otherSet != null && state.m_223141_(otherSet, chunkX, chunkZ, chunkCount);
        }
    }
}
