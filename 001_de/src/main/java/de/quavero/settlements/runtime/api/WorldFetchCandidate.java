package de.quavero.settlements.runtime.api;

/** Interaction point for a mission or quest Fetch objective. */
public record WorldFetchCandidate(String candidateId, String candidateGroup,
        WorldPoint position, String facing, double weight, String roomId, int minimumTier, int maximumTier,
        int fallbackPriority) {
    /**
     * Both bounds are inclusive. A candidate whose minimum is above its maximum supports no tier
     * at all.
     */
    public boolean supportsTier(int tier) { return tier >= minimumTier && tier <= maximumTier; }
}
