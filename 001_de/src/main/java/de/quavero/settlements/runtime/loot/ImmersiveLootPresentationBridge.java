/*
 * Passes an opened container menu, the block hit and an array of packed positions to an optional
 * external static method, purely for its side effect. The method is looked up once when the class
 * initializes. If the class or a matching static boolean attach method is absent, or any later
 * call throws, entryPoint is null and attach does nothing.
 */
package de.quavero.settlements.runtime.loot;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Presentation-only extension point of the optional DTC loot API.
 *
 * <p>The method is discovered at class-load time and every error is treated as a best-effort
 * presentation failure that disables the bridge.</p>
 */
final class ImmersiveLootPresentationBridge {
    private static final String API = "com.ixnovik.immersiveloot.api.LootPresentationApi";
    private static volatile Method entryPoint = resolve();

    private ImmersiveLootPresentationBridge() {
    }

    static void attach(ServerPlayer player, AbstractContainerMenu menu, BlockHitResult hit, long[] logicalPositions) {
        Method target = entryPoint;
        if (target == null) return;
        // A null array becomes empty and a non-null one is cloned, so the callee never sees or
        // changes the caller's array.
        long[] positions = logicalPositions == null ? new long[0] : logicalPositions.clone();
        try {
            // The boolean result is not used.
            target.invoke(null, player, menu, hit, positions);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // The error is dropped without logging and the bridge stays off, since resolve never
            // runs again.
            entryPoint = null;
        }
    }

    private static Method resolve() {
        try {
            Class<?> api = Class.forName(API, false, ImmersiveLootPresentationBridge.class.getClassLoader());
            return entryPoint(api);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    static Method entryPoint(Class<?> api) throws NoSuchMethodException {
        Method method = api.getMethod(
                "attach",
                ServerPlayer.class,
                AbstractContainerMenu.class,
                BlockHitResult.class,
                long[].class);
        if (method.getReturnType() != boolean.class || !Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException("Expected public static boolean attach(ServerPlayer, AbstractContainerMenu, BlockHitResult, long[])");
        }
        return method;
    }
}
