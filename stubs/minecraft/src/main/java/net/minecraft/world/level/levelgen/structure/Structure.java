// Stand-in for net.minecraft.world.level.levelgen.structure.Structure (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A kind of structure with its settings: the biomes it may start in, the decoration step it is
 * placed in and how terrain adapts to it. Subclasses find where a start goes and build its pieces.
 */
public abstract class Structure {
    /** DIRECT_CODEC: dispatches on the structure type. */
    public static final Codec<Structure> f_226553_ = Codec.lazyInitialized(Structure::typeDispatchCodec);

    /**
     * These settings lack the spawn overrides by mob category that Minecraft's StructureSettings
     * also holds.
     */
    protected final StructureSettings f_226554_;

    /** The biomes, decoration step and terrain adaptation of a structure. */
    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step,
            TerrainAdjustment terrainAdaptation) {
    }

    /** Everything a structure needs to decide on a start in one chunk. */
    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_,
            RandomState f_226624_, StructureTemplateManager f_226625_, WorldgenRandom f_226626_, long f_226627_,
            ChunkPos f_226628_, LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                RandomState randomState, StructureTemplateManager structureTemplateManager, long seed,
                ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    seededRandom(seed, chunkPos), seed, chunkPos, heightAccessor, validBiome);
        }

        public RegistryAccess registryAccess() {
            return f_226621_;
        }

        public ChunkGenerator chunkGenerator() {
            return f_226622_;
        }

        public BiomeSource biomeSource() {
            return f_226623_;
        }

        public RandomState randomState() {
            return f_226624_;
        }

        public StructureTemplateManager structureTemplateManager() {
            return f_226625_;
        }

        public WorldgenRandom random() {
            return f_226626_;
        }

        public long seed() {
            return f_226627_;
        }

        public ChunkPos chunkPos() {
            return f_226628_;
        }

        public LevelHeightAccessor heightAccessor() {
            return f_226629_;
        }

        public Predicate<Holder<Biome>> validBiome() {
            return f_226630_;
        }

        private static WorldgenRandom seededRandom(long seed, ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.m_190068_(seed, chunkPos.f_45578_, chunkPos.f_45579_);
            return random;
        }
    }

    /** Where a start goes and how its pieces are built. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            // Builds a new builder from the consumer on each call; Minecraft's GenerationStub may
            // instead hold an already built StructurePiecesBuilder and return it.
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }

    protected Structure(StructureSettings settings) {
        this.f_226554_ = settings;
    }

    /** The structure types by the ids they are registered under; jigsaw is always there. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Codec<Structure> typeDispatchCodec() {
        Registry<Object> types = BuiltInRegistries.STRUCTURE_TYPE;
        ResourceLocation jigsaw = ResourceLocation.withDefaultNamespace("jigsaw");
        // Only jigsaw is added here, if absent; Minecraft's structure type registry holds all its
        // built-in types from bootstrap.
        if (!types.containsKey(jigsaw)) {
            Registry.register(types, jigsaw, net.minecraft.world.level.levelgen.structure.structures.JigsawStructure.TYPE);
        }
        Codec<StructureType<?>> typeCodec = ResourceLocation.f_135803_.comapFlatMap(
                id -> types.m_7745_(id) instanceof StructureType<?> type ? DataResult.success(type)
                        : DataResult.error(() -> "Unknown structure type: " + id),
                types::m_7981_);
        return typeCodec.dispatch(Structure::m_213658_, type -> (Codec) type.m_226878_());
    }

    /** biomes. */
    public HolderSet<Biome> m_226559_() {
        return f_226554_.biomes();
    }

    /** step. */
    public GenerationStep.Decoration m_226619_() {
        return f_226554_.step();
    }

    /** terrainAdaptation. */
    public TerrainAdjustment m_226620_() {
        return f_226554_.terrainAdaptation();
    }

    /** adjustBoundingBox: room around the box for terrain adaptation. */
    public BoundingBox m_226569_(BoundingBox box) {
        return m_226620_() == TerrainAdjustment.NONE ? box : box.m_191961_(12);
    }

    /** type. */
    public abstract StructureType<?> m_213658_();

    /** findGenerationPoint. */
    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    /**
     * generate: a start in the chunk if the structure finds a point whose biome is valid, else the
     * invalid start.
     */
    public StructureStart m_226596_(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templateManager, long seed, ChunkPos chunkPos,
            int references, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState,
                templateManager, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = m_214086_(context).filter(found -> isValidBiome(found, context));
        if (stub.isEmpty()) {
            return StructureStart.f_73561_;
        }
        StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
        StructureStart start = new StructureStart(this, chunkPos, references, builder.m_192780_());
        return start.m_73603_() ? start : StructureStart.f_73561_;
    }

    private static boolean isValidBiome(GenerationStub stub, GenerationContext context) {
        BlockPos pos = stub.position();
        return context.validBiome().test(context.chunkGenerator().m_62218_().m_203407_(pos.m_123341_() >> 2,
                pos.m_123342_() >> 2, pos.m_123343_() >> 2, context.randomState().m_224579_()));
    }
}
