/*
 * Runs the road network planner, and once the city height normalizer, through twelve fixed
 * scenarios inside the game test framework. run switches on the Scenario given to the constructor.
 * Most scenario methods build a small RoadGraph (one cell, a straight line, a star around the
 * origin, or a hand-drawn detour), derive buildings and placements from one asset template, plan
 * with a fixed seed, and hand the result to assertValid before checking their own property.
 * differentLotHeights skips the planner and checks CitySurfaceHeightNormalizer on a hand-built
 * footprint. The only state the scenarios share is the constant PROFILE, which reaches both the
 * planner and the audit, and which the template connector names through its profile id.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.Plot;
import de.quavero.settlements.runtime.planner.RoadGraph;
import de.quavero.settlements.runtime.planner.RoadNetworkAudit;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.RoadNetworkPlanner;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CitySurfaceHeightNormalizer;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Each instance runs one Scenario. The checks are not done by the test function handed to the
 * superclass, because run is overridden to dispatch on the scenario.
 */
final class RoadNetworkScenarioGameTestInstance extends FunctionGameTestInstance {
    /**
     * The one road profile passed to every plan call and to the audit in assertValid; building()
     * also stores its profileId in every connector. PROFILE.gridCellSize() sizes every plot and
     * scales grid cells to block coordinates in rotationAndMirror, so changing this profile
     * changes all scenarios at once.
     */
    private static final RoadModels.RoadProfile PROFILE = new RoadModels.RoadProfile(
            "gametest_road_16", 16, 6, 2, 2, 1, 0, 2, 3);

    /**
     * Set once in the constructor; it selects the scenario method that run calls.
     */
    private final Scenario scenario;

    RoadNetworkScenarioGameTestInstance(
            TestData<Holder<TestEnvironmentDefinition<?>>> data, Scenario scenario) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
        this.scenario = scenario;
    }

    /**
     * The switch names all twelve constants, so each Scenario value reaches exactly one method.
     * This is an arrow switch statement, not an expression, so a new constant without its own case
     * compiles and simply runs no scenario.
     */
    @Override
    public void run(GameTestHelper helper) {
        // The scenario body is handed to helper.m_177279_ as a lambda rather than run inline, and
        // every branch gets the same helper for its checks.
        helper.m_177279_(() -> {
            switch (scenario) {
                case SINGLE_HOUSE -> singleHouse(helper);
                case SHARED_SECONDARY_ROAD -> sharedSecondaryRoad(helper);
                case ROTATION_AND_MIRROR -> rotationAndMirror(helper);
                case TRADER_AND_RALLY -> traderAndRally(helper);
                case MULTIPLE_CHUNK_BOUNDARIES -> multipleChunkBoundaries(helper);
                case T_JUNCTION -> tJunction(helper);
                case CROSS_JUNCTION -> crossJunction(helper);
                case PLANNED_TURNAROUND -> plannedTurnaround(helper);
                case DIFFERENT_LOT_HEIGHTS -> differentLotHeights(helper);
                case OBSTACLE_ROUTING -> obstacleRouting(helper);
                case AT_LEAST_25_BUILDINGS -> atLeastTwentyFiveBuildings(helper);
                case FUTURE_EXPORTED_CONNECTOR -> futureExportedConnector(helper);
            }
        });
    }

    /**
     * Smallest fixture: one road cell at the origin with no links, and one house whose plot lies
     * west of it, facing EAST back toward the road. Planned with seed 11, it must yield exactly
     * one access that carries the connector id "single_front_door".
     */
    private static void singleHouse(GameTestHelper helper) {
        RoadGraph graph = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset asset = building(
                "gametest:single_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "single_front_door");
        BuildingPlacement placement = placementForRoadCell(
                asset, "single_plot", new GridPos(0, 0), CardinalDirection.WEST);
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                11L, graph, List.of(placement), List.of(asset), PROFILE);
        assertValid(helper, graph, result, List.of(placement), List.of(asset));
        GtAssert.assertValueEqual(helper, result.network().accessSegments().size(), 1,
                "single house needs exactly one finalized access");
        GtAssert.assertValueEqual(helper, result.network().accessSegments().get(0).connectorId(),
                "single_front_door", "single house exact connector id");
    }

    /**
     * A star with north, east and west arms of two cells each. Two plots hang off the same road
     * cell (0,-2), one placed in the NORTH direction and one in the EAST direction. Two support
     * plots attach at (-2,0) and (2,0).
     */
    private static void sharedSecondaryRoad(GameTestHelper helper) {
        RoadGraph graph = radialGraph(Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 2,
                CardinalDirection.WEST, 2));
        RuntimeBuildingAsset asset = building(
                "gametest:shared_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "shared_front_door");
        GridPos shared = new GridPos(0, -2);
        DistinctFixture fixture = distinctFixture(asset, List.of(
                placementForRoadCell(asset, "shared_north_plot", shared, CardinalDirection.NORTH),
                placementForRoadCell(asset, "shared_east_plot", shared, CardinalDirection.EAST),
                placementForRoadCell(asset, "west_support_plot", new GridPos(-2, 0), CardinalDirection.WEST),
                placementForRoadCell(asset, "east_support_plot", new GridPos(2, 0), CardinalDirection.EAST)));
        List<BuildingPlacement> placements = fixture.placements();
        RoadNetworkPlanner planner = new RoadNetworkPlanner();
        RoadNetworkPlanner.PlanningResult result = null;
        // Search the first seed whose plan classifies the shared cell as a secondary road.
        for (long seed = 0L; seed < 256L; seed++) {
            RoadNetworkPlanner.PlanningResult candidate =
                    planner.plan(seed, graph, placements, fixture.assets(), PROFILE);
            if (candidate.network().cellClasses().get(shared)
                    == RoadNetworkPlan.RoadClass.SECONDARY) {
                result = candidate;
                break;
            }
        }
        // result stays null when none of the 256 seeds from 0 to 255 classifies the shared cell as
        // SECONDARY; in that case the condition handed to m_246336_ is false.
        helper.m_246336_(result != null,
                "a deterministic seed must classify the shared branch as a secondary road");
        assertValid(helper, graph, result, placements, fixture.assets());
        // Only accesses bound to the shared cell are counted. Two are expected, one for each plot
        // attached there, and they must name a single road cell between them.
        List<RoadNetworkPlan.AccessSegment> accesses = result.network().accessSegments().stream()
                .filter(access -> access.roadCell().equals(shared))
                .toList();
        GtAssert.assertValueEqual(helper, accesses.size(), 2,
                "two houses must reuse one secondary public-road cell");
        GtAssert.assertValueEqual(helper,
                accesses.stream().map(RoadNetworkPlan.AccessSegment::roadCell).distinct().count(),
                1L, "shared secondary road must not be duplicated per building");
    }

    /**
     * For each mirror flag and each QuarterRotation constant, the plot is placed on the neighbour
     * of the origin that makes the transformed connector face the road. Stepping from the plot
     * cell in direction side leads back to (0,0). Each combination gets its own plot name and is
     * planned with seed 19.
     */
    private static void rotationAndMirror(GameTestHelper helper) {
        RoadGraph graph = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset asset = building(
                "gametest:transform_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "transform_front_door");
        Set<RoadNetworkPlan.BlockPoint> distinctConnectors = new HashSet<>();
        RoadNetworkPlanner planner = new RoadNetworkPlanner();
        for (boolean mirror : List.of(false, true)) {
            for (Geometry.QuarterRotation rotation : Geometry.QuarterRotation.values()) {
                // The transformed connector side decides where the plot goes, so each rotation and
                // mirror combination is tested from a different neighbouring cell.
                CardinalDirection side = asset.roadConnector().transform(rotation, mirror).side();
                GridPos cell = new GridPos(0, 0).offset(side.opposite());
                BuildingPlacement placement = new BuildingPlacement(
                        asset.id(), new Plot("transform_" + mirror + "_" + rotation.name(), cell,
                        side, 16, 16),
                        rotation, mirror, 19L);
                RoadNetworkPlanner.PlanningResult result = planner.plan(
                        19L, graph, List.of(placement), List.of(asset), PROFILE);
                assertValid(helper, graph, result, List.of(placement), List.of(asset));
                // The expected connector is computed independently of the plan. The grid cell is
                // scaled to block x and z by gridCellSize at y 0. PlacementGeometry picks the
                // building origin next to the road, and the asset resolves its connector at that
                // origin with the same rotation and mirror.
                BuildingRoadConnector.Transformed physical = asset.resolveRoadConnector(
                        PlacementGeometry.roadAdjacentBuildingOrigin(
                                cell.x() * PROFILE.gridCellSize(), 0,
                                cell.z() * PROFILE.gridCellSize(), PROFILE.gridCellSize(),
                                asset, placement, PROFILE),
                        rotation, mirror);
                // The y of the expected point is roadSurfaceY, not the connector's own y, because
                // that is the height the access is compared at.
                RoadNetworkPlan.BlockPoint actual = new RoadNetworkPlan.BlockPoint(
                        physical.position().x(), physical.roadSurfaceY(), physical.position().z());
                RoadNetworkPlan.AccessSegment access = result.network().accessSegments().get(0);
                GtAssert.assertValueEqual(helper, access.connector(), actual,
                        "rotation/mirror must retain the exact transformed connector");
                // At least one surface rectangle of the access must contain the connector's x and
                // z, so the paved access must physically reach the door and not just record its
                // position.
                helper.m_246336_(access.surfaceRectangles().stream()
                                .anyMatch(rectangle -> rectangle.contains(actual.x(), actual.z())),
                        "rotation/mirror access must physically reach the connector");
                distinctConnectors.add(actual);
            }
        }
        // The set collapses equal points, so the count 8 requires both mirror states times the
        // four rotations to give pairwise different connector positions. The connector at (6,1,2)
        // sits away from the centre of the template bounds on both x and z, which makes that
        // possible.
        GtAssert.assertValueEqual(helper, distinctConnectors.size(), 8,
                "asymmetric connector must prove all four rotations with and without mirroring");
    }

    /**
     * The template is flagged as rally anchor, trader anchor and mission capable, with TRADER
     * category and a "roadway" connection of width 3. Planned with seed 41, the one access must
     * carry all five listed terminal roles.
     */
    private static void traderAndRally(GameTestHelper helper) {
        RoadGraph graph = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset asset = building(
                "gametest:trader_rally", BuildingCategory.TRADER,
                true, true, true, 3, "roadway", "trader_public_door");
        BuildingPlacement placement = placementForRoadCell(
                asset, "trader_plot", new GridPos(0, 0), CardinalDirection.WEST);
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                41L, graph, List.of(placement), List.of(asset), PROFILE);
        assertValid(helper, graph, result, List.of(placement), List.of(asset));
        RoadNetworkPlan.AccessSegment access = result.network().accessSegments().get(0);
        helper.m_246336_(access.terminalRoles().containsAll(Set.of(
                        RoadNetworkPlan.TerminalRole.BUILDING,
                        RoadNetworkPlan.TerminalRole.TRADER,
                        RoadNetworkPlan.TerminalRole.RALLY_POINT,
                        RoadNetworkPlan.TerminalRole.MISSION_POI,
                        RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING)),
                "trader access must retain trader, rally, mission and public terminal roles");
    }

    /**
     * An eight-cell line from x -3 to 4 at z 0 has houses off both ends, planned with seed 71. The
     * checks below look at chunk coordinates of public segments and access rectangles.
     */
    private static void multipleChunkBoundaries(GameTestHelper helper) {
        RoadGraph graph = lineGraph(-3, 4, 0);
        RuntimeBuildingAsset asset = building(
                "gametest:chunk_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "chunk_front_door");
        DistinctFixture fixture = distinctFixture(asset, List.of(
                placementForRoadCell(asset, "chunk_west", new GridPos(-3, 0), CardinalDirection.WEST),
                placementForRoadCell(asset, "chunk_east", new GridPos(4, 0), CardinalDirection.EAST)));
        List<BuildingPlacement> placements = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                71L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        Set<String> chunks = new LinkedHashSet<>();
        long internalBoundaries = 0L;
        for (RoadNetworkPlan.PublicSegment segment : result.network().publicSegments()) {
            // Chunk coordinates use floorDiv by 16, the block width of a chunk, so negative blocks
            // round down. For example, x -1 falls in chunk -1, not 0, while x 15 and x 16 fall in
            // chunks 0 and 1.
            int startChunkX = Math.floorDiv(segment.start().x(), 16);
            int startChunkZ = Math.floorDiv(segment.start().z(), 16);
            int endChunkX = Math.floorDiv(segment.end().x(), 16);
            int endChunkZ = Math.floorDiv(segment.end().z(), 16);
            chunks.add(startChunkX + ":" + startChunkZ);
            chunks.add(endChunkX + ":" + endChunkZ);
            // A public segment whose two ends lie in different chunks counts once, even if it
            // spans more than one border.
            if (startChunkX != endChunkX || startChunkZ != endChunkZ) {
                internalBoundaries++;
            }
        }
        // Each access rectangle adds every chunk that its inclusive min-to-max range touches on
        // both axes. For example, minX 14 and maxX 17 add chunk columns 0 and 1.
        for (RoadNetworkPlan.AccessSegment access : result.network().accessSegments()) {
            for (RoadNetworkPlan.BlockRect rectangle : access.surfaceRectangles()) {
                for (int chunkX = Math.floorDiv(rectangle.minX(), 16);
                     chunkX <= Math.floorDiv(rectangle.maxX(), 16); chunkX++) {
                    for (int chunkZ = Math.floorDiv(rectangle.minZ(), 16);
                         chunkZ <= Math.floorDiv(rectangle.maxZ(), 16); chunkZ++) {
                        chunks.add(chunkX + ":" + chunkZ);
                    }
                }
            }
        }
        // Both checks are lower bounds, so extra crossings or chunks still satisfy them. Chunks
        // are keyed as "x:z" strings, and the set removes duplicates.
        helper.m_246336_(internalBoundaries >= 7L,
                "global road plan must explicitly cross all seven internal chunk borders");
        helper.m_246336_(chunks.size() >= 8,
                "public and access geometry must span at least eight real chunk coordinates");
    }

    /**
     * A star of three two-cell arms (north, east and west) has a house off each arm tip, placed by
     * leafBuildings and planned with seed 101. In the candidate graph only the centre has three
     * links.
     */
    private static void tJunction(GameTestHelper helper) {
        RoadGraph graph = radialGraph(Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 2,
                CardinalDirection.WEST, 2));
        RuntimeBuildingAsset asset = building(
                "gametest:t_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "t_front_door");
        DistinctFixture fixture = distinctFixture(asset, leafBuildings(asset, Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 2,
                CardinalDirection.WEST, 2), "t"));
        List<BuildingPlacement> placements = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                101L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        // Counts resolved cells that have exactly three connection directions. Exactly one must
        // remain, so finalization must neither drop an arm nor create a second three-way cell.
        GtAssert.assertValueEqual(helper, result.graph().connections().values().stream()
                .filter(connections -> connections.size() == 3).count(), 1L,
                "resolved network must retain one physical T-junction");
    }

    /**
     * The EnumMap gives every CardinalDirection a two-cell arm, so the centre links in every
     * direction. The plan uses seed 131, and exactly one resolved cell may have four connections.
     */
    private static void crossJunction(GameTestHelper helper) {
        Map<CardinalDirection, Integer> branches = new EnumMap<>(CardinalDirection.class);
        for (CardinalDirection direction : CardinalDirection.values()) {
            branches.put(direction, 2);
        }
        RoadGraph graph = radialGraph(branches);
        RuntimeBuildingAsset asset = building(
                "gametest:cross_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "cross_front_door");
        DistinctFixture fixture = distinctFixture(asset, leafBuildings(asset, branches, "cross"));
        List<BuildingPlacement> placements = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                131L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        GtAssert.assertValueEqual(helper, result.graph().connections().values().stream()
                .filter(connections -> connections.size() == 4).count(), 1L,
                "resolved network must retain one physical cross junction");
    }

    /**
     * Same shape as tJunction, but the east arm is three cells long. Planned with seed 151, at
     * least one endpoint role must be TURNAROUND.
     */
    private static void plannedTurnaround(GameTestHelper helper) {
        Map<CardinalDirection, Integer> branches = Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 3,
                CardinalDirection.WEST, 2);
        RoadGraph graph = radialGraph(branches);
        RuntimeBuildingAsset asset = building(
                "gametest:turnaround_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "turnaround_front_door");
        DistinctFixture fixture = distinctFixture(asset, leafBuildings(asset, branches, "turnaround"));
        List<BuildingPlacement> placements = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                151L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        helper.m_246336_(result.network().endpointRoles().values().stream()
                        .filter(role -> role == RoadNetworkPlan.EndpointRole.TURNAROUND)
                        .count() >= 1L,
                "third retained branch must be classified as a planned turnaround");
        // Every cell labelled TURNAROUND must have at most one connection in the resolved graph.
        // Such a cell is a dead end or an isolated cell, never a pass-through cell.
        result.network().endpointRoles().forEach((cell, role) -> {
            if (role == RoadNetworkPlan.EndpointRole.TURNAROUND) {
                helper.m_246336_(result.graph().connections().get(cell).size() <= 1,
                        "turnaround role may only label a real graph endpoint");
            }
        });
    }

    /**
     * Exercises only the height normalizer. The footprint has a ROAD region on grid cell (0,0), a
     * LOT on (1,0) tied to the road by the AccessHeightLink "front_access", and a LOT on (4,0)
     * that has no link.
     */
    private static void differentLotHeights(GameTestHelper helper) {
        GridPos publicRoad = new GridPos(0, 0);
        GridPos linkedLot = new GridPos(1, 0);
        GridPos unrelatedLot = new GridPos(4, 0);
        CityFootprint footprint = new CityFootprint(List.of(
                new CityFootprint.RegionSpec("road", TerrainRegion.Kind.ROAD,
                        new TerrainRegion.Rect(0, 0, 2, 2), publicRoad, false),
                new CityFootprint.RegionSpec("linked_lot", TerrainRegion.Kind.LOT,
                        new TerrainRegion.Rect(3, 0, 5, 2), linkedLot, true),
                new CityFootprint.RegionSpec("unrelated_lot", TerrainRegion.Kind.LOT,
                        new TerrainRegion.Rect(12, 0, 14, 2), unrelatedLot, true)),
                new TerrainRegion.Rect(0, 0, 14, 2), 16,
                List.of(new CityFootprint.AccessHeightLink("front_access", publicRoad, linkedLot)));
        // The checks read the normalized heights back from this same map and expect the linked
        // lot's 76 to become 70. The map handed to normalize must therefore accept writes, which a
        // LinkedHashMap does and Map.of would not.
        Map<GridPos, Integer> naturalHeights = new LinkedHashMap<>();
        naturalHeights.put(publicRoad, 70);
        naturalHeights.put(linkedLot, 76);
        naturalHeights.put(unrelatedLot, 82);
        CitySurfaceHeightNormalizer.normalize(footprint, naturalHeights);
        // Expected after normalizing: the road keeps 70, the linked lot drops 6 blocks to the
        // road's 70, and the unlinked lot keeps its own 82.
        GtAssert.assertValueEqual(helper, naturalHeights.get(publicRoad), 70,
                "public road remains the authoritative access height");
        GtAssert.assertValueEqual(helper, naturalHeights.get(linkedLot), 70,
                "linked lot must share the exact public-road first-air height");
        GtAssert.assertValueEqual(helper, naturalHeights.get(unrelatedLot), 82,
                "unrelated V10 city surface must retain its independent terrain-following plane");
    }

    /**
     * The candidate graph, built by obstacleDetour, never contains the blocked centre cell. Houses
     * attach off its two end cells, and the plan uses seed 181.
     */
    private static void obstacleRouting(GameTestHelper helper) {
        GridPos blocked = new GridPos(0, 0);
        RoadGraph graph = obstacleDetour();
        RuntimeBuildingAsset asset = building(
                "gametest:obstacle_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "obstacle_front_door");
        GridPos northWest = new GridPos(-2, 0);
        GridPos southEast = new GridPos(2, 0);
        DistinctFixture fixture = distinctFixture(asset, List.of(
                placementForRoadCell(asset, "obstacle_west", northWest, CardinalDirection.WEST),
                placementForRoadCell(asset, "obstacle_east", southEast, CardinalDirection.EAST)));
        List<BuildingPlacement> placements = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                181L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        // The blocked cell must be absent from the graph handed to the planner and from the
        // resolved graph it returns.
        helper.m_246336_(!graph.cells().contains(blocked)
                        && !result.graph().cells().contains(blocked),
                "blocked centre cell must never enter candidate or resolved geometry");
        // pathExists walks the resolved links, so both end cells must remain joined after
        // finalization.
        helper.m_246336_(pathExists(result.graph(), northWest, southEast),
                "bounded deterministic routing must connect both sides around the obstacle");
        // At least one resolved cell must lie off row z 0. In the candidate graph, only the cells
        // of the z -1 row qualify.
        helper.m_246336_(result.graph().cells().stream().anyMatch(cell -> cell.z() != 0),
                "obstacle route must use a real north or south detour");
    }

    /**
     * A 25-cell line from x 0 to 24 at z 0, with one house north of each cell, planned with seed
     * 211. The plan must give 25 accesses, and the resolved graph must keep the candidate's count
     * of 25 cells.
     */
    private static void atLeastTwentyFiveBuildings(GameTestHelper helper) {
        RoadGraph graph = lineGraph(0, 24, 0);
        RuntimeBuildingAsset asset = building(
                "gametest:dense_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "dense_front_door");
        List<BuildingPlacement> rawPlacements = new ArrayList<>();
        for (int index = 0; index < 25; index++) {
            rawPlacements.add(placementForRoadCell(
                    asset, "dense_" + index, new GridPos(index, 0), CardinalDirection.NORTH));
        }
        DistinctFixture fixture = distinctFixture(asset, rawPlacements);
        List<BuildingPlacement> placements = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                211L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        GtAssert.assertValueEqual(helper, placements.size(), 25,
                "large scenario must contain at least twenty-five buildings");
        GtAssert.assertValueEqual(helper, result.network().accessSegments().size(), 25,
                "every one of twenty-five buildings needs one finalized access");
        GtAssert.assertValueEqual(helper, result.graph().cells().size(), 25,
                "all mandatory public-road cells must survive finalization");
    }

    /**
     * One road cell, with a MEDICAL template flagged as rally anchor and mission capable but not
     * as trader anchor. Its connector id is "road_connector_front_2030", with width 2 and category
     * "path". The plot lies south of the origin, and the plan uses seed 241.
     */
    private static void futureExportedConnector(GameTestHelper helper) {
        RoadGraph graph = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset asset = building(
                "future_pack:clinic_export_2030", BuildingCategory.MEDICAL,
                true, false, true, 2, "path", "road_connector_front_2030");
        BuildingPlacement placement = placementForRoadCell(
                asset, "future_export_plot", new GridPos(0, 0), CardinalDirection.SOUTH);
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                241L, graph, List.of(placement), List.of(asset), PROFILE);
        assertValid(helper, graph, result, List.of(placement), List.of(asset));
        RoadNetworkPlan.AccessSegment access = result.network().accessSegments().get(0);
        // authored() is read from the template connector that building() created. The access
        // fields checked after it must match that connector's id, width and category exactly.
        helper.m_246336_(asset.roadConnector().authored(),
                "future exported fixture must use an authored ROAD_CONNECTOR, not legacy fallback");
        GtAssert.assertValueEqual(helper, access.connectorId(),
                "road_connector_front_2030",
                "future export connector id must survive runtime planning");
        GtAssert.assertValueEqual(helper, access.width(), 2,
                "future export connector width must survive runtime planning");
        GtAssert.assertValueEqual(helper, access.connectionCategory(), "path",
                "future export connection category must survive runtime planning");
        // TRADER is left out of the required roles, matching the false trader-anchor flag given to
        // building above.
        helper.m_246336_(access.terminalRoles().containsAll(Set.of(
                        RoadNetworkPlan.TerminalRole.BUILDING,
                        RoadNetworkPlan.TerminalRole.RALLY_POINT,
                        RoadNetworkPlan.TerminalRole.MISSION_POI,
                        RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING)),
                "future medical export must retain its declared terminal semantics");
    }

    /**
     * Builds the template every scenario uses. Only the id, category, three anchor flags,
     * connector width, connection category and connector id vary. The geometry is fixed: bounds
     * run from (-2,0,-3) to (6,4,4), the origin is (1,1,-1), and the connector sits at (6,1,2) on
     * the bounds' maximum-x face, facing EAST. All settlement sizes and all rotations are allowed,
     * so no rotation chosen by placementForRoadCell or rotationAndMirror falls outside the allowed
     * set.
     */
    private static RuntimeBuildingAsset building(
            String id, BuildingCategory category, boolean rallyAnchor, boolean traderAnchor,
            boolean missionCapable, int width, String connectionCategory, String connectorId) {
        return new RuntimeBuildingAsset(
                id, category, 1, 64, EnumSet.allOf(SettlementSize.class),
                EnumSet.allOf(Geometry.QuarterRotation.class), true, 9, 8,
                new Geometry.Bounds(
                        new Geometry.BlockPosition(-2, 0, -3),
                        new Geometry.BlockPosition(6, 4, 4)),
                new Geometry.BlockPosition(1, 1, -1), 1,
                new BuildingRoadConnector(connectorId,
                        new Geometry.BlockPosition(6, 1, 2), CardinalDirection.EAST,
                        1, 8, 2, PROFILE.profileId(),
                        EnumSet.allOf(Geometry.QuarterRotation.class), width, connectionCategory),
                rallyAnchor, traderAnchor, missionCapable, List.of());
    }

    /**
     * The plot sits one grid step from the road cell in direction access and faces the opposite
     * way, back at the road. Its size is gridCellSize by gridCellSize, mirroring is off, and the
     * placement seed is always 7. For example, road cell (2,0) with access EAST gives a plot on
     * (2,0).offset(EAST) that faces WEST.
     */
    private static BuildingPlacement placementForRoadCell(
            RuntimeBuildingAsset asset, String plotName, GridPos cell, CardinalDirection access) {
        CardinalDirection side = access.opposite();
        Plot plot = new Plot(plotName, cell.offset(access), side,
                PROFILE.gridCellSize(), PROFILE.gridCellSize());
        return new BuildingPlacement(asset.id(), plot, rotationFromEastTo(side),
                false, 7L);
    }

    /**
     * Creates one placement per branch, with the road cell at the arm tip (an arm of length 2 ends
     * at twice the direction's step) and the plot one step further out. Sorting by key fixes the
     * placement order to the enum order, whatever order the map iterates in, so the index-based
     * ids from distinctFixture stay stable across runs.
     */
    private static List<BuildingPlacement> leafBuildings(
            RuntimeBuildingAsset asset, Map<CardinalDirection, Integer> branches, String prefix) {
        return branches.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> placementForRoadCell(asset,
                        prefix + "_" + entry.getKey().name().toLowerCase(Locale.ROOT),
                        new GridPos(
                                entry.getKey().stepX() * entry.getValue(),
                                entry.getKey().stepZ() * entry.getValue()),
                        entry.getKey()))
                .toList();
    }

    /**
     * Clones the template once per placement, naming each clone template id + "_lot_" + index (for
     * example "gametest:t_house_lot_0") and copying every other field. Each placement is then
     * rebound to its clone's id, keeping its plot, rotation, mirror, seed and occupied cells. No
     * two placements share an asset id, and the two lists line up index by index.
     */
    private static DistinctFixture distinctFixture(
            RuntimeBuildingAsset template, List<BuildingPlacement> placements) {
        List<RuntimeBuildingAsset> assets = new ArrayList<>(placements.size());
        List<BuildingPlacement> distinctPlacements = new ArrayList<>(placements.size());
        for (int index = 0; index < placements.size(); index++) {
            BuildingPlacement source = placements.get(index);
            RuntimeBuildingAsset asset = new RuntimeBuildingAsset(
                    template.id() + "_lot_" + index, template.category(),
                    template.weight(), template.maxPerSettlement(),
                    template.allowedSettlementSizes(), template.allowedRotations(),
                    template.allowMirror(), template.widthBlocks(), template.depthBlocks(),
                    template.propertyBounds(), template.origin(), template.groundLevel(),
                    template.roadConnector(), template.hasRallyAnchor(),
                    template.hasTraderAnchor(), template.missionCapable(),
                    template.structureParts(), template.cityGroup(),
                    template.roadConnectors());
            assets.add(asset);
            distinctPlacements.add(new BuildingPlacement(asset.id(), source.plot(),
                    source.rotation(), source.mirror(), source.placementSeed(),
                    source.occupiedCells()));
        }
        // Both lists are returned as unmodifiable copies, so a scenario cannot add to or reorder
        // one list without the other.
        return new DistinctFixture(List.copyOf(distinctPlacements), List.copyOf(assets));
    }

    /**
     * Pairs the rebound placements with their cloned assets. Scenarios pass both lists together to
     * plan and to assertValid.
     */
    private record DistinctFixture(
            List<BuildingPlacement> placements, List<RuntimeBuildingAsset> assets) {
    }

    /**
     * The rotation index is side's ordinal minus EAST's, wrapped into 0..3 by floorMod. A side of
     * EAST gives index 0. A side whose ordinal is one below EAST's gives floorMod(-1, 4) = 3.
     */
    private static Geometry.QuarterRotation rotationFromEastTo(CardinalDirection side) {
        return Geometry.QuarterRotation.values()[
                Math.floorMod(side.ordinal() - CardinalDirection.EAST.ordinal(), 4)];
    }

    /**
     * Covers x from minX to maxX inclusive, linking each cell to the one before it through EAST.
     * For example, lineGraph(-3, 4, 0) gives eight cells and seven links. putIfAbsent still adds
     * the cell when the range has only one cell (minX == maxX), since connect first runs at the
     * second cell.
     */
    private static RoadGraph lineGraph(int minX, int maxX, int z) {
        Map<GridPos, EnumSet<CardinalDirection>> connections = new LinkedHashMap<>();
        for (int x = minX; x <= maxX; x++) {
            connections.putIfAbsent(new GridPos(x, z), EnumSet.noneOf(CardinalDirection.class));
            if (x > minX) {
                connect(connections, new GridPos(x - 1, z), new GridPos(x, z),
                        CardinalDirection.EAST);
            }
        }
        return immutableGraph(connections);
    }

    /**
     * The centre (0,0) is inserted first with no links. Arms are then walked in enum order, and
     * each step links the previous cell to the next in the arm's direction. The centre gains one
     * direction per arm, so three arms make a T and all four make a cross. An arm of length 0 adds
     * nothing.
     */
    private static RoadGraph radialGraph(Map<CardinalDirection, Integer> branches) {
        Map<GridPos, EnumSet<CardinalDirection>> connections = new LinkedHashMap<>();
        GridPos center = new GridPos(0, 0);
        connections.put(center, EnumSet.noneOf(CardinalDirection.class));
        branches.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    GridPos previous = center;
                    for (int step = 1; step <= entry.getValue(); step++) {
                        GridPos next = new GridPos(
                                center.x() + entry.getKey().stepX() * step,
                                center.z() + entry.getKey().stepZ() * step);
                        connect(connections, previous, next, entry.getKey());
                        previous = next;
                    }
                });
        return immutableGraph(connections);
    }

    /**
     * The path runs from (-2,0) up to the z -1 row, across it to (2,-1) and down to (2,0): seven
     * cells and six links, stepping around (0,0).
     */
    private static RoadGraph obstacleDetour() {
        Map<GridPos, EnumSet<CardinalDirection>> connections = new LinkedHashMap<>();
        List<GridPos> path = List.of(
                new GridPos(-2, 0), new GridPos(-2, -1), new GridPos(-1, -1),
                new GridPos(0, -1), new GridPos(1, -1), new GridPos(2, -1),
                new GridPos(2, 0));
        for (int index = 0; index < path.size() - 1; index++) {
            GridPos from = path.get(index);
            GridPos to = path.get(index + 1);
            connect(connections, from, to, direction(from, to));
        }
        return immutableGraph(connections);
    }

    /**
     * Returns the direction d for which from.offset(d) equals to. Diagonal or non-adjacent pairs
     * throw IllegalArgumentException, so every path handed to it must step one cell at a time.
     */
    private static CardinalDirection direction(GridPos from, GridPos to) {
        for (CardinalDirection direction : CardinalDirection.values()) {
            if (from.offset(direction).equals(to)) {
                return direction;
            }
        }
        throw new IllegalArgumentException("cells are not adjacent: " + from + " / " + to);
    }

    /**
     * Records the link on both cells: from gains direction and to gains its opposite, which keeps
     * the graph symmetric. Missing cells are created, and a repeated link changes nothing because
     * EnumSet ignores duplicates.
     */
    private static void connect(
            Map<GridPos, EnumSet<CardinalDirection>> connections, GridPos from, GridPos to,
            CardinalDirection direction) {
        connections.computeIfAbsent(from, ignored -> EnumSet.noneOf(CardinalDirection.class))
                .add(direction);
        connections.computeIfAbsent(to, ignored -> EnumSet.noneOf(CardinalDirection.class))
                .add(direction.opposite());
    }

    /**
     * Copies the entries into a LinkedHashMap typed with Set<CardinalDirection>, keeping the cell
     * order the builders inserted.
     */
    private static RoadGraph immutableGraph(Map<GridPos, EnumSet<CardinalDirection>> connections) {
        LinkedHashMap<GridPos, Set<CardinalDirection>> immutable = new LinkedHashMap<>();
        connections.forEach(immutable::put);
        return new RoadGraph(immutable);
    }

    /**
     * Breadth-first search over the graph's connection map. It returns true at once when start
     * equals target. visited.add rejects cells already seen, so each cell is queued at most once.
     * A cell missing from the map has no neighbours, and a neighbour is reached by offsetting in
     * each listed direction.
     */
    private static boolean pathExists(RoadGraph graph, GridPos start, GridPos target) {
        Set<GridPos> visited = new HashSet<>();
        ArrayDeque<GridPos> open = new ArrayDeque<>();
        visited.add(start);
        open.add(start);
        while (!open.isEmpty()) {
            GridPos current = open.removeFirst();
            if (current.equals(target)) {
                return true;
            }
            for (CardinalDirection direction : graph.connections().getOrDefault(current, Set.of())) {
                GridPos next = current.offset(direction);
                if (visited.add(next)) {
                    open.addLast(next);
                }
            }
        }
        return false;
    }

    /**
     * Audits the candidate graph against the resolved graph and network, the placements and the
     * assets, under PROFILE. The report must be valid, with its issues carried in the message. The
     * resolved graph must form exactly one connected component, and the access count must equal
     * the number of placements, one per building.
     */
    private static void assertValid(
            GameTestHelper helper, RoadGraph candidate, RoadNetworkPlanner.PlanningResult result,
            List<BuildingPlacement> placements, List<RuntimeBuildingAsset> assets) {
        RoadNetworkAudit.Report report = RoadNetworkAudit.inspect(
                candidate, result.graph(), result.network(), placements, assets, PROFILE);
        helper.m_246336_(report.valid(), "road audit: " + report.issues());
        GtAssert.assertValueEqual(helper, report.metrics().connectedComponents(), 1,
                "resolved road graph component count");
        GtAssert.assertValueEqual(helper, report.metrics().accessSegments(), placements.size(),
                "one finalized access per selected building");
    }

    /**
     * Each constant carries a lower-case id that spells its own name.
     */
    enum Scenario {
        SINGLE_HOUSE("single_house"),
        SHARED_SECONDARY_ROAD("shared_secondary_road"),
        ROTATION_AND_MIRROR("rotation_and_mirror"),
        TRADER_AND_RALLY("trader_and_rally"),
        MULTIPLE_CHUNK_BOUNDARIES("multiple_chunk_boundaries"),
        T_JUNCTION("t_junction"),
        CROSS_JUNCTION("cross_junction"),
        PLANNED_TURNAROUND("planned_turnaround"),
        DIFFERENT_LOT_HEIGHTS("different_lot_heights"),
        OBSTACLE_ROUTING("obstacle_routing"),
        AT_LEAST_25_BUILDINGS("at_least_25_buildings"),
        FUTURE_EXPORTED_CONNECTOR("future_exported_connector");

        private final String id;

        Scenario(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }
    }
}
