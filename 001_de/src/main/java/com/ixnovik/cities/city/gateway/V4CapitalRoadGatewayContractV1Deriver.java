/*
 * Builds the road gateway contracts for every capital anchor of a regional plan, after checking
 * that the capital layout was made for that plan and for the pinned catalog. For each gateway it
 * picks two stations along the gateway's axis: one where the city hands over and one where the
 * road takes over. At each station it samples a cross-section plane from the capital's planned
 * surface writes, falling back to planned terrain. It also roots a per-capital runtime string that
 * ties together the contract root, the ownership mode and, when indexed, the surface plan's city
 * and ground height.
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Derives the gateway contracts of the five V4 capitals from the regional plan: at each gateway
 * the city owns the ground up to the gateway strip and the road takes over at the strip's inner
 * edge. Worlds published before that split gave the whole strip to the city; their contracts are
 * derived by {@link #deriveLegacyOwnership}.
 */
public final class V4CapitalRoadGatewayContractV1Deriver {
    private V4CapitalRoadGatewayContractV1Deriver() {
    }

    /** The five capital contracts, the world they belong to and each capital's surface runtime root. */
    public record Projection(List<CityRoadGatewayContractV1> contracts,
                             CityRoadGatewayContractV1.WorldIdentity world,
                             Map<String, String> runtimeRootsByCity) {
        /**
         * Copies the contracts and sorts the runtime roots by city id into an unmodifiable map, so
         * later changes to the caller's collections do not reach the projection.
         */
        public Projection {
            contracts = List.copyOf(contracts);
            Objects.requireNonNull(world, "world identity");
            runtimeRootsByCity = Collections.unmodifiableMap(new TreeMap<>(runtimeRootsByCity));
        }
    }

    /**
     * Uses the current split: the city keeps the cell just inside the strip and the road starts at
     * the strip's inner edge.
     */
    public static Projection derive(MandatoryCapitalRegionsV4 regionalPlan, WorldCatalogPin pin,
                                    PineCapitalLayoutV4 layout, V4CapitalSurfacePlanIndex planIndex,
                                    DtcV4TerrainView terrain, int minimumY, int maximumYExclusive) {
        return derive(regionalPlan, pin, layout, planIndex, terrain, minimumY, maximumYExclusive, false);
    }

    /**
     * Reproduces the older split for worlds already published with it: the city's plane lies on
     * the strip's outer edge and the road starts one cell beyond it.
     */
    public static Projection deriveLegacyOwnership(MandatoryCapitalRegionsV4 regionalPlan, WorldCatalogPin pin,
                                                   PineCapitalLayoutV4 layout, V4CapitalSurfacePlanIndex planIndex,
                                                   DtcV4TerrainView terrain, int minimumY, int maximumYExclusive) {
        return derive(regionalPlan, pin, layout, planIndex, terrain, minimumY, maximumYExclusive, true);
    }

    private static Projection derive(MandatoryCapitalRegionsV4 regionalPlan, WorldCatalogPin pin,
                                     PineCapitalLayoutV4 layout, V4CapitalSurfacePlanIndex planIndex,
                                     DtcV4TerrainView terrain, int minimumY, int maximumYExclusive,
                                     boolean legacyOwnership) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        Objects.requireNonNull(pin, "catalog pin");
        Objects.requireNonNull(layout, "capital layout");
        Objects.requireNonNull(planIndex, "surface plan index");
        Objects.requireNonNull(terrain, "terrain view");
        // Both checks compare roots as strings, so a layout from another regional plan or catalog
        // is refused before any contract is built.
        String regionalRoot = regionalPlan.canonicalRootSha256();
        if (!layout.regionalRootSha256().equals(regionalRoot)) {
            throw new IllegalArgumentException("Capital layout was made for another regional plan");
        }
        if (!layout.fullLayout().catalogRootSha256().equals(pin.rootSha256())) {
            throw new IllegalArgumentException("Capital layout was made with another catalog");
        }
        // The height range is taken as given and only carried into the world identity shared by
        // every contract.
        CityRoadGatewayContractV1.WorldIdentity world = new CityRoadGatewayContractV1.WorldIdentity(
                regionalPlan.worldSeed(), regionalPlan.dimensionId(), minimumY, maximumYExclusive);
        List<CityRoadGatewayContractV1> contracts = new ArrayList<>();
        Map<String, String> runtimeRoots = new TreeMap<>();
        // Contracts follow the plan's anchor order, while the runtime roots are keyed and sorted
        // by stable id.
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : regionalPlan.anchors()) {
            // The anchor's biome role is matched to DtcBiomeRole by constant name; Enum.valueOf
            // throws IllegalArgumentException if no constant of that name exists.
            DtcBiomeRole role = DtcBiomeRole.valueOf(anchor.biomeRole().name());
            List<CityRoadGatewayContractV1.RoadGateway> gateways = new ArrayList<>();
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : anchor.gateways()) {
                gateways.add(gateway(anchor.stableId(), gateway, planIndex, terrain, legacyOwnership));
            }
            CityRoadGatewayContractV1 contract = new CityRoadGatewayContractV1(world,
                    new CityRoadGatewayContractV1.CityPlan(anchor.stableId(), "capital", regionalRoot,
                            anchor.groundY()),
                    gateways);
            contracts.add(contract);
            // The runtime string's lines are schema, city id, contract root and ownership mode, so
            // the same contract under the other mode gets a different runtime root.
            StringBuilder runtime = new StringBuilder("dtc-cities:v4-gateway-surface-runtime:v1\n")
                    .append(anchor.stableId()).append('\n').append(contract.canonicalRootSha256()).append('\n')
                    .append(legacyOwnership ? "legacy" : "exact").append('\n');
            // When the surface index has no plan for this role, the last line stays empty and the
            // root still forms; otherwise the plan's city id and ground height are appended, so a
            // change to either changes the runtime root.
            if (planIndex.roles().contains(role)) {
                runtime.append(planIndex.requireRole(role).cityId()).append(' ')
                        .append(planIndex.requireRole(role).groundY());
            }
            runtimeRoots.put(anchor.stableId(), CityRoadGatewayContractV1.sha256(runtime.toString()));
        }
        return new Projection(contracts, world, runtimeRoots);
    }

    private static CityRoadGatewayContractV1.RoadGateway gateway(
            String cityId, MandatoryCapitalRegionsV4.GatewayRequirement gateway,
            V4CapitalSurfacePlanIndex planIndex, DtcV4TerrainView terrain, boolean legacyOwnership) {
        MandatoryCapitalRegionsV4.Bounds bounds = gateway.bounds();
        String direction = gateway.direction().name();
        boolean alongX = gateway.direction() == MandatoryCapitalRegionsV4.Direction.EAST
                || gateway.direction() == MandatoryCapitalRegionsV4.Direction.WEST;
        // The plane is centred across the strip: an east or west gateway runs along x, so its
        // width is measured in z. Example: minZ 10 and maxZ 14 give centre 12 and half width 2.
        int center = alongX ? Math.floorDiv(bounds.minZ() + bounds.maxZ(), 2) : Math.floorDiv(bounds.minX() + bounds.maxX(), 2);
        int halfWidth = alongX ? (bounds.maxZ() - bounds.minZ()) / 2 : (bounds.maxX() - bounds.minX()) / 2;
        // Stations run outward. The exact split hands the whole strip to the road; the legacy one
        // keeps it with the city and hands over just beyond its outer end.
        int outward = switch (gateway.direction()) {
            case EAST, SOUTH -> 1;
            case WEST, NORTH -> -1;
        };
        int innerEdge = switch (gateway.direction()) {
            case EAST -> bounds.minX();
            case WEST -> bounds.maxX();
            case SOUTH -> bounds.minZ();
            case NORTH -> bounds.maxZ();
        };
        int outerEdge = switch (gateway.direction()) {
            case EAST -> bounds.maxX();
            case WEST -> bounds.minX();
            case SOUTH -> bounds.maxZ();
            case NORTH -> bounds.minZ();
        };
        // Example, an east gateway with minX 100 and maxX 107: exact gives city station 99 and
        // road station 100, legacy gives 107 and 108. A west gateway with the same bounds mirrors
        // this: exact gives 108 and 107, legacy 100 and 99.
        int cityStation = legacyOwnership ? outerEdge : innerEdge - outward;
        int roadStation = legacyOwnership ? outerEdge + outward : innerEdge;
        CityRoadGatewayContractV1.CrossSectionPlane city = GatewayPlanes.plane(direction, cityStation, center,
                halfWidth, (x, z) -> surface(planIndex, terrain, x, z));
        CityRoadGatewayContractV1.CrossSectionPlane road = GatewayPlanes.plane(direction, roadStation, center,
                halfWidth, (x, z) -> surface(planIndex, terrain, x, z));
        // The id is the city id, the fixed segment and the lower-cased direction name; the root
        // locale keeps the casing independent of the system locale.
        String gatewayId = cityId + "/gateway/" + direction.toLowerCase(java.util.Locale.ROOT);
        return new CityRoadGatewayContractV1.RoadGateway(gatewayId, direction,
                new CityRoadGatewayContractV1.Takeover(city, road));
    }

    /** The capital's planned surface write at a column, else the planned terrain's top block. */
    private static Optional<CityRoadGatewayContractV1.Surface> surface(
            V4CapitalSurfacePlanIndex planIndex, DtcV4TerrainView terrain, int x, int z) {
        // Planned writes are looked up by chunk column with floorDiv, so negative coordinates land
        // in the right chunk: x = -1 is in chunk -1, not 0.
        Optional<CityRoadGatewayContractV1.Surface> planned = GatewayPlanes.surfaceWrite(
                planIndex.writesForChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)), x, z);
        if (planned.isPresent()) {
            return planned;
        }
        // Without a planned write, the planned terrain decides: the column from groundY to groundY
        // + 1 supplies the state of its first cell. If the terrain yields no column, the result is
        // empty.
        int groundY = terrain.plannedGroundY(x, z);
        return terrain.plannedVerticalColumn(x, z, groundY, groundY + 1)
                .map(column -> new CityRoadGatewayContractV1.Surface(
                        new CityRoadGatewayContractV1.BlockPoint(x, groundY, z),
                        column.cells().get(0).blockState()));
    }
}
