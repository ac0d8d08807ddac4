/*
 * Identifies one migration by settlement UUID and migration id, requiring the UUID to be present
 * and the id to be non-blank; keys sort by UUID first, then by the migration id string.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import java.util.Objects;
import java.util.UUID;

public record LegacyPartMigrationKey(UUID settlementUuid, String migrationId)
        implements Comparable<LegacyPartMigrationKey> {
    public LegacyPartMigrationKey {
        Objects.requireNonNull(settlementUuid, "settlementUuid");
        if (migrationId == null || migrationId.isBlank()) throw new IllegalArgumentException("migrationId is required");
    }

    @Override
    public int compareTo(LegacyPartMigrationKey other) {
        int uuid = settlementUuid.compareTo(other.settlementUuid);
        return uuid != 0 ? uuid : migrationId.compareTo(other.migrationId);
    }
}
