/*
 * The four horizontal sides that decide which box face an entrance must lie on.
 */
package com.ixnovik.roadnetwork.profile;

/** The side of a structure an entrance opens to. */
public enum EntryOrientation {
    NORTH,
    EAST,
    SOUTH,
    WEST
}
