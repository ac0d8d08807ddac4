/*
 * Keeps a process-wide registry of road placement sources behind one instance and publishes it as
 * immutable Snapshot values through an AtomicReference. Writers go through the synchronized
 * register, which copies the current registrations, adds one, and swaps in a new Snapshot. That
 * Snapshot's fingerprint hashes each source's id, contract version and candidate cap, and readers
 * take snapshot() without locking. A Snapshot's collect runs every registered Source against one
 * validated Context in source-id order, enforces per-source and global caps and unique instance
 * ids, and returns Candidates tagged with the snapshot fingerprint.
 * Candidates.planningInputFingerprint then hashes that fingerprint together with a connector
 * fingerprint into one planning key.
 */
package de.quavero.settlements.runtime.worldgen.road;

import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;

/**
 * Versioned and bounded registry of road placement sources, published as immutable snapshots.
 */
public final class RoadConnectorPlacementSources {
    private static final RoadConnectorPlacementSources INSTANCE = new RoadConnectorPlacementSources();
    /**
     * Upper bound both for a single registration's maximumCandidates and for the total number of
     * candidates collect may return across all sources.
     */
    private static final int GLOBAL_CANDIDATE_LIMIT = 128;
    /**
     * Starts as a snapshot with no registrations; only register replaces it, so readers see a
     * complete snapshot that has passed the Snapshot constructor's checks.
     */
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(Snapshot.empty());

    public static RoadConnectorPlacementSources get() {
        return INSTANCE;
    }

    /**
     * Serialised so two concurrent registrations cannot both read the same snapshot and lose one
     * update, since the read-copy-set below is not atomic on its own. Registering an id again is a
     * no-op only when version, cap and the very same Source instance (compared by reference)
     * match; any difference throws IllegalStateException.
     */
    public synchronized void register(
            ResourceLocation sourceId, int contractVersion, int maximumCandidates, Source source
    ) {
        Objects.requireNonNull(sourceId, "road placement source id");
        Objects.requireNonNull(source, "road placement source");
        // register enforces upper bounds that the Registration record does not: version
        // 1..1_000_000 and cap 0..128. A cap of 0 is allowed, so such a source can only return an
        // empty list without failing collect.
        if (
                contractVersion < 1 || contractVersion > 1_000_000
                        || maximumCandidates < 0 || maximumCandidates > GLOBAL_CANDIDATE_LIMIT
        ) {
            throw new IllegalArgumentException("road placement source limits are invalid");
        }
        Snapshot current = snapshot.get();
        Registration existing = current.registrations().get(sourceId);
        if (existing != null) {
            if (
                    existing.contractVersion() == contractVersion
                            && existing.maximumCandidates() == maximumCandidates
                            && existing.source() == source
            ) {
                return;
            }
            throw new IllegalStateException("duplicate road placement source " + sourceId);
        }
        // Copies before adding so the map of the already published snapshot is not touched;
        // Snapshot.of then re-sorts and rehashes the whole set.
        LinkedHashMap<ResourceLocation, Registration> registrations = new LinkedHashMap<>(current.registrations());
        registrations.put(sourceId, new Registration(sourceId, contractVersion, maximumCandidates, source));
        snapshot.set(Snapshot.of(registrations.values()));
    }

    public Snapshot snapshot() {
        return snapshot.get();
    }

    @FunctionalInterface
    public interface Source {
        /**
         * Called once per collect with the shared context; it must return a non-null list no
         * longer than the registration's cap, or collect throws.
         */
        List<PlacementCandidate> plan(Context context);
    }

    public record Registration(
            ResourceLocation sourceId, int contractVersion, int maximumCandidates, Source source
    ) {
        public Registration {
            Objects.requireNonNull(sourceId, "road placement source id");
            Objects.requireNonNull(source, "road placement source");
            if (contractVersion < 1 || maximumCandidates < 0) {
                throw new IllegalArgumentException("invalid road placement source registration");
            }
        }
    }

    public record Context(
            long worldSeed, String dimensionId, ZoneLayoutSnapshot layout,
            List<WorldTraderAnchor> cityAnchors, RoadConnectorCatalog.Snapshot connectorCatalog
    ) {
        /**
         * dimensionId must equal its own parsed form, so "minecraft:overworld" passes while
         * "overworld" parses with the default namespace to a different string and is rejected;
         * malformed ids throw from parse itself.
         */
        public Context {
            if (
                    dimensionId == null
                            || !ResourceLocation.parse(dimensionId).toString().equals(dimensionId)
            ) {
                throw new IllegalArgumentException("road planning dimension id is not canonical");
            }
            Objects.requireNonNull(layout, "road planning layout");
            // Defensive copy; List.copyOf also rejects a null list or null elements with
            // NullPointerException before the count check.
            cityAnchors = List.copyOf(cityAnchors);
            if (cityAnchors.size() != 5) {
                throw new IllegalArgumentException("road sources require the five V10 city anchors");
            }
            cityAnchors.forEach(anchor -> Objects.requireNonNull(anchor, "V10 city anchor"));
            Objects.requireNonNull(connectorCatalog, "road connector catalog");
        }
    }

    public record Candidates(
            List<PlacementCandidate> placements, String sourceFingerprint
    ) {
        public Candidates {
            placements = List.copyOf(placements);
            // The accepted format is exactly what sha256 produces: 64 lowercase hex digits.
            if (sourceFingerprint == null || !sourceFingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid road placement source fingerprint");
            }
        }

        /**
         * Hashes connector fingerprint, a newline, then source fingerprint, so swapping the two
         * inputs gives a different key.
         */
        public String planningInputFingerprint(String connectorFingerprint) {
            if (connectorFingerprint == null || !connectorFingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid road connector fingerprint");
            }
            return sha256(connectorFingerprint + "\n" + sourceFingerprint);
        }
    }

    public record Snapshot(
            Map<ResourceLocation, Registration> registrations, String fingerprint
    ) {
        public Snapshot {
            // Map.copyOf does not keep the insertion order of the LinkedHashMap built in of, which
            // is why collect sorts again by id.
            registrations = Map.copyOf(registrations);
            if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid road placement snapshot fingerprint");
            }
        }

        private static Snapshot empty() {
            return of(List.of());
        }

        /**
         * Sorts by the id's string form so the fingerprint does not depend on registration order.
         * Each registration contributes id, contract version and cap, each followed by a newline,
         * so two registries with the same three values per id hash identically even if their
         * Source objects differ. An id repeated in the input throws IllegalArgumentException.
         */
        static Snapshot of(Iterable<Registration> registrations) {
            ArrayList<Registration> sorted = new ArrayList<>();
            registrations.forEach(sorted::add);
            sorted.sort(Comparator.comparing(registration -> registration.sourceId().toString()));
            LinkedHashMap<ResourceLocation, Registration> map = new LinkedHashMap<>();
            StringBuilder fingerprint = new StringBuilder();
            for (Registration registration : sorted) {
                if (map.putIfAbsent(registration.sourceId(), registration) != null) {
                    throw new IllegalArgumentException("duplicate road placement source " + registration.sourceId());
                }
                fingerprint.append(registration.sourceId()).append('\n')
                        .append(registration.contractVersion()).append('\n')
                        .append(registration.maximumCandidates()).append('\n');
            }
            return new Snapshot(Map.copyOf(map), sha256(fingerprint.toString()));
        }

        /**
         * Runs sources in ascending id-string order and appends each source's candidates sorted by
         * instance id, so the output order is fixed for a given registry and context. A source is
         * checked against its own cap before its candidates are merged, and instance ids must be
         * unique across all sources; the first violation throws and nothing is returned.
         */
        public Candidates collect(Context context) {
            Objects.requireNonNull(context, "road placement context");
            ArrayList<PlacementCandidate> result = new ArrayList<>();
            HashSet<String> instanceIds = new HashSet<>();
            for (Registration registration : registrations.values().stream()
                    .sorted(Comparator.comparing(value -> value.sourceId().toString())).toList()) {
                // Copied once so the size check and the iteration see the same list even if the
                // source keeps and changes its own reference.
                List<PlacementCandidate> sourceResult = List.copyOf(Objects.requireNonNull(
                        registration.source().plan(context), "road placement source result"
                ));
                if (sourceResult.size() > registration.maximumCandidates()) {
                    throw new IllegalStateException(
                            "road placement source " + registration.sourceId() + " exceeded its candidate cap"
                    );
                }
                for (PlacementCandidate candidate : sourceResult.stream()
                        .sorted(Comparator.comparing(PlacementCandidate::instanceId)).toList()) {
                    Objects.requireNonNull(candidate, "road placement candidate");
                    if (!instanceIds.add(candidate.instanceId())) {
                        throw new IllegalStateException(
                                "duplicate road placement instance " + candidate.instanceId()
                        );
                    }
                    result.add(candidate);
                }
            }
            // Checked only after all sources ran: two sources with cap 128 returning 70 each pass
            // their own checks but total 140 and fail here.
            if (result.size() > GLOBAL_CANDIDATE_LIMIT) {
                throw new IllegalStateException("global road placement candidate cap exceeded");
            }
            // The attached fingerprint is the registry's, not a hash of the candidates themselves.
            return new Candidates(List.copyOf(result), fingerprint);
        }
    }

    public record PlacementCandidate(
            String instanceId, String profileId, String structureRegistryId,
            int anchorX, int anchorY, int anchorZ, int rotationQuarterTurns
    ) {
        public PlacementCandidate {
            // Instance ids are limited to lowercase letters, digits, dot, underscore and hyphen,
            // with at least one character.
            if (instanceId == null || !instanceId.matches("[a-z0-9._-]+")) {
                throw new IllegalArgumentException("invalid placed structure instance id");
            }
            // Both ids must be canonical resource locations that print back unchanged, and
            // rotationQuarterTurns must lie in 0..3.
            if (
                    profileId == null
                            || !ResourceLocation.parse(profileId).toString().equals(profileId)
                            || structureRegistryId == null
                            || !ResourceLocation.parse(structureRegistryId).toString().equals(structureRegistryId)
                            || rotationQuarterTurns < 0 || rotationQuarterTurns > 3
            ) {
                throw new IllegalArgumentException("invalid V10 road placement candidate");
            }
        }
    }

    /**
     * HexFormat.of() emits lowercase hex, so every digest passes the [0-9a-f]{64} checks above;
     * the checked exception becomes IllegalStateException because SHA-256 is required on every
     * Java platform.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
}
