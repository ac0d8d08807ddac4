package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The surface plans of V4 additional cities by city id, with a chunk index: which city (at most
 * one) writes into each chunk.
 */
public final class V4AdditionalCitySurfacePlanIndex {
    private final Map<String, V4PineCitySurfacePlan> plansByCity;
    private final Map<CityChunk, String> cityByChunk;

    private V4AdditionalCitySurfacePlanIndex(Map<String, V4PineCitySurfacePlan> plansByCity,
                                             Map<CityChunk, String> cityByChunk) {
        this.plansByCity = plansByCity;
        this.cityByChunk = cityByChunk;
    }

    /** Indexes the plans; each plan must carry its key's city id and no two may share a chunk. */
    public static V4AdditionalCitySurfacePlanIndex of(Map<String, V4PineCitySurfacePlan> plans) {
        Objects.requireNonNull(plans, "surface plans by city");
        if (plans.isEmpty()) {
            throw new IllegalArgumentException("An additional-city surface index needs at least one city");
        }
        LinkedHashMap<String, V4PineCitySurfacePlan> byCity = new LinkedHashMap<>();
        TreeMap<CityChunk, String> byChunk = new TreeMap<>();
        new TreeMap<>(plans).forEach((cityId, plan) -> {
            if (!Objects.requireNonNull(plan, "surface plan").cityId().equals(cityId)) {
                throw new IllegalArgumentException("Surface plan of " + plan.cityId() + " is filed under " + cityId);
            }
            byCity.put(cityId, plan);
            for (CityChunk chunk : plan.indexedChunks()) {
                String previous = byChunk.put(chunk, cityId);
                if (previous != null) {
                    throw new IllegalArgumentException("Additional cities " + previous + " and " + cityId
                            + " both write chunk " + chunk);
                }
            }
        });
        return new V4AdditionalCitySurfacePlanIndex(Collections.unmodifiableMap(byCity),
                Collections.unmodifiableMap(byChunk));
    }

    public Set<String> cityIds() {
        return plansByCity.keySet();
    }

    public V4PineCitySurfacePlan requireCity(String cityId) {
        V4PineCitySurfacePlan plan = plansByCity.get(Objects.requireNonNull(cityId, "city id"));
        if (plan == null) {
            throw new IllegalArgumentException("No additional-city surface plan for " + cityId);
        }
        return plan;
    }

    /** The biome role of the city writing into a chunk, if any. */
    public Optional<DtcBiomeRole> roleForChunk(int chunkX, int chunkZ) {
        return Optional.ofNullable(cityByChunk.get(new CityChunk(chunkX, chunkZ)))
                .map(cityId -> plansByCity.get(cityId).biomeRole());
    }

    public List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(int chunkX, int chunkZ) {
        String cityId = cityByChunk.get(new CityChunk(chunkX, chunkZ));
        return cityId == null ? List.of() : plansByCity.get(cityId).writesForChunk(chunkX, chunkZ);
    }

    public Set<Long> litterFreeColumns(int chunkX, int chunkZ) {
        String cityId = cityByChunk.get(new CityChunk(chunkX, chunkZ));
        return cityId == null ? Set.of() : plansByCity.get(cityId).litterFreeColumns(chunkX, chunkZ);
    }

    /** Every indexed chunk, in chunk order. */
    public List<CityChunk> indexedChunks() {
        return new ArrayList<>(cityByChunk.keySet());
    }
}
