/*
 * Plans a settlement by walking sizes downward from the requested one and, within each size,
 * running up to ATTEMPTS_PER_SIZE planning passes with different seeds. Each pass in attempt runs
 * a fixed order: road skeleton, plots, building selection, road network, a cell-count check, the
 * audit, road modules and district layout. A pass that misses its building or road-cell guarantees
 * returns null. A pass that throws IllegalArgumentException or IllegalStateException is caught and
 * noted. One notes list is shared by all passes, so the returned plan, or the final exception,
 * records every earlier failure.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Plans one settlement from a seed: road skeleton, plots, building selection, the explicit road
 * network and the road modules, checked by the road-network audit. When a size cannot meet its
 * guarantees with the given assets, a few derived seeds are tried, then the next smaller size; the
 * notes say why.
 */
public final class SettlementPlanner {
    /** Attempts per settlement size, each with its own derived seed. */
    static final int ATTEMPTS_PER_SIZE = 4;
    /**
     * Added to the attempt index to salt seeds for attempts 1 to 3; attempt 0 keeps the caller's
     * seed unchanged.
     */
    private static final long ATTEMPT_SALT = 0x415454454d505453L;

    public SettlementPlan plan(
            long seed,
            SettlementSize requestedSize,
            RoadModels.RoadProfile profile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            Function<SettlementSize, SettlementRules> rulesForSize) {
        Objects.requireNonNull(requestedSize, "requestedSize");
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(roads, "roads");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(rulesForSize, "rulesForSize");
        if (profile.gridCellSize() <= 0) {
            throw new IllegalArgumentException("road profile " + profile.profileId() + " needs a positive grid");
        }
        List<String> notes = new ArrayList<>();
        // Sizes are tried by enum ordinal down to 0. For a requested ordinal of 2, up to 12 passes
        // run: 4 at ordinal 2, 4 at 1 and 4 at 0.
        for (int ordinal = requestedSize.ordinal(); ordinal >= 0; ordinal--) {
            SettlementSize size = SettlementSize.values()[ordinal];
            SettlementRules rules = Objects.requireNonNull(rulesForSize.apply(size), "settlement rules");
            // This check is outside the try block, so mismatched rules end planning at once
            // instead of falling through to a smaller size.
            if (rules.size() != size) {
                throw new IllegalArgumentException("rules for " + size + " describe " + rules.size());
            }
            for (int attempt = 0; attempt < ATTEMPTS_PER_SIZE; attempt++) {
                long attemptSeed = attempt == 0 ? seed : DeterministicRandom.derive(seed, ATTEMPT_SALT + attempt);
                try {
                    // Both seeds are passed: attemptSeed drives generation, while the original
                    // seed keys the plan id. A retried or downsized plan therefore keeps the id of
                    // the requested one.
                    SettlementPlan plan = attempt(seed, attemptSeed, requestedSize, rules, profile, roads,
                            buildings, notes);
                    if (plan != null) {
                        return plan;
                    }
                } catch (IllegalArgumentException | IllegalStateException failure) {
                    notes.add(size + " attempt " + attempt + " failed: " + failure.getMessage());
                }
            }
            if (ordinal > 0) {
                notes.add(size + " could not be planned; trying " + SettlementSize.values()[ordinal - 1]);
            }
        }
        // Reached only after ordinal 0 has used all its attempts; the message joins every
        // collected note with "; ".
        throw new IllegalStateException("no settlement size could be planned for seed " + seed + ": "
                + String.join("; ", notes));
    }

    /** One planning pass; null when the building guarantees are not met (the reason goes to notes). */
    private static SettlementPlan attempt(
            long seed,
            long attemptSeed,
            SettlementSize requestedSize,
            SettlementRules rules,
            RoadModels.RoadProfile profile,
            List<RuntimeRoadAsset> roads,
            List<RuntimeBuildingAsset> buildings,
            List<String> notes) {
        // Each step below receives attemptSeed, so the whole pass is reproducible from that one
        // value.
        RoadGraph candidate = new RoadGraphGenerator().generate(attemptSeed, rules);
        // A capital with a fixed building count is laid out as a C3 city: every plot candidate is
        // offered and the exact selection must fill all of them.
        boolean c3Capital = rules.size() == SettlementSize.CITY
                && rules.minimumBuildings() == rules.maximumBuildings();
        PlotAllocator allocator = new PlotAllocator();
        // The C3 path offers candidates up to SettlementRules.ABSOLUTE_MAX_BUILDINGS, while the
        // normal path caps plots at the size's maximumBuildings.
        List<Plot> plots = c3Capital
                ? allocator.allocateExactCityCandidates(candidate, profile.gridCellSize(),
                        SettlementRules.ABSOLUTE_MAX_BUILDINGS, attemptSeed)
                : allocator.allocate(candidate, profile.gridCellSize(), rules.maximumBuildings(), attemptSeed);
        BuildingSelector selector = new BuildingSelector();
        BuildingSelector.SelectionResult selection = c3Capital
                ? selector.selectExactC3Capital(candidate, plots, buildings, profile, rules, attemptSeed)
                : selector.select(candidate, plots, buildings, profile, rules, attemptSeed);
        if (!selection.valid()) {
            notes.add(rules.size() + " selection unmet: " + String.join(", ", selection.unmetGuarantees()));
            return null;
        }
        List<BuildingPlacement> placements = selection.placements();
        // The skeleton was drawn with an exact cell count, so the network keeps every cell.
        RoadNetworkPlanner.PlanningResult network = new RoadNetworkPlanner()
                .plan(attemptSeed, candidate, placements, buildings, profile, false);
        RoadGraph graph = network.graph();
        // A network that ends up smaller than the size's minimumRoadCells rejects this pass
        // softly, like an unmet selection, so the next seed is tried.
        if (graph.cells().size() < rules.minimumRoadCells()) {
            notes.add(rules.size() + " road network keeps only " + graph.cells().size() + " cells");
            return null;
        }
        // The audit compares the generated skeleton with the final graph and network. It runs
        // before module selection, so modules are only chosen for an audited graph.
        RoadNetworkAudit.inspect(candidate, graph, network.network(), placements, buildings, profile)
                .requireValid();
        List<RoadPlacement> roadPlacements = new RoadModuleSelector()
                .select(graph, roads, profile.profileId(), rules.size(), attemptSeed);
        // Plots no building took stay in the plan; only selected ones carry buildings.
        CityDistrictLayout layout = c3Capital
                ? CityDistrictLayout.c3(graph, plots, placements)
                : CityDistrictLayout.legacy(graph, plots, placements);
        // The shared notes are copied, so later passes cannot change a plan that has already been
        // returned.
        List<String> planNotes = new ArrayList<>(notes);
        if (rules.size() != requestedSize) {
            planNotes.add("planned as " + rules.size() + " instead of " + requestedSize);
        }
        return new SettlementPlan(SettlementPlan.deterministicId(seed, requestedSize), seed, requestedSize,
                rules.size(), profile.profileId(), profile.gridCellSize(), graph, network.network(),
                roadPlacements, plots, placements, layout, planNotes);
    }
}
