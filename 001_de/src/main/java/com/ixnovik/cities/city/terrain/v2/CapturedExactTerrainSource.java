/*
 * Builds an ExactTerrainPatch of cell facts from one capture's parts, and a
 * CapturedExactBlockStates over that patch. The states then confirm that they match the same
 * descriptor, read-closure root, coverage and facts root. The accessors read the descriptor and
 * closure root back from the patch. Both eligibility flags are fixed at false.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The result of one detached capture: the classified facts of every read cell and the block and
 * fluid states they were classified from, both bound to the same source, read closure and
 * coverage. It is evidence only.
 */
public final class CapturedExactTerrainSource {
    private final ExactTerrainPatch facts;
    private final CapturedExactBlockStates states;

    /**
     * Package-private, so only this package can assemble a capture.
     */
    CapturedExactTerrainSource(ExactTerrainSourceDescriptor descriptor, String readClosureRootSha256,
                               ExactTerrainPatch.Coverage coverage,
                               Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts,
                               Map<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> states) {
        this.facts = new ExactTerrainPatch(Objects.requireNonNull(descriptor, "exact source descriptor"),
                readClosureRootSha256, Objects.requireNonNull(coverage, "captured coverage"),
                Objects.requireNonNull(facts, "captured cell facts"));
        // The patch is built first because the states are constructed over it and checked against
        // its rootSha256().
        this.states = new CapturedExactBlockStates(this.facts, Objects.requireNonNull(states, "captured states"));
        this.states.requireBinding(descriptor, readClosureRootSha256, coverage, this.facts.rootSha256());
    }

    public ExactTerrainSourceDescriptor descriptor() {
        return facts.sourceDescriptor();
    }

    public String readClosureRootSha256() {
        return facts.readClosureRootSha256();
    }

    public ExactTerrainPatch facts() {
        return facts;
    }

    public CapturedExactBlockStates states() {
        return states;
    }

    /** Evidence never qualifies for runtime use. */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Always false, like runtimeEligible().
     */
    public boolean authorizesMaterialization() {
        return false;
    }
}
