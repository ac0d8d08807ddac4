/*
 * Lists migration outcomes; terminal() is true only for MIGRATED, NATIVE_WORLDGEN and
 * ASSET_MISMATCH.
 */
package de.quavero.settlements.runtime.worldgen.migration;

public enum LegacyPartMigrationStatus {
    PENDING, PENDING_CONFLICT, MIGRATED, NATIVE_WORLDGEN, ASSET_MISMATCH;

    public boolean terminal() {
        return this == MIGRATED || this == NATIVE_WORLDGEN || this == ASSET_MISMATCH;
    }
}
