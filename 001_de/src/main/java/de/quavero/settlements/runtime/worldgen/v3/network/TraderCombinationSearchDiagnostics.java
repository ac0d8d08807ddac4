/*
 * Holds the counters of one trader-combination search for 1 to 3 candidate slots, and refuses to
 * build unless those counters agree with each other. The constructor copies the stage and count
 * lists, turning null into empty lists, and sets a null failure reason to "none". It also requires
 * the stages to be numbered in order from 0. Accessors expose the stage limits and whether the
 * search finished without building the cheap graph.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.List;
import java.util.Objects;

public record TraderCombinationSearchDiagnostics(
    List<TraderCombinationSearchStage> stages,
    int arity,
    List<Integer> candidateCounts,
    long fullGraphCandidates,
    long fullGraphPairs,
    long compatiblePairs,
    long possibleCombinations,
    long compatibleCombinations,
    long prePrunedCombinations,
    long exactCheckedCombinations,
    long cacheHits,
    boolean completeCheapGraphBuilt,
    boolean searchComplete,
    boolean artificialTopK,
    long elapsedNanos,
    long allocatedBytes,
    String failureReason
) {
    public TraderCombinationSearchDiagnostics {
        stages = stages == null ? List.of() : List.copyOf(stages);
        candidateCounts = candidateCounts == null ? List.of() : List.copyOf(candidateCounts);
        failureReason = Objects.requireNonNullElse(failureReason, "none");
        // There must be one count per slot, and fullGraphCandidates must be their sum: counts
        // [3,4] require 7. The pre-pruned count must equal possible minus compatible: 12 possible
        // and 5 compatible require 7. An artificialTopK of true always throws, so
        // terminatedByArtificialTopK returns false on every built instance.
        if (arity < 1 || arity > 3 || candidateCounts.size() != arity
            || candidateCounts.stream().anyMatch(value -> value == null || value < 0)
            || fullGraphCandidates != candidateCounts.stream().mapToLong(Integer::longValue).sum()
            || fullGraphPairs < 0L || compatiblePairs < 0L || compatiblePairs > fullGraphPairs
            || possibleCombinations < 0L || compatibleCombinations < 0L
            || compatibleCombinations > possibleCombinations
            || prePrunedCombinations != possibleCombinations - compatibleCombinations
            || exactCheckedCombinations < 0L || exactCheckedCombinations > compatibleCombinations
            || cacheHits < 0L || elapsedNanos < 0L || allocatedBytes < -1L
            || artificialTopK) {
            throw new IllegalArgumentException("invalid trader-combination search diagnostics");
        }
        // A search that completed without the cheap graph must report no stages, zero pair counts,
        // compatible equal to possible, and nothing pre-pruned.
        if (searchComplete && !completeCheapGraphBuilt
            && (!stages.isEmpty() || fullGraphPairs != 0L || compatiblePairs != 0L
            || compatibleCombinations != possibleCombinations || prePrunedCombinations != 0L)) {
            throw new IllegalArgumentException("a complete matrix-free search must publish Cartesian counters");
        }
        // Stage i must carry stageIndex i, so a list whose indices start at 1, skip a number or
        // repeat one is rejected.
        for (int index = 0; index < stages.size(); index++) {
            if (stages.get(index).stageIndex() != index) {
                throw new IllegalArgumentException("trader-combination stages must be consecutively ordered");
            }
        }
    }

    /**
     * The limits are returned in stage order, one per stage.
     */
    public List<Long> searchStageLimits() {
        return stages.stream().map(TraderCombinationSearchStage::exactLimit).toList();
    }

    public boolean terminatedByArtificialTopK() {
        return artificialTopK;
    }

    public long exactChecked() {
        return exactCheckedCombinations;
    }

    public long prePruned() {
        return prePrunedCombinations;
    }

    /**
     * Uses the same condition that makes the check above require Cartesian counters.
     */
    boolean matrixFreeComplete() {
        return searchComplete && !completeCheapGraphBuilt;
    }
}
