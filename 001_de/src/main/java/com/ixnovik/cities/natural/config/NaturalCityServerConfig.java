/*
 * Defines the server-side natural-city settings as a Forge config spec and turns their current
 * values into a NaturalCityPolicy. The static initializer builds SPEC with a natural_cities
 * section that holds the spacing values and query caps, plus nested allowed_biome_roles and
 * size_distribution sections. policy() reads every value and lets capitalSpacing raise the capital
 * spacing when the fresh-world terrain profile is V6. It then hands everything to validatedPolicy,
 * which packs the booleans into a role set and the per-size numbers into maps.
 */
package com.ixnovik.cities.natural.config;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainProfileV4;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.ixnovik.cities.natural.planning.NaturalCityPolicy;

import java.util.EnumSet;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

public final class NaturalCityServerConfig {
    /**
     * Must be registered and loaded before policy() runs, because each value holder below reads
     * from the loaded config.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.IntValue CELL_SIZE_BLOCKS;
    private static final ForgeConfigSpec.IntValue MINIMUM_CITY_SPACING_BLOCKS;
    private static final ForgeConfigSpec.IntValue MINIMUM_CAPITAL_SPACING_BLOCKS;
    private static final ForgeConfigSpec.IntValue MAXIMUM_CANDIDATE_CELLS_PER_QUERY;
    private static final ForgeConfigSpec.IntValue MAXIMUM_RESULTS_PER_QUERY;
    private static final ForgeConfigSpec.BooleanValue ALLOW_PINE_FOREST;
    private static final ForgeConfigSpec.BooleanValue ALLOW_BURNT_FOREST;
    private static final ForgeConfigSpec.BooleanValue ALLOW_DESERT;
    private static final ForgeConfigSpec.BooleanValue ALLOW_SNOW;
    private static final ForgeConfigSpec.BooleanValue ALLOW_RADIOACTIVE_WASTELAND;
    private static final ForgeConfigSpec.IntValue SMALL_WEIGHT;
    private static final ForgeConfigSpec.IntValue MEDIUM_WEIGHT;
    private static final ForgeConfigSpec.IntValue LARGE_WEIGHT;
    private static final ForgeConfigSpec.IntValue SMALL_RADIUS_BLOCKS;
    private static final ForgeConfigSpec.IntValue MEDIUM_RADIUS_BLOCKS;
    private static final ForgeConfigSpec.IntValue LARGE_RADIUS_BLOCKS;

    /**
     * These defaults are package-visible. The first three seed the builder entries below, while
     * the V6 value is not a config entry but a floor applied in capitalSpacing.
     */
    static final int DEFAULT_CELL_SIZE_BLOCKS = 1280;
    static final int DEFAULT_MINIMUM_CITY_SPACING_BLOCKS = 960;
    static final int DEFAULT_MINIMUM_CAPITAL_SPACING_BLOCKS = 1024;
    static final int V6_MINIMUM_CAPITAL_SPACING_BLOCKS = 1200;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment(
            "Natural-city values are read once for a new world and pinned in that world's data.",
            "Changing this file never silently replans an existing world."
        );
        // Each push opens a nested section, so keys resolve as
        // natural_cities.allowed_biome_roles.desert or
        // natural_cities.size_distribution.small_weight. The pops must balance these pushes before
        // build, or later entries would land under the wrong path.
        builder.push("natural_cities");
        CELL_SIZE_BLOCKS = builder.comment("Width of one deterministic density cell in blocks.")
            .defineInRange("cell_size_blocks", DEFAULT_CELL_SIZE_BLOCKS, 1, 1_048_576);
        MINIMUM_CITY_SPACING_BLOCKS = builder.comment("Minimum center-to-center distance between accepted natural cities.")
            .defineInRange("minimum_city_spacing_blocks", DEFAULT_MINIMUM_CITY_SPACING_BLOCKS, 1, 1_048_576);
        MINIMUM_CAPITAL_SPACING_BLOCKS = builder.comment("Minimum center-to-center distance from each persisted capital anchor.")
            .defineInRange("minimum_capital_spacing_blocks", DEFAULT_MINIMUM_CAPITAL_SPACING_BLOCKS, 1, 1_048_576);
        // Both caps have a lower bound of 1, so a query always has room for at least one cell and
        // one result, and the result cap's upper bound is smaller than the other entries'.
        MAXIMUM_CANDIDATE_CELLS_PER_QUERY = builder.comment("Hard fail-closed work cap for one natural-city query.")
            .defineInRange("maximum_candidate_cells_per_query", 65_536, 1, 1_048_576);
        MAXIMUM_RESULTS_PER_QUERY = builder.comment("Hard fail-closed result cap for one natural-city query.")
            .defineInRange("maximum_results_per_query", 4_096, 1, 65_536);
        builder.push("allowed_biome_roles");
        ALLOW_PINE_FOREST = builder.define("pine_forest", true);
        ALLOW_BURNT_FOREST = builder.define("burnt_forest", true);
        ALLOW_DESERT = builder.define("desert", true);
        ALLOW_SNOW = builder.define("snow", true);
        ALLOW_RADIOACTIVE_WASTELAND = builder.define("radioactive_wasteland", true);
        builder.pop();
        builder.push("size_distribution");
        // Weights may be 0 while radii must be at least 1, and with the defaults 60, 30 and 10 the
        // weights add up to 100.
        SMALL_WEIGHT = builder.defineInRange("small_weight", 60, 0, 10_000);
        MEDIUM_WEIGHT = builder.defineInRange("medium_weight", 30, 0, 10_000);
        LARGE_WEIGHT = builder.defineInRange("large_weight", 10, 0, 10_000);
        SMALL_RADIUS_BLOCKS = builder.defineInRange("small_radius_blocks", 192, 1, 1_048_576);
        MEDIUM_RADIUS_BLOCKS = builder.defineInRange("medium_radius_blocks", 256, 1, 1_048_576);
        LARGE_RADIUS_BLOCKS = builder.defineInRange("large_radius_blocks", 384, 1, 1_048_576);
        builder.pop();
        builder.pop();
        SPEC = builder.build();
    }

    private NaturalCityServerConfig() {
    }

    /**
     * Reads the current value of every entry on each call and builds a new policy from them. Only
     * the capital spacing is adjusted on the way, through capitalSpacing.
     */
    public static NaturalCityPolicy policy() {
        return validatedPolicy(CELL_SIZE_BLOCKS.get(), MINIMUM_CITY_SPACING_BLOCKS.get(),
            capitalSpacing(MINIMUM_CAPITAL_SPACING_BLOCKS.get()),
            MAXIMUM_CANDIDATE_CELLS_PER_QUERY.get(),
            MAXIMUM_RESULTS_PER_QUERY.get(), ALLOW_PINE_FOREST.get(), ALLOW_BURNT_FOREST.get(),
            ALLOW_DESERT.get(), ALLOW_SNOW.get(), ALLOW_RADIOACTIVE_WASTELAND.get(), SMALL_WEIGHT.get(),
            MEDIUM_WEIGHT.get(), LARGE_WEIGHT.get(), SMALL_RADIUS_BLOCKS.get(), MEDIUM_RADIUS_BLOCKS.get(),
            LARGE_RADIUS_BLOCKS.get());
    }

    /**
     * Returns the configured spacing unchanged unless the fresh-world terrain profile is V6. In
     * that case 1200 acts as a minimum: a configured 1024 becomes 1200, while 1500 stays 1500.
     */
    static int capitalSpacing(int minimumCapitalSpacingBlocks) {
        return CapitalTerrainProfileV4.FRESH_WORLD.isV6()
            ? Math.max(minimumCapitalSpacingBlocks, V6_MINIMUM_CAPITAL_SPACING_BLOCKS)
            : minimumCapitalSpacingBlocks;
    }

    /**
     * Takes plain values rather than reading the config, so it can be called without a loaded
     * SPEC. It checks none of the numbers itself and passes them straight to the NaturalCityPolicy
     * constructor.
     */
    static NaturalCityPolicy validatedPolicy(int cellSizeBlocks, int minimumCitySpacingBlocks,
                                             int minimumCapitalSpacingBlocks,
                                             int maximumCandidateCellsPerQuery, int maximumResultsPerQuery,
                                             boolean allowPineForest, boolean allowBurntForest,
                                             boolean allowDesert, boolean allowSnow,
                                             boolean allowRadioactiveWasteland, int smallWeight,
                                             int mediumWeight, int largeWeight, int smallRadiusBlocks,
                                             int mediumRadiusBlocks, int largeRadiusBlocks) {
        // The set starts empty so that only enabled roles are added, and with every flag false the
        // policy receives an empty role set.
        EnumSet<DtcBiomeRole> roles = EnumSet.noneOf(DtcBiomeRole.class);
        addIf(roles, DtcBiomeRole.PINE_FOREST, allowPineForest);
        addIf(roles, DtcBiomeRole.BURNT_FOREST, allowBurntForest);
        addIf(roles, DtcBiomeRole.DESERT, allowDesert);
        addIf(roles, DtcBiomeRole.SNOW, allowSnow);
        addIf(roles, DtcBiomeRole.RADIOACTIVE_WASTELAND, allowRadioactiveWasteland);
        return new NaturalCityPolicy(cellSizeBlocks, minimumCitySpacingBlocks, minimumCapitalSpacingBlocks,
            maximumCandidateCellsPerQuery,
            maximumResultsPerQuery, roles,
            Map.of(NaturalCitySize.SMALL, smallWeight, NaturalCitySize.MEDIUM, mediumWeight, NaturalCitySize.LARGE,
                largeWeight),
            Map.of(NaturalCitySize.SMALL, smallRadiusBlocks, NaturalCitySize.MEDIUM, mediumRadiusBlocks,
                NaturalCitySize.LARGE, largeRadiusBlocks));
    }

    private static void addIf(EnumSet<DtcBiomeRole> roles, DtcBiomeRole role, boolean allowed) {
        if (allowed) {
            roles.add(role);
        }
    }
}
