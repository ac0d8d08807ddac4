package de.quavero.settlements.runtime.api;

import java.util.Objects;
import java.util.UUID;

/**
 * A loot node together with its settlement and POI; the lookup POI must be the node's POI.
 */
public record LootNodeLookup(UUID settlementUuid, UUID poiUuid, WorldLootNode node) {
    public LootNodeLookup {
        Objects.requireNonNull(settlementUuid, "settlementUuid");
        Objects.requireNonNull(poiUuid, "poiUuid");
        Objects.requireNonNull(node, "node");
        // A node whose POI UUID is null or differs is rejected.
        if (!poiUuid.equals(node.poiUuid())) {
            throw new IllegalArgumentException("lookup POI and loot node differ");
        }
    }
}
