package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.ixnovik.cities.natural.model.NaturalPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Plans additional cities on a cell grid. Every cell of cellSizeBlocks has one seeded candidate
 * anchor and size; a candidate is eligible when its anchor stands in an allowed biome role (on dry
 * land for terrain-aware revisions) and keeps the capital spacing. Of eligible candidates closer
 * than the city spacing only the one with the highest seeded priority becomes a city. Every rule
 * reads only the candidate and its neighbours, so any query area yields the same cities where
 * areas overlap.
 */
public final class NaturalCityPlanner {
    private static final long ANCHOR_X_SALT = 0x6A09_E667_F3BC_C909L;
    private static final long ANCHOR_Z_SALT = 0xBB67_AE85_84CA_A73BL;
    private static final long SIZE_SALT = 0x3C6E_F372_FE94_F82BL;
    private static final long PRIORITY_SALT = 0xA54F_F53A_5F1D_36F1L;

    /** One cell's candidate before the spacing rule. */
    private record Candidate(long cellX, long cellZ, NaturalPoint anchor, NaturalCitySize size, int radius,
                             DtcBiomeRole role, long priority) {
    }

    public NaturalCityPlan plan(NaturalCityPlanningRequest request, NaturalCityPolicy policy, int plannerRevision,
                                NaturalTerrainProbe terrain) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        if (!NaturalCityPlan.supportsPlannerRevision(plannerRevision)) {
            throw new IllegalArgumentException("Unsupported natural-city planner revision: " + plannerRevision);
        }
        if (NaturalCityPlan.requiresTerrainProbe(plannerRevision) && terrain == null) {
            throw new IllegalArgumentException("Planner revision " + plannerRevision + " needs terrain evidence");
        }
        NaturalBounds bounds = request.bounds();
        int cell = policy.cellSizeBlocks();
        // Cities reaching into the bounds have anchors within the largest radius; deciding them
        // needs their neighbours within the city spacing as well.
        long reach = (long) policy.maximumRadiusBlocks();
        long neighbourReach = reach + policy.minimumCitySpacingBlocks();
        long minCellX = Math.floorDiv(bounds.minX() - neighbourReach, cell);
        long maxCellX = Math.floorDiv(bounds.maxX() - 1L + neighbourReach, cell);
        long minCellZ = Math.floorDiv(bounds.minZ() - neighbourReach, cell);
        long maxCellZ = Math.floorDiv(bounds.maxZ() - 1L + neighbourReach, cell);
        long cells = Math.multiplyExact(maxCellX - minCellX + 1, maxCellZ - minCellZ + 1);
        if (cells > policy.maximumCandidateCellsPerQuery()) {
            throw new IllegalArgumentException("Natural-city query spans " + cells + " cells, more than "
                    + policy.maximumCandidateCellsPerQuery());
        }
        Map<Long, Optional<Candidate>> eligible = new HashMap<>();
        for (long cx = minCellX; cx <= maxCellX; cx++) {
            for (long cz = minCellZ; cz <= maxCellZ; cz++) {
                eligible.put(cellKey(cx, cz), eligible(request, policy, plannerRevision, terrain, cx, cz));
            }
        }
        int neighbourCells = (policy.minimumCitySpacingBlocks() + cell - 1) / cell + 1;
        List<NaturalCity> cities = new ArrayList<>();
        long spacingSquared = (long) policy.minimumCitySpacingBlocks() * policy.minimumCitySpacingBlocks();
        // A copy: deciding a candidate adds the neighbour cells it looks up to the map.
        for (Optional<Candidate> optional : List.copyOf(eligible.values())) {
            if (optional.isEmpty()) {
                continue;
            }
            Candidate candidate = optional.get();
            if (!bounds.intersectsCircle(candidate.anchor(), candidate.radius())) {
                continue;
            }
            boolean wins = true;
            for (long dx = -neighbourCells; dx <= neighbourCells && wins; dx++) {
                for (long dz = -neighbourCells; dz <= neighbourCells && wins; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    long nx = candidate.cellX() + dx;
                    long nz = candidate.cellZ() + dz;
                    Optional<Candidate> neighbour = eligible.computeIfAbsent(cellKey(nx, nz),
                            key -> eligible(request, policy, plannerRevision, terrain, nx, nz));
                    if (neighbour.isPresent()
                            && neighbour.get().anchor().distanceSquared(candidate.anchor()) < spacingSquared
                            && outranks(neighbour.get(), candidate)) {
                        wins = false;
                    }
                }
            }
            if (wins) {
                cities.add(new NaturalCity(NaturalCity.idFor(candidate.cellX(), candidate.cellZ()), candidate.anchor(), candidate.size(),
                        candidate.radius(), candidate.role()));
                if (cities.size() > policy.maximumResultsPerQuery()) {
                    throw new IllegalArgumentException("Natural-city query found more than "
                            + policy.maximumResultsPerQuery() + " cities");
                }
            }
        }
        return new NaturalCityPlan(plannerRevision, bounds, cities);
    }

    private static boolean outranks(Candidate a, Candidate b) {
        if (a.priority() != b.priority()) {
            return a.priority() > b.priority();
        }
        return a.cellX() != b.cellX() ? a.cellX() < b.cellX() : a.cellZ() < b.cellZ();
    }

    private Optional<Candidate> eligible(NaturalCityPlanningRequest request, NaturalCityPolicy policy, int revision,
                                         NaturalTerrainProbe terrain, long cellX, long cellZ) {
        long seed = request.worldSeed();
        int cell = policy.cellSizeBlocks();
        NaturalCitySize size = size(policy, mix(seed, cellX, cellZ, SIZE_SALT));
        int radius = policy.radiusOf(size);
        // The anchor keeps its footprint inside the cell where the cell allows it.
        int margin = Math.min(radius, cell / 4);
        int span = Math.max(1, cell - 2 * margin);
        long anchorX = Math.addExact(Math.multiplyExact(cellX, (long) cell), margin + Math.floorMod(mix(seed, cellX, cellZ, ANCHOR_X_SALT), span));
        long anchorZ = Math.addExact(Math.multiplyExact(cellZ, (long) cell), margin + Math.floorMod(mix(seed, cellX, cellZ, ANCHOR_Z_SALT), span));
        if (anchorX < Integer.MIN_VALUE || anchorX > Integer.MAX_VALUE || anchorZ < Integer.MIN_VALUE || anchorZ > Integer.MAX_VALUE) {
            return Optional.empty();
        }
        NaturalPoint anchor = new NaturalPoint((int) anchorX, (int) anchorZ);
        long capitalSpacingSquared = (long) policy.minimumCapitalSpacingBlocks() * policy.minimumCapitalSpacingBlocks();
        for (NaturalPoint capital : request.capitals()) {
            if (capital.distanceSquared(anchor) < capitalSpacingSquared) {
                return Optional.empty();
            }
        }
        Optional<DtcBiomeRole> role = request.biomeProbe().roleAt(anchor.x(), anchor.z());
        if (role.isEmpty() || !policy.allowedBiomeRoles().contains(role.get())) {
            return Optional.empty();
        }
        if (NaturalCityPlan.requiresTerrainProbe(revision)) {
            Optional<NaturalTerrainProbe.Sample> sample = revision >= 3
                    ? terrain.sampleSparseAt(anchor.x(), anchor.z())
                    : terrain.sampleAt(anchor.x(), anchor.z());
            if (sample.isEmpty() || sample.get().wet()) {
                return Optional.empty();
            }
        }
        return Optional.of(new Candidate(cellX, cellZ, anchor, size, radius, role.get(),
                mix(seed, cellX, cellZ, PRIORITY_SALT)));
    }

    private static NaturalCitySize size(NaturalCityPolicy policy, long roll) {
        long total = 0;
        for (NaturalCitySize size : NaturalCitySize.values()) {
            total += policy.sizeWeights().get(size);
        }
        long pick = Math.floorMod(roll, total);
        for (NaturalCitySize size : NaturalCitySize.values()) {
            pick -= policy.sizeWeights().get(size);
            if (pick < 0) {
                return size;
            }
        }
        throw new IllegalStateException("Weighted size roll ran past its sizes");
    }

    private static long cellKey(long cellX, long cellZ) {
        return cellX << 32 ^ (cellZ & 0xFFFF_FFFFL);
    }

    private static long mix(long seed, long cellX, long cellZ, long salt) {
        long value = seed ^ salt ^ cellX * 0x9E37_79B9_7F4A_7C15L ^ cellZ * 0xC2B2_AE3D_27D4_EB4FL;
        value ^= value >>> 30;
        value *= 0xBF58_476D_1CE4_E5B9L;
        value ^= value >>> 27;
        value *= 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }
}
