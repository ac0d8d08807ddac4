/*
 * READY is the only status whose CapitalPlanningResult carries a layout, and ready() tests for
 * exactly that constant.
 */
package com.ixnovik.cities.capital.runtime;

/** Outcome of binding the five capitals to a world. */
public enum CapitalPlanningStatus {
    READY,
    /** The biome contract is not ready, so no capitals are planned. */
    INACTIVE_BIOME_CONTRACT,
    /** An existing world has no capital plan and none may be made for it. */
    INACTIVE_LEGACY_WORLD;

    public boolean ready() {
        return this == READY;
    }
}
