/*
 * Looks up a static suspend(ServerLevel, BlockPos, BlockPos) on an optional class once, when this
 * class initializes. It then calls that method with a BlockBox's corners to obtain a callback. If
 * the class is absent, suspend returns a callback that does nothing.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Reflectively links the optional ImmersiveLoot furniture reset hook. */
final class MissionFurnitureResetBridge {
    private static final Method SUSPEND = resolve();

    private MissionFurnitureResetBridge() {}

    private static Method resolve() {
        try {
            Class<?> type = Class.forName("com.ixnovik.immersiveloot.MissionFurnitureReset",
                    false, MissionFurnitureResetBridge.class.getClassLoader());
            return type.getMethod("suspend", ServerLevel.class, BlockPos.class, BlockPos.class);
        } catch (ClassNotFoundException absentOptionalAddon) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not link mission furniture reset", e);
        }
    }

    static Consumer<Boolean> suspend(ServerLevel level, BlockBox box) {
        if (SUSPEND == null) return restored -> {};
        try {
            // The method is static, so it is invoked on null. The inclusive min and max corners
            // become two BlockPos values, and the returned object is cast unchecked to
            // Consumer<Boolean>.
            return (Consumer<Boolean>) SUSPEND.invoke(null, level,
                    new BlockPos(box.minX(), box.minY(), box.minZ()),
                    new BlockPos(box.maxX(), box.maxY(), box.maxZ()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not suspend addon furniture inventories before mission reset", e);
        }
    }
}
