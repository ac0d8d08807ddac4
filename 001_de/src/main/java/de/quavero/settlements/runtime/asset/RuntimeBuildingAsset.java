/*
 * Describes one building template for settlement placement and prepares it for use. The canonical
 * constructor checks required values, fills defaults, makes collections unmodifiable, sorts road
 * connectors and property edge spans, and rejects duplicate connector ids and overlapping spans.
 * The other constructors accept shorter argument lists, supply defaults and delegate down a chain
 * that ends in the canonical one. The resolve methods map the template's local connectors, edge
 * spans, bounds and ground level onto a placement given by a target origin, quarter rotation and
 * mirror flag. Each of them pivots on the stored origin, so their results agree for the same
 * placement.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingCatalogPolicy;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * After construction roadConnector is the first element of roadConnectors, modelBounds and
 * missionBounds are non-null, and every collection component is unmodifiable.
 */
public record RuntimeBuildingAsset(String id,
                                   BuildingCategory category,
                                   int weight,
                                   int maxPerSettlement,
                                   Set<SettlementSize> allowedSettlementSizes,
                                   Set<QuarterRotation> allowedRotations,
                                   boolean allowMirror,
                                   int widthBlocks,
                                   int depthBlocks,
                                   Bounds propertyBounds,
                                   Bounds modelBounds,
                                   Bounds missionBounds,
                                   BlockPosition origin,
                                   int groundLevel,
                                   BuildingRoadConnector roadConnector,
                                   boolean hasRallyAnchor,
                                   boolean hasTraderAnchor,
                                   boolean missionCapable,
                                   List<TemplatePart> structureParts,
                                   String cityGroup,
                                   List<BuildingRoadConnector> roadConnectors,
                                   List<PropertyEdgeSpan> propertyEdgeSpans,
                                   BuildingCatalogPolicy catalogPolicy) {
    /**
     * Parameters are reassigned in place, so each assignment is what the field receives. The order
     * matters because the catalog policy default reads the already normalized cityGroup and
     * allowedSettlementSizes, and span validation reads the already checked propertyBounds.
     */
    public RuntimeBuildingAsset {
        if (id == null || id.isBlank() || category == null) {
            throw new IllegalArgumentException("building id and category are required");
        }
        // Zero is rejected along with negative values for all four numbers.
        if (weight <= 0 || maxPerSettlement <= 0 || widthBlocks <= 0 || depthBlocks <= 0) {
            throw new IllegalArgumentException("building numeric fields must be positive");
        }
        // A null or empty set means every SettlementSize is allowed. Otherwise EnumSet.copyOf
        // detaches the result from the caller's set and throws NullPointerException on a null
        // element, and Set.copyOf makes the result unmodifiable.
        allowedSettlementSizes = allowedSettlementSizes == null || allowedSettlementSizes.isEmpty()
                ? Set.copyOf(EnumSet.allOf(SettlementSize.class))
                : Set.copyOf(EnumSet.copyOf(allowedSettlementSizes));
        // Unlike settlement sizes, a missing or empty rotation set narrows to NORTH alone rather
        // than allowing all rotations.
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty()
                ? Set.of(QuarterRotation.NORTH)
                : Set.copyOf(EnumSet.copyOf(allowedRotations));
        propertyBounds = Objects.requireNonNull(propertyBounds, "propertyBounds");
        // Model and mission bounds fall back to the property bounds, which is why propertyBounds
        // is checked first.
        modelBounds = Objects.requireNonNullElse(modelBounds, propertyBounds);
        missionBounds = Objects.requireNonNullElse(missionBounds, propertyBounds);
        origin = Objects.requireNonNull(origin, "origin");
        // With no connector list, the single roadConnector becomes the whole list and must be
        // non-null. With a non-empty list, the roadConnector argument is ignored and each element
        // must be non-null instead. The list is ordered by connector id, then local x, y and z,
        // then side name, so the result does not depend on the caller's order.
        List<BuildingRoadConnector> connectors = roadConnectors == null || roadConnectors.isEmpty()
                ? List.of(Objects.requireNonNull(roadConnector, "roadConnector"))
                : roadConnectors.stream()
                .map(connector -> Objects.requireNonNull(connector, "road connector"))
                .sorted(Comparator.comparing(BuildingRoadConnector::connectorId)
                        .thenComparingInt(connector -> connector.localPosition().x())
                        .thenComparingInt(connector -> connector.localPosition().y())
                        .thenComparingInt(connector -> connector.localPosition().z())
                        .thenComparing(connector -> connector.localSide().name()))
                .toList();
        // The primary connector used by roadProfile, frontageSide and resolveRoadConnector is the
        // first after sorting. That is the one with the lowest connector id, whichever connector
        // was passed as roadConnector.
        roadConnector = connectors.get(0);
        roadConnectors = connectors;
        // Because ids must be unique and the id is the sort's first key, the later tie-breakers on
        // position and side never decide the order.
        if (connectors.stream().map(BuildingRoadConnector::connectorId).distinct().count() != connectors.size()) {
            throw new IllegalArgumentException("duplicate road connector id for " + id);
        }
        // A null part list becomes empty, and List.copyOf also rejects null elements.
        structureParts = structureParts == null ? List.of() : List.copyOf(structureParts);
        // Must run before the policy default below, which receives the normalized group.
        cityGroup = normalizeCityGroup(cityGroup, category);
        // Only a null policy is replaced. An explicit policy is kept as given, even when it
        // disagrees with category, cityGroup or allowedSettlementSizes.
        catalogPolicy = catalogPolicy == null
                ? BuildingCatalogPolicy.legacyProjection(category, cityGroup, allowedSettlementSizes)
                : catalogPolicy;
        // A null span list yields no spans. Otherwise null elements are rejected and the spans are
        // put in PropertyEdgeSpan.CANONICAL_ORDER, which the overlap loop below depends on.
        propertyEdgeSpans = propertyEdgeSpans == null ? List.of() : propertyEdgeSpans.stream()
                .map(span -> Objects.requireNonNull(span, "property edge span"))
                .sorted(PropertyEdgeSpan.CANONICAL_ORDER)
                .toList();
        // Only neighbouring spans in sorted order are compared. The overlap check therefore
        // depends on CANONICAL_ORDER keeping spans of one side together and ordered by start.
        PropertyEdgeSpan previousSpan = null;
        for (PropertyEdgeSpan span : propertyEdgeSpans) {
            // Each span must first fit the property bounds by PropertyEdgeSpan's own rule.
            span.validateAgainst(propertyBounds);
            // Ends count as inclusive. On one side, a span ending at 3 followed by one starting at
            // 3 is rejected, while one starting at 4 is accepted.
            if (previousSpan != null && previousSpan.side() == span.side() && span.start() <= previousSpan.end()) {
                throw new IllegalArgumentException("overlapping property edge spans for " + id);
            }
            previousSpan = span;
        }
    }

    /**
     * Omits the catalog policy. The null passed on makes the canonical constructor derive a policy
     * from category, the normalized city group and the allowed sizes.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds propertyBounds,
                                Bounds modelBounds,
                                Bounds missionBounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts,
                                String cityGroup,
                                List<BuildingRoadConnector> roadConnectors,
                                List<PropertyEdgeSpan> propertyEdgeSpans) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, propertyBounds, modelBounds, missionBounds, origin, groundLevel,
                roadConnector, hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, cityGroup,
                roadConnectors, propertyEdgeSpans, null);
    }

    /**
     * Omits property edge spans and passes an empty list, so the asset has none.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds propertyBounds,
                                Bounds modelBounds,
                                Bounds missionBounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts,
                                String cityGroup,
                                List<BuildingRoadConnector> roadConnectors) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, propertyBounds, modelBounds, missionBounds, origin, groundLevel,
                roadConnector, hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, cityGroup,
                roadConnectors, List.of());
    }

    /**
     * Omits model and mission bounds by passing propertyBounds for both, the same result the
     * canonical constructor gives for null.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds propertyBounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts,
                                String cityGroup,
                                List<BuildingRoadConnector> roadConnectors) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, propertyBounds, propertyBounds, propertyBounds, origin, groundLevel,
                roadConnector, hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, cityGroup,
                roadConnectors);
    }

    /**
     * Omits the connector list. List.of rejects a null roadConnector with NullPointerException
     * here, before the canonical constructor's named check is reached.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds propertyBounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts,
                                String cityGroup) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, propertyBounds, propertyBounds, propertyBounds, origin, groundLevel,
                roadConnector, hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, cityGroup,
                List.of(roadConnector));
    }

    /**
     * Omits the city group. The null passed on makes normalizeCityGroup pick the category default,
     * for example "residential" for RESIDENTIAL_SMALL.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds propertyBounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, propertyBounds, origin, groundLevel, roadConnector, hasRallyAnchor,
                hasTraderAnchor, missionCapable, structureParts, null);
    }

    /**
     * Omits the anchor and mission flags. The asset gets no rally anchor, is not mission capable,
     * and has a trader anchor exactly when the category is TRADER.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds propertyBounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                List<TemplatePart> structureParts) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, propertyBounds, origin, groundLevel, roadConnector, false,
                category == BuildingCategory.TRADER, false, structureParts, null);
    }

    /**
     * Legacy form with only a footprint size and a facing. Property bounds come from legacyBounds,
     * the origin is (0,0,0) and the ground level is 0. BuildingRoadConnector.legacy builds the one
     * connector from the id, the direction, the normalized rotations and the frontage width of the
     * facing side.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                String legacyConnectorId,
                                CardinalDirection direction,
                                List<TemplatePart> structureParts,
                                String cityGroup) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, legacyBounds(widthBlocks, depthBlocks), new BlockPosition(0, 0, 0), 0,
                BuildingRoadConnector.legacy(legacyConnectorId, direction,
                        normalizedRotations(allowedRotations), frontageWidth(widthBlocks, depthBlocks, direction)),
                false, category == BuildingCategory.TRADER, false, structureParts, cityGroup);
    }

    /**
     * Same as the legacy form above, with the city group left to the category default.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                String legacyConnectorId,
                                CardinalDirection direction,
                                List<TemplatePart> structureParts) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, legacyBounds(widthBlocks, depthBlocks), new BlockPosition(0, 0, 0), 0,
                BuildingRoadConnector.legacy(legacyConnectorId, direction,
                        normalizedRotations(allowedRotations), frontageWidth(widthBlocks, depthBlocks, direction)),
                false, category == BuildingCategory.TRADER, false, structureParts, null);
    }

    /** 活动连接器的必要路线轮廓键。 */
    public String roadProfile() {
        // The primary connector is the first in sorted order, the one with the lowest id; the
        // profiles of other connectors are not consulted.
        return roadConnector.requiredRoadProfile();
    }

    /**
     * Side of the primary connector in template-local terms; no rotation or mirror is applied
     * here.
     */
    public CardinalDirection frontageSide() {
        return roadConnector.localSide();
    }

    /**
     * Maps only the primary connector from the stored origin to targetOrigin;
     * resolveRoadConnectors does the same for every connector.
     */
    public BuildingRoadConnector.Transformed resolveRoadConnector(BlockPosition targetOrigin,
                                                                    QuarterRotation rotation,
                                                                    boolean mirror) {
        return roadConnector.transformAround(origin, targetOrigin, rotation, mirror);
    }

    public List<BuildingRoadConnector.Transformed> resolveRoadConnectors(
            BlockPosition targetOrigin, QuarterRotation rotation, boolean mirror) {
        // Results keep the sorted connector order, so element 0 is the primary connector
        // transformed with the same arguments as resolveRoadConnector.
        return roadConnectors.stream()
                .map(connector -> connector.transformAround(origin, targetOrigin, rotation, mirror))
                .toList();
    }

    public List<PropertyEdgeSpan.Transformed> resolvePropertyEdgeSpans(BlockPosition targetOrigin,
                                                                      QuarterRotation rotation,
                                                                      boolean mirror) {
        // The arguments are checked up front, so a null fails even when the asset has no spans and
        // transformAround would never be called.
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        Objects.requireNonNull(rotation, "rotation");
        // Each span also receives the untransformed property bounds and the template ground level,
        // and the output keeps canonical span order.
        return propertyEdgeSpans.stream()
                .map(span -> span.transformAround(propertyBounds, origin, targetOrigin, rotation, mirror, groundLevel))
                .toList();
    }

    public Bounds resolvePropertyBounds(BlockPosition targetOrigin, QuarterRotation rotation, boolean mirror) {
        // The property, model and mission resolvers all pivot on the stored origin with one
        // AssetTransform built from rotation and mirror. A null targetOrigin or rotation throws
        // NullPointerException naming the argument.
        return CoordinateTransform.transformAround(propertyBounds, origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirror));
    }

    public Bounds resolveModelBounds(BlockPosition targetOrigin, QuarterRotation rotation, boolean mirror) {
        return CoordinateTransform.transformAround(modelBounds, origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirror));
    }

    public Bounds resolveMissionBounds(BlockPosition targetOrigin, QuarterRotation rotation, boolean mirror) {
        return CoordinateTransform.transformAround(missionBounds, origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirror));
    }

    /** property/model/mission 并集轴对齐 AABB。 */
    public Bounds resolveTerrainBounds(BlockPosition targetOrigin, QuarterRotation rotation, boolean mirror) {
        Bounds property = resolvePropertyBounds(targetOrigin, rotation, mirror);
        Bounds model = resolveModelBounds(targetOrigin, rotation, mirror);
        Bounds mission = resolveMissionBounds(targetOrigin, rotation, mirror);
        // Each box is resolved first, then per axis the lowest min and the highest max win. For
        // example, resolved x ranges of 0..4, -1..3 and 2..6 give x from -1 to 6.
        return new Bounds(new BlockPosition(
                Math.min(property.min().x(), Math.min(model.min().x(), mission.min().x())),
                Math.min(property.min().y(), Math.min(model.min().y(), mission.min().y())),
                Math.min(property.min().z(), Math.min(model.min().z(), mission.min().z()))),
                new BlockPosition(
                        Math.max(property.max().x(), Math.max(model.max().x(), mission.max().x())),
                        Math.max(property.max().y(), Math.max(model.max().y(), mission.max().y())),
                        Math.max(property.max().z(), Math.max(model.max().z(), mission.max().z()))));
    }

    public int resolveGroundLevel(BlockPosition targetOrigin) {
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        // Shifts the template ground level by the vertical offset from the stored origin to
        // targetOrigin. With origin y 64, groundLevel 65 and target y 70 the result is 71.
        // Rotation and mirror do not affect it, and int overflow throws ArithmeticException
        // instead of wrapping.
        return Math.addExact(targetOrigin.y(), Math.subtractExact(groundLevel, origin.y()));
    }

    private static Bounds legacyBounds(int widthBlocks, int depthBlocks) {
        // Runs while the legacy constructors' arguments are evaluated, before the canonical
        // constructor's own check. A zero or negative size must therefore be rejected here so that
        // inverted bounds are never built.
        if (widthBlocks <= 0 || depthBlocks <= 0) {
            throw new IllegalArgumentException("building numeric fields must be positive");
        }
        // Maxima are inclusive, hence the minus one, and the footprint is a single layer at y 0.
        // Width 5 and depth 3 give (0,0,0) to (4,0,2).
        return new Bounds(new BlockPosition(0, 0, 0), new BlockPosition(widthBlocks - 1, 0, depthBlocks - 1));
    }

    private static Set<QuarterRotation> normalizedRotations(Set<QuarterRotation> rotations) {
        // Applies the canonical constructor's default so the legacy connector receives NORTH when
        // no rotations are given. A non-empty set is passed on without copying.
        return rotations == null || rotations.isEmpty() ? Set.of(QuarterRotation.NORTH) : rotations;
    }

    private static int frontageWidth(int widthBlocks, int depthBlocks, CardinalDirection direction) {
        // An east or west facing fronts the depth edge, and any other facing fronts the width
        // edge. Width 5 and depth 3 give 3 facing EAST and 5 facing any other direction.
        return direction == CardinalDirection.EAST || direction == CardinalDirection.WEST
                ? depthBlocks : widthBlocks;
    }

    private static String normalizeCityGroup(String cityGroup, BuildingCategory category) {
        // Trimming and lower-casing with Locale.ROOT make the result independent of the default
        // locale; null counts as blank.
        String normalized = cityGroup == null ? "" : cityGroup.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            // Category defaults are returned without the pattern check below. Categories not
            // listed use their enum name in lower case.
            return switch (category) {
                case TRADER -> "trader";
                case WAREHOUSE -> "warehouse";
                case LANDMARK -> "landmark";
                case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> "residential";
                default -> category.name().toLowerCase(Locale.ROOT);
            };
        }
        // The pattern requires one leading letter or digit, then up to 63 letters, digits,
        // underscores, dots or hyphens, so 1 to 64 characters. Because lower-casing comes first, "
        // Harbor.Docks " is accepted as "harbor.docks", while any inner space is rejected.
        if (!normalized.matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            throw new IllegalArgumentException("invalid city group: " + cityGroup);
        }
        return normalized;
    }
}
