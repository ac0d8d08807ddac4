/*
 * Models an undirected road edge whose id is a hash of its own fields, so an edge can only exist
 * with the id its content gives. create orders the two node ids and computes the id. The compact
 * constructor recomputes the id and rejects any mismatch, so a record built by hand or read back
 * with altered fields fails. otherNode walks from one end to the other.
 */
package com.ixnovik.roadnetwork.model;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * An undirected road between two nodes of one dimension. The node ids are kept in sorted order,
 * so both directions give the same edge and id. {@code usefulLoop} marks an edge that closes a
 * loop on purpose. The id is the SHA-256 (64 lowercase hex digits) of all fields.
 */
public record RoadEdge(String id, String dimension, String firstNodeId, String secondNodeId, RoadClass roadClass,
                       long lengthBlocks, boolean usefulLoop) {
    public RoadEdge {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(firstNodeId, "firstNodeId");
        Objects.requireNonNull(secondNodeId, "secondNodeId");
        Objects.requireNonNull(roadClass, "roadClass");
        // Requires first strictly below second, so a reversed pair or a self-loop with the same
        // node twice is rejected here.
        if (firstNodeId.compareTo(secondNodeId) >= 0) {
            throw new IllegalArgumentException("ROAD_EDGE_NODES_NOT_CANONICAL");
        }
        if (lengthBlocks < 1L) {
            throw new IllegalArgumentException("ROAD_EDGE_LENGTH");
        }
        // A null or stale id also fails here, because the recomputed hash never equals it.
        if (!idOf(dimension, firstNodeId, secondNodeId, roadClass, lengthBlocks, usefulLoop).equals(id)) {
            throw new IllegalArgumentException("ROAD_EDGE_ID_MISMATCH");
        }
    }

    public static RoadEdge create(String dimension, String nodeA, String nodeB, RoadClass roadClass,
                                  long lengthBlocks, boolean usefulLoop) {
        Objects.requireNonNull(nodeA, "nodeA");
        Objects.requireNonNull(nodeB, "nodeB");
        // For nodeA "n2" and nodeB "n1", first is "n1" and second is "n2". Equal ids give first
        // equal to second, and the constructor then throws NOT_CANONICAL.
        String first = nodeA.compareTo(nodeB) <= 0 ? nodeA : nodeB;
        String second = first.equals(nodeA) ? nodeB : nodeA;
        return new RoadEdge(idOf(dimension, first, second, roadClass, lengthBlocks, usefulLoop), dimension, first,
                second, roadClass, lengthBlocks, usefulLoop);
    }

    /** The node at the other end from {@code nodeId}; throws if the edge does not touch it. */
    public String otherNode(String nodeId) {
        if (firstNodeId.equals(nodeId)) {
            return secondNodeId;
        }
        if (secondNodeId.equals(nodeId)) {
            return firstNodeId;
        }
        throw new IllegalArgumentException("ROAD_EDGE_DOES_NOT_TOUCH_NODE");
    }

    /**
     * Hashes the dimension, both ends, the class name, the length and the flag in a fixed order;
     * changing that order changes every edge id.
     */
    private static String idOf(String dimension, String first, String second, RoadClass roadClass, long length,
                               boolean usefulLoop) {
        return new CanonicalSha256("dtc-road-network:road-edge:v1")
                .put(Objects.requireNonNull(dimension, "dimension")).put(first).put(second)
                .put(Objects.requireNonNull(roadClass, "roadClass").name()).put(length).put(usefulLoop)
                .finish();
    }
}
