/*
 * Withholds vanilla use of a hatch that belongs to a locked trader site and answers the click with
 * a reply packet naming the trader, plus a knock sound. onRightClickBlock delegates to
 * denyPlayerUse, which looks up the site, filters out unfit players, throttles per player and then
 * calls reply. Three static maps hold the throttle state: last reply per player (weak keys), last
 * knock per server and site, and last logged failure per server. clear drops a server's entries. A
 * failed lookup or reply keeps the hatch denied.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.calsator.world.port201.PacketDistributor;
import de.calsator.world.port201.PortReach;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;

/** Server-authoritative access gate and per-trader feedback for a locked hatch. */
public final class TraderHatchInteractionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Weak keys let player objects that are no longer referenced elsewhere drop out without
     * explicit removal.
     */
    private static final Map<ServerPlayer, Long> LAST_REPLY = new WeakHashMap<>();
    /**
     * Keyed by server identity, then by site key, so the knock throttle applies per site whichever
     * player knocks.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> LAST_KNOCK = new IdentityHashMap<>();
    private static final Map<MinecraftServer, Long> LAST_FAILURE = new IdentityHashMap<>();
    /**
     * Cooldown shared by the per-player reply throttle and the per-site knock throttle, compared
     * against the level time value used as now.
     */
    private static final int COOLDOWN = 60;

    private TraderHatchInteractionService() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only interactions claimed by a locked site are altered; all others pass through
        // untouched.
        if (!denyPlayerUse(player, event.getPos())) return;

        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        // Cancellation result is set only if no earlier handler cancelled, so an existing
        // cancellation result is kept.
        if (!event.isCanceled()) {
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
        }
    }

    /** @return true when a locked hatch owns the interaction and vanilla use must be withheld. */
    public static boolean denyPlayerUse(ServerPlayer player, BlockPos pos) {
        final var level = player.m_284548_();
        final UUID key;
        try {
            key = TraderSafezoneHatchAccess.lockedSite(level, pos).orElse(null);
        } catch (RuntimeException | LinkageError exception) {
            logFailure(player, exception);
            return true;
        }
        // No locked site at this position, so vanilla use goes ahead.
        if (key == null) return false;
        // Players failing any of these state or reach checks, or with a null f_8906_, are still
        // denied but get no reply.
        if (player.m_213877_() || !player.m_6084_() || player.m_5833_()
                || player.f_8906_ == null
                || !PortReach.canInteractWithBlock(player, pos, 0.25D)) return true;
        // Within the cooldown the click is denied silently. With the last reply at 100, a click at
        // 130 gets nothing and one at 160 is answered.
        if (!canNotify(level, player)) return true;

        try {
            reply(player, pos, key, level.m_46467_());
        } catch (RuntimeException | LinkageError exception) {
            logFailure(player, exception);
            // The site is still locked; losing optional feedback must not open the vanilla hatch.
        }
        return true;
    }

    private static void reply(ServerPlayer player, BlockPos pos, UUID key,
            long now) {
        B7Haendler.luke(player);
        final ServerLevel level = player.m_284548_();
        final Entity trader = level.m_8791_(TraderIdentity.entityUuid(key));
        // The entity's own name is used only when it was found and matches the expected trader
        // identity; otherwise a generic translated name is sent.
        final Component name = trader != null && TraderIdentity.isExpected(
                trader.m_20148_(), trader.m_19880_()) ? trader.m_5446_()
                : Component.m_237115_("entity.b7_settlements.trader");
        PacketDistributor.sendToPlayer(player, new TraderHatchReplyPayload(
                level.m_46472_().m_135782_(), pos, name));

        final var throttle = LAST_KNOCK.computeIfAbsent(level.m_7654_(), ignored -> new HashMap<>());
        // The reply above goes out on every call, but the knock sound plays at most once per
        // cooldown per site.
        if (elapsed(throttle.get(key), now, COOLDOWN)) {
            throttle.put(key, now);
            level.m_5594_(null, pos.m_7495_(), SoundEvents.f_12600_,
                    SoundSource.BLOCKS, 0.35F, 0.65F);
        }
    }

    private static boolean canNotify(ServerLevel level, ServerPlayer player) {
        final long now = level.m_46467_();
        // The time is recorded only on success, so repeated clicks during the cooldown don't
        // extend it.
        if (!elapsed(LAST_REPLY.get(player), now, COOLDOWN)) return false;
        LAST_REPLY.put(player, now);
        return true;
    }

    private static void logFailure(ServerPlayer player, Throwable exception) {
        final ServerLevel level = player.m_284548_();
        final long now = level.m_46467_();
        // Errors are logged at most once per 1200 time units per server, so a persistent fault
        // doesn't flood the log.
        if (elapsed(LAST_FAILURE.get(level.m_7654_()), now, 1_200)) {
            LAST_FAILURE.put(level.m_7654_(), now);
            LOGGER.error("Hatch lookup or reply failed; interaction remains denied", exception);
        }
    }

    static boolean elapsed(Long last, long now, int cooldown) {
        // Null means never recorded, and now < last treats time that went backwards as expired.
        // With cooldown 60 and last 100: now 159 gives false, 160 gives true, 50 gives true.
        return last == null || now < last || now - last >= cooldown;
    }

    public static void clear(MinecraftServer server) {
        // Removes each tracked player whose level belongs to this server; the other two maps are
        // keyed by server directly.
        LAST_REPLY.keySet().removeIf(player -> player.m_9236_().m_7654_() == server);
        LAST_KNOCK.remove(server);
        LAST_FAILURE.remove(server);
    }
}
