/*
 * Computes the size, scale, screen offset and column widths of the trader and vending windows for
 * a given screen size. Each window has a fixed design size: scale is the factor that stretches or
 * shrinks it, and viewportLeft and viewportTop centre the scaled window. forScreen first tries the
 * proportional trader layout and falls back to a compact layout when that would scale below 0.85.
 * Layout's derived methods place the catalog and detail columns; in compact mode both sit near the
 * left edge and span almost the full width.
 */
package de.quavero.settlements.runtime.client;

/** Screen geometry for the trader and vending UIs. */
final class TraderScreenLayout {
    static final int TRADER_WIDTH = 680;
    static final int TRADER_HEIGHT = 380;
    static final int VENDING_WIDTH = 420;
    static final int VENDING_HEIGHT = 300;
    private static final int VIEWPORT_MARGIN = 4;

    private TraderScreenLayout() {
    }

    static Layout forScreen(int screenWidth, int screenHeight) {
        Layout proportional = create(screenWidth, screenHeight, TRADER_WIDTH, TRADER_HEIGHT);
        // For a 640x360 screen, fit = min(1.1, 563.2/680, 309.6/380) ≈ 0.815, which is below 0.85,
        // so the compact layout is used.
        if (proportional.scale() >= 0.85F) return proportional;

        // The compact box shrinks to the screen minus 4 px margins but not below 260x172, and fit
        // scales it down further if even that does not fit. For 640x360 this gives 632x352, fit 1
        // and offsets 4 and 4.
        int width = Math.min(TRADER_WIDTH, Math.max(260, screenWidth - VIEWPORT_MARGIN * 2));
        int height = Math.min(TRADER_HEIGHT, Math.max(172, screenHeight - VIEWPORT_MARGIN * 2));
        float fit = Math.min(1F, Math.min((float) Math.max(1, screenWidth - VIEWPORT_MARGIN * 2) / width,
                (float) Math.max(1, screenHeight - VIEWPORT_MARGIN * 2) / height));
        int pivotX = Math.max(0, (screenWidth - Math.round(width * fit)) / 2);
        int pivotY = Math.max(0, (screenHeight - Math.round(height * fit)) / 2);
        int listWidth = width - 12 - 4;
        // The body starts at y = 48 and ends 23 px above the bottom, the list is width - 16, the
        // detail is width - 12, and compact and scaled are both true.
        return new Layout(width, height, 48, height - 48 - 23, 0, listWidth, width - 12,
                true, fit, pivotX, pivotY, true);
    }

    static Layout forVendingScreen(int screenWidth, int screenHeight) {
        return create(screenWidth, screenHeight, VENDING_WIDTH, VENDING_HEIGHT);
    }

    private static Layout create(int screenWidth, int screenHeight, int designWidth, int designHeight) {
        // The trader is recognised only by its exact design size; any other size is treated as a
        // vending-style screen.
        boolean trader = designWidth == TRADER_WIDTH && designHeight == TRADER_HEIGHT;
        // The trader box may grow up to 110% within 88% x 86% of the screen;
        // other screens only shrink to fit inside the viewport margin.
        float fit = Math.min(trader ? 1.10F : 1F,
                Math.min((trader ? Math.max(1, screenWidth) * 0.88F
                                : Math.max(1, screenWidth - VIEWPORT_MARGIN * 2)) / designWidth,
                        (trader ? Math.max(1, screenHeight) * 0.86F
                                : Math.max(1, screenHeight - VIEWPORT_MARGIN * 2)) / designHeight));
        // Window sizes are at least 1, and the centring offsets are clamped to 0 when the window
        // is wider or taller than the screen.
        int windowWidth = Math.max(1, Math.round(designWidth * fit));
        int windowHeight = Math.max(1, Math.round(designHeight * fit));
        int pivotX = Math.max(0, (screenWidth - windowWidth) / 2);
        int pivotY = Math.max(0, (screenHeight - windowHeight) / 2);
        // The trader detail column is 232 px. Other screens use a third of the width with a
        // minimum of 148, so a vending width of 420 gives 148, not 140.
        int detailWidth = designHeight == TRADER_HEIGHT ? 232 : Math.max(148, designWidth / 3);
        int bodyY = designHeight == TRADER_HEIGHT ? 74 : 40;
        // Trader gives a body height of 380 - 74 - 23 = 283 and a center width of 680 - 18 - 232 =
        // 430. Vending gives a body height of 237.
        int bodyHeight = designHeight - bodyY - 18 - 5;
        int centerWidth = designWidth - 18 - detailWidth;
        return new Layout(designWidth, designHeight, bodyY, bodyHeight, 0, centerWidth, detailWidth, false, fit,
                pivotX, pivotY, trader ? (Math.abs(fit - 1F) > 0.001F || pivotX != 0 || pivotY != 0) : fit < 0.999F);
    }

    record Layout(int width, int height, int bodyY, int bodyHeight, int sideWidth, int centerWidth,
                  int detailWidth, boolean compact, float scale, int viewportLeft, int viewportTop, boolean scaled) {
        int centerX() {
            return 8;
        }

        int detailX() {
            // For the trader the detail column starts at 680 - 232 - 6 = 442, which leaves a
            // catalog width of 442 - 8 - 6 = 428.
            return compact ? 5 : width - detailWidth - 6;
        }

        int catalogWidth() {
            return compact ? width - 16 : detailX() - centerX() - 6;
        }
    }
}
