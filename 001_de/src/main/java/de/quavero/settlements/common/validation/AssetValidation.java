/*
 * Collects structural problems of an asset definition into a ValidationReport instead of throwing.
 * validate runs the common field checks, then validateParts, then the subtype pass chosen by the
 * definition's runtime class. All of these append to one shared issue list, so a single call
 * reports every problem it finds. Each issue carries a code and a JSON-style path such as
 * "$.structure_parts[2].index", and is either an error or a warning.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.AssetIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Structural validation of a decoded asset definition. */
public final class AssetValidation {
    private AssetValidation() {}

    public static ValidationReport validate(AssetDefinition asset) {
        List<ValidationIssue> issues = new ArrayList<>();
        // A null definition gives a report with a single issue, because nothing else can be
        // checked.
        if (asset == null) {
            issues.add(ValidationIssue.error("missing_definition", "$", "definition is missing"));
            return new ValidationReport(issues);
        }
        if (asset.schemaVersion() < 1) {
            issues.add(ValidationIssue.error("schema_version", "$.schema_version", "schema version must be positive"));
        }
        // isValid alone accepts a bare path under the default namespace, so an explicit colon
        // after the first character is also required: "roads/a" fails here and "ns:roads/a"
        // passes.
        if (!AssetIds.isValid(asset.assetId()) || asset.assetId().indexOf(':') <= 0) {
            issues.add(ValidationIssue.error("asset_id", "$.asset_id", "asset id must be namespaced and canonical"));
        }
        if (asset.assetType() == null) {
            issues.add(ValidationIssue.error("asset_type", "$.asset_type", "asset type is missing"));
        }
        if (asset.validationStatus() == null) {
            issues.add(ValidationIssue.error("validation_status", "$.validation_status", "validation status is missing"));
        }
        if (!Hashing.isSha256(asset.contentHash())) {
            issues.add(ValidationIssue.error("content_hash", "$.content_hash", "content hash must be a SHA-256 hex digest"));
        }
        // Each dependency mod id is checked against the namespace pattern; a null entry is
        // reported rather than thrown.
        for (int i = 0; i < asset.dependencyMods().size(); i++) {
            String mod = asset.dependencyMods().get(i);
            if (mod == null || !mod.matches("[a-z0-9_.-]+")) {
                issues.add(ValidationIssue.error("dependency_mod", "$.dependency_mods[" + i + "]", "invalid mod id " + mod));
            }
        }
        validateParts(asset.structureParts(), issues);
        // Dispatch is by runtime class; a definition that is neither a building nor a road gets
        // only the common checks.
        if (asset instanceof BuildingDefinition building) {
            validateBuilding(building, issues);
        } else if (asset instanceof RoadDefinition road) {
            validateRoad(road, issues);
        }
        return new ValidationReport(issues);
    }

    private static void validateParts(List<StructurePart> parts, List<ValidationIssue> issues) {
        // An empty list reports one error and returns, skipping the per-part loop.
        if (parts.isEmpty()) {
            issues.add(ValidationIssue.error("structure_parts", "$.structure_parts", "at least one structure part is required"));
            return;
        }
        Set<Integer> indices = new HashSet<>();
        Set<String> paths = new HashSet<>();
        for (int i = 0; i < parts.size(); i++) {
            StructurePart part = parts.get(i);
            String path = "$.structure_parts[" + i + "]";
            if (part == null) {
                issues.add(ValidationIssue.error("structure_part", path, "structure part is null"));
                continue;
            }
            // Indices must be a permutation of 0 to size-1. With three parts, 0, 2, 1 passes, but
            // 0, 1, 3 or 0, 1, 1 fails at the third part. Out-of-range and duplicate indices share
            // one issue code.
            if (part.index() < 0 || part.index() >= parts.size() || !indices.add(part.index())) {
                issues.add(ValidationIssue.error("part_index", path + ".index", "part indices must be unique in 0.." + (parts.size() - 1)));
            }
            // Bundle paths are slash-separated lowercase names. ".." is refused even inside a name
            // such as "a..b", and duplicates fail through the paths set. A path that fails the
            // pattern is never added to that set.
            if (part.bundlePath() == null || !part.bundlePath().matches("[a-z0-9_.-]+(/[a-z0-9_.-]+)*")
                    || part.bundlePath().contains("..") || !paths.add(part.bundlePath())) {
                issues.add(ValidationIssue.error("bundle_path", path + ".bundle_path", "bundle path must be a unique relative path"));
            }
            // A null digest is allowed; only a digest that is present is checked.
            if (part.sha256() != null && !Hashing.isSha256(part.sha256())) {
                issues.add(ValidationIssue.error("part_sha256", path + ".sha256", "part digest must be a SHA-256 hex digest"));
            }
            if (part.bounds() == null) {
                issues.add(ValidationIssue.warning("part_bounds", path + ".bounds", "part has no bounds; its size is not checked"));
            }
        }
    }

    private static void validateBuilding(BuildingDefinition building, List<ValidationIssue> issues) {
        // A building whose assetType disagrees is still checked in full; the mismatch is just one
        // more error.
        if (building.assetType() != AssetType.BUILDING) {
            issues.add(ValidationIssue.error("asset_type", "$.asset_type", "building must have asset type BUILDING"));
        }
        if (building.category() == null) {
            issues.add(ValidationIssue.error("category", "$.category", "building category is missing"));
        }
        // Both limits share one issue, which either weight 0 or max_per_settlement 0 triggers.
        if (building.weight() < 1 || building.maxPerSettlement() < 1) {
            issues.add(ValidationIssue.error("limits", "$", "weight and max_per_settlement must be positive"));
        }
        if (building.origin() == null) {
            issues.add(ValidationIssue.error("origin", "$.origin", "origin is missing"));
        }
        if (building.propertyBounds() == null) {
            issues.add(ValidationIssue.error("property_bounds", "$.property_bounds", "property bounds are missing"));
        }
        Geometry.Bounds property = building.propertyBounds();
        // Mission bounds count as inside when both of their corners lie in the property box. This
        // runs only when both boxes are present, so a missing property box yields only the error
        // above.
        if (property != null && building.missionBounds() != null && !(property.contains(building.missionBounds().min())
                && property.contains(building.missionBounds().max()))) {
            issues.add(ValidationIssue.warning("mission_bounds", "$.mission_bounds", "mission bounds reach outside the property"));
        }
        Set<String> connectorIds = new HashSet<>();
        List<RoadModels.RoadFrontage> frontages = building.roadFrontages();
        for (int i = 0; i < frontages.size(); i++) {
            RoadModels.RoadFrontage frontage = frontages.get(i);
            String path = "$.road_frontages[" + i + "]";
            // A null frontage, a null id or a repeated id all fail this check, and the field check
            // is skipped for that entry. Only the first occurrence of each id is recorded in
            // connectorIds, which the entrance check below uses.
            if (frontage == null || frontage.connectorId() == null || !connectorIds.add(frontage.connectorId())) {
                issues.add(ValidationIssue.error("road_frontage", path, "road frontage ids must be present and unique"));
                continue;
            }
            if (frontage.requiredRoadProfile() == null || frontage.position() == null || frontage.facing() == null) {
                issues.add(ValidationIssue.error("road_frontage", path, "road frontage needs a profile, position and facing"));
            }
        }
        // A building with neither the single roadFrontage nor any entry in roadFrontages gets only
        // a warning.
        if (building.roadFrontage() == null && frontages.isEmpty()) {
            issues.add(ValidationIssue.warning("road_frontage", "$.road_frontage", "building has no road frontage"));
        }
        for (int i = 0; i < building.entrances().size(); i++) {
            BuildingDefinition.Entrance entrance = building.entrances().get(i);
            // An entrance's roadFrontageId must be one of the recorded frontage ids or the single
            // roadFrontage's connectorId. Null entrances and entrances with no id are not
            // reported.
            if (entrance != null && entrance.roadFrontageId() != null && !connectorIds.contains(entrance.roadFrontageId())
                    && (building.roadFrontage() == null
                    || !entrance.roadFrontageId().equals(building.roadFrontage().connectorId()))) {
                issues.add(ValidationIssue.error("entrance", "$.entrances[" + i + "].road_frontage_id",
                        "entrance names an unknown road frontage"));
            }
        }
        Set<String> nodeIds = new HashSet<>();
        for (int i = 0; i < building.lootNodes().size(); i++) {
            BuildingDefinition.LootNode node = building.lootNodes().get(i);
            // Loot node ids follow the same present-and-unique rule as frontage ids; a repeated id
            // is reported at its second index.
            if (node == null || node.localNodeId() == null || !nodeIds.add(node.localNodeId())) {
                issues.add(ValidationIssue.error("loot_node", "$.loot_nodes[" + i + "]", "loot node ids must be present and unique"));
            }
        }
    }

    private static void validateRoad(RoadDefinition road, List<ValidationIssue> issues) {
        if (road.assetType() != AssetType.ROAD) {
            issues.add(ValidationIssue.error("asset_type", "$.asset_type", "road must have asset type ROAD"));
        }
        // A blank profile string counts as missing.
        if (road.roadProfile() == null || road.roadProfile().isBlank()) {
            issues.add(ValidationIssue.error("road_profile", "$.road_profile", "road profile is missing"));
        }
        // A count below 1 on either axis is an error, so 2 by 0 fails.
        if (road.occupiedCellsX() < 1 || road.occupiedCellsZ() < 1) {
            issues.add(ValidationIssue.error("occupied_cells", "$", "a road occupies at least one cell per axis"));
        }
        // A module with no connectors on any side only warns.
        if (road.connectorsNorth().isEmpty() && road.connectorsEast().isEmpty()
                && road.connectorsSouth().isEmpty() && road.connectorsWest().isEmpty()) {
            issues.add(ValidationIssue.warning("connectors", "$", "road module has no connectors"));
        }
    }
}
