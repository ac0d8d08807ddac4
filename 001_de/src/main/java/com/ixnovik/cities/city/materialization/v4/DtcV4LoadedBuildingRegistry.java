/*
 * Keeps a process-wide, thread-safe map from placement id to loaded building. All state sits in
 * one static ConcurrentHashMap shared by every caller, so entries stay until clear() runs.
 * Registering the same placement again is harmless as long as the plan is equal.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The buildings loaded for the bound V4 world, by placement id, so later stages (furniture order,
 * open-space planning) can find a placed building's template parts. Cleared when the world's
 * materialization sessions are unbound.
 */
public final class DtcV4LoadedBuildingRegistry {
    private static final Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> BUILDINGS = new ConcurrentHashMap<>();

    private DtcV4LoadedBuildingRegistry() {
    }

    /**
     * Registers one building; a placement id may be registered again only with a building of the same plan (a city's
     * runtime prepared again once its cache dropped it), which keeps the first.
     */
    public static void register(String placementId, DtcV4CatalogTemplateWriter.LoadedBuilding building) {
        Objects.requireNonNull(placementId, "placement id");
        Objects.requireNonNull(building, "loaded building");
        // putIfAbsent keeps the first registration atomically. A later building with an equal plan
        // is dropped without notice, and one with a different plan throws while the first entry
        // stays in place.
        DtcV4CatalogTemplateWriter.LoadedBuilding previous = BUILDINGS.putIfAbsent(placementId, building);
        if (previous != null && previous != building && !previous.plan().equals(building.plan())) {
            throw new IllegalStateException("Placement is already registered with another building: " + placementId);
        }
    }

    public static Optional<DtcV4CatalogTemplateWriter.LoadedBuilding> find(String placementId) {
        return Optional.ofNullable(BUILDINGS.get(placementId));
    }

    public static Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> all() {
        // Returns an unmodifiable snapshot; registrations made afterwards do not appear in it.
        return Map.copyOf(BUILDINGS);
    }

    public static int size() {
        return BUILDINGS.size();
    }

    public static void clear() {
        BUILDINGS.clear();
    }
}
