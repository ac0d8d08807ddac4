/*
 * Modes deciding how a loot node responds when a player opens it.
 */
package de.quavero.settlements.common.model;

/** How a loot node is opened: free search, paid vending shop, or left to the block's own use. */
public enum LootNodeMode {
    FREE_LOOT,
    VENDING_SHOP,
    NATIVE_PASSTHROUGH
}
