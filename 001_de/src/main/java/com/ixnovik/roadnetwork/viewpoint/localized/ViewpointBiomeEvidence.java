/*
 * Records which biome was sampled at a position for one viewpoint id, and hashes the three
 * together into a root. Construction rejects null fields, a blank id, and a biome id that does not
 * read back unchanged through ResourceId.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** The biome found at a viewpoint's platform, which its descriptive name is built from. */
public record ViewpointBiomeEvidence(String viewpointId, RoadPosition samplePosition, String biomeId) {
    public ViewpointBiomeEvidence {
        Objects.requireNonNull(viewpointId, "viewpointId");
        Objects.requireNonNull(samplePosition, "samplePosition");
        Objects.requireNonNull(biomeId, "biomeId");
        if (viewpointId.isBlank()) {
            throw new IllegalArgumentException("blank viewpoint id");
        }
        // Parses the id with ResourceId and requires its printed form to equal the input exactly,
        // so only ids in the form ResourceId prints itself as pass.
        if (!ResourceId.of(biomeId).toString().equals(biomeId)) {
            throw new IllegalArgumentException("biome id must be a full resource id: " + biomeId);
        }
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-biome-evidence:v1")
                .put(viewpointId)
                .put(samplePosition.dimension())
                .put(samplePosition.x()).put(samplePosition.y()).put(samplePosition.z())
                .put(biomeId)
                .finish();
    }
}
