/*
 * Turns the street exits of one additional city into a gateway contract plus the ground each road
 * may own. derive first checks that layout, terrain plan, surface plan, world seed and catalog
 * root describe the same city and world. For each terminal the terrain plan reports, it takes the
 * city's plane from planned surface writes at the last city station. It then copies that plane one
 * row out to the first owned station, at terminal ground height. The contract and the terminal
 * bounds are returned together, keyed by the same gateway ids.
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Derives the gateway contract of one V4 additional city from its street exits: at each terminal
 * the city's last street column row is the last plane it owns, and the first row of the owned
 * terminal is where the road takes over, at the same planned surface.
 */
public final class V4AdditionalCityRoadGatewayContractV1Deriver {
    /** Half of the 13-block usable width of a terminal. */
    private static final int HALF_WIDTH = (NaturalSettlementGatewayTerminals.USABLE_WIDTH_BLOCKS - 1) / 2;

    private V4AdditionalCityRoadGatewayContractV1Deriver() {
    }

    /** The contract and, per gateway id, the terminal rectangle the road may write. */
    public record Projection(CityRoadGatewayContractV1 contract,
                             Map<String, NaturalSettlementGatewayTerminals.HorizontalBounds> terminalBoundsByGatewayId) {
        public Projection {
            Objects.requireNonNull(contract, "contract");
            // The copy keeps derive's terminal order and makes the map unmodifiable, independent
            // of the caller's map.
            terminalBoundsByGatewayId = Collections.unmodifiableMap(new LinkedHashMap<>(terminalBoundsByGatewayId));
        }
    }

    public static Projection derive(
            NaturalSettlementLayout layout,
            DtcV4AdditionalCityTerrainPlan terrainPlan,
            V4PineCitySurfacePlan surfacePlan,
            CityRoadGatewayContractV1.WorldIdentity world,
            GatewayPublicationIndexV1.Catalog catalog) {
        Objects.requireNonNull(layout, "additional-city layout");
        Objects.requireNonNull(terrainPlan, "additional-city terrain plan");
        Objects.requireNonNull(surfacePlan, "additional-city surface plan");
        Objects.requireNonNull(world, "world identity");
        Objects.requireNonNull(catalog, "catalog");
        if (!surfacePlan.cityId().equals(layout.cityId())) {
            throw new IllegalArgumentException("Surface plan belongs to another city");
        }
        if (layout.worldSeed() != world.worldSeed() || terrainPlan.worldSeed() != world.worldSeed()) {
            throw new IllegalArgumentException("Additional city belongs to another world");
        }
        if (!layout.catalogRootSha256().equals(catalog.rootSha256())) {
            throw new IllegalArgumentException("Additional city was planned with another catalog");
        }
        List<CityRoadGatewayContractV1.RoadGateway> gateways = new ArrayList<>();
        Map<String, NaturalSettlementGatewayTerminals.HorizontalBounds> terminals = new LinkedHashMap<>();
        for (NaturalSettlementGatewayTerminals.Terminal terminal : terrainPlan.gatewayTerminals(layout.cityId())) {
            String direction = terminal.direction().name();
            boolean alongX = direction.equals("EAST") || direction.equals("WEST");
            // The centre is the coordinate across the axis: z for an east or west terminal, x
            // otherwise.
            int center = alongX ? terminal.centerZ() : terminal.centerX();
            // The id combines city, direction and local street position. It keys both the gateway
            // in the contract and its bounds in the projection.
            String gatewayId = layout.cityId() + "/gateway/" + direction.toLowerCase(java.util.Locale.ROOT)
                    + "/" + terminal.localStreet().x() + "," + terminal.localStreet().z();
            CityRoadGatewayContractV1.CrossSectionPlane city = GatewayPlanes.plane(direction,
                    terminal.lastCityStation(), center, HALF_WIDTH, (x, z) -> GatewayPlanes.surfaceWrite(
                            surfacePlan.writesForChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)), x, z));
            // The road's first plane continues the city's surface one block further out, level with
            // the terminal ground.
            List<CityRoadGatewayContractV1.CrossSectionCell> roadCells = new ArrayList<>();
            for (CityRoadGatewayContractV1.CrossSectionCell cell : city.cells()) {
                CityRoadGatewayContractV1.BlockPoint body = cell.surface().body();
                // Only the station coordinate and y change; the lateral coordinate, offset and
                // block state are copied from the city cell.
                int x = alongX ? terminal.firstOwnedStation() : body.x();
                int z = alongX ? body.z() : terminal.firstOwnedStation();
                roadCells.add(new CityRoadGatewayContractV1.CrossSectionCell(cell.lateralOffset(),
                        new CityRoadGatewayContractV1.Surface(
                                new CityRoadGatewayContractV1.BlockPoint(x, terminal.groundY(), z),
                                cell.surface().blockState())));
            }
            gateways.add(new CityRoadGatewayContractV1.RoadGateway(gatewayId, direction,
                    new CityRoadGatewayContractV1.Takeover(city,
                            new CityRoadGatewayContractV1.CrossSectionPlane(roadCells))));
            terminals.put(gatewayId, terminal.ownedBounds());
        }
        // The terrain plan's binding identity is recorded as the source plan root, and the city
        // kind is fixed as additional.
        CityRoadGatewayContractV1 contract = new CityRoadGatewayContractV1(world,
                new CityRoadGatewayContractV1.CityPlan(layout.cityId(), "additional",
                        terrainPlan.bindingIdentity(), layout.cityGroundY()),
                gateways);
        return new Projection(contract, terminals);
    }
}
