/*
 * Records one tunnel portal's forefield and hashes all its fields. The constructor refuses a null
 * dimension or portal, a malformed manifest root, and any outward direction that is not exactly
 * one step along x or z.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * The ground in front of one tunnel portal: the structure manifest and station it belongs to, the
 * portal's centre block and the unit vector pointing out of the tunnel along the road.
 */
public record TunnelPortalForefield(String dimension, String manifestRootSha256, int station, Portal portal,
        int outwardX, int outwardZ) {
    public TunnelPortalForefield {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(portal, "portal");
        if (!CanonicalSha256.isSha256(manifestRootSha256)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_MANIFEST_ROOT");
        }
        // Outward is one of the four horizontal unit vectors.
        if (Math.abs(outwardX) + Math.abs(outwardZ) != 1) {
            throw new IllegalArgumentException("INVALID_PORTAL_OUTWARD_DIRECTION");
        }
    }

    /**
     * Feeds the portal's three coordinates in one by one rather than the nested record, so the
     * root rests only on these numbers.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:tunnel-portal-forefield:v1")
                .put(dimension).put(manifestRootSha256).put(station)
                .put(portal.x()).put(portal.y()).put(portal.z()).put(outwardX).put(outwardZ)
                .finish();
    }

    /** The portal's centre block at road level. */
    public record Portal(int x, int y, int z) {
    }
}
