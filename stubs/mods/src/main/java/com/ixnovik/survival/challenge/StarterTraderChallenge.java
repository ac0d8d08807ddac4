// Stand-in for com.ixnovik.survival.challenge.StarterTraderChallenge (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.challenge;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** The starter trader challenge: completed when the player reaches a secured trader. */
public final class StarterTraderChallenge {
    public static final Identifier STARTER_TRADER = Identifier.fromNamespaceAndPath("b7_survival", "starter_trader");

    private StarterTraderChallenge() {}

    public static void onSecuredContact(ServerPlayer player) {
        if (player == null) return;
        ChallengeService.record(player, ChallengeTrigger.TRADER_CONTACT, STARTER_TRADER, 1);
    }
}
