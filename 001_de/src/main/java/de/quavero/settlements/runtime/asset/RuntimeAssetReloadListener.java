/*
 * Loads settlement building, road and road-profile JSON plus one runtime configuration file from
 * the b7_settlements namespace, validates them, and publishes the result to RuntimeAssetCatalog.
 * m_5944_ reads each folder in sorted location order and throws JsonParseException for malformed
 * or inconsistent definitions, which aborts the whole preparation. Softer problems such as missing
 * or mismatched structure files, content hash mismatches and serialized drift are instead
 * collected as blocking reasons. Those keep definitions available for analysis but disable
 * materialization. Its Prepared result carries the snapshot and, only when that snapshot is
 * materialization-ready, a compiled worldgen catalog. m_5787_ installs both and logs counts,
 * timings and blockers.
 */
package de.quavero.settlements.runtime.asset;

import com.google.gson.JsonParseException;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementConfiguration;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.validation.AssetValidation;
import de.quavero.settlements.common.validation.SerializedDefinitionChecks;
import de.quavero.settlements.common.validation.ValidationIssue;
import de.quavero.settlements.common.validation.ValidationReport;
import de.quavero.settlements.runtime.compat.ModSuccession;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RuntimeAssetReloadListener
        extends SimplePreparableReloadListener<RuntimeAssetReloadListener.Prepared> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeAssetReloadListener.class);
    /**
     * Each converter selects one resource folder; the same converter later turns a file location
     * back into the id that the asset or profile inside must declare.
     */
    private static final FileToIdConverter BUILDINGS = FileToIdConverter.m_246568_("building");
    private static final FileToIdConverter ROADS = FileToIdConverter.m_246568_("road");
    private static final FileToIdConverter ROAD_PROFILES = FileToIdConverter.m_246568_("road_profile");
    private static final FileToIdConverter SETTLEMENT_CONFIG = FileToIdConverter.m_246568_("settlement_config");
    /**
     * Passed to CompiledWorldgenCatalog.compile; the constructors without this argument use
     * analysisOnly().
     */
    private final CompiledWorldgenCatalog.CatalogCompatibility compatibility;
    /**
     * Decides whether a mod id counts as present when readiness is evaluated against each asset's
     * dependency mods.
     */
    private final Predicate<String> loadedMod;
    /**
     * Tested against block ids collected from structure palettes, while the next field is tested
     * against block entity type ids, both during readiness evaluation.
     */
    private final Predicate<String> registeredBlock;
    private final Predicate<String> registeredBlockEntity;
    /**
     * Volatile so the duration written at the end of m_5944_ is visible when m_5787_ reads it for
     * the timing log, even if the two run on different threads.
     */
    private volatile long lastPrepareNanos;

    /**
     * Uses analysis-only compatibility together with the live mod list and registry predicates.
     */
    public RuntimeAssetReloadListener() {
        this(CompiledWorldgenCatalog.CatalogCompatibility.analysisOnly());
    }

    /** The callback is only null-checked; it is not retained or invoked. */
    public RuntimeAssetReloadListener(Runnable afterSuccessfulApply) {
        this(CompiledWorldgenCatalog.CatalogCompatibility.analysisOnly());
        Objects.requireNonNull(afterSuccessfulApply, "afterSuccessfulApply");
    }

    /**
     * A mod id counts as loaded when it or any id that ModSuccession lists as its successor is
     * loaded, so an asset naming the earlier id is satisfied by a successor.
     */
    public RuntimeAssetReloadListener(CompiledWorldgenCatalog.CatalogCompatibility compatibility) {
        this(compatibility,
                modId -> ModList.get().isLoaded(modId)
                        || ModSuccession.successorsOf(modId).stream().anyMatch(ModList.get()::isLoaded),
                RuntimeStructureNbtValidator::registeredBlock,
                RuntimeStructureNbtValidator::registeredBlockEntity);
    }

    /**
     * Lets code in this package inject its own predicates; every argument must be non-null.
     */
    RuntimeAssetReloadListener(
            CompiledWorldgenCatalog.CatalogCompatibility compatibility,
            Predicate<String> loadedMod,
            Predicate<String> registeredBlock,
            Predicate<String> registeredBlockEntity) {
        this.compatibility = Objects.requireNonNull(compatibility, "catalog compatibility");
        this.loadedMod = Objects.requireNonNull(loadedMod, "loaded mod predicate");
        this.registeredBlock = Objects.requireNonNull(registeredBlock, "registered block predicate");
        this.registeredBlockEntity = Objects.requireNonNull(registeredBlockEntity, "registered block entity predicate");
    }

    /**
     * Builds the complete Prepared result and reads the published catalog only for its current
     * generation. Buildings and roads are loaded before profiles, and cross-checks between them
     * run only after all three are in memory.
     */
    @Override
    protected Prepared m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        long started = System.nanoTime();
        Map<String, BuildingDefinition> buildings = new LinkedHashMap<>();
        Map<String, RoadDefinition> roads = new LinkedHashMap<>();
        Map<String, RoadModels.RoadProfile> profiles = new LinkedHashMap<>();
        Map<String, Set<String>> paletteBlockIdsByPath = new LinkedHashMap<>();
        Map<String, Set<String>> blockEntityTypeIdsByPath = new LinkedHashMap<>();
        Map<String, CompiledWorldgenCatalog.CatalogBlob> structureBlobs = new LinkedHashMap<>();
        Set<String> blockingReasons = new LinkedHashSet<>();
        RuntimeWorldgenConfiguration configuration = loadWorldgenConfiguration(manager);
        loadAssets(manager, BUILDINGS, AssetType.BUILDING, buildings, roads, paletteBlockIdsByPath,
                blockEntityTypeIdsByPath, blockingReasons, structureBlobs);
        loadAssets(manager, ROADS, AssetType.ROAD, buildings, roads, paletteBlockIdsByPath, blockEntityTypeIdsByPath,
                blockingReasons, structureBlobs);
        // Profiles are sorted by location too; each is validated against its file before
        // insertion, and a repeated profileId throws.
        List<Map.Entry<ResourceLocation, Resource>> profileResources =
                SrvPort.listMatchingResourcesFromNamespace(ROAD_PROFILES, manager, "b7_settlements")
                        .entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
        for (var entry : profileResources) {
            RoadModels.RoadProfile profile = read(entry.getValue(), RoadModels.RoadProfile.class, entry.getKey());
            validateRoadProfile(profile, ROAD_PROFILES.m_245273_(entry.getKey()), entry.getKey());
            if (profiles.putIfAbsent(profile.profileId(), profile) != null) {
                throw new JsonParseException("duplicate road profile id " + profile.profileId());
            }
        }
        // Cross-reference checks need every dataset non-empty and the configured profile known; if
        // any is missing, no profile reference is validated here.
        boolean profileReferenceMaterializationReady = !buildings.isEmpty() && !roads.isEmpty()
                && !profiles.isEmpty() && profiles.containsKey(configuration.roadProfile());
        if (profileReferenceMaterializationReady) {
            validateProfileReferences(buildings, roads, profiles, configuration);
        }
        var buildingAssets = buildings.values().stream()
                .map(AssetAdapters::building)
                .toList();
        var roadAssets = roads.values().stream()
                .map(AssetAdapters::road)
                .toList();
        // Building and road ids share one map; if a building and a road have the same id, the
        // road's list replaces the building's.
        Map<String, List<String>> dependencyModsByAssetId = new LinkedHashMap<>();
        buildings.forEach((id, asset) -> dependencyModsByAssetId.put(id, asset.dependencyMods()));
        roads.forEach((id, asset) -> dependencyModsByAssetId.put(id, asset.dependencyMods()));
        // Readiness combines the dependency and registry checks with the blocking reasons gathered
        // while loading, and also receives the dataset key sets and the configured profile id.
        RuntimeAssetReadiness readiness = RuntimeAssetReadiness.evaluate(
                dependencyModsByAssetId, paletteBlockIdsByPath, blockEntityTypeIdsByPath,
                        loadedMod, registeredBlock, registeredBlockEntity)
                .withBlockingReasons(blockingReasons)
                .requiringDatasets(
                        buildings.keySet(), roads.keySet(), profiles.keySet(), configuration.roadProfile());
        // The new snapshot is numbered one past the currently published analysis, e.g. generation
        // 3 becomes 4.
        long generation = RuntimeAssetCatalog.get().analysisSnapshot().generation() + 1L;
        var runtimeAssets = new RuntimeAssetCatalog.Snapshot(
                buildings, roads, profiles, buildingAssets, roadAssets, configuration, generation, readiness);
        // Compiling only for a ready snapshot keeps the Prepared rule that the catalog is non-null
        // exactly when materialization is ready; structureBlobs holds each distinct payload once.
        CompiledWorldgenCatalog compiledCatalog = runtimeAssets.materializationReady()
                ? CompiledWorldgenCatalog.compile(runtimeAssets, structureBlobs.values(), compatibility)
                : null;
        lastPrepareNanos = System.nanoTime() - started;
        return new Prepared(runtimeAssets, compiledCatalog);
    }

    /**
     * Publishes the prepared snapshot and compiled catalog, which is null when the snapshot is not
     * ready, then reports on them through the log.
     */
    @Override
    protected void m_5787_(Prepared prepared, ResourceManager manager, ProfilerFiller profiler) {
        long started = System.nanoTime();
        RuntimeAssetCatalog.Snapshot snapshot = prepared.runtimeAssets();
        RuntimeAssetCatalog.get().replaceAnalysis(snapshot, prepared.compiledCatalog());
        LOGGER.info("Loaded {} buildings, {} roads and {} road profiles for DTC Settlements (generation {})",
                snapshot.buildingDefinitions().size(), snapshot.roadDefinitions().size(),
                snapshot.roadProfiles().size(), snapshot.generation());
        // Nanoseconds are divided by 1,000,000 to give fractional milliseconds, e.g. 2,500,000 ns
        // logs as 2.5.
        LOGGER.info("DTC datapack/asset phase timeline: parseValidateAndPrecomputeMs={}, analysisPublishMs={}, runtimeAssetReanalysisDuringWorldCreate=0",
                lastPrepareNanos / 1_000_000.0D, (System.nanoTime() - started) / 1_000_000.0D);
        // Each collected blocker is logged individually so the reason materialization stays off is
        // visible.
        if (!snapshot.materializationReady()) {
            LOGGER.warn("DTC runtime definitions remain available for analysis, but legacy materialization is disabled by {} asset-readiness blocker(s)",
                    snapshot.materializationReadiness().blockingReasons().size());
            snapshot.materializationReadiness().blockingReasons().forEach(
                    reason -> LOGGER.warn("DTC legacy asset-readiness blocker: {}", reason));
        }
        // DISABLE is only reported here; nothing in this method acts on it.
        if (snapshot.worldgenConfiguration().vanillaVillageMode()
                == SettlementConfiguration.VanillaVillageMode.DISABLE) {
            LOGGER.warn("Vanilla village mode DISABLE requires a dedicated new-world datapack profile; runtime does not mutate vanilla registries or jars");
        }
    }

    /**
     * Only the exact location settlement_config/runtime.json is used; other files in that folder
     * are ignored. A missing file yields fallback(), but a present file that fails to parse throws
     * and aborts the reload.
     */
    private static RuntimeWorldgenConfiguration loadWorldgenConfiguration(ResourceManager manager) {
        ResourceLocation configId = ResourceLocation.fromNamespaceAndPath(
                "b7_settlements", "settlement_config/runtime.json");
        Resource resource = SrvPort.listMatchingResourcesFromNamespace(SETTLEMENT_CONFIG, manager, "b7_settlements")
                .get(configId);
        return resource == null
                ? RuntimeWorldgenConfiguration.fallback()
                : read(resource, RuntimeWorldgenConfiguration.class, configId);
    }

    /**
     * Applies checks in a fixed order: type, validation status, id-to-path match and definition
     * validation throw, while serialized drift and content hash problems only add blocking
     * reasons. Insertion comes last, so an asset that throws never reaches the maps, but one with
     * blocking reasons still does.
     */
    private static void loadAssets(ResourceManager manager, FileToIdConverter converter, AssetType expected,
                                   Map<String, BuildingDefinition> buildings,
                                   Map<String, RoadDefinition> roads,
                                   Map<String, Set<String>> paletteBlockIdsByPath,
                                   Map<String, Set<String>> blockEntityTypeIdsByPath,
                                   Set<String> blockingReasons,
                                   Map<String, CompiledWorldgenCatalog.CatalogBlob> structureBlobs) {
        // Sorting by location makes map order, and which file wins a duplicate id, independent of
        // the order the manager lists resources.
        var resources = SrvPort.listMatchingResourcesFromNamespace(converter, manager, "b7_settlements")
                .entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
        for (var entry : resources) {
            ResourceLocation location = entry.getKey();
            AssetDocument document = readAsset(entry.getValue(), location);
            AssetDefinition asset = document.definition();
            if (asset.assetType() != expected) {
                throw new JsonParseException(location + " contains " + asset.assetType() + ", expected " + expected);
            }
            if (asset.validationStatus() != ValidationStatus.VALID
                    && asset.validationStatus() != ValidationStatus.VALID_WITH_WARNINGS) {
                throw new JsonParseException(location + " must be marked VALID or VALID_WITH_WARNINGS, not "
                        + asset.validationStatus());
            }
            // The declared id in canonical form must equal the id the converter derives from the
            // file's location.
            String canonicalId = AssetIds.parse(asset.assetId()).canonical();
            String pathId = converter.m_245273_(location).toString();
            if (!canonicalId.equals(pathId)) {
                throw new JsonParseException(location + " declares " + canonicalId
                        + " but canonical file ID is " + pathId);
            }
            validateDefinition(asset, location);
            // Compares the raw JSON bytes with the decoded definition; each reported issue becomes
            // its own blocking reason instead of failing the load.
            SerializedDefinitionChecks.validate(document.sourceJson(), asset).forEach(issue -> blockingReasons.add(
                    "asset " + asset.assetId() + " serialized definition drift: " + formatIssue(issue)));
            validateContentHash(manager, asset, expected, location, paletteBlockIdsByPath, blockEntityTypeIdsByPath,
                    blockingReasons, structureBlobs);
            if (asset instanceof BuildingDefinition building) {
                // putIfAbsent keeps the first asset in sorted location order and throws on the
                // second.
                if (buildings.putIfAbsent(canonicalId, building) != null) {
                    throw duplicate(canonicalId);
                }
            } else if (asset instanceof RoadDefinition road) {
                if (roads.putIfAbsent(canonicalId, road) != null) {
                    throw duplicate(canonicalId);
                }
            }
        }
    }

    /**
     * Errors abort with every issue joined by "; ", e.g. "A at x: m; B at y: n"; an invalid report
     * with no issues reports "unknown validation error". Warnings are only logged and the asset is
     * kept.
     */
    private static void validateDefinition(AssetDefinition asset, ResourceLocation location) {
        ValidationReport report = AssetValidation.validate(asset);
        if (!report.valid()) {
            String details = report.issues().stream()
                    .map(RuntimeAssetReloadListener::formatIssue)
                    .reduce((left, right) -> left + "; " + right)
                    .orElse("unknown validation error");
            throw new JsonParseException(location + " failed definition validation: " + details);
        }
        if (report.warningCount() > 0) {
            LOGGER.warn("{} loaded with definition warnings: {}", location, report.issues().stream()
                    .map(RuntimeAssetReloadListener::formatIssue)
                    .toList());
        }
    }

    /**
     * Produces "code at path: message", shared by exception texts, warnings and blocking reasons.
     */
    private static String formatIssue(ValidationIssue issue) {
        return issue.code() + " at " + issue.path() + ": " + issue.message();
    }

    /**
     * Reads every structure file the asset's parts name, records palette data and distinct
     * payloads, then compares the declared content_hash with one computed from the payloads keyed
     * by bundle path. Missing or unreadable structures become blocking reasons; only a repeated
     * bundle path throws.
     */
    private static void validateContentHash(ResourceManager manager, AssetDefinition asset, AssetType expected,
                                            ResourceLocation assetLocation,
                                            Map<String, Set<String>> paletteBlockIdsByPath,
                                            Map<String, Set<String>> blockEntityTypeIdsByPath,
                                            Set<String> blockingReasons,
                                            Map<String, CompiledWorldgenCatalog.CatalogBlob> structureBlobs) {
        // Any expected type other than BUILDING is treated as a road here.
        String namespace = expected == AssetType.BUILDING ? "building" : "road";
        Map<String, byte[]> structurePayloads = new LinkedHashMap<>();
        Set<String> declaredBundlePaths = new LinkedHashSet<>();
        boolean structuresReadable = true;
        for (StructurePart part : asset.structureParts()) {
            // A repeated bundle path would overwrite an entry in structurePayloads, so it is
            // rejected outright.
            if (!declaredBundlePaths.add(part.bundlePath())) {
                throw new JsonParseException(assetLocation + " declares duplicate structure path "
                        + part.bundlePath());
            }
            ResourceLocation structure = ResourceLocation.parse(
                    AssetAdapters.templateId(asset.assetId(), namespace, part));
            // Maps a template id to its file, e.g. b7_settlements:building/house becomes
            // b7_settlements:structure/building/house.nbt.
            ResourceLocation structureFile = ResourceLocation.fromNamespaceAndPath(
                    structure.m_135827_(), "structure/" + structure.m_135815_() + ".nbt");
            Resource resource = manager.m_213713_(structureFile).orElse(null);
            if (resource == null) {
                blockingReasons.add("asset " + asset.assetId() + " references missing structure " + structureFile);
                structuresReadable = false;
                // The loop continues so every missing structure of the asset is reported, not just
                // the first.
                continue;
            }
            try (InputStream input = resource.m_215507_()) {
                byte[] bytes = input.readAllBytes();
                var blob = new CompiledWorldgenCatalog.CatalogBlob(sha256(bytes), bytes);
                // Payloads are keyed by SHA-256 hex, so parts or assets with identical bytes share
                // one blob. The collision exception is a RuntimeException, so the catch below
                // records it as a blocking reason.
                var existing = structureBlobs.putIfAbsent(blob.sha256(), blob);
                if (existing != null && !Arrays.equals(existing.bytes(), bytes)) {
                    throw new IllegalStateException("SHA-256 collision in runtime structure payloads");
                }
                var dimensions = RuntimeStructureNbtValidator.validate(bytes, structureFile);
                // Sets are merged per structure file, so several parts or assets using the same
                // file add to one set.
                paletteBlockIdsByPath.computeIfAbsent(structureFile.toString(), ignored -> new LinkedHashSet<>())
                        .addAll(dimensions.paletteBlockIds());
                blockEntityTypeIdsByPath.computeIfAbsent(structureFile.toString(), ignored -> new LinkedHashSet<>())
                        .addAll(dimensions.blockEntityTypeIds());
                // Bounds are optional; when given, width, height and depth must all match the NBT
                // exactly.
                if (part.bounds() != null) {
                    var declared = part.bounds().dimensions();
                    if (dimensions.width() != declared.width() || dimensions.height() != declared.height()
                            || dimensions.depth() != declared.depth()) {
                        blockingReasons.add("structure " + structureFile + " size differs from declared part bounds");
                        structuresReadable = false;
                    }
                }
                structurePayloads.put(part.bundlePath(), bytes);
            } catch (RuntimeException | IOException exception) {
                blockingReasons.add("structure " + structureFile + " cannot be validated for "
                        + assetLocation + ": " + (exception.getMessage() == null
                        ? exception.getClass().getSimpleName() : exception.getMessage()));
                structuresReadable = false;
            }
        }
        // With any structure missing or failed, the payload map is incomplete, so no hash is
        // computed and no mismatch is added on top of the reasons already recorded.
        if (!structuresReadable) {
            return;
        }
        final String actual;
        try {
            actual = ContentHash.compute(asset, structurePayloads);
        } catch (IllegalArgumentException exception) {
            blockingReasons.add("asset " + asset.assetId() + " has invalid structure payload: "
                    + exception.getMessage());
            return;
        }
        // A mismatch keeps the asset loaded but adds a blocker that holds back materialization.
        if (!actual.equals(asset.contentHash())) {
            blockingReasons.add("asset " + asset.assetId() + " content_hash mismatch: declared "
                    + asset.contentHash() + ", computed " + actual);
        }
    }

    /**
     * Unlike the structure checks, every failure here throws and aborts the reload. requireProfile
     * runs before each profiles.get, so those lookups never return null.
     */
    private static void validateProfileReferences(
            Map<String, BuildingDefinition> buildings,
            Map<String, RoadDefinition> roads,
            Map<String, RoadModels.RoadProfile> profiles,
            RuntimeWorldgenConfiguration configuration) {
        buildings.forEach((id, building) -> building.roadFrontages().forEach(frontage -> {
            requireProfile(profiles, frontage.requiredRoadProfile(), "building " + id + " connector " + frontage.connectorId());
            // The frontage surface is relative to the building's ground level: roadSurfaceY 65
            // with groundLevel 64 gives 1, which must equal the profile's surfaceY.
            if (frontage.roadSurfaceY() - building.groundLevel()
                    != profiles.get(frontage.requiredRoadProfile()).surfaceY()) {
                throw new JsonParseException("building " + id + " connector " + frontage.connectorId()
                        + " road surface does not match profile " + frontage.requiredRoadProfile());
            }
        }));
        roads.forEach((id, road) -> {
            requireProfile(profiles, road.roadProfile(), "road " + id);
            RoadModels.RoadProfile profile = profiles.get(road.roadProfile());
            // Connectors from all four sides are flattened and checked by the same rules.
            Stream.of(road.connectorsNorth(), road.connectorsEast(),
                    road.connectorsSouth(), road.connectorsWest()).flatMap(Collection::stream).toList()
                    .forEach(connector -> {
                // centerOffset must fall from 0 to gridCellSize minus one; with a cell size of 16,
                // offsets 0 to 15 pass and 16 fails.
                if (connector.width() != profile.connectorWidth()
                        || connector.surfaceY() != profile.surfaceY()
                        || connector.centerOffset() < 0
                        || connector.centerOffset() >= profile.gridCellSize()) {
                    throw new JsonParseException("road " + id + " connector does not match profile " + profile.profileId());
                }
                // The edge signature is optional; when present, all five of its values must equal
                // the profile's.
                RoadModels.RoadEdgeSignature edge = connector.edgeSignature();
                if (edge != null && (edge.roadWidth() != profile.roadWidth()
                        || edge.sidewalkWidthLeft() != profile.sidewalkWidthLeft()
                        || edge.sidewalkWidthRight() != profile.sidewalkWidthRight()
                        || edge.curbHeight() != profile.curbHeight()
                        || edge.surfaceY() != profile.surfaceY())) {
                    throw new JsonParseException("road " + id + " edge does not match profile " + profile.profileId());
                }
            });
            // Only single-part roads with declared bounds are measured: width and depth must fill
            // whole grid cells, e.g. 2 by 1 cells at size 16 needs 32 by 16, and height is not
            // checked.
            if (road.structureParts().size() == 1 && road.structureParts().get(0).bounds() != null) {
                var dimensions = road.structureParts().get(0).bounds().dimensions();
                if (dimensions.width() != road.occupiedCellsX() * profile.gridCellSize()
                        || dimensions.depth() != road.occupiedCellsZ() * profile.gridCellSize()) {
                    throw new JsonParseException("road " + id + " dimensions do not match occupied profile grid cells");
                }
            }
        });
        requireProfile(profiles, configuration.roadProfile(), "settlement config");
    }

    /**
     * Checks the id's format, that it matches the file location, and that the dimensions fit
     * inside one grid cell; any failure throws.
     */
    private static void validateRoadProfile(RoadModels.RoadProfile profile, ResourceLocation expectedId,
                                            ResourceLocation location) {
        // The id must start with a lowercase letter or digit and continue with only lowercase
        // letters, digits, underscore, dot or hyphen, so main_road.v2 passes while _road or Road
        // fails.
        if (profile.profileId().isBlank() || !profile.profileId().matches("[a-z0-9][a-z0-9_.-]*")) {
            throw new JsonParseException("invalid road profile id in " + location);
        }
        // A profile file must declare the id its location implies; a mismatch throws.
        if (!profile.profileId().equals(expectedId.m_135815_())) {
            throw new JsonParseException(location + " declares profile " + profile.profileId()
                    + " but canonical file ID is " + expectedId.m_135815_());
        }
        // Cell size, road width and connector width must be positive, the other values
        // non-negative, and the connector no wider than the road. Road plus both sidewalks must
        // fit one cell: size 16 with road 8 and sidewalks 3 and 3 totals 14 and passes, while
        // sidewalks 5 and 5 total 18 and fail.
        if (profile.gridCellSize() <= 0
                || profile.roadWidth() <= 0
                || profile.connectorWidth() <= 0
                || profile.sidewalkWidthLeft() < 0
                || profile.sidewalkWidthRight() < 0
                || profile.curbHeight() < 0
                || profile.lotSetback() < 0
                || profile.connectorWidth() > profile.roadWidth()
                || profile.roadWidth() + profile.sidewalkWidthLeft() + profile.sidewalkWidthRight()
                > profile.gridCellSize()) {
            throw new JsonParseException("invalid road profile dimensions in " + location);
        }
    }

    /**
     * Throws with the referencing owner in the text, e.g. "road x references unknown road profile
     * y".
     */
    private static void requireProfile(Map<String, RoadModels.RoadProfile> profiles, String profileId, String owner) {
        if (!profiles.containsKey(profileId)) {
            throw new JsonParseException(owner + " references unknown road profile " + profileId);
        }
    }

    private static JsonParseException duplicate(String assetId) {
        return new JsonParseException("duplicate asset id " + assetId);
    }

    /**
     * Keeps the raw bytes alongside the decoded definition so the drift check can compare them.
     * Read or decode failures are rethrown as JsonParseException naming the location, with the
     * original exception as cause.
     */
    private static AssetDocument readAsset(Resource resource, ResourceLocation location) {
        try (InputStream input = resource.m_215507_()) {
            byte[] json = input.readAllBytes();
            return new AssetDocument(DtcJson.decodeAssetDefinition(json), json);
        } catch (RuntimeException | IOException exception) {
            throw new JsonParseException("Cannot load " + location + " from " + resource.m_215506_(), exception);
        }
    }

    /**
     * Reads the whole text before decoding and wraps any read or decode failure the same way
     * readAsset does.
     */
    private static <T> T read(Resource resource, Class<T> type, ResourceLocation location) {
        try (BufferedReader reader = resource.m_215508_()) {
            return DtcJson.fromJson(readFully(reader), type);
        } catch (RuntimeException | IOException exception) {
            throw new JsonParseException("Cannot load " + location + " from " + resource.m_215506_(), exception);
        }
    }

    /**
     * Reads 4096-char chunks until read returns -1; only the chars actually read are appended, so
     * a short final chunk adds no leftover buffer content.
     */
    private static String readFully(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) >= 0) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    /**
     * Returns the lowercase hex digest, 64 characters for SHA-256; the checked exception is
     * rethrown unchecked.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Copies the array on construction and on each access, so neither the caller's array nor a
     * returned one can change the stored JSON.
     */
    private record AssetDocument(AssetDefinition definition, byte[] sourceJson) {
        private AssetDocument {
            sourceJson = sourceJson.clone();
        }

        @Override
        public byte[] sourceJson() {
            return sourceJson.clone();
        }
    }

    /**
     * Rejects a compiled catalog without a ready snapshot and a ready snapshot without a catalog,
     * so m_5787_ can publish the pair as given.
     */
    public record Prepared(RuntimeAssetCatalog.Snapshot runtimeAssets,
                           CompiledWorldgenCatalog compiledCatalog) {
        public Prepared {
            var snapshot = Objects.requireNonNull(runtimeAssets, "runtime assets");
            if (snapshot.materializationReady() != (compiledCatalog != null)) {
                throw new IllegalArgumentException("compiled runtime catalog must exist exactly for a ready analysis");
            }
            runtimeAssets = snapshot;
        }
    }
}
