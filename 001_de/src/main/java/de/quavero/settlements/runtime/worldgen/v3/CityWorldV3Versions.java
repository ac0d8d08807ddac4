/*
 * Holds the fixed identity values a stored city world is compared against. These are integer
 * version numbers, namespaced string ids and hex settings hashes for five frozen generations (C0,
 * C1, C2, C3 and the first lazy C3) and for the current one, plus one long settings contract
 * string. The static predicates sort a generator version number into feature groups and test
 * whether a stored triple of generator, terrain profile and city layout versions, or a stored
 * blueprint id and settings hash, exactly matches one known set. The two exact-match checks are
 * independent: isSupportedVersionVector never looks at ids or hashes, and isSupportedBlueprint
 * never looks at version numbers. All fields are static final, and SETTINGS_CONTRACT is the only
 * one assembled at class initialization rather than written as a single literal.
 */
package de.quavero.settlements.runtime.worldgen.v3;

/**
 * Immutable persisted-version authority.
 *
 * <p>The canonical settings contract explicitly declares the generation-affecting version fields.</p>
 */
public final class CityWorldV3Versions {

    /**
     * Frozen C0 compatibility identity; accepted only as an exact persisted blueprint and version match.
     */
    public static final int LEGACY_C0_GENERATOR_VERSION = 3;
    /**
     * C0 uses the value 3 for all three numbers of its vector. isSupportedVersionVector therefore
     * accepts only (3, 3, 3) for this generation; a stored (3, 3, 4) enters the C0 branch and
     * returns false there.
     */
    public static final int LEGACY_C0_TERRAIN_PROFILE_VERSION = 3;
    public static final int LEGACY_C0_CITY_LAYOUT_VERSION = 3;
    /**
     * The generator id is not read by any method in this class. Of the per-generation strings,
     * only the blueprint id and the settings hash take part in a check.
     */
    public static final String LEGACY_C0_GENERATOR_ID =
            "b7_settlements:city_world_v3_noise_v1";
    public static final String LEGACY_C0_BLUEPRINT_ID =
            "b7_settlements:city_world_v3_c0";
    /**
     * Paired with LEGACY_C0_BLUEPRINT_ID in isSupportedBlueprint. The stored hash must equal this
     * text exactly, because String.equals is case sensitive: the same hex digits written in upper
     * case would not match.
     */
    public static final String LEGACY_C0_SETTINGS_HASH =
            "db7bd212cea303c303d9779ca8e540a2cc9baf59a0a13e630a0cedc77056c7fe";

    /**
     * Frozen C1 compatibility identity; accepted only as an exact persisted blueprint and version match.
     */
    public static final int LEGACY_C1_GENERATOR_VERSION = 4;
    /**
     * C1 raises all three numbers to 4 together, so its only accepted vector is (4, 4, 4).
     * Generator 4 is the lowest number for which usesC1OrNewerFeatures returns true.
     */
    public static final int LEGACY_C1_TERRAIN_PROFILE_VERSION = 4;
    public static final int LEGACY_C1_CITY_LAYOUT_VERSION = 4;
    public static final String LEGACY_C1_GENERATOR_ID =
            "b7_settlements:city_world_v3_noise_c1";
    public static final String LEGACY_C1_BLUEPRINT_ID =
            "b7_settlements:city_world_v3_c1";
    /**
     * Compared together with LEGACY_C1_BLUEPRINT_ID only. The same hash stored next to another
     * generation's blueprint id fails, because each id is checked against its own hash.
     */
    public static final String LEGACY_C1_SETTINGS_HASH =
            "f16f1e46917ec03baa7d6f6b7690560db8f05ff9142b8809c4a3ea12c3c3d806";

    /**
     * Frozen C2 compatibility identity; accepted only as an exact persisted blueprint and version match.
     */
    public static final int LEGACY_C2_GENERATOR_VERSION = 5;
    /**
     * C2 uses 5 for all three numbers. From this generation on, usesNativeTerrainPlanning returns
     * true; it is false for 4 and 3.
     */
    public static final int LEGACY_C2_TERRAIN_PROFILE_VERSION = 5;
    public static final int LEGACY_C2_CITY_LAYOUT_VERSION = 5;
    /**
     * The land-water version and id below belong to C2. None of the predicates read a land-water
     * number or id, so this class does not check a stored land-water value.
     */
    public static final int LEGACY_LAND_WATER_VERSION = 1;
    public static final String LEGACY_C2_GENERATOR_ID =
            "b7_settlements:city_world_v3_noise_c2";
    public static final String LEGACY_C2_BLUEPRINT_ID =
            "b7_settlements:city_world_v3_c2";
    public static final String LEGACY_C2_SETTINGS_HASH =
            "5e1e1b029c9b668296cd3746b728b185b44023190b406d43d86b4f6bea629744";
    public static final String LEGACY_LAND_WATER_ID =
            "b7_settlements:city_world/land_water_v1";

    /**
     * Frozen C3 compatibility identity; accepted only as an exact persisted blueprint and version match.
     */
    public static final int LEGACY_C3_GENERATOR_VERSION = 6;
    /**
     * C3 is the first generation whose three numbers differ: generator 6, terrain profile 6, city
     * layout 8. isSupportedVersionVector accepts (6, 6, 8) and rejects (6, 6, 6), because the
     * layout must be 8 even though the other two are 6.
     */
    public static final int LEGACY_C3_TERRAIN_PROFILE_VERSION = 6;
    public static final int LEGACY_C3_CITY_LAYOUT_VERSION = 8;
    /**
     * The land-water and dynamic-network numbers are recorded for C3, but they are not part of the
     * checked vector. Two stores that differ only in these values are judged alike by
     * isSupportedVersionVector.
     */
    public static final int LEGACY_C3_LAND_WATER_VERSION = 2;
    public static final int LEGACY_C3_DYNAMIC_NETWORK_VERSION = 12;
    public static final String LEGACY_C3_GENERATOR_ID =
            "b7_settlements:city_world_v3_noise_c3";
    public static final String LEGACY_C3_BLUEPRINT_ID =
            "b7_settlements:city_world_v3_c3";
    public static final String LEGACY_C3_SETTINGS_HASH =
            "f96322834203daf7ead2d8e297cbd26950e88ffc461820d0416cea122c306d98";

    /**
     * First C3 lazy versions; accepted only as an exact persisted blueprint and version match.
     */
    public static final int LEGACY_C3_LAZY_GENERATOR_VERSION = 7;
    /**
     * The first lazy C3 set shares terrain profile 6 and city layout 8 with C3 and differs only in
     * generator 7. The generator version alone therefore tells the two apart: (7, 6, 8) matches
     * this set and (6, 6, 8) matches C3.
     */
    public static final int LEGACY_C3_LAZY_TERRAIN_PROFILE_VERSION = 6;
    public static final int LEGACY_C3_LAZY_CITY_LAYOUT_VERSION = 8;
    public static final int LEGACY_C3_LAZY_DYNAMIC_NETWORK_VERSION = 13;
    /**
     * Regional plan 4 belongs to the first lazy set. For the current set, the contract carries
     * "regional_plan=5" only as literal text, and no int constant here holds it.
     */
    public static final int LEGACY_C3_LAZY_REGIONAL_PLAN_VERSION = 4;
    public static final String LEGACY_C3_LAZY_GENERATOR_ID =
            "b7_settlements:city_world_v3_noise_c3_lazy_v1";
    /**
     * The planner id exists only for the lazy generations and, like the generator ids, no
     * predicate here reads it.
     */
    public static final String LEGACY_C3_LAZY_PLANNER_ID =
            "b7_settlements:city_world_v3_lazy_c3_v1";
    public static final String LEGACY_C3_LAZY_BLUEPRINT_ID =
            "b7_settlements:city_world_v3_c3_lazy_v1";
    public static final String LEGACY_C3_LAZY_SETTINGS_HASH =
            "3e182036a65b1c13625aaa6606d49f06914861e7ed56bb986170037639f19721";

    /**
     * This is the only number for which isCurrentPlanningVersion returns true, and the only known
     * generator number missing from isFrozenDecodeOnlyVersion.
     */
    public static final int GENERATOR_VERSION = 8;
    /**
     * Terrain profile 6 and city layout 8 are also the values of the C3 and first-lazy sets. The
     * current vector (8, 6, 8) is therefore kept apart from (6, 6, 8) and (7, 6, 8) only by the
     * generator number.
     */
    public static final int TERRAIN_PROFILE_VERSION = 6;
    /**
     * The numbers from here through CONNECTOR_SNAPSHOT_VERSION appear again as literal text in
     * SETTINGS_CONTRACT (zone_layout=4, land_water=2, road_plan=2 and so on) instead of being read
     * from these constants. Editing one of them here leaves the contract string unchanged.
     */
    public static final int ZONE_LAYOUT_VERSION = 4;
    public static final int ZONE_TOPOLOGY_VERSION = 4;
    public static final int LAND_WATER_VERSION = 2;
    public static final int CITY_LAYOUT_VERSION = 8;
    public static final int ROAD_PLAN_VERSION = 2;
    public static final int HYDROLOGY_VERSION = 2;
    public static final int EARTHWORK_PROFILE_VERSION = 1;
    /**
     * SAVED_DATA_SCHEMA_VERSION has no entry in SETTINGS_CONTRACT and is not read by any predicate
     * here.
     */
    public static final int SAVED_DATA_SCHEMA_VERSION = 1;

    /**
     * The dynamic-network number continues the sequence 12 (C3) and 13 (first lazy) with 14. The
     * contract repeats it as the literal "dynamic_network=14".
     */
    public static final int DYNAMIC_NETWORK_VERSION = 14;
    public static final int HALF_BLOCK_ROAD_PROFILE_VERSION = 1;
    public static final int VANILLA_ROAD_PALETTE_VERSION = 1;
    public static final int CONNECTOR_SNAPSHOT_VERSION = 2;

    /**
     * GENERATOR_ID, like the legacy generator ids, is not consulted by any check in this class.
     * The current set is recognized by BLUEPRINT_ID, SETTINGS_HASH and the version numbers.
     */
    public static final String GENERATOR_ID =
            "b7_settlements:city_world_v3_noise_c3_lazy_v2";
    /**
     * The same text is written out a second time as the planner= entry of SETTINGS_CONTRACT, so
     * the two copies are separate literals.
     */
    public static final String PLANNER_ID =
            "b7_settlements:city_world_v3_lazy_c3_v2";
    /**
     * BIOME_SOURCE_ID, ZONE_TOPOLOGY_ID, LAND_WATER_ID, ROAD_PLAN_ID and HYDROLOGY_ID are
     * published for other code. They do not occur in SETTINGS_CONTRACT and take no part in any
     * predicate here.
     */
    public static final String BIOME_SOURCE_ID =
            "b7_settlements:city_world_v3_macro_zones_v1";
    public static final String ZONE_TOPOLOGY_ID =
            "b7_settlements:city_world/zone_topology_v4";
    public static final String LAND_WATER_ID =
            "b7_settlements:city_world/land_water_v2";
    /**
     * This id occurs verbatim inside the contract's city_layout entry, after the literal prefix
     * "8:", which stands for the layout version.
     */
    public static final String CITY_LAYOUT_ID =
            "b7_settlements:city_layout/native_terrain_quarters_c3_envelope_v8";
    public static final String ROAD_PLAN_ID =
            "b7_settlements:city_world/road_graph_v2";
    public static final String HYDROLOGY_ID =
            "b7_settlements:city_world/hydrology_v2";
    /**
     * This is the current half of the first pair in isSupportedBlueprint. All six blueprint ids
     * are distinct literals, so at most one pair can match a given stored id, and the order of the
     * pairs does not change the result.
     */
    public static final String BLUEPRINT_ID =
            "b7_settlements:city_world_v3_c3_lazy_v2";

    /**
     * Canonical, line-separated settings fingerprint. Any change to the contract must also
     * update {@link #SETTINGS_HASH}.
     */
    public static final String SETTINGS_CONTRACT = String.join("\n",
            "generator=8",
            "planner=b7_settlements:city_world_v3_lazy_c3_v2",
            "terrain_profile=6", "zone_layout=4", "zone_topology=4",
            "land_water=2",
            "city_layout=8:b7_settlements:city_layout/native_terrain_quarters_c3_envelope_v8",
            "road_plan=2", "hydrology=2", "earthwork=1",
            "dynamic_network=14", "regional_plan=5",
            "local_place_envelope_schema=1", "local_layout_evidence_schema=1",
            "local_envelope_certificate_schema=1",
            "half_block_road_profile=1", "vanilla_road_palette=1",
            "connector_snapshot=2",
            "locations_per_zone=capacity_based_v3:capacity_authority=2:required_each_zone=2:"
                    + "minimum_target_locations=first_constructive_nested_prefix_covering_all_usable_cells_within_1500_blocks:"
                    + "owning_city_total_ordinal=0:primary_trader_outpost_total_ordinal=1:"
                    + "all_five_cheap_ZoneCapacity_receipts_complete_before_any_search:"
                    + "persisted:" + "maximum=15",
            "locations_total=exactly_50:deterministic_redistribution_to_zones_with_free_capacity:"
                    + "total_capacity_below_50_fail_closed_before_search",
            "location_target_authority=v2:frozen_from_persisted_capacity_allocation_before_search:"
                    + "required_locations=2_semantic_owner_city_plus_primary_outpost:"
                    + "target_range=minimum_target_locations..capacity_locations:"
                    + "UNKNOWN_timeout_or_search_exhaustion_never_reduce_target:"
                    + "old_pinned_plans_unchanged",
            "city_building_layout=v8:targets=capital_32..40:trader_town_16..30:"
                    + "small_town_16..30:village_10..18:hamlet_4..9:"
                    + "capital_frontage_candidate_cells=60:"
                    + "exact_multi_cell_occupied_cells:asset_id_all_different:"
                    + "max_uses_per_city=1:multi_frontage_requires_all_connectors:"
                    + "bounded_exact_packing:maximum_exact_packing_work=8000000:"
                    + "work_exhaustion_typed_UNKNOWN:building_resource_schema="
                    + "6" + ":data_authored_catalog_policy:"
                    + "multipart_structure_parts_atomic_one_logical_asset",
            "building_catalog=v2:building_resource_schema="
                    + "6" + ":"
                    + "logical_assets=data_driven_from_pinned_catalog:"
                    + "asset_count_unbounded_by_contract:unique_logical_ids_required:"
                    + "citywide_asset_id_all_different:no_repeat:"
                    + "rotation_mirror_and_structure_parts_share_one_asset_identity",
            "capital_compact_topology=v1:target_buildings=32..40:unique_road_cells=33:"
                    + "undirected_road_edges=32:topology=three_parallel_streets_3x9_plus_one_edge_spine_9:"
                    + "raw_frontage_cells=64:canonical_frontage_candidate_cells=60",
            "legacy_compact_start_city=v1:target_buildings=25:unique_asset_ids=25:"
                    + "unique_physical_anchor_cells=25:unique_road_cells=19:undirected_road_edges=18:"
                    + "topology=three_parallel_streets_3x5_plus_one_edge_spine_7:"
                    + "real_frontage_candidate_cells=36",
            "frontage_candidate_domains=v2:capital=60:trader_town=min(45,target+ceil(target/2)):"
                    + "small_town=min(45,target+ceil(target/2)):village=min(24,target+ceil(target/2)):"
                    + "hamlet=target",
            "c3_district_count=v1:" + "deterministic_balanced"
                    + ":regular_preferred_plots_per_district="
                    + "8"
                    + ":small_town_preferred_plots_per_district="
                    + "10"
                    + ":capital_terrain_fallback_preferred_plots_per_district="
                    + "6"
                    + ":selected=clamp(ceil(target/preferred),validated_role_and_requested_interval):"
                    + "seed_variation=topology_and_asset_transforms_only",
            "exact_building_conflicts=v1:same_plot_or_same_physical_anchor_cell:exact_transformed_property_property:"
                    + "exact_left_access_right_property:exact_right_access_left_property:"
                    + "public_road_and_foreign_frontage_excluded:all_authored_connectors_required",
            "exact_building_packing=v1:integrated_asset_and_placement_dynamic_MRV_forward_check:"
                    + "whole_live_memory_preflight_bytes_max="
                    + "8388608"
                    + ":includes_option_construction_peak_and_retained_options_and_conflict_bitsets_and_ordinalization_"
                    + "and_primitive_SearchArena_and_success_conversion:preflight_before_bounded_allocation:maximum_work="
                    + "8000000"
                    + ":work_or_memory_exhaustion_typed_UNKNOWN",
            "exact_building_search_trail=v1:reversible_skip_domain_clearing:entries=T*W+(S==0_or_W==0?0:W+S-1):"
                    + "T=target:W=words_per_option:S=asset_count-target:preflighted_in_whole_live_SearchArena",
            "property_edge_metadata=v1:marker_type=" + "property_edge_span"
                    + ":encoding=edge-offset-v1:canonical_side_start_end_inset:inclusive_run_minimum_blocks="
                    + "5"
                    + ":inset_blocks=0.." + "4"
                    + ":validated_inside_property:runtime_rotation_mirror_transform:no_planner_NBT_scan",
            "property_edge_adjacency=v1:authority=property_edge_metadata_v1:"
                    + "conflict_only_if_transformed_opposing_overlapping_HEDGE_HEDGE_and_"
                    + "actual_free_gap_blocks_lt_" + "2"
                    + ":HEDGE_OPEN_contact_allowed:OPEN_OPEN_contact_allowed:"
                    + "no_NBT_trim:no_service_alley_materialization",
            "building_pedestrian_access=v1:authority=data_authored_road_frontage_metadata:"
                    + "selector=connection_category_path:no_asset_or_connector_id_dispatch:"
                    + "road_class=" + "FOOTPATH"
                    + ":width_blocks=" + "1" + ".."
                    + "2"
                    + ":cardinal_straight:persisted_material="
                    + "minecraft:coarse_dirt"
                    + ":deterministic_exact_surface_profile:sidewalk_blocks_per_side=0:vehicle_eligible=false",
            "traders=size_scaled_v3:N2..10=1:N11..14=2:N15=3:"
                    + "plan5_total_ordinals_primary_1_regional_10_14:"
                    + "normal_internal_trader_ordinals_9_13:exactly_one_primary_outpost_per_zone:"
                    + "owning_city_nontrader:additional_traders_regional:"
                    + "all_other_locations_none:one_per_location:fleet_total_5..15",
            "primary_trader_outpost=v1:data_role=PRIMARY_TRADER_OUTPOST:placement_band=TRADER_GATEWAY:"
                    + "one_per_zone:existing_TOTAL1_Location_CitySpec_and_build:"
                    + "never_internal_small_town_trader_slot:owner_city_TOTAL0:"
                    + "bounds_gap_inclusive_50..100:preferred_64..80:distance=shortest_built_bounds_to_built_bounds:"
                    + "full_outpost_BUILT_CORE_DRY_CORE_envelope_reserved_before_search:"
                    + "gateway_tiers=CITY_EDGE_then_ROAD_SIDE:full_width_5_vehicle_road_reserved:"
                    + "START_spawn_and_trader_gateways_distinct:"
                    + "full_padded_dry_50_block_spawn_corridor_disjoint:"
                    + "all_exact_REJECT_backtracks_TOTAL1_then_TOTAL0:UNKNOWN_stays_UNKNOWN:"
                    + "no_target_or_rule_reduction:PLANNING=5_drafts_0_final_specs:"
                    + "FINAL=0_drafts_5_specs:road_emission=chunk_local_route_materializer:"
                    + "restore=existing_TOTAL1_replay_build_planner_free",
            "trader_search=v4:current_v8_lazy_fixed_target:primary_outpost_dedicated_TOTAL1:"
                    + "zero_one_two_internal_regional_from_versioned_target_count:"
                    + "integrated_ordinal_prefix_search:all_trader_constraints_before_terminal_exact:"
                    + "lazy_cartesian_diagnostic_product_saturates_at_Long_MAX_VALUE:no_artificial_top_k:"
                    + "no_ordinary_first_or_cardinality_band_search",
            "coverage_radius_blocks=1500",
            "trader_envelope_gap_blocks=1000",
            "regional_candidate_k_max="
                    + "6"
                    + ":required_connectivity_fallback=lazy_complete_cross_cut",
            "regional_loops_max=2:detour_factor_gt_1.6",
            "regional_grid=256:template_eroded_largest_4_neighbor_component:"
                    + "routing_grid=16:edge_relief_delta_max_"
                    + "10"
                    + ":nonreusable_gateway_stub_same_relief_limit:"
                    + "candidate_local_exact_REJECT_without_routing_revision",
            "regional_route_search=v5:complete_disconnected_pair_fail_fast:"
                    + "nominal_exact_searches_per_zone=min_"
                    + "48" + "_3N_plus_"
                    + "4" + ":optional_searches_stop_at_nominal:required_searches_total_"
                    + "astar_expansion_bounded:per_search_expansion_cap=min_"
                    + "65536"
                    + "_remaining_zone_expansions:rejected_seal_requires_novel_authority_mutation:"
                    + "after_each_novel_mutation_revalidate_all_selected_gateway_outward_steps:"
                    + "first_invalid_ordinal_rejects_exact_anchor_and_resumes_bounded_selection_for_required_or_optional_route:"
                    + "published_exact_routes_budget=max_nominal_or_used:verify_budget_equals_max_nominal_or_used_and_lte_total_"
                    + "astar_expansions_budget:verify_exact_routes_used_lte_total_astar_expansions_used",
            "regional_route_cache=v3:identity=both_gateways_and_outward_ports:accepted_routes_"
                    + "deterministic_insertion_order_fifo:accepted_modeled_memory=entry_base_"
                    + "512_plus_centerline_point_96_each:accepted_modeled_bytes_per_zone_max_"
                    + "8388608"
                    + ":evict_oldest_before_insert:oversize_route_bypasses_cache:eviction_or_bypass_"
                    + "recomputes_under_shared_astar_budget:complete_disconnected_negative_cache_"
                    + "optional_only_and_lte_nominal_exact_searches:required_complete_disconnected_"
                    + "learned_as_pair_nogood_not_cached:work_limit_and_authority_error_and_"
                    + "endpoint_authority_changed_not_cached",
            "routing_authority_revision=v2:initial_zero:monotone_exact_node_or_segment_removal_only:"
                    + "advance_once_per_novel_seal_mutation:duplicate_or_nonmutating_rejection_no_advance:"
                    + "accepted_exact_unary_cache_entries_revision_stamped:same_revision_reused:"
                    + "after_revision_change_revalidate_gateway_outward_port_and_step_only:"
                    + "still_authorized_restamped:unauthorized_becomes_typed_gateway_rejection:"
                    + "rejected_entries_reused_under_monotone_authority:lazy_selection_invalidated:"
                    + "overflow_fail_closed",
            "fleet_density=capacity_objective_v3:global_target_50:"
                    + "minimize_exact_rational_max_minus_min_A_usable_over_N:"
                    + "tie_min_added_locations_then_progression_order_counts:"
                    + "N=minimum_target_locations..precomputed_zonal_capacity_lte_"
                    + "15"
                    + ":required_locations=2_separate_from_coverage_floor:"
                    + "all_zone_capacities_known_before_search:targets_persisted:"
                    + "deterministic_redistribution_to_free_capacity",
            "construction_mask=exact_irregular_local_envelopes",
            "local_plan_variants=v5:complete_authored_variants_for_total_ordinals_0..14_loaded_before_search:"
                    + "TOTAL1_uses_dedicated_primary_trader_outpost_variants:"
                    + "ordinary_authored_order=ordinary_first_then_fallbacks:"
                    + "nonvillage_at_most_first_materializable_per_district_range:"
                    + "village_all_materializable_plot_counts_"
                    + "10"
                    + ".."
                    + "18"
                    + ":sequential_variant_ordinals:fallback_village_priority=min_envelope_max_dimension_then_"
                    + "bounding_box_area_then_variant:identity_role_plot_count_variant_and_target_location_count_frozen",
            "lazy_c3_preparation=v4:current_path=prepareV8->LazyReady(PRIMARY_COARSE_READY)->BoundLazyObjective:"
                    + "capacity_authority=2:required_locations=2:minimum_target_locations=constructive_coverage_witness_floor:"
                    + "all_five_cheap_capacities_complete_before_any_search:atomic_TOTAL0_city_and_TOTAL1_outpost_capacity_prefix_"
                    + "with_full_hull_and_vehicle_road_reservation:canonical_primaryCandidateIds_for_full_nested_prefix:complete_"
                    + "authored_variants_for_total_ordinals_0..14:productive_path_excludes_OrdinaryReady_prepareV7_dense_and_"
                    + "FineCSP:continuation_requires_monotone_undirected_primitive_exact_unary_surface_and_gateway_stub_authority:"
                    + "no_detail_string_parsing",
            "lazy_c3_candidate_stream=v5:fixed_target:canonical_"
                    + "primaryCandidateIds_prefix_witness_first_before_cartesian_primary_fallback:failed_"
                    + "witness_REJECT_falls_through_to_complete_fallback:UNKNOWN_terminal_without_phase_"
                    + "progress:global_order=PRIMARY_COARSE_then_complete_ALL_COARSE_including_primary_"
                    + "overflow_and_mixed_then_FINE_REPAIR:fine_pages_only_after_positive_complete_revision_"
                    + "stamped_ALL_COARSE_exhaustion:all_coarse_centers_retained_after_activated_fine_pages_"
                    + "for_mixed_fine_coarse_completeness:ordinary_owner="
                    + "variant_index_times_spatial_owner_count_plus_spatial_owner:ordinary_child_0="
                    + "coarse_center:ordinary_children_1..255=16_block_offsets:TOTAL1_owner="
                    + "selected_TOTAL0_spatial_owner_times_authored_variant:TOTAL1_coarse_children="
                    + "complete_canonical_city_edge_then_roadside_gateway_domain_lte_256_before_owner_backtrack:"
                    + "initial_pages=exact_frozen_target:additional_pages_positive_canonical_expansion_only:"
                    + "canonical_prefix_dependent_owner_and_child_order:no_global_materialized_fine_domain:exact_targets="
                    + "minimum_target_locations..15:one_persistent_continuation",
            "bounded_replans=v2:local_anchor_replans_per_zone_max_"
                    + "8"
                    + ":fleet_materialization_replans_max_" + "8"
                    + ":route_pair_replans_total_astar_expansion_and_accounted_memory_bounded:reject_exact_anchor_"
                    + "primary_outpost_gateway_or_completely_disconnected_exact_pair:outpost_domain_exhaustion_"
                    + "backtracks_owning_city:replan_affected_zone_and_later_trader_dependencies:no_location_or_"
                    + "target_removal",
            "lazy_c3_phase_progress=v1:PRIMARY_COARSE_completion_requires_positive_complete_exhaustion:"
                    + "ALL_COARSE_completion_requires_positive_complete_revision_stamped_exhaustion:"
                    + "UNKNOWN_timeout_work_limit_or_revision_change_never_completes_or_advances_a_phase",
            "lazy_c3_target_progress=v2:fixed_from_persisted_capacity_allocation:required_locations=2_separate_"
                    + "from_minimum_target_locations:BoundLazyObjective_searches_exact_target_only:"
                    + "UNKNOWN_timeout_work_limit_revision_change_or_search_exhaustion_never_changes_target",
            "lazy_c3_terminal_exact=v2:cheap_support_compatibility_trader_gap_route_constraints_primary_"
                    + "outpost_hull_and_terminal_coverage_before_exact:exact_only_for_complete_terminal_proposals:location_ordinal_ASC:"
                    + "TOTAL1_unary_then_full_gateway_road_seal:accepted_RouteSeal_profiled_by_shared_"
                    + "pure_PrimaryTraderRoadProfilePlanner_seam_with_MAIN_hard_grade_before_gateway_candidate_ACCEPT:"
                    + "unprofileable_gateway=candidate_local_REJECT_without_routing_revision_nogood_or_fleet_replan:"
                    + "UNKNOWN_unchanged:receipt_bound_to_zone_ordinal_template_hash_anchor_gateway_road_and_"
                    + "routing_revision:receipt_evidence_publishes_placement_gateway_certificate_and_outpost_"
                    + "selection_without_second_unary_search:accepted_revision_stamped:monotone_rejects_retained:"
                    + "candidate_local_stub_REJECT_not_global_nogood:UNKNOWN_not_cached_or_learned:exact_cache_FIFO_entries_"
                    + "2048",
            "lazy_c3_work=v2:cumulative_search_states_max_"
                    + "30000000" + ":cumulative_exact_unary_calls_max_"
                    + "1024" + ":cumulative_support_work_max_"
                    + "50000000" + ":cumulative_scan_work_max_"
                    + "50000000" + ":cumulative_conflict_work_max_"
                    + "50000000" + ":cumulative_rank_work_max_"
                    + "20000000" + ":guard_exhaustion_typed_UNKNOWN:"
                    + "no_phase_or_target_progress:refused_charge_no_counter_mutation_and_no_new_cache_"
                    + "nogood_cut_or_page:search_physical_exact_stage_counts_sum_to_exact_calls:"
                    + "coverage_distance_checks_exact:support_cache_FIFO_entries_"
                    + "4096",
            "lazy_c3_route_constraints=v1:learn_on_complete_disconnected_only:exact_anchor_pair_nogood:"
                    + "optional_primitive_canonical_point_key_reachability_cut:pair_cap_"
                    + "128" + ":cut_cap_"
                    + "128"
                    + ":cut_modeled_bytes_max_"
                    + "8388608"
                    + ":dedupe_before_cap:immutable_atomic_replacement:oversize_cut_not_retained:oversize_bypass_"
                    + "diagnostic_increment:novel_pair_committed_independently:work_limit_or_authority_error_"
                    + "learns_nothing",
            "lazy_c3_session=v3:prepareV8_to_LazyReady_PRIMARY_COARSE_READY_to_BoundLazyObjective:preparation_"
                    + "exactly_one_continuation:preparation_and_continuation_AutoCloseable:certified_site_"
                    + "workspace_owned_and_released_exactly_once:selection_bound_to_constraint_and_routing_"
                    + "revisions:earlier_fleet_change_restarts_root_with_cumulative_caches_pages_and_budgets:"
                    + "routing_revision_invalidates_selection_without_progress:late_materializer_reject_learns_"
                    + "exact_selected_candidate_and_activates_only_its_owner:lazy_density_frozen_to_persisted_"
                    + "capacity_target:UNKNOWN_timeout_work_limit_revision_change_or_exhaustion_never_changes_"
                    + "target:current_v8_call_graph_excludes_OrdinaryReady_prepareV7_dense_reference_and_FineCSP",
            "local_halo=v2:spatial_clearance_blocks_384:hydrology_seal_blocks_0",
            "built_core_fill=v1:surface_water_only:requires_built_core_and_dry_core:future_reservation_forbidden:"
                    + "generator_native_density:foundation_protected_slab_blocks_32:no_posthoc_water_writes",
            "native_site_selection=v2:current_C3_only:planning_ocean_evidence="
                    + "shared_native_delegation_gate_at_surface_quart:gate_input=float_cast_then_"
                    + "Climate.quantizeCoord_of_continentalness_density:delegate_when_strictly_less_"
                    + "than_quantized_negative_0.19:planning_evaluates_continentalness_only:"
                    + "no_live_BiomeSource_lookup:C0_C1_C2_unchanged",
            "local_surface_hydrology=v4:exact_envelope_only:pure_transition_is_transition_without_built_"
                    + "core_dry_core_future_reservation_local_bridge_channel_abutment:pure_transition_native_"
                    + "water_and_ocean_allowed:surface_lava_reject_all:other_ocean_reject:surface_water_reject_"
                    + "requires_dry_without_engineered_built_core:requires_dry_is_dry_core_or_abutment:"
                    + "local_bridge_channel_fail_closed:outside_ocean_and_large_water_allowed:no_component_"
                    + "walk_in_final_seal",
            "ocean_policy=v2:unchanged_native_distribution:no_regional_route_crossing:pure_transition_"
                    + "generator_native_density_shore_blend_allowed:no_ocean_in_built_core_dry_core_future_"
                    + "reservation_abutment:no_posthoc_fill",
            "native_terrain=unchanged_outside_exact_construction_masks",
            "district_relief=independent_native_medians_connector_delta_max_"
                    + "10",
            "road_geometry=v3:preserved_horizontal_plus_integer_half_block_profile:primary_trader_profile_"
                    + "authority=shared_pure_PrimaryTraderRoadProfilePlanner_MAIN_hard_grade_for_search_and_"
                    + "materialization:primary_trader_gateway_width_5_dense_halfY_profile:emitted_cardinal_strip_"
                    + "exactly_equals_persisted_gateway_road_envelope:no_endcaps_bulges_or_sidewalks:terrain_target_"
                    + "from_dense_halfY:DRY_mask_city_influence_and_foreign_structure_protection_base_geometry="
                    + "same_exact_persisted_gateway_road_envelope:endpoint_landing_blocks="
                    + "8"
                    + ":landings_only_at_whole_gateway_road_first_and_last_endpoints:no_internal_control_point_landings:"
                    + "chunk_index_emission",
            "road_materials=" + "minecraft_namespace_only:full_blocks:bottom_slabs_dry",
            "road_safety=zero_block_entities_tickers_scheduled_ticks_external_states",
            "urban_tree_suppression_percent=" + "70",
            "vegetation=start_vanilla_sparse_burnt_patch_snow_sparse_radioactive_dead",
            "underground=vanilla_carvers_geodes_monster_rooms_ores",
            "vehicle_partner_facing=same",
            "poi_paths=shared_branching_bounded",
            "foreign_structure_preplan=confirmed_preplan_only:frozen_provider_definitions:complete_or_fail:"
                    + "nature_only_detached_generator:no_interim_city_masks:legacy_adapter_unbound_excluded",
            "foreign_structure_protection=exact_rotated_bounds:min_gap_blocks_"
                    + "100"
                    + ":exact_irregular_local_envelopes",
            "external_connector_authority=exact_version_bound_entrance_and_outward:no_direction_inference:"
                    + "unsupported_no_entrance_audited",
            "connector_replay=preplan_inventory_protection_and_provider_fingerprints_match_before_final",
            "atomic_plan=all_locations_routes_connectors:replay_payload_v1_required_before_final_persistence:"
                    + "identity=generator" + GENERATOR_VERSION + "_city_layout" + CITY_LAYOUT_VERSION
                    + ":complete_settlement_plan:exact_terrain_regions:"
                    + "complete_cell_surface_heights:materialization_binding_hash_required:"
                    + "city_spec_hash_required:complete_build_metadata_hash_required:"
                    + "canonical_payload_hash_required:five_primary_outpost_final_specs_bind_TOTAL0_TOTAL1_ids_UUID_zone_"
                    + "anchor_rotation_bounds_envelopes_gateways_dense_road_template_catalog_and_exact_receipts:"
                    + "sealed_RegionalSettlementPlan.Location_and_LocalLayoutEvidence_bound_before_first_build:"
                    + "globally_unique_UUIDs=city_settlement_trader:"
                    + "current_v8_restore=payload_required_planner_free"
            );
    /**
     * The stored hash for the current blueprint; isSupportedBlueprint compares it as text with
     * what was persisted. No method here computes anything from SETTINGS_CONTRACT. That contract
     * text depends on the order of its entries: they are joined with single "\n" separators and no
     * trailing newline, and the atomic_plan entry has GENERATOR_VERSION and CITY_LAYOUT_VERSION
     * spliced in, giving "generator8_city_layout8". Reordering entries, changing spacing or
     * changing either constant changes the contract text, while this literal stays as written.
     */
    public static final String SETTINGS_HASH =
            "8c7d6432e631859846f494c4504baa21b5f347bff0972c8200d4809c5cc1868f";

    /** True for C1 and every later generator version. */
    public static boolean usesC1OrNewerFeatures(final int generatorVersion) {
        // Tests exact equality against five listed numbers instead of comparing with >=. Numbers
        // 4, 5, 6, 7 and 8 give true, 3 (C0) gives false, and an unknown 9 also gives false. A new
        // generator number stays false here until it is added to this list.
        return generatorVersion == LEGACY_C1_GENERATOR_VERSION
                || generatorVersion == LEGACY_C2_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_GENERATOR_VERSION
                || generatorVersion == GENERATOR_VERSION;
    }

    /** True for C2 and every later generator version. */
    public static boolean usesNativeTerrainPlanning(final int generatorVersion) {
        // Same exact-list style: 5, 6, 7 and 8 give true, while 4, 3 and any unlisted number give
        // false. The comparison order is only cosmetic, since all operands are simple int
        // equalities.
        return generatorVersion == GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_GENERATOR_VERSION
                || generatorVersion == LEGACY_C2_GENERATOR_VERSION;
    }

    /**
     * Checks only GENERATOR_VERSION. Together with isFrozenDecodeOnlyVersion it splits the six
     * known numbers: 8 is in this set and 3 through 7 are in the other, with none in both. An
     * unknown number such as 9 is in neither, so both checks return false for it.
     */
    public static boolean isCurrentPlanningVersion(final int generatorVersion) {
        return generatorVersion == GENERATOR_VERSION;
    }

    /** Every historical generator version from C0 up to the first C3 lazy version is decode-only. */
    public static boolean isFrozenDecodeOnlyVersion(final int generatorVersion) {
        // Lists 3, 4, 5, 6 and 7 and leaves out 8. A stored world with one of these generator
        // numbers is classed as frozen, while the current number is classed as planning by
        // isCurrentPlanningVersion.
        return generatorVersion == LEGACY_C3_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION
                || generatorVersion == LEGACY_C2_GENERATOR_VERSION
                || generatorVersion == LEGACY_C1_GENERATOR_VERSION
                || generatorVersion == LEGACY_C0_GENERATOR_VERSION;
    }

    /**
     * True for 6, 7 and 8, meaning the C3, first lazy and current sets. C2 (5) and earlier give
     * false, even though usesNativeTerrainPlanning is already true for 5.
     */
    public static boolean usesC3GenerationContracts(final int generatorVersion) {
        return generatorVersion == GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION;
    }

    /**
     * Chooses a branch by generator version alone, then requires the terrain profile and city
     * layout to equal that generation's values. For example, (8, 6, 8) and (7, 6, 8) pass, (8, 6,
     * 7) fails inside the current branch, and (2, 2, 2) reaches the final false.
     */
    public static boolean isSupportedVersionVector(
            final int generatorVersion,
            final int terrainProfileVersion,
            final int cityLayoutVersion) {
        // Checked first. If GENERATOR_VERSION were ever given a legacy number such as 7, this
        // branch would catch every stored 7 and compare it with the current profile and layout, so
        // the first-lazy branch below could never be reached.
        if (generatorVersion == GENERATOR_VERSION) {
            return terrainProfileVersion == TERRAIN_PROFILE_VERSION
                    && cityLayoutVersion == CITY_LAYOUT_VERSION;
        }
        if (generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION) {
            return terrainProfileVersion == LEGACY_C3_LAZY_TERRAIN_PROFILE_VERSION
                    && cityLayoutVersion == LEGACY_C3_LAZY_CITY_LAYOUT_VERSION;
        }
        // C3 and the first lazy set expect identical profile and layout values (6 and 8). These
        // two branches therefore differ only in the generator number they match.
        if (generatorVersion == LEGACY_C3_GENERATOR_VERSION) {
            return terrainProfileVersion == LEGACY_C3_TERRAIN_PROFILE_VERSION
                    && cityLayoutVersion == LEGACY_C3_CITY_LAYOUT_VERSION;
        }
        if (generatorVersion == LEGACY_C2_GENERATOR_VERSION) {
            return terrainProfileVersion == LEGACY_C2_TERRAIN_PROFILE_VERSION
                    && cityLayoutVersion == LEGACY_C2_CITY_LAYOUT_VERSION;
        }
        if (generatorVersion == LEGACY_C1_GENERATOR_VERSION) {
            return terrainProfileVersion == LEGACY_C1_TERRAIN_PROFILE_VERSION
                    && cityLayoutVersion == LEGACY_C1_CITY_LAYOUT_VERSION;
        }
        // C0 is the last known generation. A generator number that matched none of the six
        // branches falls through to the rejection below.
        if (generatorVersion == LEGACY_C0_GENERATOR_VERSION) {
            return terrainProfileVersion == LEGACY_C0_TERRAIN_PROFILE_VERSION
                    && cityLayoutVersion == LEGACY_C0_CITY_LAYOUT_VERSION;
        }
        // Any generator number outside the six known ones returns false without looking at the
        // other two arguments, including zero and negative values.
        return false;
    }

    /**
     * Either argument may be null: every comparison calls equals on a constant, and String.equals
     * returns false for null. A missing id or hash therefore yields false, not an exception.
     */
    public static boolean isSupportedBlueprint(
            final String persistedBlueprintId,
            final String persistedSettingsHash) {
        // && binds tighter than ||, so this expression reads as six (id and hash) pairs joined by
        // or. An id from one generation with the hash of another fails every pair; for example,
        // LEGACY_C3_BLUEPRINT_ID with SETTINGS_HASH gives false.
        return BLUEPRINT_ID.equals(persistedBlueprintId)
                && SETTINGS_HASH.equals(persistedSettingsHash)
                || LEGACY_C3_LAZY_BLUEPRINT_ID.equals(persistedBlueprintId)
                && LEGACY_C3_LAZY_SETTINGS_HASH.equals(persistedSettingsHash)
                || LEGACY_C3_BLUEPRINT_ID.equals(persistedBlueprintId)
                && LEGACY_C3_SETTINGS_HASH.equals(persistedSettingsHash)
                || LEGACY_C2_BLUEPRINT_ID.equals(persistedBlueprintId)
                && LEGACY_C2_SETTINGS_HASH.equals(persistedSettingsHash)
                || LEGACY_C1_BLUEPRINT_ID.equals(persistedBlueprintId)
                && LEGACY_C1_SETTINGS_HASH.equals(persistedSettingsHash)
                || LEGACY_C0_BLUEPRINT_ID.equals(persistedBlueprintId)
                && LEGACY_C0_SETTINGS_HASH.equals(persistedSettingsHash);
    }

    /**
     * The private constructor means no instance can be made, and every member is static, so
     * callers use the fields and predicates through the class name.
     */
    private CityWorldV3Versions() {
        // Constant registry only.
    }
}
