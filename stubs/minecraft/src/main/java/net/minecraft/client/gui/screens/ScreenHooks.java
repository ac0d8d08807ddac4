// Part of the client stand-in (no counterpart in the game): where the loader's stand-in hears screens open and finish
// their layout (its screen events), without this module knowing the loader.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

public interface ScreenHooks {
    /** The screen to open in place of next (next itself to keep it, null to close). */
    default Screen opening(Screen current, Screen next) {
        return next;
    }

    default void closing(Screen screen) {
    }

    /** Before a screen lays out its widgets. */
    default void initPre(Screen screen) {
    }

    /** After a screen laid out its widgets. */
    default void initPost(Screen screen) {
    }

    List<ScreenHooks> ALL = new ArrayList<>();

    static void register(ScreenHooks hooks) {
        ALL.add(hooks);
    }
}
