/*
 * Records one search stage: its budget of exact checks and how many it used. The constructor
 * requires non-negative values, no more checks used than the limit allows, and at least one check
 * in a selected stage.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

public record TraderCombinationSearchStage(
    int stageIndex,
    long exactLimit,
    long exactChecked,
    boolean fullGraphStage,
    boolean selected
) {
    public TraderCombinationSearchStage {
        if (stageIndex < 0 || exactLimit < 0L || exactChecked < 0L
            || exactChecked > exactLimit || (selected && exactChecked == 0L)) {
            throw new IllegalArgumentException("invalid trader-combination search stage");
        }
    }
}
