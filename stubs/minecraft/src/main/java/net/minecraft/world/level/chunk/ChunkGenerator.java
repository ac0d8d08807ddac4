// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import java.util.ArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Generates the chunks of a level step by step: structure starts and references, biomes, terrain
 * (in subclasses), surface, carvers and features.
 */
public abstract class ChunkGenerator {
    /** CODEC: dispatches on the "type" a generator's codec is registered under. */
    public static final Codec<ChunkGenerator> f_62136_ = Codec.lazyInitialized(ChunkGenerator::typeDispatchCodec);

    protected final BiomeSource f_62137_;
    private final Function<Holder<Biome>, BiomeGenerationSettings> f_223021_;
    private Supplier<List<FeatureSorter.StepFeatureData>> f_223020_;

    public ChunkGenerator(BiomeSource biomeSource) {
        this(biomeSource, holder -> holder.m_203334_().m_47536_());
    }

    public ChunkGenerator(BiomeSource biomeSource, Function<Holder<Biome>, BiomeGenerationSettings> settings) {
        this.f_62137_ = biomeSource;
        this.f_223021_ = settings;
        this.f_223020_ = Suppliers.memoize(() -> FeatureSorter.m_220603_(
                List.copyOf(biomeSource.m_207840_()), holder -> settings.apply(holder).m_47818_(), true));
    }

    /** The codecs by the ids they are registered under; the noise generator's codec is always there. */
    private static Codec<ChunkGenerator> typeDispatchCodec() {
        Registry<Codec<? extends ChunkGenerator>> types = vanillaTypes();
        Codec<Codec<? extends ChunkGenerator>> typeCodec = ResourceLocation.f_135803_.comapFlatMap(
                id -> types.containsKey(id) ? DataResult.success(types.m_7745_(id))
                        : DataResult.error(() -> "Unknown chunk generator type: " + id),
                types::m_7981_);
        return typeCodec.dispatchStable(ChunkGenerator::m_6909_, Function.identity());
    }

    /** The registry of generator codecs, with the noise generator's registered. */
    private static synchronized Registry<Codec<? extends ChunkGenerator>> vanillaTypes() {
        // Only the noise codec is added here, and only when its id is absent; Minecraft's
        // bootstrap registers the noise, flat and debug generators together.
        Registry<Codec<? extends ChunkGenerator>> types = BuiltInRegistries.CHUNK_GENERATOR;
        ResourceLocation noise = ResourceLocation.withDefaultNamespace("noise");
        if (!types.containsKey(noise)) {
            Registry.register(types, noise, net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator.f_188604_);
        }
        return types;
    }

    /** codec. */
    protected abstract Codec<? extends ChunkGenerator> m_6909_();

    public Codec<? extends ChunkGenerator> codec() {
        return m_6909_();
    }

    /** getTypeNameForDataFixer: the key the codec is registered under. */
    public Optional<ResourceKey<Codec<? extends ChunkGenerator>>> m_187743_() {
        return vanillaTypes().m_7854_(m_6909_());
    }

    /** getBiomeSource. */
    public BiomeSource m_62218_() {
        return f_62137_;
    }

    public BiomeSource getBiomeSource() {
        return m_62218_();
    }

    /** getBiomeGenerationSettings. */
    public BiomeGenerationSettings m_223131_(Holder<Biome> biome) {
        return f_223021_.apply(biome);
    }

    /** createState. */
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> structureSets, RandomState randomState,
            long seed) {
        return ChunkGeneratorStructureState.m_255297_(randomState, seed, f_62137_, structureSets);
    }

    /** createBiomes: fills the chunk's biome cells from the biome source. */
    public CompletableFuture<ChunkAccess> m_213908_(Executor executor, RandomState randomState, Blender blender,
            StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            // Fills biomes straight from the biome source and ignores the blender; Minecraft's
            // createBiomes takes its biome resolver from the blender, so chunks next to old
            // terrain are blended.
            chunk.m_183442_(f_62137_, randomState.m_224579_());
            return chunk;
        }, executor);
    }

    /** applyCarvers. */
    public abstract void m_213679_(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step);

    /** buildSurface. */
    public abstract void m_214194_(WorldGenRegion level, StructureManager structureManager, RandomState randomState,
            ChunkAccess chunk);

    /** spawnOriginalMobs. */
    public abstract void m_6929_(WorldGenRegion level);

    /** getGenDepth. */
    public abstract int m_6331_();

    /** fillFromNoise. */
    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender,
            RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    /** getSeaLevel. */
    public abstract int m_6337_();

    /** getMinY. */
    public abstract int m_142062_();

    /** getBaseHeight. */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState);

    /** getBaseColumn. */
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState);

    /** addDebugScreenInfo. */
    public abstract void m_213600_(List<String> info, RandomState randomState, BlockPos pos);

    public int getBaseHeight(int x, int z, Heightmap.Types type, ServerLevel level, RandomState randomState) {
        return m_214096_(x, z, type, level, randomState);
    }

    public NoiseColumn getBaseColumn(int x, int z, ServerLevel level, RandomState randomState) {
        return m_214184_(x, z, level, randomState);
    }

    public NoiseColumn m_214184_(int x, int z, ServerLevel level, RandomState randomState) {
        return m_214184_(x, z, (LevelHeightAccessor) level, randomState);
    }

    /** getFirstFreeHeight. */
    public int m_223221_(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        return m_214096_(x, z, type, heightAccessor, randomState);
    }

    /** getFirstOccupiedHeight. */
    public int m_223235_(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        return m_214096_(x, z, type, heightAccessor, randomState) - 1;
    }

    /**
     * applyBiomeDecoration: step by step, first the pieces of the structures of that step whose
     * starts this chunk refers to, then the features of every biome found in the chunk; each with
     * its own seeded random.
     */
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.m_7697_();
        BlockPos origin = new BlockPos(pos.m_45604_(), chunk.m_141937_(), pos.m_45605_());
        BoundingBox chunkBox = new BoundingBox(pos.m_45604_(), chunk.m_141937_(), pos.m_45605_(), pos.m_45604_() + 15,
                chunk.m_151558_() - 1, pos.m_45605_() + 15);
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (LevelChunkSection section : chunk.m_7103_()) {
            section.m_187996_().m_196879_(biome -> {
                if (biome != null) {
                    biomes.add(biome);
                }
            });
        }
        List<StructureStart> starts = referencedStarts(level, chunk);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        long decorationSeed = random.m_64690_(level.m_7328_(), origin.m_123341_(), origin.m_123343_());
        List<FeatureSorter.StepFeatureData> featureSteps = f_223020_.get();
        int steps = Math.max(featureSteps.size(), GenerationStep.Decoration.values().length);
        for (int step = 0; step < steps; ++step) {
            int index = 0;
            // Structure starts are placed here whatever the structure manager says about
            // generating structures; Minecraft's applyBiomeDecoration skips them when structure
            // generation is off.
            for (StructureStart start : starts) {
                if (start.m_226861_().m_226619_().ordinal() == step) {
                    // The seed index here is the start's place in the referenced list, counted
                    // over starts of every step; Minecraft counts the structures registered for
                    // the step, so the seeds differ.
                    random.m_190064_(decorationSeed, index, step);
                    start.m_226850_(level, structureManager, this, random, chunkBox, pos);
                }
                ++index;
            }
            if (step >= featureSteps.size()) {
                continue;
            }
            FeatureSorter.StepFeatureData data = featureSteps.get(step);
            List<PlacedFeature> wanted = new ArrayList<>();
            for (Holder<Biome> biome : biomes) {
                List<net.minecraft.core.HolderSet<PlacedFeature>> features = m_223131_(biome).m_47818_();
                if (step < features.size()) {
                    for (Holder<PlacedFeature> feature : features.get(step)) {
                        if (!wanted.contains(feature.m_203334_())) {
                            wanted.add(feature.m_203334_());
                        }
                    }
                }
            }
            wanted.sort(java.util.Comparator.comparingInt(data.f_220626_()::applyAsInt));
            for (PlacedFeature feature : wanted) {
                random.m_190064_(decorationSeed, data.f_220626_().applyAsInt(feature), step);
                feature.m_226357_(level, this, random, origin);
            }
        }
    }

    /** The valid starts this chunk refers to, each once, read from the chunks they started in. */
    private static List<StructureStart> referencedStarts(WorldGenLevel level, ChunkAccess chunk) {
        List<StructureStart> starts = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> entry : chunk.m_62769_().entrySet()) {
            for (long reference : entry.getValue()) {
                ChunkPos startPos = new ChunkPos(reference);
                ChunkAccess startChunk = startPos.equals(chunk.m_7697_()) ? chunk
                        : level.m_6325_(startPos.f_45578_, startPos.f_45579_);
                StructureStart start = startChunk.m_213652_(entry.getKey());
                if (start != null && start.m_73603_() && !starts.contains(start)) {
                    starts.add(start);
                }
            }
        }
        for (StructureStart start : chunk.m_6633_().values()) {
            if (start.m_73603_() && !starts.contains(start)) {
                starts.add(start);
            }
        }
        return starts;
    }

    /**
     * createStructures: for every structure set whose placement picks this chunk, draws its
     * structures by weight (seeded by level seed and chunk) until one gives a valid start.
     */
    public void m_255037_(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
            StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templateManager) {
        ChunkPos pos = chunk.m_7697_();
        for (Holder<StructureSet> holder : structureState.m_255252_()) {
            StructureSet set = holder.m_203334_();
            if (!set.f_210004_().m_255071_(structureState, pos.f_45578_, pos.f_45579_)) {
                continue;
            }
            List<StructureSet.StructureSelectionEntry> available = new ArrayList<>(set.f_210003_());
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.m_190068_(structureState.m_254887_(), pos.f_45578_, pos.f_45579_);
            int totalWeight = 0;
            for (StructureSet.StructureSelectionEntry entry : available) {
                totalWeight += entry.f_210027_();
            }
            while (!available.isEmpty() && totalWeight > 0) {
                int draw = random.m_188503_(totalWeight);
                int index = 0;
                for (StructureSet.StructureSelectionEntry entry : available) {
                    draw -= entry.f_210027_();
                    if (draw < 0) {
                        break;
                    }
                    ++index;
                }
                StructureSet.StructureSelectionEntry selected = available.get(index);
                Structure structure = selected.f_210026_().m_203334_();
                StructureStart existing = chunk.m_213652_(structure);
                int references = existing == null ? 0 : existing.m_73609_();
                StructureStart start = structure.m_226596_(registryAccess, this, f_62137_, structureState.m_255046_(),
                        templateManager, structureState.m_254887_(), pos, references, chunk,
                        structure.m_226559_()::m_203333_);
                if (start.m_73603_()) {
                    chunk.m_213792_(structure, start);
                    break;
                }
                available.remove(index);
                totalWeight -= selected.f_210027_();
            }
        }
    }

    /**
     * createReferences: records in this chunk every start of the chunks within eight chunks whose
     * box reaches into it.
     */
    public void m_223076_(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        int minX = pos.m_45604_();
        int minZ = pos.m_45605_();
        for (int x = pos.f_45578_ - 8; x <= pos.f_45578_ + 8; ++x) {
            for (int z = pos.f_45579_ - 8; z <= pos.f_45579_ + 8; ++z) {
                long reference = ChunkPos.m_45589_(x, z);
                ChunkAccess other = level.m_6325_(x, z);
                for (StructureStart start : other.m_6633_().values()) {
                    if (start.m_73603_() && start.m_73601_().m_71019_(minX, minZ, minX + 15, minZ + 15)) {
                        chunk.m_213843_(start.m_226861_(), reference);
                    }
                }
            }
        }
    }

    /** Keeps biome lists in the feature order fresh after biomes change. */
    protected void refreshFeaturesPerStep() {
        this.f_223020_ = Suppliers.memoize(() -> FeatureSorter.m_220603_(
                List.copyOf(f_62137_.m_207840_()), holder -> f_223021_.apply(holder).m_47818_(), true));
    }
}
