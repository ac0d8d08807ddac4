/*
 * Decides, once per box, whether an unpack should roll the natural cabin loot, let a pending
 * explicit table claim the roll, or do nothing. The block entity calls onUnpack on every unpack
 * and acts on the returned Action. It saves the single rolled flag through rolled() and brings it
 * back with restore(...). The flag has to be restored before the first unpack after loading;
 * otherwise a box that already rolled would roll again.
 */
package com.ixnovik.cities.leisure.construction;

/**
 * Loot state of the crane cabin's storage box. A box built by world generation rolls its loot
 * table once, when a real player (no spectator, no fake player) first unpacks it from the cabin's
 * own cell. A loot table that is already pending claims the roll instead. Player-placed cabins
 * never roll.
 */
final class CraneCabinLootState {
    /** What the block entity has to do on this unpack. */
    enum Action {
        /** Nothing changes. */
        NONE,
        /** Set the cabin loot table with the position seed and mark the box changed. */
        ROLL_NATURAL,
        /** A pending explicit table claims the roll; only mark the box changed. */
        CLAIM_EXPLICIT
    }

    /**
     * Set by the first unpack that returns a non-NONE action and never cleared here, so each box
     * rolls or claims at most once.
     */
    private boolean rolled;

    boolean rolled() {
        return rolled;
    }

    void restore(boolean rolled) {
        this.rolled = rolled;
    }

    Action onUnpack(boolean lootTablePending, boolean natural, boolean ownBox, boolean lootingPlayer) {
        if (rolled) {
            return Action.NONE;
        }
        // This test runs before the natural, own-box and player tests, so a pending table claims
        // the roll even for a player-placed box or a spectator's unpack.
        if (lootTablePending) {
            rolled = true;
            return Action.CLAIM_EXPLICIT;
        }
        if (!natural || !ownBox || !lootingPlayer) {
            return Action.NONE;
        }
        rolled = true;
        return Action.ROLL_NATURAL;
    }

    /** Only a real server player loots: neither a spectator nor a fake player. */
    static boolean lootingPlayer(boolean serverPlayer, boolean spectator, boolean fakePlayer) {
        return serverPlayer && !spectator && !fakePlayer;
    }
}
