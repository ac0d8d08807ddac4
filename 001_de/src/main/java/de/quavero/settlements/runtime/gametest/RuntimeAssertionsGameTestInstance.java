/*
 * Runs one GameTest on a live server that checks the loaded runtime content and worldgen wiring:
 * asset catalog counts, the candidate analysis epoch, the pinned worldgen context shared by
 * dimensions, registered codecs and blocks, biome and preset contracts, copied template pools and
 * structure templates. The inherited constructor receives BuiltinTestFunctions.ALWAYS_PASS, while
 * run overrides it and hands one lambda to helper.m_177279_, inside which every check runs in
 * sequence. The private assert methods read only from the helper's level, its registries and
 * process-wide singletons, and keep no state of their own between calls.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportProcessor;
import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeBiomeProfile;
import de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement;
import de.quavero.settlements.runtime.worldgen.placement.FoundationTerrainFilter;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBiomeTags;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBlockTags;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Function-backed GameTest for hydrated runtime data and product wiring. */
final class RuntimeAssertionsGameTestInstance extends FunctionGameTestInstance {
    /**
     * Fixed expectation for the number of building definitions in the snapshot; adding or removing
     * a building JSON changes the live count and fails the first count check in run until this
     * constant is changed with it.
     */
    static final int EXPECTED_BUILDING_JSON_COUNT = 41;
    /**
     * Expected total of template part IDs across all planner buildings; assertCatalog compares
     * both the full list size and its distinct count with it, so 111 parts with one repeated ID
     * would pass the first check and fail the second.
     */
    static final int EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT = 111;

    /**
     * Passes BuiltinTestFunctions.ALWAYS_PASS to the parent together with the test data; the
     * checks themselves come from the run override, not from that function.
     */
    RuntimeAssertionsGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> definition) {
        super(BuiltinTestFunctions.ALWAYS_PASS, definition);
    }

    @Override
    public void run(GameTestHelper helper) {
        helper.m_177279_(() -> {
            // The snapshot is read once here and handed to assertCatalog at the end, so every
            // catalog check in this test sees the same view.
            RuntimeAssetCatalog.Snapshot catalog = RuntimeAssetCatalog.get().snapshot();
            helper.m_246336_(catalog.materializationReady(), "runtime asset snapshot must be materialization-ready");
            GtAssert.assertValueEqual(helper, catalog.buildingDefinitions().size(), EXPECTED_BUILDING_JSON_COUNT,
                    "production building JSON count must remain hash-bound");
            // With 41 building JSONs the planner projections must also number 41, one projection
            // per building definition.
            GtAssert.assertValueEqual(helper, catalog.plannerBuildings().size(), catalog.buildingDefinitions().size(),
                    "every building needs exactly one planner projection");
            // orElseThrow turns a missing candidate epoch into an IllegalStateException, which
            // ends the lambda before any compiled-catalog check runs.
            DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state()
                    .candidate()
                    .orElseThrow(() -> new IllegalStateException("no atomic runtime catalog epoch was published"));
            helper.m_246336_(epoch.catalog().worldgenReady(), "compiled worldgen catalog must be payload-complete");
            // Reads the pinned contexts directly rather than through the epoch, so it does not
            // depend on the epoch fetched above.
            assertPinnedCatalogAcrossDimensions(helper);
            GtAssert.assertValueEqual(helper, epoch.catalog().buildingCount(), catalog.buildingDefinitions().size(),
                    "compiled and live building counts must match");
            // Road counts are literal: five road definitions and one road profile; assertCatalog
            // later resolves that single profile through the worldgen configuration.
            GtAssert.assertValueEqual(helper, catalog.roadDefinitions().size(), 5, "production road definition count");
            GtAssert.assertValueEqual(helper, catalog.roadProfiles().size(), 1, "production road profile count");
            // The six registry entries are joined with &&, so one missing entry makes the whole
            // condition false under a single message that does not say which entry it was.
            helper.m_246336_(RuntimeWorldgenRegistries.CITY_WORLD_V10_CHUNK_GENERATOR.get() != null
                    && RuntimeWorldgenRegistries.MACRO_ZONE_BIOME_SOURCE.get() != null
                    && RuntimeWorldgenRegistries.CITY_AWARE_RANDOM_SPREAD.get() != null
                    && RuntimeWorldgenRegistries.FOUNDATION_SUPPORT.get() != null
                    && RuntimeWorldgenRegistries.WALL_ATTACHED_ENTITY_ANCHOR.get() != null
                    && RuntimeWorldgenRegistries.ADD_DTC_BIOMES.get() != null,
                    "current V10 and bounded outside-POI codecs must be registered");
            assertStaticBlocks(helper);
            assertPlacementCodec(helper);
            assertFoundationProcessor(helper);
            assertCompatibilityPools(helper);
            assertProductionPreset(helper);
            assertCanonicalBiomes(helper);
            assertOldFeatureWritersAbsent(helper);
            assertV10BiomeContract(helper);
            assertCatalog(helper, catalog);
        });
    }

    /**
     * Finds the first loaded server level other than the overworld and requires
     * PinnedWorldgenContexts to return the identical object for both, compared with == rather than
     * equals. The optional lookup and the RuntimeCatalogContexts facade for that second level must
     * yield the same context and its bundle. A server with only the overworld loaded leaves
     * secondary null, which makes the first condition false.
     */
    private static void assertPinnedCatalogAcrossDimensions(GameTestHelper helper) {
        ServerLevel activeLevel = helper.m_177100_();
        ServerLevel overworld = activeLevel.m_7654_().m_129783_();
        ServerLevel secondary = null;
        // Takes the first level in the server's iteration order that differs from the overworld;
        // any other dimension would serve equally.
        for (ServerLevel level : activeLevel.m_7654_().m_129785_()) {
            if (level != overworld) {
                secondary = level;
                break;
            }
        }
        helper.m_246336_(secondary != null, "runtime pin test requires a loaded second dimension");
        PinnedWorldgenContexts contexts = PinnedWorldgenContexts.get();
        PinnedWorldgenContext pinned = contexts.require(overworld);
        helper.m_246336_(pinned == contexts.require(secondary),
                "all dimensions of one server must resolve the same pinned worldgen context");
        helper.m_246336_(contexts.context(secondary).orElseThrow() == pinned,
                "optional context lookup must use the server-level fallback");
        helper.m_246336_(RuntimeCatalogContexts.get().require(secondary) == pinned.bundle(),
                "runtime gameplay facade must expose the same pinned bundle in every dimension");
    }

    /**
     * Reads the default state of each of the nine landscape blocks and requires m_155947_ to
     * return false for every one; the && chain stops at the first block that returns true, and the
     * message names none of them.
     */
    private static void assertStaticBlocks(GameTestHelper helper) {
        boolean dormant = !RuntimeBlocks.RUBBLE.get().m_49966_().m_155947_()
                && !(RuntimeBlocks.FOREST_PINE_LOG.get().m_49966_().m_155947_())
                && !RuntimeBlocks.FOREST_PINE_NEEDLES.get().m_49966_().m_155947_()
                && !RuntimeBlocks.CHARRED_LOG.get().m_49966_().m_155947_()
                && !RuntimeBlocks.FROST_PINE_LOG.get().m_49966_().m_155947_()
                && !RuntimeBlocks.FROST_PINE_NEEDLES.get().m_49966_().m_155947_()
                && !RuntimeBlocks.MUTATED_LOG.get().m_49966_().m_155947_()
                && !RuntimeBlocks.MUTATED_FOLIAGE.get().m_49966_().m_155947_()
                && !RuntimeBlocks.DRY_SHRUB.get().m_49966_().m_155947_();
        helper.m_246336_(dormant, "landscape blocks must remain static and tick-free");
    }

    /**
     * Requires the phase_three_surface biome tag to hold 10 entries, then builds a standalone
     * DtcMacroBiomeSource from the ten land biomes and probes its snapshot binding rules: binding
     * the same seed and final snapshot twice must be accepted, while a snapshot recentered to
     * another point must be refused with IllegalStateException.
     */
    private static void assertCanonicalBiomes(GameTestHelper helper) {
        Registry<Biome> biomes = helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        GtAssert.assertValueEqual(
                helper,
                biomes.m_203431_(TagKey.m_203882_(Registries.f_256952_,
                        DtcSettlements.id("phase_three_surface"))).orElseThrow().m_203632_(),
                10,
                "canonical DTC biome count");
        // The list order is the argument order of the DtcMacroBiomeSource constructor below, one
        // lowland entry then one woodland or meadow entry per region; reordering it changes which
        // biome fills which constructor slot.
        List<Holder.Reference<Biome>> landBiomes = List.of(
                ref(biomes, "start_forest/open_lowland"),
                ref(biomes, "start_forest/pine_meadow"),
                ref(biomes, "burnt_forest/ash_lowland"),
                ref(biomes, "burnt_forest/charred_woodland"),
                ref(biomes, "desert/pale_sand_lowland"),
                ref(biomes, "desert/sandstone_flats"),
                ref(biomes, "snow/frozen_lowland"),
                ref(biomes, "snow/pine_woodland"),
                ref(biomes, "radioactive/rubble_lowland"),
                ref(biomes, "radioactive/dead_woodland"));
        // Wraps a multi-noise source built from the registered parameter list f_273878_, then
        // passes the ten biomes, the progression definition hash and the literal values 2 and 1024
        // as they stand.
        DtcMacroBiomeSource source = new DtcMacroBiomeSource(
                MultiNoiseBiomeSource.m_274591_(helper.m_177100_().m_9598_()
                        .m_255025_(Registries.f_273919_)
                        .m_254902_(MultiNoiseBiomeSourceParameterLists.f_273878_)
                        .orElseThrow()),
                landBiomes.get(0), landBiomes.get(1),
                landBiomes.get(2), landBiomes.get(3),
                landBiomes.get(4), landBiomes.get(5),
                landBiomes.get(6), landBiomes.get(7),
                landBiomes.get(8), landBiomes.get(9),
                BiomeProgressionCatalog.get().snapshot().definitionHash(), 2, 1024);
        // A fixed seed keeps the bound layout, its origin and the recentered points the same on
        // every run.
        long seed = 4_923_634_287_415_742_293L;
        source.bindSeed(seed);
        ZoneLayoutSnapshot zoneSnapshot = source.boundSnapshot().orElseThrow();
        // Recenters the bound layout to origin x + 16, z - 16; for an origin of (0, 0) that is the
        // point (16, -16).
        ZoneLayoutSnapshot finalSnapshot = TraderAnchorPlanner.recenter(
                seed, zoneSnapshot, zoneSnapshot.origin().x() + 16, zoneSnapshot.origin().z() - 16);
        source.bindInitializationSnapshot(seed, finalSnapshot);
        // The repeated call with the same seed and the same snapshot must not throw, so binding
        // the identical final layout again is not treated as a reassignment.
        source.bindInitializationSnapshot(seed, finalSnapshot);
        boolean immutableSnapshotRejected = false;
        // Recentering to x + 32, z - 16 lies 16 further along x than the bound layout and gives a
        // different snapshot; only an IllegalStateException from this bind sets the flag, and any
        // other exception propagates out of the test.
        try {
            source.bindInitializationSnapshot(seed, TraderAnchorPlanner.recenter(
                    seed, zoneSnapshot, zoneSnapshot.origin().x() + 32, zoneSnapshot.origin().z() - 16));
        } catch (IllegalStateException expected) {
            immutableSnapshotRejected = true;
        }
        helper.m_246336_(immutableSnapshotRejected, "final macro layout must be single-assignment immutable");
    }

    /**
     * Resolves the biome registered under DtcSettlements.id(path) and throws when it is absent, so
     * a missing land biome aborts assertCanonicalBiomes before any binding check.
     */
    private static Holder.Reference<Biome> ref(Registry<Biome> biomes, String path) {
        return Port211.getHolder(biomes, DtcSettlements.id(path)).orElseThrow();
    }

    /**
     * For each of the seven names, requires that no entry exists under DtcSettlements.id(name) in
     * either of two feature registries; the registries are checked separately so each failure
     * message tells which kind of feature is still present.
     */
    private static void assertOldFeatureWritersAbsent(GameTestHelper helper) {
        for (String name : List.of("city_content", "city_terrain", "city_vegetation_baseline",
                "phase_three_surface", "phase_three_vegetation",
                "phase_four_static_decor", "phase_five_loot_decor")) {
            helper.m_246336_(Port211.getHolder(
                    helper.m_177100_().m_9598_().m_175515_(Registries.f_256911_),
                    DtcSettlements.id(name)).isEmpty(),
                    "obsolete configured feature must be absent: " + name);
            helper.m_246336_(Port211.getHolder(
                    helper.m_177100_().m_9598_().m_175515_(Registries.f_256988_),
                    DtcSettlements.id(name)).isEmpty(),
                    "obsolete placed feature must be absent: " + name);
        }
    }

    /**
     * Collects the biome IDs of all PhaseThreeBiomeProfile values into a set, so two profiles
     * sharing one ID shrink the size below ten and fail the first check. Each ID must be
     * registered and map back through forBiome; the city lowland tag must hold exactly the five
     * listed lowlands, and five vanilla biomes and the clearance block tag must still be present.
     */
    private static void assertV10BiomeContract(GameTestHelper helper) {
        Registry<Biome> biomes = helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        Set<ResourceLocation> profileIds = Set.copyOf(Stream.of(PhaseThreeBiomeProfile.values())
                .map(PhaseThreeBiomeProfile::biomeId).toList());
        GtAssert.assertValueEqual(helper, profileIds.size(), 10, "V10 must define exactly ten PhaseThreeBiomeProfile IDs");
        for (ResourceLocation biome : profileIds) {
            helper.m_246336_(Port211.getHolder(biomes, biome).isPresent(),
                    "V10 PhaseThreeBiomeProfile must be registered: " + biome);
            helper.m_246336_(PhaseThreeBiomeProfile.forBiome(biome) != null,
                    "registered V10 biome must resolve to its profile: " + biome);
        }
        Set<ResourceLocation> lowland = Set.of(
                DtcSettlements.id("start_forest/open_lowland"),
                DtcSettlements.id("burnt_forest/ash_lowland"),
                DtcSettlements.id("desert/pale_sand_lowland"),
                DtcSettlements.id("snow/frozen_lowland"),
                DtcSettlements.id("radioactive/rubble_lowland"));
        // Keeps only tag members whose key lies in the b7_settlements namespace before comparing
        // as sets, so members of other namespaces are ignored while an extra or missing member of
        // this namespace fails; holders without a key are dropped by the flatMap.
        GtAssert.assertValueEqual(helper, Set.copyOf(biomes.m_203431_(DtcBiomeTags.CITY_OPEN_LOWLAND).orElseThrow()
                .m_203614_().flatMap(holder -> holder.m_203543_().stream()).map(ResourceKey::m_135782_)
                .filter(location -> "b7_settlements".equals(location.m_135827_()))
                .toList()), lowland, "CITY_OPEN_LOWLAND must contain exactly the five commissioned DTC lowlands");
        for (String biome : List.of("plains", "forest", "desert", "snowy_plains", "ocean")) {
            helper.m_246336_(Port211.getHolder(biomes, ResourceLocation.fromNamespaceAndPath("minecraft", biome)).isPresent(),
                    "vanilla biome must remain registered: minecraft:" + biome);
        }
        // Requires the default states of three blocks to carry NATURAL_VEGETATION_CLEARABLE, which
        // only holds once that tag's data has been loaded on the server.
        helper.m_246336_(Blocks.f_49999_.m_49966_().m_204336_(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE)
                && Blocks.f_50050_.m_49966_().m_204336_(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE)
                && Blocks.f_50191_.m_49966_().m_204336_(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE),
                "natural vegetation clearance tag must be server-loaded");
    }

    /**
     * Resolves the road profile named by the worldgen configuration, then checks road connector
     * edge signatures, each building's frontage, the building part counts, and that every building
     * and road template part can be found through StructureTemplateCache.
     */
    private static void assertCatalog(GameTestHelper helper, RuntimeAssetCatalog.Snapshot catalog) {
        // orElseThrow aborts the whole method when the configured profile ID has no entry in the
        // snapshot.
        RoadModels.RoadProfile profile = catalog.roadProfile(catalog.worldgenConfiguration().roadProfile()).orElseThrow();
        // Gathers the connectors on all four sides of every road definition and keeps only
        // non-null edge signatures, so connectors without a signature neither count toward the
        // list nor take part in the equality check.
        List<RoadModels.RoadEdgeSignature> edges = catalog.roadDefinitions().values().stream()
                .flatMap(road -> Stream.of(
                        road.connectorsNorth(), road.connectorsEast(), road.connectorsSouth(), road.connectorsWest()))
                .flatMap(Collection::stream)
                .map(connector -> connector.edgeSignature())
                .filter(Objects::nonNull)
                .toList();
        // Comes before the next line, where edges.get(0) needs at least one element.
        helper.m_246336_(!edges.isEmpty(), "road connectors need edge signatures");
        // Compares each signature with the first by equals, so every non-null signature across all
        // road connectors must be the same value.
        helper.m_246336_(edges.stream().allMatch(edges.get(0)::equals), "all road edges must share one compatible signature");
        // Each building's frontage must exist and name the same profile ID as the configured road
        // profile resolved at the top of the method.
        for (BuildingDefinition building : catalog.buildingDefinitions().values()) {
            helper.m_246336_(building.roadFrontage() != null, "building needs a road connector: " + building.buildingId());
            GtAssert.assertValueEqual(helper, building.roadFrontage().requiredRoadProfile(), profile.profileId(), "building road profile");
        }
        // Lists part template IDs without removing duplicates, so the size check counts every part
        // occurrence and the distinct check below catches repeats.
        List<String> buildingParts = catalog.plannerBuildings().stream()
                .flatMap(building -> building.structureParts().stream())
                .map(TemplatePart::templateId)
                .toList();
        GtAssert.assertValueEqual(helper, buildingParts.size(), EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT,
                "production building NBT part count must remain hash-bound");
        // distinct().count() yields a long, so the int constant is cast to keep both compared
        // values longs.
        GtAssert.assertValueEqual(helper, buildingParts.stream().distinct().count(), (long) EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT,
                "every production building NBT part ID must be distinct");
        // Each part, building and road alike, is looked up by parsing its templateId as a
        // ResourceLocation through the shared StructureTemplateCache with the level's template
        // manager; every missing template gets its own failure message.
        StructureTemplateManager manager = helper.m_177100_().m_215082_();
        catalog.plannerBuildings().stream()
                .flatMap(building -> building.structureParts().stream())
                .forEach(part -> helper.m_246336_(
                        StructureTemplateCache.get().find(manager, ResourceLocation.parse(part.templateId())).isPresent(),
                        "missing building template " + part.templateId()));
        catalog.plannerRoads().stream()
                .flatMap(road -> road.structureParts().stream())
                .forEach(part -> helper.m_246336_(
                        StructureTemplateCache.get().find(manager, ResourceLocation.parse(part.templateId())).isPresent(),
                        "missing road template " + part.templateId()));
    }

    /**
     * Decodes the dtc:dtc_city_normal preset from the level's registry, takes its overworld stem
     * and requires a DtcCityWorldV10ChunkGenerator there. After binding a fixed seed it checks
     * that the biome source exposes the ten DTC land biomes plus the native ones named by its
     * semantic descriptor, and that five trader anchors each sample to their own recorded macro
     * zone.
     */
    private static void assertProductionPreset(GameTestHelper helper) {
        Holder.Reference<WorldPreset> preset = Port211.getHolder(
                helper.m_177100_().m_9598_().m_175515_(Registries.f_256729_),
                ResourceLocation.parse("dtc:dtc_city_normal")).orElseThrow();
        LevelStem overworld = preset.m_203334_().m_226420_().orElseThrow();
        helper.m_246336_(overworld.f_63976_() instanceof DtcCityWorldV10ChunkGenerator,
                "DTC-Postapokalypse must decode the sole V10 generator");
        // The cast relies on the instanceof check above.
        DtcCityWorldV10ChunkGenerator generator = (DtcCityWorldV10ChunkGenerator) overworld.f_63976_();
        long seed = 1_592_600_066L;
        // Same pattern as assertCanonicalBiomes: bind a seed on the biome source, then read the
        // bound layout snapshot from the generator.
        generator.macroBiomeSource().bindSeed(seed);
        ZoneLayoutSnapshot layout = generator.boundZoneLayoutSnapshot().orElseThrow();
        int nativeBiomeCount = generator.macroBiomeSource().semanticDescriptor().orderedNativeBiomeIds().size();
        // If the descriptor lists 3 native biome IDs, the set returned by m_207840_ must hold 13
        // entries, and the next check requires exactly 3 of them to pass preservesNativeHydrology.
        GtAssert.assertValueEqual(helper, generator.macroBiomeSource().m_207840_().size(), 10 + nativeBiomeCount,
                "production preset must expose ten DTC land biomes plus native hydrology");
        GtAssert.assertValueEqual(helper,
                generator.macroBiomeSource().m_207840_().stream()
                        .filter(DtcMacroBiomeSource::preservesNativeHydrology).count(),
                (long) nativeBiomeCount, "production preset must expose only delegated native hydrology extras");
        GtAssert.assertValueEqual(helper, layout.traderAnchors().size(), 5, "production preset trader anchor count");
        // Each anchor's stored zone must equal what MacroZoneSampler yields for the same layout,
        // seed and anchor x and z, so no anchor can sit in a zone other than the one recorded for
        // it.
        layout.traderAnchors().forEach(anchor -> GtAssert.assertValueEqual(helper,
                MacroZoneSampler.sample(layout, seed, anchor.x(), anchor.z()), anchor.zone(), "trader anchor macro zone"));
    }

    /**
     * Encodes a placement without a foundation filter and requires its JSON to lack the
     * foundation_terrain_filter key, then encodes one with a filter, parses it back and requires
     * the decoded Optional to equal Optional.of(filter).
     */
    private static void assertPlacementCodec(GameTestHelper helper) {
        CityAwareRandomSpreadStructurePlacement unfiltered = placement(Optional.empty());
        JsonObject unfilteredJson = Port211.getOrThrow(CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                .encodeStart(JsonOps.INSTANCE, unfiltered)).getAsJsonObject();
        helper.m_246336_(!unfilteredJson.has("foundation_terrain_filter"),
                "unfiltered placement must omit foundation filter");

        // The five filter arguments are passed as they stand; the roundtrip only relies on equals
        // between the decoded and the built filter.
        FoundationTerrainFilter filter = new FoundationTerrainFilter(20, 26, 1, 1, 2);
        JsonElement filteredJson = Port211.getOrThrow(CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                .encodeStart(JsonOps.INSTANCE, placement(Optional.of(filter))));
        CityAwareRandomSpreadStructurePlacement filtered = Port211.getOrThrow(CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                .parse(JsonOps.INSTANCE, filteredJson));
        GtAssert.assertValueEqual(helper, filtered.foundationTerrainFilter(), Optional.of(filter),
                "placement codec roundtrip");
    }

    /**
     * Builds the same placement on every call apart from the filter, so the two codec cases differ
     * only in that field; the numeric arguments and the survival_instinct:suburban_house ID are
     * passed unchanged.
     */
    private static CityAwareRandomSpreadStructurePlacement placement(Optional<FoundationTerrainFilter> filter) {
        return new CityAwareRandomSpreadStructurePlacement(
                Vec3i.f_123288_,
                StructurePlacement.FrequencyReductionMethod.DEFAULT,
                1.0f,
                974_272_307,
                Optional.empty(),
                24, 16,
                RandomSpreadType.LINEAR,
                ResourceLocation.parse("survival_instinct:suburban_house"),
                64, 16, filter);
    }

    /**
     * Builds a foundation processor, encodes it through the processor type dispatch codec and
     * requires processor_type to read b7_settlements:foundation_support, then decodes that JSON
     * and requires it to equal the processor it came from. isPhysicalSupport must be false for the
     * default states of the first two blocks and true for the block also used as the processor's
     * fill state.
     */
    private static void assertFoundationProcessor(GameTestHelper helper) {
        FoundationSupportProcessor processor = new FoundationSupportProcessor(
                ResourceLocation.parse("survival_instinct:suburban_house"),
                0, 6, Blocks.f_50069_.m_49966_());
        JsonElement encoded = Port211.getOrThrow(StructureProcessorType.f_74465_.encodeStart(JsonOps.INSTANCE, processor));
        GtAssert.assertValueEqual(helper, encoded.getAsJsonObject().get("processor_type").getAsString(),
                "b7_settlements:foundation_support", "foundation processor registry id");
        GtAssert.assertValueEqual(helper, Port211.getOrThrow(StructureProcessorType.f_74465_.parse(JsonOps.INSTANCE, encoded)),
                processor, "foundation processor codec roundtrip");
        helper.m_246336_(!FoundationSupportProcessor.isPhysicalSupport(Blocks.f_50087_.m_49966_())
                && !FoundationSupportProcessor.isPhysicalSupport(Blocks.f_49990_.m_49966_())
                && FoundationSupportProcessor.isPhysicalSupport(Blocks.f_50069_.m_49966_()),
                "foundation support must reject block entities and fluids");
    }

    /**
     * For each of the ten expected pools, loads the JSON from the classpath, decodes it with
     * registry-aware ops and checks for one weighted template, a minecraft:empty fallback, a
     * single rigid SinglePoolElement at the expected location, and processors that each decode
     * again after re-encoding.
     */
    private static void assertCompatibilityPools(GameTestHelper helper) {
        List<PoolExpectation> expectations = List.of(
                new PoolExpectation("survival_instinct", "facility", "facility"),
                new PoolExpectation("survival_instinct", "suburban_house", "suburban_house"),
                new PoolExpectation("survival_instinct", "survivor_house", "survivor_house"),
                new PoolExpectation("horror_element_mod", "entitytower", "entity_tower"),
                new PoolExpectation("horror_element_mod", "fortified_church", "haunted_church"),
                new PoolExpectation("horror_element_mod", "labyrinth", "small_labyrinth"),
                new PoolExpectation("horror_element_mod", "psycho_house", "horror_fabric"),
                new PoolExpectation("horror_element_mod", "graveyard", "graveyard"),
                new PoolExpectation("horror_element_mod", "crucifiedsect", "crucified_sect"),
                new PoolExpectation("horror_element_mod", "villagertree", "villager_tree"));
        // The fallback holder and the processors are resolved through the level's registries,
        // which plain JsonOps could not do.
        RegistryOps<JsonElement> ops = Port211.ops(helper.m_177100_().m_9598_(), JsonOps.INSTANCE);
        for (PoolExpectation expectation : expectations) {
            // For ("horror_element_mod", "entitytower", "entity_tower") this reads
            // /data/horror_element_mod/worldgen/template_pool/entitytower.json and later expects
            // the location horror_element_mod:entity_tower.
            String resourcePath = "/data/" + expectation.modId() + "/worldgen/template_pool/" + expectation.poolName() + ".json";
            // The leading slash makes getResourceAsStream resolve from the classpath root rather
            // than this class's package; try-with-resources closes the stream on every exit.
            try (InputStream stream = RuntimeAssertionsGameTestInstance.class.getResourceAsStream(resourcePath)) {
                helper.m_246336_(stream != null, "missing copied pool " + resourcePath);
                JsonElement json = JsonParser.parseReader(new InputStreamReader(
                        stream, StandardCharsets.UTF_8));
                StructureTemplatePool pool = Port211.getOrThrow(StructureTemplatePool.f_210554_.parse(ops, json));
                GtAssert.assertValueEqual(helper, pool.m_210590_(), 1, resourcePath + " weighted template count");
                GtAssert.assertValueEqual(helper, pool.m_254935_().m_203543_().orElseThrow().m_135782_(),
                        ResourceLocation.parse("minecraft:empty"), resourcePath + " fallback");
                // A RandomSource seeded at 0 keeps this call reproducible; its first element is
                // taken as the pool's single entry, matching the weighted count of 1 checked
                // above.
                StructurePoolElement element = pool.m_227362_(RandomSource.m_216335_(0L)).get(0);
                helper.m_246336_(element instanceof SinglePoolElement,
                        resourcePath + " must remain a single pool element");
                SinglePoolElement single = (SinglePoolElement) element;
                GtAssert.assertValueEqual(helper, SrvPort.templateLocation(single), expectation.locationId(),
                        resourcePath + " template location");
                GtAssert.assertValueEqual(helper, single.m_210539_(), StructureTemplatePool.Projection.RIGID,
                        resourcePath + " projection");
                // Re-encodes the decoded pool and walks elements[0].element.processors.processors
                // in the JSON; a level missing along that path throws, and the catch below reports
                // it for this pool.
                JsonElement reencoded = Port211.getOrThrow(StructureTemplatePool.f_210554_.encodeStart(ops, pool));
                JsonArray processors = reencoded.getAsJsonObject()
                        .getAsJsonArray("elements").get(0).getAsJsonObject()
                        .getAsJsonObject("element")
                        .getAsJsonObject("processors")
                        .getAsJsonArray("processors");
                for (JsonElement processor : processors) {
                    helper.m_246336_(StructureProcessorType.f_74465_.parse(ops, processor).result().isPresent(),
                            resourcePath + " processor must decode");
                }
            } catch (Exception e) {
                // Any Exception thrown while reading, decoding or re-encoding this pool is
                // rethrown as an AssertionError naming the resource path, with the caught
                // exception as its cause; this leaves the loop, so the remaining pools are not
                // checked.
                throw new AssertionError("cannot decode copied pool " + resourcePath, e);
            }
        }
    }

    /**
     * Pairs a mod namespace with the pool file name and the expected template file name, which can
     * differ, as with psycho_house and horror_fabric.
     */
    private record PoolExpectation(String modId, String poolName, String fileName) {
        /**
         * Combines the namespace with fileName, not poolName; for ("survival_instinct",
         * "facility", "facility") that gives survival_instinct:facility.
         */
        private ResourceLocation locationId() {
            return ResourceLocation.fromNamespaceAndPath(modId, fileName);
        }
    }
}
