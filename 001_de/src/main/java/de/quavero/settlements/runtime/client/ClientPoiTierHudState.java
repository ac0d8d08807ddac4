/*
 * Holds and draws a short, timed HUD strip of skull icons for a POI tier received from the server.
 * handle records the tier and a wall-clock start time, and render draws only while fewer than 4000
 * ms have elapsed. The strip fades in over 150 ms, holds until 3400 ms, then fades out. The two
 * volatile fields are the only shared state, and reset clears them to the not-started sentinel.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port201.IPayloadContext;
import de.ixvenia.dtccore.client.ui.DtcUiPalette;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Purely visual, time-bounded client-side POI tier cue. */
public final class ClientPoiTierHudState {
    static final long FADE_IN_MILLIS = 150L;
    static final long HOLD_END_MILLIS = 3_400L;
    static final long TOTAL_MILLIS = 4_000L;
    static final int MAX_RED_SKULLS = 5;
    static final int RED = 0xFFE03C3C;
    static final int ORANGE = 0xFFFF8C1A;
    static final int SHADOW = 0xFF120404;
    /**
     * The plate fill is a dark colour with alpha 192, and withAlpha later replaces that alpha
     * entirely with the fade value.
     */
    static final int PLATE = DtcUiPalette.withAlpha(0xFF0D0C0B, 192);
    static final int PLATE_BORDER = 0xFF6C675C;
    static final int SCALE = 3;
    static final int ICON = 8 * SCALE;
    static final int SPACING = 6;
    static final int PLATE_PADDING = 4;
    static final int PLATE_Y = 58;
    /**
     * The plate height is the 24-pixel icon plus 4 pixels of padding above and below, which gives
     * 32.
     */
    static final int PLATE_HEIGHT = ICON + PLATE_PADDING * 2;

    private static volatile int tier;
    /**
     * Long.MIN_VALUE marks that no cue has started, and elapsedMillis maps it to Long.MAX_VALUE so
     * every visibility check fails.
     */
    private static volatile long startedAtMillis = Long.MIN_VALUE;

    private ClientPoiTierHudState() {}

    /** Starts the cue for the received tier at the current client time. */
    public static void handle(PoiTierHudPayload payload, IPayloadContext context) {
        tier = payload.tier();
        startedAtMillis = System.currentTimeMillis();
    }

    public static void reset() {
        tier = 0;
        startedAtMillis = Long.MIN_VALUE;
    }

    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        long elapsedMillis = elapsedMillis();
        // Valid tiers are 1 to 6. An out-of-range tier, a clock that moved backwards, or an
        // expired cue draws nothing, which also keeps skullCount from throwing.
        if (tier < 1 || tier > MAX_RED_SKULLS + 1
                || elapsedMillis < 0L || elapsedMillis >= TOTAL_MILLIS) {
            return;
        }
        float alpha = alpha(elapsedMillis);
        int skulls = skullCount(tier);
        int iconWidth = stripWidth(skulls);
        int plateWidth = iconWidth + PLATE_PADDING * 2;
        // The strip is centred on the screen width and the plate extends PLATE_PADDING to each
        // side. Example: tier 3 gives a strip width of 84, a plate width of 92, and a one-pixel
        // border drawn around it first.
        int plateLeft = (graphics.m_280182_() - iconWidth) / 2 - PLATE_PADDING;
        graphics.m_280509_(plateLeft - 1, PLATE_Y - 1, plateLeft + plateWidth + 1,
                PLATE_Y + PLATE_HEIGHT + 1, withAlpha(PLATE_BORDER, alpha));
        graphics.m_280509_(plateLeft, PLATE_Y, plateLeft + plateWidth, PLATE_Y + PLATE_HEIGHT,
                withAlpha(PLATE, alpha));
        int left = plateLeft + PLATE_PADDING;
        int top = PLATE_Y + (PLATE_HEIGHT - ICON) / 2;
        for (int i = 0; i < skulls; i++) {
            int x = left + i * (ICON + SPACING);
            // A shadow copy is drawn one pixel down and to the right before the coloured skull, so
            // it appears underneath.
            DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.SKULL, x + 1, top + 1, SCALE,
                    withAlpha(SHADOW, alpha));
            DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.SKULL, x, top, SCALE,
                    withAlpha(skullColor(i), alpha));
        }
    }

    static int stripWidth(int skulls) {
        // This is n icons plus n-1 gaps. For example, 3 skulls give 3*24 + 2*6 = 84 pixels.
        return skulls * ICON + (skulls - 1) * SPACING;
    }

    static boolean visible() {
        long elapsedMillis = elapsedMillis();
        return tier >= 1 && tier <= MAX_RED_SKULLS + 1
                && elapsedMillis >= 0L && elapsedMillis < TOTAL_MILLIS;
    }

    /** Extra vertical offset for the Jade overlay while the strip is visible. */
    static int jadeExtraOffset() {
        // Other overlays can use this offset to shift down 40 pixels so they do not collide with
        // the strip while it shows.
        return visible() ? 40 : 0;
    }

    /** Fade in/out bracket a stable hold rather than the whole interval. */
    static float alpha(long elapsedMillis) {
        if (elapsedMillis <= 0L) {
            return 0f;
        }
        if (elapsedMillis < FADE_IN_MILLIS) {
            return elapsedMillis / (float) FADE_IN_MILLIS;
        }
        if (elapsedMillis <= HOLD_END_MILLIS) {
            return 1f;
        }
        if (elapsedMillis >= TOTAL_MILLIS) {
            return 0f;
        }
        // This is a linear fade-out over the last 600 ms. For example, at 3700 ms the result is
        // (4000-3700)/600 = 0.5, which becomes alpha 128 in withAlpha.
        return (TOTAL_MILLIS - elapsedMillis) / (float) (TOTAL_MILLIS - HOLD_END_MILLIS);
    }

    static int skullCount(int tier) {
        if (tier < 1 || tier > MAX_RED_SKULLS + 1) {
            throw new IllegalArgumentException("tier");
        }
        return tier;
    }

    static int skullColor(int index) {
        if (index < 0 || index >= MAX_RED_SKULLS + 1) {
            throw new IllegalArgumentException("skull index");
        }
        // The first five skulls are red and a sixth skull, present only at tier 6, is orange.
        return index < MAX_RED_SKULLS ? RED : ORANGE;
    }

    private static long elapsedMillis() {
        return startedAtMillis == Long.MIN_VALUE ? Long.MAX_VALUE
                : System.currentTimeMillis() - startedAtMillis;
    }

    private static int withAlpha(int rgb, float alpha) {
        // Alpha is rounded and clamped to 0..255 and then replaces the colour's top byte. Masking
        // with 0xFFFFFF discards any alpha the input already had.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return a << 24 | rgb & 0xFFFFFF;
    }
}
