/*
 * Reads a city gateway contract and keeps only the gateways whose first road-owned plane lies at a
 * single height. It copies each such plane into plain surface cells, along with that height, the
 * city id and the contract's root. of() checks one gateway and allOf() applies it to every gateway
 * in contract order. firstExternalPlaneTouches lets a chunk-level caller ask whether a plane
 * reaches its chunk. Every profile that exists has a non-empty plane and a root in SHA-256 form.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A city gateway whose first road-owned plane is flat (every surface cell at one height), taken
 * from one exact city contract: the road side of the takeover, where the road writer continues the
 * city's surface.
 */
public record VerifiedFlatGatewayProfile(String cityId, String contractRootSha256, Endpoint endpoint) {
    public VerifiedFlatGatewayProfile {
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(endpoint, "endpoint");
        // The root comes from the contract in of(); if it fails the format check, of() throws
        // instead of returning empty.
        if (!CanonicalSha256.isSha256(contractRootSha256)) {
            throw new IllegalArgumentException("INVALID_GATEWAY_CONTRACT_ROOT");
        }
    }

    /**
     * The profile of one gateway of the contract, or empty when the gateway is not in the contract
     * or its first road-owned plane is not flat.
     */
    public static Optional<VerifiedFlatGatewayProfile> of(CityRoadGatewayContractV1 contract, String gatewayId) {
        CityRoadGatewayContractV1.RoadGateway gateway = contract.gateway(gatewayId).orElse(null);
        if (gateway == null) {
            return Optional.empty();
        }
        List<CityRoadGatewayContractV1.CrossSectionCell> cells = gateway.takeover().firstRoadOwnedPlane().cells();
        if (cells.isEmpty()) {
            return Optional.empty();
        }
        // The first cell fixes the reference height; e.g. bodies at y 64, 64, 65 give empty at the
        // third cell, while all at 64 give surfaceY 64.
        int y = cells.get(0).surface().body().y();
        List<GatewaySurfaceCell> plane = new ArrayList<>(cells.size());
        for (CityRoadGatewayContractV1.CrossSectionCell cell : cells) {
            CityRoadGatewayContractV1.BlockPoint body = cell.surface().body();
            if (body.y() != y) {
                return Optional.empty();
            }
            // Cells keep the contract's order and lateral offsets; only the body position and
            // block state are copied.
            plane.add(new GatewaySurfaceCell(cell.lateralOffset(),
                    new GatewaySurfaceCell.SurfaceBlock(body.x(), body.y(), body.z()), cell.surface().blockState()));
        }
        return Optional.of(new VerifiedFlatGatewayProfile(contract.cityPlan().cityId(), contract.canonicalRootSha256(),
                new Endpoint(gateway.gatewayId(), gateway.direction(), y, plane)));
    }

    /** Every flat gateway of the contract, in contract order. */
    public static List<VerifiedFlatGatewayProfile> allOf(CityRoadGatewayContractV1 contract) {
        List<VerifiedFlatGatewayProfile> profiles = new ArrayList<>();
        for (CityRoadGatewayContractV1.RoadGateway gateway : contract.gateways()) {
            of(contract, gateway.gatewayId()).ifPresent(profiles::add);
        }
        // The copy is unmodifiable; gateways that are missing or not flat are left out without
        // error.
        return List.copyOf(profiles);
    }

    /** Whether a cell of the first external plane lies in the chunk. */
    public boolean firstExternalPlaneTouches(ChunkKey chunk) {
        // Stops at the first matching cell; false means every cell maps to another chunk.
        for (GatewaySurfaceCell cell : endpoint.firstExternalPlane()) {
            if (ChunkKey.containing(cell.surfaceBlock().x(), cell.surfaceBlock().z()).equals(chunk)) {
                return true;
            }
        }
        return false;
    }

    /** The road side of one gateway: its id, the side it opens to, the surface height and the plane. */
    public record Endpoint(String gatewayId, String direction, int surfaceY, List<GatewaySurfaceCell> firstExternalPlane) {
        public Endpoint {
            Objects.requireNonNull(gatewayId, "gatewayId");
            Objects.requireNonNull(direction, "direction");
            // Copying before the emptiness check means a null list or null cell fails with
            // NullPointerException, and later changes to the caller's list do not reach the
            // endpoint.
            firstExternalPlane = List.copyOf(firstExternalPlane);
            if (firstExternalPlane.isEmpty()) {
                throw new IllegalArgumentException("EMPTY_GATEWAY_PLANE");
            }
        }
    }
}
