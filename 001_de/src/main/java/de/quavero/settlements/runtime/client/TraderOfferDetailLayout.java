/*
 * Turns a screen layout into fixed pixel rectangles for the offer detail panel, and clamps a
 * scroll offset for that panel's content. The method of insets a card inside the layout's detail
 * column. It then places a content box, a footer row of minus, quantity, plus and maximum
 * controls, a total line and a buy button, using a tighter arrangement when the layout is compact.
 * maxScroll and scroll do not use of; callers pass in the content and viewport heights.
 */
package de.quavero.settlements.runtime.client;

/** Pure geometry for the trader offer detail panel. */
final class TraderOfferDetailLayout {
    private TraderOfferDetailLayout() {
    }

    static Panel of(TraderScreenLayout.Layout side) {
        // The card is inset 3 px at the top-left and its width and height shrink by 8 and 6, so it
        // also leaves 5 px on the right and 3 px at the bottom.
        Rect card = new Rect(side.detailX() + 3, side.bodyY() + 3, side.detailWidth() - 8, side.bodyHeight() - 6);
        if (side.compact()) {
            // The content height is floored at 9. For example, a card 80 px tall gives footerY - y
            // - 29 = 0, which becomes 9.
            int footerY = card.bottom() - 51;
            Rect content = new Rect(card.x() + 7, card.y() + 24, card.width() - 23, Math.max(9, footerY - card.y() - 29));
            // The quantity field runs from x + 34 to right - 89, leaving 5 px gaps to the 22 px
            // minus button and to the plus button at right - 84.
            Rect quantity = new Rect(card.x() + 34, footerY + 1, card.width() - 123, 19);
            // In compact mode the total line sits 30 px below footerY, and the buy button takes
            // the right half of the card, 25 px above its bottom.
            return new Panel(card, content, footerY, new Rect(card.x() + 7, footerY + 1, 22, 19),
                    quantity,
                    new Rect(card.right() - 84, footerY + 1, 22, 19), new Rect(card.right() - 57, footerY + 1, 50, 19),
                    footerY + 30, new Rect(card.x() + card.width() / 2, card.bottom() - 25, card.width() / 2 - 7, 20));
        }
        // Here the content height is card height - 105, with no floor.
        int footerY = card.bottom() - 73;
        Rect content = new Rect(card.x() + 7, card.y() + 27, card.width() - 23, footerY - card.y() - 32);
        // The controls sit 14 px below the footer line, the total 36 px below it, and the buy
        // button spans the card minus 7 px on each side.
        int quantityY = footerY + 14;
        return new Panel(card, content, footerY, new Rect(card.x() + 7, quantityY, 22, 19),
                new Rect(card.x() + 34, quantityY, card.width() - 123, 19),
                new Rect(card.right() - 84, quantityY, 22, 19), new Rect(card.right() - 57, quantityY, 50, 19),
                footerY + 36, new Rect(card.x() + 7, card.bottom() - 27, card.width() - 14, 20));
    }

    /**
     * The viewport counts as at least 1 px. Content 100 with viewport 40 gives 60, and content
     * shorter than the viewport gives 0.
     */
    static int maxScroll(int contentHeight, int viewportHeight) {
        return Math.max(0, contentHeight - Math.max(1, viewportHeight));
    }

    static int scroll(int current, int delta, int contentHeight, int viewportHeight) {
        // The sum is widened to long so that current + delta cannot overflow before it is clamped
        // into 0..maxScroll.
        long next = (long) current + delta;
        return (int) Math.max(0L, Math.min(maxScroll(contentHeight, viewportHeight), next));
    }

    record Panel(Rect card, Rect content, int footerY, Rect minus, Rect quantity, Rect plus,
                 Rect maximum, int totalY, Rect buy) {
    }

    /**
     * Edges are half-open: with x = 10 and width 22, contains accepts 10 but rejects 32.
     */
    record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }
}
