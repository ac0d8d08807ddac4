// Stand-in for de.calsator.deko.blink.OpenHandover (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.blink;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Client handover of the opening animation: per block entity the time it was opened and when
 * the animation started closing (nanoseconds, 0 while unset).
 */
public final class OpenHandover {
    private static final Map<BlockEntity, long[]> STATE = Collections.synchronizedMap(new WeakHashMap<>());

    private OpenHandover() {}

    public static void opened(BlockEntity entity) {
        STATE.put(entity, new long[]{System.nanoTime(), 0L});
    }

    public static void closing(BlockEntity entity) {
        long[] state = STATE.get(entity);
        if (state != null) state[1] = System.nanoTime();
    }

    /** Whether an animation of the entity is running (opened and not finished closing). */
    public static boolean animating(BlockEntity entity, long closeNanos) {
        long[] state = STATE.get(entity);
        if (state == null) return false;
        if (state[1] == 0L) return true;
        boolean running = System.nanoTime() - state[1] < closeNanos;
        if (!running) STATE.remove(entity);
        return running;
    }
}
