/*
 * Fixes the trader promotion odds at ten percent per contract rank from 0 to 5, and maps rarity
 * names to ordinals 0 to 3.
 */
package de.quavero.settlements.runtime.economy;

final class TraderStageRules {
    private TraderStageRules() {
    }

    /** Promotion chance in percent: ten points per contract rank. */
    static int points(int rank) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("contract rank must be 0..5");
        }
        return rank * 10;
    }

    /**
     * The percentile is a roll from 0 to 99. Rank 3 gives 30, so 29 promotes and 30 does not; rank
     * 0 never promotes.
     */
    static boolean promotes(int rank, int percentile) {
        if (percentile < 0 || percentile >= 100) {
            throw new IllegalArgumentException("percentile");
        }
        return percentile < points(rank);
    }

    /**
     * Null or any other string gives -1.
     */
    static int rarity(String itemPath) {
        if (itemPath == null) {
            return -1;
        }
        return switch (itemPath) {
            case "common" -> 0;
            case "uncommon" -> 1;
            case "rare" -> 2;
            case "epic" -> 3;
            default -> -1;
        };
    }
}
