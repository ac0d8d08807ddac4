/*
 * Decides on the client whether a trader buy or sell may go ahead and reports the first failing
 * check. Result's amount carries the quantity limit for INVALID_QUANTITY, the count on hand for
 * STOCK and the shortfall for MONEY, and 0 otherwise.
 */
package de.quavero.settlements.runtime.client;

final class TraderActionAvailability {
    private TraderActionAvailability() {
    }

    enum Reason {
        AVAILABLE,
        SELECT_ITEM,
        INVALID_QUANTITY,
        UNAVAILABLE,
        STOCK,
        MONEY
    }

    record Result(Reason reason, int amount) {
        boolean allowed() {
            return reason == Reason.AVAILABLE;
        }
    }

    /**
     * Same as the full overload with a 0 percent price adjustment.
     */
    static Result buy(
            boolean offerPresent,
            int unitPrice,
            int shopQuantity,
            int playerMoney,
            int maximumQuantity,
            int quantity
    ) {
        return buy(
                offerPresent,
                unitPrice,
                shopQuantity,
                playerMoney,
                maximumQuantity,
                quantity,
                0
        );
    }

    static Result buy(
            boolean offerPresent,
            int unitPrice,
            int shopQuantity,
            int playerMoney,
            int maximumQuantity,
            int quantity,
            int priceAdjustmentPercent
    ) {
        // Adjustments outside 0–2500 percent make the action unavailable before any other check.
        if (priceAdjustmentPercent < 0
                || priceAdjustmentPercent > 2500) {
            return new Result(Reason.UNAVAILABLE, 0);
        }
        if (!offerPresent) {
            return new Result(Reason.SELECT_ITEM, 0);
        }
        if (unitPrice <= 0) {
            return new Result(Reason.UNAVAILABLE, 0);
        }
        // Checking the total against Integer.MAX_VALUE here keeps the later missing value, which
        // is at most the total, within range for the int cast.
        if (quantity <= 0 || quantity > maximumQuantity || TraderPurchaseMath.total(
                unitPrice, quantity, priceAdjustmentPercent) > Integer.MAX_VALUE) {
            return new Result(Reason.INVALID_QUANTITY, maximumQuantity);
        }
        if (shopQuantity < quantity) {
            return new Result(Reason.STOCK, Math.max(0, shopQuantity));
        }
        long total = TraderPurchaseMath.total(unitPrice, quantity, priceAdjustmentPercent);
        // Negative money counts as zero; a total of 150 with 100 money gives MONEY with 50
        // missing.
        long missing = total - Math.max(0, playerMoney);
        if (missing > 0L) {
            return new Result(Reason.MONEY, (int) missing);
        }
        return new Result(Reason.AVAILABLE, 0);
    }

    /**
     * Unlike buy, sell checks the player's stock before the unit price and takes no price
     * adjustment.
     */
    static Result sell(boolean offerPresent, int unitPrice, int playerQuantity, int quantity, int maximumQuantity) {
        if (!offerPresent) {
            return new Result(Reason.SELECT_ITEM, 0);
        }
        if (quantity <= 0 || quantity > maximumQuantity) {
            return new Result(Reason.INVALID_QUANTITY, maximumQuantity);
        }
        if (playerQuantity < quantity) {
            return new Result(Reason.STOCK, Math.max(0, playerQuantity));
        }
        if (unitPrice <= 0) {
            return new Result(Reason.UNAVAILABLE, 0);
        }
        return new Result(Reason.AVAILABLE, 0);
    }
}
