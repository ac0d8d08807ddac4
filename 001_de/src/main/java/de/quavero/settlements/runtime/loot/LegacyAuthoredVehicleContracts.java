/*
 * Matches a version-1 authored vehicle loot node to one of seven fixed two-part vehicle groups and
 * returns null when anything differs. forNode first checks the node's metadata. It then takes the
 * variant from the middle segment of the local node id and looks it up in REVIEWED. Finally it
 * requires the two given registry ids to equal that group's pair. Every group is built by pair
 * with the same box table and settings.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldLootNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reviewed vehicle pair groupings for version-1 authored loot nodes.
 *
 * <p>Groups are taken only from this closed table; nodes that do not match a reviewed pair exactly
 * are left ungrouped.</p>
 */
final class LegacyAuthoredVehicleContracts {
    /**
     * Six integers per facing; this one map is passed to all seven groups.
     */
    private static final Map<String, List<Integer>> BOXES = Map.of(
            "north", List.of(-13, 0, -16, 29, 32, 80),
            "east", List.of(-64, 0, -13, 32, 32, 29),
            "south", List.of(-13, 0, -64, 29, 32, 32),
            "west", List.of(-16, 0, -13, 80, 32, 29));

    private static final Map<String, LootObjectProfileCatalog.VehicleGroup> REVIEWED = Map.of(
            "discard_wagon_blue", pair("discard_wagon_blue", "discardbluecar_1", "discardbluestationwagon"),
            "sedan_blue", pair("sedan_blue", "front_blue_sedan", "rear_blue_sedan"),
            "van_black", pair("van_black", "blackvan_1", "blackvan_2"),
            "discard_jeep_blue", pair("discard_jeep_blue", "discardbluejeep_1", "discardbluejeep_2"),
            "discard_sedan_white", pair("discard_sedan_white", "discardwhitecar_1", "discardwhitecar_2"),
            "jeep_blue", pair("jeep_blue", "blue_jeep_1", "blue_jeep_2"),
            "sedan_red", pair("sedan_red", "frontredsedan", "rearredsedan"));

    private LegacyAuthoredVehicleContracts() {
    }

    static LootObjectProfileCatalog.VehicleGroup forNode(WorldLootNode node, List<String> registryIds) {
        if (node.generationVersion() != 1 || node.mirror() || !node.assetId().startsWith("b7_settlements:")
                || node.groupingRule() != LootGroupingRule.VEHICLE_COMPONENTS
                || node.lootClass() != de.quavero.settlements.common.model.LootClass.VEHICLE
                || node.mode() != LootNodeMode.FREE_LOOT || node.componentPositions().size() != 2 || registryIds.size() != 2) return null;
        // With a limit of 3, "loot/sedan_blue/a/b" gives [loot, sedan_blue, a/b], so further
        // slashes stay in the last part, and "loot/sedan_blue" gives only two parts and is
        // rejected.
        String[] parts = node.localNodeId().split("/", 3);
        if (parts.length != 3 || !parts[0].equals("loot") || parts[2].isBlank()) return null;
        LootObjectProfileCatalog.VehicleGroup reviewed = REVIEWED.get(parts[1]);
        // The comparison is between sets, so order does not matter: [rear_blue_sedan,
        // front_blue_sedan] with namespaces matches sedan_blue. Duplicate ids such as [x, x]
        // collapse to one element and never match a two-id pair.
        if (reviewed == null || !Set.of(reviewed.primaryRegistryId(), reviewed.secondaryRegistryId())
                .equals(Set.copyOf(registryIds))) return null;
        return reviewed;
    }

    private static LootObjectProfileCatalog.VehicleGroup pair(String variant, String primary, String secondary) {
        // Both short ids get the doomsday_decoration namespace prepended, so the table stores bare
        // names while matching uses full registry ids.
        return new LootObjectProfileCatalog.VehicleGroup(variant, "doomsday_decoration:" + primary,
                "doomsday_decoration:" + secondary, de.quavero.settlements.common.model.LootClass.VEHICLE,
                LootNodeMode.FREE_LOOT, LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT,
                "OPPOSITE_PRIMARY_FACING", 3, true, BOXES);
    }
}
