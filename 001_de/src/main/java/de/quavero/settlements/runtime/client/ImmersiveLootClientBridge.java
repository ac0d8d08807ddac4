/*
 * Calls an optional client API of the ImmersiveLoot mod through reflection. The method is looked
 * up once when the class loads, and it is kept only if it is a public static no-argument method
 * returning boolean. When the mod is absent or the call fails, the cached method becomes null and
 * later calls do nothing.
 */
package de.quavero.settlements.runtime.client;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Optional reflective bridge to ImmersiveLoot's client open API. */
final class ImmersiveLootClientBridge {
    private static final String API =
            "com.ixnovik.immersiveloot.client.LootOpenClientApi";
    /**
     * The field is volatile because a failed invocation sets it to null, and that disables the
     * bridge for every thread.
     */
    private static volatile Method entryPoint = resolve();

    private ImmersiveLootClientBridge() {}

    /** Absence or failure disables the bridge without affecting the caller. */
    static void anticipateCurrentTarget() {
        Method method = entryPoint;
        if (method == null) {
            return;
        }
        try {
            method.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // After any failure the bridge turns itself off permanently rather than retrying on
            // every call. The boolean result is ignored.
            entryPoint = null;
        }
    }

    private static Method resolve() {
        try {
            // Passing false loads the class without running its static initialisers at lookup
            // time.
            return entryPoint(Class.forName(API, false,
                    ImmersiveLootClientBridge.class.getClassLoader()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    static Method entryPoint(Class<?> type) throws NoSuchMethodException {
        Method method = type.getMethod("anticipateCurrentTarget");
        // getMethod finds only public methods. The extra checks reject a method with the right
        // name but the wrong shape, and the resulting exception makes resolve return null.
        if (method.getReturnType() != boolean.class
                || !Modifier.isStatic(method.getModifiers())
                || method.getParameterCount() != 0) {
            throw new NoSuchMethodException("Expected public static boolean anticipateCurrentTarget()");
        }
        return method;
    }
}
