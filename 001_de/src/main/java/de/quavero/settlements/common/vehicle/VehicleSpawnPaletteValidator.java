/*
 * Checks a spawn palette against a catalog from VehicleProfileValidator.validate, so the profiles
 * must be validated first. Entries are checked in order, the first problem throws
 * IllegalArgumentException, and nothing is returned on success.
 */
package de.quavero.settlements.common.vehicle;

import java.util.HashSet;
import java.util.Set;

/** Structural checks of a vehicle spawn palette against a validated profile catalog. */
public final class VehicleSpawnPaletteValidator {
    public static final int SCHEMA_VERSION = 1;

    private VehicleSpawnPaletteValidator() {}

    public static void validate(VehicleSpawnPaletteDocument palette, VehicleProfileValidator.Catalog catalog) {
        if (palette == null || catalog == null) throw new IllegalArgumentException("vehicle palette or catalog is missing");
        if (palette.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported vehicle palette schema " + palette.schemaVersion());
        }
        if (palette.entries() == null || palette.entries().isEmpty()) {
            throw new IllegalArgumentException("vehicle palette has no entries");
        }
        Set<String> ids = new HashSet<>();
        for (VehicleSpawnPaletteDocument.Entry entry : palette.entries()) {
            // Entry ids use the same pattern as profile group ids: a lower-case name with an
            // optional namespace.
            if (entry == null || entry.id() == null || !entry.id().matches("[a-z0-9_.-]+(:[a-z0-9_./-]+)?")) {
                throw new IllegalArgumentException("invalid vehicle palette entry id");
            }
            if (!ids.add(entry.id())) throw new IllegalArgumentException("duplicate vehicle palette entry " + entry.id());
            // An entry may only name a group that the catalog indexed, so a group missing from the
            // profile document is rejected here.
            if (!catalog.groupsById().containsKey(entry.groupId())) {
                throw new IllegalArgumentException("vehicle palette entry " + entry.id() + " names unknown group "
                        + entry.groupId());
            }
            // Clearance may be 0, but weight, maxPerChunk and maxPlacementRetries must each be at
            // least 1. For example, a weight of 0 is rejected outright.
            if (entry.weight() < 1 || entry.maxPerChunk() < 1 || entry.maxPlacementRetries() < 1
                    || entry.clearanceBlocks() < 0) {
                throw new IllegalArgumentException("vehicle palette entry " + entry.id() + " has out-of-range limits");
            }
            // Comparing the list size with the size of a HashSet built from it catches repeats.
            // For example, ["road","road"] has size 2, but the set has size 1.
            if (entry.zones() == null || entry.zones().isEmpty() || entry.zones().contains(null)
                    || entry.zones().size() != new HashSet<>(entry.zones()).size()) {
                throw new IllegalArgumentException("vehicle palette entry " + entry.id() + " needs distinct zones");
            }
            // Contexts follow the same rule as zones: the list must be non-empty, hold no nulls
            // and contain no repeats.
            if (entry.allowedContexts() == null || entry.allowedContexts().isEmpty()
                    || entry.allowedContexts().contains(null)
                    || entry.allowedContexts().size() != new HashSet<>(entry.allowedContexts()).size()) {
                throw new IllegalArgumentException("vehicle palette entry " + entry.id() + " needs distinct contexts");
            }
        }
    }
}
