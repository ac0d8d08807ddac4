/*
 * Holds the validated world-generation settings for settlement placement and normalizes their
 * defaults. The record's constructor replaces null or blank inputs with defaults, rejects
 * inconsistent combinations, and freezes every list with List.copyOf. The shorter constructors and
 * fallback() all delegate to the full constructor, so every instance passes the same checks. The
 * nested records check their own ranges. Lookups then pick the active frequency preset and turn
 * per-size rules into SettlementRules for the planner.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.SettlementConfiguration;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.SettlementRules;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Written as an explicit canonical constructor rather than a compact one, so the parameters are
 * reassigned to defaults first and copied into the fields only after every check passes.
 */
public record RuntimeWorldgenConfiguration(
        SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
        SettlementConfiguration.FrequencyPreset activePreset,
        String roadProfile,
        int basePlacementSpacingChunks,
        List<FrequencyRule> frequencies,
        List<SettlementConfiguration.SizeRules> sizeRules,
        SiteRules siteRules,
        TerrainRules terrainRules,
        BiomeRules biomeRules,
        List<WorldgenFeatureCompatibilityRule> worldgenFeatureCompatibilityRules) {
    public RuntimeWorldgenConfiguration(
            SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
            SettlementConfiguration.FrequencyPreset activePreset,
            String roadProfile,
            int basePlacementSpacingChunks,
            List<FrequencyRule> frequencies,
            List<SettlementConfiguration.SizeRules> sizeRules,
            SiteRules siteRules,
            TerrainRules terrainRules,
            BiomeRules biomeRules,
            List<WorldgenFeatureCompatibilityRule> worldgenFeatureCompatibilityRules) {
        // Null enums fall back to KEEP and NORMAL, so later code never has to handle a missing
        // mode or preset.
        vanillaVillageMode = vanillaVillageMode == null ? SettlementConfiguration.VanillaVillageMode.KEEP : vanillaVillageMode;
        activePreset = activePreset == null ? SettlementConfiguration.FrequencyPreset.NORMAL : activePreset;
        // Both a null and a whitespace-only profile become the default profile name.
        roadProfile = roadProfile == null || roadProfile.isBlank() ? "dtc_standard_16" : roadProfile;
        // Any value other than 16 is rejected outright, so this parameter is effectively a fixed
        // constant that callers must echo.
        if (basePlacementSpacingChunks != 16) {
            throw new IllegalArgumentException(
                    "base placement spacing must match the fixed StructureSet spacing of 16 chunks");
        }
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list cannot
        // bypass the duplicate check below. A null list becomes empty, and in that case
        // activeFrequency() will throw.
        frequencies = frequencies == null ? List.of() : List.copyOf(frequencies);
        // An empty list is treated like null and replaced with the per-size defaults, because the
        // size check below would otherwise reject it.
        sizeRules = sizeRules == null || sizeRules.isEmpty() ? defaultSizeRules() : List.copyOf(sizeRules);
        siteRules = siteRules == null ? new SiteRules(8, 0.20D, true) : siteRules;
        terrainRules = terrainRules == null ? TerrainRules.defaults() : terrainRules;
        biomeRules = biomeRules == null ? BiomeRules.defaults() : biomeRules;
        // Unlike size rules, an explicitly empty list is kept as is and means no feature
        // compatibility rules at all. Only null gets the default rule.
        worldgenFeatureCompatibilityRules = worldgenFeatureCompatibilityRules == null
                ? defaultWorldgenFeatureCompatibilityRules() : List.copyOf(worldgenFeatureCompatibilityRules);
        // Two rules for the same preset, for example two NORMAL entries, give fewer distinct
        // presets than rules and are rejected. This is why activeFrequency() can take the first
        // match.
        if (frequencies.stream().map(FrequencyRule::preset).distinct().count() != frequencies.size()) {
            throw new IllegalArgumentException("duplicate frequency preset");
        }
        // The number of distinct sizes must equal the number of SettlementSize constants. Together
        // with validateSizeRule rejecting null sizes, this means every size can be found by
        // settlementRules().
        if (sizeRules.stream().map(SettlementConfiguration.SizeRules::size).distinct().count()
                != SettlementSize.values().length) {
            throw new IllegalArgumentException("size_rules must configure OUTPOST, TOWN and CITY exactly once");
        }
        // Runs after the count check, so a null size is counted as distinct above and is only
        // rejected here.
        sizeRules.forEach(rule -> validateSizeRule(rule));
        // Feature ids are already normalized by the rule's constructor, so ids that differ only in
        // case or surrounding spaces count as duplicates.
        if (worldgenFeatureCompatibilityRules.stream()
                .map(WorldgenFeatureCompatibilityRule::featureId)
                .distinct()
                .count() != worldgenFeatureCompatibilityRules.size()) {
            throw new IllegalArgumentException("duplicate worldgen feature compatibility rule");
        }
        this.vanillaVillageMode = vanillaVillageMode;
        this.activePreset = activePreset;
        this.roadProfile = roadProfile;
        this.basePlacementSpacingChunks = basePlacementSpacingChunks;
        this.frequencies = frequencies;
        this.sizeRules = sizeRules;
        this.siteRules = siteRules;
        this.terrainRules = terrainRules;
        this.biomeRules = biomeRules;
        this.worldgenFeatureCompatibilityRules = worldgenFeatureCompatibilityRules;
    }

    /**
     * Convenience overload that supplies the default feature compatibility rule, with the same
     * effect as passing null for it.
     */
    public RuntimeWorldgenConfiguration(
            SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
            SettlementConfiguration.FrequencyPreset activePreset,
            String roadProfile,
            int basePlacementSpacingChunks,
            List<FrequencyRule> frequencies,
            List<SettlementConfiguration.SizeRules> sizeRules,
            SiteRules siteRules,
            TerrainRules terrainRules,
            BiomeRules biomeRules) {
        this(vanillaVillageMode, activePreset, roadProfile, basePlacementSpacingChunks, frequencies,
                sizeRules, siteRules, terrainRules, biomeRules, defaultWorldgenFeatureCompatibilityRules());
    }

    /**
     * Overload for callers that set only frequency, size and site rules. Terrain, biome and
     * feature compatibility rules take their defaults.
     */
    public RuntimeWorldgenConfiguration(
            SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
            SettlementConfiguration.FrequencyPreset activePreset,
            String roadProfile,
            int basePlacementSpacingChunks,
            List<FrequencyRule> frequencies,
            List<SettlementConfiguration.SizeRules> sizeRules,
            SiteRules siteRules) {
        this(vanillaVillageMode, activePreset, roadProfile, basePlacementSpacingChunks,
                frequencies, sizeRules, siteRules, TerrainRules.defaults(), BiomeRules.defaults(),
                defaultWorldgenFeatureCompatibilityRules());
    }

    /**
     * Same as the overload above, but keeps caller-supplied terrain rules.
     */
    public RuntimeWorldgenConfiguration(
            SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
            SettlementConfiguration.FrequencyPreset activePreset,
            String roadProfile,
            int basePlacementSpacingChunks,
            List<FrequencyRule> frequencies,
            List<SettlementConfiguration.SizeRules> sizeRules,
            SiteRules siteRules,
            TerrainRules terrainRules) {
        this(vanillaVillageMode, activePreset, roadProfile, basePlacementSpacingChunks, frequencies,
                sizeRules, siteRules, terrainRules, BiomeRules.defaults(),
                defaultWorldgenFeatureCompatibilityRules());
    }

    /**
     * Does not fall back to another preset. If the active preset has no FrequencyRule, for example
     * CUSTOM with an empty frequency list, every call throws IllegalStateException.
     */
    public FrequencyRule activeFrequency() {
        return frequencies.stream().filter(rule -> rule.preset() == activePreset).findFirst()
                .orElseThrow(() -> new IllegalStateException("active frequency preset is not configured: " + activePreset));
    }

    /**
     * Copies the stored per-size rule field by field into a new SettlementRules. Since the
     * constructor guarantees every SettlementSize is present, the exception is only reached when
     * size itself is null.
     */
    public SettlementRules settlementRules(SettlementSize size) {
        var rules = sizeRules.stream()
                .filter(candidate -> candidate.size() == size)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("settlement size is not configured: " + size));
        return new SettlementRules(
                rules.size(),
                rules.minimumBuildings(),
                rules.maximumBuildings(),
                rules.minimumRoadCells(),
                rules.maximumRoadCells(),
                rules.minimumCommercial(),
                rules.minimumResidential(),
                rules.requireTrader(),
                rules.allowLandmark());
    }

    /**
     * Hard-coded configuration used when nothing else is available. It has one rule per preset,
     * all with the same salt, and CUSTOM repeats the NORMAL numbers. Each entry has a separation
     * below its spacing and a positive weight sum, so every FrequencyRule check passes.
     */
    public static RuntimeWorldgenConfiguration fallback() {
        return new RuntimeWorldgenConfiguration(
                SettlementConfiguration.VanillaVillageMode.KEEP,
                SettlementConfiguration.FrequencyPreset.NORMAL,
                "dtc_standard_16",
                16,
                List.of(
                        new FrequencyRule(SettlementConfiguration.FrequencyPreset.SPARSE,
                                48, 12, 10387313L, 3, 1, 0, 128),
                        new FrequencyRule(SettlementConfiguration.FrequencyPreset.NORMAL,
                                32, 8, 10387313L, 3, 2, 1, 64),
                        new FrequencyRule(SettlementConfiguration.FrequencyPreset.FREQUENT,
                                16, 6, 10387313L, 4, 3, 1, 32),
                        new FrequencyRule(SettlementConfiguration.FrequencyPreset.CUSTOM,
                                32, 8, 10387313L, 3, 2, 1, 64)),
                defaultSizeRules(),
                new SiteRules(8, 0.20D, true),
                TerrainRules.defaults(),
                BiomeRules.defaults(),
                defaultWorldgenFeatureCompatibilityRules());
    }

    /**
     * Default single rule that ties one vegetation feature to ocean-tagged biomes over the listed
     * substrate and fluid, with a minimum of one adjacent water block. Its three boolean flags are
     * true, as the rule's constructor requires.
     */
    private static List<WorldgenFeatureCompatibilityRule> defaultWorldgenFeatureCompatibilityRules() {
        return List.of(new WorldgenFeatureCompatibilityRule(
                "minecraft:warm_ocean_vegetation",
                "minecraft",
                List.of("minecraft:is_ocean"),
                List.of("minecraft:warm_ocean"),
                "minecraft:water",
                "minecraft:ocean_floor_wg",
                1,
                InvalidWorldgenSiteBehavior.REJECT_DTC_TERRAIN_PLAN,
                true,
                true,
                true));
    }

    /**
     * Builds default size rules from SettlementRules.defaults for each SettlementSize. This
     * mirrors settlementRules(), so the defaults round-trip through both types unchanged.
     */
    private static List<SettlementConfiguration.SizeRules> defaultSizeRules() {
        return Arrays.stream(SettlementSize.values())
                .map(SettlementRules::defaults)
                .map(rules -> new SettlementConfiguration.SizeRules(
                        rules.size(),
                        rules.minimumBuildings(),
                        rules.maximumBuildings(),
                        rules.minimumRoadCells(),
                        rules.maximumRoadCells(),
                        rules.minimumCommercial(),
                        rules.minimumResidential(),
                        rules.requireTrader(),
                        rules.allowLandmark()))
                .toList();
    }

    /**
     * Validates a size rule by building a SettlementRules and discarding it, so any exception from
     * that constructor rejects the configuration.
     */
    private static void validateSizeRule(SettlementConfiguration.SizeRules rule) {
        if (rule == null || rule.size() == null) {
            throw new IllegalArgumentException("invalid null size rule");
        }
        new SettlementRules(rule.size(), rule.minimumBuildings(), rule.maximumBuildings(),
                rule.minimumRoadCells(), rule.maximumRoadCells(), rule.minimumCommercial(),
                rule.minimumResidential(), rule.requireTrader(), rule.allowLandmark());
    }

    /**
     * One placement preset, with spacing and separation in chunks, a salt, relative weights for
     * the three settlement sizes, and a minimum distance between cities.
     */
    public record FrequencyRule(
            SettlementConfiguration.FrequencyPreset preset,
            int spacingChunks,
            int separationChunks,
            long settlementSalt,
            int outpostWeight,
            int townWeight,
            int cityWeight,
            int minimumDistanceBetweenCities) {
        public FrequencyRule {
            // Separation must be at least 1 and strictly below spacing, so 32/8 passes while 16/16
            // fails. Individual weights may be zero, but weights of 0, 0, 0 sum to zero and are
            // rejected.
            if (preset == null || spacingChunks < 2 || separationChunks < 1
                    || separationChunks >= spacingChunks
                    || outpostWeight < 0 || townWeight < 0 || cityWeight < 0
                    || outpostWeight + townWeight + cityWeight <= 0
                    || minimumDistanceBetweenCities < 0) {
                throw new IllegalArgumentException("invalid frequency rule");
            }
        }
    }

    /**
     * Site acceptance limits, with the water fraction as a share between 0 and 1 inclusive.
     */
    public record SiteRules(
            int maximumHeightDifference,
            double maximumWaterFraction,
            boolean rejectLava) {
        public SiteRules {
            // Double.isFinite excludes NaN and infinities. Plain comparisons would let NaN
            // through, because every comparison with NaN is false.
            if (maximumHeightDifference < 0 || !Double.isFinite(maximumWaterFraction)
                    || maximumWaterFraction < 0D || maximumWaterFraction > 1D) {
                throw new IllegalArgumentException("invalid site rules");
            }
        }
    }

    /**
     * Biome allow and deny lists with a fallback biome, a scan margin and the sample step, all in
     * blocks.
     */
    public record BiomeRules(
            List<String> allowBiomeIds,
            List<String> denyBiomeIds,
            String fallbackBiomeId,
            int safetyMarginBlocks,
            int quartSampleStepBlocks) {
        public BiomeRules {
            // Lists become trimmed, lower-cased, de-duplicated and sorted, so " Minecraft:Plains "
            // and "minecraft:plains" collapse to a single entry.
            allowBiomeIds = normalizedBiomeIds(allowBiomeIds);
            denyBiomeIds = normalizedBiomeIds(denyBiomeIds);
            fallbackBiomeId = normalizeBiomeId(
                    fallbackBiomeId == null || fallbackBiomeId.isBlank() ? "minecraft:plains" : fallbackBiomeId);
            // The sample step must be exactly 4, and the margin must lie between 4 and 32
            // inclusive.
            if (safetyMarginBlocks < 4 || safetyMarginBlocks > 32 || quartSampleStepBlocks != 4) {
                throw new IllegalArgumentException("biome policy requires a 4-block quart scan and 4-32 block margin");
            }
            if (allowBiomeIds.stream().anyMatch(denyBiomeIds::contains)) {
                throw new IllegalArgumentException("a biome cannot be both explicitly allowed and denied");
            }
            // Since the fallback must be in the allow list, a null or empty allow list always
            // fails here. Any custom BiomeRules therefore has to list its fallback explicitly.
            if (!allowBiomeIds.contains(fallbackBiomeId) || denyBiomeIds.contains(fallbackBiomeId)) {
                throw new IllegalArgumentException("fallback biome must be explicitly allowed and not denied");
            }
        }

        /**
         * The default fallback, plains, appears in the allow list and not in the deny list, so the
         * defaults pass the checks above.
         */
        public static BiomeRules defaults() {
            return new BiomeRules(List.of(
                    "minecraft:plains", "minecraft:sunflower_plains", "minecraft:savanna",
                    "minecraft:desert", "minecraft:snowy_plains"),
                    List.of("minecraft:swamp", "minecraft:mangrove_swamp"),
                    "minecraft:plains", 16, 4);
        }

        private static List<String> normalizedBiomeIds(List<String> biomeIds) {
            if (biomeIds == null) return List.of();
            return biomeIds.stream().map(BiomeRules::normalizeBiomeId).distinct().sorted().toList();
        }

        /**
         * A null id becomes the empty string, which fails the pattern, so null entries are
         * reported as invalid ids. The pattern requires a namespace and path separated by a colon,
         * and only the path may contain slashes.
         */
        private static String normalizeBiomeId(String biomeId) {
            String normalized = biomeId == null ? "" : biomeId.trim().toLowerCase(java.util.Locale.ROOT);
            if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("invalid biome id " + biomeId);
            }
            return normalized;
        }
    }

    /**
     * Describes how a specific world-generation feature must relate to biomes, fluid and substrate
     * before a site is accepted, and what happens to sites that break the rule.
     */
    public record WorldgenFeatureCompatibilityRule(
            String featureId,
            String responsibleNamespace,
            List<String> allowedBiomeTags,
            List<String> protectedBiomeIds,
            String requiredFluidId,
            String requiredSubstrate,
            int minimumAdjacentWaterBlocks,
            InvalidWorldgenSiteBehavior invalidSiteBehavior,
            boolean worldgenOnly,
            boolean preservePlayerPlaced,
            boolean preserveIntentionalPoi) {
        public WorldgenFeatureCompatibilityRule {
            featureId = normalizeResourceId(featureId, "feature id");
            // The namespace is trimmed and lower-cased like the ids, but it must not contain a
            // colon. A null namespace becomes empty and is then rejected by the pattern.
            responsibleNamespace = responsibleNamespace == null ? ""
                    : responsibleNamespace.trim().toLowerCase(java.util.Locale.ROOT);
            if (!responsibleNamespace.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("invalid responsible namespace " + responsibleNamespace);
            }
            // Allowed tags may end up empty, but protected biome ids must not, as the check below
            // requires.
            allowedBiomeTags = normalizeResourceIds(allowedBiomeTags, "allowed biome tag");
            protectedBiomeIds = normalizeResourceIds(protectedBiomeIds, "protected biome id");
            requiredFluidId = normalizeResourceId(requiredFluidId, "required fluid id");
            requiredSubstrate = normalizeResourceId(requiredSubstrate, "required substrate");
            // The adjacent-water count must be between 0 and 6 inclusive. The rule is refused
            // unless worldgenOnly, preservePlayerPlaced and preserveIntentionalPoi are all true.
            if (protectedBiomeIds.isEmpty() || minimumAdjacentWaterBlocks < 0
                    || minimumAdjacentWaterBlocks > 6 || invalidSiteBehavior == null
                    || !worldgenOnly || !preservePlayerPlaced || !preserveIntentionalPoi) {
                throw new IllegalArgumentException("unsafe worldgen feature compatibility rule for "
                        + featureId);
            }
        }
    }

    /**
     * Currently the only way an invalid site is handled. A non-null value is required by the
     * rule's constructor.
     */
    public enum InvalidWorldgenSiteBehavior { REJECT_DTC_TERRAIN_PLAN }

    /**
     * Shared by the compatibility rule. It gives the same normalize, de-duplicate and sort
     * behavior as the biome lists, and treats a null list as empty.
     */
    private static List<String> normalizeResourceIds(List<String> ids, String description) {
        if (ids == null) return List.of();
        return ids.stream().map(id -> normalizeResourceId(id, description)).distinct().sorted().toList();
    }

    /**
     * Uses the same namespace:path pattern as biome ids. The description argument is only used to
     * word the exception message.
     */
    private static String normalizeResourceId(String value, String description) {
        String normalized = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid " + description + " " + value);
        }
        return normalized;
    }

    /**
     * Terrain-shaping and trade-route limits for city sites, with distances in blocks and
     * candidate counts for the site search.
     */
    public record TerrainRules(int maximumCutOrFill, int maximumCityHeightDifference,
            int blendWidthBlocks, int lotSizeBlocks, int roadRiseRunBlocks,
            int siteSearchRadiusBlocks, int coarseCandidateCount, int exactCandidateCount,
            int tradeRouteMinimumDistanceBlocks, int tradeRouteMaximumDistanceBlocks,
            int tradeRoutePreferredMinimumDistanceBlocks,
            int tradeRoutePreferredMaximumDistanceBlocks, int tradeRouteFallbackBlocks,
            boolean rejectOceanBiomes, boolean rejectMountainBiomes, boolean debugLogging) {
        public TerrainRules {
            // Any value other than 30 is refused, so this field acts as a fixed limit that callers
            // must repeat.
            if (maximumCutOrFill != 30) {
                throw new IllegalArgumentException("maximum_cut_or_fill is a fixed safety limit of 30");
            }
            // The trade-route values must be ordered as minimum, then preferred minimum, then
            // preferred maximum, then maximum. The exact candidate count may not exceed the coarse
            // count.
            if (maximumCityHeightDifference < 4 || maximumCityHeightDifference > 6
                    || blendWidthBlocks < 96 || blendWidthBlocks > 128 || lotSizeBlocks != 42
                    || roadRiseRunBlocks < 32 || roadRiseRunBlocks > 48
                    || siteSearchRadiusBlocks < 0 || siteSearchRadiusBlocks > 512
                    || coarseCandidateCount < 8 || coarseCandidateCount > 256
                    || exactCandidateCount < 1 || exactCandidateCount > coarseCandidateCount
                    || tradeRouteMinimumDistanceBlocks < 0
                    || tradeRouteMaximumDistanceBlocks < tradeRouteMinimumDistanceBlocks
                    || tradeRoutePreferredMinimumDistanceBlocks < tradeRouteMinimumDistanceBlocks
                    || tradeRoutePreferredMaximumDistanceBlocks < tradeRoutePreferredMinimumDistanceBlocks
                    || tradeRoutePreferredMaximumDistanceBlocks > tradeRouteMaximumDistanceBlocks
                    || tradeRouteFallbackBlocks < 0 || tradeRouteFallbackBlocks > 512) {
                throw new IllegalArgumentException("invalid city terrain rules");
            }
        }

        public static TerrainRules defaults() {
            // With the defaults, 6 lies in 4 to 6, 112 in 96 to 128, 40 in 32 to 48, and 2 is at
            // most 16 candidates. The trade-route values follow the required order as 1000, 2500,
            // 3000 and 4000, and the fallback of 128 is within 512.
            return new TerrainRules(30, 6, 112, 42, 40, 128, 16, 2, 1000, 4000, 2500, 3000,
                    128, true, true, false);
        }
    }
}
