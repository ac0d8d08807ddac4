/*
 * Search hit box of a loot object, in sixteenth-of-a-block units.
 */
package de.quavero.settlements.common.model;

/**
 * Box a player must aim at to search a loot object, in sixteenths of a block relative to the
 * block origin (0..16 covers the block; larger objects may reach beyond it).
 */
public record LootInteractionBox(
        int minXSixteenths,
        int minYSixteenths,
        int minZSixteenths,
        int maxXSixteenths,
        int maxYSixteenths,
        int maxZSixteenths) {
    public LootInteractionBox {
        // Each axis needs min strictly below max: 0 to 16 is a full block, 4 to 4 is rejected, and
        // negative values are allowed.
        if (minXSixteenths >= maxXSixteenths || minYSixteenths >= maxYSixteenths
                || minZSixteenths >= maxZSixteenths) {
            throw new IllegalArgumentException("loot interaction box must have positive extent");
        }
    }
}
