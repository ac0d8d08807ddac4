/*
 * Holds one exported building as an immutable record, which DtcJson decodes when asset_type is
 * BUILDING and encodes canonically for hashing. The compact constructor replaces null collections
 * with empty ones and turns the rest into unmodifiable copies, so accessors never return null
 * lists or sets. Nested records describe entrances, mission markers and loot nodes. Single-object
 * fields such as origin, bounds or lootScan stay null when absent.
 */
package de.quavero.settlements.common.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Set;

/**
 * A building asset as exported (snake_case JSON). Positions and bounds are relative to the
 * authored world, with {@code origin} the point the asset is placed by; {@code bounds} covers the
 * model, {@code propertyBounds} the lot it claims and {@code missionBounds} the area a mission
 * uses. Optional parts are null or empty lists.
 */
public record BuildingDefinition(
        int schemaVersion,
        AssetType assetType,
        String assetId,
        ValidationStatus validationStatus,
        String contentHash,
        List<String> dependencyMods,
        BuildingCategory category,
        String cityGroup,
        int weight,
        int maxPerSettlement,
        Set<SettlementSize> allowedSettlementSizes,
        Set<Geometry.QuarterRotation> allowedRotations,
        boolean allowMirror,
        Geometry.BlockPosition origin,
        int groundLevel,
        Geometry.Bounds bounds,
        Geometry.Bounds propertyBounds,
        Geometry.Bounds missionBounds,
        List<StructurePart> structureParts,
        RoadModels.RoadFrontage roadFrontage,
        List<RoadModels.RoadFrontage> roadFrontages,
        List<Entrance> entrances,
        BuildingCatalogPolicy catalogPolicy,
        Geometry.BlockPosition rallyAnchor,
        List<Geometry.BlockPosition> traderAnchors,
        List<String> missionCapabilities,
        List<MissionMarker> missionMarkers,
        List<Geometry.Bounds> resetExclusions,
        LootScan lootScan,
        List<LootNode> lootNodes) implements AssetDefinition {
    public BuildingDefinition {
        // List.copyOf also rejects null entries, so a null element in any list field fails
        // construction.
        dependencyMods = dependencyMods == null ? List.of() : List.copyOf(dependencyMods);
        // Enum sets keep declaration order, so the canonical JSON of a definition is stable.
        allowedSettlementSizes = allowedSettlementSizes == null || allowedSettlementSizes.isEmpty() ? Set.of()
                : Collections.unmodifiableSet(EnumSet.copyOf(allowedSettlementSizes));
        // Rotations and sizes are both left empty when none are given; BuildingCatalogPolicy, by
        // contrast, widens empty sizes to all sizes.
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty() ? Set.of()
                : Collections.unmodifiableSet(EnumSet.copyOf(allowedRotations));
        // Structure parts keep their declared order, which ContentHash hashes in sequence.
        structureParts = structureParts == null ? List.of() : List.copyOf(structureParts);
        roadFrontages = roadFrontages == null ? List.of() : List.copyOf(roadFrontages);
        entrances = entrances == null ? List.of() : List.copyOf(entrances);
        traderAnchors = traderAnchors == null ? List.of() : List.copyOf(traderAnchors);
        missionCapabilities = missionCapabilities == null ? List.of() : List.copyOf(missionCapabilities);
        missionMarkers = missionMarkers == null ? List.of() : List.copyOf(missionMarkers);
        resetExclusions = resetExclusions == null ? List.of() : List.copyOf(resetExclusions);
        lootNodes = lootNodes == null ? List.of() : List.copyOf(lootNodes);
    }

    /** The building's asset id, under the name the catalog checks use. */
    public String buildingId() {
        // Plain alias of assetId; the two accessors always return the same value.
        return assetId;
    }

    /** A door into the building, optionally bound to one of the road frontages by its connector id. */
    public record Entrance(String entranceId, Geometry.BlockPosition position, Geometry.Facing facing,
                           String roadFrontageId) {}

    /** An authored marker (rally sign, buried soil, property edge span ...) with free-form settings. */
    public record MissionMarker(String markerId, String markerType, Geometry.BlockPosition position,
                                Geometry.Facing facing, Map<String, String> settings) {
        public MissionMarker {
            // Settings are re-keyed into a TreeMap, which sorts them by key and rejects a null
            // key, then wrapped read-only.
            settings = settings == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(settings));
        }
    }

    /** Result of the exporter's loot audit over this building's content. */
    public record LootScan(String contentHash, int nodeCount) {}

    /** An authored loot node; its audit repeats the content hash the loot scan covered. */
    public record LootNode(
            String localNodeId,
            LootClass lootClass,
            Geometry.BlockPosition anchor,
            List<Geometry.BlockPosition> componentPositions,
            Geometry.Facing facing,
            LootInteractionBox interactionBox,
            LootGroupingRule groupingRule,
            LootNodeMode mode,
            LootAudit audit) {}

    /**
     * Both fields are plain strings; nothing here checks them against the building's own
     * contentHash.
     */
    public record LootAudit(String buildingContentHash, String registryId) {}
}
