// Stand-in for de.ixvenia.dtcdecor.client.ContentsClient (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcdecor.client;

import net.minecraft.client.multiplayer.ClientLevel;

/** Client cache of container contents shown on decor blocks, for the last level seen. */
public final class ContentsClient {
    private static ClientLevel lastLevel;

    private ContentsClient() {}

    /** Binds the state to this level; a different one drops the state of the previous. */
    public static synchronized void bind(ClientLevel value) {
        lastLevel = value;
    }

    public static synchronized ClientLevel current() {
        return lastLevel;
    }

    public static synchronized boolean boundTo(ClientLevel value) {
        return value != null && lastLevel == value;
    }
}
