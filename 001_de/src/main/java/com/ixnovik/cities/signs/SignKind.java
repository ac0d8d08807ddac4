/*
 * Lists the sign mounting kinds, each with the fixed number of rows in its cell grid, and groups
 * the five fascia kinds so that callers can test for them with a single check.
 */
package com.ixnovik.cities.signs;

/**
 * Mounting styles of the sign blocks, each with the number of cell rows its grid has; the
 * columns come from the block's width.
 */
public enum SignKind {
    /** Free-standing billboard on two posts: 6 x 3 cells. */
    BILLBOARD(3),
    /** Wall-mounted billboard: 6 x 2 cells. */
    BILLBOARD_WALL(2),
    /** Bus-shelter ad panel: one column, two cells high. */
    BUS(2),
    /** Fuel price board on two edge posts: 2 x 3 cells. */
    FUEL(3),
    /** Neon lettering on a wall, one row. */
    NEON(1),
    /** Projecting sign standing out from the wall, one cell. */
    NOSE(1),
    /** Shop fascia kinds: one row along the wall above the shop front. */
    FASCIA_BOARD(1),
    FASCIA_BOX(1),
    FASCIA_MARQUEE(1),
    FASCIA_LETTERS(1),
    FASCIA_METALBOARD(1);

    /** Number of cell rows of a grid of this kind. */
    public final int rows;

    SignKind(int rows) {
        this.rows = rows;
    }

    /**
     * Compares against the five FASCIA_ constants one by one. A new fascia kind must be added here
     * as well, or it counts as non-fascia.
     */
    public boolean isFascia() {
        return this == FASCIA_BOARD || this == FASCIA_BOX || this == FASCIA_MARQUEE
                || this == FASCIA_LETTERS || this == FASCIA_METALBOARD;
    }
}
