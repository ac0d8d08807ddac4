/*
 * Assigns building assets to plots. It keeps the assets eligible for the settlement size, landmark
 * rule and road profile, resolves at most one valid pose per asset and plot, and orders each
 * plot's poses by a seeded weighted key. A greedy pass fills plots by need until a target count is
 * reached. Non-exact calls return that pass with a seeded target; exact calls aim at the maximum
 * count and fall back to a work-limited depth-first search when greedy misses it. All randomness
 * derives from the seed, the plot cell and fixed salts, so equal inputs give equal placements.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Chooses which building stands on which plot, in which pose. A pose is valid when the primary
 * road connector faces the plot frontage and the lot resolves against the road graph; chosen
 * properties never intersect and keep the free blocks between facing property edges.
 *
 * <p>The guarantees of the settlement rules (minimum buildings, commercial and residential
 * minima, the trader) are met first; the rest is filled with a seeded weighted draw. A trader
 * building carries the settlement's trader POI, so at most one is chosen; C3 layouts may have
 * none, other layouts need exactly one outside outposts. The exact modes must reach the maximum
 * building count and fall back to a bounded backtracking search.
 */
final class CityBuildingSelectionPolicy {
    /** Candidates examined by one exact search before it gives up. */
    static final long DEFAULT_MAXIMUM_EXACT_WORK = 4_000_000L;
    /** Memory the exact search's pose table may take. */
    static final long MAXIMUM_EXACT_MEMORY_BYTES = 64L * 1024L * 1024L;
    /** Rough size of one resolved pose in the table. */
    private static final long BYTES_PER_POSE = 256L;
    /**
     * Distinct salts keep the pose, order, target and placement random streams apart for the same
     * seed and cell.
     */
    private static final long POSE_SALT = 0x504f53455f53454cL;
    private static final long ORDER_SALT = 0x4f524445525f5345L;
    private static final long TARGET_SALT = 0x5441524745545f53L;
    private static final long PLACEMENT_SALT = 0x504c4143454d454eL;

    /**
     * Read only in fits: when true an asset may repeat up to maxPerSettlement; when false each
     * asset is used at most once.
     */
    private final boolean frozenLegacy;

    CityBuildingSelectionPolicy() {
        this(false);
    }

    /** With frozenLegacy an asset may be reused up to its per-settlement cap. */
    CityBuildingSelectionPolicy(boolean frozenLegacy) {
        this.frozenLegacy = frozenLegacy;
    }

    BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile, SettlementRules rules, long seed) {
        // Non-exact and non-C3, so a trader is demanded unless the settlement is an outpost.
        return select(graph, plots, assets, profile, rules, seed, false, false, DEFAULT_MAXIMUM_EXACT_WORK);
    }

    /** Exact C3 capital selection. */
    BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile, SettlementRules rules, long seed,
            boolean exact) {
        // Exact mode always counts as a C3 layout here, so the trader is demanded only when the
        // rules require it.
        return select(graph, plots, assets, profile, rules, seed, exact, true, DEFAULT_MAXIMUM_EXACT_WORK);
    }

    BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile, SettlementRules rules, long seed,
            boolean exact, boolean c3Layout) {
        return select(graph, plots, assets, profile, rules, seed, exact, c3Layout, DEFAULT_MAXIMUM_EXACT_WORK);
    }

    /** Exact C3 capital selection with a caller-given work limit. */
    BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile, SettlementRules rules, long seed,
            boolean exact, long maximumExactWork) {
        return select(graph, plots, assets, profile, rules, seed, exact, true, maximumExactWork);
    }

    private BuildingSelector.SelectionResult select(RoadGraph graph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile, SettlementRules rules, long seed,
            boolean exact, boolean c3Layout, long maximumExactWork) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(plots, "plots");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(rules, "rules");
        // Checked even for non-exact calls, where the limit is never used.
        if (maximumExactWork <= 0L) {
            throw new IllegalArgumentException("exact work limit must be positive");
        }
        // Sorting by id makes the pose lists independent of the order in which assets are
        // supplied.
        List<RuntimeBuildingAsset> eligible = assets.stream()
                .filter(asset -> eligible(asset, rules, profile))
                .sorted(Comparator.comparing(RuntimeBuildingAsset::id))
                .toList();
        // The trader minimum is 1 when the rules require a trader. Without that requirement it is
        // 1 only for a non-C3 layout that is not an outpost, and 0 for every C3 layout or outpost.
        int traderMinimum = rules.requireTrader() || (!c3Layout && rules.size() != SettlementSize.OUTPOST) ? 1 : 0;
        Demand demand = new Demand(rules.minimumBuildings(), rules.minimumCommercial(),
                rules.minimumResidential(), traderMinimum);
        int target;
        if (exact) {
            target = Math.min(rules.maximumBuildings(), plots.size());
            // At most 4 rotations times 2 mirror states gives 8 poses per plot and asset. For
            // example, 100 plots and 50 assets give 40,000 poses; at 256 bytes each that is
            // 10,240,000 bytes, under the 64 MiB limit.
            long poses = (long) plots.size() * eligible.size() * 8L;
            long bytes = poses * BYTES_PER_POSE;
            if (bytes > MAXIMUM_EXACT_MEMORY_BYTES) {
                throw new BuildingSelector.ExactSearchMemoryBlocker(bytes, MAXIMUM_EXACT_MEMORY_BYTES);
            }
        } else {
            // The target stream depends only on the seed, so it is the same for every plot layout.
            DeterministicRandom random = new DeterministicRandom(DeterministicRandom.derive(seed, TARGET_SALT));
            // The target is the minimum plus a draw whose bound is the span plus one, then capped
            // by the plot count. For example, minimum 5 and maximum 9 pass bound 5, and with only
            // 6 plots the target cannot exceed 6.
            target = Math.min(plots.size(), rules.minimumBuildings()
                    + random.nextInt(rules.maximumBuildings() - rules.minimumBuildings() + 1));
        }
        // Insertion order follows plots. Each plot maps to at most one pose per eligible asset,
        // possibly none.
        Map<String, List<Pose>> poses = new LinkedHashMap<>();
        for (Plot plot : plots) {
            List<Pose> plotPoses = new ArrayList<>();
            for (RuntimeBuildingAsset asset : eligible) {
                Pose pose = pose(graph, plot, asset, profile, seed);
                if (pose != null) {
                    plotPoses.add(pose);
                }
            }
            // Ties in the weighted key fall back to asset id, so the order is fully determined.
            plotPoses.sort(Comparator.comparingLong((Pose pose) -> weightedOrder(pose, seed))
                    .thenComparing(pose -> pose.asset().id()));
            poses.put(plot.id(), List.copyOf(plotPoses));
        }

        // The greedy pass always runs. For non-exact calls it is the answer, and for exact calls
        // it is also the fallback.
        Selection greedy = greedy(plots, poses, target, demand);
        if (!exact || (greedy.size() == target && demand.unmet(greedy).isEmpty())) {
            // -1 tells result not to add an exact-count entry.
            return result(greedy, demand, exact ? target : -1, seed);
        }
        Selection found = new ExactSearch(plots, poses, target, demand, maximumExactWork).run();
        // When the search finds nothing, the greedy selection is reported and result lists the
        // shortfall, including the exact count.
        return result(found == null ? greedy : found, demand, target, seed);
    }

    private boolean eligible(RuntimeBuildingAsset asset, SettlementRules rules, RoadModels.RoadProfile profile) {
        if (!asset.allowedSettlementSizes().contains(rules.size())) {
            return false;
        }
        if (asset.category() == BuildingCategory.LANDMARK && !rules.allowLandmark()) {
            return false;
        }
        // A blank road profile means the asset fits any profile.
        return asset.roadProfile().isBlank() || asset.roadProfile().equals(profile.profileId());
    }

    /**
     * The seeded pick among the poses of one asset on one plot whose primary connector faces the
     * frontage and whose lot resolves; null when none does.
     */
    private static Pose pose(RoadGraph graph, Plot plot, RuntimeBuildingAsset asset,
            RoadModels.RoadProfile profile, long seed) {
        List<Pose> valid = new ArrayList<>();
        for (Geometry.QuarterRotation rotation : Geometry.QuarterRotation.values()) {
            // A rotation must be allowed both by the asset and by its road connector.
            if (!asset.allowedRotations().contains(rotation) || !asset.roadConnector().allows(rotation)) {
                continue;
            }
            for (boolean mirror : asset.allowMirror() ? List.of(false, true) : List.of(false)) {
                // Only poses whose transformed connector side equals the plot's frontage are
                // tried.
                if (asset.roadConnector().transform(rotation, mirror).side() != plot.frontage()) {
                    continue;
                }
                try {
                    // A RuntimeException from resolve is treated as the pose not fitting and just
                    // skips it; any other exception propagates.
                    BuildingLotOccupancy.Resolved resolved = BuildingLotOccupancy.resolve(
                            asset, plot, rotation, mirror, graph, profile);
                    valid.add(new Pose(plot, asset, rotation, mirror, resolved));
                } catch (RuntimeException ignored) {
                    // this pose does not fit the lot
                }
            }
        }
        if (valid.isEmpty()) {
            return null;
        }
        // The pose seed depends on the seed, the plot cell and the asset id, so the pick among
        // valid poses is stable for that plot and asset.
        long poseSeed = DeterministicRandom.forCell(seed, plot.cell(), POSE_SALT ^ asset.id().hashCode());
        return valid.get(new DeterministicRandom(poseSeed).nextInt(valid.size()));
    }

    /** Weighted random order (exponential keys): heavier assets tend to come first. */
    private static long weightedOrder(Pose pose, long seed) {
        long bits = DeterministicRandom.forCell(seed, pose.plot().cell(),
                ORDER_SALT ^ pose.asset().id().hashCode() ^ pose.plot().id().hashCode());
        // The top 53 bits plus one, divided by 2^53, give a value in (0, 1], so the logarithm
        // never sees zero.
        double uniform = ((bits >>> 11) + 1L) / (double) (1L << 53);
        // Exponential key: a larger weight shrinks it. For example, uniform 0.5 gives about 0.693
        // at weight 1 and 0.347 at weight 2, so the heavier asset sorts earlier.
        double key = -Math.log(uniform) / pose.asset().weight();
        // Scaling by 10^9 keeps nine decimal places of the key in the long used for sorting.
        return (long) (key * 1_000_000_000L);
    }

    /**
     * Plots are filled in their given order: first the demanded categories (trader, commercial,
     * residential), then anything, until the target count is reached.
     */
    private Selection greedy(List<Plot> plots, Map<String, List<Pose>> poses, int target, Demand demand) {
        Selection selection = new Selection();
        // Needs run in declaration order: TRADER, COMMERCIAL, RESIDENTIAL, ANY. Later needs can
        // reuse only the plots still free.
        for (Need need : Need.values()) {
            for (Plot plot : plots) {
                // Breaking here ends the scan for this need as soon as the target is reached or
                // the need is satisfied.
                if (selection.size() >= target || !need.wanted(selection, demand)) {
                    break;
                }
                if (selection.usesPlot(plot.id())) {
                    continue;
                }
                // Each plot takes the first pose in weighted order that matches the need and fits,
                // or stays empty for this need.
                for (Pose pose : poses.get(plot.id())) {
                    if (need.matches(pose.asset()) && fits(selection, pose)) {
                        selection.add(pose);
                        break;
                    }
                }
            }
        }
        return selection;
    }

    /** Asset caps, the single trader, lot cells, property overlap and facing-edge clearance. */
    private boolean fits(Selection selection, Pose pose) {
        RuntimeBuildingAsset asset = pose.asset();
        int uses = selection.uses(asset.id());
        // Without frozenLegacy any earlier use blocks the asset. With it, for example, a cap of 2
        // allows uses 0 and 1.
        if (frozenLegacy ? uses >= asset.maxPerSettlement() : uses > 0) {
            return false;
        }
        // Only one trader-anchor building is ever accepted.
        if (asset.hasTraderAnchor() && selection.traders() > 0) {
            return false;
        }
        Geometry.Bounds bounds = pose.resolved().propertyBounds();
        for (Pose other : selection.poses()) {
            if (other.plot().id().equals(pose.plot().id())) {
                return false;
            }
            // The cell checks compare every cell of the new pose with every cell of each chosen
            // pose.
            for (GridPos cell : pose.resolved().occupiedCells()) {
                if (other.resolved().occupiedCells().contains(cell)) {
                    return false;
                }
            }
            Geometry.Bounds otherBounds = other.resolved().propertyBounds();
            // The comparison is inclusive, so properties that share even one boundary coordinate
            // count as intersecting. For example, a max x of 10 against another min x of 10 is
            // rejected.
            if (bounds.max().x() >= otherBounds.min().x() && otherBounds.max().x() >= bounds.min().x()
                    && bounds.max().z() >= otherBounds.min().z() && otherBounds.max().z() >= bounds.min().z()) {
                return false;
            }
            // mayConflict is a cheap pre-check. Only after it passes does conflicts run, reporting
            // its comparisons through the selection's meter.
            if (PropertyEdgeClearance.mayConflict(bounds, otherBounds)
                    && PropertyEdgeClearance.conflicts(
                    asset, pose.resolved().targetOrigin().x(), pose.resolved().targetOrigin().z(),
                    pose.rotation(), pose.mirror(),
                    other.asset(), other.resolved().targetOrigin().x(), other.resolved().targetOrigin().z(),
                    other.rotation(), other.mirror(), selection.meter())) {
                return false;
            }
        }
        return true;
    }

    private static BuildingSelector.SelectionResult result(Selection selection, Demand demand, int exactTarget,
            long seed) {
        List<String> unmet = new ArrayList<>(demand.unmet(selection));
        // Only exact calls pass a target of zero or more. A short count adds an entry such as
        // "exact_building_count:7/9".
        if (exactTarget >= 0 && selection.size() != exactTarget) {
            unmet.add("exact_building_count:" + selection.size() + "/" + exactTarget);
        }
        List<BuildingPlacement> placements = new ArrayList<>();
        for (Pose pose : selection.poses()) {
            // Each placement gets its own seed from the cell and asset, independent of the pose
            // and order streams.
            long placementSeed = DeterministicRandom.forCell(seed, pose.plot().cell(),
                    PLACEMENT_SALT ^ pose.asset().id().hashCode());
            placements.add(new BuildingPlacement(pose.asset().id(), pose.plot(), pose.rotation(), pose.mirror(),
                    placementSeed, pose.resolved().occupiedCells()));
        }
        return new BuildingSelector.SelectionResult(placements, unmet);
    }

    private static boolean isCommercial(RuntimeBuildingAsset asset) {
        // Commercial is decided by category and is separate from the trader anchor that TRADER
        // needs match.
        return asset.category() == BuildingCategory.TRADER || asset.category() == BuildingCategory.WAREHOUSE;
    }

    private static boolean isResidential(RuntimeBuildingAsset asset) {
        return asset.category() == BuildingCategory.RESIDENTIAL_SMALL
                || asset.category() == BuildingCategory.RESIDENTIAL_LARGE;
    }

    private enum Need {
        TRADER, COMMERCIAL, RESIDENTIAL, ANY;

        /**
         * ANY is always wanted; greedy then stops it only by the target count.
         */
        boolean wanted(Selection selection, Demand demand) {
            return switch (this) {
                case TRADER -> selection.traders() < demand.traders();
                case COMMERCIAL -> selection.commercial() < demand.commercial();
                case RESIDENTIAL -> selection.residential() < demand.residential();
                case ANY -> true;
            };
        }

        boolean matches(RuntimeBuildingAsset asset) {
            return switch (this) {
                case TRADER -> asset.hasTraderAnchor();
                case COMMERCIAL -> isCommercial(asset);
                case RESIDENTIAL -> isResidential(asset);
                case ANY -> true;
            };
        }
    }

    /**
     * The building, commercial and residential minima come from the rules; traders is the minimum
     * computed in select.
     */
    private record Demand(int buildings, int commercial, int residential, int traders) {
        List<String> unmet(Selection selection) {
            List<String> unmet = new ArrayList<>();
            if (selection.size() < buildings) {
                unmet.add("minimum_buildings:" + selection.size() + "/" + buildings);
            }
            if (selection.commercial() < commercial) {
                unmet.add("minimum_commercial:" + selection.commercial() + "/" + commercial);
            }
            if (selection.residential() < residential) {
                unmet.add("minimum_residential:" + selection.residential() + "/" + residential);
            }
            if (selection.traders() < traders) {
                unmet.add("trader_required");
            }
            return unmet;
        }
    }

    private record Pose(Plot plot, RuntimeBuildingAsset asset, Geometry.QuarterRotation rotation, boolean mirror,
                        BuildingLotOccupancy.Resolved resolved) {
    }

    /** Chosen poses in order, with the running counts the guarantees need. */
    private static final class Selection implements PropertyEdgeClearance.WorkMeter {
        /**
         * Poses are kept in insertion order so removeLast undoes the most recent add during the
         * search.
         */
        private final List<Pose> poses = new ArrayList<>();
        private final Map<String, Integer> uses = new HashMap<>();
        private int traders;
        private int commercial;
        private int residential;
        /**
         * Counts clearance comparisons reported through examine. removeLast never resets it, so it
         * grows across backtracking.
         */
        private long examined;

        void add(Pose pose) {
            poses.add(pose);
            uses.merge(pose.asset().id(), 1, Integer::sum);
            traders += pose.asset().hasTraderAnchor() ? 1 : 0;
            commercial += isCommercial(pose.asset()) ? 1 : 0;
            residential += isResidential(pose.asset()) ? 1 : 0;
        }

        void removeLast() {
            Pose pose = poses.remove(poses.size() - 1);
            // A count may fall to zero but its entry stays; uses still reads it as zero.
            uses.merge(pose.asset().id(), -1, Integer::sum);
            traders -= pose.asset().hasTraderAnchor() ? 1 : 0;
            commercial -= isCommercial(pose.asset()) ? 1 : 0;
            residential -= isResidential(pose.asset()) ? 1 : 0;
        }

        Selection copy() {
            // The copy rebuilds the counts by replaying add, but examined starts again at zero.
            Selection copy = new Selection();
            poses.forEach(copy::add);
            return copy;
        }

        /**
         * A linear scan over the chosen poses.
         */
        boolean usesPlot(String plotId) {
            return poses.stream().anyMatch(pose -> pose.plot().id().equals(plotId));
        }

        int uses(String assetId) {
            return uses.getOrDefault(assetId, 0);
        }

        List<Pose> poses() {
            return poses;
        }

        int size() {
            return poses.size();
        }

        int traders() {
            return traders;
        }

        int commercial() {
            return commercial;
        }

        int residential() {
            return residential;
        }

        /**
         * Returning itself means the clearance checks in fits add to this selection's examined
         * count.
         */
        PropertyEdgeClearance.WorkMeter meter() {
            return this;
        }

        long examined() {
            return examined;
        }

        @Override
        public void examine() {
            examined++;
        }
    }

    /**
     * Depth-first over the plots in order: each plot takes one of its poses or stays empty while
     * enough plots remain. The first selection with the target count and every guarantee wins.
     */
    private final class ExactSearch {
        /**
         * As an inner class, the search uses the outer fits and therefore the same frozenLegacy
         * rule as greedy.
         */
        private final List<Plot> plots;
        private final Map<String, List<Pose>> poses;
        private final int target;
        private final Demand demand;
        private final long maximumWork;
        private final Selection selection = new Selection();
        private long work;
        private int maximumDepth;

        ExactSearch(List<Plot> plots, Map<String, List<Pose>> poses, int target, Demand demand, long maximumWork) {
            this.plots = plots;
            this.poses = poses;
            this.target = target;
            this.demand = demand;
            this.maximumWork = maximumWork;
        }

        Selection run() {
            // Copying detaches the result from the search's mutable selection.
            return search(0) ? selection.copy() : null;
        }

        private boolean search(int plotIndex) {
            // The deepest plot index reached is reported if the work limit is exceeded.
            maximumDepth = Math.max(maximumDepth, plotIndex);
            if (selection.size() == target) {
                // Reaching the target ends this branch. It succeeds only when every demand is met;
                // otherwise the caller backtracks.
                return demand.unmet(selection).isEmpty();
            }
            // Prunes when too few plots remain. For example, 3 plots left with 4 more buildings
            // needed fails at once.
            if (plotIndex >= plots.size() || plots.size() - plotIndex < target - selection.size()) {
                return false;
            }
            Plot plot = plots.get(plotIndex);
            for (Pose pose : poses.get(plot.id())) {
                // Work counts the poses tried plus the property-edge span pairs compared.
                work = Math.addExact(work, 1L);
                // The total is poses tried plus accumulated clearance comparisons; addExact throws
                // on long overflow rather than wrapping.
                long examined = Math.addExact(work, selection.examined());
                if (examined > maximumWork) {
                    // Exceeding the limit throws instead of returning null, so the greedy fallback
                    // in select is not reached.
                    throw new BuildingSelector.ExactSearchPerformanceBlocker(examined, maximumWork, maximumDepth,
                            remainingFeasible(plotIndex));
                }
                if (!fits(selection, pose)) {
                    continue;
                }
                selection.add(pose);
                if (search(plotIndex + 1)) {
                    return true;
                }
                // Undoes the add when the deeper search fails, so the next pose starts from the
                // same state.
                selection.removeLast();
            }
            // After every pose is tried, the plot is left empty and the search moves to the next
            // plot; the pruning above limits how many can stay empty.
            return search(plotIndex + 1);
        }

        private int remainingFeasible(int plotIndex) {
            int feasible = 0;
            for (int index = plotIndex; index < plots.size(); index++) {
                // Counts the remaining plots that have at least one valid pose, for the blocker
                // report.
                feasible += poses.get(plots.get(index).id()).isEmpty() ? 0 : 1;
            }
            return feasible;
        }
    }
}
