/*
 * Checks a vehicle profile document in one pass and throws IllegalArgumentException at the first
 * problem instead of collecting issues. Groups are walked in document order. Each group is indexed
 * by id before its primary id and components are checked. One set of registry ids spans all
 * groups, so a block id can back only one component in the whole document. The Catalog returned on
 * success is what VehicleSpawnPaletteValidator checks palette group names against.
 */
package de.quavero.settlements.common.vehicle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Structural checks of a vehicle profile document; the result indexes the groups by id. */
public final class VehicleProfileValidator {
    public static final int SCHEMA_VERSION = 1;
    /**
     * Registry ids need a namespace and a path, as in "mod:car_body". The path may contain
     * slashes; the namespace may not.
     */
    private static final String REGISTRY_ID = "[a-z0-9_.-]+:[a-z0-9_./-]+";
    /**
     * Group ids may leave out the namespace, so both "sedan" and "mod:sedan" pass.
     */
    private static final String GROUP_ID = "[a-z0-9_.-]+(:[a-z0-9_./-]+)?";

    private VehicleProfileValidator() {}

    public record Catalog(Map<String, VehicleProfileDocument.VehicleGroup> groupsById) {}

    public static Catalog validate(VehicleProfileDocument document) {
        if (document == null) throw new IllegalArgumentException("vehicle profile document is missing");
        if (document.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported vehicle profile schema " + document.schemaVersion());
        }
        if (document.groups() == null || document.groups().isEmpty()) {
            throw new IllegalArgumentException("vehicle profile document has no groups");
        }
        Map<String, VehicleProfileDocument.VehicleGroup> byId = new LinkedHashMap<>();
        Set<String> registryIds = new HashSet<>();
        for (VehicleProfileDocument.VehicleGroup group : document.groups()) {
            if (group == null || group.groupId() == null || !group.groupId().matches(GROUP_ID)) {
                throw new IllegalArgumentException("invalid vehicle group id");
            }
            // putIfAbsent stores the group and detects a repeated id in one lookup. Storing the
            // group before its body is checked does not matter, because any later failure throws
            // and the map is discarded.
            if (byId.putIfAbsent(group.groupId(), group) != null) {
                throw new IllegalArgumentException("duplicate vehicle group " + group.groupId());
            }
            if (group.primaryRegistryId() == null || !group.primaryRegistryId().matches(REGISTRY_ID)) {
                throw new IllegalArgumentException("invalid primary id in vehicle group " + group.groupId());
            }
            if (group.components() == null || group.components().isEmpty()) {
                throw new IllegalArgumentException("vehicle group " + group.groupId() + " has no components");
            }
            // Offsets are keyed as "forward,right" strings, so two components at forward 1, right
            // 0 clash. The set is created per group, so different groups may reuse the same
            // offsets.
            Set<String> offsets = new HashSet<>();
            boolean primaryFound = false;
            for (VehicleProfileDocument.Component component : group.components()) {
                if (component == null || component.registryId() == null
                        || !component.registryId().matches(REGISTRY_ID)) {
                    throw new IllegalArgumentException("invalid component id in vehicle group " + group.groupId());
                }
                if (!offsets.add(component.forwardOffset() + "," + component.rightOffset())) {
                    throw new IllegalArgumentException("overlapping components in vehicle group " + group.groupId());
                }
                // registryIds is shared across groups, so a block id that appears twice fails
                // here, whether both uses are in one group or in two.
                if (!registryIds.add(component.registryId())) {
                    throw new IllegalArgumentException("block " + component.registryId()
                            + " belongs to more than one vehicle component");
                }
                // The primary need not come first or sit at offset 0,0; any component carrying the
                // primary's id satisfies the check.
                primaryFound |= component.registryId().equals(group.primaryRegistryId());
            }
            if (!primaryFound) {
                throw new IllegalArgumentException("vehicle group " + group.groupId() + " lacks its primary component");
            }
        }
        // Map.copyOf gives an unmodifiable map, but it does not keep the insertion order that the
        // LinkedHashMap held.
        return new Catalog(Map.copyOf(byId));
    }
}
