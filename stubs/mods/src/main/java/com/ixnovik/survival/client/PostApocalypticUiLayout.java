// Stand-in for com.ixnovik.survival.client.PostApocalypticUiLayout (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Layout of the survival pause menu: which action buttons it shows and how they are arranged in
 * rows of the screen width.
 */
public final class PostApocalypticUiLayout {
    public static final int BUTTON_WIDTH = 98;
    public static final int BUTTON_HEIGHT = 20;
    public static final int GAP = 4;

    /** Buttons arranged: per-row counts and the left edge of the first column. */
    public record ActionMenuComposition(int columns, int rows, int left, int top, List<?> buttons) {
        public ActionMenuComposition {
            buttons = List.copyOf(buttons);
        }
    }

    private PostApocalypticUiLayout() {}

    /** The buttons of the slots to show; mod buttons only where {@code showMods} accepts them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<?> buttons(List<?> slots, Predicate<?> showMods) {
        List<Object> result = new ArrayList<>();
        if (slots == null) return result;
        Predicate<Object> filter = showMods == null ? value -> true : (Predicate) showMods;
        for (Object slot : slots) {
            if (slot != null && filter.test(slot)) result.add(slot);
        }
        return result;
    }

    /** Arranges the buttons in as many columns of the width as fit (one to three), centred. */
    public static ActionMenuComposition pauseComposition(int width, int height, List<?> buttons) {
        int count = buttons == null ? 0 : buttons.size();
        int columns = Math.max(1, Math.min(3, (width - GAP) / (BUTTON_WIDTH + GAP)));
        columns = Math.max(1, Math.min(columns, Math.max(1, count)));
        int rows = (count + columns - 1) / columns;
        int totalWidth = columns * BUTTON_WIDTH + (columns - 1) * GAP;
        int totalHeight = rows * BUTTON_HEIGHT + Math.max(0, rows - 1) * GAP;
        return new ActionMenuComposition(columns, rows, (width - totalWidth) / 2, (height - totalHeight) / 2,
                buttons == null ? List.of() : buttons);
    }
}
