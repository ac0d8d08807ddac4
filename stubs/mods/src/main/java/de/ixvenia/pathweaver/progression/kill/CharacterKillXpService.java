// Stand-in for de.ixvenia.pathweaver.progression.kill.CharacterKillXpService (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.pathweaver.progression.kill;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Kill XP: when a monster's death is confirmed and a player caused it, the player's character
 * gets XP by the victim's maximum health (one XP per two health points, at least 1). The kill
 * token is derived from the victim, so a death is paid once.
 */
public final class CharacterKillXpService {
    private CharacterKillXpService() {}

    public static void awardConfirmedDeath(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null) return;
        Entity killer = source.m_7639_();
        if (!(killer instanceof ServerPlayer player)) return;
        CharacterKillXpAttempt.Owner owner = CharacterKillXpAttempt.owner(player.m_20148_());
        if (owner == null) return;
        int xp = Math.max(1, Math.round(victim.m_21233_() / 2.0f));
        UUID token = UUID.nameUUIDFromBytes(("pathweaver:kill:" + victim.m_20148_()).getBytes(StandardCharsets.UTF_8));
        new CharacterKillXpAttempt(victim.m_20148_()).complete(owner, token, xp);
    }
}
