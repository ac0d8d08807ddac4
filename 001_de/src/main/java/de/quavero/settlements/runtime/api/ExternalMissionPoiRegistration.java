/*
 * Result of registering an external mission POI, with the derivation of its stable UUID.
 */
package de.quavero.settlements.runtime.api;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public record ExternalMissionPoiRegistration(UUID poiUuid, Outcome outcome) {
    private static final String UUID_DOMAIN = "b7_settlements:external_mission_poi:v1\0";
    // Canonical lowercase namespaced IDs only.
    private static final Pattern STABLE_POI_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public ExternalMissionPoiRegistration {
        Objects.requireNonNull(poiUuid, "POI UUID");
        Objects.requireNonNull(outcome, "registration outcome");
    }

    /** Derives the POI UUID from the settlement UUID and the stable POI ID. */
    public static UUID stablePoiUuid(UUID settlementUuid, String stableId) {
        Objects.requireNonNull(settlementUuid, "settlement UUID");
        // Same ID rule as capital occurrence IDs: at most 255 characters in lowercase
        // namespace:path form.
        if (stableId == null || stableId.length() > 255 || !STABLE_POI_ID.matcher(stableId).matches()) {
            throw new IllegalArgumentException("stable POI ID must be a canonical lowercase namespaced ID: " + stableId);
        }
        // The settlement UUID is part of the name, NUL-separated from the ID, so one stable ID
        // under two settlements yields two different POI UUIDs, while the same pair always yields
        // the same UUID.
        return UUID.nameUUIDFromBytes((UUID_DOMAIN + settlementUuid + '\0' + stableId)
                .getBytes(StandardCharsets.UTF_8));
    }

    public enum Outcome {
        REGISTERED,
        ALREADY_REGISTERED
    }
}
