/*
 * Plain spawn-palette data. VehicleSpawnPaletteValidator requires a known groupId, a positive
 * weight, per-chunk cap and retry count, a non-negative clearance, and distinct non-null zones and
 * contexts.
 */
package de.quavero.settlements.common.vehicle;

import java.util.List;

/** Weighted spawn entries for parked or wrecked vehicles, each naming a profile group. */
public record VehicleSpawnPaletteDocument(int schemaVersion, List<Entry> entries) {
    public record Entry(
            String id,
            String groupId,
            int weight,
            int maxPerChunk,
            int maxPlacementRetries,
            int clearanceBlocks,
            List<String> zones,
            List<String> allowedContexts,
            boolean parked) {}
}
