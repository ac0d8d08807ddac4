/*
 * Joins a profile snapshot and a template snapshot under one reload revision. The SHA-256 root
 * covers the revision and both snapshot roots, so the same snapshots from different revisions
 * still hash differently. The constructor recomputes the root, and of() fills in the matching one.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Profile and template snapshots of the same reload revision. */
public record VerifiedStructureResourceSnapshotPair(long reloadRevision, VerifiedStructureProfileSnapshot profiles,
                                                    VerifiedReusableStructureTemplateSnapshot reusableTemplates,
                                                    String rootSha256) {
    public VerifiedStructureResourceSnapshotPair {
        Objects.requireNonNull(profiles, "profiles");
        Objects.requireNonNull(reusableTemplates, "reusableTemplates");
        // Revision 0 is the never-loaded state, so a pair must come from revision 1 or later; a
        // null or wrong root fails the equals test and throws.
        if (reloadRevision < 1 || !root(reloadRevision, profiles, reusableTemplates).equals(rootSha256)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_RESOURCE_SNAPSHOT_PAIR");
        }
    }

    static VerifiedStructureResourceSnapshotPair of(long reloadRevision, VerifiedStructureProfileSnapshot profiles,
                                                    VerifiedReusableStructureTemplateSnapshot templates) {
        return new VerifiedStructureResourceSnapshotPair(reloadRevision, profiles, templates,
                root(reloadRevision, profiles, templates));
    }

    private static String root(long revision, VerifiedStructureProfileSnapshot profiles,
                               VerifiedReusableStructureTemplateSnapshot templates) {
        return new CanonicalSha256("dtc-road-network:structure-resource-snapshot-pair:v1")
                .put(revision).put(profiles.rootSha256()).put(templates.rootSha256())
                .finish();
    }
}
