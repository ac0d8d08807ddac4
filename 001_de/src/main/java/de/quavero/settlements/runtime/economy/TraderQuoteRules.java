/*
 * Prices trader trades in whole money units using basis points (10 000 = 100%), with BigInteger
 * arithmetic that money() range-checks back into an int. Terms validates one trader's pricing,
 * which is either a legacy per-unit sell rate or an explicit package price, and terms() builds it
 * from a decimal sell multiplier. buy rounds up, sell rounds down after durability and bonus
 * scaling, and vendingUnitPrice combines the two.
 */
package de.quavero.settlements.runtime.economy;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class TraderQuoteRules {
    public static final int BASIS_POINTS = 10_000;
    public static final int MAX_BUY_DISCOUNT_BPS = 2_500;
    public static final int MAX_SELL_BONUS_BPS = 2_500;
    public static final int CURRENT_BUY_DISCOUNT_BPS = 0;
    public static final int CURRENT_SELL_BONUS_BPS = 0;
    public static final int MAX_PHYSICAL_QUANTITY = 64;
    /**
     * Package price sentinel: selling then pays per unit at legacySellBasisPoints of the buy
     * price, and it is only accepted with package size 1.
     */
    public static final int LEGACY_PACKAGE_PRICE = -1;
    private static final BigInteger BP = BigInteger.valueOf(BASIS_POINTS);
    private static final BigInteger MAX_MONEY = BigInteger.valueOf(Integer.MAX_VALUE);

    private TraderQuoteRules() {
    }

    public record Terms(int buyUnitPrice, int legacySellBasisPoints, int salePackageSize, int salePackagePrice) {
        public Terms {
            // The legacy rate is capped at 2 000 bps (20%), the same ceiling that sellBasisPoints
            // enforces.
            if (buyUnitPrice <= 0 || legacySellBasisPoints < 0 || legacySellBasisPoints > 2_000
                    || salePackageSize < 1 || salePackageSize > MAX_PHYSICAL_QUANTITY
                    || salePackagePrice < LEGACY_PACKAGE_PRICE
                    || (salePackagePrice == LEGACY_PACKAGE_PRICE && salePackageSize != 1)) {
                throw new IllegalArgumentException("invalid trader quote terms");
            }
            // An explicit package may pay at most a fifth of buying the same units. With unit
            // price 10 and size 4, price 8 passes (40 ≤ 40) and 9 fails (45 > 40); long math keeps
            // the products from overflowing.
            if (salePackagePrice >= 0
                    && (long) salePackagePrice * 5L > (long) buyUnitPrice * salePackageSize) {
                throw new IllegalArgumentException("sale package exceeds base sell ceiling");
            }
        }

        /**
         * An explicit package price of 0 turns selling off, and so does a legacy rate of 0.
         */
        public boolean saleEnabled() {
            return salePackagePrice == LEGACY_PACKAGE_PRICE
                    ? legacySellBasisPoints > 0 : salePackagePrice > 0;
        }
    }

    /**
     * The two package fields must be both null (legacy, size 1) or both set. Rejecting a negative
     * explicit price keeps callers from passing the -1 sentinel directly.
     */
    public static Terms terms(int buyUnitPrice, double sellMultiplier,
            Integer salePackageSize, Integer salePackagePrice) {
        if ((salePackageSize == null) != (salePackagePrice == null)) {
            throw new IllegalArgumentException("both sale package fields are required together");
        }
        if (salePackagePrice != null && salePackagePrice < 0) {
            throw new IllegalArgumentException("explicit package price must not be negative");
        }
        return new Terms(buyUnitPrice, sellBasisPoints(sellMultiplier),
                salePackageSize == null ? 1 : salePackageSize,
                salePackagePrice == null ? LEGACY_PACKAGE_PRICE : salePackagePrice);
    }

    /**
     * Converts a multiplier in [0, 0.20] to exact basis points through its decimal form, so 0.125
     * gives 1250. 0.12345 would give 1234.5, so intValueExact throws and that becomes an
     * IllegalArgumentException.
     */
    public static int sellBasisPoints(double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier < 0D || multiplier > 0.20D) {
            throw new IllegalArgumentException("sell multiplier must be finite and in [0, 0.20]");
        }
        try {
            return BigDecimal.valueOf(multiplier).movePointRight(4).intValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "sell multiplier requires at most four decimal places", exception);
        }
    }

    public static int buy(int unitPrice, int quantity, int discountBps) {
        quantity(quantity);
        modifier(discountBps, MAX_BUY_DISCOUNT_BPS);
        if (unitPrice <= 0) {
            throw new IllegalArgumentException("invalid unit price");
        }
        // Rounds up by adding 9 999 before floor-dividing by 10 000. With unit 3, quantity 7 and
        // discount 500: 3 × 7 × 9 500 = 199 500, which is 19.95 and is charged as 20.
        BigInteger total = BigInteger.valueOf(unitPrice)
                .multiply(BigInteger.valueOf(quantity))
                .multiply(BigInteger.valueOf(BASIS_POINTS - discountBps));
        return money(total.add(BP.subtract(BigInteger.ONE)).divide(BP));
    }

    public static int sell(Terms terms, int quantity, int maxDurability, int damage, int sellBonusBps) {
        quantity(quantity);
        modifier(sellBonusBps, MAX_SELL_BONUS_BPS);
        if (quantity % terms.salePackageSize() != 0) {
            throw new IllegalArgumentException("incomplete sale package");
        }
        // maxDurability 0 marks an item without durability, and such an item must also carry no
        // damage.
        if (maxDurability < 0 || damage < 0 || (maxDurability == 0 && damage != 0)
                || maxDurability > 0 && damage > maxDurability) {
            throw new IllegalArgumentException("invalid item condition");
        }
        if (!terms.saleEnabled()) {
            return 0;
        }
        long durabilityNumerator = 1;
        long durabilityDenominator = 1;
        // The durability factor is remaining/max, but it is fixed at 1/10 once less than 10%
        // remains. Max 100 with damage 40 gives 60/100; damage 95 leaves 5, and 50 < 100, so the
        // factor is 1/10.
        if (maxDurability > 0) {
            long remaining = (long) maxDurability - damage;
            if (remaining * 10L < maxDurability) {
                durabilityDenominator = 10;
            } else {
                durabilityNumerator = remaining;
                durabilityDenominator = maxDurability;
            }
        }
        BigInteger payout;
        BigInteger denominator;
        // Legacy pricing floors each unit's payout and lifts it to at least 1 before multiplying
        // by quantity: price 50 at 1 000 bps is 5 per unit, or 15 for three units. Package pricing
        // instead floors once, over the whole sale.
        if (terms.salePackagePrice() == LEGACY_PACKAGE_PRICE) {
            BigInteger unitPayout = BigInteger.valueOf(terms.buyUnitPrice())
                    .multiply(BigInteger.valueOf(terms.legacySellBasisPoints()))
                    .multiply(BigInteger.valueOf(durabilityNumerator))
                    .divide(BP.multiply(BigInteger.valueOf(durabilityDenominator)))
                    .max(BigInteger.ONE);
            payout = unitPayout.multiply(BigInteger.valueOf(quantity));
            denominator = BP;
        } else {
            payout = BigInteger.valueOf(terms.salePackagePrice())
                    .multiply(BigInteger.valueOf(quantity / terms.salePackageSize()))
                    .multiply(BigInteger.valueOf(durabilityNumerator));
            denominator = BP.multiply(BigInteger.valueOf(durabilityDenominator));
        }
        BigInteger bonus = BigInteger.valueOf(BASIS_POINTS + sellBonusBps);
        return money(payout.multiply(bonus).divide(denominator));
    }

    public static int completeQuantity(int storedQuantity, int packageSize, int transferCapacity) {
        if (storedQuantity < 0 || packageSize < 1 || packageSize > MAX_PHYSICAL_QUANTITY
                || transferCapacity < 0 || transferCapacity > MAX_PHYSICAL_QUANTITY) {
            throw new IllegalArgumentException("invalid package quantity");
        }
        // Takes what both stock and capacity allow, then drops the incomplete package: 50 stored
        // with capacity 64 and package 16 gives 48.
        int transferable = Math.min(storedQuantity, transferCapacity);
        return transferable - transferable % packageSize;
    }

    /**
     * Returns the larger of the plain buy price and one more than the ceiling of a
     * full-durability, maximum-bonus package payout divided by the package size. With buy price 1
     * and a legacy rate of 2 000 bps, the unit payout floors to 0 and is lifted to 1, and the
     * bonus sale still yields 1, so the result is 2.
     */
    public static int vendingUnitPrice(Terms terms) {
        int purchase = buy(terms.buyUnitPrice(), 1, 0);
        long saleUpperBound = ((long) sell(terms, terms.salePackageSize(), 0, 0, MAX_SELL_BONUS_BPS)
                + terms.salePackageSize() - 1L) / terms.salePackageSize();
        return money(BigInteger.valueOf(Math.max(purchase, saleUpperBound + 1L)));
    }

    private static void quantity(int quantity) {
        if (quantity < 1 || quantity > MAX_PHYSICAL_QUANTITY) {
            throw new IllegalArgumentException("physical quantity must be 1..64");
        }
    }

    private static void modifier(int value, int maximum) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("modifier outside fixed envelope");
        }
    }

    private static int money(BigInteger value) {
        if (value.signum() < 0 || value.compareTo(MAX_MONEY) > 0) {
            throw new IllegalArgumentException("price overflow");
        }
        return value.intValueExact();
    }
}
