/*
 * Checks the planner asset list with FrozenLegacyCityAssetCatalog.requirePlannerProjection, then
 * hands the whole selection to a CityBuildingSelectionPolicy built with true, passing false for
 * both trailing flags.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;

import java.util.List;

/**
 * Building selection of frozen legacy city layouts (versions 3 to 5). The planner assets must be
 * exactly the verified frozen projection (which also pins each asset's cap); one asset may then
 * stand on several plots, up to that frozen per-settlement cap, and the layout needs the single legacy trader outside outposts. Poses,
 * clearances and guarantees are those of the city policy.
 */
final class FrozenLegacyCityBuildingSelectionPolicy {
    BuildingSelector.SelectionResult select(
            RoadGraph graph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile,
            SettlementRules rules,
            long seed) {
        // The check comes first, so selection only runs once it has returned.
        FrozenLegacyCityAssetCatalog.requirePlannerProjection(assets);
        return new CityBuildingSelectionPolicy(true)
                .select(graph, plots, assets, profile, rules, seed, false, false);
    }
}
