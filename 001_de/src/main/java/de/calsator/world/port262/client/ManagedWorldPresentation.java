/*
 * Recognises worlds whose data packs and dimensions match one fixed layout, and remembers matching
 * LevelSummary objects so that hidePackLifecycleBadge can report them. matches checks live
 * WorldDimensions objects. markKnownSummary instead reads world_gen_settings.dat from disk through
 * matchesSavedDimensions, which applies the same layout rules to string ids in NBT. Both paths
 * accept either exactly the three standard stems or those three plus the town stem, and the town
 * stem counts only if it has the expected shape.
 */
package de.calsator.world.port262.client;

import b7port.b7_world.B7Alt;

import com.mojang.serialization.Lifecycle;

import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelSummary;

public final class ManagedWorldPresentation {
    /**
     * acceptsConfig requires every enabled pack to come from this set and requires "vanilla" to be
     * among them.
     */
    private static final Set<String> SHIPPED_PACKS = Set.of(
            "vanilla", "mod_data", "mod/b7_butcher:compat/b7_core",
            "mod/b7_butcher:compat/b7_survival", "mod/b7_butcher:compat/b7_gear",
            "mod/b7_butcher:compat/b7_loot");
    private static final ResourceKey<NoiseGeneratorSettings> DTC_NOISE =
            ResourceKey.m_135785_(Registries.f_256932_,
                    new ResourceLocation("b7_biomes", "dtc_overworld_v4"));
    private static final ResourceLocation TOWN_ID =
            new ResourceLocation("b7_prologue", "town");
    private static final ResourceKey<LevelStem> TOWN_STEM =
            ResourceKey.m_135785_(Registries.f_256862_, TOWN_ID);
    private static final ResourceKey<DimensionType> TOWN_TYPE =
            ResourceKey.m_135785_(Registries.f_256787_, TOWN_ID);
    private static final ResourceKey<Biome> TOWN_BIOME =
            ResourceKey.m_135785_(Registries.f_256952_, TOWN_ID);
    /**
     * The stem sets are compared with equals. An extra or missing dimension therefore rejects the
     * world, apart from the one allowed town stem.
     */
    private static final Set<ResourceKey<LevelStem>> STEMS_WITH_TOWN =
            Set.of(LevelStem.f_63971_, LevelStem.f_63972_,
                    LevelStem.f_63973_, TOWN_STEM);
    private static final Set<String> STEM_NAMES_WITH_TOWN =
            Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end",
                    "b7_prologue:town");
    private static final Set<ResourceKey<LevelStem>> STEMS =
            Set.of(LevelStem.f_63971_, LevelStem.f_63972_, LevelStem.f_63973_);
    private static final Set<String> STEM_NAMES =
            Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    /**
     * Keys are held weakly, so a mark disappears once its summary is otherwise unreachable. The
     * synchronizedMap wrapper makes each single put or containsKey call synchronized.
     */
    private static final Map<LevelSummary, Boolean> MANAGED_SUMMARIES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * 512 * 1024 = 524288 bytes; a larger settings file is rejected before it is read.
     */
    private static final long MAX_WORLDGEN_NBT = 512L * 1024L;

    private ManagedWorldPresentation() {
    }

    public static boolean acceptsConfig(WorldDataConfiguration config) {
        // A null config fails, and so does a config for which FeatureFlags.m_246811_ returns true.
        // For example, packs {vanilla, mod_data} pass, {mod_data} fails because vanilla is
        // missing, and {vanilla, other} fails because other is not shipped.
        return config != null && !FeatureFlags.m_246811_(config.f_243973_())
                && config.f_244096_().m_45850_().contains("vanilla")
                && SHIPPED_PACKS.containsAll(config.f_244096_().m_45850_());
    }

    public static boolean matches(WorldDimensions dimensions,
            WorldDataConfiguration config) {
        if (!acceptsConfig(config)) {
            return false;
        }
        // The registry entries are copied into a plain map so that the key set can be compared as
        // a whole and stems can be looked up by key.
        Map<ResourceKey<LevelStem>, LevelStem> actual = new HashMap<>();
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry :
                dimensions.f_243948_().m_6579_()) {
            actual.put(entry.getKey(), entry.getValue());
        }
        // Exactly the three standard stems pass this check. The four-stem set with the town passes
        // only if shippedTown accepts the town stem, and shippedTown is reached only in that case,
        // so its argument is never null. Any other key set returns false.
        if (!actual.keySet().equals(STEMS)
                && (!actual.keySet().equals(STEMS_WITH_TOWN)
                || !shippedTown(actual.get(TOWN_STEM)))) {
            return false;
        }
        // Both accepted key sets contain the overworld, so this lookup is non-null.
        LevelStem overworld = actual.get(LevelStem.f_63971_);
        // The overworld must use a DtcV4ChunkGenerator with a DtcV4BiomeSource and DTC_NOISE
        // settings. The nether and the end must each pass standard. In addition, the nether's
        // biome source must be a MultiNoiseBiomeSource that passes the parameter-list check, and
        // the end's must be a TheEndBiomeSource.
        return overworld.f_63975_().m_203565_(BuiltinDimensionTypes.f_223538_)
                && overworld.f_63976_() instanceof DtcV4ChunkGenerator generator
                && generator.m_62218_() instanceof DtcV4BiomeSource
                && generator.m_224341_().m_203565_(DTC_NOISE)
                && standard(actual.get(LevelStem.f_63972_), BuiltinDimensionTypes.f_223539_,
                NoiseGeneratorSettings.f_64434_)
                && actual.get(LevelStem.f_63972_).f_63976_().m_62218_() instanceof
                MultiNoiseBiomeSource source && source.m_274493_(
                MultiNoiseBiomeSourceParameterLists.f_273830_)
                && standard(actual.get(LevelStem.f_63973_), BuiltinDimensionTypes.f_223540_,
                NoiseGeneratorSettings.f_64435_)
                && actual.get(LevelStem.f_63973_).f_63976_().m_62218_() instanceof
                TheEndBiomeSource;
    }

    private static boolean shippedTown(LevelStem stem) {
        // The town must have the TOWN_TYPE dimension type, a generator whose data-fixer type name
        // equals TOWN_ID, and a FixedBiomeSource holding exactly one biome, which is TOWN_BIOME.
        return stem.f_63975_().m_203565_(TOWN_TYPE)
                && B7Alt.typeNameForDataFixer(stem.f_63976_())
                .filter(TOWN_ID::equals).isPresent()
                && stem.f_63976_().m_62218_() instanceof FixedBiomeSource source
                && source.m_207840_().size() == 1
                && source.m_207840_().iterator().next().m_203565_(TOWN_BIOME);
    }

    private static boolean standard(
            LevelStem stem,
            ResourceKey<DimensionType> type,
            ResourceKey<NoiseGeneratorSettings> settings) {
        return stem.f_63975_().m_203565_(type)
                && stem.f_63976_().getClass() == NoiseBasedChunkGenerator.class
                && ((NoiseBasedChunkGenerator) stem.f_63976_())
                .m_224341_().m_203565_(settings);
    }

    public static void markKnownSummary(LevelSummary summary, Path path) {
        // A summary is left unmarked if m_164913_ returns null, if any of the three boolean flags
        // is true, or if the lifecycle is anything other than experimental.
        if (summary == null || summary.m_164913_() == null || summary.m_246454_()
                || summary.m_193020_() || summary.m_78375_()
                || summary.m_164913_().getLifecycle() != Lifecycle.experimental()) {
            return;
        }
        // Only worlds whose saved world-gen settings match the shipped layout are marked.
        if (path != null && matchesSavedDimensions(path)) {
            // Only true is ever stored, and hidePackLifecycleBadge checks only whether the key is
            // present. This class never removes a mark; it goes away only when its weak key is
            // cleared.
            MANAGED_SUMMARIES.put(summary, true);
        }
    }

    public static boolean hidePackLifecycleBadge(LevelSummary summary) {
        return MANAGED_SUMMARIES.containsKey(summary);
    }

    private static boolean matchesSavedDimensions(Path levelPath) {
        // The settings file is expected at <level>/data/minecraft/world_gen_settings.dat.
        Path settings = levelPath.resolve("data").resolve("minecraft")
                .resolve("world_gen_settings.dat");
        try {
            // Each check here returns false before the file is read. Files.size and toRealPath can
            // throw IOException, which is caught below.
            if (!Files.isRegularFile(settings, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(settings) > MAX_WORLDGEN_NBT
                    // Reject symlinked or case-aliased paths.
                    || !settings.toRealPath().equals(settings.toAbsolutePath().normalize())) {
                return false;
            }
            CompoundTag data = NbtIo.m_128937_(settings.toFile()).m_128469_("data");
            // Settings that contain a legacy_custom_options key are rejected outright.
            if (data.m_128441_("legacy_custom_options")) {
                return false;
            }
            CompoundTag dimensions = data.m_128469_("dimensions");
            // Applies the same key-set rule as matches, here using string stem names, with
            // shippedSavedTown in place of shippedTown.
            if (!dimensions.m_128431_().equals(STEM_NAMES)
                    && (!dimensions.m_128431_().equals(STEM_NAMES_WITH_TOWN)
                    || !shippedSavedTown(dimensions.m_128469_("b7_prologue:town")))) {
                return false;
            }
            CompoundTag overworld =
                    dimensions.m_128469_("minecraft:overworld");
            CompoundTag overworldGenerator = overworld.m_128469_("generator");
            // The overworld must have type minecraft:overworld and a generator of type
            // b7_biomes:overworld_noise_v4 with settings b7_biomes:dtc_overworld_v4 and a
            // b7_biomes:macro_regions_v4 biome source. The nether and the end then go through
            // standardSaved.
            return B7Alt.getStringOr(overworld, "type", "")
                    .equals("minecraft:overworld")
                    && B7Alt.getStringOr(overworldGenerator, "type", "")
                    .equals("b7_biomes:overworld_noise_v4")
                    && B7Alt.getStringOr(overworldGenerator, "settings", "")
                    .equals("b7_biomes:dtc_overworld_v4")
                    && B7Alt.getStringOr(overworldGenerator.m_128469_("biome_source"),
                    "type", "").equals("b7_biomes:macro_regions_v4")
                    && standardSaved(dimensions, "minecraft:the_nether", "minecraft:nether",
                    "minecraft:multi_noise", "minecraft:nether")
                    && standardSaved(dimensions, "minecraft:the_end", "minecraft:end",
                    "minecraft:the_end", "");
        } catch (RuntimeException | IOException unreadableMetadata) {
            // Unreadable or malformed settings never match.
            return false;
        }
    }

    private static boolean shippedSavedTown(CompoundTag dimension) {
        CompoundTag generator = dimension.m_128469_("generator");
        CompoundTag source = generator.m_128469_("biome_source");
        // This is the saved-data counterpart of shippedTown. The dimension type, the generator
        // type and the single fixed biome must all be b7_prologue:town, and the biome source type
        // must be minecraft:fixed.
        return B7Alt.getStringOr(dimension, "type", "").equals("b7_prologue:town")
                && B7Alt.getStringOr(generator, "type", "")
                .equals("b7_prologue:town")
                && B7Alt.getStringOr(source, "type", "").equals("minecraft:fixed")
                && B7Alt.getStringOr(source, "biome", "")
                .equals("b7_prologue:town");
    }

    private static boolean standardSaved(CompoundTag dimensions,
            String stem, String dimensionType, String sourceType, String preset) {
        CompoundTag dimension = dimensions.m_128469_(stem);
        CompoundTag generator = dimension.m_128469_("generator");
        // For the nether call, the dimension type must be minecraft:the_nether, the generator type
        // minecraft:noise, the settings minecraft:nether, and the biome source
        // minecraft:multi_noise with preset minecraft:nether.
        return B7Alt.getStringOr(dimension, "type", "").equals(stem)
                && B7Alt.getStringOr(generator, "type", "")
                .equals("minecraft:noise")
                && B7Alt.getStringOr(generator, "settings", "")
                .equals(dimensionType)
                && B7Alt.getStringOr(generator.m_128469_("biome_source"), "type", "")
                .equals(sourceType)
                && B7Alt.getStringOr(generator.m_128469_("biome_source"), "preset", "")
                .equals(preset);
    }
}
