/*
 * Describes one construction section and round-trips it through a compact payload. The compact
 * constructor validates and copies every field. rootSha256 hashes the fields into the section
 * identity, payload packs them into a prefixed, unpadded URL-safe Base64 string, and endNodes
 * builds one MAIN node per end that carries that payload as its source snapshot. decode reverses
 * payload and accepts only strings that re-encode identically. assessGraph decodes every marked
 * node to rebuild the sections a graph holds, and checks that their end nodes are present,
 * attached and all accounted for.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One section of a road still under construction, cut from a planned crossing between two city
 * gateways. The original gateway and anchor nodes, the stub lengths, the source edge and the full
 * topology are committed as digests; the section's end positions, their cardinal outward
 * directions and what bounds each end are encoded into a canonical payload carried by every end
 * node ({@link #endNodes()}).
 */
public record ConstructionSectionDescriptor(
        String sourceEdgeId,
        String fullTopologyRootSha256,
        int sectionOrdinal,
        List<String> originalGatewayNodeIds,
        List<String> originalAnchorIds,
        List<Integer> originalStubLengths,
        List<RoadPosition> endPositions,
        List<EndDirection> outwardDirections,
        List<BoundaryReason> boundaryReasons) {

    /** Cardinal unit direction pointing out of the section at an end. */
    public record EndDirection(int x, int z) {
        public EndDirection {
            // Widening to long avoids Math.abs overflow on Integer.MIN_VALUE. Only (1,0), (-1,0),
            // (0,1) and (0,-1) pass, so (0,0) or (1,1) is rejected.
            if (Math.abs((long) x) + Math.abs((long) z) != 1L) {
                throw new IllegalArgumentException("CONSTRUCTION_END_DIRECTION_NOT_CARDINAL");
            }
        }
    }

    /** What an end of the section meets: a city gateway, or the open construction front. */
    public enum BoundaryReason {
        GATEWAY_ATTACHMENT,
        CONSTRUCTION_FRONT
    }

    public static final String SOURCE_PREFIX = "b7_roads:construction_section/";
    /**
     * End nodes use this prefix plus the root and the end index as their source reference, and
     * assessGraph finds them by it.
     */
    public static final String END_PREFIX = "b7_roads:construction_section_end/";
    private static final String PAYLOAD_PREFIX = "construction-section-v1:";
    /**
     * First int of every payload; decode rejects any other value.
     */
    private static final int MAGIC = 0x4353_4431;
    /**
     * Both limits fit in one unsigned payload byte, which is how the stubs and the ordinal are
     * written.
     */
    public static final int MAX_STUB_BLOCKS = 64;
    public static final int MAX_SECTIONS = 64;
    /**
     * Cap on the whole payload string, prefix included, enforced on both encode and decode.
     */
    private static final int MAX_PAYLOAD = 1024;

    public ConstructionSectionDescriptor {
        // digest only validates: each id must be exactly 64 lowercase hex characters, or
        // construction fails.
        sourceEdgeId = digest(sourceEdgeId);
        fullTopologyRootSha256 = digest(fullTopologyRootSha256);
        // List.copyOf makes the lists unmodifiable and throws on null lists or null elements.
        originalGatewayNodeIds = List.copyOf(originalGatewayNodeIds);
        originalAnchorIds = List.copyOf(originalAnchorIds);
        originalStubLengths = List.copyOf(originalStubLengths);
        endPositions = List.copyOf(endPositions);
        outwardDirections = List.copyOf(outwardDirections);
        boundaryReasons = List.copyOf(boundaryReasons);
        // Requires exactly two gateways, two anchors and two stub lengths, one or two ends with
        // one direction and one boundary reason per end, and an ordinal from 0 to 63.
        if (sectionOrdinal < 0 || sectionOrdinal >= MAX_SECTIONS
                || originalGatewayNodeIds.size() != 2 || originalAnchorIds.size() != 2
                || originalStubLengths.size() != 2
                || endPositions.isEmpty() || endPositions.size() > 2
                || outwardDirections.size() != endPositions.size()
                || boundaryReasons.size() != endPositions.size()) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_SECTION_CARDINALITY");
        }
        originalGatewayNodeIds.forEach(ConstructionSectionDescriptor::digest);
        originalAnchorIds.forEach(ConstructionSectionDescriptor::digest);
        for (int length : originalStubLengths) {
            // Each stub is 1 to 64 blocks, so a decoded 0 or 65 fails here.
            if (length < 1 || length > MAX_STUB_BLOCKS) {
                throw new IllegalArgumentException("INVALID_CONSTRUCTION_STUB_LENGTH");
            }
        }
        String dimension = endPositions.get(0).dimension();
        for (RoadPosition end : endPositions) {
            if (!end.dimension().equals(dimension)) {
                throw new IllegalArgumentException("CONSTRUCTION_SECTION_CROSSES_DIMENSIONS");
            }
        }
        // Two ends at the same position are rejected; a single end needs no such check.
        if (endPositions.size() == 2 && endPositions.get(0).equals(endPositions.get(1))) {
            throw new IllegalArgumentException("CONSTRUCTION_SECTION_ENDS_COINCIDE");
        }
    }

    /** Identity of the section: every committed field. */
    public String rootSha256() {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:construction-section:v1")
                .put(sourceEdgeId).put(fullTopologyRootSha256).put(sectionOrdinal);
        // Runs exactly twice, because the constructor guarantees two gateways, anchors and stubs.
        for (int index = 0; index < 2; index++) {
            hash.put(originalGatewayNodeIds.get(index)).put(originalAnchorIds.get(index))
                    .put(originalStubLengths.get(index));
        }
        // The end count goes in first, so a one-end section cannot hash like a prefix of a two-end
        // one.
        hash.put(endPositions.size());
        for (int index = 0; index < endPositions.size(); index++) {
            RoadPosition end = endPositions.get(index);
            hash.put(end.dimension()).put(end.x()).put(end.y()).put(end.z())
                    .put(outwardDirections.get(index).x()).put(outwardDirections.get(index).z())
                    .put(boundaryReasons.get(index).name());
        }
        return hash.finish();
    }

    /** Source id of the section's ledger record. */
    public String sourceReference() {
        return SOURCE_PREFIX + rootSha256();
    }

    /** The main-class end nodes, in end order, each carrying the payload. */
    public List<RoadNode> endNodes() {
        // Both end nodes carry the same payload, so decoding either one rebuilds the whole
        // section.
        String root = rootSha256();
        String payload = payload();
        List<RoadNode> nodes = new ArrayList<>(endPositions.size());
        for (int index = 0; index < endPositions.size(); index++) {
            // The index makes each end's source reference, and so its node id, distinct even
            // though both ends share the root and the payload.
            nodes.add(RoadNode.create(endPositions.get(index), END_PREFIX + root + "/" + index, payload,
                    RoadClass.MAIN));
        }
        return List.copyOf(nodes);
    }

    public String payload() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            // Writes six digests of 32 bytes each; the constructor ensured each is 64 hex digits,
            // so parseHex always yields 32 bytes.
            for (String part : List.of(sourceEdgeId, fullTopologyRootSha256,
                    originalGatewayNodeIds.get(0), originalGatewayNodeIds.get(1),
                    originalAnchorIds.get(0), originalAnchorIds.get(1))) {
                out.write(HexFormat.of().parseHex(part));
            }
            // After the digests come the ordinal, the two stubs, the dimension via writeUTF (a
            // 2-byte length, then the text) and the end count. Each end then takes 15 bytes: three
            // ints, two signed direction bytes and the reason ordinal. For "minecraft:overworld"
            // with two ends that is 4 + 192 + 3 + 21 + 1 + 30 = 251 bytes, or 335 Base64
            // characters, 359 with the prefix.
            out.writeByte(sectionOrdinal);
            out.writeByte(originalStubLengths.get(0));
            out.writeByte(originalStubLengths.get(1));
            out.writeUTF(endPositions.get(0).dimension());
            out.writeByte(endPositions.size());
            for (int index = 0; index < endPositions.size(); index++) {
                RoadPosition end = endPositions.get(index);
                out.writeInt(end.x());
                out.writeInt(end.y());
                out.writeInt(end.z());
                out.writeByte(outwardDirections.get(index).x());
                out.writeByte(outwardDirections.get(index).z());
                // Stored by ordinal, so reordering the BoundaryReason constants changes the
                // meaning of existing payloads.
                out.writeByte(boundaryReasons.get(index).ordinal());
            }
            out.flush();
            String payload = PAYLOAD_PREFIX + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(bytes.toByteArray());
            // A long dimension id can push the string past 1024 characters, and such a section
            // cannot be encoded.
            if (payload.length() > MAX_PAYLOAD) {
                throw new IllegalArgumentException("CONSTRUCTION_PAYLOAD_TOO_LARGE");
            }
            return payload;
        } catch (IOException exception) {
            // Writes go to an in-memory buffer, so an IOException is treated as impossible.
            throw new AssertionError(exception);
        }
    }

    /** The descriptor encoded by {@link #payload()}; only the exact canonical payload is accepted. */
    public static ConstructionSectionDescriptor decode(String payload) {
        Objects.requireNonNull(payload, "payload");
        // Checked before decoding, so an oversized string is never Base64-decoded; a bad Base64
        // character throws IllegalArgumentException from the decoder.
        if (!payload.startsWith(PAYLOAD_PREFIX) || payload.length() > MAX_PAYLOAD) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_PAYLOAD");
        }
        byte[] bytes = Base64.getUrlDecoder().decode(payload.substring(PAYLOAD_PREFIX.length()));
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("CONSTRUCTION_PAYLOAD_VERSION");
            }
            String sourceEdge = readDigest(in);
            String topology = readDigest(in);
            List<String> gateways = List.of(readDigest(in), readDigest(in));
            List<String> anchors = List.of(readDigest(in), readDigest(in));
            // Fields are read in the order payload writes them; the constructor below rechecks the
            // digests, the ordinal and the stub ranges.
            int ordinal = in.readUnsignedByte();
            List<Integer> stubs = List.of(in.readUnsignedByte(), in.readUnsignedByte());
            String dimension = in.readUTF();
            int ends = in.readUnsignedByte();
            if (ends < 1 || ends > 2) {
                throw new IllegalArgumentException("INVALID_CONSTRUCTION_END_COUNT");
            }
            List<RoadPosition> positions = new ArrayList<>(ends);
            List<EndDirection> directions = new ArrayList<>(ends);
            List<BoundaryReason> reasons = new ArrayList<>(ends);
            BoundaryReason[] known = BoundaryReason.values();
            for (int index = 0; index < ends; index++) {
                positions.add(new RoadPosition(dimension, in.readInt(), in.readInt(), in.readInt()));
                // readByte is signed, so a written -1 direction comes back as -1.
                directions.add(new EndDirection(in.readByte(), in.readByte()));
                int reason = in.readUnsignedByte();
                if (reason >= known.length) {
                    throw new IllegalArgumentException("UNKNOWN_CONSTRUCTION_BOUNDARY");
                }
                reasons.add(known[reason]);
            }
            // Any byte left after the last end makes the payload invalid.
            if (in.read() != -1) {
                throw new IllegalArgumentException("TRAILING_CONSTRUCTION_PAYLOAD");
            }
            ConstructionSectionDescriptor descriptor = new ConstructionSectionDescriptor(sourceEdge, topology, ordinal,
                    gateways, anchors, stubs, positions, directions, reasons);
            // Re-encoding must give back the exact input. For example, the same bytes with Base64
            // padding decode fine but re-encode without padding, so they are rejected.
            if (!descriptor.payload().equals(payload)) {
                throw new IllegalArgumentException("NON_CANONICAL_CONSTRUCTION_PAYLOAD");
            }
            return descriptor;
        } catch (IOException exception) {
            throw new IllegalArgumentException("TRUNCATED_CONSTRUCTION_PAYLOAD", exception);
        }
    }

    /**
     * The construction sections a graph carries, ordered by source edge and ordinal. Every end node
     * of a section must be in the graph exactly as the section rebuilds it and must be attached to
     * the road; a section id may not repeat with a different ordinal on the same edge.
     */
    public static List<ConstructionSectionDescriptor> assessGraph(SparseRoadGraph graph) {
        Objects.requireNonNull(graph, "graph");
        Map<String, ConstructionSectionDescriptor> byRoot = new LinkedHashMap<>();
        for (RoadNode node : graph.nodes()) {
            // Only nodes whose source reference starts with END_PREFIX are treated as section
            // ends; all others are skipped.
            if (!node.sourceReference().startsWith(END_PREFIX)) {
                continue;
            }
            // A single malformed payload on any marked node fails the whole assessment.
            ConstructionSectionDescriptor descriptor = decode(node.sourceSnapshot());
            // Both ends of a section decode to the same descriptor, so keying by root keeps one
            // per section.
            byRoot.putIfAbsent(descriptor.rootSha256(), descriptor);
        }
        if (byRoot.size() > MAX_SECTIONS) {
            throw new IllegalArgumentException("TOO_MANY_CONSTRUCTION_SECTIONS");
        }
        int endNodes = 0;
        Map<String, ConstructionSectionDescriptor> byEdgeOrdinal = new LinkedHashMap<>();
        for (ConstructionSectionDescriptor descriptor : byRoot.values()) {
            for (RoadNode expected : descriptor.endNodes()) {
                RoadNode actual = graph.node(expected.id());
                // The rebuilt node must exist under its id, equal the stored node field for field,
                // and have at least one edge.
                if (actual == null || !actual.equals(expected) || graph.degree(expected.id()) < 1) {
                    throw new IllegalArgumentException("CONSTRUCTION_END_NODE_MISMATCH");
                }
                endNodes++;
            }
            // Two different sections on the same source edge with the same ordinal are rejected.
            if (byEdgeOrdinal.putIfAbsent(descriptor.sourceEdgeId() + "#" + descriptor.sectionOrdinal(),
                    descriptor) != null) {
                throw new IllegalArgumentException("DUPLICATE_CONSTRUCTION_SECTION_ORDINAL");
            }
        }
        long marked = graph.nodes().stream().filter(node -> node.sourceReference().startsWith(END_PREFIX)).count();
        // Every marked node must be one of the rebuilt end nodes. For example, a marked copy at a
        // second position beside a real end counts as marked but not matched, so the counts
        // differ.
        if (marked != endNodes) {
            throw new IllegalArgumentException("UNOWNED_CONSTRUCTION_END_NODE");
        }
        List<ConstructionSectionDescriptor> sections = new ArrayList<>(byRoot.values());
        // Since source edge and ordinal are unique together, this order has no ties.
        sections.sort(Comparator.comparing(ConstructionSectionDescriptor::sourceEdgeId)
                .thenComparingInt(ConstructionSectionDescriptor::sectionOrdinal));
        return List.copyOf(sections);
    }

    private static String readDigest(DataInputStream in) throws IOException {
        // readNBytes returns fewer than 32 bytes only at the end of input, and that case becomes
        // an IOException.
        byte[] bytes = in.readNBytes(32);
        if (bytes.length != 32) {
            throw new IOException("TRUNCATED_CONSTRUCTION_DIGEST");
        }
        // HexFormat.of() writes lowercase, so the result passes digest in the constructor.
        return HexFormat.of().formatHex(bytes);
    }

    private static String digest(String value) {
        // Uppercase hex, a different length or any other character is rejected.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_DIGEST");
        }
        return value;
    }
}
