/*
 * Turns a V4 regional capital plan into capital anchors and a capital settlement layout, and
 * checks a persisted layout against that same plan. capitalAnchors maps each region to an anchor
 * at its centre and planned ground. plan runs CapitalSettlementPlanner once per region on the
 * chunks that footprintChunks finds held whole, then stamps the cities with the seed and root
 * hashes. bindExisting recomputes the anchor root the same way and compares every stamped root
 * before it accepts a layout. Both methods wrap their result in a PineCapitalLayoutV4 keyed by the
 * plan's canonical root.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;

/**
 * Lays out the V4 capitals on their planned terrain. The capital anchors it derives from the
 * regional plan stand in for the legacy capital plan wherever a V4 world needs one.
 */
public final class PineCapitalLayoutPlannerV4 {
    /**
     * One anchor per capital of the regional plan, in role order: the capital's centre on its
     * planned ground, with the id its biome role implies.
     */
    public static List<CapitalAnchor> capitalAnchors(MandatoryCapitalRegionsV4 regionalPlan) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        // Only an Overworld plan is accepted; its dimensionId string must equal the id of
        // CapitalAnchor.OVERWORLD.
        if (!CapitalAnchor.OVERWORLD.m_135782_().toString().equals(regionalPlan.dimensionId())) {
            throw new IllegalArgumentException("V4 capitals are planned only for the Overworld");
        }
        // Anchor order follows regionalPlan.anchors(). Roles are converted by enum name, so a
        // region role with no matching DtcBiomeRole constant makes valueOf throw
        // IllegalArgumentException. The region's own groundY is used here, never a terrain plan
        // target, so the anchor root hashed from these anchors does not depend on the terrain
        // plans.
        return regionalPlan.anchors().stream()
                .map(anchor -> new CapitalAnchor(
                        DtcBiomeRole.valueOf(anchor.biomeRole().name()),
                        new BlockPos(anchor.centerX(), anchor.groundY(), anchor.centerZ())))
                .toList();
    }

    /**
     * Lays out every capital of the regional plan on its flat core disk: the chunks the core disk
     * and the protection footprint hold whole, centred on the capital's centre chunk, on the
     * planned ground at the centre (the terrain detail plan's target where it has one).
     */
    public PineCapitalLayoutV4 plan(MandatoryCapitalRegionsV4 regionalPlan,
                                    Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
                                    String catalogRootSha256, String nativeAssetRootSha256,
                                    CityLayoutPolicy policy, List<CityBuildingCandidate> candidates) {
        Objects.requireNonNull(terrainPlans, "capital terrain plans");
        Objects.requireNonNull(policy, "city layout policy");
        // Deriving the anchors first runs the Overworld check before any planning; the same
        // anchors are hashed into the layout's anchor root below.
        List<CapitalAnchor> anchors = capitalAnchors(regionalPlan);
        CapitalSettlementPlanner planner = new CapitalSettlementPlanner();
        List<CapitalCity> capitals = new ArrayList<>();
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : regionalPlan.anchors()) {
            DtcBiomeRole role = DtcBiomeRole.valueOf(anchor.biomeRole().name());
            // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
            // plain division would give 0.
            int centerChunkX = Math.floorDiv(anchor.centerX(), 16);
            int centerChunkZ = Math.floorDiv(anchor.centerZ(), 16);
            CapitalTerrainPlanV4 terrain = terrainPlans.get(role);
            // Ground height comes from the role's terrain plan at the centre column when that plan
            // covers the column; otherwise it is the region's groundY. The value is passed for
            // both ground arguments of Inputs.
            int groundY = terrain == null ? anchor.groundY()
                    : terrain.columnAt(anchor.centerX(), anchor.centerZ())
                            .map(CapitalTerrainPlanV4.Column::targetGroundY).orElse(anchor.groundY());
            // The core radius is half the nominal core diameter, rounded down by integer division
            // (97 gives 48). The chunk set is relative to the centre chunk.
            capitals.add(planner.plan(new CapitalSettlementPlanner.Inputs(regionalPlan.worldSeed(), catalogRootSha256,
                    policy, CapitalAnchor.idFor(role).toString(), role, centerChunkX, centerChunkZ, groundY, groundY,
                    footprintChunks(regionalPlan.requireProtectionZone(anchor.stableId()).footprint(), anchor.centerX(),
                            anchor.centerZ(), regionalPlan.terrainProfile().nominalCoreDiameterBlocks() / 2),
                    candidates)));
        }
        // bindExisting compares exactly these stamped fields, so any field added or changed here
        // must change there too. The regional canonical root takes the place the legacy path gives
        // to the structure policy root.
        CapitalSettlementLayout layout = new CapitalSettlementLayout(CapitalSettlementPlanner.PLANNER_REVISION,
                regionalPlan.worldSeed(), catalogRootSha256,
                CapitalAnchorRoot.sha256(new CapitalLayout(regionalPlan.worldSeed(), catalogRootSha256, anchors)),
                policy.rootSha256(), nativeAssetRootSha256, regionalPlan.canonicalRootSha256(), capitals);
        return new PineCapitalLayoutV4(regionalPlan.canonicalRootSha256(), layout);
    }

    /**
     * Binds a persisted capital layout to the regional plan it must have been laid out for: the
     * same seed, roots and policy, one capital per anchor at its centre chunk, and every placed
     * building still a catalog candidate.
     */
    public PineCapitalLayoutV4 bindExisting(MandatoryCapitalRegionsV4 regionalPlan,
                                            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
                                            String catalogRootSha256, String nativeAssetRootSha256,
                                            CityLayoutPolicy policy, List<CityBuildingCandidate> candidates,
                                            CapitalSettlementLayout layout) {
        Objects.requireNonNull(terrainPlans, "capital terrain plans");
        Objects.requireNonNull(policy, "city layout policy");
        Objects.requireNonNull(layout, "persisted capital layout");
        List<CapitalAnchor> anchors = capitalAnchors(regionalPlan);
        // Recomputed from the same anchors that plan hashes, so a regional plan whose capitals
        // moved or changed role yields a different root and is rejected.
        String anchorRoot = CapitalAnchorRoot.sha256(new CapitalLayout(regionalPlan.worldSeed(), catalogRootSha256, anchors));
        // Any single root mismatch rejects the whole layout; no capital is checked until all roots
        // agree.
        if (layout.worldSeed() != regionalPlan.worldSeed()
                || !layout.catalogRootSha256().equals(catalogRootSha256)
                || !layout.capitalAnchorRootSha256().equals(anchorRoot)
                || !layout.cityPolicyRootSha256().equals(policy.rootSha256())
                || !layout.nativeAssetRootSha256().equals(nativeAssetRootSha256)
                || !layout.structurePolicyRootSha256().equals(regionalPlan.canonicalRootSha256())) {
            throw new IllegalArgumentException("Persisted V4 capital layout was laid out under other roots");
        }
        // Holds the building ids of the current candidates for membership tests; a null candidate
        // list fails here.
        Set<String> catalogBuildings = new java.util.HashSet<>();
        candidates.forEach(candidate -> catalogBuildings.add(candidate.buildingId()));
        // Only the role and the centre chunk are checked per capital; the shape and the ground
        // height are taken as persisted.
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : regionalPlan.anchors()) {
            DtcBiomeRole role = DtcBiomeRole.valueOf(anchor.biomeRole().name());
            CapitalCity city = layout.requireCapital(CapitalAnchor.idFor(role).toString());
            if (city.biomeRole() != role || city.centerChunkX() != Math.floorDiv(anchor.centerX(), 16)
                    || city.centerChunkZ() != Math.floorDiv(anchor.centerZ(), 16)) {
                throw new IllegalArgumentException("Persisted capital " + city.id() + " moved off its regional anchor");
            }
            city.buildings().forEach(building -> {
                if (!catalogBuildings.contains(building.buildingId())) {
                    throw new IllegalArgumentException("Persisted capital " + city.id() + " places "
                            + building.buildingId() + ", which is no longer a catalog candidate");
                }
            });
        }
        // Runs after every region's capital has been found, so this count check catches capitals
        // in the layout that no region asked for.
        if (layout.capitals().size() != regionalPlan.anchors().size()) {
            throw new IllegalArgumentException("Persisted V4 capital layout holds other capitals than the regional plan");
        }
        return new PineCapitalLayoutV4(regionalPlan.canonicalRootSha256(), layout);
    }

    /**
     * The chunks a footprint and the core disk around the centre hold whole (every column inside the
     * footprint's row spans and the disk), relative to the centre chunk.
     */
    private static Set<CityChunk> footprintChunks(MandatoryCapitalRegionsV4.Footprint footprint,
                                                  int centerX, int centerZ, int coreRadius) {
        // footprintChunks keeps only chunks lying whole inside the footprint's bounds, then tests
        // each of their columns against the footprint and the disk.
        int centerChunkX = Math.floorDiv(centerX, 16);
        int centerChunkZ = Math.floorDiv(centerZ, 16);
        MandatoryCapitalRegionsV4.Bounds bounds = footprint.bounds();
        Set<CityChunk> chunks = new TreeSet<>();
        // The start is the first chunk whose west edge is at or past minX, a ceiling division:
        // minX 5 gives floorDiv(20, 16) = 1 (blocks 16..31), and minX 16 also gives 1. The loop
        // stops before the first chunk whose east edge passes maxX: with maxX 40, chunk 1 ends at
        // 31 and is kept, chunk 2 ends at 47 and stops the loop.
        for (int chunkX = Math.floorDiv(bounds.minX() + 15, 16); chunkX * 16 + 15 <= bounds.maxX(); chunkX++) {
            for (int chunkZ = Math.floorDiv(bounds.minZ() + 15, 16); chunkZ * 16 + 15 <= bounds.maxZ(); chunkZ++) {
                if (holdsWhole(footprint, centerX, centerZ, coreRadius, chunkX, chunkZ)) {
                    chunks.add(new CityChunk(chunkX - centerChunkX, chunkZ - centerChunkZ));
                }
            }
        }
        // When no chunk is held whole, the capital still gets its centre chunk, so the planner
        // never receives an empty shape.
        if (chunks.isEmpty()) {
            chunks.add(new CityChunk(0, 0));
        }
        return chunks;
    }

    /**
     * Tests all 256 columns of the chunk and returns false at the first column outside the
     * footprint or outside the disk.
     */
    private static boolean holdsWhole(MandatoryCapitalRegionsV4.Footprint footprint, int centerX, int centerZ,
                                      int coreRadius, int chunkX, int chunkZ) {
        for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
            for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
                // Long arithmetic keeps the squares from overflowing int for far-apart
                // coordinates.
                long dx = x - centerX;
                long dz = z - centerZ;
                // The disk is inclusive: with radius 48, a column 48 blocks east of the centre is
                // inside and one 49 blocks east is outside.
                if (!footprint.contains(x, z) || dx * dx + dz * dz > (long) coreRadius * coreRadius) {
                    return false;
                }
            }
        }
        return true;
    }
}
