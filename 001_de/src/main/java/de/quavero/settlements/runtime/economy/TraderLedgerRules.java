/*
 * Static checks and arithmetic for trader quota balances and tier progress. Invalid input throws
 * IllegalArgumentException, except in nextWithinQuota, which returns -1.
 */
package de.quavero.settlements.runtime.economy;

/** Ledger arithmetic for stock quotas and trader tier progress. */
final class TraderLedgerRules {
    private TraderLedgerRules() {
    }

    /** Returns the amount still available against the quota. */
    static int remaining(int current, int quota) {
        if (current < 0 || quota < 0) {
            throw new IllegalArgumentException("negative quota state");
        }
        // Never negative: current 7 against quota 5 gives 0.
        return current >= quota ? 0 : quota - current;
    }

    /**
     * Returns -1 for invalid input or an overshoot, and the long sum avoids int overflow: current
     * 8 with quota 10 gives -1 for step 3 and 10 for step 2.
     */
    static int nextWithinQuota(int current, int step, int quota) {
        if (current < 0 || step <= 0 || quota < 0) {
            return -1;
        }
        long next = (long) current + (long) step;
        return next > quota ? -1 : (int) next;
    }

    /** Subtracts an amount that must not exceed the known balance. */
    static int subtractKnown(int current, int amount) {
        if (current < 0 || amount < 0 || amount > current) {
            throw new IllegalArgumentException("quantity exceeds known ledger balance");
        }
        return current - amount;
    }

    static int addPending(int current, int pending) {
        if (current < 0 || pending < 0) {
            throw new IllegalArgumentException("negative pending balance");
        }
        // addExact throws ArithmeticException on int overflow instead of wrapping.
        return Math.addExact(current, pending);
    }

    /**
     * Tier n needs n times 10 progress: 10 for tier 1, up to 60 for tier 6.
     */
    static int requiredProgress(int tier) {
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("tier must be 1..6");
        }
        return tier * 10;
    }

    /** Adds progress, advancing tiers up to 6; progress at tier 6 is capped. */
    static TierProgress addTierProgress(int tier, int progress, int soldDelta) {
        // Called only to validate that tier is within 1..6.
        requiredProgress(tier);
        if (progress < 0 || soldDelta <= 0) {
            throw new IllegalArgumentException("invalid tier progress");
        }
        long remainder = (long) progress + soldDelta;
        // Example: tier 1, progress 5, sold 30 gives 35; minus 10 makes tier 2 with 25; minus 20
        // makes tier 3 with 5; 5 is below 30, so it stops.
        while (tier < 6 && remainder >= requiredProgress(tier)) {
            remainder -= requiredProgress(tier);
            tier++;
        }
        if (tier == 6) {
            // At tier 6, leftover progress is capped at 60.
            remainder = Math.min(remainder, requiredProgress(6));
        }
        return new TierProgress(tier, Math.toIntExact(remainder));
    }

    record TierProgress(int tier, int progress) {
    }
}
