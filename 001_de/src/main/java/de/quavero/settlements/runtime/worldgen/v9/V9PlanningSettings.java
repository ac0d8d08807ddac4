/*
 * Pins the one accepted v9 planning configuration and renders it as a canonical text contract
 * whose UTF-8 bytes are hashed with SHA-256. The compact constructor first normalises and
 * null-checks its components, then rejects any city count, trader count, zone order, radius, gap
 * or density parameters that differ from the production constants. The logical and memory limits
 * only have to pass their own record checks and do not appear in the contract. Derived counts such
 * as transitions and road targets are computed from the zone list and written into the contract,
 * so they feed the hash.
 */
package de.quavero.settlements.runtime.worldgen.v9;

import de.quavero.settlements.common.worldgen.v9.V9DynamicCityDensityPolicy;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public record V9PlanningSettings(
        int maximumCityCount,
        int primaryTraderCount,
        List<MacroZone> progressionZones,
        int coverageRadiusBlocks,
        int minimumLocationGapBlocks,
        V9DynamicCityDensityPolicy.Parameters cityDensityParameters,
        LogicalLimits logicalLimits,
        MemoryLimits memoryLimits) {
    private static final int PRODUCTION_MAXIMUM_CITY_COUNT = 50;
    private static final int PRODUCTION_PRIMARY_TRADER_COUNT = 5;
    private static final int REQUIRED_COVERAGE_RADIUS_BLOCKS = 1_500;
    private static final int REQUIRED_MINIMUM_LOCATION_GAP_BLOCKS = 96;
    /**
     * 2^20 bytes, so 512L * MEBIBYTE is 536,870,912 bytes.
     */
    private static final long MEBIBYTE = 1_048_576L;
    /**
     * Stored as an immutable copy for the constructor's equality check. List.equals is
     * order-sensitive, so the same zones in a different order are rejected.
     */
    private static final List<MacroZone> REQUIRED_PROGRESSION_ORDER =
            List.copyOf(MacroZone.progressionOrder());
    /**
     * Must stay below REQUIRED_PROGRESSION_ORDER, which is not a compile-time constant. If
     * declared earlier, the constructor would see that field as null during class initialisation
     * and reject the zone list. The memory components sum to 3*128+64 = 448 MiB, which fits under
     * the 512 MiB peak.
     */
    private static final V9PlanningSettings PRODUCTION = new V9PlanningSettings(
            PRODUCTION_MAXIMUM_CITY_COUNT,
            PRODUCTION_PRIMARY_TRADER_COUNT,
            REQUIRED_PROGRESSION_ORDER,
            REQUIRED_COVERAGE_RADIUS_BLOCKS,
            REQUIRED_MINIMUM_LOCATION_GAP_BLOCKS,
            V9DynamicCityDensityPolicy.productionParameters(),
            new LogicalLimits(
                    50_000_000L,
                    100_000_000L,
                    50_000_000L,
                    BudgetExhaustionOutcome.UNKNOWN),
            new MemoryLimits(
                    512L * MEBIBYTE,
                    128L * MEBIBYTE,
                    128L * MEBIBYTE,
                    128L * MEBIBYTE,
                    64L * MEBIBYTE));

    /**
     * Parameters are reassigned before any check runs, so the checks see the copied list.
     * List.copyOf throws on a null list or on null elements.
     */
    public V9PlanningSettings {
        progressionZones = List.copyOf(Objects.requireNonNull(
                progressionZones,
                "progression zones"));
        cityDensityParameters = Objects.requireNonNull(
                cityDensityParameters,
                "dynamic city-density parameters");
        logicalLimits = Objects.requireNonNull(logicalLimits, "logical limits");
        memoryLimits = Objects.requireNonNull(memoryLimits, "memory limits");
        if (maximumCityCount != PRODUCTION_MAXIMUM_CITY_COUNT) {
            throw new IllegalArgumentException(
                    "v9 maximum city count must remain exactly 50");
        }
        if (primaryTraderCount != PRODUCTION_PRIMARY_TRADER_COUNT) {
            throw new IllegalArgumentException(
                    "v9 requires exactly five primary traders");
        }
        if (!progressionZones.equals(REQUIRED_PROGRESSION_ORDER)) {
            throw new IllegalArgumentException(
                    "v9 requires the exact five-zone progression order");
        }
        if (coverageRadiusBlocks != REQUIRED_COVERAGE_RADIUS_BLOCKS) {
            throw new IllegalArgumentException(
                    "v9 coverage radius must remain exactly 1500 blocks");
        }
        if (minimumLocationGapBlocks != REQUIRED_MINIMUM_LOCATION_GAP_BLOCKS) {
            throw new IllegalArgumentException(
                    "v9 minimum location gap must remain exactly 96 blocks");
        }
        // Compared by equals with a freshly obtained production value, so only parameters equal to
        // the installed policy pass.
        if (!cityDensityParameters.equals(
                V9DynamicCityDensityPolicy.productionParameters())) {
            throw new IllegalArgumentException(
                    "v9 requires the installed dynamic city-density policy");
        }
    }

    public static V9PlanningSettings production() {
        return PRODUCTION;
    }

    public int zoneCount() {
        return progressionZones.size();
    }

    /**
     * Returns a fixed value rather than reading zoneCount. It is the lower bound of the
     * planned_city_count range in the contract, for example 5..50.
     */
    public int minimumProgressionCityCount() {
        return 5;
    }

    public String cityDensityPolicyRoot() {
        return V9DynamicCityDensityPolicy.productionPolicyRoot();
    }

    /**
     * One transition between each pair of neighbouring zones. With 5 zones this gives 4
     * transitions, and roadTargetCount then gives 8.
     */
    public int primaryTransitionCount() {
        return zoneCount() - 1;
    }

    public int roadTargetCount() {
        return primaryTransitionCount() * 2;
    }

    /**
     * Lines are joined with "\n" and have no trailing newline. Any change to wording, line order
     * or separator changes canonicalBytes and therefore settingsHash. Only the counts, zone names,
     * radius, gap and density parameters come from this instance; the remaining lines come from
     * version constants or fixed text.
     */
    public String canonicalContract() {
        // Zone names are joined with commas in list order, so the contract line takes the form
        // progression_zones=<count>:<name>,<name>,...
        String zoneNames = progressionZones.stream()
                .map(MacroZone::serializedName)
                .collect(Collectors.joining(","));
        return String.join("\n",
                "generator=" + CityWorldV9Versions.GENERATOR_VERSION,
                "planner=" + CityWorldV9Versions.PLANNER_ID,
                "planning_snapshot="
                        + CityWorldV9Versions.PLANNING_SNAPSHOT_VERSION,
                "rule_revision=" + CityWorldV9Versions.RULE_REVISION,
                "world_final_schema="
                        + CityWorldV9Versions.WORLD_FINAL_SCHEMA_VERSION,
                "components=terrain_index_" + CityWorldV9Versions.TERRAIN_INDEX_VERSION
                        + ":site_certificate_" + CityWorldV9Versions.SITE_CERTIFICATE_VERSION
                        + ":envelope_certificate_" + CityWorldV9Versions.ENVELOPE_CERTIFICATE_VERSION
                        + ":template_certificate_" + CityWorldV9Versions.TEMPLATE_VERSION
                        + ":gateway_certificate_" + CityWorldV9Versions.GATEWAY_VERSION
                        + ":road_planner_" + CityWorldV9Versions.ROAD_VERSION
                        + ":validator_" + CityWorldV9Versions.VALIDATOR_VERSION,
                "maximum_city_count=configured:current=" + maximumCityCount,
                "minimum_progression_city_count=derived:current="
                        + minimumProgressionCityCount(),
                "planned_city_count=derived_once_from_certified_capacity:range="
                        + minimumProgressionCityCount() + ".." + maximumCityCount,
                "settlement_count=equal_to_pinned_planned_city_count",
                "primary_trader_count=configured:current=" + primaryTraderCount,
                "secondary_trader_policy=version_1:per_zone_0..3:after_city_completion",
                "trader_placement_count=derived:range=5..20",
                "city_density_policy_root=" + cityDensityPolicyRoot(),
                "city_density_parameters=target_per_million_usable_blocks_"
                        + cityDensityParameters.targetCitiesPerAreaUnit()
                        + ":seed_jitter_radius_" + cityDensityParameters.seedJitterRadius()
                        + ":maximum_expansion_rings_"
                        + cityDensityParameters.maximumExpansionRings(),
                "city_capacity=constructive_non_overlapping_witness_only:no_raw_candidate_count",
                "post_target_city_reduction=forbidden_on_reject_unknown_timeout_or_budget",
                "primary_transition_count=derived:current=" + primaryTransitionCount(),
                "road_target_count=derived:current=" + roadTargetCount(),
                "progression_zones=" + zoneCount() + ":" + zoneNames,
                "coverage_radius_blocks=" + coverageRadiusBlocks,
                "minimum_location_gap_blocks=" + minimumLocationGapBlocks,
                "catalog_bundle=eleven_family_pinned_with_hashes",
                "terrain=canonical_index_once_per_macro_zone:no_chunk_loads:no_chunk_tickets",
                "candidate_space=finite_complete_canonical_fallback:no_top_k_cut",
                "solver=global_distribution_then_independent_zone_bitset_csp:mrv:forward_checking:"
                        + "safe_nogoods:conflict_directed_backjumping",
                "roads=after_zone_final:gateway_and_connectivity_certificates_during_site_selection",
                "budgets=logical_separate_from_physical:cache_hit_miss_equal_logical_authority:"
                        + "wall_clock_diagnostic_only",
                "parallelism=pure_independent_work:stable_key_rng:canonical_publication:"
                        + "workers_1_2_4_8_same_final",
                "publication=SNAPSHOT>CANDIDATES>ZONE_FINALS>ROADS_FINAL>WORLD_FINAL>ATOMIC_SAVE",
                "restore=verified_final_only:planner_and_road_profiler_calls_zero:"
                        + "no_implicit_replan_or_migration");
    }

    /**
     * The encoding is fixed to UTF-8 so the bytes, and the hash, do not depend on the platform
     * default charset.
     */
    public byte[] canonicalBytes() {
        return canonicalContract().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Produces the SHA-256 digest as 64 lowercase hex characters. The checked
     * NoSuchAlgorithmException is rethrown unchecked, so callers need no catch block.
     */
    public String settingsHash() {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(canonicalBytes()));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Has a single constant, and LogicalLimits rejects any other value.
     */
    public enum BudgetExhaustionOutcome {
        UNKNOWN
    }

    /**
     * Work budgets kept separate from byte-based MemoryLimits. None of these values enters the
     * canonical contract.
     */
    public record LogicalLimits(
            long globalLogicalWork,
            long perZoneLogicalWork,
            long routingLogicalWork,
            BudgetExhaustionOutcome exhaustionOutcome) {
        /**
         * Checks run in this order: first every budget must be at least 1, then a null outcome
         * throws NullPointerException, and finally the outcome must be UNKNOWN.
         */
        public LogicalLimits {
            if (globalLogicalWork < 1L
                    || perZoneLogicalWork < 1L
                    || routingLogicalWork < 1L) {
                throw new IllegalArgumentException(
                        "logical work limits must be positive");
            }
            exhaustionOutcome = Objects.requireNonNull(
                    exhaustionOutcome,
                    "budget exhaustion outcome");
            if (exhaustionOutcome != BudgetExhaustionOutcome.UNKNOWN) {
                throw new IllegalArgumentException(
                        "logical work exhaustion must remain typed UNKNOWN");
            }
        }
    }

    /**
     * Byte ceilings for the whole planning peak and for four components. The components together
     * must fit within the peak.
     */
    public record MemoryLimits(
            long peakBytes,
            long terrainBytes,
            long candidateBytes,
            long solverBytes,
            long roadsBytes) {
        /**
         * Each limit must be at least 1. The component sum uses addExact so that a wrap-around
         * cannot slip a huge configuration past the peak check; overflow is reported as
         * IllegalArgumentException instead.
         */
        public MemoryLimits {
            if (peakBytes < 1L
                    || terrainBytes < 1L
                    || candidateBytes < 1L
                    || solverBytes < 1L
                    || roadsBytes < 1L) {
                throw new IllegalArgumentException(
                        "memory limits must be positive");
            }
            long componentSum;
            try {
                componentSum = Math.addExact(
                        Math.addExact(terrainBytes, candidateBytes),
                        Math.addExact(solverBytes, roadsBytes));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException(
                        "memory limit sum overflows", exception);
            }
            // Equality is allowed; for example, four components of 128 MiB exactly fill a 512 MiB
            // peak.
            if (componentSum > peakBytes) {
                throw new IllegalArgumentException(
                        "component memory limits exceed the planning peak");
            }
        }

        /**
         * Recomputes the same sum the constructor checked. For any constructed instance it
         * therefore cannot overflow and is never above peakBytes.
         */
        public long componentBytes() {
            return Math.addExact(
                    Math.addExact(terrainBytes, candidateBytes),
                    Math.addExact(solverBytes, roadsBytes));
        }
    }
}
