/*
 * Expands a block-state demand into a flat, ordered list of probe attempts and fixes its size and
 * digest at construction. prepare walks the demand's palette; the private constructor copies the
 * list, totals the forms and hashes everything. Later readers only see these precomputed values,
 * so nothing is recomputed after construction.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStateDemand;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStateProbeRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The probe plan of a demand: for every palette key in palette order, one attempt per candidate in
 * preference order, each carrying all forms of that key. Attempts of one key are contiguous, which
 * the registry probe relies on. A key without a demanded form still gets its attempts, with no
 * forms, since the probe selects a candidate for every palette key.
 */
public final class PreparedViewpointBlockStateProbeSchedule {
    private final ViewpointBlockStateDemand sourceDemand;
    private final List<ViewpointBlockStateProbeAttempt> attempts;
    private final long expandedFormCandidateProbes;
    private final String rootSha256;

    private PreparedViewpointBlockStateProbeSchedule(ViewpointBlockStateDemand sourceDemand,
            List<ViewpointBlockStateProbeAttempt> attempts) {
        this.sourceDemand = sourceDemand;
        // Copied so that the total and root computed below stay true for the list that attempts()
        // returns.
        this.attempts = List.copyOf(attempts);
        long expanded = 0L;
        for (ViewpointBlockStateProbeAttempt attempt : this.attempts) {
            // addExact throws ArithmeticException instead of wrapping when the total passes
            // Long.MAX_VALUE. Example: key A with two candidates and three forms, plus key B with
            // one candidate and no forms, gives three attempts and 2 × 3 + 0 = 6.
            expanded = Math.addExact(expanded, attempt.requirementCount());
        }
        this.expandedFormCandidateProbes = expanded;
        // The attempt count and the total are hashed before the attempt roots, and the attempts go
        // in list order, so swapping two attempts changes the root.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-block-state-probe-schedule:v1")
                .put(sourceDemand.rootSha256()).put(this.attempts.size()).put(expanded);
        this.attempts.forEach(attempt -> root.put(attempt.rootSha256()));
        this.rootSha256 = root.finish();
    }

    public static PreparedViewpointBlockStateProbeSchedule prepare(ViewpointBlockStateDemand demand) {
        Objects.requireNonNull(demand, "demand");
        List<ViewpointBlockStateProbeAttempt> attempts = new ArrayList<>();
        for (ViewpointBlockStatePalette.Key key : demand.palette().keys()) {
            // The same form list serves every candidate of this key; each attempt passes it
            // through List.copyOf.
            List<ViewpointBlockStateProbeRequirement> forms = demand.requirements(key);
            // Candidates are taken in the order the palette returns them, which becomes the
            // attempt order and therefore part of the root.
            for (ViewpointBlockStatePalette.Candidate candidate : demand.palette().candidates(key)) {
                attempts.add(new ViewpointBlockStateProbeAttempt(key, candidate, forms));
            }
        }
        return new PreparedViewpointBlockStateProbeSchedule(demand, attempts);
    }

    public ViewpointBlockStateDemand sourceDemand() {
        return sourceDemand;
    }

    public List<ViewpointBlockStateProbeAttempt> attempts() {
        return attempts;
    }

    public int attemptCount() {
        return attempts.size();
    }

    /** Sum over all attempts of the forms each must support. */
    public long expandedFormCandidateProbes() {
        return expandedFormCandidateProbes;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
