/*
 * Result of registering an external capital, plus deterministic UUIDs for it. Both UUIDs come from
 * UUID.nameUUIDFromBytes over a domain string followed by the occurrence ID, so the same ID always
 * maps to the same pair, and the two differ through their domains.
 */
package de.quavero.settlements.runtime.api;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public record ExternalCapitalRegistration(UUID settlementUuid, UUID traderPoiUuid, Outcome outcome) {
    private static final String SETTLEMENT_UUID_DOMAIN = "b7_settlements:external_capital:v1\0";
    private static final String TRADER_UUID_DOMAIN = "b7_settlements:external_capital_trader:v1\0";
    // Canonical lowercase namespaced IDs only.
    private static final Pattern STABLE_OCCURRENCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public ExternalCapitalRegistration {
        Objects.requireNonNull(settlementUuid, "settlement UUID");
        Objects.requireNonNull(traderPoiUuid, "trader POI UUID");
        Objects.requireNonNull(outcome, "registration outcome");
    }

    /** Stable settlement UUID of an external capital occurrence. */
    public static UUID stableSettlementUuid(String occurrenceId) {
        return stableUuid(SETTLEMENT_UUID_DOMAIN, occurrenceId);
    }

    /** Stable trader POI UUID of an external capital occurrence. */
    public static UUID stableTraderPoiUuid(String occurrenceId) {
        return stableUuid(TRADER_UUID_DOMAIN, occurrenceId);
    }

    private static UUID stableUuid(String domain, String occurrenceId) {
        // IDs longer than 255 characters or outside lowercase namespace:path form are rejected;
        // for example "mymod:camp/north" passes while "MyMod:camp" or "camp" throws.
        if (occurrenceId == null || occurrenceId.length() > 255
                || !STABLE_OCCURRENCE_ID.matcher(occurrenceId).matches()) {
            throw new IllegalArgumentException("stable occurrence ID must be a canonical lowercase namespaced ID: " + occurrenceId);
        }
        // Each domain ends in a NUL, which the ID pattern cannot contain, so the prefix and the ID
        // stay separate.
        return UUID.nameUUIDFromBytes((domain + occurrenceId).getBytes(StandardCharsets.UTF_8));
    }

    public enum Outcome {
        REGISTERED,
        ALREADY_REGISTERED
    }
}
