/*
 * Computes paging, row geometry and a buy verdict for a list of vending offers, all as static
 * arithmetic with no shared state. Pages hold eight offers, and each row splits into a details
 * area and a fixed-width buy area on its right.
 */
package de.quavero.settlements.runtime.client;

final class VendingOfferPresentation {
    static final int PAGE_SIZE = 8;

    static final int ROW_TOP = 49;
    static final int ROW_HEIGHT = 24;
    static final int ROW_STEP = 25;
    static final int NAVIGATION_Y = 252;
    static final int ACTION_WIDTH = 104;

    private VendingOfferPresentation() {}

    static int pageCount(int offerCount) {
        // This is ceiling division with a floor of one page, so 17 offers give (17 + 7) / 8 = 3
        // pages, and zero or negative counts still give 1.
        return Math.max(1, (Math.max(0, offerCount) + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    static int clampPage(int page, int offerCount) {
        return Math.max(0, Math.min(page, pageCount(offerCount) - 1));
    }

    static int firstOffer(int page, int offerCount) {
        return clampPage(page, offerCount) * PAGE_SIZE;
    }

    static int endOffer(int page, int offerCount) {
        // The end is exclusive, so page 2 of 17 offers spans indexes 16 to 17, and an empty list
        // gives 0 to 0.
        return Math.min(Math.max(0, offerCount), firstOffer(page, offerCount) + PAGE_SIZE);
    }

    static Row row(int slot, int panelWidth) {
        if (slot < 0 || slot >= PAGE_SIZE || panelWidth < 152) {
            throw new IllegalArgumentException("invalid vending row geometry");
        }
        // For a width of 176, contentWidth is 160, details is x 8 width 54 and buy is x 64 width
        // 104. A step one larger than the row height leaves a one-pixel gap.
        int y = ROW_TOP + slot * ROW_STEP;
        int contentWidth = panelWidth - 16;
        return new Row(
                new Area(8, y, contentWidth - ACTION_WIDTH - 2, ROW_HEIGHT),
                new Area(8 + contentWidth - ACTION_WIDTH, y, ACTION_WIDTH, ROW_HEIGHT));
    }

    static Availability availability(
            boolean available, int visibleStock, int visibleMoney, int price, long stamp, int purchasedStamp) {
        if (!available || price <= 0) {
            return new Availability(Reason.UNAVAILABLE, 0);
        }
        // Checks run in priority order. A positive purchasedStamp maps to (purchasedStamp - 1) / 5
        // rounded down, so 11 to 15 all match stamp 2.
        if (purchasedStamp > 0 && Math.floorDiv(purchasedStamp - 1L, 5L) != stamp) {
            return new Availability(Reason.STOCK_CHANGED, 0);
        }
        if (visibleStock <= 0) {
            return new Availability(Reason.OUT_OF_STOCK, 0);
        }
        // The long arithmetic cannot overflow, and negative money counts as zero, so missing never
        // exceeds price and the int cast holds.
        long missing = Math.max(0L, (long) price - Math.max(0, visibleMoney));
        return missing > 0L
                ? new Availability(Reason.INSUFFICIENT_MONEY, (int) missing)
                : new Availability(Reason.AVAILABLE, 0);
    }

    record Row(Area details, Area buy) {}

    record Area(int x, int y, int width, int height) {
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
        }
    }

    record Availability(Reason reason, int missingMoney) {
        boolean canBuy() {
            return reason == Reason.AVAILABLE;
        }
    }

    enum Reason {
        AVAILABLE,
        UNAVAILABLE,
        STOCK_CHANGED,
        OUT_OF_STOCK,
        INSUFFICIENT_MONEY
    }
}
