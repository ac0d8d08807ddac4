/*
 * Turns a terrain plan's settlement layouts into placed catalog buildings. project() walks the
 * layouts in order, checks that the native asset catalog is bound to each layout's catalog root,
 * records one CityBinding per city id, and slices every building via
 * DtcV4CatalogPlacementProjector. The same pass collects the placements that host missions. The
 * Plan constructor then checks the slices against the bindings, indexes them by placement id and
 * by chunk, and derives a binding identity from terrain identity, cities, buildings and missions.
 * Every collection Plan returns is unmodifiable.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/** Catalog buildings of V4 additional cities, projected from the layouts of their terrain plan. */
public final class DtcV4AdditionalCityCatalogPlan {
    private DtcV4AdditionalCityCatalogPlan() {
    }

    /** What the buildings of one city are bound to: its biome role and its ground. */
    public record CityBinding(String cityId, DtcBiomeRole biomeRole, int groundY) {
        /**
         * Only the id and role are null-checked; groundY may be any int.
         */
        public CityBinding {
            Objects.requireNonNull(cityId, "city id");
            Objects.requireNonNull(biomeRole, "biome role");
        }
    }

    /**
     * Places every building of every city of the terrain plan unrotated at its top-left chunk,
     * its road surface on the city ground.
     */
    public static Plan project(DtcV4AdditionalCityTerrainPlan terrainPlan, CatalogSnapshot catalog,
                               NativeAssetCatalog nativeCatalog) {
        Objects.requireNonNull(terrainPlan, "terrain plan");
        Objects.requireNonNull(catalog, "catalog snapshot");
        Objects.requireNonNull(nativeCatalog, "native asset catalog");
        // The LinkedHashMap keeps layout order, which later fixes the order of the identity text.
        Map<String, CityBinding> cities = new LinkedHashMap<>();
        List<DtcV4CatalogTemplatePlan.BuildingSlice> buildings = new ArrayList<>();
        List<String> missions = new ArrayList<>();
        for (NaturalSettlementLayout layout : terrainPlan.layouts()) {
            // This is checked per layout, so a terrain plan with no layouts passes even with an
            // unbound native catalog. Otherwise every layout must carry the bound catalog root
            // hash.
            if (!nativeCatalog.isBound() || !nativeCatalog.boundCatalogRootSha256().equals(layout.catalogRootSha256())) {
                throw new IllegalArgumentException("Native assets are bound to another catalog than " + layout.cityId());
            }
            // put returns the earlier binding for a repeated city id, which is rejected.
            if (cities.put(layout.cityId(), new CityBinding(layout.cityId(), layout.biomeRole(),
                    layout.cityGroundY())) != null) {
                throw new IllegalArgumentException("Additional city " + layout.cityId() + " is planned twice");
            }
            for (CityBuildingPlacement placement : layout.buildings()) {
                // Each building is sliced at the absolute chunk of its top-left cell, on the
                // city's ground Y.
                buildings.add(DtcV4CatalogPlacementProjector.slice(layout.catalogRootSha256(), layout.worldSeed(),
                        layout.cityId(), layout.cityGroundY(), placement,
                        layout.absoluteChunkX(placement.topLeft()), layout.absoluteChunkZ(placement.topLeft()),
                        catalog));
                if (DtcV4CatalogPlacementProjector.hostsMissions(placement, catalog)) {
                    missions.add(placement.placementId());
                }
            }
        }
        return new Plan(terrainPlan, cities, buildings, missions);
    }

    /** The placed buildings of the cities of one terrain plan. */
    public static final class Plan {
        private final DtcV4AdditionalCityTerrainPlan terrainPlan;
        private final Map<String, CityBinding> cities;
        private final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement;
        private final Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4CatalogTemplatePlan.BuildingSlice>> buildingsByChunk;
        private final List<String> missionPlacementIds;
        private final String bindingIdentity;

        private Plan(DtcV4AdditionalCityTerrainPlan terrainPlan, Map<String, CityBinding> cities,
                     List<DtcV4CatalogTemplatePlan.BuildingSlice> buildings, List<String> missionPlacementIds) {
            this.terrainPlan = terrainPlan;
            // Copied so later changes to the caller's map do not reach the plan.
            this.cities = Collections.unmodifiableMap(new LinkedHashMap<>(cities));
            LinkedHashMap<String, DtcV4CatalogTemplatePlan.BuildingSlice> byPlacement = new LinkedHashMap<>();
            TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4CatalogTemplatePlan.BuildingSlice>> byChunk =
                    new TreeMap<>();
            // Placement ids must be unique and belong to a bound city. Each building is filed
            // under every chunk it affects, in input order.
            for (DtcV4CatalogTemplatePlan.BuildingSlice building : buildings) {
                if (!cities.containsKey(building.cityId())) {
                    throw new IllegalArgumentException("Building " + building.placementId() + " has no city binding");
                }
                if (byPlacement.put(building.placementId(), building) != null) {
                    throw new IllegalArgumentException("Duplicate building placement " + building.placementId());
                }
                for (DtcV4CatalogTemplatePlan.ChunkKey chunk : building.affectedChunks()) {
                    byChunk.computeIfAbsent(chunk, key -> new ArrayList<>()).add(building);
                }
            }
            // Freezes each chunk list after grouping; the TreeMap keeps chunks sorted by ChunkKey
            // order.
            byChunk.replaceAll((chunk, list) -> List.copyOf(list));
            this.buildingsByPlacement = Collections.unmodifiableMap(byPlacement);
            this.buildingsByChunk = Collections.unmodifiableMap(byChunk);
            this.missionPlacementIds = List.copyOf(missionPlacementIds);
            // The identity text is the terrain identity followed by each city's id, a space and
            // its ground Y, in layout order, e.g. "cityA 64cityB 70" after the terrain part.
            StringBuilder identity = new StringBuilder(terrainPlan.bindingIdentity());
            cities.values().forEach(city -> identity.append(city.cityId()).append(' ').append(city.groundY()));
            // This text is hashed together with the buildings in placement order and the mission
            // ids by DtcV4PineCatalogPlan.identity.
            this.bindingIdentity = DtcV4PineCatalogPlan.identity(identity.toString(), 0, byPlacement.values(),
                    this.missionPlacementIds);
        }

        public DtcV4AdditionalCityTerrainPlan terrainPlan() {
            return terrainPlan;
        }

        public Map<String, CityBinding> cities() {
            return cities;
        }

        public Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement() {
            return buildingsByPlacement;
        }

        public Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4CatalogTemplatePlan.BuildingSlice>> buildingsByChunk() {
            return buildingsByChunk;
        }

        public List<DtcV4CatalogTemplatePlan.BuildingSlice> buildingsFor(DtcV4CatalogTemplatePlan.ChunkKey chunk) {
            // A chunk that no building touches yields an empty list, never null.
            return buildingsByChunk.getOrDefault(chunk, List.of());
        }

        public SortedSet<DtcV4CatalogTemplatePlan.ChunkKey> affectedChunks() {
            // Builds a new sorted copy on every call.
            return Collections.unmodifiableSortedSet(new TreeSet<>(buildingsByChunk.keySet()));
        }

        public List<String> missionPlacementIds() {
            return missionPlacementIds;
        }

        public String bindingIdentity() {
            return bindingIdentity;
        }
    }
}
