// Stand-in for com.ixnovik.survival.client.SurvivorSenseClient (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

import net.minecraft.client.multiplayer.ClientLevel;

/** Client state of the survivor sense overlay (highlighted threats) for the level it was computed in. */
public final class SurvivorSenseClient {
    private static ClientLevel boundLevel;

    private SurvivorSenseClient() {}

    /** Binds the state to this level; a different one drops the state of the previous. */
    public static synchronized void bind(ClientLevel value) {
        boundLevel = value;
    }

    public static synchronized ClientLevel current() {
        return boundLevel;
    }

    public static synchronized boolean boundTo(ClientLevel value) {
        return value != null && boundLevel == value;
    }
}
