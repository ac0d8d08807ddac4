/*
 * Maps the two construction-end roles to the block ids they must resolve to, and checks a
 * candidate block against that. isConstructionRole tells these roles apart from road-body roles.
 * matchesAsset accepts a block only when the slot's role has an id here, the id matches, and the
 * properties are a single horizontal facing.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The props that close a road section under construction, by material role: the warning sign and
 * the cement bags of {@code com.ixnovik.roadnetwork.construction.ConstructionEndBlocks}. Each is a
 * horizontal-facing block whose only property is its facing; the palette names the block id a
 * construction role must resolve to and the property values it may carry. Whether a live block
 * state has the prop's shape is left to the runtime shape check.
 */
public final class ConstructionEndAssetPalette {
    /** The one property a construction prop carries. */
    public static final String FACING = "facing";
    /** The facings a prop may stand in. */
    private static final Set<String> FACINGS = Set.of("north", "east", "south", "west");

    /**
     * Lookups are keyed by role; roles absent from the map have no construction asset.
     */
    private static final Map<MaterialRole, String> BLOCK_IDS = new EnumMap<>(Map.of(
            MaterialRole.CONSTRUCTION_WARNING_SIGN, "b7_roads:construction_warning_sign",
            MaterialRole.CONSTRUCTION_CEMENT_BAGS, "b7_roads:construction_cement_bags"));

    private ConstructionEndAssetPalette() {
    }

    /** Whether the role is a construction-end prop rather than part of the road body. */
    public static boolean isConstructionRole(MaterialRole role) {
        return role != null && BLOCK_IDS.containsKey(role);
    }

    /** The block id a construction role resolves to; empty for every other role. */
    private static Optional<String> blockId(MaterialRole role) {
        return role == null ? Optional.empty() : Optional.ofNullable(BLOCK_IDS.get(role));
    }

    /**
     * Whether a block id and properties are the palette's asset for the slot: a construction role,
     * its own block id and exactly one horizontal facing.
     */
    public static boolean matchesAsset(MaterialSlot slot, String blockId, Map<String, String> properties) {
        // A null slot or properties map returns false instead of throwing. {facing=north} passes,
        // {facing=up} fails, and facing plus any second property fails on size.
        return slot != null && properties != null && blockId(slot.role()).map(id -> id.equals(blockId)).orElse(false)
                && properties.size() == 1 && FACINGS.contains(properties.get(FACING));
    }
}
