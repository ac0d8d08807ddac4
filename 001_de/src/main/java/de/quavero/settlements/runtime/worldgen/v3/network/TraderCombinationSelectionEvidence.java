/*
 * Records which trader candidates were chosen for a zone and target count, with a fingerprint and
 * the search diagnostics behind the choice. The constructor ties the arity to
 * C3RegionalRoleSchedule's trader count for that target. It requires exactly arity distinct,
 * non-blank ids, and diagnostics that report a complete search at the same arity.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record TraderCombinationSelectionEvidence(
    long worldSeed,
    MacroZone zone,
    int targetCount,
    int arity,
    List<String> selectedCandidateIds,
    String selectionFingerprint,
    TraderCombinationSearchDiagnostics searchDiagnostics
) {
    public TraderCombinationSelectionEvidence {
        Objects.requireNonNull(zone, "trader-combination evidence zone");
        // The target must lie between C3RegionalRoleSchedule.minimumTarget(5, zone) and 15, and
        // the trader count the schedule gives for it must equal the arity, not just fall within 1
        // to 3.
        if (targetCount < C3RegionalRoleSchedule.minimumTarget(5, zone) || targetCount > 15
            || arity < 1 || arity > 3
            || C3RegionalRoleSchedule.traderCount(5, zone, targetCount) != arity) {
            throw new IllegalArgumentException("invalid target or trader arity");
        }
        selectedCandidateIds = selectedIds(selectedCandidateIds, arity);
        selectionFingerprint = requireText(selectionFingerprint, "trader-combination fingerprint");
        Objects.requireNonNull(searchDiagnostics, "trader-combination diagnostics");
        // The diagnostics' own constructor already rejects artificialTopK, so this check adds
        // nothing for any built diagnostics. Matching the arity and the searchComplete flag are
        // the binding rules here.
        if (searchDiagnostics.arity() != arity || !searchDiagnostics.searchComplete()
            || searchDiagnostics.artificialTopK()) {
            throw new IllegalArgumentException("selected evidence must prove the complete search at the requested arity");
        }
    }

    /**
     * Duplicates are found by comparing the set size with the list size, so ["a","a"] at arity 2
     * throws. A null list becomes empty and so always fails, because arity is at least 1.
     */
    private static List<String> selectedIds(List<String> candidateIds, int expectedArity) {
        List<String> copied = candidateIds == null ? List.of() : List.copyOf(candidateIds);
        if (copied.size() != expectedArity || copied.stream().anyMatch(value -> value == null || value.isBlank())
            || new HashSet<>(copied).size() != expectedArity) {
            throw new IllegalArgumentException("selected ids must match trader arity");
        }
        return copied;
    }

    /**
     * Blank means empty or only whitespace. A valid value is returned as given, without trimming.
     */
    private static String requireText(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " must not be blank");
        }
        return value;
    }
}
