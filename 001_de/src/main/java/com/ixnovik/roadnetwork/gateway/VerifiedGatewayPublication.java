/*
 * Binds a city's published gateway endpoints to one world and contract, refusing at construction
 * any endpoint whose city, contract root or node dimension differs from the publication's.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * The road gateways one city published, bound to the world they were generated in: seed,
 * dimension and world identity root, and the city's contract root. Every endpoint belongs to this
 * city, contract and dimension.
 */
public record VerifiedGatewayPublication(String cityId, long worldSeed, String dimension,
                                         String worldIdentityRootSha256, String contractRootSha256,
                                         List<CityGatewayEndpoint> endpoints) {
    public VerifiedGatewayPublication {
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(dimension, "dimension");
        // The list is copied first, so the check below runs on the same immutable list the record
        // keeps.
        endpoints = List.copyOf(endpoints);
        if (!CanonicalSha256.isSha256(worldIdentityRootSha256) || !CanonicalSha256.isSha256(contractRootSha256)) {
            throw new IllegalArgumentException("INVALID_GATEWAY_PUBLICATION_ROOT");
        }
        // An empty endpoint list passes; a single foreign endpoint makes the whole publication
        // fail rather than being dropped.
        for (CityGatewayEndpoint endpoint : endpoints) {
            if (!endpoint.cityId().equals(cityId) || !endpoint.contractRootSha256().equals(contractRootSha256)
                    || !endpoint.node().dimension().equals(dimension)) {
                throw new IllegalArgumentException("FOREIGN_GATEWAY_IN_PUBLICATION");
            }
        }
    }
}
