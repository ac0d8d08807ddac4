// Stand-in for de.ixvenia.dtcblood.client.BloodClient (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcblood.client;

import net.minecraft.client.multiplayer.ClientLevel;

/** Client blood decals of the current level. */
public final class BloodClient {
    private static ClientLevel currentLevel;

    private BloodClient() {}

    /** Binds the state to this level; a different one drops the state of the previous. */
    public static synchronized void bind(ClientLevel value) {
        currentLevel = value;
    }

    public static synchronized ClientLevel current() {
        return currentLevel;
    }

    public static synchronized boolean boundTo(ClientLevel value) {
        return value != null && currentLevel == value;
    }
}
