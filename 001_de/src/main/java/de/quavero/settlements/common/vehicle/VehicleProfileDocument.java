/*
 * Plain data with no checks of its own; VehicleProfileValidator enforces the ids, the distinct
 * offsets and the presence of the primary component.
 */
package de.quavero.settlements.common.vehicle;

import java.util.List;

/**
 * Authored multi-block vehicle groups. Component offsets are measured from the primary block in
 * the primary's frame: forward along its facing, right to its right.
 */
public record VehicleProfileDocument(int schemaVersion, List<VehicleGroup> groups) {
    /**
     * components includes the primary block itself, because the validator needs one component
     * whose registryId equals primaryRegistryId.
     */
    public record VehicleGroup(String groupId, String primaryRegistryId, List<Component> components) {}

    public record Component(String registryId, int forwardOffset, int rightOffset, boolean oppositeFacing) {}
}
