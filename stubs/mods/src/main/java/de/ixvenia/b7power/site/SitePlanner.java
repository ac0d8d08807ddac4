// Stand-in for de.ixvenia.b7power.site.SitePlanner (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.b7power.site;

/**
 * Plans the power plant site of each capital next to its road corridor network.
 *
 * <p>Only the result type lives here: the planner's own members take the pack's road types
 * ({@code CorridorNetwork}, {@code RoadCorridorContracts.Capital}), which a stand-in compiled
 * before the pack cannot name.
 */
public final class SitePlanner {
    /** A planned site: its footprint (inclusive block bounds), floor height and the exit it hangs off. */
    public record Planned(String cityId, int minX, int minZ, int maxX, int maxZ, int floorY, String exitId) {
        public Planned {
            if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("Inverted site footprint");
        }

        public int width() {
            return maxX - minX + 1;
        }

        public int depth() {
            return maxZ - minZ + 1;
        }
    }

    private SitePlanner() {}
}
