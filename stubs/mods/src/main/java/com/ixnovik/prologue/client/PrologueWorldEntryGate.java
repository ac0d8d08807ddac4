// Stand-in for com.ixnovik.prologue.client.PrologueWorldEntryGate (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.prologue.client;

/**
 * Whether the client may join the world now: a new world name must be chosen and checked
 * before entering; a private (single-player) game waits for its prologue choice.
 */
public final class PrologueWorldEntryGate {
    private PrologueWorldEntryGate() {}

    public static boolean mayConnect(boolean newName, boolean privateGame, boolean checkRunning) {
        if (checkRunning) return false;
        if (newName) return true;
        return !privateGame || PrologueChoiceClient.choiceMade();
    }
}
