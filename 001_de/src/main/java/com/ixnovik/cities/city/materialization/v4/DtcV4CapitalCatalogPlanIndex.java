/*
 * Combines one capital catalog plan per biome role into a single lookup for chunk writing. of()
 * copies the plans into an EnumMap, rejects empty input, nulls, repeated city ids and placement
 * ids shared between capitals, and builds one merged placement map. Chunk, mission and chunk-set
 * queries then ask each plan in role order and join the answers. bindingIdentity hashes every
 * plan's own identity, so any change in one capital changes the index identity.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** The catalog plans of the bound capitals by biome role, merged for the chunk writer. */
public final class DtcV4CapitalCatalogPlanIndex {
    private final Map<DtcBiomeRole, DtcV4CapitalCatalogPlan> plansByRole;
    private final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement;

    /**
     * Both maps arrive already unmodifiable from of().
     */
    private DtcV4CapitalCatalogPlanIndex(Map<DtcBiomeRole, DtcV4CapitalCatalogPlan> plansByRole,
                                         Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement) {
        this.plansByRole = plansByRole;
        this.buildingsByPlacement = buildingsByPlacement;
    }

    /** Indexes the plans; cities and placement ids must be unique across capitals. */
    public static DtcV4CapitalCatalogPlanIndex of(Map<DtcBiomeRole, ? extends DtcV4CapitalCatalogPlan> plans) {
        Objects.requireNonNull(plans, "catalog plans by role");
        if (plans.isEmpty()) {
            throw new IllegalArgumentException("A V4 capital catalog index needs at least one capital");
        }
        // EnumMap iterates in DtcBiomeRole declaration order, which fixes the order of every
        // merged result and of the identity text.
        EnumMap<DtcBiomeRole, DtcV4CapitalCatalogPlan> byRole = new EnumMap<>(DtcBiomeRole.class);
        // A null role or plan fails at once.
        plans.forEach((role, plan) -> byRole.put(Objects.requireNonNull(role, "role"),
                Objects.requireNonNull(plan, "catalog plan")));
        LinkedHashMap<String, DtcV4CatalogTemplatePlan.BuildingSlice> merged = new LinkedHashMap<>();
        Set<String> cities = new java.util.HashSet<>();
        for (DtcV4CapitalCatalogPlan plan : byRole.values()) {
            if (!cities.add(plan.cityId())) {
                throw new IllegalArgumentException("Two capital catalog plans for city " + plan.cityId());
            }
            plan.buildingsByPlacement().forEach((placementId, building) -> {
                // put returns the earlier slice when a placement id already came from another
                // role's plan, which aborts indexing.
                if (merged.put(placementId, building) != null) {
                    throw new IllegalArgumentException("Placement " + placementId + " appears in two capitals");
                }
            });
        }
        return new DtcV4CapitalCatalogPlanIndex(Collections.unmodifiableMap(byRole),
                Collections.unmodifiableMap(merged));
    }

    /**
     * Unmodifiable view of the roles that have a plan.
     */
    public Set<DtcBiomeRole> roles() {
        return plansByRole.keySet();
    }

    public DtcV4CapitalCatalogPlan requireRole(DtcBiomeRole role) {
        DtcV4CapitalCatalogPlan plan = plansByRole.get(Objects.requireNonNull(role, "biome role"));
        if (plan == null) {
            throw new IllegalArgumentException("No V4 capital catalog plan for " + role);
        }
        return plan;
    }

    /** Every placed building of every capital, in role then placement order. */
    public Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement() {
        return buildingsByPlacement;
    }

    /** The placements of all capitals that write into one chunk. */
    public List<DtcV4PineCatalogPlan.PlacementSlice> buildingsFor(DtcV4CatalogTemplatePlan.ChunkKey chunk) {
        List<DtcV4PineCatalogPlan.PlacementSlice> slices = new ArrayList<>();
        // Joins each plan's slices for the chunk in role order into a new mutable list on every
        // call.
        plansByRole.values().forEach(plan -> slices.addAll(plan.buildingsFor(chunk)));
        return slices;
    }

    public SortedSet<DtcV4CatalogTemplatePlan.ChunkKey> affectedChunks() {
        TreeSet<DtcV4CatalogTemplatePlan.ChunkKey> chunks = new TreeSet<>();
        // Union of all capitals' chunks, sorted; a chunk shared by capitals appears once.
        plansByRole.values().forEach(plan -> chunks.addAll(plan.affectedChunks()));
        return Collections.unmodifiableSortedSet(chunks);
    }

    public List<String> missionPlacementIds() {
        List<String> missions = new ArrayList<>();
        // Mission ids are joined in role order and returned as an unmodifiable copy.
        plansByRole.values().forEach(plan -> missions.addAll(plan.missionPlacementIds()));
        return List.copyOf(missions);
    }

    /** SHA-256 over every role's plan identity, in role order. */
    public String bindingIdentity() {
        // Recomputed on each call: a fixed header line, then one "ROLE identity" line per role,
        // hashed as UTF-8 and returned as 64 lowercase hex digits.
        StringBuilder text = new StringBuilder("dtc-cities:v4-capital-catalog-index:v1\n");
        plansByRole.forEach((role, plan) -> text.append(role.name()).append(' ')
                .append(plan.bindingIdentity()).append('\n'));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
