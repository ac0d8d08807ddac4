/*
 * Records, through a reflectively found recorder, when a vending machine or shopping cart is
 * revealed in place of a different block in the chunk being materialized. record first filters on
 * the revealed block's table id, the previous state and the current chunk context. Only then does
 * it resolve the recorder, at most once, and invoke it statically with the write level, chunk,
 * position and both states. Any failure during lookup or invocation is swallowed, so callers see
 * no effect when the target class or method cannot be found.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.compat.DecorStandIns;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Optional reflective bridge to the salvage-origin recorder.  The recorder is
 * resolved once; when it is absent or any reflective call fails, recording is
 * silently skipped.
 */
final class DtcV4SalvageOriginBridge {
    /**
     * One of the four accepted ids; the other three are built inline in record.
     */
    private static final String TARGET =
        "doomsday_decoration:" + "vendingmachine";
    /**
     * Set before the lookup is tried, so a failed lookup is never retried and later calls get the
     * cached null.
     */
    private static volatile boolean resolved;
    /**
     * Null both before resolution and after a failed lookup; read and written only inside the
     * synchronized resolve.
     */
    private static Method recorder;

    private DtcV4SalvageOriginBridge() {
    }

    static void record(DtcV4MaterializationSessions.CurrentChunkContext context,
                       BlockPos sourceKey, BlockState previous, BlockState revealed) {
        // Only vending machines and shopping carts that replaced a different block
        // and are actually present in the current chunk are recorded.
        if ((TARGET.equals(DecorStandIns.tableId(revealed))
                || ("doomsday_decoration:" + "vendingmachine_" + "2")
                .equals(DecorStandIns.tableId(revealed))
                || ("doomsday_decoration:" + "vendingmachine_" + "3")
                .equals(DecorStandIns.tableId(revealed))
                || ("doomsday_decoration:" + "shopping" + "_cart")
                .equals(DecorStandIns.tableId(revealed)))
            && !previous.m_60713_(revealed.m_60734_())
            && context.contains(sourceKey)
            && context.currentChunk().m_8055_(sourceKey) == revealed) {
            // Reached only after the cheap filters pass, so most calls never take the lock in
            // resolve.
            Method method = resolve();
            if (method != null) {
                try {
                    // The null receiver requires a static method; an instance method would throw
                    // here and be swallowed. The argument order must match the parameter types
                    // passed to getMethod.
                    method.invoke(null, context.writeLevel(),
                        context.currentChunk(), sourceKey.m_7949_(),
                        previous, revealed);
                } catch (RuntimeException | LinkageError | ReflectiveOperationException
                         ignored) {
                }
            }
        }
    }

    private static synchronized Method resolve() {
        if (resolved) {
            return recorder;
        }
        resolved = true;
        try {
            // Loads the class without running its static initializers; they run on the first
            // invoke instead.
            recorder = Class.forName(
                "com.ixnovik." + "immersiveloot.SalvageOrigins",
                false, DtcV4SalvageOriginBridge.class.getClassLoader())
                .getMethod("recordSurfaceWrite", WorldGenRegion.class,
                    ChunkAccess.class, BlockPos.class, BlockState.class,
                    BlockState.class);
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            recorder = null;
        }
        return recorder;
    }
}
