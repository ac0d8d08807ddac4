// Stand-in for de.ixvenia.dtccore.api.mission.MissionPhysicalProgress (outside code that cannot be had here); members as the pack calls them.
// Written from the pack's own copy in de.quavero.settlements.runtime.mission.reward, extended to what the callers use.
package de.ixvenia.dtccore.api.mission;

import java.util.Objects;
import java.util.Optional;

/** Immutable delivery counters; an in-flight attempt leaves progress unchanged until it completes. */
public final class MissionPhysicalProgress {
    public enum Channel { CURRENCY, SELECTED_ITEM, EXTRA_SELECTED_ITEM }

    /**
     * The revision must be at least 1 and below Long.MAX_VALUE. deliveredBefore plus requested may
     * not exceed 500 for currency or 1 for an item. The long cast keeps that sum from overflowing
     * int.
     */
    public record Attempt(MissionRewardReceipt.Key key, MissionRewardLimits.Bytes payloadDigest, long startedRevision,
            Channel channel, int deliveredBefore, int requested) {
        public Attempt {
            Objects.requireNonNull(key); MissionRewardLimits.digest(payloadDigest); Objects.requireNonNull(channel);
            int maximum = channel == Channel.CURRENCY ? MissionRewardLimits.MAX_NEW_MONEY : 1;
            if (startedRevision < 1 || startedRevision == Long.MAX_VALUE || deliveredBefore < 0 || requested < 1 || (long) deliveredBefore + requested > maximum) throw new IllegalArgumentException("Invalid bounded physical attempt");
        }
    }

    /**
     * Inserted plus remainder must equal requested. For example, 300 requested can split as 120
     * inserted and 180 left.
     */
    public record Completion(Attempt attempt, int inserted, int remainder) {
        public Completion {
            Objects.requireNonNull(attempt); if (inserted < 0 || remainder < 0 || (long) inserted + remainder != attempt.requested()) throw new IllegalArgumentException("Delivery quantities do not conserve the request");
        }
    }

    private final int moneyTotal, moneyDelivered, itemDelivered, extraTotal, extraDelivered;
    private final Attempt inFlight; private final Completion lastCompletion;
    private MissionPhysicalProgress(int money, int delivered, int item, int extraTotal, int extra, Attempt attempt, Completion completion) {
        // The money total is 1 to MAX_NEW_MONEY; the item counters are 0 or 1, the extra one bounded
        // by its total (0 without an extra choice).
        if (money < 1 || money > MissionRewardLimits.MAX_NEW_MONEY || delivered < 0 || delivered > money || item < 0 || item > 1
                || extraTotal < 0 || extraTotal > 1 || extra < 0 || extra > extraTotal) throw new IllegalArgumentException("Physical quantity bounds violated");
        this.moneyTotal = money; this.moneyDelivered = delivered; this.itemDelivered = item; this.extraTotal = extraTotal; this.extraDelivered = extra;
        this.inFlight = attempt; this.lastCompletion = completion;
    }
    static MissionPhysicalProgress initial(int moneyTotal) { return initial(moneyTotal, false); }
    static MissionPhysicalProgress initial(int moneyTotal, boolean extraItem) { return new MissionPhysicalProgress(moneyTotal, 0, 0, extraItem ? 1 : 0, 0, null, null); }
    public int moneyTotal() { return moneyTotal; } public int moneyDelivered() { return moneyDelivered; } public int itemDelivered() { return itemDelivered; }
    public int extraItemDelivered() { return extraDelivered; }
    public Optional<Attempt> inFlight() { return Optional.ofNullable(inFlight); } public Optional<Completion> lastCompletion() { return Optional.ofNullable(lastCompletion); }
    public int total(Channel channel) {
        Objects.requireNonNull(channel);
        return switch (channel) { case CURRENCY -> moneyTotal; case SELECTED_ITEM -> 1; case EXTRA_SELECTED_ITEM -> extraTotal; };
    }
    public int delivered(Channel channel) {
        Objects.requireNonNull(channel);
        return switch (channel) { case CURRENCY -> moneyDelivered; case SELECTED_ITEM -> itemDelivered; case EXTRA_SELECTED_ITEM -> extraDelivered; };
    }
    public int remaining(Channel channel) { return total(channel) - delivered(channel); }
    public boolean complete() { return moneyDelivered == moneyTotal && itemDelivered == 1 && extraDelivered == extraTotal && inFlight == null; }

    /**
     * One attempt at a time, and it always requests the whole remainder of the channel. Its
     * revision must exceed the start revision of the last completion. Counters stay unchanged
     * until completion.
     */
    MissionPhysicalProgress begin(MissionRewardReceipt.Key key, MissionRewardLimits.Bytes digest, long revision, Channel channel) {
        if (inFlight != null) throw new IllegalStateException("Another physical attempt is in flight");
        int requested = remaining(channel); if (requested == 0) throw new IllegalStateException("Channel already completely delivered");
        if (lastCompletion != null && revision <= lastCompletion.attempt().startedRevision()) throw new IllegalStateException("Attempt revision did not advance");
        return new MissionPhysicalProgress(moneyTotal, moneyDelivered, itemDelivered, extraTotal, extraDelivered,
                new Attempt(key, digest, revision, channel, delivered(channel), requested), lastCompletion);
    }

    MissionPhysicalProgress complete(Completion completion) {
        Objects.requireNonNull(completion);
        // Replaying the completion that already landed returns this unchanged, so a duplicate
        // report is harmless.
        if (inFlight == null) { if (completion.equals(lastCompletion)) return this; throw new IllegalStateException("No matching physical attempt"); }
        if (!inFlight.equals(completion.attempt())) throw new IllegalStateException("Physical attempt binding mismatch");
        Channel channel = inFlight.channel(); int current = delivered(channel);
        // The attempt's snapshot must still match the live counters.
        if (inFlight.deliveredBefore() != current || inFlight.requested() != remaining(channel)) throw new IllegalStateException("Physical counters changed during attempt");
        // Only inserted is added; the constructor rechecks bounds.
        int next = Math.addExact(current, completion.inserted());
        return new MissionPhysicalProgress(moneyTotal,
                channel == Channel.CURRENCY ? next : moneyDelivered,
                channel == Channel.SELECTED_ITEM ? next : itemDelivered,
                extraTotal,
                channel == Channel.EXTRA_SELECTED_ITEM ? next : extraDelivered,
                null, completion);
    }

    @Override public boolean equals(Object other) {
        return other instanceof MissionPhysicalProgress o && moneyTotal == o.moneyTotal && moneyDelivered == o.moneyDelivered
                && itemDelivered == o.itemDelivered && extraTotal == o.extraTotal && extraDelivered == o.extraDelivered
                && Objects.equals(inFlight, o.inFlight) && Objects.equals(lastCompletion, o.lastCompletion);
    }
    @Override public int hashCode() { return Objects.hash(moneyTotal, moneyDelivered, itemDelivered, extraTotal, extraDelivered, inFlight, lastCompletion); }
}
