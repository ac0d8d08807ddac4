package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Optional reflective bridge to the DTC recovery loot-key service. It is
 * resolved once and disabled after the first failure.
 */
final class RecoveryLootKeyBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.survival.recovery.RecoveryLootKeyService";

    private static volatile boolean resolved;
    private static volatile Method entryPoint;

    private RecoveryLootKeyBridge() {}

    /**
     * Returns true only when the service returns Boolean.TRUE. Null or any other result counts as
     * false.
     */
    static boolean tryOpen(ServerPlayer player) {
        // The volatile flag skips locking once resolved, and resolve checks the flag again under
        // its lock.
        if (!resolved) resolve();
        Method method = entryPoint;
        if (method == null) return false;
        try {
            return Boolean.TRUE.equals(method.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Because resolved stays true, the method is never looked up again, so the bridge
            // stays off while this class is loaded.
            entryPoint = null;
            // Disable the bridge; no other interaction is attempted in its place.
            LOGGER.error("DTC recovery E-loot bridge failed and was disabled; no substitute interaction was performed",
                    error);
            return false;
        }
    }

    private static synchronized void resolve() {
        if (resolved) return;
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> service = Class.forName(API, false, RecoveryLootKeyBridge.class.getClassLoader());
            entryPoint = ImmersiveLootKeyBridge.entryPoint(service);
        } catch (ClassNotFoundException absent) {
            // Recovery service not installed; the bridge stays disabled.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            LOGGER.warn("DTC recovery E-loot bridge unavailable", error);
        } finally {
            // Set on every outcome, so lookup is attempted once even when it fails.
            resolved = true;
        }
    }
}
