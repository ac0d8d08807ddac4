/*
 * Builds the planning-stage city-world blueprint from a world seed. A zone topology and a
 * land/water topology are created first. One city is then laid out around each zone's land anchor,
 * in progression order, and a spawn, an empty region list, hydrology and diagnostics are attached.
 * City layouts come from seeded hashing: each city gets districts of eight plots, protected
 * bounds, an official entrance and a road graph of curved paths. When the anchor-centered cities
 * break the zone, gap or spacing rules, versions other than 3 rerun a grid search with depth-first
 * backtracking. The package-private helpers also build straight and short technical access roads.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.calsator.world.port201.J17Lists;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopologyFactory;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4Factory;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds no state: the only fields are constants, and the private constructor blocks instances.
 */
public final class WorldBlueprintV3Factory
{
    /**
     * Salts XORed into the city-layout and road-curve seeds so both draw different hash streams
     * from one world seed. ROAD_SALT also separates the bend-sign draw from the bend-size draw
     * inside a single curve.
     */
    private static final long CITY_SALT = 0x434954595F56335FL;
    private static final long ROAD_SALT = 0x524F41445F56335FL;
    /**
     * Each district square spans its center plus or minus 56 in X and Z. That holds the plot
     * squares, which reach at most 42 + 10 = 52 blocks out.
     */
    private static final int DISTRICT_HALF_EXTENT = 56;
    /**
     * Margin passed to expand when deriving a city's protected bounds from its district bounds.
     * The certificate fit, the pairwise gap and the zone containment checks all use those
     * protected bounds.
     */
    private static final int CITY_TRANSITION_AND_PROTECTION = 208;
    /**
     * The search grid runs from -192 to 192 in steps of 32. That gives 13 values per axis and 169
     * offsets per zone, and at most 48 fitting candidates per zone are kept for backtracking.
     */
    private static final int C1_CITY_CENTER_SEARCH_RADIUS = 192;
    private static final int C1_CITY_CENTER_SEARCH_STEP = 32;
    private static final int C1_MAX_CITY_CANDIDATES_PER_ZONE = 48;

    private WorldBlueprintV3Factory()
    {
    }

    /**
     * Version 8 uses the non-legacy land/water topology, the full district counts and the current
     * version vector.
     */
    public static WorldBlueprintV3 create(final long worldSeed, final String generatorVersionUniqueId)
    {
        return create(worldSeed, generatorVersionUniqueId, 8);
    }

    /**
     * Version 3 is the only version that builds two-district cities. It never reruns the center
     * search, so its cities always stay centered on the land anchors.
     */
    public static WorldBlueprintV3 createLegacyC0(final long worldSeed, final String generatorVersionUniqueId)
    {
        return create(worldSeed, generatorVersionUniqueId, 3);
    }

    /**
     * Versions 4 and 5 follow the same path as each other and differ only in the blueprint id, the
     * version vector and the plan hash chosen inside create.
     */
    public static WorldBlueprintV3 createLegacyC1(final long worldSeed, final String generatorVersionUniqueId)
    {
        return create(worldSeed, generatorVersionUniqueId, 4);
    }

    public static WorldBlueprintV3 createLegacyC2(final long worldSeed, final String generatorVersionUniqueId)
    {
        return create(worldSeed, generatorVersionUniqueId, 5);
    }

    private static WorldBlueprintV3 create(final long worldSeed, final String sourceUniqueId, final int generatorVersion)
    {
        // Exactly one flag is set for versions 3, 4 and 5. Version 8 leaves all three false and
        // takes every non-legacy branch below, and any other number is rejected before any
        // topology work starts.
        final boolean c0 = generatorVersion == 3;
        final boolean c1 = generatorVersion == 4;
        final boolean c2 = generatorVersion == 5;
        if (!c0 && !c1 && !c2 && generatorVersion != 8)
        {
            throw new IllegalArgumentException("unsupported CITY-WORLD-V3 generator version");
        }
        // The land/water planning is built on top of the zone topology, so the topology must exist
        // first.
        final ZoneTopologyV4 topology = ZoneTopologyV4Factory.create(worldSeed, sourceUniqueId);
        final LandWaterTopology landWater = c0 || c1 || c2
                ? LandWaterTopologyFactory.createLegacy(worldSeed, topology)
                : LandWaterTopologyFactory.create(worldSeed, topology);
        // Cities are collected in MacroZone.progressionOrder(). Later code reads index 0 as the
        // start city, and selectC1CityCenters looks cities up by progressionIndex, so both orders
        // are expected to agree.
        List<WorldBlueprintV3.CitySpec> cities = new ArrayList<>(MacroZone.values().length);
        for (MacroZone zone : MacroZone.progressionOrder())
        {
            // Every zone must have a planning anchor; a missing one makes orElseThrow fail and
            // aborts the whole blueprint.
            LandWaterTopology.LandComponentCertificate certificate = landWater.planningAnchor(zone)
                    .orElseThrow();
            cities.add(city(worldSeed, zone, certificate.centerX(), certificate.centerZ(), c0));
        }
        // Version 3 keeps the anchor-centered cities even when they break the rules. Other
        // versions search only when fleetGeometryValid rejects the first layout, so a valid anchor
        // layout is returned unchanged.
        if (!c0 && !fleetGeometryValid(topology, cities))
        {
            cities = selectC1CityCenters(worldSeed, topology, landWater, cities);
        }
        final WorldBlueprintV3.CitySpec start = cities.get(0);
        // The spawn is placed 50 blocks from the start city's official entrance, stepping along
        // the entrance's outward direction.
        final WorldBlueprintV3.Direction startDirection = start.officialEntrance().outward();
        final WorldBlueprintV3.Point spawnPoint = new WorldBlueprintV3.Point(
                start.officialEntrance().point().x() + startDirection.stepX() * 50,
                start.officialEntrance().point().z() + startDirection.stepZ() * 50);
        final WorldBlueprintV3.SpawnSpec spawn = new WorldBlueprintV3.SpawnSpec(
                start.id(), spawnPoint, startDirection.axis(), 50, 3, 3, 2,
                true, true, true);
        final List<WorldBlueprintV3.RegionSpec> regions = List.of();
        final WorldBlueprintV3.HydrologySpec hydrology = new WorldBlueprintV3.HydrologySpec(
                2, 0, 0, true, true, true);
        // The diagnostics record the topology attempt count plus one and the number of cities; the
        // remaining counters are left at zero.
        final WorldBlueprintV3.Diagnostics diagnostics = new WorldBlueprintV3.Diagnostics(
                landWater.topologyAttempt() + 1, cities.size(), 0, 0, 0, 0, 0, 0, 0, 0);
        // The plan hash is a fixed constant for each generator version and does not depend on
        // worldSeed or the source id. It also keys the empty external POI plan.
        final String planHash = c0
                ? "db7bd212cea303c303d9779ca8e540a2cc9baf59a0a13e630a0cedc77056c7fe"
                : c1
                ? "f16f1e46917ec03baa7d6f6b7690560db8f05ff9142b8809c4a3ea12c3c3d806"
                : c2
                ? "5e1e1b029c9b668296cd3746b728b185b44023190b406d43d86b4f6bea629744"
                : "8c7d6432e631859846f494c4504baa21b5f347bff0972c8200d4809c5cc1868f";
        final ExternalPoiConnectionPlan externalPoiPlan = ExternalPoiConnectionPlan.empty(planHash);
        // The blueprint id and the version vector are picked by the same version flags as the plan
        // hash. The stage is PLANNING, and the list passed after cities is empty.
        return new WorldBlueprintV3(
                1, c0 ? "b7_settlements:city_world_v3_c0"
                        : c1 ? "b7_settlements:city_world_v3_c1"
                        : c2 ? "b7_settlements:city_world_v3_c2" : "b7_settlements:city_world_v3_c3_lazy_v2",
                c0 ? WorldBlueprintV3.VersionSpec.legacyC0Vector()
                        : c1 ? WorldBlueprintV3.VersionSpec.legacyC1Vector()
                        : c2 ? WorldBlueprintV3.VersionSpec.legacyC2Vector() : WorldBlueprintV3.VersionSpec.current(),
                worldSeed, sourceUniqueId, planHash,
                WorldBlueprintV3.BlueprintStage.PLANNING, topology, landWater,
                cities, List.of(), spawn, hydrology, regions, externalPoiPlan, diagnostics);
    }

    /**
     * For every zone, searches a grid of city centers around the zone's land anchor and keeps those whose
     * protected bounds lie inside the land certificate and the zone. Then picks one candidate per zone so that
     * adjacent city centers are 1000 to 5000 blocks apart and all protected bounds keep a gap of at least 128.
     */
    private static ArrayList<WorldBlueprintV3.CitySpec> selectC1CityCenters(
            final long worldSeed,
            final ZoneTopologyV4 topology,
            final LandWaterTopology landWater,
            final List<WorldBlueprintV3.CitySpec> initialCities)
    {
        // There is one candidate list per zone, in progression order, so a list's index equals the
        // zoneIndex that selectCityChain uses.
        final ArrayList<List<WorldBlueprintV3.CitySpec>> candidateLists = new ArrayList<>(MacroZone.values().length);
        for (MacroZone zone : MacroZone.progressionOrder())
        {
            final LandWaterTopology.LandComponentCertificate certificate = landWater.planningAnchor(zone).orElseThrow();
            final WorldBlueprintV3.CitySpec initial = initialCities.get(zone.progressionIndex());
            // The start forest city is never moved. Its anchor-centered spec is its only
            // candidate, and if it does not fit the certificate the whole search fails at once.
            if (zone == MacroZone.START_FOREST)
            {
                if (!cityFitsCertificateAndZone(initial, certificate, topology))
                {
                    throw new IllegalStateException("C1 start city no longer fits its guaranteed land certificate");
                }
                candidateLists.add(List.of(initial));
                continue;
            }
            // All candidates of one zone share the same layout, id and entrance direction, because
            // city() seeds from worldSeed and the zone alone. Only the center moves.
            final ArrayList<Offset> offsets = new ArrayList<>();
            for (int x = -C1_CITY_CENTER_SEARCH_RADIUS;
                 x <= C1_CITY_CENTER_SEARCH_RADIUS;
                 x += C1_CITY_CENTER_SEARCH_STEP)
            {
                for (int z = -C1_CITY_CENTER_SEARCH_RADIUS;
                     z <= C1_CITY_CENTER_SEARCH_RADIUS;
                     z += C1_CITY_CENTER_SEARCH_STEP)
                {
                    // The tie-breaker hash mixes seed, zone and offset. Offsets at equal distance,
                    // such as (32,0) and (0,32), are therefore ordered per world rather than by
                    // loop order.
                    final long tie = CityWorldV3Math.mix64(
                            worldSeed ^ zone.progressionIndex() * -7_046_029_254_386_353_131L
                                    ^ x * -3_335_678_366_873_096_957L
                                    ^ z * -7_723_592_293_110_705_685L);
                    offsets.add(new Offset(x, z, x * x + z * z, tie));
                }
            }
            // Nearest offsets come first, so the anchor itself, (0,0), is tried first and the
            // chain search prefers cities close to the anchor.
            offsets.sort(Comparator.comparingInt(Offset::distanceSquared)
                    .thenComparingLong(Offset::tie));
            final ArrayList<WorldBlueprintV3.CitySpec> validCandidates = new ArrayList<>();
            for (Offset offset : offsets)
            {
                // Offset (0,0) reuses the initial spec. Because version 3 never reaches this
                // method, that spec was also built with c0 false and matches what city() would
                // produce here.
                final WorldBlueprintV3.CitySpec candidate = offset.x() == 0 && offset.z() == 0
                        ? initial
                        : city(worldSeed, zone, certificate.centerX() + offset.x(),
                                certificate.centerZ() + offset.z(), false);
                if (!cityFitsCertificateAndZone(candidate, certificate, topology))
                {
                    continue;
                }
                validCandidates.add(candidate);
                // Scanning stops after 48 fits, which bounds the backtracking below. When fewer
                // centers fit, all of them are kept.
                if (validCandidates.size() == C1_MAX_CITY_CANDIDATES_PER_ZONE)
                {
                    break;
                }
            }
            // A zone with no fitting center ends the search, since no chain could include it.
            if (validCandidates.isEmpty())
            {
                throw new IllegalStateException(
                        "C1 found no city center inside guaranteed land for " + zone.serializedName());
            }
            candidateLists.add(List.copyOf(validCandidates));
        }
        final ArrayList<WorldBlueprintV3.CitySpec> selected = new ArrayList<>(MacroZone.values().length);
        if (!selectCityChain(0, candidateLists, selected))
        {
            // The failure message lists how many candidates each zone had, in progression order.
            final List<Integer> counts = candidateLists.stream().map(List::size).toList();
            throw new IllegalStateException("C1 could not resolve a valid five-city chain inside guaranteed land; candidate_counts="
                    + counts);
        }
        return selected;
    }

    /**
     * Depth-first backtracking over the zones. It tries the candidates of zoneIndex in list order,
     * adds the first that passes, and recurses into the next zone; if that branch fails, the
     * candidate is removed again. Reaching zoneIndex == size means every zone has a city. On
     * overall failure every add has been undone, so selected is empty again.
     */
    private static boolean selectCityChain(
            final int zoneIndex,
            final List<List<WorldBlueprintV3.CitySpec>> candidateLists,
            final ArrayList<WorldBlueprintV3.CitySpec> selected)
    {
        if (zoneIndex == candidateLists.size())
        {
            return true;
        }
        for (WorldBlueprintV3.CitySpec candidate : candidateLists.get(zoneIndex))
        {
            // Center distance is checked only against the city chosen for the previous zone, and
            // it must lie between 1000 and 5000 blocks inclusive. Example: centers (0,0) and
            // (600,800) are exactly 1000 apart and pass.
            if (!selected.isEmpty())
            {
                final WorldBlueprintV3.Point previousCenter = J17Lists.last(selected).center();
                final double centerDistance = Math.hypot(
                        (double) candidate.center().x() - previousCenter.x(),
                        (double) candidate.center().z() - previousCenter.z());
                if (centerDistance < 1_000.0D || centerDistance > 5_000.0D)
                {
                    continue;
                }
            }
            // Unlike the distance rule, the gap of at least 128 is checked against every city
            // already chosen, not only the last one.
            boolean fullySeparated = true;
            for (WorldBlueprintV3.CitySpec other : selected)
            {
                if (candidate.protectedBounds().gap(other.protectedBounds()) < 128.0D)
                {
                    fullySeparated = false;
                    break;
                }
            }
            if (!fullySeparated)
            {
                continue;
            }
            selected.add(candidate);
            if (selectCityChain(zoneIndex + 1, candidateLists, selected))
            {
                return true;
            }
            J17Lists.removeLast(selected);
        }
        return false;
    }

    /**
     * Checks that the protected bounds lie inside the certificate square (center plus or minus
     * halfExtentBlocks, with inclusive edges) and inside the city's zone. Example: center (0,0)
     * with half extent 500 accepts minX -500 but rejects -501.
     */
    private static boolean cityFitsCertificateAndZone(
            final WorldBlueprintV3.CitySpec city,
            final LandWaterTopology.LandComponentCertificate certificate,
            final ZoneTopologyV4 topology)
    {
        final WorldBlueprintV3.Bounds bounds = city.protectedBounds();
        final int halfExtent = certificate.halfExtentBlocks();
        return bounds.minX() >= certificate.centerX() - halfExtent
                && bounds.minZ() >= certificate.centerZ() - halfExtent
                && bounds.maxX() <= certificate.centerX() + halfExtent
                && bounds.maxZ() <= certificate.centerZ() + halfExtent
                && topology.conservativelyContains(
                        city.zone(), bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ());
    }

    /**
     * Applies the chain search's rules to a finished list: zone containment of each protected
     * bound, a gap of at least 128 between every pair, and 1000 to 5000 blocks between consecutive
     * centers. It does not test certificate fit. An empty or single-city list passes.
     */
    private static boolean fleetGeometryValid(
            final ZoneTopologyV4 topology,
            final List<WorldBlueprintV3.CitySpec> cities)
    {
        for (WorldBlueprintV3.CitySpec city : cities)
        {
            final WorldBlueprintV3.Bounds bounds = city.protectedBounds();
            if (!topology.conservativelyContains(
                    city.zone(), bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ()))
            {
                return false;
            }
        }
        for (int left = 0; left < cities.size(); left++)
        {
            for (int right = left + 1; right < cities.size(); right++)
            {
                if (cities.get(left).protectedBounds()
                        .gap(cities.get(right).protectedBounds()) < 128.0D)
                {
                    return false;
                }
            }
        }
        for (int index = 1; index < cities.size(); index++)
        {
            final WorldBlueprintV3.Point previousCenter = cities.get(index - 1).center();
            final WorldBlueprintV3.Point currentCenter = cities.get(index).center();
            final double distance = Math.hypot((double) currentCenter.x() - previousCenter.x(),
                    (double) currentCenter.z() - previousCenter.z());
            if (distance < 1_000.0D || distance > 5_000.0D)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Grid offset from the anchor, with its squared distance (at most 2 * 192 * 192 = 73728) and
     * its tie hash; both extra fields are used only for sorting.
     */
    private record Offset(int x, int z, int distanceSquared, long tie)
    {
    }

    /**
     * Lays out one city around the given center. Every choice comes from one seed per world and
     * zone: contour 68 to 78, trunk axis from bit 0, district spacing 136 to 160, district count
     * and entrance side. With c0 set, the city stops at two districts; otherwise 2 to 4 more come
     * from a fixed offset table.
     */
    private static WorldBlueprintV3.CitySpec city(final long worldSeed, final MacroZone zone,
                                                  final int centerX, final int centerZ,
                                                  final boolean c0)
    {
        final long seed = CityWorldV3Math.mix64(worldSeed ^ CITY_SALT ^ zone.progressionIndex() * -7_046_029_254_386_353_131L);
        final int terrainContour = 68 + Math.floorMod((int) (seed >>> 16), 11);
        final boolean horizontalTrunk = (seed & 1L) != 0L;
        final int districtSpacing = 136 + Math.floorMod((int) (seed >>> 8), 25);
        // When horizontalTrunk is true, the first two districts are offset along Z; otherwise they
        // are offset along X. Each sits half the spacing from the center, and integer division
        // keeps them symmetric: spacing 137 gives -68 and +68.
        final int firstX = centerX + (horizontalTrunk ? 0 : -districtSpacing / 2);
        final int firstZ = centerZ + (horizontalTrunk ? -districtSpacing / 2 : 0);
        final int secondX = centerX + (horizontalTrunk ? 0 : districtSpacing / 2);
        final int secondZ = centerZ + (horizontalTrunk ? districtSpacing / 2 : 0);
        final ArrayList<WorldBlueprintV3.DistrictSpec> districts = new ArrayList<>();
        districts.add(district(worldSeed, zone, 0, firstX, firstZ, terrainContour));
        // The second district's contour differs from the city contour by -2 to +2.
        districts.add(district(worldSeed, zone, 1, secondX, secondZ, terrainContour + Math.floorMod((int) (seed >>> 32), 5) - 2));
        if (!c0)
        {
            // districtCount is 4, 5 or 6, so indices 2 to districtCount-1 use the first 2, 3 or
            // all 4 rows of extraCoordinates.
            final int districtCount = 4 + Math.floorMod((int) (seed >>> 40), 3);
            final int orthogonalSpacing = districtSpacing;
            final int[][] extraCoordinates = horizontalTrunk
                    ? new int[][]{{-orthogonalSpacing, 0}, {orthogonalSpacing, 0}, {orthogonalSpacing, orthogonalSpacing}, {-orthogonalSpacing, -orthogonalSpacing}}
                    : new int[][]{{0, -orthogonalSpacing}, {0, orthogonalSpacing}, {orthogonalSpacing, orthogonalSpacing}, {-orthogonalSpacing, -orthogonalSpacing}};
            for (int index = 2; index < districtCount; index++)
            {
                final int[] offset = extraCoordinates[index - 2];
                // Each extra district gets its own hash from its index, which moves its contour by
                // -4 to +4.
                final int districtContour = terrainContour + Math.floorMod((int) CityWorldV3Math.mix64(seed ^ index * -7_046_029_254_386_353_131L), 9) - 4;
                districts.add(district(worldSeed, zone, index, centerX + offset[0], centerZ + offset[1], districtContour));
            }
        }
        // City bounds are the union of the district squares. Example: center (1000,2000),
        // horizontalTrunk true, spacing 140 and four districts give centers (1000,1930),
        // (1000,2070), (860,2000) and (1140,2000). The bounds are then 804..1196 in X and
        // 1874..2126 in Z.
        final int minX = districts.stream().mapToInt(district -> district.bounds().minX()).min().orElseThrow();
        final int minZ = districts.stream().mapToInt(district -> district.bounds().minZ()).min().orElseThrow();
        final int maxX = districts.stream().mapToInt(district -> district.bounds().maxX()).max().orElseThrow();
        final int maxZ = districts.stream().mapToInt(district -> district.bounds().maxZ()).max().orElseThrow();
        final WorldBlueprintV3.Bounds bounds = new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
        final WorldBlueprintV3.Bounds protectedBounds = bounds.expand(CITY_TRANSITION_AND_PROTECTION);
        // Direction.values() is indexed with a value from 0 to 3. The switch puts the entrance on
        // the matching edge of the unprotected bounds, in line with the city center; for example,
        // NORTH gives (centerX, minZ).
        final WorldBlueprintV3.Direction direction = WorldBlueprintV3.Direction.values()[Math.floorMod((int) (seed >>> 48), 4)];
        final WorldBlueprintV3.Point entrancePoint = switch (direction)
        {
            case NORTH -> new WorldBlueprintV3.Point(centerX, bounds.minZ());
            case EAST -> new WorldBlueprintV3.Point(bounds.maxX(), centerZ);
            case SOUTH -> new WorldBlueprintV3.Point(centerX, bounds.maxZ());
            case WEST -> new WorldBlueprintV3.Point(bounds.minX(), centerZ);
        };
        final WorldBlueprintV3.EntranceSpec entrance = new WorldBlueprintV3.EntranceSpec(entrancePoint, direction, direction.axis());
        final WorldBlueprintV3.RoadGraphSpec roadGraph = roadGraph(worldSeed, zone, districts, entrance);
        final WorldBlueprintV3.EarthworkSpec earthwork = WorldBlueprintV3.EarthworkSpec.planning();
        // The id is built from the zone index and the seed in unsigned base 36, so every candidate
        // for one zone has the same id.
        return new WorldBlueprintV3.CitySpec("city_" + zone.progressionIndex() + "_" + Long.toUnsignedString(seed, 36),
                zone, new WorldBlueprintV3.Point(centerX, centerZ), terrainContour, districts,
                roadGraph, entrance, bounds, protectedBounds, earthwork, 1, true);
    }

    /**
     * Builds a district square with eight plots on a 3x3 grid of offsets 0 or ±42, leaving the
     * middle cell empty. Each plot spans its center ±10. The plot entrance sits on the side facing
     * the district center, using the X side when |x| >= |z|. So plot (-42,-42) gets entrance
     * offset (-32,-42), and plot (0,-42) gets (0,-32).
     */
    private static WorldBlueprintV3.DistrictSpec district(final long worldSeed, final MacroZone zone,
                                                          final int index, final int centerX,
                                                          final int centerZ,
                                                          final int terrainContour)
    {
        final String districtId = "district_" + index;
        final WorldBlueprintV3.Bounds bounds = new WorldBlueprintV3.Bounds(
                centerX - DISTRICT_HALF_EXTENT, centerZ - DISTRICT_HALF_EXTENT,
                centerX + DISTRICT_HALF_EXTENT, centerZ + DISTRICT_HALF_EXTENT);
        final int[][] plotCenters = {
                {-42, -42}, {0, -42}, {42, -42}, {-42, 0},
                {42, 0}, {-42, 42}, {0, 42}, {42, 42}
        };
        final ArrayList<WorldBlueprintV3.PlotSpec> plots = new ArrayList<>(plotCenters.length);
        for (int plotIndex = 0; plotIndex < plotCenters.length; plotIndex++)
        {
            final int plotX = centerX + plotCenters[plotIndex][0];
            final int plotZ = centerZ + plotCenters[plotIndex][1];
            final WorldBlueprintV3.Bounds plotBounds = new WorldBlueprintV3.Bounds(plotX - 10, plotZ - 10, plotX + 10, plotZ + 10);
            final int relativeX = plotX - centerX;
            final int relativeZ = plotZ - centerZ;
            final WorldBlueprintV3.Point entrance;
            if (Math.abs(relativeX) >= Math.abs(relativeZ))
            {
                entrance = new WorldBlueprintV3.Point(plotX - Integer.signum(relativeX) * 10, plotZ);
            }
            else
            {
                entrance = new WorldBlueprintV3.Point(plotX, plotZ - Integer.signum(relativeZ) * 10);
            }
            plots.add(new WorldBlueprintV3.PlotSpec(districtId + "_plot_" + plotIndex, plotBounds, entrance));
        }
        return new WorldBlueprintV3.DistrictSpec(districtId, terrainContour, bounds, plots);
    }

    /**
     * Builds the road graph in a fixed order: district trunk paths first, then one LOCAL access
     * path per plot, then a SECONDARY path to the official entrance. Node ids are the district ids
     * and plot ids, with the literal node official_entrance appended last.
     */
    private static WorldBlueprintV3.RoadGraphSpec roadGraph(final long worldSeed, final MacroZone zone,
                                                            final List<WorldBlueprintV3.DistrictSpec> districts,
                                                            final WorldBlueprintV3.EntranceSpec entrance)
    {
        final ArrayList<String> districtIds = new ArrayList<>();
        final ArrayList<String> plotIds = new ArrayList<>();
        final ArrayList<WorldBlueprintV3.RoadPath> paths = new ArrayList<>();
        for (WorldBlueprintV3.DistrictSpec district : districts)
        {
            districtIds.add(district.id());
        }
        final WorldBlueprintV3.Point firstCenter = center(districts.get(0).bounds());
        // A two-district city gets a single trunk. Larger cities get a star of trunks from
        // district 0 to each other district, each seeded with its index.
        if (districts.size() == 2)
        {
            final WorldBlueprintV3.Point secondCenter = center(districts.get(1).bounds());
            paths.add(curvedPath("district_trunk", districts.get(0).id(),
                    districts.get(1).id(), WorldBlueprintV3.RoadClass.PRIMARY,
                    9, "b7_settlements:road/asphalt_damaged", firstCenter, secondCenter,
                    worldSeed ^ ROAD_SALT ^ zone.progressionIndex()));
        }
        else
        {
            for (int districtIndex = 1; districtIndex < districts.size(); districtIndex++)
            {
                final WorldBlueprintV3.Point districtCenter = center(districts.get(districtIndex).bounds());
                paths.add(curvedPath("district_trunk_0_" + districtIndex,
                        districts.get(0).id(), districts.get(districtIndex).id(),
                        WorldBlueprintV3.RoadClass.PRIMARY, 9,
                        "b7_settlements:road/asphalt_damaged", firstCenter, districtCenter,
                        worldSeed ^ ROAD_SALT ^ zone.progressionIndex()
                                ^ districtIndex * -7_046_029_254_386_353_131L));
            }
        }
        for (int districtIndex = 0; districtIndex < districts.size(); districtIndex++)
        {
            final WorldBlueprintV3.DistrictSpec district = districts.get(districtIndex);
            final WorldBlueprintV3.Point districtCenter = center(district.bounds());
            for (int plotIndex = 0; plotIndex < district.plots().size(); plotIndex++)
            {
                final WorldBlueprintV3.PlotSpec plot = district.plots().get(plotIndex);
                plotIds.add(plot.id());
                // Access seeds combine the district index, shifted into the high 32 bits, with the
                // plot index but leave out the zone. Equal district and plot indices in different
                // cities therefore get the same bend draw.
                paths.add(curvedPath(district.id() + "_access_" + plotIndex,
                        district.id(), plot.id(), WorldBlueprintV3.RoadClass.LOCAL, 5,
                        "b7_settlements:road/local_damaged", districtCenter, plot.entrance(),
                        worldSeed ^ ROAD_SALT ^ (long) districtIndex << 32 ^ plotIndex));
            }
        }
        // Finds the district center nearest the entrance; the strict < keeps the lower index when
        // distances tie.
        int nearestIndex = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int districtIndex = 0; districtIndex < districts.size(); districtIndex++)
        {
            final int distance = squaredDistance(center(districts.get(districtIndex).bounds()), entrance.point());
            if (distance < nearestDistance)
            {
                nearestDistance = distance;
                nearestIndex = districtIndex;
            }
        }
        final WorldBlueprintV3.Point nearestDistrictCenter = center(districts.get(nearestIndex).bounds());
        paths.add(curvedPath("official_access", districts.get(nearestIndex).id(), "official_entrance",
                WorldBlueprintV3.RoadClass.SECONDARY, 7, "b7_settlements:road/asphalt_damaged",
                nearestDistrictCenter, entrance.point(), worldSeed ^ ROAD_SALT ^ 0x4F4646494349414CL));
        plotIds.add("official_entrance");
        return new WorldBlueprintV3.RoadGraphSpec(2, districtIds, plotIds, paths);
    }

    /**
     * Samples a cubic Bezier from from to to, with control points at 28% and 72% along the chord
     * pushed to opposite sides, giving an S-shaped polyline. The result is kept only if it has at
     * least five points, a point off the chord and two turns. Otherwise fallbackCurve replaces it,
     * and if that still lacks two turns an exception is thrown.
     */
    static WorldBlueprintV3.RoadPath curvedPath(final String id, final String fromNodeId, final String toNodeId,
                                                final WorldBlueprintV3.RoadClass roadClass, final int width,
                                                final String surfaceBlockId, final WorldBlueprintV3.Point from,
                                                final WorldBlueprintV3.Point to, final long seed)
    {
        final double deltaX = (double) to.x() - from.x();
        final double deltaZ = (double) to.z() - from.z();
        // Length is clamped to 1 so the normal stays finite when the endpoints coincide. That case
        // then collapses to a single point, and fallbackCurve rejects it.
        final double length = Math.max(1.0D, Math.hypot(deltaX, deltaZ));
        final double normalX = -deltaZ / length;
        final double normalZ = deltaX / length;
        // bend ranges from 4 to maximumBend, where maximumBend is length/5 clamped to 5..18.
        // Example: length 100 gives maximumBend 18 and a bend of 4 to 18, whose sign is drawn
        // next.
        final int maximumBend = Math.max(5, Math.min(18, (int) Math.round(length / 5.0D)));
        int bend = 4 + Math.floorMod((int) CityWorldV3Math.mix64(seed), maximumBend - 3);
        if ((CityWorldV3Math.mix64(seed ^ ROAD_SALT) & 1L) == 0L)
        {
            bend = -bend;
        }
        // The second control point is pushed to the opposite side of the chord, by bend times 0.48
        // times this factor.
        final double secondBend = 0.72D + CityWorldV3Math.unit(seed ^ 0x43555256455F5041L) * 0.42D;
        final double firstControlX = from.x() + deltaX * 0.28D + normalX * bend;
        final double firstControlZ = from.z() + deltaZ * 0.28D + normalZ * bend;
        final double secondControlX = from.x() + deltaX * 0.72D - normalX * bend * 0.48D * secondBend;
        final double secondControlZ = from.z() + deltaZ * 0.72D - normalZ * bend * 0.48D * secondBend;
        // The sample count is length/12 rounded up and clamped to 4..14. Length 100 gives 9 steps,
        // so at most 10 points before repeats are dropped.
        final int steps = Math.max(4, Math.min(14, (int) Math.ceil(length / 12.0D)));
        final ArrayList<WorldBlueprintV3.Point> points = new ArrayList<>(steps + 1);
        for (int step = 0; step <= steps; step++)
        {
            final double progress = step / (double) steps;
            final double inverse = 1.0D - progress;
            final WorldBlueprintV3.Point point = new WorldBlueprintV3.Point(
                    (int) Math.round(inverse * inverse * inverse * from.x()
                            + 3.0D * inverse * inverse * progress * firstControlX
                            + 3.0D * inverse * progress * progress * secondControlX
                            + progress * progress * progress * to.x()),
                    (int) Math.round(inverse * inverse * inverse * from.z()
                            + 3.0D * inverse * inverse * progress * firstControlZ
                            + 3.0D * inverse * progress * progress * secondControlZ
                            + progress * progress * progress * to.z()));
            // Rounding can put successive samples on the same block. Repeats are dropped so that
            // turns are counted only between distinct points.
            if (points.isEmpty() || !J17Lists.last(points).equals(point))
            {
                points.add(point);
            }
        }
        // Forces the exact endpoints so the path joins its two nodes.
        if (!points.get(0).equals(from))
        {
            points.add(0, from);
        }
        if (!J17Lists.last(points).equals(to))
        {
            points.add(to);
        }
        // Rasterizations that are too short or too flat are replaced wholesale with the five-point
        // fallback, for example when rounding leaves fewer than five distinct points.
        if (points.size() < 5 || !hasContractBend(points)
                || localDirectionChanges(points) < 2)
        {
            points.clear();
            points.addAll(fallbackCurve(from, to, seed));
        }
        // This check covers both outcomes, so a fallback with fewer than two turns still throws.
        if (localDirectionChanges(points) < 2)
        {
            throw new IllegalStateException("V3 road curve rasterized without two real turns: "
                    + id + " start=" + from + " end=" + to + " points=" + points);
        }
        return new WorldBlueprintV3.RoadPath(id, fromNodeId, toNodeId, roadClass, width,
                surfaceBlockId, List.copyOf(points));
    }

    /**
     * Defaults the road class to LOCAL.
     */
    static WorldBlueprintV3.RoadPath technicalBuildingAccessPath(
            final String id,
            final String fromNodeId,
            final String toNodeId,
            final int width,
            final String surfaceBlockId,
            final WorldBlueprintV3.Point buildingEntrance,
            final WorldBlueprintV3.Point connector)
    {
        return technicalBuildingAccessPath(id, fromNodeId, toNodeId,
                WorldBlueprintV3.RoadClass.LOCAL, width, surfaceBlockId,
                buildingEntrance, connector);
    }

    /**
     * Builds a two-point connector from the building entrance to the connector point and accepts
     * only the LOCAL and FOOTPATH classes. Its trailing flags, true and false, are the reverse of
     * straightRoadPath's false and true.
     */
    static WorldBlueprintV3.RoadPath technicalBuildingAccessPath(
            final String id,
            final String fromNodeId,
            final String toNodeId,
            final WorldBlueprintV3.RoadClass roadClass,
            final int width,
            final String surfaceBlockId,
            final WorldBlueprintV3.Point buildingEntrance,
            final WorldBlueprintV3.Point connector)
    {
        if (roadClass != WorldBlueprintV3.RoadClass.LOCAL
                && roadClass != WorldBlueprintV3.RoadClass.FOOTPATH)
        {
            throw new IllegalArgumentException(
                    "technical building access must be local or footpath");
        }
        return new WorldBlueprintV3.RoadPath(id, fromNodeId, toNodeId,
                roadClass, width, surfaceBlockId, List.of(buildingEntrance, connector),
                true, false, List.of());
    }

    /**
     * The two points must share exactly one coordinate; identical or diagonal pairs throw. Paths
     * of 8 blocks or less become technical paths, which also requires LOCAL or FOOTPATH, and
     * longer ones become straight paths. Example: (10,5) to (10,12) is 7 long and technical, while
     * (10,5) to (10,20) is 15 long and straight.
     */
    static WorldBlueprintV3.RoadPath buildingAccessPath(final String id, final String fromNodeId,
                                                        final String toNodeId,
                                                        final WorldBlueprintV3.RoadClass roadClass,
                                                        final int width, final String surfaceBlockId,
                                                        final WorldBlueprintV3.Point buildingEntrance,
                                                        final WorldBlueprintV3.Point streetConnector)
    {
        final int deltaX = Math.abs(streetConnector.x() - buildingEntrance.x());
        final int deltaZ = Math.abs(streetConnector.z() - buildingEntrance.z());
        if (deltaX + deltaZ == 0 || deltaX != 0 && deltaZ != 0)
        {
            throw new IllegalArgumentException("building access must follow its cardinal AccessGeometry");
        }
        // addExact throws ArithmeticException instead of wrapping if the sum overflows int.
        return Math.addExact(deltaX, deltaZ) <= 8
                ? technicalBuildingAccessPath(id, fromNodeId, toNodeId, roadClass, width,
                surfaceBlockId, buildingEntrance, streetConnector)
                : straightRoadPath(id, fromNodeId, toNodeId, roadClass, width, surfaceBlockId,
                buildingEntrance, streetConnector);
    }

    /**
     * Builds a two-point path with no curve check and no restriction on road class.
     */
    static WorldBlueprintV3.RoadPath straightRoadPath(final String id, final String fromNodeId,
                                                      final String toNodeId,
                                                      final WorldBlueprintV3.RoadClass roadClass,
                                                      final int width, final String surfaceBlockId,
                                                      final WorldBlueprintV3.Point from,
                                                      final WorldBlueprintV3.Point to)
    {
        return new WorldBlueprintV3.RoadPath(id, fromNodeId, toNodeId, roadClass, width,
                surfaceBlockId, List.of(from, to), false, true, List.of());
    }

    /**
     * Builds a five-point zigzag: points at one quarter, half and three quarters of the way,
     * shifted sideways by bend, bend+2 and -bend along a unit normal to the dominant axis.
     * Example: (0,0) to (20,0) with side 1 and bend 3 gives (0,0), (5,3), (10,5), (15,-3), (20,0),
     * which has three turns.
     */
    private static ArrayList<WorldBlueprintV3.Point> fallbackCurve(
            final WorldBlueprintV3.Point from,
            final WorldBlueprintV3.Point to,
            final long seed)
    {
        final int deltaX = to.x() - from.x();
        final int deltaZ = to.z() - from.z();
        if ((deltaX | deltaZ) == 0)
        {
            throw new IllegalArgumentException("V3 curve endpoints must not coincide");
        }
        final int perpendicularX;
        final int perpendicularZ;
        // The normal is the dominant axis turned a quarter turn, matching the (-deltaZ, deltaX)
        // normal that curvedPath uses.
        if (Math.abs(deltaX) >= Math.abs(deltaZ))
        {
            perpendicularX = 0;
            perpendicularZ = Integer.signum(deltaX);
        }
        else
        {
            perpendicularX = -Integer.signum(deltaZ);
            perpendicularZ = 0;
        }
        final int side = (CityWorldV3Math.mix64(seed) & 1L) == 0L ? 1 : -1;
        final int normalX = perpendicularX * side;
        final int normalZ = perpendicularZ * side;
        // bend ranges from 2 to maxBend, where maxBend is the larger axis distance divided by 4
        // and clamped to 2..5; at maxBend 2 only a bend of 2 is possible.
        final int maxBend = Math.max(2, Math.min(5, Math.max(Math.abs(deltaX), Math.abs(deltaZ)) / 4));
        final int bend = 2 + Math.floorMod((int) CityWorldV3Math.mix64(seed ^ ROAD_SALT), maxBend - 1);
        final ArrayList<WorldBlueprintV3.Point> points = new ArrayList<>(5);
        points.add(from);
        points.add(new WorldBlueprintV3.Point(from.x() + Math.floorDiv(deltaX, 4)
                + normalX * bend, from.z() + Math.floorDiv(deltaZ, 4) + normalZ * bend));
        points.add(new WorldBlueprintV3.Point(from.x() + Math.floorDiv(deltaX, 2)
                + normalX * (bend + 2), from.z() + Math.floorDiv(deltaZ, 2)
                + normalZ * (bend + 2)));
        points.add(new WorldBlueprintV3.Point(from.x() + Math.floorDiv(deltaX * 3, 4)
                - normalX * bend, from.z() + Math.floorDiv(deltaZ * 3, 4)
                - normalZ * bend));
        points.add(to);
        return points;
    }

    /**
     * Returns true when some interior point's cross product with the start-to-end chord has
     * magnitude at least 4, meaning the point lies at least 4/chordLength blocks off the chord.
     * Long arithmetic keeps products of int coordinates from overflowing.
     */
    private static boolean hasContractBend(final List<WorldBlueprintV3.Point> points)
    {
        final WorldBlueprintV3.Point start = points.get(0);
        final WorldBlueprintV3.Point end = J17Lists.last(points);
        final long axisX = (long) end.x() - start.x();
        final long axisZ = (long) end.z() - start.z();
        for (int index = 1; index < points.size() - 1; index++)
        {
            final WorldBlueprintV3.Point point = points.get(index);
            final long cross = axisX * ((long) point.z() - start.z())
                    - axisZ * ((long) point.x() - start.x());
            if (Math.abs(cross) >= 4L)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts interior points where the incoming and outgoing segments are not parallel, i.e. their
     * cross product is nonzero. A straight continuation or an exact reversal counts as no change.
     */
    private static int localDirectionChanges(final List<WorldBlueprintV3.Point> points)
    {
        int changes = 0;
        for (int index = 1; index < points.size() - 1; index++)
        {
            final WorldBlueprintV3.Point before = points.get(index - 1);
            final WorldBlueprintV3.Point point = points.get(index);
            final WorldBlueprintV3.Point after = points.get(index + 1);
            final long incomingX = (long) point.x() - before.x();
            final long incomingZ = (long) point.z() - before.z();
            final long outgoingX = (long) after.x() - point.x();
            final long outgoingZ = (long) after.z() - point.z();
            if (incomingX * outgoingZ - incomingZ * outgoingX != 0L)
            {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Midpoint of the bounds, rounded toward the minimum edge for odd widths: 944..1056 gives
     * 1000, and 0..5 gives 2.
     */
    private static WorldBlueprintV3.Point center(final WorldBlueprintV3.Bounds bounds)
    {
        return new WorldBlueprintV3.Point(bounds.minX() + (bounds.maxX() - bounds.minX()) / 2,
                bounds.minZ() + (bounds.maxZ() - bounds.minZ()) / 2);
    }

    /**
     * Squared distance in int, used only to compare which district lies nearest the entrance.
     */
    private static int squaredDistance(final WorldBlueprintV3.Point left, final WorldBlueprintV3.Point right)
    {
        final int deltaX = left.x() - right.x();
        final int deltaZ = left.z() - right.z();
        return deltaX * deltaX + deltaZ * deltaZ;
    }
}
