/*
 * Looks up a static scaleForWorld(MinecraftServer, long) method by reflection a single time, then
 * uses it to turn a mission's base XP into a quote for the player's server. If the provider class
 * or method is absent, the base value is returned unchanged. If the provider is present but fails,
 * the failure is logged the first time only and rethrown as IllegalStateException.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Optional bridge to the survival mod's world XP scaling; without the provider the base XP is used. */
final class MissionWorldXp {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PROVIDER = "com.ixnovik.survival.xp.WorldXpAwards";
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();

    private MissionWorldXp() {}

    /**
     * The quote is capped at one billion, and a negative result is treated as a provider failure.
     */
    static long quote(long baseXp, ServerPlayer player) {
        try {
            Method method = OptionalSurvival.SCALE;
            if (method == null) return baseXp;
            long amount = (long) method.invoke(null, player.m_284548_().m_7654_(), baseXp);
            if (amount < 0L) throw new IllegalStateException("The world XP provider returned a negative mission quote");
            return Math.min(amount, 1_000_000_000L);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            // For a reflective call, the provider's own exception is unwrapped so both the log and
            // the rethrown exception carry the real cause.
            Throwable cause = ex instanceof InvocationTargetException invoked ? invoked.getCause() : ex;
            if (REPORTED_FAILURE.compareAndSet(false, true)) {
                LOGGER.error("Unable to freeze a mission XP quote from the world XP provider", cause);
            }
            throw new IllegalStateException("World XP quote unavailable", cause);
        }
    }

    /**
     * SCALE is resolved when this holder is first used. A provider that exists but does not match
     * throws from the initializer, and quote catches that as a LinkageError.
     */
    private static final class OptionalSurvival {
        private static final Method SCALE = resolve();

        private static Method resolve() {
            try {
                // Passing false delays the provider's static initialisation until the method is
                // first invoked.
                Method method = Class.forName(PROVIDER, false, MissionWorldXp.class.getClassLoader())
                        .getMethod("scaleForWorld", MinecraftServer.class, long.class);
                if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != long.class) {
                    throw new IllegalStateException("Incompatible world XP provider");
                }
                return method;
            } catch (ClassNotFoundException | NoSuchMethodException absent) {
                return null;
            }
        }
    }
}
