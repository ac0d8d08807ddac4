// Stand-in for de.ixvenia.nvidiadlss.ThirdPersonDlaaSequenceDriver (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.nvidiadlss;

import net.minecraft.world.entity.player.Player;

/** Third-person anti-aliasing sequence, driven for the player it belongs to. */
public final class ThirdPersonDlaaSequenceDriver {
    private static Player ownedPlayer;

    private ThirdPersonDlaaSequenceDriver() {}

    /** Binds the state to this player; a different one drops the state of the previous. */
    public static synchronized void bind(Player value) {
        ownedPlayer = value;
    }

    public static synchronized Player current() {
        return ownedPlayer;
    }

    public static synchronized boolean boundTo(Player value) {
        return value != null && ownedPlayer == value;
    }
}
