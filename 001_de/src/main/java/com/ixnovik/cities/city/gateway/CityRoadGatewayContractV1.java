package com.ixnovik.cities.city.gateway;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * What one city promises the road network at its gateways: for each gateway the cross-section
 * plane the city still owns and the first plane the road owns, cell by cell, in the world and
 * against the city plan it was derived from. The canonical root hashes all of it, so the road
 * network can pin exactly the contract it connected to.
 */
public record CityRoadGatewayContractV1(WorldIdentity world, CityPlan cityPlan, List<RoadGateway> gateways) {
    public static final String SCHEMA = "dtc-cities-city-road-gateway-contract-v1";
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Set<String> DIRECTIONS = Set.of("NORTH", "EAST", "SOUTH", "WEST");

    public CityRoadGatewayContractV1 {
        Objects.requireNonNull(world, "world identity");
        Objects.requireNonNull(cityPlan, "city plan");
        gateways = List.copyOf(gateways);
        if (gateways.isEmpty()) {
            throw new IllegalArgumentException("A city road gateway contract needs at least one gateway");
        }
        Set<String> ids = new HashSet<>();
        for (RoadGateway gateway : gateways) {
            if (!ids.add(gateway.gatewayId())) {
                throw new IllegalArgumentException("Duplicate gateway id " + gateway.gatewayId());
            }
            for (CrossSectionPlane plane : List.of(gateway.takeover().lastCitiesOwnedPlane(),
                    gateway.takeover().firstRoadOwnedPlane())) {
                for (CrossSectionCell cell : plane.cells()) {
                    int y = cell.surface().body().y();
                    if (y < world.minimumY() || y >= world.maximumYExclusive()) {
                        throw new IllegalArgumentException("Gateway cell lies outside the world's height");
                    }
                }
            }
        }
    }

    /** The gateway with the given id. */
    public Optional<RoadGateway> gateway(String gatewayId) {
        Objects.requireNonNull(gatewayId, "gateway id");
        return gateways.stream().filter(gateway -> gateway.gatewayId().equals(gatewayId)).findFirst();
    }

    /** SHA-256 of the canonical text of the whole contract. */
    public String canonicalRootSha256() {
        StringBuilder text = new StringBuilder(SCHEMA).append('\n');
        text.append(world.worldIdentityRootSha256()).append('\n');
        text.append(cityPlan.cityId()).append(' ').append(cityPlan.cityKind()).append(' ')
                .append(cityPlan.sourcePlanRootSha256()).append(' ').append(cityPlan.groundY()).append('\n');
        for (RoadGateway gateway : gateways) {
            text.append("gateway ").append(gateway.gatewayId()).append(' ').append(gateway.direction()).append('\n');
            appendPlane(text, "city", gateway.takeover().lastCitiesOwnedPlane());
            appendPlane(text, "road", gateway.takeover().firstRoadOwnedPlane());
        }
        return sha256(text.toString());
    }

    private static void appendPlane(StringBuilder text, String owner, CrossSectionPlane plane) {
        text.append(owner);
        for (CrossSectionCell cell : plane.cells()) {
            BlockPoint body = cell.surface().body();
            text.append(' ').append(cell.lateralOffset()).append(':').append(body.x()).append(',')
                    .append(body.y()).append(',').append(body.z()).append('=').append(cell.surface().blockState());
        }
        text.append('\n');
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    static String requireSha256(String value, String name) {
        if (value == null || !SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException(name + " is not a lower-case SHA-256 digest");
        }
        return value;
    }

    /** The world a contract belongs to: seed, dimension and buildable height. */
    public record WorldIdentity(long worldSeed, String dimensionId, int minimumY, int maximumYExclusive) {
        public WorldIdentity {
            Objects.requireNonNull(dimensionId, "dimension id");
            if (maximumYExclusive <= minimumY) {
                throw new IllegalArgumentException("Empty world height range");
            }
        }

        /** SHA-256 over the world's identity fields. */
        public String worldIdentityRootSha256() {
            return sha256("dtc-cities-gateway-world-v1\n" + worldSeed + '\n' + dimensionId + '\n'
                    + minimumY + '\n' + maximumYExclusive);
        }
    }

    /** The city plan the contract was derived from. */
    public record CityPlan(String cityId, String cityKind, String sourcePlanRootSha256, int groundY) {
        public CityPlan {
            Objects.requireNonNull(cityId, "city id");
            Objects.requireNonNull(cityKind, "city kind");
            requireSha256(sourcePlanRootSha256, "source plan root");
        }
    }

    /** One gateway: where the road takes over from the city. */
    public record RoadGateway(String gatewayId, String direction, Takeover takeover) {
        public RoadGateway {
            Objects.requireNonNull(gatewayId, "gateway id");
            if (!DIRECTIONS.contains(direction)) {
                throw new IllegalArgumentException("Unknown gateway direction " + direction);
            }
            Objects.requireNonNull(takeover, "takeover");
        }
    }

    /** The last plane the city owns and the first plane the road owns, side by side. */
    public record Takeover(CrossSectionPlane lastCitiesOwnedPlane, CrossSectionPlane firstRoadOwnedPlane) {
        public Takeover {
            Objects.requireNonNull(lastCitiesOwnedPlane, "last city-owned plane");
            Objects.requireNonNull(firstRoadOwnedPlane, "first road-owned plane");
            if (lastCitiesOwnedPlane.cells().size() != firstRoadOwnedPlane.cells().size()) {
                throw new IllegalArgumentException("Takeover planes differ in width");
            }
        }
    }

    /** One cross-section of a gateway, cells ordered by lateral offset. */
    public record CrossSectionPlane(List<CrossSectionCell> cells) {
        public CrossSectionPlane {
            cells = List.copyOf(cells);
            if (cells.isEmpty()) {
                throw new IllegalArgumentException("Empty gateway cross-section");
            }
            for (int i = 1; i < cells.size(); i++) {
                if (cells.get(i).lateralOffset() <= cells.get(i - 1).lateralOffset()) {
                    throw new IllegalArgumentException("Gateway cross-section cells are not ordered");
                }
            }
        }
    }

    /** One cell of a cross-section: its offset from the gateway axis and its surface. */
    public record CrossSectionCell(int lateralOffset, Surface surface) {
        public CrossSectionCell {
            Objects.requireNonNull(surface, "surface");
        }
    }

    /** The surface block of a cell and the block state it carries. */
    public record Surface(BlockPoint body, String blockState) {
        public Surface {
            Objects.requireNonNull(body, "surface body");
            Objects.requireNonNull(blockState, "block state");
        }
    }

    /** One block position. */
    public record BlockPoint(int x, int y, int z) {
    }
}
