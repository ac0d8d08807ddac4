/*
 * Immutable report of a road-repair dry run. Its compact constructor normalizes the lists and
 * throws IllegalArgumentException unless the values describe a run that touched no blocks or
 * chunks and plans no mutations. Nested records carry the settlement snapshot, the POI snapshots
 * and the findings, and each one cleans its own nulls and list order. Because POIs, findings and
 * protected content are sorted during construction, equal inputs produce equal list order in the
 * JSON from canonicalJsonBytes, which sha256 then hashes.
 */
package de.quavero.settlements.runtime.repair;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.api.BlockBox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Canonical dry-run report for a legacy road repair.
 *
 * <p>The constructor rejects any manifest that claims block provenance, an apply
 * command, world interaction or planned block mutations.</p>
 */
public record RoadRepairDryRunManifest(
        int schemaVersion,
        String operation,
        UUID requestedSettlementUuid,
        Outcome outcome,
        String reason,
        boolean exactRoadBlockProvenanceAvailable,
        boolean applyCommandAvailable,
        boolean worldCopyRequired,
        int blockMutationsPerformed,
        int chunkLoadsPerformed,
        int chunkTicketsCreated,
        SettlementSnapshot settlement,
        List<PoiSnapshot> pois,
        List<Finding> findings,
        List<String> protectedContent,
        List<BlockMutation> plannedBlockMutations) {

    /**
     * The constructor accepts only this schema value and throws for any other.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final String OPERATION = "DTC_LEGACY_ROAD_REPAIR_DRY_RUN";

    public enum Outcome {
        /** The requested settlement UUID is not in the DTC index. */
        UNKNOWN_SETTLEMENT,
        /** Settlement or POI metadata is missing, cross-linked incorrectly or contradictory. */
        INDEX_INCONSISTENT,
        /** Metadata is internally valid but cannot establish DTC-generated blocks. */
        NO_BLOCK_PROVENANCE
    }

    /**
     * Lists are normalized before the invariant checks run, so the mutation check below always
     * sees a non-null list. reason is trimmed and must not be blank.
     */
    public RoadRepairDryRunManifest {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported road-repair manifest schema");
        }
        if (!OPERATION.equals(operation)) {
            throw new IllegalArgumentException("road-repair manifest operation must be dry-run");
        }
        Objects.requireNonNull(requestedSettlementUuid, "requestedSettlementUuid");
        Objects.requireNonNull(outcome, "outcome");
        reason = requireText(reason, "reason");
        // Stores sorted copies: POIs ordered by UUID, and findings ordered by code, then subject,
        // then detail.
        pois = pois == null ? List.of() : pois.stream().sorted(POI_ORDER).toList();
        findings = findings == null ? List.of() : findings.stream().sorted(FINDING_ORDER).toList();
        // Entries are trimmed before de-duplication, so " BUILDINGS" and "BUILDINGS" collapse into
        // one entry.
        protectedContent = protectedContent == null ? List.of() : protectedContent.stream()
                .map(String::trim)
                .distinct()
                .sorted()
                .toList();
        // List.copyOf rejects null elements by throwing NullPointerException.
        plannedBlockMutations = plannedBlockMutations == null ? List.of() : List.copyOf(plannedBlockMutations);

        if (exactRoadBlockProvenanceAvailable) {
            throw new IllegalArgumentException(
                    "schema 1 cannot prove exact legacy road-block provenance");
        }
        if (applyCommandAvailable) {
            throw new IllegalArgumentException(
                    "legacy road repair apply is intentionally unavailable");
        }
        if (!worldCopyRequired) {
            throw new IllegalArgumentException(
                    "legacy road repair always requires a world copy");
        }
        // Any nonzero counter throws, so a manifest can only exist with all three counters at
        // zero.
        if (blockMutationsPerformed != 0 || chunkLoadsPerformed != 0 || chunkTicketsCreated != 0) {
            throw new IllegalArgumentException(
                    "dry-run counters must prove zero world interaction");
        }
        if (!plannedBlockMutations.isEmpty()) {
            throw new IllegalArgumentException(
                    "mutations cannot be planned without exact block provenance");
        }
    }

    /**
     * Serializes this record through DtcJson. The sorting done in the constructor fixes the list
     * order in that output.
     */
    public byte[] canonicalJsonBytes() {
        return DtcJson.toJsonBytes(this);
    }

    public String canonicalJson() {
        return new String(canonicalJsonBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Returns lowercase hex from HexFormat, 64 characters for a SHA-256 digest of the canonical
     * bytes.
     */
    public String sha256() {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(canonicalJsonBytes()));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Returns the trimmed value, so "  x " becomes "x". A null or blank value throws
     * IllegalArgumentException.
     */
    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }

    public record SettlementSnapshot(
            UUID settlementUuid,
            String size,
            String dimension,
            BlockBox worldBounds,
            long generationSeed,
            List<UUID> poiUuids,
            UUID traderPoiUuid) {

        /**
         * Null text becomes an empty string, and null UUIDs are dropped before sorting. Duplicates
         * are kept here, unlike the de-duplicated list the service looks up.
         */
        public SettlementSnapshot {
            Objects.requireNonNull(settlementUuid, "settlementUuid");
            size = size == null ? "" : size;
            dimension = dimension == null ? "" : dimension;
            poiUuids = poiUuids == null ? List.of() : poiUuids.stream()
                    .filter(Objects::nonNull)
                    .sorted()
                    .toList();
        }
    }

    public record PoiSnapshot(
            UUID poiUuid,
            String buildingId,
            String dimension,
            BlockBox worldBounds,
            BlockBox propertyBounds,
            BlockBox missionBounds,
            boolean rallyAnchorPresent,
            boolean traderAnchorPresent,
            List<String> missionCapabilities,
            long generationSeed) {

        /**
         * Capabilities are filtered for nulls, trimmed, de-duplicated and sorted, so " a" and "a"
         * become a single entry.
         */
        public PoiSnapshot {
            Objects.requireNonNull(poiUuid, "poiUuid");
            buildingId = buildingId == null ? "" : buildingId;
            dimension = dimension == null ? "" : dimension;
            missionCapabilities = missionCapabilities == null ? List.of() : missionCapabilities.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .distinct()
                    .sorted()
                    .toList();
        }
    }

    public record Finding(String code, String subject, String detail) {
        /**
         * All three fields are trimmed and must not be blank, so every finding needs a non-empty
         * code, subject and detail.
         */
        public Finding {
            code = requireText(code, "finding code");
            subject = requireText(subject, "finding subject");
            detail = requireText(detail, "finding detail");
        }
    }

    /** A planned block change; schema 1 never allows any. */
    public record BlockMutation(
            String dimension,
            int x,
            int y,
            int z,
            String expectedBlock,
            String replacementBlock,
            String provenanceReceiptId) {
    }

    /**
     * Being static, these comparators are set when the class initializes, before the constructor
     * above first uses them.
     */
    private static final Comparator<PoiSnapshot> POI_ORDER = Comparator.comparing(PoiSnapshot::poiUuid);
    private static final Comparator<Finding> FINDING_ORDER = Comparator.comparing(Finding::code)
            .thenComparing(Finding::subject)
            .thenComparing(Finding::detail);
}
