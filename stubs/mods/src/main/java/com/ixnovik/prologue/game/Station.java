// Stand-in for com.ixnovik.prologue.game.Station (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.prologue.game;

/**
 * The prologue's station placement: candidate spots are searched one by one; after each the
 * search decides how to go on.
 */
public final class Station {
    /** Outcomes of {@link #afterCandidate}. */
    public static final int CONTINUE = 0;
    public static final int PLACE = 1;
    public static final int FALLBACK = 2;
    public static final int PLACE_WITH_WALL = 3;
    public static final int GIVE_UP = 4;

    /** Candidates searched before the search stops. */
    public static final int LIMIT = 512;

    private Station() {}

    /**
     * After a candidate: place it when found (with a wall where the spot is not free of walls);
     * past LIMIT candidates use the fallback spot when allowed, else give up; otherwise go on.
     */
    public static int afterCandidate(boolean found, boolean mayFallback, int searched, boolean wallFree) {
        if (found) return wallFree ? PLACE : PLACE_WITH_WALL;
        if (searched >= LIMIT) return mayFallback ? FALLBACK : GIVE_UP;
        return CONTINUE;
    }
}
