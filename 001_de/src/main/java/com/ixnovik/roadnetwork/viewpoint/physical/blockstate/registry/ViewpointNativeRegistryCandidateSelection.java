/*
 * Records which probe attempt was chosen for a palette key, and precomputes a root from the chosen
 * candidate's block id, transform policy name, invariant properties and the attempt's requirement
 * count. Only code in this package that holds an IssueProof can create one. The key and candidate
 * are read through from the attempt.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule.ViewpointBlockStateProbeAttempt;

import java.util.Map;
import java.util.Objects;

/**
 * The attempt chosen for one palette key: the first whose candidate the live registry supports for
 * every form of its group. Only the probe issues selections.
 */
public final class ViewpointNativeRegistryCandidateSelection {
    /** Held only by the probe; required to issue a selection. */
    interface IssueProof {
    }

    private final ViewpointBlockStateProbeAttempt attempt;
    private final String rootSha256;

    private ViewpointNativeRegistryCandidateSelection(ViewpointBlockStateProbeAttempt attempt) {
        this.attempt = attempt;
        ViewpointBlockStatePalette.Candidate candidate = attempt.candidate();
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-native-registry-selection:v1")
                .put(candidate.blockId()).put(candidate.transformPolicy().name())
                .put(candidate.invariantProperties().size());
        // Properties iterate in the name order Candidate imposes, so the root does not depend on
        // the caller's map order.
        for (Map.Entry<String, String> property : candidate.invariantProperties().entrySet()) {
            root.put(property.getKey()).put(property.getValue());
        }
        // The requirement count is the last input; the palette key itself is not part of this
        // root.
        this.rootSha256 = root.put(attempt.requirementCount()).finish();
    }

    static ViewpointNativeRegistryCandidateSelection issue(IssueProof proof, ViewpointBlockStateProbeAttempt attempt) {
        // Rejects a null proof or attempt before building anything.
        Objects.requireNonNull(proof, "proof");
        return new ViewpointNativeRegistryCandidateSelection(Objects.requireNonNull(attempt, "attempt"));
    }

    public ViewpointBlockStateProbeAttempt attempt() {
        return attempt;
    }

    public ViewpointBlockStatePalette.Key paletteKey() {
        return attempt.paletteKey();
    }

    public ViewpointBlockStatePalette.Candidate candidate() {
        return attempt.candidate();
    }

    public String rootSha256() {
        return rootSha256;
    }
}
