/*
 * Previews, on the client, how many units a player can afford and what they cost, taking each
 * total from TraderQuoteRules.buy. maximum binary-searches the largest quantity whose total fits
 * the money. canBuy checks a quantity against that maximum and the int range, and quantity parses
 * the text field. Tax is given in permille and accepted only from 0 to 2500; outside that range
 * maximum returns 0 and total returns Long.MAX_VALUE, so nothing is buyable.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.economy.TraderQuoteRules;

/** Client preview math for trader purchases. */
final class TraderPurchaseMath {
    private TraderPurchaseMath() {
    }

    /**
     * Largest quantity whose taxed total fits the available money, capped at 64,
     * the per-trade limit and the available stock.
     */
    static int maximum(int unitPrice, int maxPerTrade, int availableMoney, int available) {
        return maximum(unitPrice, maxPerTrade, availableMoney, available, 0);
    }

    static int maximum(int unitPrice, int maxPerTrade, int availableMoney, int available, int taxPermille) {
        if (taxPermille < 0 || taxPermille > 2500) return 0;
        if (unitPrice <= 0 || maxPerTrade <= 0 || availableMoney <= 0 || available <= 0) return 0;
        // This is the search's upper bound. With stock 100 and a per-trade limit of 10 it is 10,
        // and it never exceeds 64.
        int high = Math.min(64, Math.min(available, maxPerTrade));
        // The payable total grows with the quantity, so a binary search finds the largest affordable one.
        int lower = 0;
        int upper = high;
        while (lower < upper) {
            // The midpoint rounds up so that lower = quantity always moves forward. With lower 3
            // and upper 4 it picks 4, so the loop cannot stall.
            int quantity = lower + (upper - lower + 1) / 2;
            if (total(unitPrice, quantity, taxPermille) <= availableMoney) {
                lower = quantity;
            } else {
                upper = quantity - 1;
            }
        }
        // Because lower starts at 0, the result is 0 when even one unit is unaffordable.
        return lower;
    }

    static boolean inputAllowed(String value) {
        // Accepts at most three ASCII digits, so the empty string passes and the largest value is
        // 999.
        return value.length() <= 3 && value.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    static int quantity(String value) {
        // Empty or rejected text maps to 0, which canBuy refuses. Three digits cannot overflow
        // parseInt.
        return value.isEmpty() || !inputAllowed(value) ? 0 : Integer.parseInt(value);
    }

    static long total(int unitPrice, int quantity) {
        return total(unitPrice, quantity, 0);
    }

    static long total(int unitPrice, int quantity, int taxPermille) {
        if (taxPermille < 0 || taxPermille > 2500) return Long.MAX_VALUE;
        if (unitPrice <= 0 || quantity <= 0) return 0L;
        try {
            return TraderQuoteRules.buy(unitPrice, quantity, taxPermille);
        } catch (IllegalArgumentException badQuantity) {
            return Long.MAX_VALUE;
        }
    }

    static boolean canBuy(int unitPrice, int maxPerTrade, int availableMoney, int available, int quantity) {
        return canBuy(unitPrice, maxPerTrade, availableMoney, available, quantity, 0);
    }

    static boolean canBuy(int unitPrice, int maxPerTrade, int availableMoney, int available,
                          int quantity, int taxPermille) {
        // The quantity must be between 1 and the affordable maximum, and the final check keeps the
        // total within int range.
        if (quantity <= 0 || quantity > maximum(unitPrice, maxPerTrade, availableMoney, available, taxPermille)) {
            return false;
        }
        return total(unitPrice, quantity, taxPermille) <= Integer.MAX_VALUE;
    }
}
