/*
 * Defines the types a road planner uses to exchange data with the v4 city terrain, plus two
 * bridges between them. planningContext asks the v4 terrain lifecycle for prepared inputs. Once
 * they exist, it turns each capital region into a Capital with one Exit per gateway and wraps the
 * natural and planned terrain in a Terrain view. bindCorridorSource goes the other way: it wraps a
 * CorridorSource in the lifecycle's provider contract and converts Pieces on each chunk request.
 * planningContext returns empty until the lifecycle reports its inputs prepared, so callers must
 * expect and retry that case.
 */
package com.ixnovik.cities.roads;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;

import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4PlannedTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Public boundary for v4 road corridors. */
public final class RoadCorridorContracts {
    private RoadCorridorContracts() {
    }

    /**
     * The constant names must match DtcV4RoadCorridorContract.Kind one for one. bindCorridorSource
     * converts by name with valueOf, which throws IllegalArgumentException for a name with no
     * counterpart.
     */
    public enum PieceKind {
        EARTHWORK,
        BRIDGE,
        TUNNEL
    }

    /** One horizontal corridor piece between two centerline endpoints. */
    public record Piece(
        double x0,
        double z0,
        int y0,
        double x1,
        double z1,
        int y1,
        PieceKind kind,
        double halfWidthBlocks,
        int blendBlocks
    ) {
        /**
         * Only kind is checked; coordinates, half width and blend count pass unchanged to the
         * adapter in bindCorridorSource.
         */
        public Piece {
            Objects.requireNonNull(kind, "piece kind");
        }
    }

    /** Source of corridor pieces, queried per chunk. */
    public interface CorridorSource {
        long worldSeed();

        /** Pieces for the given chunk. */
        List<Piece> piecesForChunk(int chunkX, int chunkZ);

        /**
         * Sources that never change can keep this default of zero; bindCorridorSource forwards
         * whatever this returns to the lifecycle provider.
         */
        default long revision() {
            return 0L;
        }
    }

    /**
     * The names must match the gateway direction names in MandatoryCapitalRegionsV4, because
     * planningContext converts with Heading.valueOf on the direction's name. Steps are unit block
     * offsets with NORTH as negative Z, so EAST moves one block toward positive X.
     */
    public enum Heading {
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        private final int stepX;
        private final int stepZ;

        Heading(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }
    }

    /** Absolute corridor endpoint at a city gateway. */
    public record Exit(String cityId, Heading heading, int x, int y, int z) {
        public Exit {
            Objects.requireNonNull(cityId, "city id");
            Objects.requireNonNull(heading, "heading");
        }
    }

    /** Inclusive block bounds. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        /**
         * Both ends are inclusive, so Bounds(0, 0, 15, 15) contains x 15 but not x 16; a box whose
         * min exceeds its max contains nothing.
         */
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /**
     * planningContext builds one of these per capital region: biomeRole holds the region's enum
     * name, reservation copies its terrain reservation box, and exits hold one entry per gateway.
     */
    public record Capital(String cityId, String biomeRole, String biomeId, int centerX, int centerZ,
        int groundY, Bounds reservation, List<Exit> exits) {
        public Capital {
            Objects.requireNonNull(cityId, "city id");
            Objects.requireNonNull(biomeRole, "biome role");
            Objects.requireNonNull(biomeId, "biome id");
            Objects.requireNonNull(reservation, "reservation");
            // List.copyOf gives a list that cannot be modified and throws NullPointerException on
            // a null list or a null element.
            exits = List.copyOf(exits);
        }
    }

    /**
     * As built in planningContext, groundY is one below the ocean-floor free height, and
     * waterSurfaceY equals groundY whenever water is false.
     */
    public record Surface(int groundY, boolean water, int waterSurfaceY) {
    }

    /** Target ground height for reserved terrain; empty means the column is not reserved. */
    public interface GroundPlan {
        OptionalInt targetGroundY(int x, int z);

        default boolean reservedColumn(int x, int z) {
            return targetGroundY(x, z).isPresent();
        }
    }

    /**
     * Unlike Capital it carries a radius and its own GroundPlan but no biome id;
     * additionalCitiesIntersecting returns these from DtcCities.
     */
    public record Settlement(String cityId, String biomeRole, int centerX, int centerZ, int groundY,
        int radiusBlocks, Bounds reservation, List<Exit> exits, GroundPlan groundPlan) {
        public Settlement {
            Objects.requireNonNull(cityId, "city id");
            Objects.requireNonNull(biomeRole, "biome role");
            Objects.requireNonNull(reservation, "reservation");
            exits = List.copyOf(exits);
            Objects.requireNonNull(groundPlan, "ground plan");
        }
    }

    /** Terrain queries available to corridor planning. */
    public interface Terrain {
        int seaLevel();

        int estimatedGroundY(int x, int z);

        Surface exactSurface(int x, int z);

        boolean cityOwned(int x, int z);

        /**
         * The view built in planningContext answers this from the natural terrain alone.
         */
        boolean supportsConcurrentQueries();
    }

    /**
     * Only the level is null-checked; the rectangle reaches DtcCities unchanged, so corner order
     * and inclusiveness follow what that method expects.
     */
    public static List<Settlement> additionalCitiesIntersecting(
        ServerLevel level, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ
    ) {
        Objects.requireNonNull(level, "server level");
        return DtcCities.roadSettlementsIntersecting(level, minBlockX, minBlockZ, maxBlockX, maxBlockZ);
    }

    /**
     * worldSeed and dimensionId come from the regional plan in planningContext, and capitals is
     * copied into a list that cannot be modified.
     */
    public record PlanningContext(
        long worldSeed, String dimensionId, List<Capital> capitals, Terrain terrain
    ) {
        public PlanningContext {
            Objects.requireNonNull(dimensionId, "dimension id");
            capitals = List.copyOf(capitals);
            Objects.requireNonNull(terrain, "terrain");
        }
    }

    /** Builds the road-planning context, or empty while the v4 terrain inputs are not prepared. */
    public static Optional<PlanningContext> planningContext(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        Optional<DtcV4CityTerrainLifecycle.RoadCorridorInputs> prepared = DtcCities.v4TerrainLifecycle()
            .preparedRoadCorridorInputs(server);
        // The lifecycle has not prepared road inputs for this server yet, so nothing is built.
        if (prepared.isEmpty()) {
            return Optional.empty();
        }
        DtcV4CityTerrainLifecycle.RoadCorridorInputs inputs = prepared.orElseThrow();
        MandatoryCapitalRegionsV4 regional = inputs.regionalPlan();
        DtcV4CityTerrainPlan plan = inputs.providerPlan();
        // Capitals keep the order of regional.anchors(), and each capital's exits keep the order
        // of its gateways.
        List<Capital> capitals = new ArrayList<>();
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : regional.anchors()) {
            List<Exit> exits = new ArrayList<>();
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : anchor.gateways()) {
                MandatoryCapitalRegionsV4.Bounds gate = gateway.bounds();
                // valueOf throws IllegalArgumentException if a gateway direction's name is not a
                // Heading constant.
                Heading heading = Heading.valueOf(gateway.direction().name());
                // floorDiv rounds toward negative infinity, so the midpoint of the span -3..0 is
                // -2, where plain division would give -1.
                int centerX = Math.floorDiv(gate.minX() + gate.maxX(), 2);
                int centerZ = Math.floorDiv(gate.minZ() + gate.maxZ(), 2);
                // The exit lies on the gateway edge opposite its heading, centred along the other axis.
                int exitX = switch (heading) {
                    // For an EAST gateway spanning x 100..107 and z 40..45, exitX is 100 and exitZ
                    // is floorDiv(85, 2) = 42.
                    case EAST -> gate.minX();
                    case WEST -> gate.maxX();
                    case NORTH, SOUTH -> centerX;
                };
                int exitZ = switch (heading) {
                    // NORTH steps toward negative Z, so maxZ is the edge behind it; a NORTH
                    // gateway spanning z 20..27 gets exit z 27.
                    case NORTH -> gate.maxZ();
                    case SOUTH -> gate.minZ();
                    case EAST, WEST -> centerZ;
                };
                // Each exit takes the gateway's own groundY rather than the capital's, and uses
                // the anchor's stable id as its city id.
                exits.add(new Exit(
                    anchor.stableId(), heading, exitX, gateway.groundY(), exitZ));
            }
            MandatoryCapitalRegionsV4.Bounds reservation = anchor.terrainReservation();
            capitals.add(new Capital(
                anchor.stableId(),
                anchor.biomeRole().name(),
                anchor.biomeId(),
                anchor.centerX(),
                anchor.centerZ(),
                anchor.groundY(),
                new Bounds(reservation.minX(), reservation.minZ(), reservation.maxX(),
                    reservation.maxZ()),
                exits));
        }
        DtcV4NaturalTerrain natural = inputs.naturalTerrain();
        DtcV4PlannedTerrain planned = inputs.plannedTerrain();
        // The anonymous view captures natural, planned and plan, so it keeps querying those
        // objects after this method returns.
        Terrain terrain = new Terrain() {
            @Override
            public int seaLevel() {
                // Sea level is a constant here and is not read from any level.
                return 63;
            }

            @Override
            public int estimatedGroundY(int x, int z) {
                return natural.estimatedGroundY(x, z);
            }

            @Override
            public Surface exactSurface(int x, int z) {
                DtcV4PlannedTerrain.SurfaceSample sample = planned.sampleSurface(x, z);
                // It counts as water when the fluid is WATER, or when another fluid stands above
                // the floor. Because && binds tighter than ||, that second case needs the
                // world-surface free height above the ocean-floor free height and a fluid other
                // than NONE.
                boolean water = sample.surfaceFluid() == DtcV4PlannedTerrain.SurfaceFluid.WATER
                    || sample.worldSurfaceFreeY() > sample.oceanFloorFreeY()
                    && sample.surfaceFluid() != DtcV4PlannedTerrain.SurfaceFluid.NONE;
                // Both heights are one below their free heights; oceanFloorFreeY 50 and
                // worldSurfaceFreeY 63 with water give groundY 49 and waterSurfaceY 62.
                return new Surface(sample.oceanFloorFreeY() - 1, water,
                    water ? sample.worldSurfaceFreeY() - 1 : sample.oceanFloorFreeY() - 1);
            }

            @Override
            public boolean cityOwned(int x, int z) {
                // Ownership is whatever the provider plan reserves for this column.
                return plan.isReservedColumn(x, z);
            }

            @Override
            public boolean supportsConcurrentQueries() {
                return natural.supportsConcurrentPlanningQueries();
            }
        };
        return Optional.of(new PlanningContext(
            regional.worldSeed(),
            regional.dimensionId(),
            capitals,
            terrain));
    }

    /** Binds the corridor source to the server's v4 terrain lifecycle. */
    public static void bindCorridorSource(MinecraftServer server, CorridorSource source) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(source, "corridor source");
        // Each provider method delegates to source when called, so the adapter holds no copy of
        // the seed, revision or pieces.
        DtcCities.v4TerrainLifecycle().bindRoadCorridorProvider(server,
            new DtcV4RoadCorridorContract.Provider() {
                @Override
                public long worldSeed() {
                    return source.worldSeed();
                }

                @Override
                public long revision() {
                    return source.revision();
                }

                @Override
                public List<DtcV4RoadCorridorContract.Piece> piecesForChunk(int chunkX, int chunkZ) {
                    // A null list from the source makes local.size() throw NullPointerException.
                    List<Piece> local = source.piecesForChunk(chunkX, chunkZ);
                    // A fresh list is built on every call, pieces keep their order, and any
                    // PieceKind without a matching Kind name makes the call throw.
                    List<DtcV4RoadCorridorContract.Piece> adapted = new ArrayList<>(local.size());
                    for (Piece piece : local) {
                        adapted.add(new DtcV4RoadCorridorContract.Piece(
                            piece.x0(),
                            piece.z0(),
                            piece.y0(),
                            piece.x1(),
                            piece.z1(),
                            piece.y1(),
                            DtcV4RoadCorridorContract.Kind.valueOf(piece.kind().name()),
                            piece.halfWidthBlocks(),
                            piece.blendBlocks()));
                    }
                    return adapted;
                }
            });
    }
}
