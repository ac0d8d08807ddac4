/*
 * One published road gateway of a city: city and gateway ids, gateway and contract roots, the
 * graph node a road attaches to, the road class and the outward direction. The constructor
 * requires the node to point back to this gateway, so an endpoint cannot be paired with another
 * gateway's node.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * One published road gateway of a city: its ids and roots, the graph node a road attaches to (its
 * source reference is the gateway id, its snapshot the city's contract root), the road class and
 * the direction the road leaves the city in.
 */
public record CityGatewayEndpoint(String cityId, String gatewayId, String gatewayRootSha256,
                                  String contractRootSha256, RoadNode node, RoadClass roadClass,
                                  GatewayDirection outwardDirection) {
    public CityGatewayEndpoint {
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(gatewayId, "gatewayId");
        Objects.requireNonNull(node, "node");
        Objects.requireNonNull(roadClass, "roadClass");
        Objects.requireNonNull(outwardDirection, "outwardDirection");
        // Both roots must be well-formed SHA-256 strings.
        if (!CanonicalSha256.isSha256(gatewayRootSha256) || !CanonicalSha256.isSha256(contractRootSha256)) {
            throw new IllegalArgumentException("INVALID_GATEWAY_ENDPOINT_ROOT");
        }
        // The node's source reference must equal the gateway id, its source snapshot must equal
        // the contract root, and its road class must equal this endpoint's; a null source
        // reference or snapshot also fails this check.
        if (!gatewayId.equals(node.sourceReference()) || !contractRootSha256.equals(node.sourceSnapshot())
                || node.roadClass() != roadClass) {
            throw new IllegalArgumentException("GATEWAY_ENDPOINT_NODE_MISMATCH");
        }
    }
}
