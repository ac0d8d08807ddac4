/*
 * Hands a Dixi cabin's level, floor position and facing to a static tryOccupy method of another
 * mod, reached only through a method handle. The first offer looks the method up, and only if
 * MOD_ID is loaded; later calls reuse the handle kept in provider. Any lookup or call failure sets
 * unavailable, after which offers return at once.
 */
package com.ixnovik.cities.leisure.construction;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers a Dixi cabin to the optional zombie mod through a single static
 * method handle, so this mod holds no link-time references to it.
 */
final class DixiOccupant {

    private static final Logger LOG = LoggerFactory.getLogger("b7_cities/dixi");

    static final String MOD_ID = "b7_zombies";
    static final String OWNER = "de.ixvenia.dtczombie.spawning.DixiSleepers";

    private static volatile MethodHandle provider;
    /**
     * Never reset in this class, so once set it keeps offer a no-op for the rest of the run.
     */
    private static volatile boolean unavailable;

    private DixiOccupant() {
    }

    static void offer(ServerLevel level, BlockPos floor, Direction facing) {
        if (unavailable) {
            return;
        }
        MethodHandle handle = provider != null ? provider : resolve();
        if (handle == null) {
            return;
        }
        try {
            // invokeExact needs the boolean return type spelled out at the call site.
            boolean occupied = (boolean) handle.invokeExact(level, floor, facing);
        } catch (Throwable t) {
            // Any Throwable from the call, including one raised inside the provider, turns off
            // every later offer.
            unavailable = true;
            LOG.error("Dixi zombie provider failed; Dixi zombies stay off until restart", t);
        }
    }

    private static MethodHandle resolve() {
        try {
            // Checked before Class.forName, so OWNER is never loaded when the mod is absent.
            if (!ModList.get().isLoaded(MOD_ID)) {
                unavailable = true;
                return null;
            }
            // Loading with initialization runs OWNER's static initializer, and an error there
            // arrives as a LinkageError, which the catch below handles.
            Class<?> owner = Class.forName(OWNER, true, DixiOccupant.class.getClassLoader());
            MethodHandle handle = MethodHandles.publicLookup()
                    .findStatic(owner, "tryOccupy",
                            MethodType.methodType(boolean.class, ServerLevel.class, BlockPos.class, Direction.class));
            provider = handle;
            return handle;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            unavailable = true;
            LOG.warn("Dixi zombie provider not available ({}); Dixi cabins stay empty", e.toString());
            return null;
        }
    }
}
