/*
 * Builds a checked, read-only road graph. The constructor sorts nodes and edges by id and rejects
 * duplicates, edges whose ends are missing, and edges whose ends lie in another dimension. It then
 * indexes every edge under both of its ends. Afterwards edgesAt and degree read that index, node
 * looks up by id, and isConnectedWithinEachDimension runs a breadth-first search per dimension
 * over the index.
 */
package com.ixnovik.roadnetwork.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable road graph: nodes by id and undirected edges between nodes of the same dimension.
 * Nodes and edges are kept sorted by id.
 */
public final class SparseRoadGraph {
    private final Map<String, RoadNode> nodes;
    private final List<RoadEdge> edges;
    /**
     * Edges touching each node id, in edge-id order; a node without edges has no entry.
     */
    private final Map<String, List<RoadEdge>> edgesAt;

    public SparseRoadGraph(List<RoadNode> nodeList, List<RoadEdge> edgeList) {
        List<RoadNode> sortedNodes = new ArrayList<>(nodeList);
        sortedNodes.sort(Comparator.comparing(RoadNode::id));
        // Insertion order follows the sorted list, so nodes() returns nodes in id order.
        Map<String, RoadNode> byId = new LinkedHashMap<>();
        for (RoadNode node : sortedNodes) {
            if (byId.putIfAbsent(node.id(), node) != null) {
                throw new IllegalArgumentException("DUPLICATE_ROAD_NODE " + node.id());
            }
        }
        List<RoadEdge> sortedEdges = new ArrayList<>(edgeList);
        sortedEdges.sort(Comparator.comparing(RoadEdge::id));
        Set<String> edgeIds = new HashSet<>();
        Map<String, List<RoadEdge>> at = new HashMap<>();
        for (RoadEdge edge : sortedEdges) {
            // Catches duplicate edge ids; since ids hash all fields, this means the same edge
            // given twice.
            if (!edgeIds.add(edge.id())) {
                throw new IllegalArgumentException("DUPLICATE_ROAD_EDGE " + edge.id());
            }
            RoadNode first = byId.get(edge.firstNodeId());
            RoadNode second = byId.get(edge.secondNodeId());
            if (first == null || second == null) {
                throw new IllegalArgumentException("ROAD_EDGE_WITHOUT_NODE " + edge.id());
            }
            // Both ends must lie in the edge's own dimension, so a later traversal never leaves a
            // dimension.
            if (!first.dimension().equals(edge.dimension()) || !second.dimension().equals(edge.dimension())) {
                throw new IllegalArgumentException("ROAD_EDGE_CROSSES_DIMENSION " + edge.id());
            }
            // Adding from the id-sorted list keeps each node's list in edge-id order.
            at.computeIfAbsent(edge.firstNodeId(), k -> new ArrayList<>()).add(edge);
            at.computeIfAbsent(edge.secondNodeId(), k -> new ArrayList<>()).add(edge);
        }
        this.nodes = byId;
        this.edges = List.copyOf(sortedEdges);
        Map<String, List<RoadEdge>> frozen = new HashMap<>();
        at.forEach((id, list) -> frozen.put(id, List.copyOf(list)));
        this.edgesAt = frozen;
    }

    public List<RoadNode> nodes() {
        // Returns a fresh copy on every call, in id order.
        return List.copyOf(nodes.values());
    }

    public List<RoadEdge> edges() {
        return edges;
    }

    /** The node with this id, or null. */
    public RoadNode node(String id) {
        return nodes.get(id);
    }

    public List<RoadEdge> edgesAt(String nodeId) {
        // An unknown id or a node without edges gives an empty list and degree 0.
        return edgesAt.getOrDefault(nodeId, List.of());
    }

    public int degree(String nodeId) {
        return edgesAt(nodeId).size();
    }

    /** Whether, in every dimension, each node reaches every other node of that dimension. */
    public boolean isConnectedWithinEachDimension() {
        // An empty graph has no dimensions and counts as connected.
        Map<String, List<String>> byDimension = new HashMap<>();
        for (RoadNode node : nodes.values()) {
            byDimension.computeIfAbsent(node.dimension(), k -> new ArrayList<>()).add(node.id());
        }
        for (List<String> ids : byDimension.values()) {
            Set<String> seen = new HashSet<>();
            Deque<String> queue = new ArrayDeque<>();
            // Every dimension list holds at least one id, so get(0) always exists. With ids
            // A<B<C<D, edges A–B and B–C, and D isolated, the search from A sees three of four ids
            // and returns false.
            queue.add(ids.get(0));
            seen.add(ids.get(0));
            while (!queue.isEmpty()) {
                String current = queue.poll();
                for (RoadEdge edge : edgesAt(current)) {
                    String other = edge.firstNodeId().equals(current) ? edge.secondNodeId() : edge.firstNodeId();
                    if (seen.add(other)) {
                        queue.add(other);
                    }
                }
            }
            if (seen.size() != ids.size()) {
                return false;
            }
        }
        return true;
    }
}
