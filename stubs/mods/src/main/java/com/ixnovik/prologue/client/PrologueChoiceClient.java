// Stand-in for com.ixnovik.prologue.client.PrologueChoiceClient (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.prologue.client;

import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * The prologue choice on the world loading screen: two fields (play the prologue, left; skip
 * it, right) below a progress bar. The pick is kept in {@code selectedStart} until the world is
 * entered (null while nothing is picked).
 */
public final class PrologueChoiceClient {
    public static final int BAR_HEIGHT = 6;
    public static final int FIELD_HEIGHT = 20;

    private static Boolean selectedStart;
    private static float progress;

    private PrologueChoiceClient() {}

    public static boolean choiceMade() {
        return selectedStart != null;
    }

    public static Boolean selectedStart() {
        return selectedStart;
    }

    public static void setProgress(float value) {
        progress = Math.max(0.0f, Math.min(1.0f, value));
    }

    /** Draws the progress bar and the two choice fields, the picked one highlighted. */
    public static void renderLoading(ScreenEvent.Render.Post event) {
        int width = event.getScreen().f_96543_;
        int height = event.getScreen().f_96544_;
        int top = height - 60;
        int left = width / 2 - 100;
        event.getGuiGraphics().m_280509_(left, top, left + 200, top + BAR_HEIGHT, 0xFF2A2520);
        event.getGuiGraphics().m_280509_(left, top, left + Math.round(200 * progress), top + BAR_HEIGHT, 0xFFC8792E);
        int fieldTop = top + BAR_HEIGHT + 6;
        event.getGuiGraphics().m_280509_(left, fieldTop, left + 98, fieldTop + FIELD_HEIGHT,
                Boolean.TRUE.equals(selectedStart) ? 0xFFC8792E : 0xFF3A342C);
        event.getGuiGraphics().m_280509_(left + 102, fieldTop, left + 200, fieldTop + FIELD_HEIGHT,
                Boolean.FALSE.equals(selectedStart) ? 0xFFC8792E : 0xFF3A342C);
    }

    /** A left click on a choice field picks it. */
    public static void clickLoading(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != 0) return;
        int width = event.getScreen().f_96543_;
        int height = event.getScreen().f_96544_;
        int left = width / 2 - 100;
        int fieldTop = height - 60 + BAR_HEIGHT + 6;
        double x = event.getMouseX();
        double y = event.getMouseY();
        if (y < fieldTop || y >= fieldTop + FIELD_HEIGHT) return;
        if (x >= left && x < left + 98) selectedStart = Boolean.TRUE;
        else if (x >= left + 102 && x < left + 200) selectedStart = Boolean.FALSE;
    }

    /** Forgets the pick (the world was entered or left). */
    public static void reset() {
        selectedStart = null;
        progress = 0.0f;
    }
}
