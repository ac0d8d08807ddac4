/*
 * Record shape of the verified loot catalog JSON that LootDataParser fills through Gson. It holds
 * schema and provenance fields, the currency item, the global policy flags and one Entry per item.
 */
package de.quavero.settlements.runtime.loot;

import java.util.List;
import java.util.Map;

public record LootCatalogDocument(int schemaVersion, String generatedFor, String reviewStatus,
                                  LootCatalogDocument.Currency currency, Map<String, Object> sourceEvidence,
                                  LootCatalogDocument.Policies policies, List<LootCatalogDocument.Entry> entries) {
    public record Currency(String registryId, boolean exclusive, int nominalValue, boolean merchandise, String fallback) {
    }

    /**
     * Boolean switches only, each filled from the JSON property of the same name under Gson's
     * default field naming.
     */
    public record Policies(boolean runtimeRegistryMembershipRequired, boolean defaultComponentsOnly,
                           boolean filledContainersForbidden, boolean ownerOrWorldDataForbidden,
                           boolean missionItemsForbiddenAsOrdinaryLoot, boolean tradePermissionIndependentFromLootPermission,
                           boolean moneyCountsAtNominalValueInEveryValueBudget) {
    }

    /**
     * One item row keyed by registryId. It holds a minTier to maxTier range, stack limits, buy and
     * sell reference prices, allowed and forbidden container names, and flags for loot, trade,
     * selling and registry verification.
     */
    public record Entry(String registryId, String modId, String displayName, String primaryCategory,
                        List<String> semanticCategories, int minTier, int maxTier, int maxStackSize,
                        int defaultLootStackCap, int buyReference, int sellReference, String priceReferenceBasis,
                        String rarity, String runtimeRarity, List<String> allowedContainers,
                        List<String> forbiddenContainers, boolean lootAllowed, boolean tradeAllowed,
                        boolean sellable, String exclusionReason, boolean registryVerified,
                        boolean defaultComponentPatchEmpty, String source) {
    }
}
