// Stand-in for de.ixvenia.dtccore.api.InteractionIntentContext (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Marks block-use events raised by a keyboard interaction (the use key without the mouse), so
 * listeners can tell them from mouse clicks. An event is marked only while the call that raises
 * it runs, on that thread.
 */
public final class InteractionIntentContext {
    public enum Mode { KEYBOARD_BLOCK_ONLY, KEYBOARD_BLOCK_ONLY_EMPTY_HANDS }

    private static final ThreadLocal<Map<PlayerInteractEvent.RightClickBlock, Mode>> ACTIVE =
            ThreadLocal.withInitial(() -> Collections.synchronizedMap(new IdentityHashMap<>()));

    private InteractionIntentContext() {}

    public static boolean isKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event) {
        return event != null && ACTIVE.get().containsKey(event);
    }

    public static boolean isEmptyHands(PlayerInteractEvent.RightClickBlock event) {
        return event != null && ACTIVE.get().get(event) == Mode.KEYBOARD_BLOCK_ONLY_EMPTY_HANDS;
    }

    public static <T> T callKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event, Supplier<T> action) {
        return call(event, Mode.KEYBOARD_BLOCK_ONLY, action);
    }

    public static <T> T callKeyboardBlockOnlyWithEmptyHands(PlayerInteractEvent.RightClickBlock event, Supplier<T> action) {
        return call(event, Mode.KEYBOARD_BLOCK_ONLY_EMPTY_HANDS, action);
    }

    private static <T> T call(PlayerInteractEvent.RightClickBlock event, Mode mode, Supplier<T> action) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(action, "action");
        Map<PlayerInteractEvent.RightClickBlock, Mode> active = ACTIVE.get();
        Mode previous = active.put(event, mode);
        try {
            return action.get();
        } finally {
            if (previous == null) active.remove(event);
            else active.put(event, previous);
        }
    }
}
