/*
 * Entry point for choosing buildings for plots. Overloads that take a road profile id first build
 * a RoadProfile from the plots' shared square size in compatibilityProfile, and the overload with
 * no graph supplies an empty RoadGraph. Every path then hands off to a freshly created selection
 * policy. Results come back as a SelectionResult. The two nested exceptions carry the numbers
 * behind an exceeded work or memory limit in both their fields and their message.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;

import java.util.List;
import java.util.Map;

public final class BuildingSelector {
    public SelectionResult select(
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            String roadProfileId,
            SettlementRules rules,
            long seed) {
        // An empty RoadGraph built from Map.of() stands in when the caller has no graph.
        return select(new RoadGraph(Map.of()), plots, assets,
                compatibilityProfile(roadProfileId, plots), rules, seed);
    }

    public SelectionResult select(
            RoadGraph graph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            String roadProfileId,
            SettlementRules rules,
            long seed) {
        return select(graph, plots, assets, compatibilityProfile(roadProfileId, plots), rules, seed);
    }

    public SelectionResult select(
            RoadGraph graph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile,
            SettlementRules rules,
            long seed) {
        // A new policy object is created on each call, so no state is kept between selections.
        return new CityBuildingSelectionPolicy()
                .select(graph, plots, assets, profile, rules, seed);
    }

    /**
     * These package-private variants differ from the public ones only in which policy is used and
     * in the trailing arguments passed to its select overloads.
     */
    SelectionResult selectExactC3Capital(
            RoadGraph graph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            String roadProfileId,
            SettlementRules rules,
            long seed) {
        return selectExactC3Capital(graph, plots, assets,
                compatibilityProfile(roadProfileId, plots), rules, seed);
    }

    SelectionResult selectExactC3Capital(
            RoadGraph graph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile,
            SettlementRules rules,
            long seed) {
        return new CityBuildingSelectionPolicy()
                .select(graph, plots, assets, profile, rules, seed, true);
    }

    SelectionResult selectExactLegacyCity(
            RoadGraph graph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile,
            SettlementRules rules,
            long seed) {
        // Calls the policy overload with the flags true and false.
        return new CityBuildingSelectionPolicy()
                .select(graph, plots, assets, profile, rules, seed, true, false);
    }

    SelectionResult selectFrozenLegacyCity(
            RoadGraph graph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile,
            SettlementRules rules,
            long seed) {
        // Uses FrozenLegacyCityBuildingSelectionPolicy instead of CityBuildingSelectionPolicy.
        return new FrozenLegacyCityBuildingSelectionPolicy()
                .select(graph, plots, assets, profile, rules, seed);
    }

    SelectionResult selectExactC3Capital(
            RoadGraph graph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile,
            SettlementRules rules,
            long seed,
            long maximumExactWork) {
        // Also forwards the caller's maximumExactWork to the policy.
        return new CityBuildingSelectionPolicy()
                .select(graph, plots, assets, profile, rules, seed, true, maximumExactWork);
    }

    /**
     * Derives a road profile from a single square plot size shared by all plots (16 when no
     * plots are given).
     */
    private static RoadModels.RoadProfile compatibilityProfile(String roadProfileId, List<Plot> plots) {
        // A missing or blank id fails here, before any plot is examined.
        if (roadProfileId == null || roadProfileId.isBlank()) {
            throw new IllegalArgumentException("road profile id is required");
        }
        // The first plot's width sets the grid size, and 16 is used only when the list is empty.
        int footprint = plots.isEmpty() ? 16 : plots.get(0).widthBlocks();
        // Each plot, the first one included, must have width and depth equal to the footprint, so
        // any rectangular or mixed-size plot throws.
        for (Plot plot : plots) {
            if (plot.widthBlocks() != footprint || plot.depthBlocks() != footprint) {
                throw new IllegalArgumentException("legacy selector plots must use one square grid size");
            }
        }
        // Example for footprint 16: frontage 8, depth 8, before 4, after 4, shoulder 2. For
        // footprint 5: frontage 2, depth 3, before 1, after 2, shoulder max(1, 0) = 1. For
        // footprint 1: frontage max(1, 0) = 1 and depth 0.
        int minimumFrontage = Math.max(1, footprint / 2);
        int minimumDepth = footprint - minimumFrontage;
        int before = minimumDepth / 2;
        int after = minimumDepth - before;
        int shoulder = Math.max(1, footprint / 8);
        return new RoadModels.RoadProfile(
                roadProfileId, footprint, minimumFrontage, before, after, 1, 0, shoulder,
                minimumFrontage);
    }

    public record SelectionResult(List<BuildingPlacement> placements, List<String> unmetGuarantees) {
        public SelectionResult {
            // List.copyOf gives unmodifiable copies and throws NullPointerException on a null list
            // or a null element.
            placements = List.copyOf(placements);
            unmetGuarantees = List.copyOf(unmetGuarantees);
        }

        public boolean valid() {
            // Validity depends only on unmet guarantees, so a result with no placements is still
            // valid.
            return unmetGuarantees.isEmpty();
        }
    }

    /**
     * Carries the work counters of an exact search that exceeded its limit, both as fields and
     * encoded in the message.
     */
    public static final class ExactSearchPerformanceBlocker extends IllegalStateException {
        private final long examinedWork;
        private final long maximumWork;
        private final int maximumDepth;
        private final int remainingFeasibleAssets;

        /**
         * Reports depth and remaining feasible assets as 0 when the caller has no figures for
         * them.
         */
        ExactSearchPerformanceBlocker(long examinedWork, long maximumWork) {
            this(examinedWork, maximumWork, 0, 0);
        }

        ExactSearchPerformanceBlocker(
                long examinedWork,
                long maximumWork,
                int maximumDepth,
                int remainingFeasibleAssets) {
            // Example: examinedWork 500, maximumWork 400, depth 3, remaining 2 gives
            // "exact_building_selection_unknown_work_limit:500/400;depth=3;remaining_feasible=2".
            super("exact_building_selection_unknown_work_limit:" + examinedWork + "/"
                    + maximumWork + ";depth=" + maximumDepth + ";remaining_feasible="
                    + remainingFeasibleAssets);
            this.examinedWork = examinedWork;
            this.maximumWork = maximumWork;
            this.maximumDepth = maximumDepth;
            this.remainingFeasibleAssets = remainingFeasibleAssets;
        }

        public long examinedWork() { return examinedWork; }
        public long maximumWork() { return maximumWork; }
        public int maximumDepth() { return maximumDepth; }
        public int remainingFeasibleAssets() { return remainingFeasibleAssets; }
    }

    /**
     * Carries the byte figures of an exact search whose memory requirement exceeded its maximum.
     */
    public static final class ExactSearchMemoryBlocker extends IllegalStateException {
        private final long requiredBytes;
        private final long maximumBytes;

        ExactSearchMemoryBlocker(long requiredBytes, long maximumBytes) {
            // Example: required 2048, maximum 1024 gives
            // "exact_building_selection_unknown_memory_limit:2048/1024".
            super("exact_building_selection_unknown_memory_limit:" + requiredBytes + "/" + maximumBytes);
            this.requiredBytes = requiredBytes;
            this.maximumBytes = maximumBytes;
        }

        public long requiredBytes() { return requiredBytes; }
        public long maximumBytes() { return maximumBytes; }
    }
}
