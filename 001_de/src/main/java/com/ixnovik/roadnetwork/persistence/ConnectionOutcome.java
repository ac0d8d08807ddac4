package com.ixnovik.roadnetwork.persistence;

/** How a connection of the ledger stands. */
public enum ConnectionOutcome {
    /** Joined to the network by a road of the recorded class. */
    CONNECTED,
    /** Not joined yet; the reason code says why. */
    SKIPPED,
    /** Joined by a section still under construction. */
    UNDER_CONSTRUCTION,
    /** Cut by a bridge ruin. */
    INTERRUPTED
}
