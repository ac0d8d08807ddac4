/*
 * Rejects a missing source id, reduces the id to a hash key, hands the seed and key to
 * ZoneTopologyV3Factory, and wraps the resulting rings together with the seed and the id as given.
 */
package de.quavero.settlements.runtime.worldgen.v3.zone;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.worldgen.zone.ZoneTopologyV3Factory;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Builds the C3 zone topology of a world: the shared-ring topology of the world seed, keyed by the
 * generator's source identity instead of a progression configuration.
 */
public final class ZoneTopologyV4Factory {
    /**
     * Prefixed to a non-hash id before hashing, so the key differs from a plain hash of the same
     * id.
     */
    private static final String SOURCE_DOMAIN = "DTC-C3-ZONE-TOPOLOGY-SOURCE-V4\n";

    private ZoneTopologyV4Factory() {
    }

    public static ZoneTopologyV4 create(long worldSeed, String sourceUniqueId) {
        // A null, empty or whitespace-only id is rejected before any hashing.
        if (sourceUniqueId == null || sourceUniqueId.isBlank()) {
            throw new IllegalArgumentException("C3 topology requires a generator source identity");
        }
        return new ZoneTopologyV4(worldSeed, sourceUniqueId,
                ZoneTopologyV3Factory.create(worldSeed, sourceHash(sourceUniqueId)));
    }

    /** A source id that already is a SHA-256 value keys the rings directly; any other is hashed. */
    private static String sourceHash(String sourceUniqueId) {
        // Trimming and lowercasing let a hash with surrounding spaces or uppercase letters key the
        // rings the same way as its canonical form. An id that is not a hash is hashed as passed
        // in, untrimmed, behind the domain prefix.
        String trimmed = sourceUniqueId.trim().toLowerCase(Locale.ROOT);
        if (Hashing.isSha256(trimmed)) {
            return trimmed;
        }
        return Hashing.sha256((SOURCE_DOMAIN + sourceUniqueId).getBytes(StandardCharsets.UTF_8));
    }
}
