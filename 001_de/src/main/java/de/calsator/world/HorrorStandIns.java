/*
 * Supplies the fixed table of horror_element_mod ids and the existing entries that stand in for
 * them, which B7World walks in array order when the block and item registries are built. The class
 * holds no state besides this table and has no instances. Targets come from several namespaces,
 * including plain minecraft entries, and ids with no visual counterpart are pointed at
 * minecraft:air or minecraft:stone.
 */
package de.calsator.world;

/**
 * Maps horror_element_mod registry ids onto existing stand-ins, so that
 * each id gets a Forge alias and saved references still resolve.
 */
final class HorrorStandIns {

    /**
     * Each row is {path, target}: B7World prepends the horror_element_mod namespace to the first
     * string and parses the second as written, so the first must be a bare path and the second a
     * full namespace:path id. Only indexes 0 and 1 are read, so a shorter row would throw during
     * registration. Many rows share a target: for {"blood_7", "b7_decor:blood_4"} the alias
     * horror_element_mod:blood_7 points at b7_decor:blood_4, the same entry that blood_4 maps to,
     * so both ids resolve to one entry.
     */
    static final String[][] MAP = {
            // blood → b7_decor:blood*
            {"blood_1", "b7_decor:blood"}, {"blood_2", "b7_decor:blood_2"},
            {"blood_3", "b7_decor:blood_3"}, {"blood_4", "b7_decor:blood_4"},
            {"blood_5", "b7_decor:blood_5"}, {"blood_6", "b7_decor:blood_6"},
            {"blood_7", "b7_decor:blood_4"}, {"blood_8", "b7_decor:blood_6"},
            {"blood_9", "b7_decor:blood"}, {"blood_10", "b7_decor:blood_3"},
            {"acid_blood_1", "b7_decor:blood_4"}, {"acid_blood_2", "b7_decor:blood_5"},
            {"green_blood_1", "b7_decor:blood_6"}, {"green_blood_2", "b7_decor:blood_2"},

            // remains
            {"rotten_body", "b7_decor:remains_1"}, {"sliced_body", "b7_decor:bodybag"},
            {"beheaded_body", "b7_decor:remains_3"}, {"self_terminated_body", "b7_decor:bodybag"},
            {"crucified_body", "b7_decor:remains_5"}, {"spiked_body", "b7_decor:remains_6"},
            {"trapped_leg", "b7_decor:blood_5"}, {"severed_hand", "b7_decor:remains_8"},
            {"spiked_villager", "b7_decor:remains_9"}, {"hanging_villager", "b7_decor:remains_10"},
            {"hanging_corpse_1", "b7_decor:remains_11"}, {"hanging_corpse_2", "b7_decor:remains_22"},
            {"chained_entity", "b7_decor:remains_33"}, {"cordycepsfarmer", "b7_decor:remains_44"},
            {"dead_experiment", "b7_decor:bodybag"}, {"hazzmat_body", "b7_decor:stretcher"},
            {"scientist_body", "b7_decor:stretcher"}, {"colonial_marine_body", "b7_decor:bodybag"},
            {"marine_body", "b7_decor:bodybag"}, {"impaled_soldier", "b7_decor:bodybag"},
            {"human_remains", "b7_decor:bodybag"}, {"impaled_skeleton", "b7_decor:bodybag"},
            {"impaled_knight", "b7_decor:bodybag"}, {"dead_pig", "b7_decor:blood_5"},
            {"dead_cow", "b7_decor:blood_4"},

            // heads
            {"alex_head", "minecraft:player_head"}, {"steve_head", "minecraft:player_head"},
            {"herobrine_head", "minecraft:player_head"},
            {"villager_head", "minecraft:zombie_head"}, {"primitive_head", "minecraft:zombie_head"},
            {"colonial_marine_head", "minecraft:zombie_head"}, {"desert_marine_head", "minecraft:zombie_head"},
            {"german_officer_head", "minecraft:zombie_head"}, {"russian_officer_head", "minecraft:zombie_head"},
            {"hazzmat_head", "minecraft:zombie_head"}, {"phished_head", "b7_decor:blood_2"},
            {"impaled_head", "minecraft:zombie_head"}, {"spider_head", "minecraft:skeleton_skull"},
            {"slashed_skull", "minecraft:skeleton_skull"},

            // barricades / doors
            {"barricade_birch", "b7_ruins:window_boarded"},
            {"barricade_birch_bloody", "b7_ruins:window_boarded"},
            {"barricade_dark_oak_bloody", "b7_ruins:window_boarded"},
            {"barricade_darkoak", "b7_ruins:window_boarded"},
            {"barricade_oak_bloody", "b7_ruins:window_boarded"},
            {"barricade_spruce_bloody", "b7_ruins:window_boarded"},
            {"barricadeoak", "b7_ruins:window_boarded"},
            {"barricadespruce", "b7_ruins:window_boarded"},
            {"axed_door_birch", "b7_decor:damagedoor_11"}, {"axed_door_darkoak", "b7_decor:damagedoor_11"},
            {"axed_door_jungle", "b7_decor:damagedoor_11"}, {"axed_door_oak", "b7_decor:damagedoor_11"},
            {"axed_door_spruce", "b7_decor:damagedoor_11"}, {"axeddoorbamboo", "b7_decor:damagedoor_11"},
            {"destroyed_door_iron", "b7_decor:damagedoor_11"},
            {"axed_door_birch_fell", "b7_ruins:fallen_door"}, {"axed_door_dark_oak_fell", "b7_ruins:fallen_door"},
            {"axed_door_jungle_fell", "b7_ruins:fallen_door"}, {"axed_door_oak_fell", "b7_ruins:fallen_door"},
            {"axed_door_spruce_fell", "b7_ruins:fallen_door"}, {"axed_door_bamboo_fell", "b7_ruins:fallen_door"},
            {"destroyed_door_iron_fell", "b7_ruins:fallen_door"},

            // props
            {"cursed_painting", "b7_cities:photo_frame"}, {"cursed_painting_screamer", "b7_cities:photo_frame"},
            {"broken_tv", "b7_ruins:tv_crt"}, {"broken_light", "b7_ruins:ceiling_lamp"},
            {"light_on", "b7_ruins:ceiling_lamp"},
            {"redlantern", "minecraft:lantern"}, {"redlanternchain", "minecraft:lantern"},
            {"hospital_bed", "b7_ruins:hospital_bed"},
            {"woodden_shutter", "b7_decor:shutter_1"}, {"woodenshutteropenened", "b7_decor:shutter_1"},

            // signs / grave / logs
            {"sign_1", "b7_ruins:sign_danger"}, {"sign_2", "b7_decor:sign"},
            {"bloody_tombstone", "b7_decor:gravestone"},
            {"scarecrow_farmer", "b7_decor:hangingclothes"},
            {"axe_and_log", "b7_cities:log_seat"},
            {"blooded_log", "b7_biomes:burnt_stump"},

            // horror blocks mapped to air or stone
            {"oakon", "minecraft:air"}, {"atmosphere_block", "minecraft:air"},
            {"sound_block", "minecraft:air"}, {"goldtrigered", "minecraft:stone"},
            {"goldtrigerrer", "minecraft:stone"}, {"redstone_trigerrer", "minecraft:stone"},
            {"stonetrigerer", "minecraft:stone"}, {"stonetrigerred", "minecraft:stone"},
    };

    /**
     * Keeps the class uninstantiable, since it only carries the static table.
     */
    private HorrorStandIns() {}
}
