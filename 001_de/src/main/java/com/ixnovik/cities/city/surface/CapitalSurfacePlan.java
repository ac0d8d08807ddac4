/*
 * Validated record of a capital surface plan: an identity of world seed and three SHA-256 roots, a
 * surface policy id and root, and the road connections keyed by placement id. Each digest must be
 * exactly 64 lowercase hex characters. The connections are copied into a map sorted by key, and
 * each entry must be keyed by its own plan's placement id.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The legacy capital surface plan: the roots it was planned under, the surface policy it follows
 * and the road connection of each building, keyed and ordered by placement id.
 */
public record CapitalSurfacePlan(Identity identity, SurfacePolicyIdentity policy,
                                 Map<String, BuildingRoadConnectionPlanner.ConnectionPlan> connections) {
    /**
     * Lowercase only: a digest written in uppercase hex is rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /** World seed and the capital layout, catalog and native asset roots. */
    public record Identity(long worldSeed, String layoutRootSha256, String catalogRootSha256,
                           String nativeAssetRootSha256) {
        /**
         * The seed may be any long; only the three roots are checked.
         */
        public Identity {
            requireSha256(layoutRootSha256, "layout root");
            requireSha256(catalogRootSha256, "catalog root");
            requireSha256(nativeAssetRootSha256, "native asset root");
        }
    }

    /** The surface policy by id and root. */
    public record SurfacePolicyIdentity(String id, String rootSha256) {
        public SurfacePolicyIdentity {
            Objects.requireNonNull(id, "surface policy id");
            requireSha256(rootSha256, "surface policy root");
        }
    }

    public CapitalSurfacePlan {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(policy, "policy");
        // A TreeMap gives placement ids their natural String order whatever order the input map
        // had; a null connections map or null key fails with NullPointerException.
        TreeMap<String, BuildingRoadConnectionPlanner.ConnectionPlan> sorted = new TreeMap<>();
        connections.forEach((placementId, connection) -> {
            // Rejects an entry whose key differs from the plan's own placementId, so lookups by
            // key always find the matching plan.
            if (!placementId.equals(connection.placementId())) {
                throw new IllegalArgumentException("Surface connection is keyed by another placement: " + placementId);
            }
            sorted.put(placementId, connection);
        });
        // An unmodifiable view of the private sorted copy, so neither the caller's map nor a
        // reader can change the stored connections.
        connections = Collections.unmodifiableMap(sorted);
    }

    /** The value when it is 64 lowercase hex characters; otherwise an error naming the label. */
    public static String requireSha256(String value, String label) {
        // A null value fails with IllegalArgumentException, not NullPointerException, and
        // matches() requires the whole string to fit, so 63 or 65 characters fail.
        if (value == null || !SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException(label + " is not a lowercase SHA-256 digest");
        }
        return value;
    }
}
