/*
 * Holds the data types for settlement generation settings; the class itself cannot be instantiated
 * and only nests two enums and one rules record. SizeRules rejects bad limits when it is
 * constructed, so any instance has non-negative minimums and maximums no smaller than their
 * minimums.
 */
package de.quavero.settlements.common.model;

/** Settlement generation settings: frequency presets, vanilla village handling and size rules. */
public final class SettlementConfiguration {
    private SettlementConfiguration() {}

    /** Whether vanilla villages keep generating next to the settlements. */
    public enum VanillaVillageMode {
        KEEP,
        DISABLE
    }

    /** How often settlements appear; CUSTOM uses the explicit spacing values. */
    public enum FrequencyPreset {
        SPARSE,
        NORMAL,
        FREQUENT,
        CUSTOM
    }

    /** Building and road-cell limits for one settlement size. */
    public record SizeRules(
            SettlementSize size,
            int minimumBuildings,
            int maximumBuildings,
            int minimumRoadCells,
            int maximumRoadCells,
            int minimumCommercial,
            int minimumResidential,
            boolean requireTrader,
            boolean allowLandmark) {
        /**
         * A value that fails is minimumBuildings 5 with maximumBuildings 3. The size itself is not
         * checked and may be null, and the commercial and residential minimums are not compared
         * with maximumBuildings.
         */
        public SizeRules {
            if (minimumBuildings < 0 || maximumBuildings < minimumBuildings
                    || minimumRoadCells < 0 || maximumRoadCells < minimumRoadCells
                    || minimumCommercial < 0 || minimumResidential < 0) {
                throw new IllegalArgumentException("invalid size rules for " + size);
            }
        }
    }
}
