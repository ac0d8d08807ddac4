/*
 * Per-settlement trader record: activation and spawn flags plus an entity UUID.
 */
package de.quavero.settlements.runtime.mission;

import java.util.UUID;

public record TraderSpawnState(
    UUID settlementUuid,
    boolean activated,
    boolean spawned,
    UUID entityUuid
) {
}
