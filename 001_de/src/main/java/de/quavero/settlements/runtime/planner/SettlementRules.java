/*
 * Sets per-size limits on buildings, road cells and category minima for one settlement. The
 * constructor rejects ranges that are negative, inverted or above the absolute caps, and requires
 * at least one road cell. defaults maps each SettlementSize to a fixed preset.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.SettlementSize;

/** Hard minimum/maximum structure budgets for one generated settlement. */
public record SettlementRules(SettlementSize size, int minimumBuildings, int maximumBuildings,
                              int minimumRoadCells, int maximumRoadCells,
                              int minimumCommercial, int minimumResidential,
                              boolean requireTrader, boolean allowLandmark) {

    /** Building limit of legacy C0 settlements. */
    public static final int LEGACY_C0_MAX_BUILDINGS = 48;

    /** Upper bound on buildings per settlement. */
    public static final int ABSOLUTE_MAX_BUILDINGS = 72;

    /** Upper bound on road cells per settlement. */
    public static final int ABSOLUTE_MAX_ROAD_CELLS = 96;

    /**
     * requireTrader and allowLandmark are carried but not checked here.
     */
    public SettlementRules {
        if (minimumBuildings < 0 || maximumBuildings < minimumBuildings
                || maximumBuildings > ABSOLUTE_MAX_BUILDINGS) {
            throw new IllegalArgumentException("invalid building limits");
        }
        if (minimumRoadCells < 1 || maximumRoadCells < minimumRoadCells
                || maximumRoadCells > ABSOLUTE_MAX_ROAD_CELLS) {
            throw new IllegalArgumentException("invalid road-cell limits");
        }
        if (minimumCommercial < 0 || minimumResidential < 0) {
            throw new IllegalArgumentException("category minima cannot be negative");
        }
    }

    public static SettlementRules defaults(SettlementSize size) {
        return switch (size) {
            // Arguments run size, buildings min and max, road cells min and max, commercial,
            // residential, trader, landmark; OUTPOST allows 1 to 4 buildings on 4 to 7 road cells.
            case OUTPOST -> new SettlementRules(size, 1, 4, 4, 7, 0, 1, false, false);
            case TOWN -> new SettlementRules(size, 3, 10, 8, 16, 1, 1, true, false);
            // CITY's 40 buildings and 64 road cells stay below the caps of 72 and 96.
            case CITY -> new SettlementRules(size, 25, 40, 32, 64, 1, 1, true, true);
        };
    }
}
