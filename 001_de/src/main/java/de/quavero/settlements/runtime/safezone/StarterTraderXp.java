/*
 * Grants a one-time XP award for secured contact with a tier-1 trader, after passing each
 * qualifying contact to the challenge bridge. The claim is a boolean flag in a compound that is
 * read from, and written back under, the "PlayerPersisted" key of the player's persistent data.
 */
package de.quavero.settlements.runtime.safezone;

import b7port.b7_world.B7Alt;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** One-time XP for the first secured starter trader contact. */
final class StarterTraderXp {
    private static final String CLAIMED = "b7_settlements.starter_trader_xp";
    private static final long BASE_XP = 500L;

    private StarterTraderXp() {
    }

    static void onSecuredInteraction(ServerPlayer player, MacroPlanTraderChain.Trader trader) {
        // Only tier-1 traders qualify. The bridge call below runs before the claimed check, so it
        // fires on every qualifying contact, not just the first.
        if (trader.tier() != 1 || player.m_7500_()) return;

        StarterTraderChallengeBridge.onSecuredContact(player);
        final CompoundTag persisted = player.getPersistentData();
        final CompoundTag data = persisted.m_128469_("PlayerPersisted");
        if (B7Alt.getBooleanOr(data, CLAIMED, false)) return;

        final var playerId = player.m_20148_();
        final var snapshot = CharacterProgressionApi.snapshot(playerId).orElse(null);
        // Without a progression snapshot nothing is awarded and the flag stays unset, so a later
        // contact retries.
        if (snapshot == null) return;
        // A name-based UUID is deterministic, so every attempt for the same player sends the same
        // source id.
        final var source = UUID.nameUUIDFromBytes(
                (CLAIMED + ':' + playerId).getBytes(StandardCharsets.UTF_8));
        final var result = CharacterProgressionApi.award(
                playerId,
                new CharacterProgressionApi.AwardRequest(
                        CharacterProgressionApi.AwardSource.CHALLENGE_CLAIMED,
                        source,
                        BASE_XP,
                        snapshot.revision()));
        // The flag is set when XP was accepted or the code is "at_cap" or "already_applied". Any
        // other result leaves it unset, so a later contact tries again.
        if (result.acceptedXp() > 0L
                || "at_cap".equals(result.code())
                || "already_applied".equals(result.code())) {
            data.m_128379_(CLAIMED, true);
            persisted.m_128365_("PlayerPersisted", data);
        }
        // The chat message appears only when XP was actually accepted, not for the cap or repeat
        // codes.
        if (result.acceptedXp() > 0L) {
            player.m_213846_(Component.m_237110_("message.b7_settlements.starter_trader_xp",
                    new Object[]{result.acceptedXp()}));
        }
    }
}
