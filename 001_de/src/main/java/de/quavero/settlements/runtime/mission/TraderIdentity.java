/*
 * Links a trader entity to its settlement in two ways: a fixed entity UUID computed from the
 * settlement UUID, and a tag that carries that settlement UUID. isExpected accepts an entity only
 * when it has the plain trader tag, its settlement tags name exactly one UUID, and its own UUID
 * equals the one computed from that settlement.
 */
package de.quavero.settlements.runtime.mission;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/** Settlement-level Trader identity derived from the settlement UUID and entity tags. */
public final class TraderIdentity {
    public static final String TRADER_TAG = "b7_settlements.trader";

    private static final String SETTLEMENT_TAG_PREFIX = TRADER_TAG + ".settlement.";
    private static final String UUID_DOMAIN = "b7_settlements:trader:";

    private TraderIdentity() {
    }

    /**
     * This is a name-based UUID of the domain-prefixed text, so a given settlement always maps to
     * the same trader UUID.
     */
    public static UUID entityUuid(UUID settlementId) {
        if (settlementId == null) throw new IllegalArgumentException("settlement UUID is required");
        return UUID.nameUUIDFromBytes((UUID_DOMAIN + settlementId).getBytes(StandardCharsets.UTF_8));
    }

    public static String settlementTag(UUID settlementId) {
        return SETTLEMENT_TAG_PREFIX + settlementId;
    }

    /**
     * The same UUID repeated across tags is fine. A malformed UUID after the prefix, two different
     * UUIDs, or no settlement tag at all all give empty.
     */
    public static Optional<UUID> settlementUuid(Collection<String> tags) {
        UUID expected = null;
        for (String tag : tags) {
            if (tag == null || !tag.startsWith(SETTLEMENT_TAG_PREFIX)) continue;
            UUID parsed;
            try {
                parsed = UUID.fromString(tag.substring(SETTLEMENT_TAG_PREFIX.length()));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
            if (expected != null && !expected.equals(parsed)) return Optional.empty();
            expected = parsed;
        }
        return Optional.ofNullable(expected);
    }

    public static boolean isExpected(UUID actualEntityId, Collection<String> tags) {
        return tags.contains(TRADER_TAG)
                && settlementUuid(tags).map(settlementId -> entityUuid(settlementId).equals(actualEntityId)).orElse(false);
    }
}
