// Stand-in for de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook (outside code that cannot be had here); members as the pack calls them.
// Written from the pack's own copy in de.quavero.settlements.runtime.mission.reward, extended to what the callers use.
package de.ixvenia.dtccore.api.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

/** Verified bounded two-slot key directory of a player's open mission reward receipts. */
public final class PlayerMissionRewardBook {
    private final UUID player;
    private final UUID epoch;
    private final long revision;
    private final long closedThrough;
    private final long lastAllocated;
    private final List<MissionRewardReceipt> slots;

    /**
     * Every invariant is checked here, so each instance from the factories or transitions is
     * canonical. Sequences closedThrough + 1 through lastAllocated are open, with one slot each,
     * oldest first.
     */
    private PlayerMissionRewardBook(UUID player, UUID epoch, long revision, long closedThrough,
                                    long lastAllocated, List<MissionRewardReceipt> slots) {
        this.player = Objects.requireNonNull(player);
        this.epoch = Objects.requireNonNull(epoch);
        // At most two sequences may be open at once. For example, closedThrough 5 with
        // lastAllocated 7 means sequences 6 and 7 are open.
        if (revision < 0 || closedThrough < 0 || lastAllocated < closedThrough
                || lastAllocated - closedThrough > 2) {
            throw new IllegalArgumentException("Invalid bounded sequence frontier");
        }
        this.slots = List.copyOf(slots);
        if (this.slots.size() != lastAllocated - closedThrough) {
            throw new IllegalArgumentException("Missing sequence or tombstone");
        }
        Set<UUID> missions = new HashSet<>();
        int payloadCount = 0;
        // Slot i must carry sequence closedThrough + i + 1, belong to this player and epoch, and
        // name a mission that no other open slot names.
        for (int i = 0; i < this.slots.size(); i++) {
            MissionRewardReceipt slot = this.slots.get(i);
            MissionRewardReceipt.Key key = slot.key();
            if (!player.equals(key.player()) || !epoch.equals(key.epoch())
                    || key.sequence() != closedThrough + i + 1 || !missions.add(key.mission())) {
                throw new IllegalArgumentException("Wrong owner, sequence or duplicate open mission");
            }
            // Only the first slot may hold a payload, so at most one selected reward exists at a
            // time.
            if (slot.payload().isPresent()) {
                payloadCount++;
                if (i != 0) throw new IllegalArgumentException("Following slot cannot already be selected");
            }
        }
        // A second slot is allowed only behind a first slot that already holds a payload, matching
        // the check in accept.
        if (this.slots.size() == 2 && this.slots.get(0).payload().isEmpty()) {
            throw new IllegalArgumentException("Two active missions cannot share the receipt frontier");
        }
        // change always closes a terminal head, so a stored terminal first slot is rejected.
        if (payloadCount > 1 || (!this.slots.isEmpty() && this.slots.get(0).terminal())) {
            throw new IllegalArgumentException("Noncanonical receipt frontier");
        }
        // An applying receipt must leave room for one more revision so the book can still move it
        // on, for example through holdInterruptedPhysical.
        if (revision == Long.MAX_VALUE && this.slots.stream().anyMatch(slot ->
                slot.physicalState() == MissionRewardReceipt.PhysicalState.APPLYING)) {
            throw new IllegalArgumentException("Applying receipt requires a remaining book revision");
        }
        this.revision = revision;
        this.closedThrough = closedThrough;
        this.lastAllocated = lastAllocated;
    }

    public static PlayerMissionRewardBook verifiedEmpty(UUID player, UUID epoch) {
        return new PlayerMissionRewardBook(player, epoch, 0, 0, 0, List.of());
    }

    /** Rebuilds a book from stored state; the constructor re-verifies every invariant. */
    public static PlayerMissionRewardBook restoreVerified(UUID player, UUID epoch, long revision,
                                                          long closedThrough, long lastAllocated,
                                                          List<MissionRewardReceipt> slots) {
        return new PlayerMissionRewardBook(player, epoch, revision, closedThrough, lastAllocated, slots);
    }

    /** The stored form of a book, as the owner hands it out in a mission snapshot. */
    public record Stored(UUID player, UUID epoch, long revision, long closedThrough, long lastAllocated,
                         List<MissionRewardReceipt> slots) {
        public Stored { slots = List.copyOf(slots); }
    }

    /** Rebuilds a book from its stored form; every invariant is verified again. */
    public static PlayerMissionRewardBook restore(Stored stored) {
        Objects.requireNonNull(stored, "stored book");
        return restoreVerified(stored.player(), stored.epoch(), stored.revision(), stored.closedThrough(),
                stored.lastAllocated(), stored.slots());
    }

    public Stored stored() { return new Stored(player, epoch, revision, closedThrough, lastAllocated, slots); }

    public UUID player() { return player; }
    public UUID epoch() { return epoch; }
    public long revision() { return revision; }
    public long closedThrough() { return closedThrough; }
    public long lastAllocated() { return lastAllocated; }
    public List<MissionRewardReceipt> slots() { return slots; }

    public MissionRewardReceipt receipt(MissionRewardReceipt.Key key) {
        Objects.requireNonNull(key);
        if (!player.equals(key.player()) || !epoch.equals(key.epoch())) {
            throw new IllegalStateException("Wrong receipt owner or epoch");
        }
        if (key.sequence() <= closedThrough) throw new IllegalStateException("Closed sequence cannot be paid again");
        if (key.sequence() > lastAllocated) throw new IllegalStateException("Sequence was never accepted");
        // The bounds above keep the index at 0 or 1, so the int cast cannot truncate. For example,
        // closedThrough 5 and sequence 7 give index 1.
        MissionRewardReceipt slot = slots.get((int) (key.sequence() - closedThrough - 1));
        // The sequence checks alone would accept a key naming a different mission on the same
        // sequence.
        if (!slot.key().equals(key)) throw new IllegalStateException("Mission was relabeled on an existing sequence");
        return slot;
    }

    /** Allocates the next sequence for a mission; a mission with an open sequence is rejected. */
    public PlayerMissionRewardBook accept(long expectedRevision, UUID mission,
                                          MissionRewardReceipt.Binding binding) {
        MissionRewardLimits.expectedRevision(revision, expectedRevision);
        Objects.requireNonNull(mission);
        Objects.requireNonNull(binding);
        // Capacity is two open sequences, and rejecting here keeps the constructor's frontier
        // bound.
        if (slots.size() == 2) {
            throw new IllegalStateException("Receipt capacity exhausted");
        }
        // A new mission can queue only behind a first slot that already holds a selected reward.
        if (!slots.isEmpty() && slots.get(0).payload().isEmpty()) {
            throw new IllegalStateException("Earlier mission is still active; only a selected reward may retain the first slot");
        }
        if (slots.stream().anyMatch(slot -> slot.key().mission().equals(mission))) {
            throw new IllegalStateException("Mission already has an unresolved sequence");
        }
        // This throws on overflow instead of wrapping to a sequence at or below closedThrough.
        long sequence = Math.incrementExact(lastAllocated);
        long nextRevision = MissionRewardLimits.nextRevision(revision);
        List<MissionRewardReceipt> next = new ArrayList<>(slots);
        next.add(MissionRewardReceipt.accepted(
                new MissionRewardReceipt.Key(player, epoch, sequence, mission), binding));
        return new PlayerMissionRewardBook(player, epoch, nextRevision, closedThrough, sequence, next);
    }

    public PlayerMissionRewardBook ready(long expectedRevision, MissionRewardReceipt.Key key, long expectedReceipt,
                                         MissionRewardReceipt.Offer offer) {
        return change(expectedRevision, key, receipt -> receipt.ready(expectedReceipt, offer));
    }

    public PlayerMissionRewardBook select(long bookRevision, MissionRewardReceipt.Key key, long receiptRevision,
                                          int choice, MissionRewardReceipt.FrozenStack first,
                                          MissionRewardReceipt.FrozenStack second) {
        // Owner, epoch and range are validated first, so the frontier check below only sees
        // accepted keys.
        receipt(key);
        // Selection is limited to the first open sequence, since only slot 0 may hold a payload.
        if (key.sequence() != closedThrough + 1) {
            throw new IllegalStateException("Earlier reward must close before selection");
        }
        return change(bookRevision, key, receipt -> receipt.select(receiptRevision, choice, first, second));
    }

    public PlayerMissionRewardBook select(long bookRevision, MissionRewardReceipt.Key key, long receiptRevision,
                                          int choice, MissionRewardReceipt.FrozenStack item,
                                          MissionRewardReceipt.FrozenStack currency, int extra,
                                          MissionRewardReceipt.FrozenStack extraItem) {
        receipt(key);
        if (key.sequence() != closedThrough + 1) {
            throw new IllegalStateException("Earlier reward must close before selection");
        }
        return change(bookRevision, key, receipt -> receipt.select(receiptRevision, choice, item, currency, extra, extraItem));
    }

    public PlayerMissionRewardBook abort(long bookRevision, MissionRewardReceipt.Key key, long expectedReceipt) {
        return change(bookRevision, key, receipt -> receipt.abort(expectedReceipt));
    }

    public PlayerMissionRewardBook reserveXp(long bookRevision, MissionRewardReceipt.Key key,
                                             long expectedReceipt, long idempotencyKey) {
        return change(bookRevision, key, receipt -> receipt.reserveXp(expectedReceipt, idempotencyKey));
    }

    public PlayerMissionRewardBook recordXp(long bookRevision, MissionRewardReceipt.Key key,
                                            long expectedReceipt, MissionRewardReceipt.XpCompletion completion) {
        return change(bookRevision, key, receipt -> receipt.recordXp(expectedReceipt, completion));
    }

    public PlayerMissionRewardBook pendingCapacity(long bookRevision, MissionRewardReceipt.Key key, long receipt) {
        return change(bookRevision, key, value -> value.pendingCapacity(receipt));
    }

    public PlayerMissionRewardBook beginPhysical(long bookRevision, MissionRewardReceipt.Key key, long receipt) {
        // This is checked before the transition. The begin step takes one revision, and an
        // applying receipt needs one more to stay valid, so a book with fewer than two left fails
        // before any receipt changes.
        requireCompletionRevisionRoom();
        return change(bookRevision, key, value -> value.beginPhysical(receipt));
    }

    public PlayerMissionRewardBook beginPhysical(long bookRevision, MissionRewardReceipt.Key key, long receipt,
                                                 MissionPhysicalProgress.Channel channel) {
        requireCompletionRevisionRoom();
        return change(bookRevision, key, value -> value.beginPhysical(receipt, channel));
    }

    public PlayerMissionRewardBook recordPhysical(long bookRevision, MissionRewardReceipt.Key key,
                                                  long receipt,
                                                  MissionPhysicalProgress.Completion completion) {
        return change(bookRevision, key, value -> value.recordPhysical(receipt, completion));
    }

    public PlayerMissionRewardBook delivered(long bookRevision, MissionRewardReceipt.Key key,
                                             long expectedReceipt, MissionRewardLimits.Bytes bytes) {
        return change(bookRevision, key, receipt -> receipt.delivered(expectedReceipt, key, bytes));
    }

    public PlayerMissionRewardBook lockUncertain(long bookRevision, MissionRewardReceipt.Key key,
                                                 long receiptRevision) {
        return change(bookRevision, key, receipt -> receipt.lockUncertain(receiptRevision));
    }

    public PlayerMissionRewardBook project(long bookRevision, MissionRewardReceipt.Key key,
                                           long expectedReceipt,
                                           MissionRewardReceipt.ProjectionCompletion completion) {
        return change(bookRevision, key, receipt -> receipt.project(expectedReceipt, completion));
    }

    /** Locks the first slot as uncertain when its physical delivery was left in the applying state. */
    public PlayerMissionRewardBook holdInterruptedPhysical(long bookRevision) {
        // The revision is checked even when nothing gets locked, so a stale caller always fails.
        MissionRewardLimits.expectedRevision(revision, bookRevision);
        if (!slots.isEmpty()
                && slots.get(0).physicalState() == MissionRewardReceipt.PhysicalState.APPLYING) {
            MissionRewardReceipt blocked = slots.get(0);
            // The receipt's own current revision is passed as the expected one, so the lock
            // applies to the stored state as it stands.
            return lockUncertain(bookRevision, blocked.key(), blocked.revision());
        }
        return this;
    }

    /** Fails unless two more book revisions remain available. */
    private void requireCompletionRevisionRoom() {
        long postReservation = MissionRewardLimits.nextRevision(revision);
        MissionRewardLimits.nextRevision(postReservation);
    }

    private PlayerMissionRewardBook change(long expectedRevision, MissionRewardReceipt.Key key,
                                           UnaryOperator<MissionRewardReceipt> operator) {
        MissionRewardLimits.expectedRevision(revision, expectedRevision);
        MissionRewardReceipt current = receipt(key);
        MissionRewardReceipt next = operator.apply(current);
        // An operator that returns the same instance is a no-op and consumes no revision.
        if (next == current) return this;
        long newRevision = MissionRewardLimits.nextRevision(revision);
        List<MissionRewardReceipt> updated = new ArrayList<>(slots);
        // This is the same index that receipt computed for this key.
        updated.set((int) (key.sequence() - closedThrough - 1), next);
        long newClosed = closedThrough;
        // Terminal receipts at the head close in order and shift the rest down. With closedThrough
        // 5, a terminal sequence 6 gives closedThrough 6 and moves sequence 7 to index 0. A
        // terminal second slot stays until the first one closes.
        while (!updated.isEmpty() && updated.get(0).terminal()) {
            newClosed = updated.remove(0).key().sequence();
        }
        return new PlayerMissionRewardBook(player, epoch, newRevision, newClosed, lastAllocated, updated);
    }
}
