/*
 * Keeps one process-wide table of external POI planning adapters, keyed by canonical integration
 * id, each with a contract version. Registration rejects non-canonical ids, versions below 1, null
 * adapters and duplicate ids, and every method touching the table is synchronized. snapshot
 * returns entries sorted by id. snapshotAuthority pairs that list with a SHA-256 fingerprint of
 * ids and versions, which the Snapshot record recomputes so a mismatched pair cannot be built.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Explicit extension point for POI mods that can enumerate structure starts during planning.
 */
public final class ExternalPoiPlanningAdapterRegistry {

    private static final ExternalPoiPlanningAdapterRegistry INSTANCE =
            new ExternalPoiPlanningAdapterRegistry();

    /**
     * The map keeps insertion order, but snapshot sorts by id and the other readers go through it,
     * so registration order never shows in snapshots or fingerprints.
     */
    private final Map<String, Registered> entries = new LinkedHashMap<>();

    private ExternalPoiPlanningAdapterRegistry() {
    }

    public static ExternalPoiPlanningAdapterRegistry get() {
        return INSTANCE;
    }

    /**
     * Returns a fresh empty registry, separate from the shared instance returned by get.
     */
    public static ExternalPoiPlanningAdapterRegistry createForTests() {
        return new ExternalPoiPlanningAdapterRegistry();
    }

    public synchronized void register(String integrationId, ExternalPoiPlanningAdapter adapter) {
        // Registers the adapter at contract version 1.
        register(integrationId, 1, adapter);
    }

    public synchronized void register(
            String integrationId,
            int contractVersion,
            ExternalPoiPlanningAdapter adapter) {
        String canonicalId = canonicalId(integrationId);
        if (contractVersion < 1) {
            throw new IllegalArgumentException("external POI contract version must be positive");
        }
        Objects.requireNonNull(adapter, "external POI planning adapter");
        // putIfAbsent keeps the first adapter, so a second registration under the same id throws
        // and leaves the table unchanged.
        if (entries.putIfAbsent(canonicalId, new Registered(contractVersion, adapter)) != null) {
            throw new IllegalArgumentException("duplicate external POI integration " + canonicalId);
        }
    }

    public synchronized List<Entry> snapshot() {
        ArrayList<Entry> result = new ArrayList<>(entries.size());
        entries.forEach((id, registered) -> result.add(
                new Entry(id, registered.contractVersion(), registered.adapter())));
        result.sort(Comparator.comparing(Entry::integrationId));
        return List.copyOf(result);
    }

    public synchronized Snapshot snapshotAuthority() {
        // The list and its fingerprint come from one call under the same lock, so they describe
        // the same registry state.
        List<Entry> orderedEntries = snapshot();
        return new Snapshot(orderedEntries, fingerprint(orderedEntries));
    }

    public synchronized String fingerprint() {
        return fingerprint(snapshot());
    }

    /**
     * Hashes a fixed format prefix, then for each entry the id as a 4-byte big-endian length
     * followed by its UTF-8 bytes, and the version as 4 big-endian bytes; version 1 adds 00 00 00
     * 01. Adapter objects are not hashed, so replacing an adapter under the same id and version
     * leaves the fingerprint unchanged. The output is 64 lowercase hex characters, the form
     * Snapshot checks for.
     */
    private static String fingerprint(List<Entry> orderedEntries) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("DTC-EXTERNAL-POI-ADAPTERS\0FORMAT-1\0"
                    .getBytes(StandardCharsets.UTF_8));
            for (Entry entry : orderedEntries) {
                update(digest, entry.integrationId());
                digest.update((byte) (entry.contractVersion() >>> 24));
                digest.update((byte) (entry.contractVersion() >>> 16));
                digest.update((byte) (entry.contractVersion() >>> 8));
                digest.update((byte) entry.contractVersion());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public record Snapshot(List<Entry> entries, String fingerprint) {

        public Snapshot {
            entries = List.copyOf(entries);
            // Recomputes the fingerprint over the copied entries in their given order, so a list
            // in another order, or a hash taken from other entries, is rejected.
            if (fingerprint == null
                    || !fingerprint.matches("[0-9a-f]{64}")
                    || !fingerprint.equals(ExternalPoiPlanningAdapterRegistry.fingerprint(entries))) {
                throw new IllegalArgumentException("external POI adapter snapshot fingerprint differs");
            }
        }
    }

    private record Registered(
            int contractVersion,
            ExternalPoiPlanningAdapter adapter) {
    }

    public record Entry(
            String integrationId,
            int contractVersion,
            ExternalPoiPlanningAdapter adapter) {

        /**
         * Applies the same id and version rules as register, so entries built outside the registry
         * are held to them too.
         */
        public Entry {
            String canonical = canonicalId(integrationId);
            if (contractVersion < 1) {
                throw new IllegalArgumentException("external POI contract version must be positive");
            }
            Objects.requireNonNull(adapter, "external POI planning adapter");
            integrationId = canonical;
        }
    }

    /**
     * The length prefix keeps id boundaries unambiguous when several ids are hashed back to back.
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    /**
     * Accepts an id only when ResourceLocation parsing reproduces it exactly. "poi_mod:camps"
     * passes, while "poi_mod" fails because it parses into the default minecraft namespace. Null
     * fails as well, since no parsed string equals null.
     */
    private static String canonicalId(String raw) {
        String canonical = ResourceLocation.parse(raw == null ? "" : raw).toString();
        if (!canonical.equals(raw)) {
            throw new IllegalArgumentException(
                    "external POI integration id must be canonical: " + raw);
        }
        return raw;
    }
}
