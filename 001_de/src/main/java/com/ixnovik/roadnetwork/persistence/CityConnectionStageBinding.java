/*
 * Reconciles verified city-gateway publications with a candidate sparse road graph, turns the
 * result into sorted ledger records, and later checks a serialized ledger against that result.
 * assess validates every publication and gateway and counts the gateways present in the graph. It
 * then picks one scope in a fixed order: construction sections, a bridge-ruin interruption, a
 * mixed gateway set forming one selected crossing, a fully connected graph, or a partial graph of
 * whole cities. Each path wraps its records in an Assessment whose canonical constructor rejects
 * contradictory scope flags. matchesManifestCityRecords compares a ledger's city-stage records
 * with an Assessment. All working state lives in local collections.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.BridgeRuinInterruption;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port201.J17Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds manifest ledger records from a verified city-gateway stage.
 *
 * <p>While the graph is partial, gateways of the published cities that are absent from the
 * graph are recorded as {@code PENDING_NETWORK_CONNECTION}. Once every city is connected,
 * the graph is the sole source and the ledger carries no city-stage records.
 */
public final class CityConnectionStageBinding {
    /** Reason recorded for every connection absent from a partial graph. */
    public static final String PENDING_REASON = "PENDING_NETWORK_CONNECTION";

    /**
     * Private constructor, so the class can only be used through its static methods.
     */
    private CityConnectionStageBinding() {
    }

    /**
     * Verified city-stage state after reconciliation with the candidate graph.
     *
     * <p>When {@code selectedEndpointScope} is true, the two gateway IDs in
     * {@code selectedGatewayNodeIds} are the endpoints joined by the single selected crossing;
     * all other gateways remain pending. When {@code interruptedBridgeScope} is true, those
     * endpoint IDs are the bridge-ruin gateway pair. When {@code constructionSectionScope} is
     * true, they are the present original gateways of the verified construction sections.
     * At most one scope may be set.
     */
    public record Assessment(
            boolean partial,
            List<String> cityIds,
            List<ConnectionRecord> cityRecords,
            boolean selectedEndpointScope,
            List<String> selectedGatewayNodeIds,
            boolean interruptedBridgeScope,
            boolean constructionSectionScope) {
        /** Creates an assessment with no selected endpoints. */
        public Assessment(boolean partial, List<String> cityIds, List<ConnectionRecord> cityRecords) {
            // Delegates with all three scopes off and an empty ID list, so this passes validation
            // only when partial is true or cityRecords is empty.
            this(partial, cityIds, cityRecords, false, List.of(), false, false);
        }

        /** Creates an assessment without an interruption or construction scope. */
        public Assessment(boolean partial, List<String> cityIds, List<ConnectionRecord> cityRecords,
                          boolean selectedEndpointScope, List<String> selectedGatewayNodeIds) {
            // Interruption and construction scopes stay off. If selectedEndpointScope is true, the
            // caller must pass a partial flag and exactly two distinct gateway IDs.
            this(partial, cityIds, cityRecords,
                    selectedEndpointScope, selectedGatewayNodeIds, false, false);
        }

        /** Creates an assessment without a construction scope. */
        public Assessment(boolean partial, List<String> cityIds,
                          List<ConnectionRecord> cityRecords, boolean selectedEndpointScope,
                          List<String> selectedGatewayNodeIds, boolean interruptedBridgeScope) {
            // Construction scope stays off. With either of the remaining scopes set, the list must
            // still hold exactly two distinct IDs.
            this(partial, cityIds, cityRecords, selectedEndpointScope,
                    selectedGatewayNodeIds, interruptedBridgeScope, false);
        }

        /** Canonical constructor enforcing the mutually exclusive city-stage scopes. */
        public Assessment {
            // List.copyOf makes the components immutable and also throws NullPointerException on
            // any null element.
            cityIds = List.copyOf(Objects.requireNonNull(cityIds, "cityIds"));
            cityRecords = List.copyOf(Objects.requireNonNull(cityRecords, "cityRecords"));
            selectedGatewayNodeIds = List.copyOf(Objects.requireNonNull(
                    selectedGatewayNodeIds, "selectedGatewayNodeIds"));
            // Counts the flags that are set. For example, selected and interrupted both true gives
            // 2, which is greater than 1, so the call is rejected.
            if ((selectedEndpointScope ? 1 : 0) + (interruptedBridgeScope ? 1 : 0)
                    + (constructionSectionScope ? 1 : 0) > 1) {
                throw new IllegalArgumentException("AMBIGUOUS_CITY_STAGE_SCOPE");
            }
            // With a scope set, the graph must be partial and the list must hold at most two IDs,
            // with no duplicates. Without construction scope it must hold exactly two, while
            // construction allows zero, one or two. A duplicate such as ["a","a"] fails because
            // the HashSet has size 1, not 2. Without any scope the list must be empty.
            if ((selectedEndpointScope || interruptedBridgeScope || constructionSectionScope)
                    ? !partial || selectedGatewayNodeIds.size() > 2
                    || (!constructionSectionScope && selectedGatewayNodeIds.size() != 2)
                    || new HashSet<>(selectedGatewayNodeIds).size()
                    != selectedGatewayNodeIds.size()
                    : !selectedGatewayNodeIds.isEmpty()) {
                throw new IllegalArgumentException("INVALID_SELECTED_ENDPOINT_SCOPE");
            }
            // A complete graph is the sole source, so any city-stage record alongside it is
            // contradictory.
            if (!partial && !cityRecords.isEmpty()) {
                throw new IllegalArgumentException("FULL_GRAPH_HAS_CITY_STAGE_RECORDS");
            }
        }
    }

    /**
     * Verifies that a serialized ledger binds only to the supplied reconstructed
     * assessment.
     *
     * <p>For a partial stage, every city-stage-like record must be owned by the assessment,
     * and the owned records must equal the assessment's records in order. A complete graph
     * must contain no city-stage-like record at all.
     */
    public static boolean matchesManifestCityRecords(
            Assessment assessment, List<ConnectionRecord> connections) {
        Objects.requireNonNull(assessment, "assessment");
        Objects.requireNonNull(connections, "connections");
        // Complete graph: the ledger fails if any record has a pending, bridge-ruin or
        // construction reason, a construction-section source ID, or an INTERRUPTED outcome. Unlike
        // the partial branch, a "b7_cities:" source prefix on its own does not fail here.
        if (!assessment.partial()) {
            return connections.stream().noneMatch(record ->
                    PENDING_REASON.equals(record.reasonCode().orElse(null))
                            || "BRIDGE_RUIN_INTERRUPTION"
                            .equals(record.reasonCode().orElse(null))
                            || "CONSTRUCTION_SECTION"
                            .equals(record.reasonCode().orElse(null))
                            || record.sourceId().startsWith(
                            "b7_roads:construction_section/")
                            || record.outcome() == ConnectionOutcome.INTERRUPTED);
        }

        // Ownership is decided by sourceId alone. Full record equality is checked only in the
        // final comparison.
        Set<String> cityOwnedSourceIds = assessment.cityRecords().stream()
                .map(ConnectionRecord::sourceId)
                .collect(Collectors.toSet());
        // The same city-stage tests as above, plus the "b7_cities:" prefix. Any matching record
        // whose source ID the assessment does not own means the ledger binds to some other stage,
        // so false is returned before the order check.
        if (connections.stream().anyMatch(record -> (record.sourceId().startsWith("b7_cities:")
                || PENDING_REASON.equals(record.reasonCode().orElse(null))
                || "BRIDGE_RUIN_INTERRUPTION"
                .equals(record.reasonCode().orElse(null))
                || "CONSTRUCTION_SECTION"
                .equals(record.reasonCode().orElse(null))
                || record.sourceId().startsWith(
                "b7_roads:construction_section/")
                || record.outcome() == ConnectionOutcome.INTERRUPTED)
                && !cityOwnedSourceIds.contains(record.sourceId()))) {
            return false;
        }
        // Keeps the owned records in ledger order and compares them with List.equals. Count, order
        // and every field must match, so a missing owned record, an extra copy or a swapped pair
        // all fail.
        return connections.stream()
                .filter(record -> cityOwnedSourceIds.contains(record.sourceId()))
                .toList()
                .equals(assessment.cityRecords());
    }

    /**
     * Checks the published city gateways against {@code graph} and, for a partial graph,
     * derives the endpoint scope and the city-stage records.
     */
    public static Assessment assess(
            List<VerifiedGatewayPublication> publications, SparseRoadGraph graph) {
        Objects.requireNonNull(publications, "publications");
        Objects.requireNonNull(graph, "graph");
        // An empty publication list cannot describe a stage, so it is rejected before any graph
        // checks.
        if (publications.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_CITY_STAGE_PUBLICATIONS");
        }
        // cityIds and gatewayIds reject duplicates across publications. Dimensions and contract
        // roots are gathered for the later single-dimension and unpublished-node checks.
        Set<String> cityIds = new HashSet<>();
        Set<String> gatewayIds = new HashSet<>();
        Set<String> dimensions = new HashSet<>();
        Set<String> contractRootSha256s = new HashSet<>();
        // Maps each published contract node by ID. putIfAbsent rejects two gateways claiming one
        // node ID, and the map later decides whether a graph node from a published contract root
        // was actually published.
        Map<String, RoadNode> contractNodes = new HashMap<>();
        List<CityState> cityStates = new ArrayList<>(publications.size());
        // Collects the gateways found in the graph, in publication order and then sorted gateway
        // order. The scope helpers treat this list as the present set.
        List<CityGatewayEndpoint> selectedGatewayEndpoints = new ArrayList<>();
        // Becomes true when some city has some, but not all, of its gateways in the graph.
        boolean mixedGateways = false;
        int connectedCities = 0;
        for (VerifiedGatewayPublication publication : publications) {
            Objects.requireNonNull(publication, "publication");
            if (!cityIds.add(publication.cityId())) {
                throw new IllegalArgumentException("DUPLICATE_CITY_STAGE_CITY");
            }
            dimensions.add(publication.dimension());
            contractRootSha256s.add(publication.contractRootSha256());
            // Sorting by gatewayId and then root hash makes the endpoint order independent of the
            // input order, so get(0) in the records below is deterministic.
            List<CityGatewayEndpoint> endpoints = publication.endpoints().stream()
                    .sorted(Comparator.comparing(CityGatewayEndpoint::gatewayId)
                            .thenComparing(CityGatewayEndpoint::gatewayRootSha256))
                    .toList();
            // A city with no gateways would count as connected vacuously (0 == 0), so it is
            // rejected here.
            if (endpoints.isEmpty()) {
                throw new IllegalArgumentException("EMPTY_CITY_STAGE_GATEWAYS");
            }
            int present = 0;
            for (CityGatewayEndpoint endpoint : endpoints) {
                RoadNode contract = endpoint.node();
                // Each endpoint must agree with its publication on city, contract root and
                // dimension. Its node's sourceReference must equal the gateway ID and its
                // sourceSnapshot the contract root. Gateway IDs and node IDs must be unique across
                // all cities.
                if (!publication.cityId().equals(endpoint.cityId())
                        || !publication.contractRootSha256().equals(endpoint.contractRootSha256())
                        || !publication.dimension().equals(contract.dimension())
                        || !endpoint.gatewayId().equals(contract.sourceReference())
                        || !publication.contractRootSha256().equals(contract.sourceSnapshot())
                        || !gatewayIds.add(endpoint.gatewayId())
                        || contractNodes.putIfAbsent(contract.id(), contract) != null) {
                    throw new IllegalArgumentException("INVALID_CITY_STAGE_GATEWAY");
                }
                // A gateway counts as present when the graph holds a node with its ID. That node
                // must equal the published contract node exactly, otherwise it is reported as
                // changed.
                RoadNode actual = graph.node(contract.id());
                if (actual != null) {
                    if (!contract.equals(actual)) {
                        throw new IllegalArgumentException("CITY_STAGE_GATEWAY_NODE_CHANGED");
                    }
                    present++;
                    selectedGatewayEndpoints.add(endpoint);
                }
            }
            // For example, 2 of 4 gateways present marks the set as mixed, while 0 or 4 present
            // does not.
            if (present != 0 && present != endpoints.size()) {
                mixedGateways = true;
            }
            // A city is connected only when every one of its gateways is present.
            boolean connected = present == endpoints.size();
            if (connected) {
                connectedCities++;
            }
            cityStates.add(new CityState(publication, endpoints, connected));
        }
        // Construction sections are checked first and a bridge ruin second, so a graph carrying
        // either payload never reaches the selected or whole-city checks.
        List<ConstructionSectionDescriptor> constructionSections =
                ConstructionSectionDescriptor.assessGraph(graph);
        if (!constructionSections.isEmpty()) {
            return assessConstructionSections(cityStates, cityIds, dimensions,
                    selectedGatewayEndpoints, graph, constructionSections);
        }
        Optional<BridgeRuinInterruption> interruption =
                BridgeRuinInterruption.assessGraph(graph);
        if (interruption.isPresent()) {
            return assessInterruptedBridge(cityStates, cityIds, dimensions,
                    selectedGatewayEndpoints, graph, interruption.orElseThrow());
        }
        // Bridge-ruin end nodes without a recognised interruption are rejected rather than treated
        // as ordinary road.
        boolean bridgePayloadPresent = graph.nodes().stream().anyMatch(node ->
                node.sourceReference().startsWith(
                        "b7_roads:bridge_ruin_end/"));
        if (bridgePayloadPresent) {
            throw new IllegalArgumentException("INVALID_BRIDGE_RUIN_SCOPE");
        }
        // A mixed gateway set is accepted only in the single-selected-crossing shape.
        if (mixedGateways) {
            return assessSelectedEndpoints(cityStates, cityIds, dimensions,
                    selectedGatewayEndpoints, graph);
        }
        // Every city is connected and none is mixed, so the graph is complete and the assessment
        // carries no records.
        if (connectedCities == cityStates.size()) {
            return new Assessment(false, cityIds.stream().sorted().toList(), List.of());
        }
        // A partial stage of whole cities needs at least two connected cities, a single dimension,
        // and a graph connected within each dimension. For example, three cities with only one
        // connected throws.
        if (connectedCities < 2 || dimensions.size() != 1 || !graph.isConnectedWithinEachDimension()) {
            throw new IllegalArgumentException("CITY_STAGE_NOT_CONNECTED");
        }
        // Every city, connected or not, must publish exactly four gateways. Each gateway of a
        // connected city must be a leaf with degree 1.
        for (CityState city : cityStates) {
            if (city.endpoints().size() != 4) {
                throw new IllegalArgumentException("CITY_STAGE_REQUIRES_FOUR_GATEWAYS");
            }
            if (city.connected()) {
                for (CityGatewayEndpoint endpoint : city.endpoints()) {
                    if (graph.degree(endpoint.node().id()) != 1) {
                        throw new IllegalArgumentException("CITY_STAGE_GATEWAY_NOT_LEAF");
                    }
                }
            }
        }
        // Any graph node built from a published contract root must be one of the published gateway
        // nodes. For an unknown ID, get returns null, equals(null) is false, and the method
        // throws.
        for (RoadNode graphNode : graph.nodes()) {
            if (contractRootSha256s.contains(graphNode.sourceSnapshot())
                    && !graphNode.equals(contractNodes.get(graphNode.id()))) {
                throw new IllegalArgumentException("UNPUBLISHED_CITY_STAGE_GATEWAY");
            }
        }

        // One record per city: a connected city cites its first sorted gateway's node, and every
        // other city is pending.
        List<ConnectionRecord> records = new ArrayList<>(cityStates.size());
        for (CityState city : cityStates) {
            if (city.connected()) {
                CityGatewayEndpoint endpoint = city.endpoints().get(0);
                records.add(ConnectionRecord.connected(city.publication().cityId(),
                        endpoint.roadClass(), endpoint.node().id()));
            } else {
                records.add(ConnectionRecord.skipped(city.publication().cityId(), PENDING_REASON));
            }
        }
        // sort(null) uses ConnectionRecord's natural ordering, which gives the canonical order
        // that matchesManifestCityRecords compares against.
        records.sort(null);
        return new Assessment(true, cityIds.stream().sorted().toList(), records);
    }

    /**
     * Accepts only a graph of two gateways from different cities, each with its stub and
     * anchor, joined by exactly one crossing between the two anchors.
     */
    private static Assessment assessSelectedEndpoints(
            List<CityState> cityStates,
            Set<String> cityIds,
            Set<String> graphDimensions,
            List<CityGatewayEndpoint> selectedEndpoints,
            SparseRoadGraph graph) {
        // The only accepted shape has two present gateways and four nodes: two gateways and their
        // two anchors. It has three edges: two stubs and one crossing. The gateways must be in one
        // connected dimension, belong to different cities and share a road class, and every city
        // must publish four gateways.
        if (selectedEndpoints.size() != 2
                || graph.nodes().size() != 4 || graph.edges().size() != 3
                || graphDimensions.size() != 1 || !graph.isConnectedWithinEachDimension()
                || selectedEndpoints.get(0).cityId().equals(selectedEndpoints.get(1).cityId())
                || selectedEndpoints.get(0).roadClass() != selectedEndpoints.get(1).roadClass()
                || cityStates.stream().anyMatch(city -> city.endpoints().size() != 4)) {
            throw new IllegalArgumentException("PARTIAL_CITY_GATEWAY_SET");
        }
        List<RoadNode> selectedStubEnds = new ArrayList<>(2);
        Set<String> selectedStubNodeIds = new HashSet<>();
        for (CityGatewayEndpoint endpoint : selectedEndpoints) {
            RoadNode gateway = endpoint.node();
            if (graph.degree(gateway.id()) != 1) {
                throw new IllegalArgumentException("SELECTED_GATEWAY_NOT_LEAF");
            }
            // The gateway is a leaf, so its single incident edge is the stub.
            RoadEdge stub = graph.edgesAt(gateway.id()).get(0);
            long length = stub.lengthBlocks();
            // Stub length must lie between 1 and 64 blocks inclusive.
            if (length < 1L || length > 64L) {
                throw new IllegalArgumentException("SELECTED_GATEWAY_STUB_LENGTH");
            }
            GatewayDirection outward = endpoint.outwardDirection();
            RoadPosition stubEndPosition;
            try {
                // The anchor lies at gateway plus outward step times length. For example, x=100
                // with stepX=-1 and length 16 gives x=84. toIntExact throws ArithmeticException
                // past the int range, and that is reported as an overflow.
                stubEndPosition = new RoadPosition(gateway.position().dimension(),
                        Math.toIntExact(gateway.position().x() + outward.stepX() * length),
                        gateway.position().y(),
                        Math.toIntExact(gateway.position().z() + outward.stepZ() * length));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("SELECTED_GATEWAY_STUB_OVERFLOW", exception);
            }
            // Rebuilds the expected anchor node from the gateway ID, root hash, direction name and
            // length. The same inputs always yield the same source reference.
            RoadNode stubEnd = RoadNode.create(stubEndPosition,
                    "b7_roads:gateway_anchor/"
                            + new CanonicalSha256("dtc-road-network:gateway-backbone-anchor-id:v1")
                            .put(endpoint.gatewayId()).put(endpoint.gatewayRootSha256())
                            .put(outward.name()).put(Math.toIntExact(length)).finish(),
                    endpoint.gatewayRootSha256(), endpoint.roadClass());
            // The stub's far node must equal the rebuilt anchor, and the stub must equal the
            // canonical non-loop edge. The anchor must have degree 2 (stub plus crossing). The set
            // adds fail if either stub shares a node with the other.
            if (!stubEnd.equals(graph.node(stub.otherNode(gateway.id())))
                    || !stub.equals(RoadEdge.create(gateway.dimension(), gateway.id(),
                            stubEnd.id(), endpoint.roadClass(), length, false))
                    || graph.degree(stubEnd.id()) != 2
                    || !selectedStubNodeIds.add(gateway.id())
                    || !selectedStubNodeIds.add(stubEnd.id())) {
                throw new IllegalArgumentException("SELECTED_GATEWAY_STUB_MISMATCH");
            }
            selectedStubEnds.add(stubEnd);
        }
        RoadNode firstStubEnd = selectedStubEnds.get(0);
        RoadNode secondStubEnd = selectedStubEnds.get(1);
        // Manhattan distance in x and z using long arithmetic; y is ignored. For example, anchors
        // at (84, 10) and (120, 40) give 36 + 30 = 66.
        long manhattan = Math.abs((long) firstStubEnd.position().x() - secondStubEnd.position().x())
                + Math.abs((long) firstStubEnd.position().z() - secondStubEnd.position().z());
        // Counts edges that join exactly the two anchors, in the same dimension and class, that
        // are not useful loops and are at least the Manhattan distance long. Exactly one must
        // exist.
        long selectedCrossings = graph.edges().stream().filter(edge ->
                Set.of(edge.firstNodeId(), edge.secondNodeId())
                        .equals(Set.of(firstStubEnd.id(), secondStubEnd.id()))
                        && edge.dimension().equals(firstStubEnd.dimension())
                        && edge.roadClass() == selectedEndpoints.get(0).roadClass()
                        && !edge.usefulLoop()
                        && edge.lengthBlocks() >= manhattan).count();
        Set<String> selectedNodeIds = selectedEndpoints.stream()
                .map(endpoint -> endpoint.node().id()).collect(Collectors.toSet());
        // Besides the single crossing, the graph's node set must be exactly the two gateways and
        // their two anchors.
        if (selectedCrossings != 1
                || !selectedStubNodeIds.equals(graph.nodes().stream().map(RoadNode::id)
                .collect(Collectors.toSet()))) {
            throw new IllegalArgumentException("SELECTED_GATEWAY_CROSSING_MISMATCH");
        }

        // Each city gets one record keyed by city ID plus one per gateway keyed by gatewayId. For
        // example, 3 cities with 4 gateways each yield 3 × 5 = 15 records.
        List<ConnectionRecord> records = new ArrayList<>();
        for (CityState city : cityStates) {
            CityGatewayEndpoint presentEndpoint = city.endpoints().stream()
                    .filter(endpoint -> selectedNodeIds.contains(endpoint.node().id()))
                    .findFirst().orElse(null);
            records.add(presentEndpoint == null
                    ? ConnectionRecord.skipped(city.publication().cityId(), PENDING_REASON)
                    : ConnectionRecord.connected(city.publication().cityId(),
                    presentEndpoint.roadClass(), presentEndpoint.node().id()));
            for (CityGatewayEndpoint endpoint : city.endpoints()) {
                records.add(selectedNodeIds.contains(endpoint.node().id())
                        ? ConnectionRecord.connected(endpoint.gatewayId(), endpoint.roadClass(),
                        endpoint.node().id())
                        : ConnectionRecord.skipped(endpoint.gatewayId(), PENDING_REASON));
            }
        }
        records.sort(null);
        return new Assessment(true, cityIds.stream().sorted().toList(), records, true,
                selectedNodeIds.stream().sorted().toList());
    }

    /**
     * Per-publication working state: its sorted endpoints and whether every one is present in the
     * graph.
     */
    private record CityState(
            VerifiedGatewayPublication publication,
            List<CityGatewayEndpoint> endpoints,
            boolean connected) {
    }

    /**
     * Only the first section's original gateways are checked against the publications, but every
     * section adds its own record at the end.
     */
    private static Assessment assessConstructionSections(
            List<CityState> cityStates,
            Set<String> cityIds,
            Set<String> graphDimensions,
            List<CityGatewayEndpoint> presentGateways,
            SparseRoadGraph graph,
            List<ConstructionSectionDescriptor> sections) {
        // A single dimension is required, and every city must publish exactly four gateways.
        if (graphDimensions.size() != 1
                || cityStates.stream().anyMatch(city -> city.endpoints().size() != 4)) {
            throw new IllegalArgumentException("CONSTRUCTION_REQUIRES_FULL_GATEWAY_CENSUS");
        }
        ConstructionSectionDescriptor section = sections.get(0);
        // Resolves each original gateway node ID to its published endpoint, searching all cities.
        // An ID that no publication contains is rejected.
        List<CityGatewayEndpoint> endpoints = section.originalGatewayNodeIds().stream()
                .map(id -> cityStates.stream()
                        .flatMap(city -> city.endpoints().stream())
                        .filter(endpoint -> endpoint.node().id().equals(id))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(
                                "CONSTRUCTION_ORIGINAL_GATEWAY_MISSING")))
                .toList();
        // Both original gateways may only share a city for a single section attached at the
        // one present gateway.
        if (endpoints.get(0).cityId().equals(J17Lists.last(endpoints).cityId())
                && (sections.size() != 1 || section.boundaryReasons().get(0)
                != ConstructionSectionDescriptor.BoundaryReason.GATEWAY_ATTACHMENT
                || presentGateways.size() != 1
                || !presentGateways.get(0).node().id().equals(
                section.originalGatewayNodeIds().get(0)))) {
            throw new IllegalArgumentException("CONSTRUCTION_REQUIRES_TWO_ORIGINAL_CITIES");
        }
        // Indexes 0 and 1 pair each original gateway with its stub length and anchor ID in the
        // descriptor.
        for (int index = 0; index < 2; index++) {
            CityGatewayEndpoint endpoint = endpoints.get(index);
            int length = section.originalStubLengths().get(index);
            RoadNode gateway = endpoint.node();
            // Original gateways must be MAIN class and lie in the same dimension as the section's
            // first end position.
            if (endpoint.roadClass() != RoadClass.MAIN
                    || !gateway.dimension().equals(section.endPositions().get(0).dimension())) {
                throw new IllegalArgumentException(
                        "CONSTRUCTION_ORIGINAL_GATEWAY_CLASS_DIMENSION");
            }
            GatewayDirection outward = endpoint.outwardDirection();
            RoadPosition stubEnd;
            try {
                // The step is widened to long before multiplying, so the product cannot overflow
                // before toIntExact checks the int range.
                stubEnd = new RoadPosition(gateway.dimension(),
                        Math.toIntExact(gateway.position().x()
                                + (long) outward.stepX() * length),
                        gateway.position().y(),
                        Math.toIntExact(gateway.position().z()
                                + (long) outward.stepZ() * length));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("CONSTRUCTION_ORIGINAL_STUB_OVERFLOW",
                        exception);
            }
            RoadNode anchor = RoadNode.create(stubEnd,
                    "b7_roads:gateway_anchor/"
                            + new CanonicalSha256("dtc-road-network:gateway-backbone-anchor-id:v1")
                            .put(endpoint.gatewayId()).put(endpoint.gatewayRootSha256())
                            .put(outward.name()).put(length).finish(),
                    endpoint.gatewayRootSha256(), RoadClass.MAIN);
            // The recomputed anchor ID must equal the descriptor's, which ties the section to this
            // exact gateway, root hash, direction and length.
            if (!anchor.id().equals(section.originalAnchorIds().get(index))) {
                throw new IllegalArgumentException("CONSTRUCTION_ORIGINAL_STUB_ANCHOR_MISMATCH");
            }
            RoadNode presentAnchor = graph.node(anchor.id());
            // An absent anchor is not checked further. A present one requires the anchor, the
            // gateway node and the canonical MAIN stub edge to be unchanged in the graph.
            if (presentAnchor != null && (!anchor.equals(presentAnchor)
                    || !gateway.equals(graph.node(gateway.id()))
                    || !graph.edges().contains(RoadEdge.create(gateway.dimension(),
                    gateway.id(), anchor.id(), RoadClass.MAIN, length, false)))) {
                throw new IllegalArgumentException("CONSTRUCTION_PRESENT_STUB_CHANGED");
            }
        }
        // Present gateways must be a subset of the section's originals, so zero, one or two may be
        // present. Any other present gateway is unrelated and rejected.
        Set<String> selectedIds = presentGateways.stream().map(endpoint -> endpoint.node().id())
                .collect(Collectors.toSet());
        if (!Set.copyOf(section.originalGatewayNodeIds()).containsAll(selectedIds)) {
            throw new IllegalArgumentException("CONSTRUCTION_UNRELATED_GATEWAY");
        }
        // Uses the same city-plus-gateway record layout as the selected scope, but with
        // construction-section records for present gateways.
        List<ConnectionRecord> records = new ArrayList<>();
        for (CityState city : cityStates) {
            CityGatewayEndpoint present = city.endpoints().stream()
                    .filter(endpoint -> selectedIds.contains(endpoint.node().id()))
                    .findFirst().orElse(null);
            records.add(present == null
                    ? ConnectionRecord.skipped(city.publication().cityId(), PENDING_REASON)
                    : ConnectionRecord.constructionSection(city.publication().cityId(),
                    present.node().id()));
            for (CityGatewayEndpoint endpoint : city.endpoints()) {
                records.add(selectedIds.contains(endpoint.node().id())
                        ? ConnectionRecord.constructionSection(endpoint.gatewayId(),
                        endpoint.node().id())
                        : ConnectionRecord.skipped(endpoint.gatewayId(), PENDING_REASON));
            }
        }
        // Adds one record per section, keyed by its source reference and citing its first end
        // node.
        sections.forEach(value -> records.add(ConnectionRecord.constructionSection(
                value.sourceReference(), value.endNodes().get(0).id())));
        records.sort(null);
        // Sets the construction scope with 0 to 2 selected IDs, which the canonical constructor
        // allows only for this scope.
        return new Assessment(true, cityIds.stream().sorted().toList(), records, false,
                selectedIds.stream().sorted().toList(), false, true);
    }

    /**
     * Validates a disconnected graph of exactly two main-class gateways from different
     * cities, each with its own stub, matching the interrupted bridge's original gateways.
     */
    private static Assessment assessInterruptedBridge(
            List<CityState> cityStates,
            Set<String> cityIds,
            Set<String> graphDimensions,
            List<CityGatewayEndpoint> selectedEndpoints,
            SparseRoadGraph graph,
            BridgeRuinInterruption interruption) {
        // Requires exactly two present MAIN gateways from different cities, six nodes, four edges
        // and one dimension. The graph must not be connected, and every city must publish four
        // gateways.
        if (selectedEndpoints.size() != 2
                || graph.nodes().size() != 6 || graph.edges().size() != 4
                || graphDimensions.size() != 1 || graph.isConnectedWithinEachDimension()
                || selectedEndpoints.get(0).cityId().equals(selectedEndpoints.get(1).cityId())
                || selectedEndpoints.stream().anyMatch(endpoint ->
                endpoint.roadClass() != RoadClass.MAIN)
                || cityStates.stream().anyMatch(city -> city.endpoints().size() != 4)) {
            throw new IllegalArgumentException("INVALID_INTERRUPTED_GATEWAY_PAIR");
        }
        Set<String> selectedNodeIds = selectedEndpoints.stream()
                .map(endpoint -> endpoint.node().id()).collect(Collectors.toSet());
        // The present gateway IDs must equal the interruption's original pair as sets, in either
        // order.
        if (!selectedNodeIds.equals(Set.copyOf(interruption.originalGatewayNodeIds()))) {
            throw new IllegalArgumentException("INTERRUPTED_GATEWAY_BINDING_MISMATCH");
        }
        for (CityGatewayEndpoint endpoint : selectedEndpoints) {
            RoadNode gateway = endpoint.node();
            if (graph.degree(gateway.id()) != 1) {
                throw new IllegalArgumentException("INTERRUPTED_GATEWAY_NOT_LEAF");
            }
            // The gateway is a leaf, so its only edge is the stub, which must be 1 to 64 blocks
            // long.
            RoadEdge stub = graph.edgesAt(gateway.id()).get(0);
            long length = stub.lengthBlocks();
            if (length < 1L || length > 64L) {
                throw new IllegalArgumentException("INTERRUPTED_GATEWAY_STUB_LENGTH");
            }
            GatewayDirection outward = endpoint.outwardDirection();
            RoadPosition stubEndPosition;
            try {
                // Anchor position is computed as in the selected scope, with overflow past int
                // mapped to its own error code.
                stubEndPosition = new RoadPosition(gateway.position().dimension(),
                        Math.toIntExact(gateway.position().x() + outward.stepX() * length),
                        gateway.position().y(),
                        Math.toIntExact(gateway.position().z() + outward.stepZ() * length));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("INTERRUPTED_GATEWAY_STUB_OVERFLOW", exception);
            }
            RoadNode stubEnd = RoadNode.create(stubEndPosition,
                    "b7_roads:gateway_anchor/"
                            + new CanonicalSha256("dtc-road-network:gateway-backbone-anchor-id:v1")
                            .put(endpoint.gatewayId()).put(endpoint.gatewayRootSha256())
                            .put(outward.name()).put(Math.toIntExact(length)).finish(),
                    endpoint.gatewayRootSha256(), RoadClass.MAIN);
            // The set equality above guarantees the ID is in the list, so indexOf never returns -1
            // here. The index selects the matching anchor ID.
            int originalIndex = interruption.originalGatewayNodeIds().indexOf(gateway.id());
            // The rebuilt anchor's ID must match the interruption's, and it must equal the graph
            // node at the stub's far end. It must have degree 2, and the stub must be the
            // canonical MAIN non-loop edge.
            if (!stubEnd.id().equals(interruption.originalAnchorIds().get(originalIndex))
                    || !stubEnd.equals(graph.node(stub.otherNode(gateway.id())))
                    || graph.degree(stubEnd.id()) != 2
                    || !stub.equals(RoadEdge.create(gateway.dimension(), gateway.id(),
                    stubEnd.id(), RoadClass.MAIN, length, false))) {
                throw new IllegalArgumentException("INTERRUPTED_GATEWAY_STUB_MISMATCH");
            }
        }
        // Same record layout as the other scopes, but present gateways and their cities get
        // interrupted records.
        List<ConnectionRecord> records = new ArrayList<>();
        for (CityState city : cityStates) {
            CityGatewayEndpoint presentEndpoint = city.endpoints().stream()
                    .filter(endpoint -> selectedNodeIds.contains(endpoint.node().id()))
                    .findFirst().orElse(null);
            records.add(presentEndpoint == null
                    ? ConnectionRecord.skipped(city.publication().cityId(), PENDING_REASON)
                    : ConnectionRecord.interrupted(city.publication().cityId(),
                    presentEndpoint.node().id()));
            for (CityGatewayEndpoint endpoint : city.endpoints()) {
                records.add(selectedNodeIds.contains(endpoint.node().id())
                        ? ConnectionRecord.interrupted(endpoint.gatewayId(), endpoint.node().id())
                        : ConnectionRecord.skipped(endpoint.gatewayId(), PENDING_REASON));
            }
        }
        // Sorted into canonical order; the six-argument constructor sets the interrupted-bridge
        // scope with the two gateway IDs.
        records.sort(null);
        return new Assessment(true, cityIds.stream().sorted().toList(), records, false,
                selectedNodeIds.stream().sorted().toList(), true);
    }

}
