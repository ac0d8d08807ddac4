/*
 * Immutable axis-aligned box whose constructor rejects any box that is empty or inverted on an
 * axis, so every instance spans at least one sixteenth per axis.
 */
package de.quavero.settlements.runtime.api;

/** Local player-interaction volume, measured in sixteenths of a block. */
public record WorldInteractionBox(int minXSixteenths, int minYSixteenths, int minZSixteenths,
        int maxXSixteenths, int maxYSixteenths, int maxZSixteenths) {
    public WorldInteractionBox {
        // Equal bounds are rejected as well: min 0 and max 0 on X fails, while min 0 and max 1
        // passes.
        if (minXSixteenths >= maxXSixteenths || minYSixteenths >= maxYSixteenths
                || minZSixteenths >= maxZSixteenths) {
            throw new IllegalArgumentException("interaction box must have positive volume");
        }
    }
}
