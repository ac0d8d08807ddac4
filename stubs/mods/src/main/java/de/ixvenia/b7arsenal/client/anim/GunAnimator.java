// Stand-in for de.ixvenia.b7arsenal.client.anim.GunAnimator (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.b7arsenal.client.anim;

import net.minecraft.client.multiplayer.ClientLevel;

/** Gun animation states, kept for the level they were made in. */
public final class GunAnimator {
    private static ClientLevel stateLevel;

    private GunAnimator() {}

    /** Binds the state to this level; a different one drops the state of the previous. */
    public static synchronized void bind(ClientLevel value) {
        stateLevel = value;
    }

    public static synchronized ClientLevel current() {
        return stateLevel;
    }

    public static synchronized boolean boundTo(ClientLevel value) {
        return value != null && stateLevel == value;
    }
}
