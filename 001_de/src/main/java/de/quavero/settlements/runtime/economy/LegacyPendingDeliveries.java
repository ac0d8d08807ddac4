/*
 * Keeps a journal, for one reward channel, of at most one delivery receipt per player, and hands
 * out Attempt tokens that control how a receipt changes state. A caller begins an attempt, which
 * writes an APPLYING receipt. It then either completes it to READY with the inserted and remaining
 * counts, or holds it as HELD. Only the exact Attempt object still registered in live can do
 * either. Receipts are immutable records, so every transition replaces the map entry. The static
 * digest helpers produce lowercase hex strings in the form that begin and complete compare.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Per-player pending reward delivery journal for one legacy channel. */
public final class LegacyPendingDeliveries {

    /**
     * Caps distinct players: the constructor rejects a journal that grows past 4096 entries, and
     * begin refuses new players once 4096 are tracked.
     */
    private static final int MAX_PLAYERS = 4096;

    public enum State { APPLYING, READY, HELD }

    /**
     * One immutable snapshot of a player's delivery. The compact constructor rejects any
     * combination the journal must never store, so a bad transition throws before any map is
     * touched.
     */
    public record Receipt(
            UUID player, LegacyRewardCutover.Channel channel, long sequence, State state,
            String originalDigest, String beforeDigest, String currentDigest,
            String itemId, int index, int requested, int inserted, int remainder) {
        public Receipt {
            player = Objects.requireNonNull(player);
            channel = Objects.requireNonNull(channel);
            state = Objects.requireNonNull(state);
            digest(originalDigest);
            digest(beforeDigest);
            digest(currentDigest);
            // Quantities must balance, with inserted plus remainder equal to requested, summed as
            // long so two large ints cannot wrap; for example, requested 10 allows inserted 7 with
            // remainder 3, but not 7 with 2.
            if (sequence < 1L || Objects.requireNonNull(itemId).isBlank()
                    || index < 0 || requested < 1 || inserted < 0 || remainder < 0
                    || (long) inserted + remainder != requested) {
                throw new IllegalArgumentException("Invalid pending delivery quantities");
            }
            // A money receipt must name the currency item at index 0.
            if (channel == LegacyRewardCutover.Channel.MONEY
                    && (index != 0 || !itemId.equals("b7_core:dollars"))) {
                throw new IllegalArgumentException("Wrong pending currency");
            }
            // Only a READY receipt may record delivered output or a current digest that differs
            // from the before digest; APPLYING and HELD receipts claim nothing.
            if (state != State.READY && (inserted != 0 || !beforeDigest.equals(currentDigest))) {
                throw new IllegalArgumentException("Unconfirmed delivery cannot claim output");
            }
        }
    }

    /**
     * Token for one begun delivery. Its constructor is private, so only begin creates one, and
     * owns compares it by identity.
     */
    public static final class Attempt {
        private final Receipt receipt;
        private Attempt(Receipt receipt) { this.receipt = receipt; }
        public Receipt receipt() { return receipt; }
    }

    private final LegacyRewardCutover.Channel channel;
    private final Map<UUID, Receipt> entries = new HashMap<>();
    /**
     * Attempts still open per player; an entry exists only between begin and the matching complete
     * or hold.
     */
    private final Map<UUID, Attempt> live = new HashMap<>();

    public LegacyPendingDeliveries(
            LegacyRewardCutover.Channel channel, List<Receipt> receipts) {
        this.channel = Objects.requireNonNull(channel);
        // Loads stored receipts. A receipt for another channel, a second receipt for the same
        // player, or a 4097th player throws. Size is checked after insertion, so exactly 4096 are
        // accepted.
        for (Receipt receipt : List.copyOf(receipts)) {
            if (receipt.channel() != channel
                    || entries.putIfAbsent(receipt.player(), receipt) != null
                    || entries.size() > MAX_PLAYERS) {
                throw new IllegalArgumentException("Duplicate or excessive pending delivery journal");
            }
        }
    }

    public List<Receipt> entries() {
        // Sorted by player UUID, so callers get a stable order regardless of HashMap iteration.
        return entries.values().stream()
                .sorted(Comparator.<Receipt, UUID>comparing(Receipt::player))
                .toList();
    }

    public boolean tracked(UUID player) {
        return entries.containsKey(player);
    }

    public Receipt receipt(UUID player) {
        return entries.get(player);
    }

    public Attempt begin(UUID player, LegacyRewardCutover.Descriptor descriptor,
            String currentDigest, String itemId, int index, int requested) {
        Objects.requireNonNull(player);
        Objects.requireNonNull(descriptor);
        digest(currentDigest);
        // Only a held, unattributed descriptor for this player and channel, at source generation
        // 1, whose observed digest still equals its original digest may start a delivery; anything
        // else yields null rather than an exception.
        if (!player.equals(descriptor.player()) || descriptor.channel() != channel
                || descriptor.state() != LegacyRewardCutover.State.HELD_UNATTRIBUTED
                || descriptor.sourceGeneration() != 1L
                || descriptor.originalDigest() == null
                || !descriptor.originalDigest().equals(descriptor.observedDigest())) {
            return null;
        }
        String originalDigest = HexFormat.of().formatHex(descriptor.originalDigest().copy());
        Receipt current = entries.get(player);
        // A first delivery needs the caller's current digest to equal the original. A later one
        // needs the previous receipt to be READY with matching original and current digests, so
        // HELD or APPLYING receipts block new attempts. The Long.MAX_VALUE check keeps the
        // sequence from wrapping.
        if (current == null) {
            if (entries.size() >= MAX_PLAYERS || !originalDigest.equals(currentDigest)) return null;
        } else if (current.state() != State.READY || current.sequence() == Long.MAX_VALUE
                || !current.originalDigest().equals(originalDigest)
                || !current.currentDigest().equals(currentDigest)) {
            return null;
        }
        // Sequence starts at 1 and rises by one per attempt. The APPLYING receipt stores
        // currentDigest as both before and current digest, with nothing inserted and the whole
        // request as remainder, as the Receipt rules demand.
        Receipt receipt = new Receipt(player, channel, current == null ? 1L : current.sequence() + 1L,
                State.APPLYING, originalDigest, currentDigest, currentDigest, itemId, index, requested, 0, requested);
        Attempt attempt = new Attempt(receipt);
        entries.put(player, receipt);
        live.put(player, attempt);
        return attempt;
    }

    public boolean owns(Attempt attempt) {
        // Both maps must still hold these exact objects, so an Attempt goes stale once it has been
        // completed or held.
        return attempt != null && live.get(attempt.receipt.player()) == attempt
                && entries.get(attempt.receipt.player()) == attempt.receipt;
    }

    public boolean complete(Attempt attempt, String expectedDigest, String actualDigest, int inserted, int remainder) {
        if (!owns(attempt)) return false;
        Receipt openReceipt = attempt.receipt;
        // The digest the caller expects must still be the one recorded at begin; on mismatch the
        // attempt is held and no output is recorded.
        if (!openReceipt.currentDigest().equals(expectedDigest)) {
            hold(attempt);
            return false;
        }
        // If inserted plus remainder does not equal requested, this constructor throws before
        // either map changes, and the attempt stays open.
        Receipt ready = new Receipt(openReceipt.player(), channel, openReceipt.sequence(), State.READY,
                openReceipt.originalDigest(), openReceipt.beforeDigest(), actualDigest, openReceipt.itemId(),
                openReceipt.index(), openReceipt.requested(), inserted, remainder);
        entries.put(openReceipt.player(), ready);
        live.remove(openReceipt.player());
        return true;
    }

    public boolean hold(Attempt attempt) {
        if (!owns(attempt)) return false;
        Receipt receipt = attempt.receipt;
        // A held receipt records zero inserted and the full request as remainder. Because begin
        // accepts only READY predecessors, this player cannot start another attempt in this
        // journal afterwards.
        entries.put(receipt.player(), new Receipt(receipt.player(), channel, receipt.sequence(), State.HELD,
                receipt.originalDigest(), receipt.beforeDigest(), receipt.currentDigest(), receipt.itemId(),
                receipt.index(), receipt.requested(), 0, receipt.requested()));
        live.remove(receipt.player());
        return true;
    }

    /**
     * Digest of one money claim of the given amount at generation 1, in the hex form begin
     * compares; a null observed digest is rejected.
     */
    public static String moneyDigest(UUID player, int amount) {
        var descriptor = LegacyRewardCutover.observeMoney(LegacyRewardCutover.unobserved(player).money(),
                LegacyRewardCutover.Origin.DECODED_VALID, 1L, amount);
        if (descriptor.observedDigest() == null) throw new IllegalArgumentException("Invalid pending money");
        return HexFormat.of().formatHex(descriptor.observedDigest().copy());
    }

    public static String itemsDigest(UUID player, List<LegacyRewardCutover.ItemClaim> claims) {
        var descriptor = LegacyRewardCutover.observeItems(LegacyRewardCutover.unobserved(player).items(),
                LegacyRewardCutover.Origin.DECODED_VALID, 1L, claims);
        return HexFormat.of().formatHex(descriptor.observedDigest().copy());
    }

    private static void digest(String digest) {
        // Accepts only 64 lowercase hex characters, the form HexFormat.of produces.
        if (digest == null || !digest.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid pending source digest");
        }
    }
}
