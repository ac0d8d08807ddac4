/*
 * Describes one world's C3 city plan as an immutable tree of records and checks the rules of the
 * whole blueprint when it is built. The canonical constructor null-checks references and copies
 * every list into an unmodifiable one. It then requires exactly one city per MacroZone, stored at
 * that zone's progression index, which is what lets city(zone) be a plain list lookup. Nested
 * records carry the per-city data: districts with plots, a road graph of rasterised paths, the
 * official entrance, bounds and earthwork. Bounds supplies the geometric tests, and VersionSpec
 * records which versions a blueprint was planned under.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Objects;

/**
 * The C3 city-world blueprint of one world seed: its zone and land/water topologies, five cities
 * (one per macro zone, in progression order) with districts, plots and road graph, the spawn,
 * hydrology rules, the regional plans added once it is expanded and the external POI plan.
 */
public record WorldBlueprintV3(
        int schemaVersion,
        String blueprintId,
        VersionSpec versions,
        long worldSeed,
        String sourceUniqueId,
        String planHash,
        BlueprintStage stage,
        ZoneTopologyV4 zoneTopology,
        LandWaterTopology landWater,
        List<CitySpec> cities,
        List<RegionSpec> regionalPlans,
        SpawnSpec spawn,
        HydrologySpec hydrology,
        List<RegionSpec> regions,
        ExternalPoiConnectionPlan externalPoiPlan,
        Diagnostics diagnostics) {
    public WorldBlueprintV3 {
        Objects.requireNonNull(blueprintId, "blueprint id");
        Objects.requireNonNull(versions, "versions");
        Objects.requireNonNull(sourceUniqueId, "source unique id");
        Objects.requireNonNull(planHash, "plan hash");
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(zoneTopology, "zone topology");
        Objects.requireNonNull(landWater, "land/water topology");
        // List.copyOf throws NullPointerException on a null list or element, so cities is
        // mandatory. The two region lists below take null as empty.
        cities = List.copyOf(cities);
        regionalPlans = regionalPlans == null ? List.of() : List.copyOf(regionalPlans);
        Objects.requireNonNull(spawn, "spawn");
        Objects.requireNonNull(hydrology, "hydrology");
        regions = regions == null ? List.of() : List.copyOf(regions);
        Objects.requireNonNull(externalPoiPlan, "external POI plan");
        Objects.requireNonNull(diagnostics, "diagnostics");
        // Runs after the copies, so it checks the stored lists. The city count must equal
        // MacroZone.values().length.
        if (cities.size() != MacroZone.values().length) {
            throw new IllegalArgumentException("a C3 blueprint holds exactly one city per macro zone");
        }
        for (int index = 0; index < cities.size(); index++) {
            // City i must belong to the zone whose progressionIndex is i. The city at index 0 must
            // be the zone with progression index 0, and city(zone) depends on this.
            if (cities.get(index).zone().progressionIndex() != index) {
                throw new IllegalArgumentException("C3 cities must follow the progression order");
            }
        }
        // Both topologies must carry the blueprint's own seed, so a built blueprint never pairs
        // topologies planned for another seed.
        if (worldSeed != zoneTopology.worldSeed() || worldSeed != landWater.worldSeed()) {
            throw new IllegalArgumentException("C3 blueprint topologies belong to another world seed");
        }
    }

    /** The city of a macro zone. */
    public CitySpec city(MacroZone zone) {
        // Relies on the constructor's order check and does no search.
        return cities.get(zone.progressionIndex());
    }

    public enum BlueprintStage {
        PLANNING,
        EXPANDED
    }

    public enum Axis {
        X,
        Z
    }

    /** Cardinal direction; the ordinal order is part of the city seed contract. */
    public enum Direction {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int stepX;
        private final int stepZ;

        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }

        public Axis axis() {
            // A non-zero x step means east or west, so the axis is X; north and south give Z.
            return stepX != 0 ? Axis.X : Axis.Z;
        }

        public Direction opposite() {
            // Adds two positions around the four ordinals: NORTH 0 becomes SOUTH 2, and WEST 3
            // gives 5 & 3 = 1, which is EAST. This works only while the constants keep their
            // declared order.
            return values()[(ordinal() + 2) & 3];
        }
    }

    public enum RoadClass {
        PRIMARY,
        SECONDARY,
        LOCAL,
        FOOTPATH
    }

    public record Point(int x, int z) {
    }

    /** Inclusive horizontal rectangle. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid C3 bounds");
            }
        }

        /**
         * Grows every side by blocks. A negative value shrinks the rectangle and throws
         * IllegalArgumentException once it would invert; int overflow throws ArithmeticException.
         */
        public Bounds expand(int blocks) {
            return new Bounds(Math.subtractExact(minX, blocks), Math.subtractExact(minZ, blocks),
                    Math.addExact(maxX, blocks), Math.addExact(maxZ, blocks));
        }

        /** Euclidean gap between the two rectangles; 0 when they touch or overlap. */
        public double gap(Bounds other) {
            // Long differences avoid int overflow, and each axis gap is 0 when its ranges overlap.
            // Edges on adjacent columns, such as maxX 3 and minX 4, give 1, while a shared column
            // gives 0. X ranges 0..3 and 7..9 with overlapping z give 4.0.
            long dx = Math.max(0L, Math.max((long) other.minX - maxX, (long) minX - other.maxX));
            long dz = Math.max(0L, Math.max((long) other.minZ - maxZ, (long) minZ - other.maxZ));
            return Math.hypot(dx, dz);
        }

        public boolean contains(int x, int z) {
            // Inclusive on all four edges.
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public boolean intersects(Bounds other) {
            // Inclusive, so rectangles that share only an edge column or row count as
            // intersecting.
            return minX <= other.maxX && maxX >= other.minX && minZ <= other.maxZ && maxZ >= other.minZ;
        }
    }

    /** The generation-affecting versions the blueprint was planned under. */
    public record VersionSpec(
            int generatorVersion,
            int terrainProfileVersion,
            int cityLayoutVersion,
            int landWaterVersion) {
        /**
         * The three legacy vectors differ in generator, terrain profile and city layout versions,
         * but all use the same legacy land/water version.
         */
        public static VersionSpec legacyC0Vector() {
            return new VersionSpec(CityWorldV3Versions.LEGACY_C0_GENERATOR_VERSION,
                    CityWorldV3Versions.LEGACY_C0_TERRAIN_PROFILE_VERSION,
                    CityWorldV3Versions.LEGACY_C0_CITY_LAYOUT_VERSION,
                    CityWorldV3Versions.LEGACY_LAND_WATER_VERSION);
        }

        public static VersionSpec legacyC1Vector() {
            return new VersionSpec(CityWorldV3Versions.LEGACY_C1_GENERATOR_VERSION,
                    CityWorldV3Versions.LEGACY_C1_TERRAIN_PROFILE_VERSION,
                    CityWorldV3Versions.LEGACY_C1_CITY_LAYOUT_VERSION,
                    CityWorldV3Versions.LEGACY_LAND_WATER_VERSION);
        }

        public static VersionSpec legacyC2Vector() {
            return new VersionSpec(CityWorldV3Versions.LEGACY_C2_GENERATOR_VERSION,
                    CityWorldV3Versions.LEGACY_C2_TERRAIN_PROFILE_VERSION,
                    CityWorldV3Versions.LEGACY_C2_CITY_LAYOUT_VERSION,
                    CityWorldV3Versions.LEGACY_LAND_WATER_VERSION);
        }

        /**
         * The vector built from the current version constants.
         */
        public static VersionSpec current() {
            return new VersionSpec(CityWorldV3Versions.GENERATOR_VERSION,
                    CityWorldV3Versions.TERRAIN_PROFILE_VERSION,
                    CityWorldV3Versions.CITY_LAYOUT_VERSION,
                    CityWorldV3Versions.LAND_WATER_VERSION);
        }
    }

    public record CitySpec(
            String id,
            MacroZone zone,
            Point center,
            int terrainContour,
            List<DistrictSpec> districts,
            RoadGraphSpec roadGraph,
            EntranceSpec officialEntrance,
            Bounds bounds,
            Bounds protectedBounds,
            EarthworkSpec earthwork,
            int layoutRevision,
            boolean mandatory) {
        public CitySpec {
            Objects.requireNonNull(id, "city id");
            Objects.requireNonNull(zone, "city zone");
            Objects.requireNonNull(center, "city center");
            // The districts list and its elements must be non-null; the copy makes the city's
            // district list unmodifiable.
            districts = List.copyOf(districts);
            Objects.requireNonNull(roadGraph, "road graph");
            Objects.requireNonNull(officialEntrance, "official entrance");
            Objects.requireNonNull(bounds, "city bounds");
            Objects.requireNonNull(protectedBounds, "protected bounds");
            Objects.requireNonNull(earthwork, "earthwork");
        }
    }

    public record DistrictSpec(String id, int terrainContour, Bounds bounds, List<PlotSpec> plots) {
        public DistrictSpec {
            Objects.requireNonNull(id, "district id");
            Objects.requireNonNull(bounds, "district bounds");
            // A null plots list or plot throws NullPointerException; the copy is unmodifiable.
            plots = List.copyOf(plots);
        }
    }

    public record PlotSpec(String id, Bounds bounds, Point entrance) {
        public PlotSpec {
            Objects.requireNonNull(id, "plot id");
            Objects.requireNonNull(bounds, "plot bounds");
            Objects.requireNonNull(entrance, "plot entrance");
        }
    }

    /** The city's official entrance: where it lies, which way it opens and along which axis. */
    public record EntranceSpec(Point point, Direction outward, Axis axis) {
        public EntranceSpec {
            Objects.requireNonNull(point, "entrance point");
            Objects.requireNonNull(outward, "entrance direction");
            Objects.requireNonNull(axis, "entrance axis");
        }
    }

    public record RoadGraphSpec(int version, List<String> districtIds, List<String> plotIds, List<RoadPath> paths) {
        public RoadGraphSpec {
            // All three lists are required and copied; the version is stored as given.
            districtIds = List.copyOf(districtIds);
            plotIds = List.copyOf(plotIds);
            paths = List.copyOf(paths);
        }
    }

    /**
     * One road between two graph nodes as rasterised points. A technical path is a short building
     * access joint; a straight path was laid without curving.
     */
    public record RoadPath(
            String id,
            String fromNodeId,
            String toNodeId,
            RoadClass roadClass,
            int width,
            String surfaceBlockId,
            List<Point> points,
            boolean technical,
            boolean straight,
            List<String> notes) {
        public RoadPath {
            Objects.requireNonNull(id, "road id");
            Objects.requireNonNull(fromNodeId, "from node");
            Objects.requireNonNull(toNodeId, "to node");
            Objects.requireNonNull(roadClass, "road class");
            Objects.requireNonNull(surfaceBlockId, "surface block");
            // Points are copied before the size check, so a null points list fails with
            // NullPointerException rather than the two-point rule. Notes alone may be null.
            points = List.copyOf(points);
            notes = notes == null ? List.of() : List.copyOf(notes);
            if (width < 1) {
                throw new IllegalArgumentException("road width must be positive");
            }
            if (points.size() < 2) {
                throw new IllegalArgumentException("a road path needs at least two points");
            }
        }

        /**
         * Short form for an ordinary path: not technical, not straight and with no notes.
         */
        public RoadPath(String id, String fromNodeId, String toNodeId, RoadClass roadClass, int width,
                String surfaceBlockId, List<Point> points) {
            this(id, fromNodeId, toNodeId, roadClass, width, surfaceBlockId, points, false, false, List.of());
        }
    }

    /** Cut and fill rules of a city; planning blueprints carry the profile without any work done. */
    public record EarthworkSpec(int profileVersion, BlueprintStage stage, int maximumCutBlocks, int maximumFillBlocks) {
        /**
         * A planning-stage profile at the current earthwork version, allowing zero cut and zero
         * fill.
         */
        public static EarthworkSpec planning() {
            return new EarthworkSpec(CityWorldV3Versions.EARTHWORK_PROFILE_VERSION, BlueprintStage.PLANNING, 0, 0);
        }
    }

    /** Where the player spawns: a point outside the start city's entrance, kept clear and dry. */
    public record SpawnSpec(
            String cityId,
            Point point,
            Axis roadAxis,
            int entranceDistanceBlocks,
            int clearHalfWidthBlocks,
            int clearHalfDepthBlocks,
            int clearHeightBlocks,
            boolean onAccessRoad,
            boolean dryGround,
            boolean outsideProtectedBounds) {
        public SpawnSpec {
            // Only the city id, point and road axis must be non-null; distances, clearances and
            // flags are stored as given.
            Objects.requireNonNull(cityId, "spawn city");
            Objects.requireNonNull(point, "spawn point");
            Objects.requireNonNull(roadAxis, "spawn road axis");
        }
    }

    /** City hydrology rules of the blueprint. */
    public record HydrologySpec(
            int version,
            int plannedBridges,
            int plannedPiers,
            boolean coresStayDry,
            boolean bridgesAllowed,
            boolean drainagePreserved) {
    }

    /** A named region of the plan. */
    public record RegionSpec(String id, MacroZone zone, Bounds bounds) {
        public RegionSpec {
            Objects.requireNonNull(id, "region id");
            Objects.requireNonNull(zone, "region zone");
            Objects.requireNonNull(bounds, "region bounds");
        }
    }

    /** Planning counters. */
    public record Diagnostics(
            int topologyAttempts,
            int cities,
            int districtsRejected,
            int plotsRejected,
            int roadsRejected,
            int waterRejects,
            int zoneRejects,
            int landRejects,
            int protectionRejects,
            int fallbackCurves) {
    }
}
