// Stand-in for net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.EnumSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * The usual terrain generator: fills chunks from the seed's density functions, water below the
 * sea level and lava near the bottom, then applies the surface rule.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final Codec<NoiseBasedChunkGenerator> f_188604_ = RecordCodecBuilder.create(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(generator -> generator.f_62137_),
            NoiseGeneratorSettings.f_64431_.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::m_224341_))
            .apply(instance, NoiseBasedChunkGenerator::new));

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private final Holder<NoiseGeneratorSettings> settings;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        this.globalFluidPicker = Suppliers.memoize(() -> createFluidPicker(settings.m_203334_()));
    }

    /** Lava up to y -54, the default fluid up to the sea level, air above. */
    private static Aquifer.FluidPicker createFluidPicker(NoiseGeneratorSettings settings) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.f_49991_.m_49966_());
        int seaLevel = settings.f_64444_();
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(seaLevel, settings.f_64441_());
        return (x, y, z) -> y < Math.min(-54, seaLevel) ? lava : sea;
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return f_188604_;
    }

    /** generatorSettings. */
    public Holder<NoiseGeneratorSettings> m_224341_() {
        return settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int m_6337_() {
        return settings.m_203334_().f_64444_();
    }

    @Override
    public int m_142062_() {
        return settings.m_203334_().f_64439_().f_158688_();
    }

    @Override
    public int m_6331_() {
        return settings.m_203334_().f_64439_().f_64508_();
    }

    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structureManager, Blender blender,
            RandomState randomState) {
        NoiseSettings noise = settings.m_203334_().f_64439_().m_224530_(chunk.m_183618_());
        ChunkPos pos = chunk.m_7697_();
        int cells = 16 / noise.m_189213_();
        // The game's generator passes a beardifier built from the structures in this chunk, so
        // terrain adapts around them. This stub passes the plain marker, which NoiseChunk keeps as
        // it is, so structureManager has no effect on the densities.
        return new NoiseChunk(cells, randomState, pos.m_45604_(), pos.m_45605_(), noise,
                DensityFunctions.BeardifierMarker.INSTANCE, settings.m_203334_(), globalFluidPicker.get(), blender);
    }

    protected OptionalInt m_224239_(LevelHeightAccessor heightAccessor, RandomState randomState, int x, int z,
            MutableObject<NoiseColumn> columnRef, Predicate<BlockState> stopPredicate) {
        return iterateNoiseColumn(heightAccessor, randomState, x, z, columnRef, stopPredicate);
    }

    /**
     * iterateNoiseColumn: the column's states from the top down into columnRef (if given), and the
     * y above the first state that meets the predicate (if given).
     */
    protected OptionalInt iterateNoiseColumn(LevelHeightAccessor heightAccessor, RandomState randomState, int x, int z,
            MutableObject<NoiseColumn> columnRef, Predicate<BlockState> stopPredicate) {
        NoiseGeneratorSettings generatorSettings = settings.m_203334_();
        NoiseSettings noise = generatorSettings.f_64439_().m_224530_(heightAccessor);
        if (noise.f_64508_() <= 0) {
            return OptionalInt.empty();
        }
        NoiseChunk noiseChunk = new NoiseChunk(1, randomState, x, z, noise, DensityFunctions.BeardifierMarker.INSTANCE,
                generatorSettings, globalFluidPicker.get(), Blender.m_190153_());
        BlockState[] states = columnRef == null ? null : new BlockState[noise.f_64508_()];
        noiseChunk.m_188791_();
        noiseChunk.m_209230_(x, 0.0);
        noiseChunk.m_209241_(z, 0.0);
        OptionalInt result = OptionalInt.empty();
        for (int i = noise.f_64508_() - 1; i >= 0; --i) {
            int y = noise.f_158688_() + i;
            noiseChunk.m_209191_(y, 0.0);
            BlockState state = noiseChunk.m_209247_();
            if (state == null) {
                state = generatorSettings.f_64440_();
            }
            if (states != null) {
                states[i] = state;
            }
            if (stopPredicate != null && stopPredicate.test(state)) {
                // When a column is also requested, this stub records the match and keeps filling
                // the rest of the array. The game's version returns at the first match, which
                // leaves the lower entries unset.
                result = OptionalInt.of(y + 1);
                if (states == null) {
                    break;
                }
                stopPredicate = null;
            }
        }
        noiseChunk.m_209248_();
        if (columnRef != null) {
            columnRef.setValue(new NoiseColumn(noise.f_158688_(), states));
        }
        return result;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        return m_224239_(heightAccessor, randomState, x, z, null, type.m_64299_())
                .orElse(heightAccessor.m_141937_());
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        MutableObject<NoiseColumn> column = new MutableObject<>();
        m_224239_(heightAccessor, randomState, x, z, column, state -> false);
        return column.getValue();
    }

    @Override
    public void m_213600_(List<String> info, RandomState randomState, BlockPos pos) {
        // The game's generator writes the noise router's sampled values at this position on this
        // line. This stub adds only a rounded surface height.
        info.add("NoiseRouter surface " + Math.round(randomState.surfaceHeight(pos.m_123341_(), pos.m_123343_())));
    }

    /** fillFromNoise: every block of the chunk from the noise, then the heightmaps. */
    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> doFill(blender, structureManager, randomState, chunk), executor);
    }

    private ChunkAccess doFill(Blender blender, StructureManager structureManager, RandomState randomState,
            ChunkAccess chunk) {
        NoiseChunk noiseChunk = chunk.m_223012_(c -> createNoiseChunk(c, structureManager, blender, randomState));
        NoiseSettings noise = noiseChunk.noiseSettings();
        BlockState defaultBlock = settings.m_203334_().f_64440_();
        ChunkPos pos = chunk.m_7697_();
        int minY = noise.f_158688_();
        int maxY = minY + noise.f_64508_();
        int cellHeight = noise.m_189212_();
        int cellWidth = noise.m_189213_();
        int cellCount = 16 / cellWidth;
        noiseChunk.m_188791_();
        for (int cellX = 0; cellX < cellCount; ++cellX) {
            noiseChunk.m_188749_(cellX);
            for (int cellZ = 0; cellZ < cellCount; ++cellZ) {
                for (int cellY = noise.f_64508_() / cellHeight - 1; cellY >= 0; --cellY) {
                    noiseChunk.m_188810_(cellY, cellZ);
                    for (int dy = cellHeight - 1; dy >= 0; --dy) {
                        int y = minY + cellY * cellHeight + dy;
                        if (y >= maxY) {
                            continue;
                        }
                        LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
                        noiseChunk.m_209191_(y, (double) dy / cellHeight);
                        for (int dx = 0; dx < cellWidth; ++dx) {
                            int x = pos.m_45604_() + cellX * cellWidth + dx;
                            noiseChunk.m_209230_(x, (double) dx / cellWidth);
                            for (int dz = 0; dz < cellWidth; ++dz) {
                                int z = pos.m_45605_() + cellZ * cellWidth + dz;
                                noiseChunk.m_209241_(z, (double) dz / cellWidth);
                                BlockState state = noiseChunk.m_209247_();
                                if (state == null) {
                                    state = defaultBlock;
                                }
                                if (state != AIR && !state.m_60795_()) {
                                    // Unlike the game's generator, nothing here locks the chunk
                                    // sections, updates the heightmaps per block or marks fluid
                                    // positions for post-processing. The heightmaps are instead
                                    // primed once, after the whole loop.
                                    section.m_62991_(x & 15, y & 15, z & 15, state, false);
                                }
                            }
                        }
                    }
                }
                noiseChunk.m_188804_();
            }
        }
        noiseChunk.m_209248_();
        Heightmap.m_64256_(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        return chunk;
    }

    /** createBiomes: the chunk's biome cells from the biome source, through the blender. */
    @Override
    public CompletableFuture<ChunkAccess> m_213908_(Executor executor, RandomState randomState, Blender blender,
            StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            chunk.m_183442_(blender.m_183383_(f_62137_), randomState.m_224579_());
            return chunk;
        }, executor);
    }

    /** buildSurface: the settings' surface rule over every column's surface layer, through the game's own overload. */
    @Override
    public void m_214194_(WorldGenRegion level, StructureManager structureManager, RandomState randomState,
            ChunkAccess chunk) {
        // The game's generator hands this overload the level's biome manager, biome registry and
        // blender. This stub passes null for all three and m_224261_ ignores them, so biomes are
        // read straight from the biome source.
        m_224261_(chunk, new WorldGenerationContext(this, chunk), randomState, structureManager, null, null, null);
    }

    /** buildSurface with an explicit generation context, biome manager and registry. */
    public void m_224261_(ChunkAccess chunk, WorldGenerationContext generationContext, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager,
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomeRegistry, Blender blender) {
        buildSurface(chunk, randomState, settings.m_203334_().f_64443_(), generationContext);
    }

    /** Applies a surface rule to the columns of a chunk, from the top solid block down. */
    public void buildSurface(ChunkAccess chunk, RandomState randomState, SurfaceRules.RuleSource rule,
            WorldGenerationContext generationContext) {
        SurfaceRules.Context context = new SurfaceRules.Context(chunk, randomState,
                pos -> f_62137_.m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2,
                        randomState.m_224579_()), generationContext);
        SurfaceRules.SurfaceRule surfaceRule = rule.apply(context);
        ChunkPos pos = chunk.m_7697_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState defaultBlock = settings.m_203334_().f_64440_();
        int minY = chunk.m_141937_();
        for (int localX = 0; localX < 16; ++localX) {
            for (int localZ = 0; localZ < 16; ++localZ) {
                int x = pos.m_45604_() + localX;
                int z = pos.m_45605_() + localZ;
                int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, localX, localZ) + 1;
                int surfaceDepth = 3 + (int) Math.floor(randomState.m_224560_(Noises.f_189257_)
                        .m_75380_(x, 0.0, z) * 2.0);
                int minSurface = top - 8;
                context.updateXZ(x, z, surfaceDepth, minSurface, false);
                int stoneDepthAbove = 0;
                int waterHeight = Integer.MIN_VALUE;
                for (int y = top; y >= minY; --y) {
                    cursor.m_122178_(x, y, z);
                    BlockState state = chunk.m_8055_(cursor);
                    if (state.m_60795_()) {
                        stoneDepthAbove = 0;
                        waterHeight = Integer.MIN_VALUE;
                        continue;
                    }
                    if (!state.m_60819_().m_76178_()) {
                        if (waterHeight == Integer.MIN_VALUE) {
                            waterHeight = y + 1;
                        }
                        continue;
                    }
                    ++stoneDepthAbove;
                    if (stoneDepthAbove > surfaceDepth + 8) {
                        break;
                    }
                    if (state != defaultBlock) {
                        continue;
                    }
                    context.updateY(stoneDepthAbove, 0, waterHeight, y);
                    BlockState replacement = surfaceRule.m_183550_(x, y, z);
                    if (replacement != null) {
                        chunk.m_6978_(cursor.m_7949_(), replacement, false);
                    }
                }
            }
        }
    }

    /**
     * applyCarvers: the carvers of the biomes of the chunks within eight chunks, each started with a
     * random seeded by the seed, its chunk and its index, cut into this chunk.
     */
    @Override
    public void m_213679_(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
        if (!(chunk instanceof net.minecraft.world.level.chunk.ProtoChunk proto)) {
            return;
        }
        net.minecraft.world.level.chunk.CarvingMask mask = proto.m_183613_(step);
        WorldGenerationContext context = new WorldGenerationContext(this, chunk);
        ChunkPos pos = chunk.m_7697_();
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        for (int dx = -8; dx <= 8; ++dx) {
            for (int dz = -8; dz <= 8; ++dz) {
                ChunkPos start = new ChunkPos(pos.f_45578_ + dx, pos.f_45579_ + dz);
                BlockPos center = new BlockPos(start.m_45604_() + 8, 0, start.m_45605_() + 8);
                var biome = f_62137_.m_203407_(center.m_123341_() >> 2, 0, center.m_123343_() >> 2,
                        randomState.m_224579_());
                int index = 0;
                for (var carver : m_223131_(biome).m_204187_(step)) {
                    random.m_190068_(seed + index, start.f_45578_, start.f_45579_);
                    if (carver.m_203334_().m_224897_(random)) {
                        carver.m_203334_().m_224899_(context, chunk, random, start, mask);
                    }
                    ++index;
                }
            }
        }
    }

    /** spawnOriginalMobs: no mobs are spawned by generation here. */
    @Override
    public void m_6929_(WorldGenRegion level) {
    }
}
