// Part of the stand-in for the host's start: the world's registries and dimensions, read from the data packs as
// the game's world loading does, and the world's level.dat.
package net.minecraftforge.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.Lifecycle;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.carver.CarverDebugSettings;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.storage.PrimaryLevelData;
import org.slf4j.Logger;

/**
 * What a world is made of before its levels exist. The registries are the game's static ones plus the data-driven
 * worldgen registries, filled from the data packs ({@code data/<ns>/<registry>/<path>.json}, decoded with the
 * codecs the stand-in has; an entry that fails to decode is logged and left out). Built-in defaults (the overworld
 * dimension type, a plains biome and the biomes the built-in multi-noise presets name, those presets, the overworld
 * noise settings) are there unless a pack supplies its own.
 *
 * <p>The overworld's generator: the world preset named by the world's level.dat (or, for a new world, by the
 * {@code level-type} in server.properties, default {@code minecraft:normal}) when a pack ships it, else a pack's
 * {@code dimension/overworld.json}, else the stand-in's noise generator over plains. Every other
 * {@code dimension/*.json} the packs ship adds a level.
 */
public final class WorldSetup {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ResourceKey<Biome> PLAINS =
            ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));
    private static final ResourceKey<ConfiguredWorldCarver<?>> CAVE =
            ResourceKey.create(Registries.CONFIGURED_CARVER, ResourceLocation.withDefaultNamespace("cave"));
    private static final String NORMAL_PRESET = "minecraft:normal";

    private final RegistryAccess.Frozen registries;
    private final Map<ResourceKey<Level>, LevelStem> dimensions;
    private final PrimaryLevelData levelData;
    private final long seed;
    private final String preset;

    private WorldSetup(RegistryAccess.Frozen registries, Map<ResourceKey<Level>, LevelStem> dimensions,
            PrimaryLevelData levelData, long seed, String preset) {
        this.registries = registries;
        this.dimensions = dimensions;
        this.levelData = levelData;
        this.seed = seed;
        this.preset = preset;
    }

    public RegistryAccess.Frozen registries() {
        return registries;
    }

    public Map<ResourceKey<Level>, LevelStem> dimensions() {
        return dimensions;
    }

    public PrimaryLevelData levelData() {
        return levelData;
    }

    public long seed() {
        return seed;
    }

    public String preset() {
        return preset;
    }

    /** Reads level.dat (or starts a new world from server.properties) and builds registries and dimensions. */
    public static WorldSetup load(Path serverDir, Path worldDir, ResourceManager resources) throws IOException {
        Path levelDat = worldDir.resolve("level.dat");
        PrimaryLevelData data;
        long seed;
        String preset;
        if (Files.isRegularFile(levelDat)) {
            CompoundTag root = NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap());
            CompoundTag tag = root.m_128469_("Data");
            data = PrimaryLevelData.parse(tag, WorldDataConfiguration.DEFAULT, Lifecycle.stable());
            CompoundTag settings = tag.m_128469_("WorldGenSettings");
            seed = settings.m_128454_("seed");
            // The game's own level.dat keeps no preset key under WorldGenSettings, so a world the
            // game wrote always reads here as minecraft:normal. The game rebuilds its levels from
            // the dimensions it stores next to the seed.
            preset = settings.m_128441_("preset") ? settings.m_128461_("preset") : NORMAL_PRESET;
        } else {
            Map<String, String> properties = properties(serverDir.resolve("server.properties"));
            data = new PrimaryLevelData(properties.getOrDefault("level-name", worldDir.getFileName().toString()),
                    false, WorldDataConfiguration.DEFAULT, Lifecycle.stable());
            seed = seedOf(properties.getOrDefault("level-seed", ""));
            preset = properties.getOrDefault("level-type", NORMAL_PRESET);
            if (!preset.contains(":")) {
                preset = "minecraft:" + preset;
            }
        }

        Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            all.put(registry.key(), registry);
        }
        // Entries read later may name those read before them: the lookup sees the registries as they fill.
        RegistryAccess lookup = new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) all.get(key));
            }

            @Override
            public java.util.stream.Stream<RegistryEntry<?>> registries() {
                return new RegistryAccess.ImmutableRegistryAccess(all).registries();
            }
        };
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, lookup);

        MappedRegistry<DimensionType> dimensionTypes = dynamic(all, Registries.DIMENSION_TYPE);
        dimensionTypes.register(BuiltinDimensionTypes.OVERWORLD, overworldType(), Lifecycle.stable());
        load(resources, ops, dynamic(all, Registries.NOISE), NormalNoise.NoiseParameters.f_192851_);
        load(resources, ops, dynamic(all, Registries.DENSITY_FUNCTION), DensityFunction.f_208218_);
        MappedRegistry<ConfiguredWorldCarver<?>> carvers = dynamic(all, Registries.CONFIGURED_CARVER);
        load(resources, ops, carvers, ConfiguredWorldCarver.f_64846_);
        // The game's cave carver, which the biomes name, unless a pack ships it: from y 8 above the bottom to 180 at a
        // chance of 0.15 a chunk, its documented ranges taken at their middles.
        if (!carvers.containsKey(CAVE.location())) {
            carvers.register(CAVE, new ConfiguredWorldCarver<>(WorldCarver.f_64974_, new CaveCarverConfiguration(0.15F,
                    new UniformHeight(-56, 180), 0.5F, CarverDebugSettings.f_159117_, null, 1.05F, 1.05F, -0.7F)),
                    Lifecycle.stable());
        }
        load(resources, ops, dynamic(all, Registries.CONFIGURED_FEATURE), ConfiguredFeature.DIRECT_CODEC);
        load(resources, ops, dynamic(all, Registries.PLACED_FEATURE), PlacedFeature.DIRECT_CODEC);
        MappedRegistry<Biome> biomes = dynamic(all, Registries.BIOME);
        load(resources, ops, biomes, Biome.f_47429_);
        if (!biomes.containsKey(PLAINS.location())) {
            biomes.register(PLAINS, new Biome(true, 0.8F, 0.4F, BiomeGenerationSettings.f_242482_), Lifecycle.stable());
        }
        // The biomes the built-in multi-noise presets name, as plain biomes (the overworld's with the cave carver),
        // unless a pack ships them.
        BiomeGenerationSettings caves = new BiomeGenerationSettings(Map.of(GenerationStep.Carving.AIR,
                HolderSet.m_205800_(List.of(carvers.getHolderOrThrow(CAVE)))), List.of());
        for (Climate.ParameterList<ResourceKey<Biome>> points : MultiNoiseBiomeSourceParameterList.m_274368_().values()) {
            for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> point : points.m_186850_()) {
                String name = point.getSecond().location().m_135815_();
                if (!biomes.containsKey(point.getSecond().location())) {
                    boolean nether = name.startsWith("nether");
                    float temperature = nether ? 2.0F : name.contains("frozen") || name.contains("snowy") ? 0.0F : 0.5F;
                    biomes.register(point.getSecond(), new Biome(!nether, temperature, nether ? 0.0F : 0.5F,
                            nether ? BiomeGenerationSettings.f_242482_ : caves), Lifecycle.stable());
                }
            }
        }
        MappedRegistry<MultiNoiseBiomeSourceParameterList> parameterLists =
                dynamic(all, Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        load(resources, ops, parameterLists, MultiNoiseBiomeSourceParameterList.f_273907_);
        for (MultiNoiseBiomeSourceParameterList.Preset list : MultiNoiseBiomeSourceParameterList.m_274368_().keySet()) {
            if (!parameterLists.containsKey(list.id())) {
                parameterLists.register(ResourceKey.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST,
                        list.id()), new MultiNoiseBiomeSourceParameterList(list,
                        ops.getter(Registries.BIOME).orElseThrow()), Lifecycle.stable());
            }
        }
        MappedRegistry<NoiseGeneratorSettings> noiseSettings = dynamic(all, Registries.NOISE_SETTINGS);
        load(resources, ops, noiseSettings, NoiseGeneratorSettings.f_64430_);
        if (!noiseSettings.containsKey(NoiseGeneratorSettings.f_64432_.location())) {
            noiseSettings.register(NoiseGeneratorSettings.f_64432_, NoiseGeneratorSettings.overworld(),
                    Lifecycle.stable());
        }
        // Processor lists, template pools and structure sets are only counted here, never decoded,
        // so these registries stay empty. The game reads all three from the data packs.
        load(resources, ops, dynamic(all, Registries.PROCESSOR_LIST), null);
        load(resources, ops, dynamic(all, Registries.TEMPLATE_POOL), null);
        load(resources, ops, dynamic(all, Registries.STRUCTURE), Structure.f_226553_);
        load(resources, ops, dynamic(all, Registries.STRUCTURE_SET), null);
        worldPresets(resources, ops, dynamic(all, Registries.WORLD_PRESET), dimensionTypes,
                new LevelStem(dimensionTypes.getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD), plainsGenerator(biomes,
                        noiseSettings)));
        // The damage type registry is created but left empty. The game fills it from the data
        // packs' damage_type entries.
        dynamic(all, Registries.DAMAGE_TYPE);

        Map<ResourceKey<Level>, LevelStem> dimensions = new LinkedHashMap<>();
        Map<String, JsonObject> presetDimensions = presetDimensions(resources, preset);
        LevelStem overworld = null;
        if (presetDimensions != null && presetDimensions.containsKey("minecraft:overworld")) {
            overworld = stem("preset " + preset, presetDimensions.get("minecraft:overworld"), ops, dimensionTypes);
        }
        for (Map.Entry<ResourceLocation, Resource> file
                : resources.m_214159_("dimension", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            ResourceLocation id = strip(file.getKey(), "dimension");
            JsonObject json = json(file.getValue());
            if (json == null) {
                continue;
            }
            if (id.equals(Level.f_46428_.location())) {
                if (overworld == null) {
                    overworld = stem("dimension " + id, json, ops, dimensionTypes);
                }
            } else {
                LevelStem stem = stem("dimension " + id, json, ops, dimensionTypes);
                if (stem != null) {
                    dimensions.put(ResourceKey.create(Registries.DIMENSION, id), stem);
                }
            }
        }
        if (overworld == null) {
            overworld = new LevelStem(dimensionTypes.getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD),
                    plainsGenerator(biomes, noiseSettings));
            LOGGER.info("Overworld: the stand-in noise generator over plains (no pack ships preset {} or an overworld)",
                    preset);
        }
        Map<ResourceKey<Level>, LevelStem> ordered = new LinkedHashMap<>();
        ordered.put(Level.f_46428_, overworld);
        ordered.putAll(dimensions);
        MappedRegistry<LevelStem> stems = dynamic(all, Registries.LEVEL_STEM);
        for (Map.Entry<ResourceKey<Level>, LevelStem> e : ordered.entrySet()) {
            stems.register(ResourceKey.create(Registries.LEVEL_STEM, e.getKey().location()), e.getValue(),
                    Lifecycle.stable());
        }
        // Frozen, a registry answers no more holders for keys it lacks; an entry that names a missing one fails here.
        for (Registry<?> registry : all.values()) {
            if (!BuiltInRegistries.REGISTRY.containsKey(registry.key().location())) {
                registry.freeze();
            }
        }
        return new WorldSetup(new RegistryAccess.ImmutableRegistryAccess(all).freeze(), ordered, data, seed, preset);
    }

    /** Writes level.dat: the level data with the seed and the preset the world was made with. */
    public void save(Path worldDir) throws IOException {
        CompoundTag tag = levelData.createTag();
        // Only the seed and the preset name go under WorldGenSettings. The game's level.dat also
        // writes generate_features, bonus_chest and each dimension with its generator there.
        CompoundTag settings = new CompoundTag();
        settings.m_128356_("seed", seed);
        settings.m_128359_("preset", preset);
        tag.m_128365_("WorldGenSettings", settings);
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", tag);
        Files.createDirectories(worldDir);
        NbtIo.writeCompressed(root, worldDir.resolve("level.dat"));
    }

    /** server.properties as a map; empty when there is none. */
    static Map<String, String> properties(Path file) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (Files.isRegularFile(file)) {
            java.util.Properties properties = new java.util.Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
            properties.stringPropertyNames().forEach(name -> map.put(name, properties.getProperty(name)));
        }
        return map;
    }

    private static long seedOf(String text) {
        if (text.isBlank()) {
            return new java.util.Random().nextLong();
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return text.hashCode();
        }
    }

    private static DimensionType overworldType() {
        return new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, true, false, -64, 384, 384,
                BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0.0F);
    }

    private static <T> MappedRegistry<T> dynamic(Map<ResourceKey<? extends Registry<?>>, Registry<?>> all,
            ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, Lifecycle.stable());
        all.put(key, registry);
        return registry;
    }

    /** Decodes every {@code data/<ns>/<registry path>/*.json} into the registry; without a codec, counts them. */
    private static <T> void load(ResourceManager resources, RegistryOps<JsonElement> ops, WritableRegistry<T> registry,
            Codec<T> codec) {
        String folder = registry.key().location().m_135815_();
        Map<ResourceLocation, Resource> files = resources.m_214159_(folder, id -> id.m_135815_().endsWith(".json"));
        if (codec == null) {
            if (!files.isEmpty()) {
                LOGGER.warn("{} entries of {} in the data packs are not read: the stand-in has no codec for them",
                        files.size(), folder);
            }
            return;
        }
        for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
            ResourceLocation id = strip(file.getKey(), folder);
            JsonObject json = json(file.getValue());
            if (json == null) {
                continue;
            }
            DataResult<T> decoded = codec.parse(ops, json);
            Optional<T> value = decoded.result();
            if (value.isPresent()) {
                registry.register(ResourceKey.create(registry.key(), id), value.get(), Lifecycle.stable());
            } else {
                LOGGER.error("Cannot read {} {}: {}", folder, id,
                        decoded.error().map(e -> e.message()).orElse("unknown"));
            }
        }
    }

    private static ChunkGenerator plainsGenerator(MappedRegistry<Biome> biomes,
            MappedRegistry<NoiseGeneratorSettings> noiseSettings) {
        return new NoiseBasedChunkGenerator(new FixedBiomeSource(biomes.getHolderOrThrow(PLAINS)),
                noiseSettings.getHolderOrThrow(NoiseGeneratorSettings.f_64432_));
    }

    /**
     * The world presets the packs ship ({@code worldgen/world_preset}, each with the dimensions it names that can be
     * read, decoded when first asked for), and the game's default {@code minecraft:normal} (the overworld given)
     * unless a pack ships it.
     */
    private static void worldPresets(ResourceManager resources, RegistryOps<JsonElement> ops,
            MappedRegistry<WorldPreset> presets, MappedRegistry<DimensionType> dimensionTypes, LevelStem normal) {
        String folder = Registries.WORLD_PRESET.location().m_135815_();
        for (ResourceLocation file : resources.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).keySet()) {
            ResourceLocation id = strip(file, folder);
            // the dimensions are read when the preset is first asked for them
            presets.register(ResourceKey.create(Registries.WORLD_PRESET, id), new WorldPreset(() -> {
                Map<ResourceKey<LevelStem>, LevelStem> stems = new LinkedHashMap<>();
                Map<String, JsonObject> dimensions = presetDimensions(resources, id.toString());
                (dimensions == null ? Map.<String, JsonObject>of() : dimensions).forEach((name, json) -> {
                    // quietly: a dimension this world can't have (its type unknown here) is left out of the preset
                    String type = json.has("type") && json.get("type").isJsonPrimitive()
                            ? json.get("type").getAsString() : "minecraft:overworld";
                    dimensionTypes.getHolder(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.parse(type)))
                            .ifPresent(holder -> ChunkGenerator.f_62136_.parse(ops, json.get("generator")).result()
                                    .ifPresent(generator -> stems.put(ResourceKey.create(Registries.LEVEL_STEM,
                                            ResourceLocation.parse(name)), new LevelStem(holder, generator))));
                });
                return stems;
            }), Lifecycle.stable());
        }
        if (!presets.containsKey(WorldPresets.f_226437_.location())) {
            presets.register(WorldPresets.f_226437_, new WorldPreset(Map.of(ResourceKey.create(Registries.LEVEL_STEM,
                    Level.f_46428_.location()), normal)), Lifecycle.stable());
        }
    }

    /** The dimensions of a preset that a pack ships ({@code worldgen/world_preset}), or null. */
    private static Map<String, JsonObject> presetDimensions(ResourceManager resources, String preset) {
        ResourceLocation id = ResourceLocation.m_135820_(preset);
        if (id == null) {
            return null;
        }
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.m_135827_(),
                "worldgen/world_preset/" + id.m_135815_() + ".json");
        Optional<Resource> resource = resources.m_213713_(file);
        if (resource.isEmpty()) {
            return null;
        }
        JsonObject json = json(resource.get());
        if (json == null || !json.has("dimensions")) {
            return null;
        }
        Map<String, JsonObject> dimensions = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("dimensions").entrySet()) {
            String key = e.getKey().contains(":") ? e.getKey() : "minecraft:" + e.getKey();
            dimensions.put(key, e.getValue().getAsJsonObject());
        }
        return dimensions;
    }

    /** A level stem from {@code {"type": <dimension type id>, "generator": {...}}}; null when it can't be read. */
    private static LevelStem stem(String what, JsonObject json, RegistryOps<JsonElement> ops,
            MappedRegistry<DimensionType> dimensionTypes) {
        String type = json.has("type") && json.get("type").isJsonPrimitive() ? json.get("type").getAsString()
                : "minecraft:overworld";
        Optional<Holder.Reference<DimensionType>> holder = dimensionTypes.getHolder(
                ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.parse(type)));
        if (holder.isEmpty()) {
            LOGGER.error("Cannot read {}: unknown dimension type {}", what, type);
            return null;
        }
        DataResult<ChunkGenerator> generator = ChunkGenerator.f_62136_.parse(ops, json.get("generator"));
        if (generator.result().isEmpty()) {
            LOGGER.error("Cannot read {}: {}", what, generator.error().map(e -> e.message()).orElse("unknown"));
            return null;
        }
        LOGGER.info("{}: generator {}", what, generator.result().get().getClass().getName());
        return new LevelStem(holder.get(), generator.result().get());
    }

    private static ResourceLocation strip(ResourceLocation file, String folder) {
        String path = file.m_135815_();
        path = path.substring(folder.length() + 1, path.length() - ".json".length());
        return ResourceLocation.fromNamespaceAndPath(file.m_135827_(), path);
    }

    private static JsonObject json(Resource resource) {
        try (Reader reader = resource.m_215508_()) {
            JsonElement element = JsonParser.parseReader(reader);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Cannot read {}: {}", resource.m_215506_(), e.toString());
            return null;
        }
    }
}
