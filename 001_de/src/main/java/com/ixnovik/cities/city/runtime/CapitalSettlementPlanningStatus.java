/*
 * Outcomes of capital binding; only READY answers true to ready(), which the planning result ties
 * to the presence of a capital layout.
 */
package com.ixnovik.cities.city.runtime;

/** Outcome of binding the physical capitals (buildings, streets, traders) to a world. */
public enum CapitalSettlementPlanningStatus {
    READY,
    /** The biome contract or the capital anchors are not ready, so nothing is planned. */
    INACTIVE_PREREQUISITES,
    /** An existing world has no physical capital plan and none may be made for it. */
    INACTIVE_LEGACY_WORLD;

    public boolean ready() {
        return this == READY;
    }
}
