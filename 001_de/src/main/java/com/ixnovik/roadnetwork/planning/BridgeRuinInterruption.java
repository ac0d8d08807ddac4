/*
 * Describes a severed bridge as two road approaches facing each other across a bounded gap, and
 * converts that description to a compact text payload and back. The compact constructor checks
 * every component, so any instance, including one built by decode, already meets the digest and
 * gap rules. payload writes a fixed binary layout, and decode reads it in the same order and only
 * accepts text that re-encodes to itself, so each ruin has exactly one valid payload. rootSha256
 * hashes that payload, endNodes stamps it on two MAIN nodes, and assessGraph checks that a graph
 * holds those two approaches and nothing else.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port201.J17Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Bounded gap left between two severed bridge approaches.
 *
 * <p>The original source edge, candidate, gateway and anchor nodes are committed as digests, and
 * the two stop positions with their cardinal end directions are encoded into a canonical payload
 * that is carried by both end nodes.</p>
 */
public record BridgeRuinInterruption(
        String sourceEdgeId,
        String sourceCandidateId,
        List<String> originalGatewayNodeIds,
        List<String> originalAnchorIds,
        List<RoadPosition> stopPositions,
        List<EndDirection> outwardDirections,
        int fragmentLengthBlocks) {

    /** Cardinal unit direction at each ruin end. */
    public record EndDirection(int x, int z) {
        public EndDirection {
            // The absolute components must sum to exactly 1, so only (1,0), (-1,0), (0,1) and
            // (0,-1) pass; the long casts keep the sum from overflowing.
            if (Math.abs((long) x) + Math.abs((long) z) != 1L) {
                throw new IllegalArgumentException("RUIN_END_DIRECTION_NOT_CARDINAL");
            }
        }
    }

    /**
     * Source reference prefix shared by both end nodes; assessGraph uses it to pick ruin ends out
     * of a graph.
     */
    public static final String SOURCE_PREFIX = "b7_roads:bridge_ruin_end/";
    private static final String PAYLOAD_PREFIX = "bridge-ruin-v1:";
    /**
     * Written first in every payload and compared first by decode, where a mismatch is reported as
     * RUIN_PAYLOAD_VERSION.
     */
    private static final int MAGIC = 0x4252_4931;
    public static final int MAX_GAP_BLOCKS = 512;
    public static final int MAX_FRAGMENT_BLOCKS = 4;

    public BridgeRuinInterruption {
        // digest only checks for 64 lowercase hex digits and returns the value unchanged; payload
        // relies on this to parse each id into exactly 32 bytes.
        sourceEdgeId = digest(sourceEdgeId);
        sourceCandidateId = digest(sourceCandidateId);
        // The copies make the record's lists unmodifiable, and List.copyOf also rejects null
        // elements.
        originalGatewayNodeIds = List.copyOf(originalGatewayNodeIds);
        originalAnchorIds = List.copyOf(originalAnchorIds);
        stopPositions = List.copyOf(stopPositions);
        outwardDirections = List.copyOf(outwardDirections);
        // Each list holds one entry per side, and the fragment length of 1 to 4 fits the single
        // byte that payload writes for it.
        if (originalGatewayNodeIds.size() != 2 || originalAnchorIds.size() != 2
                || stopPositions.size() != 2 || outwardDirections.size() != 2
                || fragmentLengthBlocks < 1 || fragmentLengthBlocks > MAX_FRAGMENT_BLOCKS) {
            throw new IllegalArgumentException("INVALID_BRIDGE_RUIN_CARDINALITY");
        }
        Set<String> allOriginalNodes = new HashSet<>();
        originalGatewayNodeIds.forEach(id -> allOriginalNodes.add(digest(id)));
        originalAnchorIds.forEach(id -> allOriginalNodes.add(digest(id)));
        // Gateways and anchors must be four different ids; any repeat shrinks the set below four.
        if (allOriginalNodes.size() != 4) {
            throw new IllegalArgumentException("RUIN_ORIGINAL_NODES_NOT_DISTINCT");
        }
        RoadPosition first = stopPositions.get(0);
        RoadPosition second = J17Lists.last(stopPositions);
        if (!first.dimension().equals(second.dimension())) {
            throw new IllegalArgumentException("RUIN_CROSSES_DIMENSIONS");
        }
        // Long arithmetic keeps coordinate differences near the int limits from overflowing.
        long joinedDx = (long) second.x() - first.x();
        long joinedDz = (long) second.z() - first.z();
        long exactDistance = Math.abs(joinedDx) + Math.abs(joinedDz);
        // The gap must be 16 to 512 blocks by Manhattan distance, differ in height by at most 32,
        // and each end direction must point toward the other stop. Example: first at x=0 facing
        // (1,0), second at x=20 facing (-1,0): distance 20, dot products 20 > 0 and -20 < 0, so it
        // passes.
        if (exactDistance < 16L || exactDistance > MAX_GAP_BLOCKS
                || Math.abs((long) first.y() - second.y()) > 32L
                || joinedDx * outwardDirections.get(0).x()
                + joinedDz * outwardDirections.get(0).z() <= 0L
                || joinedDx * J17Lists.last(outwardDirections).x()
                + joinedDz * J17Lists.last(outwardDirections).z() >= 0L) {
            throw new IllegalArgumentException("INVALID_BOUNDED_RUIN_GAP");
        }
        // The committed source edge id must equal the id of a MAIN, non-loop edge of length 1
        // built between the two anchors, tying the digest to this crossing.
        String sourceEdge = RoadEdge.create(first.dimension(), originalAnchorIds.get(0),
                J17Lists.last(originalAnchorIds), RoadClass.MAIN, 1L, false).id();
        if (!sourceEdgeId.equals(sourceEdge)) {
            throw new IllegalArgumentException("RUIN_SOURCE_EDGE_NOT_ORIGINAL_CROSSING");
        }
    }

    /**
     * Layout: marker int, six 32-byte ids, dimension as writeUTF, then x, y, z ints and two
     * direction bytes for each stop, then one fragment byte.
     */
    public String payload() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            for (String part : List.of(sourceEdgeId, sourceCandidateId,
                    originalGatewayNodeIds.get(0), J17Lists.last(originalGatewayNodeIds),
                    originalAnchorIds.get(0), J17Lists.last(originalAnchorIds))) {
                out.write(HexFormat.of().parseHex(part));
            }
            // Only the first stop's dimension is written, because the constructor already rejected
            // stops in different dimensions.
            out.writeUTF(stopPositions.get(0).dimension());
            for (int index = 0; index < 2; ++index) {
                RoadPosition stop = stopPositions.get(index);
                out.writeInt(stop.x());
                out.writeInt(stop.y());
                out.writeInt(stop.z());
                // Components are -1, 0 or 1, so a signed byte holds them and decode's readByte
                // restores the sign.
                out.writeByte(outwardDirections.get(index).x());
                out.writeByte(outwardDirections.get(index).z());
            }
            out.writeByte(fragmentLengthBlocks);
            out.flush();
            String payload = PAYLOAD_PREFIX + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(bytes.toByteArray());
            // The fixed part is 227 bytes plus the encoded dimension; with the 15-character prefix
            // the limit leaves 497 Base64 characters, or 372 bytes, so the dimension may take up
            // to 145 encoded bytes.
            if (payload.length() > 512) {
                throw new IllegalArgumentException("RUIN_PAYLOAD_TOO_LARGE");
            }
            return payload;
        } catch (IOException exception) {
            // A ByteArrayOutputStream does not raise IOException, so reaching here would be a
            // programming error.
            throw new AssertionError(exception);
        }
    }

    public static BridgeRuinInterruption decode(String payload) {
        Objects.requireNonNull(payload, "payload");
        // The length is checked before decoding, so oversized text is rejected without being
        // decoded.
        if (!payload.startsWith(PAYLOAD_PREFIX)
                || payload.length() > 512) {
            throw new IllegalArgumentException("INVALID_RUIN_PAYLOAD");
        }
        // Malformed Base64 makes the decoder throw IllegalArgumentException directly.
        byte[] bytes = Base64.getUrlDecoder().decode(payload.substring(PAYLOAD_PREFIX.length()));
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("RUIN_PAYLOAD_VERSION");
            String sourceEdge = readDigest(in);
            String sourceCandidate = readDigest(in);
            // Fields are read strictly in payload's write order; List.of evaluates its arguments
            // left to right.
            List<String> originGateways = List.of(readDigest(in), readDigest(in));
            List<String> originAnchors = List.of(readDigest(in), readDigest(in));
            String dimension = in.readUTF();
            RoadPosition first = new RoadPosition(dimension, in.readInt(), in.readInt(), in.readInt());
            EndDirection firstDirection = new EndDirection(in.readByte(), in.readByte());
            RoadPosition second = new RoadPosition(dimension, in.readInt(), in.readInt(), in.readInt());
            EndDirection secondDirection = new EndDirection(in.readByte(), in.readByte());
            // The constructor re-runs every geometric and digest check, and an invalid direction
            // byte has already failed in EndDirection.
            BridgeRuinInterruption interruption = new BridgeRuinInterruption(sourceEdge,
                    sourceCandidate, originGateways, originAnchors, List.of(first, second),
                    List.of(firstDirection, secondDirection), in.readUnsignedByte());
            // Trailing bytes or any text that does not re-encode identically are rejected, so each
            // ruin has one accepted payload.
            if (in.read() != -1 || !interruption.payload().equals(payload)) {
                throw new IllegalArgumentException("NON_CANONICAL_RUIN_PAYLOAD");
            }
            return interruption;
        } catch (IOException exception) {
            // Short reads surface as EOFException from readInt or readUTF, or as the IOException
            // raised by readDigest.
            throw new IllegalArgumentException("TRUNCATED_RUIN_PAYLOAD", exception);
        }
    }

    /**
     * Fixed label that separates this hash from others built with CanonicalSha256.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:bridge-ruin-interruption:v1")
                .put(payload()).finish();
    }

    /**
     * Both nodes carry the same payload as snapshot and differ only by the /first or /second
     * suffix after the hash root.
     */
    public List<RoadNode> endNodes() {
        String root = rootSha256();
        String payloadText = payload();
        return List.of(RoadNode.create(stopPositions.get(0), SOURCE_PREFIX + root + "/first",
                payloadText, RoadClass.MAIN),
                RoadNode.create(J17Lists.last(stopPositions),
                        SOURCE_PREFIX + root + "/second", payloadText, RoadClass.MAIN));
    }

    public static Optional<BridgeRuinInterruption> assessGraph(SparseRoadGraph graph) {
        Objects.requireNonNull(graph, "graph");
        // Ruin ends are found only by their source reference prefix; a graph without any is not a
        // ruin and yields empty.
        List<RoadNode> ends = graph.nodes().stream()
                .filter(node -> node.sourceReference().startsWith(SOURCE_PREFIX)).toList();
        if (ends.isEmpty()) return Optional.empty();
        // A ruin graph has exactly two ends plus a gateway and an anchor per side, joined by four
        // edges.
        if (ends.size() != 2 || graph.nodes().size() != 6 || graph.edges().size() != 4) {
            throw new IllegalArgumentException("INVALID_RUIN_GRAPH_CARDINALITY");
        }
        // Decoding from one end suffices because the next check requires both ends to equal the
        // nodes rebuilt from that payload.
        BridgeRuinInterruption interruption = decode(ends.get(0).sourceSnapshot());
        List<RoadNode> expectedEnds = interruption.endNodes();
        if (!Set.copyOf(ends).equals(Set.copyOf(expectedEnds))) {
            throw new IllegalArgumentException("RUIN_END_NODES_DO_NOT_BIND_SAME_PAYLOAD");
        }
        Set<String> originalIds = new HashSet<>();
        Set<String> expectedEdges = new HashSet<>();
        for (int index = 0; index < 2; ++index) {
            RoadNode gateway = graph.node(interruption.originalGatewayNodeIds().get(index));
            RoadNode anchor = graph.node(interruption.originalAnchorIds().get(index));
            RoadNode end = expectedEnds.get(index);
            // Each side must be a chain gateway, anchor, end: gateway and end with one edge,
            // anchor with two, all MAIN.
            if (gateway == null || anchor == null
                    || gateway.roadClass() != RoadClass.MAIN
                    || anchor.roadClass() != RoadClass.MAIN
                    || graph.degree(gateway.id()) != 1 || graph.degree(anchor.id()) != 2
                    || graph.degree(end.id()) != 1) {
                throw new IllegalArgumentException("RUIN_APPROACH_ENDPOINTS_MISMATCH");
            }
            originalIds.add(gateway.id());
            originalIds.add(anchor.id());
            originalIds.add(end.id());
            // Expected edge ids are rebuilt with the same arguments the constructor uses for the
            // source edge check.
            expectedEdges.add(RoadEdge.create(end.dimension(), gateway.id(), anchor.id(),
                    RoadClass.MAIN, 1L, false).id());
            expectedEdges.add(RoadEdge.create(end.dimension(), anchor.id(), end.id(),
                    RoadClass.MAIN, 1L, false).id());
        }
        // The six nodes and four edges must match exactly, and the graph must not be connected
        // within its dimension, so the gap truly separates the two approaches.
        if (originalIds.size() != 6 || graph.isConnectedWithinEachDimension()
                || !graph.nodes().stream().map(RoadNode::id).collect(Collectors.toSet())
                .equals(originalIds)
                || !graph.edges().stream().map(RoadEdge::id).collect(Collectors.toSet())
                .equals(expectedEdges)) {
            throw new IllegalArgumentException("RUIN_GRAPH_MUST_BE_EXACTLY_TWO_APPROACHES");
        }
        for (RoadEdge edge : graph.edges()) {
            RoadPosition from = graph.node(edge.firstNodeId()).position();
            RoadPosition to = graph.node(edge.secondNodeId()).position();
            long length = Math.abs((long) from.x() - to.x())
                    + Math.abs((long) from.z() - to.z());
            // Every edge must be MAIN, not a useful loop, in the stops' dimension, with nonzero
            // horizontal extent and a declared length no shorter than its Manhattan length.
            if (edge.roadClass() != RoadClass.MAIN || edge.usefulLoop()
                    || !from.dimension().equals(interruption.stopPositions().get(0).dimension())
                    || edge.lengthBlocks() < length || length == 0L) {
                throw new IllegalArgumentException("INVALID_RUIN_APPROACH_EDGE");
            }
        }
        return Optional.of(interruption);
    }

    private static String readDigest(DataInputStream in) throws IOException {
        // readNBytes returns fewer bytes at end of input; the IOException thrown here becomes
        // TRUNCATED_RUIN_PAYLOAD in decode.
        byte[] bytes = in.readNBytes(32);
        if (bytes.length != 32) {
            throw new IOException("TRUNCATED_RUIN_DIGEST");
        }
        return HexFormat.of().formatHex(bytes);
    }

    private static String digest(String value) {
        // 64 lowercase hex digits match the 32 bytes written by payload and read back by
        // readDigest.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("INVALID_RUIN_DIGEST");
        }
        return value;
    }
}
