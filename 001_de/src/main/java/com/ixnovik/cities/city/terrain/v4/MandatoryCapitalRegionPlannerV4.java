/*
 * Computes the regional plan for one world's mandatory capitals from the room source and the
 * natural terrain. planAnchor plans each role on its own: it centres the capital on the room's
 * anchor, takes a median constructive ground height, lifts it over wet samples and derives four
 * gateway strips at that height. These per-role runs may share worker threads. The finished
 * anchors then get disk-shaped protection footprints that must not overlap. Everything is
 * assembled into one MandatoryCapitalRegionsV4 tagged with the macro layout root and the current
 * revision and environment constants.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntBinaryOperator;

/**
 * Plans the regional layout of the five mandatory V4 capitals: one anchor in each biome room, a
 * flat core at a stable constructive ground height kept dry above natural surface water, four
 * gateways and the protected footprint around each capital.
 */
public final class MandatoryCapitalRegionPlannerV4 {
    /** Planner threads by default, one per processor less one, never below one. */
    private static final int DEFAULT_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    /** Spacing of the ground samples taken over a capital core. */
    static final int SAMPLE_SPACING_BLOCKS = 16;
    /** Gateway strips are this many blocks to either side of the capital axis (13 wide, the road terminal's width). */
    static final int GATEWAY_HALF_WIDTH_BLOCKS = 6;

    /** Plans the regional layout of the five capitals of one world. */
    public MandatoryCapitalRegionsV4 planWithStableConstructiveHeights(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String dimensionId,
            DtcV4MandatoryCapitalRoomSource source,
            DtcV4NaturalTerrain terrain) {
        Objects.requireNonNull(profile, "terrain profile");
        Objects.requireNonNull(dimensionId, "dimension id");
        Objects.requireNonNull(source, "capital room source");
        Objects.requireNonNull(terrain, "natural terrain");
        // Seed and dimension must match the room source, so rooms and constructive heights from
        // another world are never mixed into this plan.
        if (source.worldSeed() != worldSeed || !source.dimensionId().equals(dimensionId)) {
            throw new IllegalArgumentException("Capital room source belongs to another world");
        }
        MandatoryCapitalRegionsV4.BiomeRole[] roles = MandatoryCapitalRegionsV4.BiomeRole.values();
        // Natural terrain is sampled from the worker threads only when it allows concurrent queries.
        int threads = terrain.supportsConcurrentPlanningQueries()
                ? Math.min(DEFAULT_THREADS, Math.max(1, Runtime.getRuntime().availableProcessors() - 1))
                : 1;
        // Anchors are computed per role with the chosen thread count, and the returned list is
        // then walked in order to build one protection zone per anchor.
        List<MandatoryCapitalRegionsV4.CapitalRegion> anchors = DtcV4CityTerrainLifecycle.inRoleOrder(
                roles, threads, "dtc-v4-region-planner-",
                role -> planAnchor(profile, role, source, terrain));
        List<MandatoryCapitalRegionsV4.ProtectionZone> zones = new ArrayList<>(anchors.size());
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : anchors) {
            // Only the Pine Forest footprint gets the extra column for its spawn point.
            zones.add(new MandatoryCapitalRegionsV4.ProtectionZone(anchor.stableId(),
                    footprint(anchor.centerX(), anchor.centerZ(), profile.planRadiusBlocks(),
                            anchor.biomeRole() == MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST)));
        }
        // Overlap is tested on footprint bounding boxes, not row spans, so two capitals whose
        // disks are apart but whose boxes intersect are still rejected.
        requireDisjoint(zones);
        return new MandatoryCapitalRegionsV4(
                MandatoryCapitalRegionsV4.REVISION,
                worldSeed,
                dimensionId,
                source.macroLayoutRootSha256(),
                profile,
                MandatoryCapitalRegionsV4.ENVIRONMENT_CONTRACT_REVISION,
                MandatoryCapitalRegionsV4.ENVIRONMENT_PROFILE,
                MandatoryCapitalRegionsV4.ENVIRONMENT_SEAM_BLEND_BLOCKS,
                0,
                0,
                0,
                anchors,
                zones);
    }

    private static MandatoryCapitalRegionsV4.CapitalRegion planAnchor(
            CapitalTerrainProfileV4 profile,
            MandatoryCapitalRegionsV4.BiomeRole role,
            DtcV4MandatoryCapitalRoomSource source,
            DtcV4NaturalTerrain terrain) {
        DtcV4BiomeRoomPlan.Room room = source.room(role);
        int radius = profile.planRadiusBlocks();
        // The room must guarantee at least the plan radius around its anchor; if it does not,
        // planning stops with an exception rather than shrinking the capital.
        if (room.guaranteedCapitalRadiusBlocks() < radius) {
            throw new IllegalStateException("Biome room of " + role + " is smaller than the capital plan radius");
        }
        int centerX = room.capitalAnchorBlockX();
        int centerZ = room.capitalAnchorBlockZ();
        int coreRadius = profile.nominalCoreDiameterBlocks() / 2;
        int groundY = stableCoreGroundY(source.constructivePlanningSurface(), centerX, centerZ, coreRadius);
        // The pad is raised above any natural surface water under the core, so no capital floods.
        for (int dz = -coreRadius; dz <= coreRadius; dz += SAMPLE_SPACING_BLOCKS) {
            // Uses the same 16-block disk grid as stableCoreGroundY. Wet samples can only raise
            // groundY to their free surface Y, never lower it: a median of 64 with one wet sample
            // whose free Y is 67 gives 67.
            for (int dx = -coreRadius; dx <= coreRadius; dx += SAMPLE_SPACING_BLOCKS) {
                if ((long) dx * dx + (long) dz * dz > (long) coreRadius * coreRadius) {
                    continue;
                }
                DtcV4NaturalTerrain.SurfaceSample sample = terrain.sampleSurface(centerX + dx, centerZ + dz);
                if (sample.wet()) {
                    groundY = Math.max(groundY, sample.worldSurfaceFreeY());
                }
            }
        }
        // New players arrive on the Pine capital's west approach, facing east into the town.
        boolean pine = role == MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST;
        // For radius 100 and centre (1000, 2000), the Pine spawn is (900, 2000), the column just
        // west of the west gateway strip, which ends at x 901; other roles spawn at the centre.
        int spawnX = pine ? centerX - radius : centerX;
        List<MandatoryCapitalRegionsV4.GatewayRequirement> gateways = new ArrayList<>(4);
        for (MandatoryCapitalRegionsV4.Direction direction : MandatoryCapitalRegionsV4.Direction.values()) {
            // All four gateways take the final pad height, including any raise from wet samples
            // above.
            gateways.add(new MandatoryCapitalRegionsV4.GatewayRequirement(direction,
                    gatewayBounds(direction, centerX, centerZ, profile.gatewayInnerStartBlocks(), radius),
                    groundY));
        }
        return new MandatoryCapitalRegionsV4.CapitalRegion(
                role.stableId(), role, role.biomeId(), centerX, centerZ, spawnX, centerZ, groundY,
                new MandatoryCapitalRegionsV4.Bounds(centerX - radius, centerZ - radius,
                        centerX + radius, centerZ + radius),
                gateways);
    }

    /**
     * Median constructive ground over a 16-block grid of the core disk. The constructive surface
     * depends only on the seed, so the same inputs always give the same height.
     */
    static int stableCoreGroundY(IntBinaryOperator surface, int centerX, int centerZ, int coreRadius) {
        // The distance test keeps only grid points inside the core disk. The median is the element
        // at index length/2 of the sorted samples, the upper middle one for an even count: heights
        // 60, 62, 64 and 70 give 64.
        List<Integer> heights = new ArrayList<>();
        for (int dz = -coreRadius; dz <= coreRadius; dz += SAMPLE_SPACING_BLOCKS) {
            for (int dx = -coreRadius; dx <= coreRadius; dx += SAMPLE_SPACING_BLOCKS) {
                if ((long) dx * dx + (long) dz * dz <= (long) coreRadius * coreRadius) {
                    heights.add(surface.applyAsInt(centerX + dx, centerZ + dz));
                }
            }
        }
        int[] sorted = heights.stream().mapToInt(Integer::intValue).toArray();
        Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    /** The 13-wide strip from the inner gateway start to one block inside the plan radius. */
    static MandatoryCapitalRegionsV4.Bounds gatewayBounds(
            MandatoryCapitalRegionsV4.Direction direction, int centerX, int centerZ, int inner, int radius) {
        // With centre (0, 0), inner 20 and radius 100, EAST spans x 20 to 99 and z -6 to 6, WEST
        // mirrors it at x -99 to -20, and NORTH and SOUTH swap the axes.
        int half = GATEWAY_HALF_WIDTH_BLOCKS;
        return switch (direction) {
            case EAST -> new MandatoryCapitalRegionsV4.Bounds(
                    centerX + inner, centerZ - half, centerX + radius - 1, centerZ + half);
            case WEST -> new MandatoryCapitalRegionsV4.Bounds(
                    centerX - radius + 1, centerZ - half, centerX - inner, centerZ + half);
            case SOUTH -> new MandatoryCapitalRegionsV4.Bounds(
                    centerX - half, centerZ + inner, centerX + half, centerZ + radius - 1);
            case NORTH -> new MandatoryCapitalRegionsV4.Bounds(
                    centerX - half, centerZ - radius + 1, centerX + half, centerZ - inner);
        };
    }

    /**
     * The disk of the plan radius, widened so the gateway strips lie inside it, and for the Pine
     * capital the spawn column just beyond its west gateway. The columns beyond the other gateways
     * stay free for the roads that meet them.
     */
    static MandatoryCapitalRegionsV4.Footprint footprint(int centerX, int centerZ, int radius, boolean pine) {
        List<MandatoryCapitalRegionsV4.RowSpan> rows = new ArrayList<>(2 * radius + 1);
        // Rows run from dz = -radius+1 to radius-1. The 13 rows within 6 of the centre line reach
        // radius-1 each way to cover the east and west gateway strips. Other rows use the floored
        // disk half-width, but at least 6, so the north and south strips stay covered. For radius
        // 100, dz 5 gives 99, dz 60 gives 80 and dz 99 gives 14.
        for (int dz = -radius + 1; dz < radius; dz++) {
            boolean gatewayRow = Math.abs(dz) <= GATEWAY_HALF_WIDTH_BLOCKS;
            int halfWidth = gatewayRow
                    ? radius - 1
                    : Math.max(GATEWAY_HALF_WIDTH_BLOCKS,
                            (int) Math.floor(Math.sqrt((double) radius * radius - (double) dz * dz)));
            // On the gateway rows the Pine footprint reaches one column further west, to include
            // the spawn column at centerX - radius.
            int west = gatewayRow && pine ? 1 : 0;
            rows.add(new MandatoryCapitalRegionsV4.RowSpan(centerZ + dz, centerX - halfWidth - west, centerX + halfWidth));
        }
        return MandatoryCapitalRegionsV4.Footprint.of(rows);
    }

    private static void requireDisjoint(List<MandatoryCapitalRegionsV4.ProtectionZone> zones) {
        for (int i = 0; i < zones.size(); i++) {
            for (int j = i + 1; j < zones.size(); j++) {
                if (zones.get(i).footprint().bounds().intersects(zones.get(j).footprint().bounds())) {
                    throw new IllegalStateException("V4 capital footprints overlap: "
                            + zones.get(i).stableId() + " and " + zones.get(j).stableId());
                }
            }
        }
    }
}
