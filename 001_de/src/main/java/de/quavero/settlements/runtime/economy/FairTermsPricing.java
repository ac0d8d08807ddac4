package de.quavero.settlements.runtime.economy;

import java.math.BigInteger;

/** Maps Fair Terms rank and equipment to price basis points. */
public final class FairTermsPricing {
    private FairTermsPricing() { }

    /** Each rank adds 500 basis points; rank zero adds none. */
    public static int basisPoints(int rank) {
        // Ranks above 5 throw, so the rank alone gives at most 2500.
        if (rank < 0 || rank > 5) throw new IllegalArgumentException("invalid Fair Terms rank");
        return rank * 500;
    }

    /** Equipment adds to the same favor but the total saturates at +25%. */
    public static int basisPoints(int fairTermsRank, int equipmentBasisPoints) {
        if (!FairTermsAccess.validEquipmentBasisPoints(equipmentBasisPoints)) {
            throw new IllegalArgumentException("invalid equipment quote");
        }
        // Example: rank 5 with equipment 500 gives 2500 + 500 = 3000, which is capped to 2500.
        return Math.min(2500, basisPoints(fairTermsRank) + equipmentBasisPoints);
    }

    /** Encoding: 0=unknown, 1..6=rank 0..5 (price advantage 0..+25%). */
    public static int encodedRank(int rank) {
        // A negative rank encodes as 0 (unknown), and a rank above 5 throws. Example: rank 3 gives
        // 1500 / 500 + 1 = 4.
        return rank < 0 ? 0 : basisPoints(rank) / 500 + 1;
    }

    public static int decodedRank(int encoded) {
        // Anything outside 1..6, including 0, decodes to -1.
        return encoded >= 1 && encoded <= 6 ? encoded - 1 : -1;
    }

    public static int buy(int unitPrice, int requested, int rank) {
        return buy(unitPrice, requested, rank, 0);
    }

    public static int buy(int unitPrice, int requested, int fairTermsRank,
            int equipmentBasisPoints) {
        return TraderQuoteRules.buy(unitPrice, requested,
                basisPoints(fairTermsRank, equipmentBasisPoints));
    }

    public static int sell(TraderQuoteRules.Terms terms, int requested, int stock, int demand, int rank) {
        return sell(terms, requested, stock, demand, rank, 0);
    }

    public static int sell(TraderQuoteRules.Terms terms, int requested, int stock, int demand,
            int fairTermsRank, int equipmentBasisPoints) {
        int raw = TraderQuoteRules.sell(terms, requested, stock, demand,
                basisPoints(fairTermsRank, equipmentBasisPoints));
        // The sell payout stays below 75% of the buy cost for the same quantity.
        BigInteger noProfitCap = BigInteger.valueOf(terms.buyUnitPrice()).multiply(BigInteger.valueOf(requested))
                .multiply(BigInteger.valueOf(7500L)).subtract(BigInteger.ONE).divide(BigInteger.valueOf(10_000L));
        // Subtracting one before dividing keeps the cap strictly under 75%. Price 10 with quantity
        // 4 gives (300000 - 1) / 10000 = 29, below 30. BigInteger keeps price * quantity * 7500
        // from overflowing.
        return BigInteger.valueOf(raw).min(noProfitCap).intValueExact();
    }
}
