/*
 * Validated, immutable description of one loot node in a POI: its class, asset, anchor, component
 * blocks, orientation, interaction box, grouping rule and mode. The compact constructor enforces
 * every rule at creation, so any instance can be used without rechecking. It also replaces the
 * component list with a sorted copy, which makes equality and iteration independent of the
 * caller's order. stableKey and nodeUuid derive identifiers from the POI UUID and the local id
 * alone. withDimension moves the node by rebuilding it through the same constructor.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.util.AssetIds;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Platform-neutral initialized loot node belonging to a POI. */
public record WorldLootNode(
        UUID poiUuid,
        String localNodeId,
        LootClass lootClass,
        String assetId,
        WorldPoint anchor,
        List<WorldPoint> componentPositions,
        int quarterTurnsClockwise,
        boolean mirror,
        WorldInteractionBox interactionBox,
        LootGroupingRule groupingRule,
        int generationVersion,
        LootNodeMode mode) {
    /**
     * Orders by dimension, then x, y, z, giving the component list one canonical order regardless
     * of input.
     */
    private static final Comparator<WorldPoint> POSITION_ORDER =
            Comparator.comparing(WorldPoint::dimension)
                    .thenComparingInt(WorldPoint::x)
                    .thenComparingInt(WorldPoint::y)
                    .thenComparingInt(WorldPoint::z);

    public WorldLootNode {
        Objects.requireNonNull(poiUuid, "poiUuid");
        // A colon is rejected first so the prefixed id cannot gain a second namespace; what
        // remains must then pass AssetIds.isValid as the path of a namespaced id.
        if (localNodeId == null || localNodeId.contains(":")
                || !AssetIds.isValid("b7_settlements:" + localNodeId)) {
            throw new IllegalArgumentException("local node id must be a lowercase safe path");
        }
        // indexOf rejects both a missing colon (-1, as in "crate") and an empty namespace (0, as
        // in ":crate"); the parse round-trip then requires the id to already be in canonical form.
        if (assetId == null || assetId.indexOf(':') <= 0
                || !AssetIds.parse(assetId).canonical().equals(assetId)) {
            throw new IllegalArgumentException("asset id must be canonical and namespaced");
        }
        Objects.requireNonNull(lootClass, "lootClass");
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(interactionBox, "interactionBox");
        Objects.requireNonNull(groupingRule, "groupingRule");
        Objects.requireNonNull(mode, "mode");
        if (quarterTurnsClockwise < 0 || quarterTurnsClockwise > 3) {
            throw new IllegalArgumentException("quarter turns must be 0..3");
        }
        if (generationVersion < 1) {
            throw new IllegalArgumentException("generation version must be positive");
        }
        // A null list becomes empty and is rejected just below; otherwise the points are sorted,
        // so [(0,5,0),(0,1,0)] is stored as [(0,1,0),(0,5,0)] in an unmodifiable list.
        List<WorldPoint> canonicalPositions = componentPositions == null
                ? List.of()
                : componentPositions.stream().sorted(POSITION_ORDER).toList();
        if (canonicalPositions.isEmpty()) {
            throw new IllegalArgumentException("loot node requires component positions");
        }
        // Relies on record equality, so two points with the same dimension and coordinates count
        // as a duplicate.
        if (new HashSet<>(canonicalPositions).size() != canonicalPositions.size()) {
            throw new IllegalArgumentException("loot node component positions must be unique");
        }
        // The anchor must equal one of the components exactly, including its dimension.
        if (!canonicalPositions.contains(anchor)) {
            throw new IllegalArgumentException("loot node anchor must be a component position");
        }
        if (canonicalPositions.stream().anyMatch(position ->
                !anchor.dimension().equals(position.dimension()))) {
            throw new IllegalArgumentException("loot node positions must share one dimension");
        }
        // Grouping rules set the component count: SINGLE_BLOCK exactly one, FIXED_COMPONENTS at
        // least two; other rules add no count check here.
        if (groupingRule == LootGroupingRule.SINGLE_BLOCK && canonicalPositions.size() != 1) {
            throw new IllegalArgumentException("single-block loot node requires one component");
        }
        if (groupingRule == LootGroupingRule.FIXED_COMPONENTS) {
            if (canonicalPositions.size() < 2) {
                throw new IllegalArgumentException(
                        "fixed-component loot node requires multiple components");
            }
        }
        // Holds in both directions: the VEHICLE_COMPONENTS rule is allowed only for the VEHICLE
        // class, and that class only with that rule.
        if ((groupingRule == LootGroupingRule.VEHICLE_COMPONENTS)
                != (lootClass == LootClass.VEHICLE)) {
            throw new IllegalArgumentException("vehicle class and grouping rule must be used together");
        }
        // Same two-way pairing between the VENDING_SHOP mode and the drink vending machine shop
        // class.
        if ((mode == LootNodeMode.VENDING_SHOP)
                != (lootClass == LootClass.DRINK_VENDING_MACHINE_SHOP)) {
            throw new IllegalArgumentException("vending class and mode must be used together");
        }
        // Stores the sorted copy, not the caller's list.
        componentPositions = canonicalPositions;
    }

    /**
     * Depends only on the POI UUID and local id, for example "<poi uuid>/crate_1", so it is
     * unchanged by moving or rotating the node.
     */
    public String stableKey() { return poiUuid + "/" + localNodeId; }

    /** Deterministic name-based UUID derived from the stable key. */
    public UUID nodeUuid() {
        // The fixed prefix and NUL separator are hashed with the key into a name-based UUID, so
        // the same POI and local id give the same UUID on every call and run.
        return UUID.nameUUIDFromBytes(("dtc-loot-node\0" + stableKey())
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every point keeps its coordinates but takes the new dimension; going through the constructor
     * revalidates the node, and WorldPoint rejects a null or blank dimension.
     */
    public WorldLootNode withDimension(String dimension) {
        return new WorldLootNode(poiUuid, localNodeId, lootClass, assetId,
                point(anchor, dimension), componentPositions.stream()
                        .map(position -> point(position, dimension)).toList(),
                quarterTurnsClockwise, mirror, interactionBox, groupingRule,
                generationVersion, mode);
    }

    private static WorldPoint point(WorldPoint source, String dimension) {
        return new WorldPoint(dimension, source.x(), source.y(), source.z());
    }
}
