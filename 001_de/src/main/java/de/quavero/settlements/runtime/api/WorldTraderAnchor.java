/*
 * Trader placement with orientation, role, building, required free space and an optional intended
 * area; each free-space dimension that is zero or negative is replaced by a default.
 */
package de.quavero.settlements.runtime.api;

public record WorldTraderAnchor(String anchorId, WorldPoint position,
        double bodyYaw, double headYaw, String traderRole, String buildingId,
        int requiredFreeWidth, int requiredFreeHeight, int requiredFreeDepth,
        WorldTraderArea intendedArea) {
    public WorldTraderAnchor {
        // Defaults describe a space one block wide, two blocks high and one block deep; a width of
        // -3 becomes 1, a width of 4 stays 4.
        requiredFreeWidth = requiredFreeWidth <= 0 ? 1 : requiredFreeWidth;
        requiredFreeHeight = requiredFreeHeight <= 0 ? 2 : requiredFreeHeight;
        requiredFreeDepth = requiredFreeDepth <= 0 ? 1 : requiredFreeDepth;
    }

    /** Uses the default free-space requirements and no intended area. */
    public WorldTraderAnchor(String anchorId, WorldPoint position,
            double bodyYaw, double headYaw, String traderRole, String buildingId) {
        // intendedArea is left null here; the compact constructor does not replace it.
        this(anchorId, position, bodyYaw, headYaw, traderRole, buildingId, 1, 2, 1, null);
    }
}
