/*
 * Calls three static methods of an optional loot-quality class through reflection and resolves
 * them lazily on first use. methods() triggers a one-time, double-checked resolve. That resolve
 * looks the class up without initializing it, checks its parameter and return types, and stores
 * the Method handles. Every public call then goes through methods() and returns false or empty
 * when the handles are missing. Any failure during a call disables the bridge for good through
 * disable, which clears the handles and logs once.
 */
package de.quavero.settlements.runtime.api;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.OptionalInt;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Uses DTC Survival's public loot-quality API only when that Survival API is
 * present. This bridge verifies the method signatures at runtime and disables
 * itself with a diagnostic after an incompatible reflective API shape.
 */
public final class SurvivalLootQualityBridge {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.survival.api.LootEquipmentQualityApi";
    /**
     * resolved, disabled and methods are volatile, so callers see the outcome of the synchronized
     * resolve without taking the lock on every call.
     */
    private static volatile boolean resolved;
    private static volatile boolean disabled;
    private static volatile Methods methods;

    private SurvivalLootQualityBridge() {
    }

    /**
     * Returns whether either DTC Survival is absent or its loot-quality API is
     * compatible.
     */
    public static boolean integrationReady() {
        // False when the mod is loaded but its API class is missing, because methods() then
        // returns null.
        return !ModList.get().isLoaded("b7_survival") || methods() != null;
    }

    public static boolean supports(ItemStack stack) {
        Methods loadedMethods = methods();
        if (loadedMethods == null) {
            return false;
        }
        try {
            // Only a Boolean TRUE counts; null or any other result reads as false.
            return Boolean.TRUE.equals(loadedMethods.supports().invoke(null, stack));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return false;
        }
    }

    public static boolean apply(ItemStack stack, int quality) {
        // The 1..6 range is checked before resolution, so bad input throws even while the bridge
        // is disabled.
        if (quality < 1 || quality > 6) {
            throw new IllegalArgumentException("loot quality must be between 1 and 6");
        }
        Methods loadedMethods = methods();
        if (loadedMethods == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(loadedMethods.apply().invoke(null, stack, quality));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return false;
        }
    }

    /**
     * Reads the quality reported by Survival. A non-numeric or out-of-range
     * result disables the bridge.
     */
    public static OptionalInt read(ItemStack stack) {
        Methods loadedMethods = methods();
        if (loadedMethods == null) {
            return OptionalInt.empty();
        }
        try {
            Object result = loadedMethods.read().invoke(null, stack);
            if (!(result instanceof Number number)) {
                disable(new IllegalStateException("readLootQuality did not return a number"));
                return OptionalInt.empty();
            }
            int quality = number.intValue();
            // read accepts 0..6, one value wider than apply's 1..6; anything outside that range
            // disables the bridge for all later calls.
            if (quality < 0 || quality > 6) {
                disable(new IllegalStateException("readLootQuality returned " + quality));
                return OptionalInt.empty();
            }
            return OptionalInt.of(quality);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return OptionalInt.empty();
        }
    }

    private static Methods methods() {
        if (!resolved) {
            resolve();
        }
        // disabled is tested after resolve, so once a call has failed, no handles are returned
        // even if methods were somehow still set.
        return disabled ? null : methods;
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        // The second check inside the lock keeps two threads racing on first use from both
        // resolving and logging.
        synchronized (SurvivalLootQualityBridge.class) {
            if (resolved) {
                return;
            }
            try {
                // Passing false as the initialize argument loads the class without running its
                // static initializers.
                Class<?> api = Class.forName(API, false, SurvivalLootQualityBridge.class.getClassLoader());
                Method supports = api.getMethod("supportsLootQuality", ItemStack.class);
                Method apply = api.getMethod("applyLootQuality", ItemStack.class, int.class);
                Method read = api.getMethod("readLootQuality", ItemStack.class);
                // getMethod already matched the parameter types; the return types are checked
                // here, and a mismatch goes to the incompatible-API handler below.
                if (supports.getReturnType() != boolean.class
                        || apply.getReturnType() != boolean.class
                        || read.getReturnType() != int.class) {
                    throw new NoSuchMethodException("unexpected DTC Survival loot-quality return type");
                }
                methods = new Methods(supports, apply, read);
                LOGGER.info("Connected DTC Settlements to DTC Survival loot equipment quality");
            } catch (ClassNotFoundException absent) {
                LOGGER.info("DTC Survival loot-quality API is absent; Core equipment tiers remain active");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                disabled = true;
                LOGGER.error("Incompatible DTC Survival loot-quality API; integration disabled", error);
            } finally {
                // methods is written before resolved is set, so a thread that sees resolved as
                // true also sees the handles. Resolution runs at most once, whatever its outcome.
                resolved = true;
            }
        }
    }

    /**
     * Synchronized and guarded, so concurrent call failures log a single error.
     */
    private static synchronized void disable(Throwable error) {
        if (!disabled) {
            disabled = true;
            methods = null;
            LOGGER.error("DTC Survival loot-quality bridge failed and was disabled", error);
        }
    }

    private record Methods(Method supports, Method apply, Method read) {
    }
}
