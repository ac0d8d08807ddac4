/*
 * Forwards a player interaction to an optional external static method found by class name and
 * reports whether it handled it. The lookup runs lazily on the first tryOpen, guarded by the
 * resolved flag and the synchronized resolve, and caches the Method in entryPoint. An absent class
 * leaves the cache null, so every call returns false.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Calls the optional DTC loot key API by reflection. Absence is valid and leaves the interaction unmodified. */
final class ImmersiveLootKeyBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.immersiveloot.LootKeyInteractionService";

    /**
     * Set in resolve's finally block, so the lookup is attempted at most once per class load, even
     * when it fails.
     */
    private static volatile boolean resolved;
    private static volatile Method entryPoint;

    private ImmersiveLootKeyBridge() {
    }

    static boolean tryOpen(ServerPlayer player) {
        if (!resolved) resolve();
        Method target = entryPoint;
        if (target == null) return false;
        try {
            return Boolean.TRUE.equals(target.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Because resolved stays true, clearing the cache disables the bridge for the rest of
            // the run without another lookup.
            entryPoint = null;
            LOGGER.error("DTC E-loot bridge failed and was disabled; no substitute interaction was performed", failure);
            return false;
        }
    }

    private static synchronized void resolve() {
        // Checked again under the lock so that concurrent first callers resolve only once.
        if (resolved) return;
        try {
            Class<?> target = Class.forName(API, false, ImmersiveLootKeyBridge.class.getClassLoader());
            entryPoint = entryPoint(target);
        } catch (ClassNotFoundException absent) {
            // DTC is optional; this is the expected unmodified standalone path.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LOGGER.warn("DTC E-loot bridge unavailable; no substitute interaction was performed", failure);
        } finally {
            resolved = true;
        }
    }

    static Method entryPoint(Class<?> target) throws NoSuchMethodException {
        Method method = target.getMethod("tryOpen", ServerPlayer.class);
        // Rejecting a non-static or non-boolean method here keeps invoke(null, player) from
        // failing on every later call.
        if (method.getReturnType() != boolean.class || !Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException("Expected public static boolean tryOpen(ServerPlayer)");
        }
        return method;
    }
}
