package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.WorldPoint;

/** Persisted original block state and block-entity data of a temporary block lease. */
public record StoredBlockSnapshot(
        String leaseId,
        WorldPoint position,
        String blockStateJson,
        String blockEntitySnbt
) {
    /**
     * A blank or null leaseId is rejected. Null block-entity data becomes "", which restore treats
     * as having no block entity.
     */
    public StoredBlockSnapshot {
        if (leaseId == null || leaseId.isBlank()) throw new IllegalArgumentException("leaseId is required");
        blockEntitySnbt = blockEntitySnbt == null ? "" : blockEntitySnbt;
    }
}
