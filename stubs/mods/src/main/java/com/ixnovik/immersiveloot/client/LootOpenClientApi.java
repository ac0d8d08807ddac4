// Stand-in for com.ixnovik.immersiveloot.client.LootOpenClientApi (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot.client;

/**
 * Client side of opening loot: the loot container under the crosshair (packed position, kept up
 * to date by the client's pick), and the one anticipated when an open request goes out, so the
 * search animation starts without waiting for the server.
 */
public final class LootOpenClientApi {
    public static final long NONE = Long.MIN_VALUE;

    private static volatile long currentTarget = NONE;
    private static volatile long anticipatedTarget = NONE;

    private LootOpenClientApi() {}

    public static void setCurrentTarget(long packedPos) {
        currentTarget = packedPos;
    }

    /** Anticipates the current target; false when no loot container is targeted. */
    public static boolean anticipateCurrentTarget() {
        long target = currentTarget;
        if (target == NONE) return false;
        anticipatedTarget = target;
        return true;
    }

    public static long anticipatedTarget() {
        return anticipatedTarget;
    }
}
