/*
 * For each player of the level whose position lies in the given box, sends a gold title with a
 * subtitle and plays two sounds at the player's own coordinates. Packets go out one player at a
 * time through f_8906_, so only that player receives them. A failure for one player is logged and
 * skipped, and the loop carries on.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;

final class TraderSafezoneCelebration {
    private TraderSafezoneCelebration() {}

    static void send(ServerLevel level, AABB area) {
        for (final var player : level.m_6907_()) {
            final var position = player.m_20182_();
            // Players outside the box, or with a null f_8906_, are skipped because there is
            // nothing to send through.
            if (!area.m_82390_(position) || player.f_8906_ == null) continue;
            try {
                // The timing packet comes first: fade-in 10, stay 70, fade-out 25 ticks.
                player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 25));
                // The subtitle is set before the title, because the client shows a subtitle only
                // with a title, and the title packet starts the display.
                player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                        Component.m_237115_("message.b7_settlements.safezone_subtitle")));
                player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                        Component.m_237115_("message.b7_settlements.safezone_title")
                                .m_130940_(ChatFormatting.GOLD)));
                // Both sounds go only to this player at their coordinates, at volumes 0.75 and
                // 0.35 and pitches 1 and 0.9. The level time is passed as the sound seed.
                player.f_8906_.m_9829_(new ClientboundSoundPacket(
                        BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_12496_),
                        SoundSource.MASTER, player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), 0.75F, 1F, level.m_46467_()));
                player.f_8906_.m_9829_(new ClientboundSoundPacket(
                        BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_11736_),
                        SoundSource.MASTER, player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), 0.35F, 0.9F, level.m_46467_()));
            } catch (RuntimeException exception) {
                // Catching per player keeps one failing send from stopping delivery to the others.
                LogUtils.getLogger().warn(
                        "Cannot deliver safezone celebration to {}",
                        player.m_20148_(),
                        exception);
            }
        }
    }
}
