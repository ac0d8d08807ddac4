/*
 * Bundles the classifier's inputs into one validated record, built from a structure connection
 * profile by from. The override is an Optional and never null, and Cluster guarantees at least one
 * member.
 */
package com.ixnovik.roadnetwork.classification;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureRole;

import java.util.Objects;
import java.util.Optional;

/** The fixed facts the road classifier decides on. */
public record ClassificationFacts(Optional<RoadClass> explicitOverride, StructureRole role, Footprint footprint,
                                  Cluster cluster, StructureConnectionProfile.Vehicle vehicle,
                                  StructureConnectionProfile.Terrain terrain, int entranceWidth) {
    /** How many structures of one group share the connection. */
    public record Cluster(int memberCount) {
        /**
         * A lone structure still counts as a cluster of one, so zero or negative counts are
         * rejected.
         */
        public Cluster {
            if (memberCount < 1) {
                throw new IllegalArgumentException("cluster without members");
            }
        }
    }

    public ClassificationFacts {
        Objects.requireNonNull(explicitOverride, "explicitOverride");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(footprint, "footprint");
        Objects.requireNonNull(cluster, "cluster");
        Objects.requireNonNull(vehicle, "vehicle");
        Objects.requireNonNull(terrain, "terrain");
        // A width of zero is allowed. Only negative widths are rejected.
        if (entranceWidth < 0) {
            throw new IllegalArgumentException("negative entrance width");
        }
    }

    /**
     * A profile that reports fewer than one cluster member fails here, in Cluster's check, before
     * the facts are built.
     */
    public static ClassificationFacts from(StructureConnectionProfile profile) {
        Objects.requireNonNull(profile, "profile");
        return new ClassificationFacts(profile.explicitRoadClass(), profile.role(), profile.footprint(),
                new Cluster(profile.clusterMembers()), profile.vehicle(), profile.terrain(),
                profile.entranceWidth());
    }
}
