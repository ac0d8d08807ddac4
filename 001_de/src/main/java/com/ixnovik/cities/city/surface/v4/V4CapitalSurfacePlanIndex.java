package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The surface plans of the bound capitals by biome role, with a chunk index: which capital (at
 * most one) writes into each chunk.
 */
public final class V4CapitalSurfacePlanIndex {
    private final Map<DtcBiomeRole, V4CapitalSurfacePlan> plansByRole;
    private final Map<CityChunk, DtcBiomeRole> roleByChunk;

    private V4CapitalSurfacePlanIndex(Map<DtcBiomeRole, V4CapitalSurfacePlan> plansByRole,
                                      Map<CityChunk, DtcBiomeRole> roleByChunk) {
        this.plansByRole = plansByRole;
        this.roleByChunk = roleByChunk;
    }

    /** Indexes the plans; each plan must carry its key's role and no two may share a chunk. */
    public static V4CapitalSurfacePlanIndex of(Map<DtcBiomeRole, ? extends V4CapitalSurfacePlan> plans) {
        Objects.requireNonNull(plans, "surface plans by role");
        if (plans.isEmpty()) {
            throw new IllegalArgumentException("A V4 capital surface index needs at least one capital");
        }
        EnumMap<DtcBiomeRole, V4CapitalSurfacePlan> byRole = new EnumMap<>(DtcBiomeRole.class);
        TreeMap<CityChunk, DtcBiomeRole> byChunk = new TreeMap<>();
        Set<String> cityIds = new HashSet<>();
        plans.forEach((role, plan) -> {
            Objects.requireNonNull(plan, "surface plan");
            if (plan.biomeRole() != role || !cityIds.add(plan.cityId())) {
                throw new IllegalArgumentException("V4 surface plan does not match its role or repeats a city: " + role);
            }
            byRole.put(role, plan);
            for (CityChunk chunk : plan.indexedChunks()) {
                DtcBiomeRole previous = byChunk.put(chunk, role);
                if (previous != null) {
                    throw new IllegalArgumentException("V4 capitals " + previous + " and " + role
                            + " both write chunk " + chunk);
                }
            }
        });
        return new V4CapitalSurfacePlanIndex(Collections.unmodifiableMap(byRole),
                Collections.unmodifiableMap(byChunk));
    }

    public Set<DtcBiomeRole> roles() {
        return plansByRole.keySet();
    }

    public V4CapitalSurfacePlan requireRole(DtcBiomeRole role) {
        V4CapitalSurfacePlan plan = plansByRole.get(Objects.requireNonNull(role, "biome role"));
        if (plan == null) {
            throw new IllegalArgumentException("No V4 capital surface plan for " + role);
        }
        return plan;
    }

    /** The capital role writing into a chunk, if any. */
    public Optional<DtcBiomeRole> roleForChunk(int chunkX, int chunkZ) {
        return Optional.ofNullable(roleByChunk.get(new CityChunk(chunkX, chunkZ)));
    }

    public List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(int chunkX, int chunkZ) {
        return roleForChunk(chunkX, chunkZ)
                .map(role -> plansByRole.get(role).writesForChunk(chunkX, chunkZ))
                .orElse(List.of());
    }

    public Set<Long> litterFreeColumns(int chunkX, int chunkZ) {
        return roleForChunk(chunkX, chunkZ)
                .map(role -> plansByRole.get(role).litterFreeColumns(chunkX, chunkZ))
                .orElse(Set.of());
    }

    /** Every indexed chunk, in chunk order. */
    public List<CityChunk> indexedChunks() {
        return new ArrayList<>(roleByChunk.keySet());
    }

    public int indexedChunkCount() {
        return roleByChunk.size();
    }
}
