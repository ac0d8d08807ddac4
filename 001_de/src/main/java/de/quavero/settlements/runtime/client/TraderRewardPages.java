package de.quavero.settlements.runtime.client;

/** Client-side guard for reward page indices. */
final class TraderRewardPages {
    private TraderRewardPages() {
    }

    /** Returns a valid choice for the count, or -1 when the count is not positive. */
    static int choice(int rewardCount, int requestedIndex) {
        if (rewardCount <= 0) return -1;
        // Out-of-range requests clamp to the nearest end. For example, count 3 with index 7 gives
        // 2, and index -4 gives 0.
        return Math.max(0, Math.min(rewardCount - 1, requestedIndex));
    }
}
