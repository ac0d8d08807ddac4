/*
 * Grouping rules that decide which blocks form one searchable loot node.
 */
package de.quavero.settlements.common.model;

/** How the blocks of one loot node are grouped into a single search target. */
public enum LootGroupingRule {
    SINGLE_BLOCK,
    FIXED_COMPONENTS,
    VEHICLE_COMPONENTS
}
