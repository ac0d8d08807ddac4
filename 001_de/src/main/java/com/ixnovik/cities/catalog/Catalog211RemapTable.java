/*
 * Holds constant lookup tables that turn newer registry ids for blocks, items, enchantments,
 * potions, effects and attributes back into their older names, plus a set of effect ids that have
 * no older counterpart at all. Every table maps the newer full namespaced id to the older one, so
 * lookups only run from newer to older. All tables are immutable collections built when the class
 * initializes, and Map.of and Set.of reject duplicate keys, so adding an id twice makes class
 * initialization fail. ATTRIBUTES is built with Map.ofEntries because Map.of takes at most ten
 * pairs and that table holds fourteen.
 */
package com.ixnovik.cities.catalog;

import java.util.Map;
import java.util.Set;

/**
 * Ids that the newer catalog format names differently from 1.20.1, keyed by the newer full id.
 * An id missing from a table is kept as it is.
 */
final class Catalog211RemapTable {
    /** Blocks renamed after 1.20.1 (short grass in 1.20.3, the iron chain in 1.21.9). */
    static final Map<String, String> BLOCKS = Map.of(
            "minecraft:short_grass", "minecraft:grass",
            "minecraft:iron_chain", "minecraft:chain");

    /** Items renamed after 1.20.1; block items follow their blocks. */
    static final Map<String, String> ITEMS = Map.of(
            "minecraft:short_grass", "minecraft:grass",
            "minecraft:iron_chain", "minecraft:chain",
            "minecraft:turtle_scute", "minecraft:scute");

    /** Sweeping Edge was "sweeping" until 1.20.5. */
    static final Map<String, String> ENCHANTMENTS = Map.of(
            "minecraft:sweeping_edge", "minecraft:sweeping");

    /** Potions added after 1.20.1 have no older counterpart and fall back to plain water. */
    static final Map<String, String> POTIONS = Map.of(
            "minecraft:infested", "minecraft:water",
            "minecraft:oozing", "minecraft:water",
            "minecraft:weaving", "minecraft:water",
            "minecraft:wind_charged", "minecraft:water");

    /** No effect id changed between 1.20.1 and the newer format; new effects are dropped instead. */
    static final Map<String, String> EFFECTS = Map.of();

    /** Effects that 1.20.1 does not have. */
    static final Set<String> DROPPED_EFFECTS = Set.of(
            "minecraft:infested", "minecraft:oozing", "minecraft:weaving", "minecraft:wind_charged",
            "minecraft:trial_omen", "minecraft:raid_omen", "minecraft:breath_of_the_nautilus");

    /** Attributes lost their "generic."-style prefixes in 1.21.2. */
    static final Map<String, String> ATTRIBUTES = Map.ofEntries(
            Map.entry("minecraft:armor", "minecraft:generic.armor"),
            Map.entry("minecraft:armor_toughness", "minecraft:generic.armor_toughness"),
            Map.entry("minecraft:attack_damage", "minecraft:generic.attack_damage"),
            Map.entry("minecraft:attack_knockback", "minecraft:generic.attack_knockback"),
            Map.entry("minecraft:attack_speed", "minecraft:generic.attack_speed"),
            Map.entry("minecraft:flying_speed", "minecraft:generic.flying_speed"),
            Map.entry("minecraft:follow_range", "minecraft:generic.follow_range"),
            Map.entry("minecraft:knockback_resistance", "minecraft:generic.knockback_resistance"),
            Map.entry("minecraft:luck", "minecraft:generic.luck"),
            Map.entry("minecraft:max_absorption", "minecraft:generic.max_absorption"),
            Map.entry("minecraft:max_health", "minecraft:generic.max_health"),
            Map.entry("minecraft:movement_speed", "minecraft:generic.movement_speed"),
            Map.entry("minecraft:jump_strength", "minecraft:horse.jump_strength"),
            Map.entry("minecraft:spawn_reinforcements", "minecraft:zombie.spawn_reinforcements"));

    /**
     * Private so the class is never instantiated; it only carries the static tables, which are
     * package-private and read without any shared mutable state.
     */
    private Catalog211RemapTable() {
    }
}
