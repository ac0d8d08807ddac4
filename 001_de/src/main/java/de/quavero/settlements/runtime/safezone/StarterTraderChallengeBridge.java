/*
 * Forwards a secured starter-trader contact to an optional survival challenge class through
 * reflection, so this module still runs when that class is absent. The nested holder resolves the
 * target method once, when onSecuredContact first reads it. It caches null if the class or method
 * is missing, and every later call is then a no-op.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Optional survival integration without a hard dependency. */
final class StarterTraderChallengeBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set by the first failure, so only one error is logged; later failures are swallowed.
     */
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();

    private StarterTraderChallengeBridge() {
    }

    static void onSecuredContact(ServerPlayer player) {
        try {
            final var complete = OptionalSurvival.COMPLETE;
            // The target is static, so the receiver is null; a null method means the survival
            // class was not found.
            if (complete != null) complete.invoke(null, player);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            if (REPORTED_FAILURE.compareAndSet(false, true)) {
                LOGGER.error("Unable to record the starter trader challenge", e);
            }
        }
    }

    private static final class OptionalSurvival {
        private static final Method COMPLETE = resolve();

        private static Method resolve() {
            try {
                // Passing false defers the target class's static initialisation until the method
                // is first invoked.
                return Class.forName(
                        "com.ixnovik.survival.challenge.StarterTraderChallenge",
                        false,
                        StarterTraderChallengeBridge.class.getClassLoader())
                        .getMethod("onSecuredContact", ServerPlayer.class);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                return null;
            }
        }
    }
}
