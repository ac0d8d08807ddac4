/*
 * Holds the tunnel portal forefields of a structure plan after verify has sorted them, refused
 * repeated keys and recomputed their root. Construction goes only through verify, so every
 * instance has passed both checks. rootOf is the single hashing routine, used by verify and open
 * to callers that build their own list. It expects its input already in ORDER, because the hash
 * depends on sequence. Lookups scan the stored list linearly.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The physical structure plan of a road plan, decoded and checked against its root: the tunnel
 * portal forefields, looked up by dimension, structure manifest and station.
 */
public final class DecodedPhysicalStructurePlanIndex {
    /**
     * Orders by dimension, then manifest root, then station, and doubles as the uniqueness key:
     * two forefields with equal keys but different portals or directions count as duplicates.
     */
    private static final Comparator<TunnelPortalForefield> ORDER = Comparator
            .comparing(TunnelPortalForefield::dimension)
            .thenComparing(TunnelPortalForefield::manifestRootSha256)
            .thenComparingInt(TunnelPortalForefield::station);

    private final List<TunnelPortalForefield> forefields;
    private final String rootSha256;

    private DecodedPhysicalStructurePlanIndex(List<TunnelPortalForefield> forefields, String rootSha256) {
        this.forefields = forefields;
        this.rootSha256 = rootSha256;
    }

    /** Accepts the forefields when each (dimension, manifest, station) appears once and they hash to the root. */
    public static DecodedPhysicalStructurePlanIndex verify(List<TunnelPortalForefield> forefields,
            String expectedRootSha256) {
        // Copies before sorting so the caller's list keeps its given order; a null list fails here
        // under the name forefields.
        List<TunnelPortalForefield> ordered = new ArrayList<>(Objects.requireNonNull(forefields, "forefields"));
        ordered.sort(ORDER);
        // After sorting, equal keys sit next to each other, so comparing neighbours finds every
        // duplicate; with two forefields keyed (overworld, A, 3), the comparison at i = 1 returns
        // 0 and throws.
        for (int i = 1; i < ordered.size(); i++) {
            if (ORDER.compare(ordered.get(i - 1), ordered.get(i)) == 0) {
                throw new IllegalArgumentException("DUPLICATE_TUNNEL_PORTAL_FOREFIELD");
            }
        }
        // The root is computed over the sorted copy, so the caller's input order does not change
        // it.
        String root = rootOf(ordered);
        if (!root.equals(expectedRootSha256)) {
            throw new IllegalArgumentException("PHYSICAL_STRUCTURE_PLAN_ROOT_MISMATCH");
        }
        // Stores an unmodifiable copy, which lets forefields() hand out the list directly.
        return new DecodedPhysicalStructurePlanIndex(List.copyOf(ordered), root);
    }

    /** Root over forefields in (dimension, manifest, station) order. */
    public static String rootOf(List<TunnelPortalForefield> ordered) {
        // Hashes the count before the per-forefield roots; with no forefields, only the domain tag
        // and a zero count go in.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:physical-structure-plan-index:v1")
                .put(ordered.size());
        for (TunnelPortalForefield forefield : ordered) {
            root.put(forefield.rootSha256());
        }
        return root.finish();
    }

    /**
     * Returns the first match by linear scan; since verify refuses repeated keys, at most one
     * forefield can match.
     */
    public Optional<TunnelPortalForefield> portalForefield(String dimension, String manifestRootSha256, int station) {
        for (TunnelPortalForefield forefield : forefields) {
            if (forefield.dimension().equals(dimension) && forefield.manifestRootSha256().equals(manifestRootSha256)
                    && forefield.station() == station) {
                return Optional.of(forefield);
            }
        }
        return Optional.empty();
    }

    public List<TunnelPortalForefield> forefields() {
        return forefields;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
