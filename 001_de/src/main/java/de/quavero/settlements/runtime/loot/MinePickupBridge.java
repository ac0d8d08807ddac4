package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Optional reflective bridge to the survival mod's mine-pickup E-key handler.
 * Resolution is cached and a runtime failure disables only this bridge.
 */
final class MinePickupBridge {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API =
            "com.ixnovik.survival.compat.mines.MinePickupService";

    private static volatile boolean resolved;
    private static volatile Method entryPoint;

    private MinePickupBridge() {
    }

    static boolean tryOpen(ServerPlayer player) {
        // Resolution happens at most once. After that every call reads the cached entryPoint.
        if (!resolved) {
            resolve();
        }
        Method dispatch = entryPoint;
        // No handler is available, so false lets the caller continue with its own interaction.
        if (dispatch == null) {
            return false;
        }
        try {
            // A null or non-Boolean return counts as not handled.
            return Boolean.TRUE.equals(dispatch.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Clearing the method while resolved stays true disables the bridge for the rest of
            // the run, with no retry.
            entryPoint = null;
            LOGGER.error(
                    "DTC mine-pickup E-key bridge failed and was disabled; "
                            + "no substitute interaction was performed",
                    failure
            );
            // Report the key as handled so no other interaction runs after the failure.
            return true;
        }
    }

    /**
     * The double check under synchronized keeps concurrent first calls from resolving twice.
     */
    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        try {
            // initialize=false looks the class up without running its static initializers.
            Class<?> dispatch = Class.forName(
                    API,
                    false,
                    MinePickupBridge.class.getClassLoader()
            );
            entryPoint = ImmersiveLootKeyBridge.entryPoint(dispatch);
        } catch (ClassNotFoundException absent) {
            // This optional integration was not installed.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LOGGER.warn("DTC mine-pickup E-key bridge unavailable", failure);
        } finally {
            // Set even on failure, so a missing or broken integration is not looked up again. It
            // is written after entryPoint, so a thread that sees resolved also sees the method.
            resolved = true;
        }
    }
}
