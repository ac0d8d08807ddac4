/*
 * Turns a settlement plan and a catalog snapshot into template placements, one POI record per
 * building and a settlement record. `build` indexes the road and building assets by id. When the
 * plan's road profile is present, it validates the building lots and computes frontage retreats.
 * It then emits road placements, except for BLUEPRINT_V3 city plans, and then building placements
 * with their POIs. Next it checks the trader POI count and derives the settlement bounds. Callers
 * then pass the `BuildResult` to `commitMetadata` to register the POIs and the settlement with the
 * API, and to `resolveTemplates` to pair each placement with a template from
 * `StructureTemplateCache`.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels.RoadProfile;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.RoadPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Turns a deterministic plan and loaded asset metadata into concrete template placements and POI records. */
public final class SettlementStructureBuilder {

    /**
     * Produces the POI record for each placed building; it is the builder's only state.
     */
    private final PoiMetadataBuilder metadataBuilder;

    /**
     * Uses a fresh `PoiMetadataBuilder`.
     */
    public SettlementStructureBuilder() {
        this(new PoiMetadataBuilder());
    }

    public SettlementStructureBuilder(PoiMetadataBuilder metadataBuilder) {
        this.metadataBuilder = metadataBuilder;
    }

    /**
     * Builds without a city plan: every placement sits at the origin's Y, road placements are
     * always emitted, and the settlement record gets no road plan descriptor.
     */
    public BuildResult build(
            SettlementPlan plan,
            BlockPos origin,
            String settlementName,
            RuntimeAssetCatalog.Snapshot assets) {
        return build(plan, origin, settlementName, assets, null);
    }

    /**
     * Takes the plan and world origin from the city plan, so heights come from `topSolidY` of each
     * cell and BLUEPRINT_V3 terrain suppresses road placements.
     */
    public BuildResult build(
            CityPlan cityPlan,
            String settlementName,
            RuntimeAssetCatalog.Snapshot assets) {
        return build(cityPlan.settlementPlan(), cityPlan.worldOrigin(),
                settlementName, assets, cityPlan);
    }

    /**
     * Shared implementation; `cityPlan` is null for the plan-only overload.
     */
    private BuildResult build(
            SettlementPlan plan,
            BlockPos worldOrigin,
            String settlementName,
            RuntimeAssetCatalog.Snapshot assets,
            CityPlan cityPlan) {
        // Maps are keyed by asset id; when ids repeat, the later asset in the list wins.
        Map<String, RuntimeRoadAsset> roadAssets = byRoadId(assets.plannerRoads());
        Map<String, RuntimeBuildingAsset> buildingAssets = byBuildingId(assets.plannerBuildings());
        // A profile named by the plan but absent from the snapshot yields null, which skips lot
        // validation and retreats and centers each building in its cell instead of aligning it to
        // the road.
        RoadProfile profile = assets.roadProfiles().get(plan.roadProfile());
        if (profile != null) {
            BuildingLotOccupancy.validatePlacements(
                    plan.buildings(), assets.plannerBuildings(),
                    plan.roadGraph(), profile,
                    plan.materializedLayoutVersion());
        }
        // Retreats are keyed by plot id; plots without an entry are pushed back by 0 below.
        Map<String, Integer> frontageRetreats = profile == null
                ? Map.of()
                : BuildingPlacementLayout.frontageRetreats(
                        plan.buildings(), assets.plannerBuildings(), profile);

        List<StructurePlacement> placements = new ArrayList<>();
        List<PoiRecord> pois = new ArrayList<>();
        // Counts buildings whose definition declares any trader anchor, regardless of whether the
        // transformed POI ends up carrying one.
        int tradeCapableBuildings = 0;

        // Roads are emitted for plan-only builds and for every city terrain mode except
        // BLUEPRINT_V3.
        if (cityPlan == null
                || cityPlan.terrainMode() != CityPlan.TerrainMode.BLUEPRINT_V3) {
            for (RoadPlacement road : plan.roads()) {
                RuntimeRoadAsset asset = required(
                        roadAssets, road.roadAssetId(), "ROAD planner asset");
                RoadDefinition definition = required(
                        assets.roadDefinitions(), road.roadAssetId(), "ROAD definition");
                // Without a city plan, all roads share the origin's height; otherwise each cell
                // uses its own top solid block height.
                int placementY = cityPlan == null
                        ? worldOrigin.m_123342_()
                        : cityPlan.topSolidY(road.cell());
                // Cell corner in world space, for example origin x 100, cell x 3 and cell size 16
                // give x 148.
                BlockPosition base = gridOrigin(worldOrigin,
                        road.cell().x(), road.cell().z(),
                        plan.gridCellSize(), placementY);
                AssetTransform transform = new AssetTransform(
                        road.rotation(), false);
                // The road's structure origin is shifted so that the transformed definition's
                // minimum corner lands on the cell corner.
                BlockPosition structureOrigin =
                        PlacementGeometry.minAlignedRoadOrigin(
                                base.x(), placementY, base.z(),
                                definition, transform);
                // Roads pivot around local (0,0,0), while buildings pivot around their
                // definition's origin.
                addParts(placements, StructurePlacement.Kind.ROAD,
                        road.roadAssetId(), asset.structureParts(),
                        definition.structureParts().stream().map(part -> part.bounds()).toList(),
                        new BlockPosition(0, 0, 0),
                        structureOrigin, transform, road.placementSeed());
            }
        }

        for (BuildingPlacement building : plan.buildings()) {
            RuntimeBuildingAsset asset = required(
                    buildingAssets, building.buildingAssetId(), "BUILDING planner asset");
            BuildingDefinition definition = required(
                    assets.buildingDefinitions(), building.buildingAssetId(), "BUILDING definition");
            if (!definition.traderAnchors().isEmpty()) {
                tradeCapableBuildings++;
            }
            int placementY = cityPlan == null
                    ? worldOrigin.m_123342_()
                    : cityPlan.topSolidY(building.plot().cell());
            AssetTransform transform = new AssetTransform(
                    building.rotation(), building.mirror());
            BlockPosition base = gridOrigin(worldOrigin,
                    building.plot().cell().x(), building.plot().cell().z(),
                    plan.gridCellSize(), placementY);
            // Without a profile, the building is centered in the cell. With a profile, it is
            // placed against the road on its frontage side and then moved back by that plot's
            // retreat.
            BlockPosition structureOrigin = profile == null
                    ? PlacementGeometry.centeredBuildingOrigin(
                            base.x(), placementY, base.z(),
                            plan.gridCellSize(), definition, transform)
                    : BuildingPlacementLayout.retreat(
                            PlacementGeometry.roadAdjacentBuildingOrigin(
                                    base.x(), placementY, base.z(),
                                    plan.gridCellSize(), definition, transform,
                                    building.plot().frontage(), profile),
                            building.plot().frontage(),
                            frontageRetreats.getOrDefault(building.plot().id(), 0));
            addParts(placements, StructurePlacement.Kind.BUILDING,
                    building.buildingAssetId(), asset.structureParts(),
                    definition.structureParts().stream().map(part -> part.bounds()).toList(),
                    definition.origin(), structureOrigin,
                    transform, building.placementSeed());
            // The POI is built from the same origin, transform and seed as the templates, so its
            // coordinates match what is placed.
            pois.add(metadataBuilder.build(plan.settlementId(), building.plot().id(),
                    settlementName, definition, structureOrigin,
                    transform, building.placementSeed()));
        }

        // Trader POIs are those whose transformed metadata kept a trader anchor, which may differ
        // from the definition-based count above.
        List<PoiRecord> tradePois = pois.stream()
                .filter(poi -> poi.traderAnchor() != null)
                .toList();
        // Layout version 8 allows at most one trader building and needs one trader POI per trader
        // building. For example, one trader building whose POI lost its anchor throws. Other
        // layouts need exactly one trader POI unless the settlement is an outpost.
        if (plan.cityLayout().layoutVersion() == 8) {
            if (tradeCapableBuildings > 1) {
                throw new IllegalStateException(plan.actualSize()
                        + " C3 plan selects " + tradeCapableBuildings
                        + " trader buildings; at most one is allowed");
            }
            // The C3 building selection decides how many trader POIs must exist.
            if (tradePois.size() != tradeCapableBuildings) {
                throw new IllegalStateException(plan.actualSize()
                        + " C3 plan selected " + tradeCapableBuildings
                        + " trader buildings but produced " + tradePois.size()
                        + " transformed trader POIs");
            }
        } else if (plan.actualSize() != SettlementSize.OUTPOST
                && tradePois.size() != 1) {
            throw new IllegalStateException(plan.actualSize()
                    + " plan must have exactly one transformed trader POI, found "
                    + tradePois.size());
        }

        // The first trader POI in building order becomes the primary trader; it is null when there
        // is none, as in an outpost or a version 8 plan without a trader.
        UUID primaryTrader = tradePois.isEmpty() ? null : tradePois.get(0).poiUuid();
        // Only city plan builds carry a road plan descriptor.
        RoadPlanDescriptor roadPlan = cityPlan == null
                ? null
                : RoadPlanMetadataBuilder.build(cityPlan, settlementName);
        // POI UUIDs keep building order, matching the POI list in the result.
        SettlementRecord settlement = new SettlementRecord(
                plan.settlementId(), plan.actualSize(), settlementName,
                settlementBounds(plan, worldOrigin, pois, placements),
                plan.seed(),
                pois.stream().map(PoiRecord::poiUuid).toList(),
                primaryTrader,
                roadPlan);
        return new BuildResult(placements, pois, settlement);
    }

    /**
     * Registers all POIs of the build result, then the settlement itself.
     */
    public void commitMetadata(SettlementApi api, BuildResult result) {
        // POIs are registered before the settlement whose record lists their UUIDs.
        result.pois().forEach(api::registerPoi);
        api.registerSettlement(result.settlement());
    }

    /**
     * Keeps placement order and pairs each placement with whatever the shared cache returns for
     * its template id.
     */
    public List<ResolvedPlacement> resolveTemplates(
            StructureTemplateManager structureTemplates,
            BuildResult result) {
        return result.placements().stream()
                .map(placement -> new ResolvedPlacement(placement,
                        StructureTemplateCache.get().find(structureTemplates, placement.templateId())))
                .toList();
    }

    /**
     * Same as above, but passes `catalogIdentityHash` through to the cache lookup.
     */
    public List<ResolvedPlacement> resolveTemplates(
            String catalogIdentityHash,
            StructureTemplateManager structureTemplates,
            BuildResult result) {
        return result.placements().stream()
                .map(placement -> new ResolvedPlacement(placement,
                        StructureTemplateCache.get().find(catalogIdentityHash, structureTemplates, placement.templateId())))
                .toList();
    }

    /**
     * Placement and POI lists are copied with `List.copyOf`, so they are unmodifiable and null
     * elements are rejected; the settlement record is stored as given.
     */
    public record BuildResult(
            List<StructurePlacement> placements,
            List<PoiRecord> pois,
            SettlementRecord settlement) {
        public BuildResult {
            placements = List.copyOf(placements);
            pois = List.copyOf(pois);
        }
    }

    /**
     * Pairs a placement with its template; the `Optional` is empty when the cache returns no
     * template.
     */
    public record ResolvedPlacement(
            StructurePlacement placement,
            Optional<StructureTemplate> template) {
    }

    /**
     * `parts` (templates from the runtime asset) and `partBounds` (from the definition) are
     * parallel lists matched by index. Each part becomes one placement whose origin and world box
     * are transformed around `sourceOrigin` onto `placedOrigin`.
     */
    private static void addParts(
            List<StructurePlacement> out,
            StructurePlacement.Kind kind,
            String logicalAssetId,
            List<TemplatePart> parts,
            List<Bounds> partBounds,
            BlockPosition sourceOrigin,
            BlockPosition placedOrigin,
            AssetTransform transform,
            long seed) {
        // A count mismatch would misalign templates with bounds, so it fails the whole build.
        if (parts.size() != partBounds.size()) {
            throw new IllegalStateException(logicalAssetId
                    + " template/definition part count differs");
        }
        for (int index = 0; index < parts.size(); index++) {
            var part = parts.get(index);
            Bounds localBounds = partBounds.get(index);
            // The template origin is the transformed minimum corner of the part's local bounds;
            // the world box is the whole transformed bounds.
            BlockPosition local = CoordinateTransform.transformAround(
                    localBounds.min(), sourceOrigin,
                    placedOrigin, transform);
            Bounds worldBounds = CoordinateTransform.transformAround(
                    localBounds, sourceOrigin,
                    placedOrigin, transform);
            // `seed ^ index` gives each part its own seed, for example seed 10 gives 10, 11 and 8
            // for parts 0, 1 and 2. Mirroring maps to FRONT_BACK.
            out.add(new StructurePlacement(kind, logicalAssetId,
                    ResourceLocation.parse(part.templateId()),
                    new BlockPos(local.x(), local.y(), local.z()),
                    new BlockBox(worldBounds.min().x(), worldBounds.min().y(),
                            worldBounds.min().z(), worldBounds.max().x(),
                            worldBounds.max().y(), worldBounds.max().z()),
                    minecraftRotation(transform.rotation()),
                    transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE,
                    seed ^ index));
        }
    }

    /**
     * Uses exact arithmetic, so huge cell indices or sizes throw `ArithmeticException` instead of
     * wrapping around.
     */
    private static BlockPosition gridOrigin(
            BlockPos worldOrigin,
            int cellX,
            int cellZ,
            int cellSize,
            int y) {
        return new BlockPosition(
                Math.addExact(worldOrigin.m_123341_(),
                        Math.multiplyExact(cellX, cellSize)),
                y,
                Math.addExact(worldOrigin.m_123343_(),
                        Math.multiplyExact(cellZ, cellSize)));
    }

    /**
     * Maps plan facings to vanilla rotations, with NORTH as the unrotated orientation.
     */
    private static Rotation minecraftRotation(QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Starts from a box at the origin that is two blocks tall (`maxY` is origin Y + 1). It widens
     * the box with every road graph cell, then with every POI property box, then with every
     * placement box.
     */
    private static BlockBox settlementBounds(
            SettlementPlan plan,
            BlockPos worldOrigin,
            List<PoiRecord> pois,
            List<StructurePlacement> placements) {
        int minX = worldOrigin.m_123341_(), minY = worldOrigin.m_123342_(), minZ = worldOrigin.m_123343_();
        int maxX = worldOrigin.m_123341_(), maxY = worldOrigin.m_123342_() + 1, maxZ = worldOrigin.m_123343_();
        // Cells widen only X and Z; each covers `cellSize` blocks, for example cell x -2 with size
        // 16 spans x -32 to -17.
        for (var cell : plan.roadGraph().cells()) {
            int x = worldOrigin.m_123341_() + cell.x() * plan.gridCellSize();
            int z = worldOrigin.m_123343_() + cell.z() * plan.gridCellSize();
            minX = Math.min(minX, x); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x + plan.gridCellSize() - 1);
            maxZ = Math.max(maxZ, z + plan.gridCellSize() - 1);
        }
        // POI and placement boxes are the only inputs that extend the box vertically.
        for (PoiRecord poi : pois) {
            minX = Math.min(minX, poi.propertyBounds().minX()); minY = Math.min(minY, poi.propertyBounds().minY()); minZ = Math.min(minZ, poi.propertyBounds().minZ());
            maxX = Math.max(maxX, poi.propertyBounds().maxX()); maxY = Math.max(maxY, poi.propertyBounds().maxY()); maxZ = Math.max(maxZ, poi.propertyBounds().maxZ());
        }
        for (StructurePlacement placement : placements) {
            minX = Math.min(minX, placement.worldBounds().minX()); minY = Math.min(minY, placement.worldBounds().minY()); minZ = Math.min(minZ, placement.worldBounds().minZ());
            maxX = Math.max(maxX, placement.worldBounds().maxX()); maxY = Math.max(maxY, placement.worldBounds().maxY()); maxZ = Math.max(maxZ, placement.worldBounds().maxZ());
        }
        return new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Duplicate ids keep the last asset.
     */
    private static Map<String, RuntimeRoadAsset> byRoadId(List<RuntimeRoadAsset> assets) {
        Map<String, RuntimeRoadAsset> result = new HashMap<>();
        assets.forEach(asset -> result.put(asset.id(), asset));
        return result;
    }

    private static Map<String, RuntimeBuildingAsset> byBuildingId(List<RuntimeBuildingAsset> assets) {
        Map<String, RuntimeBuildingAsset> result = new HashMap<>();
        assets.forEach(asset -> result.put(asset.id(), asset));
        return result;
    }

    /**
     * Throws with the label and id instead of returning null, so a plan that names an asset the
     * snapshot lacks fails the build.
     */
    private static <T> T required(Map<String, T> values, String id, String label) {
        T value = values.get(id);
        if (value == null) {
            throw new IllegalStateException(label + " is missing: " + id);
        }
        return value;
    }
}
