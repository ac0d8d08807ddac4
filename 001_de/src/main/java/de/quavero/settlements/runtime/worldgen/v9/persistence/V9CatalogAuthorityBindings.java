/*
 * Binds three runtime provider fingerprints (connector, road source, external adapter) to one
 * SHA-256 aggregate. The aggregate is the digest of a domain prefix followed by each contributor,
 * each with a length prefix. The constructor checks that every value is lowercase hex SHA-256 text
 * and recomputes the aggregate, so no instance can hold a provider fingerprint that does not
 * follow from its contributors. capture reads the live registries, checks the aggregate against
 * the contract from RuntimeCatalogCompatibility, and then requires the compiled catalog to carry
 * the same fingerprint.
 */
package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.ixvenia.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeCatalogCompatibility;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorPlacementSources;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiPlanningAdapterRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Runtime provider contributors (connector, road source, external adapter) and their SHA-256
 * aggregate. The aggregate must match the provider fingerprint of the compiled catalog.
 */
public record V9CatalogAuthorityBindings(
        String providerFingerprint,
        String connectorFingerprint,
        String roadSourceFingerprint,
        String externalAdapterFingerprint) {

    /** Domain separator prefixed to the aggregate digest. */
    private static final byte[] DOMAIN =
            "DTC-WORLDGEN-PROVIDERS\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Matches exactly 64 lowercase hex digits, the text form of a 32-byte digest. Because
     * String.matches must match the whole string, uppercase, padded or shorter values are
     * rejected.
     */
    private static final String SHA256_PATTERN = "[0-9a-f]{64}";
    /**
     * HexFormat.of() writes lowercase, so aggregates produced here pass SHA256_PATTERN themselves.
     */
    private static final HexFormat HEX = HexFormat.of();

    public V9CatalogAuthorityBindings {
        String provider = requireHash(providerFingerprint, "provider fingerprint");
        String connector = requireHash(connectorFingerprint, "connector fingerprint");
        String roads = requireHash(roadSourceFingerprint, "road-source fingerprint");
        String external = requireHash(externalAdapterFingerprint, "external-adapter fingerprint");
        // Recomputes the aggregate from the three checked contributors; a provider fingerprint
        // supplied from anywhere else must equal it exactly.
        if (!provider.equals(aggregateFingerprint(connector, roads, external))) {
            throw new IllegalArgumentException("provider fingerprint differs from its three contributors");
        }
        providerFingerprint = provider;
        connectorFingerprint = connector;
        roadSourceFingerprint = roads;
        externalAdapterFingerprint = external;
    }

    public static V9CatalogAuthorityBindings fromContributors(
            String connectorFingerprint,
            String roadSourceFingerprint,
            String externalAdapterFingerprint) {
        // aggregateFingerprint checks the contributors before hashing, and the constructor checks
        // them again, so bad input fails with a field-named IllegalArgumentException.
        return new V9CatalogAuthorityBindings(
                aggregateFingerprint(
                        connectorFingerprint, roadSourceFingerprint, externalAdapterFingerprint),
                connectorFingerprint,
                roadSourceFingerprint,
                externalAdapterFingerprint);
    }

    /**
     * Captures the current runtime provider contributors, checks the aggregate against the runtime
     * catalog contract, and requires it to match the given compiled catalog.
     */
    public static V9CatalogAuthorityBindings capture(CompiledWorldgenCatalog selectedGeneration) {
        Objects.requireNonNull(selectedGeneration, "compiled worldgen catalog");
        // The same registry and snapshot objects are passed to both fromContributors and
        // RuntimeCatalogCompatibility below, so both fingerprints are computed from the same
        // inputs.
        DtcStructureConnectorProviderRegistry connectorRegistry =
                DtcStructureConnectorProviderRegistry.global().freeze();
        RoadConnectorPlacementSources.Snapshot roadSnapshot =
                RoadConnectorPlacementSources.get().snapshot();
        ExternalPoiPlanningAdapterRegistry.Snapshot externalSnapshot =
                ExternalPoiPlanningAdapterRegistry.get().snapshotAuthority();
        V9CatalogAuthorityBindings captured = fromContributors(
                connectorRegistry.fingerprint(),
                roadSnapshot.fingerprint(),
                externalSnapshot.fingerprint());
        // This is a second, separate computation of the provider fingerprint; if it disagrees with
        // the local aggregate, capture fails before the catalog is checked.
        String catalogContract = RuntimeCatalogCompatibility.providerFingerprint(
                connectorRegistry, roadSnapshot, externalSnapshot);
        if (!catalogContract.equals(captured.providerFingerprint())) {
            throw new IllegalStateException("v9 provider aggregate differs from runtime catalog contract");
        }
        // The order is contract check first, then catalog, so a catalog mismatch is reported only
        // when the local aggregate agrees with the runtime contract.
        captured.requireCatalog(selectedGeneration);
        return captured;
    }

    public void requireCatalog(CompiledWorldgenCatalog catalog) {
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        // A catalog that is not worldgen-bound is rejected even when its provider fingerprint
        // matches.
        if (!catalog.compatibility().worldgenBound()
                || !providerFingerprint.equals(catalog.compatibility().providerFingerprint())) {
            throw new IllegalArgumentException("compiled catalog provider authority differs");
        }
    }

    public static String aggregateFingerprint(
            String connectorFingerprint,
            String roadSourceFingerprint,
            String externalAdapterFingerprint) {
        String connector = requireHash(connectorFingerprint, "connector fingerprint");
        String roads = requireHash(roadSourceFingerprint, "road-source fingerprint");
        String external = requireHash(externalAdapterFingerprint, "external-adapter fingerprint");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            // The contributors are hashed in a fixed order (connector, roads, external); swapping
            // any two changes the aggregate.
            update(digest, connector);
            update(digest, roads);
            update(digest, external);
            return HEX.formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            // The checked exception is wrapped in an unchecked one, so callers need not declare
            // it.
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    private static String requireHash(String value, String field) {
        // Null and badly formed values both end here, and the message names the field that failed.
        if (value == null || !value.matches(SHA256_PATTERN)) {
            throw new IllegalArgumentException(field + " must be a lowercase SHA-256 value");
        }
        return value;
    }

    /** Feeds a big-endian 32-bit length prefix followed by the UTF-8 bytes. */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // For a checked 64-character hex value the length is 64, so the four prefix bytes are
        // 0x00, 0x00, 0x00, 0x40, followed by the 64 ASCII bytes.
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }
}
