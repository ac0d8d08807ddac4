/*
 * Turns decoded building and road definitions into RuntimeBuildingAsset and RuntimeRoadAsset
 * values. Both paths canonicalise the asset id, then expand the structure parts into TemplatePart
 * entries whose offsets are measured from the asset origin. Buildings also turn each road frontage
 * into a BuildingRoadConnector and read property edge spans from their mission markers. Every
 * method is static and holds no state. Malformed input surfaces as NullPointerException or
 * IllegalArgumentException.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Maps decoded asset definitions onto the runtime assets the planner and world generation use.
 * Template ids follow the structure layout "namespace:kind/asset path/part", so part_0.nbt of
 * b7_settlements:haus2 becomes b7_settlements:building/haus2/part_0.
 */
public final class AssetAdapters {
    private AssetAdapters() {}

    public static RuntimeBuildingAsset building(BuildingDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        // Property bounds are required because the footprint size, the connector lot widths and
        // the connector distances are all derived from them.
        Geometry.Bounds property = Objects.requireNonNull(definition.propertyBounds(),
                "property bounds of " + definition.assetId());
        Geometry.Dimensions footprint = property.dimensions();
        // The canonical id, not the raw assetId, is used for the template ids and in the origin
        // error message.
        String id = AssetIds.parse(definition.assetId()).canonical();
        Map<String, RoadModels.RoadFrontage> frontages = new LinkedHashMap<>();
        // The single roadFrontage is inserted first, so it wins over any roadFrontages entry with
        // the same connector id and becomes connectors.get(0), the primary.
        if (definition.roadFrontage() != null) {
            frontages.put(definition.roadFrontage().connectorId(), definition.roadFrontage());
        }
        // putIfAbsent drops later frontages that repeat a connector id, and the LinkedHashMap
        // keeps the connectors in authoring order.
        definition.roadFrontages().forEach(frontage -> frontages.putIfAbsent(frontage.connectorId(), frontage));
        List<BuildingRoadConnector> connectors = frontages.values().stream()
                .map(frontage -> connector(frontage, property, definition.allowedRotations()))
                .toList();
        // Without any frontage, the primary comes from BuildingRoadConnector.legacy with NORTH and
        // the footprint width, while the connectors list stays empty.
        BuildingRoadConnector primary = connectors.isEmpty()
                ? BuildingRoadConnector.legacy(null, CardinalDirection.NORTH, definition.allowedRotations(),
                footprint.width())
                : connectors.get(0);
        // The origin is required here, and templateParts measures part offsets from that same
        // origin. cityGroup comes from the catalog policy when there is one, otherwise from the
        // definition.
        return new RuntimeBuildingAsset(
                id,
                definition.category(),
                definition.weight(),
                definition.maxPerSettlement(),
                definition.allowedSettlementSizes(),
                definition.allowedRotations(),
                definition.allowMirror(),
                footprint.width(),
                footprint.depth(),
                property,
                definition.bounds(),
                definition.missionBounds(),
                Objects.requireNonNull(definition.origin(), "origin of " + id),
                definition.groundLevel(),
                primary,
                definition.rallyAnchor() != null,
                !definition.traderAnchors().isEmpty(),
                !definition.missionCapabilities().isEmpty(),
                templateParts(id, "building", definition.structureParts(), definition.origin()),
                definition.catalogPolicy() == null ? definition.cityGroup() : definition.catalogPolicy().cityGroup(),
                connectors,
                propertyEdgeSpans(definition),
                definition.catalogPolicy());
    }

    public static RuntimeRoadAsset road(RoadDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        String id = AssetIds.parse(definition.assetId()).canonical();
        // A side counts as a connector as soon as its authored list is non-empty; the number of
        // entries on a side is not carried over.
        Set<CardinalDirection> connectors = EnumSet.noneOf(CardinalDirection.class);
        if (!definition.connectorsNorth().isEmpty()) connectors.add(CardinalDirection.NORTH);
        if (!definition.connectorsEast().isEmpty()) connectors.add(CardinalDirection.EAST);
        if (!definition.connectorsSouth().isEmpty()) connectors.add(CardinalDirection.SOUTH);
        if (!definition.connectorsWest().isEmpty()) connectors.add(CardinalDirection.WEST);
        // A road without an origin uses 0,0,0, so its part offsets equal the parts' own minimum
        // corners.
        Geometry.BlockPosition origin = definition.origin() == null
                ? new Geometry.BlockPosition(0, 0, 0) : definition.origin();
        return new RuntimeRoadAsset(
                id,
                definition.roadProfile(),
                connectors,
                definition.variantGroup(),
                definition.weight(),
                definition.minimumSize(),
                definition.maximumSize(),
                definition.allowedRotations(),
                templateParts(id, "road", definition.structureParts(), origin));
    }

    /** "ns:path" + kind + "part_0.nbt" gives "ns:kind/path/part_0". */
    public static String templateId(String assetId, String kind, StructurePart part) {
        Objects.requireNonNull(part, "part");
        // Kind must be lower-case letters, digits or underscores, such as building or road.
        if (kind == null || !kind.matches("[a-z0-9_]+")) throw new IllegalArgumentException("invalid asset kind " + kind);
        AssetIds.AssetId id = AssetIds.parse(assetId);
        String bundle = Objects.requireNonNull(part.bundlePath(), "bundle path");
        // Only a trailing ".nbt" is stripped and any folders stay, so "a/part_1.nbt" with kind
        // road and path x gives "ns:road/x/a/part_1".
        if (bundle.endsWith(".nbt")) bundle = bundle.substring(0, bundle.length() - 4);
        String templatePath = kind + "/" + id.path() + "/" + bundle;
        return AssetIds.parse(id.namespace() + ":" + templatePath).canonical();
    }

    private static List<TemplatePart> templateParts(String assetId, String kind, List<StructurePart> parts,
                                                    Geometry.BlockPosition origin) {
        List<TemplatePart> result = new ArrayList<>(parts.size());
        // Parts are ordered by their index rather than by list order, so template order does not
        // depend on how the definition lists them.
        parts.stream().sorted(java.util.Comparator.comparingInt(StructurePart::index)).forEach(part -> {
            // A part without bounds is placed at the origin, which gives it offset 0,0,0.
            Geometry.BlockPosition min = part.bounds() == null ? origin : part.bounds().min();
            // Each offset is the part's minimum corner minus the origin. For example, min 12,64,-3
            // with origin 10,64,0 gives 2,0,-3. subtractExact throws ArithmeticException on int
            // overflow instead of wrapping.
            result.add(new TemplatePart(templateId(assetId, kind, part),
                    Math.subtractExact(min.x(), origin.x()),
                    Math.subtractExact(min.y(), origin.y()),
                    Math.subtractExact(min.z(), origin.z())));
        });
        return result;
    }

    /**
     * The lot width a frontage needs is the property extent along its side; the distance to the
     * road edge is how far the connector sits inside the property edge it faces.
     */
    private static BuildingRoadConnector connector(RoadModels.RoadFrontage frontage, Geometry.Bounds property,
                                                   Set<Geometry.QuarterRotation> rotations) {
        Objects.requireNonNull(frontage.position(), "frontage position");
        // Facing is mapped by constant name, so valueOf throws unless CardinalDirection has a
        // constant of the same name.
        CardinalDirection side = CardinalDirection.valueOf(
                Objects.requireNonNull(frontage.facing(), "frontage facing").name());
        Geometry.Dimensions footprint = property.dimensions();
        int lotWidth = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                ? footprint.width() : footprint.depth();
        Geometry.BlockPosition position = frontage.position();
        // Distance is measured inward from the property edge the frontage faces. For example, with
        // property min z 0, a north frontage at z 2 has distance 2.
        int distance = switch (side) {
            case NORTH -> position.z() - property.min().z();
            case SOUTH -> property.max().z() - position.z();
            case WEST -> position.x() - property.min().x();
            case EAST -> property.max().x() - position.x();
        };
        // A position outside the edge it faces would give a negative distance, so the distance is
        // clamped to 0.
        return new BuildingRoadConnector(frontage.connectorId(), position, side, frontage.roadSurfaceY(),
                lotWidth, Math.max(0, distance), frontage.requiredRoadProfile(), rotations,
                frontage.connectorWidth(), frontage.connectionCategory());
    }

    /**
     * Property edge spans are authored as markers of type {@link PropertyEdgeSpan#MARKER_TYPE}
     * with encoding {@link PropertyEdgeSpan#ENCODING}: settings side, start, end and inset.
     */
    private static List<PropertyEdgeSpan> propertyEdgeSpans(BuildingDefinition definition) {
        List<PropertyEdgeSpan> spans = new ArrayList<>();
        for (BuildingDefinition.MissionMarker marker : definition.missionMarkers()) {
            // Markers of other types are skipped, so edge spans and mission markers can share one
            // list.
            if (!PropertyEdgeSpan.MARKER_TYPE.equals(marker.markerType())) continue;
            Map<String, String> settings = marker.settings();
            // An edge-span marker with a missing or different encoding fails the whole building
            // instead of being skipped.
            if (!PropertyEdgeSpan.ENCODING.equals(settings.get("encoding"))) {
                throw new IllegalArgumentException("unsupported property edge span encoding in "
                        + definition.assetId() + ": " + settings.get("encoding"));
            }
            // The side is upper-cased before valueOf, so "east" and "East" both map to EAST.
            // Start, end and inset go through Integer.parseInt, which throws NumberFormatException
            // on anything that is not a number.
            spans.add(new PropertyEdgeSpan(
                    CardinalDirection.valueOf(required(settings, "side").toUpperCase(Locale.ROOT)),
                    Integer.parseInt(required(settings, "start")),
                    Integer.parseInt(required(settings, "end")),
                    Integer.parseInt(required(settings, "inset"))));
        }
        return spans;
    }

    /**
     * Returns the value trimmed, so " 7 " later parses as 7. A missing or blank value throws with
     * the key name in the message.
     */
    private static String required(Map<String, String> settings, String key) {
        String value = settings.get(key);
        if (value == null || value.isBlank()) throw new IllegalArgumentException("property edge span lacks " + key);
        return value.trim();
    }
}
