/*
 * Models a graph node whose id is a hash of its position (dimension and x, y, z), its source
 * reference and snapshot, and its class. create computes the id, and the compact constructor
 * recomputes and compares it, so a node never carries an id that disagrees with its fields.
 */
package com.ixnovik.roadnetwork.model;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * A node of the road graph: a position with the reference and snapshot of what put it there and
 * the road class it serves. The id is the SHA-256 (64 lowercase hex digits) of all of these.
 */
public record RoadNode(String id, RoadPosition position, String sourceReference, String sourceSnapshot,
                       RoadClass roadClass) {
    public RoadNode {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(sourceReference, "sourceReference");
        Objects.requireNonNull(sourceSnapshot, "sourceSnapshot");
        Objects.requireNonNull(roadClass, "roadClass");
        // Rejects a null id or one computed from other fields; two nodes with equal fields always
        // get the same id.
        if (!idOf(position, sourceReference, sourceSnapshot, roadClass).equals(id)) {
            throw new IllegalArgumentException("ROAD_NODE_ID_MISMATCH");
        }
    }

    public static RoadNode create(RoadPosition position, String sourceReference, String sourceSnapshot,
                                  RoadClass roadClass) {
        return new RoadNode(idOf(position, sourceReference, sourceSnapshot, roadClass), position, sourceReference,
                sourceSnapshot, roadClass);
    }

    public String dimension() {
        return position.dimension();
    }

    private static String idOf(RoadPosition position, String sourceReference, String sourceSnapshot,
                               RoadClass roadClass) {
        Objects.requireNonNull(position, "position");
        // The class goes in by enum name, so renaming a RoadClass constant changes every node id,
        // while reordering the constants does not.
        return new CanonicalSha256("dtc-road-network:road-node:v1")
                .put(position.dimension()).put(position.x()).put(position.y()).put(position.z())
                .put(Objects.requireNonNull(sourceReference, "sourceReference"))
                .put(Objects.requireNonNull(sourceSnapshot, "sourceSnapshot"))
                .put(Objects.requireNonNull(roadClass, "roadClass").name())
                .finish();
    }
}
