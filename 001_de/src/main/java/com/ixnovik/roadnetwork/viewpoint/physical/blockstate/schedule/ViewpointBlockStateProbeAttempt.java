/*
 * Binds one palette candidate to the forms of its key, refuses forms of any other key, and hashes
 * the three together.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStateProbeRequirement;

import java.util.List;
import java.util.Objects;

/** One candidate of a palette key, to be checked against every form (requirement) of that key. */
public record ViewpointBlockStateProbeAttempt(
        ViewpointBlockStatePalette.Key paletteKey,
        ViewpointBlockStatePalette.Candidate candidate,
        List<ViewpointBlockStateProbeRequirement> requirements) {
    public ViewpointBlockStateProbeAttempt {
        Objects.requireNonNull(paletteKey, "paletteKey");
        Objects.requireNonNull(candidate, "candidate");
        // List.copyOf throws NullPointerException for a null list or a null element. The returned
        // list is unmodifiable, so later changes by the caller do not reach the attempt.
        requirements = List.copyOf(requirements);
        if (requirements.stream().anyMatch(requirement -> !requirement.paletteKey().equals(paletteKey))) {
            throw new IllegalArgumentException("VIEWPOINT_ATTEMPT_FORM_OF_OTHER_KEY");
        }
    }

    public int requirementCount() {
        return requirements.size();
    }

    public String rootSha256() {
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-block-state-probe-attempt:v1")
                .put(paletteKey.id()).put(candidate.rootSha256()).put(requirements.size());
        requirements.forEach(requirement -> root.put(requirement.rootSha256()));
        return root.finish();
    }
}
