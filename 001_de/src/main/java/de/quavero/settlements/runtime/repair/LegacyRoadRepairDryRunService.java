/*
 * Builds a report on one settlement without changing anything, by looking up the settlement and
 * the POIs it references through a caller-supplied index and checking that their metadata agree.
 * inspect loads the settlement and runs validateSettlement. It then loads each distinct non-null
 * POI UUID in sorted order, validating and snapshotting each record it finds. Runtime exceptions
 * and null results from lookups become findings instead of escaping. An absent settlement gives
 * UNKNOWN_SETTLEMENT, any finding gives INDEX_INCONSISTENT, and otherwise the result is
 * NO_BLOCK_PROVENANCE. Every result is built by manifest(), which passes only the flag and counter
 * values the manifest constructor accepts, and the service keeps no state between calls.
 */
package de.quavero.settlements.runtime.repair;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Inspects structured DTC metadata for a legacy settlement and reports whether
 * any road repair could be derived from it, without touching the world.
 */
public final class LegacyRoadRepairDryRunService {

    /**
     * Passed unchanged into every manifest; the manifest constructor trims, de-duplicates and
     * sorts it, so the order written here does not affect the output.
     */
    private static final List<String> PROTECTED_CONTENT = List.of(
            "BUILDINGS",
            "DECORATION",
            "FOREIGN_MOD_BLOCKS",
            "LOOT_NODES",
            "PLAYER_BLOCKS",
            "UNKNOWN_ORIGIN_BLOCKS");

    /** Read-only lookup of settlement and POI records. */
    public interface ReadOnlyIndex {
        /**
         * inspect reports a null return or a thrown runtime exception as SETTLEMENT_LOOKUP_FAILED,
         * so implementations should return Optional.empty() for an unknown UUID.
         */
        Optional<SettlementRecord> settlement(UUID settlementUuid);

        /**
         * A null return or a runtime exception becomes a POI_LOOKUP_FAILED finding for that UUID,
         * and inspect moves on to the next POI.
         */
        Optional<PoiRecord> poi(UUID poiUuid);
    }

    /**
     * Returns early only when the settlement lookup fails or finds nothing. After that, every
     * problem is collected into findings, so one call reports all inconsistencies together. Null
     * arguments throw NullPointerException.
     */
    public RoadRepairDryRunManifest inspect(UUID requestedSettlementUuid, ReadOnlyIndex index) {
        Objects.requireNonNull(requestedSettlementUuid, "settlementUuid");
        Objects.requireNonNull(index, "index");

        final Optional<SettlementRecord> loadedSettlement;
        // requireNonNull turns a null Optional into a NullPointerException, so it reaches the same
        // catch as a thrown lookup failure. The settlement snapshot is passed as null because
        // nothing was loaded.
        try {
            loadedSettlement = Objects.requireNonNull(
                    index.settlement(requestedSettlementUuid),
                    "settlement lookup returned null");
        } catch (RuntimeException exception) {
            return inconsistent(
                    requestedSettlementUuid,
                    null,
                    List.of(),
                    List.of(finding(
                            "SETTLEMENT_LOOKUP_FAILED",
                            requestedSettlementUuid.toString(),
                            stableFailure(exception))));
        }

        // An unknown UUID gets its own outcome rather than INDEX_INCONSISTENT, with no snapshot
        // and a single finding.
        if (loadedSettlement.isEmpty()) {
            return manifest(
                    requestedSettlementUuid,
                    RoadRepairDryRunManifest.Outcome.UNKNOWN_SETTLEMENT,
                    "The requested UUID is not present in the DTC settlement index.",
                    null,
                    List.of(),
                    List.of(finding(
                            "UNKNOWN_SETTLEMENT",
                            requestedSettlementUuid.toString(),
                            "No registered DTC settlement matches the requested UUID.")));
        }

        SettlementRecord settlement = loadedSettlement.orElseThrow();
        List<RoadRepairDryRunManifest.Finding> findings = new ArrayList<>();
        // Settlement checks run before any POI is loaded. Findings are appended in order here, but
        // the manifest sorts them later.
        validateSettlement(requestedSettlementUuid, settlement, findings);

        // The loop works on a cleaned copy with nulls dropped, duplicates collapsed and UUIDs
        // sorted, so each POI is looked up once. Nulls and duplicates are still reported because
        // validateSettlement scanned the raw list. For example, [b, null, a, b] is looked up as
        // [a, b], and it also yields NULL_POI_REFERENCE and DUPLICATE_POI_REFERENCE for b.
        List<UUID> referencedPoiUuids = settlement.poiUuids() == null
                ? List.of()
                : settlement.poiUuids().stream()
                        .filter(Objects::nonNull)
                        .distinct()
                        .sorted()
                        .toList();

        List<RoadRepairDryRunManifest.PoiSnapshot> poiSnapshots = new ArrayList<>();
        for (UUID poiUuid : referencedPoiUuids) {
            final Optional<PoiRecord> loadedPoi;
            try {
                loadedPoi = Objects.requireNonNull(
                        index.poi(poiUuid),
                        "POI lookup returned null");
            } catch (RuntimeException exception) {
                findings.add(finding(
                        "POI_LOOKUP_FAILED",
                        poiUuid.toString(),
                        stableFailure(exception)));
                // A POI that could not be read gets no snapshot; its finding is the only record of
                // it.
                continue;
            }

            if (loadedPoi.isEmpty()) {
                findings.add(finding(
                        "MISSING_POI",
                        poiUuid.toString(),
                        "The settlement references a POI absent from the DTC index."));
                continue;
            }

            PoiRecord poi = loadedPoi.orElseThrow();
            validatePoi(settlement, poiUuid, poi, findings);
            // The snapshot is added even when validatePoi reported problems, so the report still
            // shows the data of an invalid record.
            poiSnapshots.add(snapshot(poiUuid, poi));
        }

        // Built even for an inconsistent record. snapshot() falls back to the requested UUID when
        // the record's own UUID is null, because SettlementSnapshot rejects a null UUID.
        RoadRepairDryRunManifest.SettlementSnapshot settlementSnapshot =
                snapshot(requestedSettlementUuid, settlement);

        // A single finding from the settlement or from any POI makes the whole result
        // INDEX_INCONSISTENT.
        if (!findings.isEmpty()) {
            return inconsistent(
                    requestedSettlementUuid,
                    settlementSnapshot,
                    poiSnapshots,
                    findings);
        }

        // Metadata is consistent, but it still cannot prove ownership of any
        // existing road block, so no mutation is proposed.
        return manifest(
                requestedSettlementUuid,
                RoadRepairDryRunManifest.Outcome.NO_BLOCK_PROVENANCE,
                "Persisted legacy metadata contains no exact per-block DTC road provenance receipt; "
                        + "no safe automatic road mutation can be derived.",
                settlementSnapshot,
                poiSnapshots,
                List.of(finding(
                        "NO_BLOCK_PROVENANCE",
                        requestedSettlementUuid.toString(),
                        "Settlement and POI metadata were validated, but material, bounds "
                                + "or structure counts do not prove ownership of any existing "
                                + "road block.")));
    }

    /**
     * Fixes the outcome and reason for every inconsistency. The settlement snapshot is null when
     * the lookup itself failed.
     */
    private static RoadRepairDryRunManifest inconsistent(
            UUID requestedSettlementUuid,
            RoadRepairDryRunManifest.SettlementSnapshot settlement,
            List<RoadRepairDryRunManifest.PoiSnapshot> pois,
            List<RoadRepairDryRunManifest.Finding> findings) {
        return manifest(
                requestedSettlementUuid,
                RoadRepairDryRunManifest.Outcome.INDEX_INCONSISTENT,
                "Settlement/POI metadata failed closed; no repair can be proposed.",
                settlement,
                pois,
                findings);
    }

    /**
     * Single construction point for results. It passes schema 1, the dry-run operation name, false
     * for provenance and apply, true for world copy, three zero counters and an empty mutation
     * list. These are exactly the values the manifest constructor accepts, so changing any of them
     * makes every call throw IllegalArgumentException.
     */
    private static RoadRepairDryRunManifest manifest(
            UUID requestedSettlementUuid,
            RoadRepairDryRunManifest.Outcome outcome,
            String reason,
            RoadRepairDryRunManifest.SettlementSnapshot settlement,
            List<RoadRepairDryRunManifest.PoiSnapshot> pois,
            List<RoadRepairDryRunManifest.Finding> findings) {
        return new RoadRepairDryRunManifest(
                RoadRepairDryRunManifest.CURRENT_SCHEMA_VERSION,
                RoadRepairDryRunManifest.OPERATION,
                requestedSettlementUuid,
                outcome,
                reason,
                false,
                false,
                true,
                0,
                0,
                0,
                settlement,
                pois,
                findings,
                PROTECTED_CONTENT,
                List.of());
    }

    private static void validateSettlement(
            UUID requestedSettlementUuid,
            SettlementRecord settlement,
            List<RoadRepairDryRunManifest.Finding> output) {
        // Compares against the requested UUID, so a record stored under one key but carrying
        // another UUID, or none at all, is flagged.
        if (settlement.settlementUuid() == null
                || !requestedSettlementUuid.equals(settlement.settlementUuid())) {
            output.add(finding(
                    "SETTLEMENT_UUID_MISMATCH",
                    requestedSettlementUuid.toString(),
                    "The indexed record does not carry the requested settlement UUID."));
        }
        if (settlement.size() == null) {
            output.add(finding(
                    "MISSING_SETTLEMENT_SIZE",
                    requestedSettlementUuid.toString(),
                    "Settlement size is absent."));
        }
        // A blank dimension string is treated the same as a missing one.
        if (settlement.dimension() == null || settlement.dimension().isBlank()) {
            output.add(finding(
                    "MISSING_DIMENSION",
                    requestedSettlementUuid.toString(),
                    "Settlement dimension is absent."));
        }
        if (settlement.worldBounds() == null) {
            output.add(finding(
                    "MISSING_SETTLEMENT_BOUNDS",
                    requestedSettlementUuid.toString(),
                    "Settlement bounds are absent."));
        }

        // A null list gives a single finding. The null, duplicate and trader checks below run only
        // when a list exists.
        if (settlement.poiUuids() == null) {
            output.add(finding(
                    "MISSING_POI_LIST",
                    requestedSettlementUuid.toString(),
                    "Settlement POI list is absent."));
        } else {
            // add returns false for a UUID already seen, so a UUID listed three times produces two
            // DUPLICATE_POI_REFERENCE findings.
            Set<UUID> seen = new HashSet<>();
            for (UUID poiUuid : settlement.poiUuids()) {
                if (poiUuid == null) {
                    output.add(finding(
                            "NULL_POI_REFERENCE",
                            requestedSettlementUuid.toString(),
                            "Settlement POI list contains a null UUID."));
                } else if (!seen.add(poiUuid)) {
                    output.add(finding(
                            "DUPLICATE_POI_REFERENCE",
                            poiUuid.toString(),
                            "Settlement POI list contains the UUID more than once."));
                }
            }
            // Runs after the loop so that seen holds the whole list. A null trader UUID is allowed
            // and skips this check.
            if (settlement.traderPoiUuid() != null
                    && !seen.contains(settlement.traderPoiUuid())) {
                output.add(finding(
                        "TRADER_POI_NOT_LISTED",
                        settlement.traderPoiUuid().toString(),
                        "The trader POI is not part of the settlement POI list."));
            }
        }
    }

    private static void validatePoi(
            SettlementRecord settlement,
            UUID requestedPoiUuid,
            PoiRecord poi,
            List<RoadRepairDryRunManifest.Finding> output) {
        String subject = requestedPoiUuid.toString();
        // The subject is always the requested UUID, even when the record carries a different one.
        if (poi.poiUuid() == null || !requestedPoiUuid.equals(poi.poiUuid())) {
            output.add(finding(
                    "POI_UUID_MISMATCH",
                    subject,
                    "The indexed POI record carries a different UUID."));
        }
        // Compared with the settlement record's own UUID, not the requested one. If that UUID is
        // null, every POI is reported as a mismatch.
        if (poi.settlementUuid() == null
                || !Objects.equals(settlement.settlementUuid(), poi.settlementUuid())) {
            output.add(finding(
                    "POI_SETTLEMENT_MISMATCH",
                    subject,
                    "The POI belongs to a different settlement."));
        }
        if (poi.buildingId() == null || poi.buildingId().isBlank()) {
            output.add(finding(
                    "MISSING_BUILDING_ID",
                    subject,
                    "The POI building ID is absent."));
        }
        // Exact string equality. A null POI dimension always mismatches, and so does every POI
        // when the settlement dimension is null.
        if (poi.dimension() == null || !Objects.equals(settlement.dimension(), poi.dimension())) {
            output.add(finding(
                    "POI_DIMENSION_MISMATCH",
                    subject,
                    "The POI dimension differs from its settlement."));
        }
        // All three bounds are checked together and produce one combined finding.
        if (poi.worldBounds() == null || poi.propertyBounds() == null || poi.missionBounds() == null) {
            output.add(finding(
                    "MISSING_POI_BOUNDS",
                    subject,
                    "World, property and mission bounds are all required."));
        }
        // Containment is tested only when both world bounds exist; a missing box has already been
        // reported above.
        if (settlement.worldBounds() != null
                && poi.worldBounds() != null
                && !contains(settlement.worldBounds(), poi.worldBounds())) {
            output.add(finding(
                    "POI_OUTSIDE_SETTLEMENT",
                    subject,
                    "The POI world bounds extend beyond the registered settlement bounds."));
        }
        // A tier interval is valid when the minimum is at least 1 and the maximum is at least the
        // minimum. For example, 1..1 passes, while 0..3 and 3..2 fail.
        if (poi.minimumTier() < 1 || poi.maximumTier() < poi.minimumTier()) {
            output.add(finding(
                    "INVALID_POI_TIER",
                    subject,
                    "The POI tier interval is invalid."));
        }
        // Only the POI whose UUID equals the settlement's trader UUID is required to have a trader
        // anchor.
        if (settlement.traderPoiUuid() != null
                && settlement.traderPoiUuid().equals(requestedPoiUuid)
                && poi.traderAnchor() == null) {
            output.add(finding(
                    "MISSING_TRADER_ANCHOR",
                    subject,
                    "The registered trader POI has no trader anchor."));
        }
    }

    /**
     * Inclusive on all six faces, so identical boxes count as contained. With outer x 0..10, an
     * inner x of 0..10 passes and 0..11 fails.
     */
    private static boolean contains(BlockBox outer, BlockBox inner) {
        return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX()
                && inner.minY() >= outer.minY() && inner.maxY() <= outer.maxY()
                && inner.minZ() >= outer.minZ() && inner.maxZ() <= outer.maxZ();
    }

    /**
     * size is stored as its name() string, or as an empty string when absent. The POI list is
     * passed raw, and SettlementSnapshot filters and sorts it.
     */
    private static RoadRepairDryRunManifest.SettlementSnapshot snapshot(
            UUID requestedSettlementUuid,
            SettlementRecord settlement) {
        return new RoadRepairDryRunManifest.SettlementSnapshot(
                settlement.settlementUuid() == null ? requestedSettlementUuid : settlement.settlementUuid(),
                settlement.size() == null ? "" : settlement.size().name(),
                settlement.dimension(),
                settlement.worldBounds(),
                settlement.generationSeed(),
                settlement.poiUuids(),
                settlement.traderPoiUuid());
    }

    /**
     * Rally and trader anchors are reduced to presence flags; a null or empty rally list counts as
     * absent.
     */
    private static RoadRepairDryRunManifest.PoiSnapshot snapshot(
            UUID requestedPoiUuid,
            PoiRecord poi) {
        return new RoadRepairDryRunManifest.PoiSnapshot(
                poi.poiUuid() == null ? requestedPoiUuid : poi.poiUuid(),
                poi.buildingId(),
                poi.dimension(),
                poi.worldBounds(),
                poi.propertyBounds(),
                poi.missionBounds(),
                poi.rallyAnchors() != null && !poi.rallyAnchors().isEmpty(),
                poi.traderAnchor() != null,
                poi.missionCapabilities(),
                poi.generationSeed());
    }

    private static RoadRepairDryRunManifest.Finding finding(
            String code,
            String subject,
            String detail) {
        return new RoadRepairDryRunManifest.Finding(code, subject, detail);
    }

    /**
     * Gives the exception's simple class name, plus the message when it is non-blank. For example,
     * a null POI lookup becomes "NullPointerException: POI lookup returned null".
     */
    private static String stableFailure(RuntimeException exception) {
        String message = exception.getMessage();
        return exception.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : ": " + message);
    }
}
