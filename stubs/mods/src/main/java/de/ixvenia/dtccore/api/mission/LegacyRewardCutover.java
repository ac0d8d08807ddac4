// Stand-in for de.ixvenia.dtccore.api.mission.LegacyRewardCutover (outside code that cannot be had here); members as the pack calls them.
// Written from the pack's own copy in de.quavero.settlements.runtime.mission.reward, extended to what the callers use.
package de.ixvenia.dtccore.api.mission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Fail-closed in-memory classifier; it never scans saves or grants rewards. */
public final class LegacyRewardCutover {
    /**
     * Only VERIFIED_ABSENT, GUARDED_NEW (a store created fresh under guard) and DECODED_VALID are
     * usable; any other origin sends the descriptor to RECOVERY_REQUIRED.
     */
    public enum Origin { VERIFIED_ABSENT, GUARDED_NEW, DECODED_VALID, UNVERIFIED, QUARANTINED, UNREADABLE }
    public enum Channel { MONEY, ITEMS }
    public enum State { UNOBSERVED, NONE_OBSERVED, HELD_UNATTRIBUTED, SOURCE_CHANGED, RECOVERY_REQUIRED }

    /** A known legacy item row: non-blank item id and a positive quantity. */
    public record ItemClaim(String itemId, int quantity) {
        public ItemClaim { if (Objects.requireNonNull(itemId).isBlank() || quantity <= 0) throw new IllegalArgumentException("Malformed known legacy item claim"); }
    }

    /**
     * Descriptor rules: UNOBSERVED has no fingerprint, generation or units. NONE_OBSERVED and
     * HELD_UNATTRIBUTED need equal fingerprints. Only SOURCE_CHANGED or RECOVERY_REQUIRED may hold
     * differing ones.
     */
    public record Descriptor(UUID player, Channel channel, State state, String sourceFormat, long sourceGeneration, long unitsOrRows,
            MissionRewardLimits.Bytes originalDigest, MissionRewardLimits.Bytes observedDigest) {
        public Descriptor {
            Objects.requireNonNull(player); Objects.requireNonNull(channel); Objects.requireNonNull(state);
            if (!format(channel).equals(Objects.requireNonNull(sourceFormat))) throw new IllegalArgumentException("Unknown legacy source format");
            if (sourceGeneration < 0 || unitsOrRows < 0) throw new IllegalArgumentException("Negative legacy descriptor");
            if (channel == Channel.MONEY && unitsOrRows > Integer.MAX_VALUE) throw new IllegalArgumentException("Legacy money exceeds its existing int representation");
            // Fingerprints come as a pair, both present or both null. A null pair is allowed only
            // with zero units, so a counted claim always keeps its fingerprint.
            if ((originalDigest == null) != (observedDigest == null) || originalDigest == null && unitsOrRows != 0) throw new IllegalArgumentException("Legacy fingerprint pair is incomplete");
            if (originalDigest != null) { MissionRewardLimits.digest(originalDigest); MissionRewardLimits.digest(observedDigest); }
            if (state == State.UNOBSERVED && (originalDigest != null || observedDigest != null || unitsOrRows != 0 || sourceGeneration != 0))
                throw new IllegalArgumentException("Unobserved is not a known empty claim");
            if ((state == State.NONE_OBSERVED || state == State.HELD_UNATTRIBUTED || state == State.SOURCE_CHANGED) && (originalDigest == null || observedDigest == null))
                throw new IllegalArgumentException("Observed legacy state needs a fingerprint");
            // Zero units means NONE_OBSERVED, and any units mean HELD_UNATTRIBUTED.
            if (state == State.NONE_OBSERVED && unitsOrRows != 0 || state == State.HELD_UNATTRIBUTED && unitsOrRows == 0)
                throw new IllegalArgumentException("Wrong legacy quantity state");
            if ((state == State.NONE_OBSERVED || state == State.HELD_UNATTRIBUTED) && !originalDigest.equals(observedDigest))
                throw new IllegalArgumentException("Changed source cannot be a stable legacy observation");
        }
        /** Always false: a legacy observation never authorizes repayment. */
        public boolean authorizesRepayment() { return false; }
    }

    public record View(Descriptor money, Descriptor items) {
        public View { Objects.requireNonNull(money); Objects.requireNonNull(items); if (money.channel() != Channel.MONEY || items.channel() != Channel.ITEMS || !money.player().equals(items.player())) throw new IllegalArgumentException("Mismatched legacy channels"); }
    }

    private LegacyRewardCutover() {}
    public static View unobserved(UUID player) { return new View(unobserved(player, Channel.MONEY), unobserved(player, Channel.ITEMS)); }
    private static Descriptor unobserved(UUID player, Channel channel) { return new Descriptor(player, channel, State.UNOBSERVED, format(channel), 0, 0, null, null); }

    /**
     * A negative amount or generation, or VERIFIED_ABSENT with a non-zero amount, moves to
     * recovery rather than throwing.
     */
    public static Descriptor observeMoney(Descriptor descriptor, Origin origin, long generation, int amount) {
        requireChannel(descriptor, Channel.MONEY); Objects.requireNonNull(origin);
        if (unusable(origin)) return recovery(descriptor);
        if (amount < 0 || generation < 0 || origin == Origin.VERIFIED_ABSENT && amount != 0) return recovery(descriptor);
        // The generation is not hashed. observed() compares it separately, so the same amount
        // under a new generation still counts as a change.
        var digest = MissionRewardLimits.sha256(out -> { MissionRewardLimits.text(out, "DTC_LEGACY_MONEY_OBSERVATION_V1"); MissionRewardLimits.uuid(out, descriptor.player()); out.writeInt(amount); });
        return observed(descriptor, generation, amount, digest);
    }

    /**
     * Claims are copied and sorted, so the input order never changes the fingerprint. Duplicate
     * rows are kept, and units counts rows, not summed quantity. An empty list gives
     * NONE_OBSERVED.
     */
    public static Descriptor observeItems(Descriptor descriptor, Origin origin, long generation, List<ItemClaim> claims) {
        requireChannel(descriptor, Channel.ITEMS); Objects.requireNonNull(origin);
        if (unusable(origin)) return recovery(descriptor);
        Objects.requireNonNull(claims); if (generation < 0 || origin == Origin.VERIFIED_ABSENT && !claims.isEmpty()) return recovery(descriptor);
        var sorted = new ArrayList<>(List.copyOf(claims));
        sorted.sort(Comparator.comparing(ItemClaim::itemId).thenComparingInt(ItemClaim::quantity));
        // Each id is written with its char count followed by raw UTF-16 chars. The length prefix
        // stops two different claim lists from encoding to the same byte stream.
        var digest = MissionRewardLimits.sha256(out -> { MissionRewardLimits.text(out, "DTC_LEGACY_ITEMS_OBSERVATION_V2_UTF16"); MissionRewardLimits.uuid(out, descriptor.player()); out.writeLong(sorted.size());
            for (var claim : sorted) {
                out.writeInt(claim.itemId().length()); for (int i = 0; i < claim.itemId().length(); i++) out.writeChar(claim.itemId().charAt(i));
                out.writeInt(claim.quantity());
            } });
        return observed(descriptor, generation, sorted.size(), digest);
    }

    /**
     * RECOVERY_REQUIRED and SOURCE_CHANGED are terminal, and later observations return them
     * unchanged. The first observation fixes generation, units and the original fingerprint.
     */
    private static Descriptor observed(Descriptor previous, long generation, long units, MissionRewardLimits.Bytes digest) {
        if (previous.state() == State.RECOVERY_REQUIRED || previous.state() == State.SOURCE_CHANGED) return previous;
        if (previous.state() == State.UNOBSERVED) return new Descriptor(previous.player(), previous.channel(), units == 0 ? State.NONE_OBSERVED : State.HELD_UNATTRIBUTED, previous.sourceFormat(), generation, units, digest, digest);
        // SOURCE_CHANGED keeps the original generation, units and fingerprint and records only the
        // new fingerprint. Units need no separate check because the fingerprint already covers the
        // count.
        if (previous.sourceGeneration() != generation || !previous.originalDigest().equals(digest)) return new Descriptor(previous.player(), previous.channel(), State.SOURCE_CHANGED, previous.sourceFormat(), previous.sourceGeneration(), previous.unitsOrRows(), previous.originalDigest(), digest);
        return previous;
    }

    /**
     * Idempotent. Prior fields are carried over, so an UNOBSERVED descriptor becomes
     * RECOVERY_REQUIRED with null fingerprints and zero units.
     */
    private static Descriptor recovery(Descriptor old) { return old.state() == State.RECOVERY_REQUIRED ? old : new Descriptor(old.player(), old.channel(), State.RECOVERY_REQUIRED, old.sourceFormat(), old.sourceGeneration(), old.unitsOrRows(), old.originalDigest(), old.observedDigest()); }
    private static boolean unusable(Origin o) { return o != Origin.VERIFIED_ABSENT && o != Origin.GUARDED_NEW && o != Origin.DECODED_VALID; }
    /**
     * The Descriptor constructor rejects any format string other than the one for its channel.
     */
    private static String format(Channel c) { return c == Channel.MONEY ? "trader_economy.pendingMoney/int-v1" : "trader_missions.PendingItem/list-v1"; }
    private static void requireChannel(Descriptor d, Channel c) { if (Objects.requireNonNull(d).channel() != c) throw new IllegalArgumentException("Wrong legacy channel"); }
}
