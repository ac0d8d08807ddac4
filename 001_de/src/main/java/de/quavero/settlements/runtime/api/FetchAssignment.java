/*
 * Immutable result of selecting one fetch candidate for a quest's POI.
 */
package de.quavero.settlements.runtime.api;

import java.util.UUID;

public record FetchAssignment(UUID questUuid, UUID poiUuid, String candidateId, WorldPoint position, long selectionSeed) {
}
