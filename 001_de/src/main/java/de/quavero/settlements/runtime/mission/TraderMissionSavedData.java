/*
 * Holds each player's mission record, the history of rewarded missions, legacy reward items still
 * owed with their delivery attempts, buried-supply search runs and pending night generator light
 * cleanups, all persisted as one JSON string on top of GuardedTraderSavedData. Every mission
 * change goes through store, which replaces the player's record with a copy one revision higher.
 * Phase moves are compare-and-set on the expected phase and follow Phase.canTransitionTo. Most
 * accessors call requireUsable first, while encode returns the preserved payload of a quarantined
 * load instead of the current state. Decoding tries the current document shape, then the previous
 * one, and otherwise keeps the raw text together with both failures.
 */
package de.quavero.settlements.runtime.mission;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.LegacyPendingDeliveries;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Trader missions per player: the one mission record a player holds (active or finished), the
 * history of rewarded missions, legacy reward items still owed, buried-supply search runs and the
 * night generator lights still to be cleared. Stored as guarded trader JSON in
 * {@code data/b7_settlements/trader_missions.dat}; every change of a mission raises its revision.
 */
public final class TraderMissionSavedData extends GuardedTraderSavedData {
    /** Contract of missions accepted now; lower versions are legacy missions. */
    public static final int CURRENT_CONTRACT = 3;
    /**
     * The data round-trips as a single string through decode and encode.
     */
    private static final Codec<TraderMissionSavedData> CODEC = Codec.STRING
            .xmap(TraderMissionSavedData::decode, TraderMissionSavedData::encode);
    public static final Port211.SavedType<TraderMissionSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("trader_missions"), TraderSavedDataAccess::rejectDefaultFactory, CODEC);

    /**
     * One record per player, keyed by player uuid. A finished record stays until accept overwrites
     * it with a new mission.
     */
    private final Map<UUID, ActiveMission> active = new LinkedHashMap<>();
    /**
     * A single list for all players in insertion order. Delivery indexes and digests refer to each
     * player's entries in this order.
     */
    private final List<PendingMissionItem> pendingItems = new ArrayList<>();
    /**
     * Held as raw JSON and only copied through persistence; nothing here reads or changes it.
     */
    private final List<JsonElement> unlockedRoutes = new ArrayList<>();
    /**
     * Append-only history, shared by completedMissionIds and completedMissionHistory.
     */
    private final List<CompletedMissionEntry> completed = new ArrayList<>();
    /**
     * The TreeSet keeps mission ids unique and sorted, so repeated requests add nothing and the
     * copies come out in a fixed order.
     */
    private final Set<UUID> lightCleanup = new TreeSet<>();
    private final Map<UUID, BuriedMissionRun> buriedSearches = new LinkedHashMap<>();
    /**
     * Open and held delivery attempts for the legacy items in pendingItems, persisted as receipts.
     */
    private final LegacyPendingDeliveries itemDeliveries;

    @Override
    protected Codec<?> codec() {
        return CODEC;
    }

    public TraderMissionSavedData() {
        itemDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.ITEMS, List.of());
    }

    private TraderMissionSavedData(TraderSavedDataAccess.NewDataPermit permit) {
        super(permit);
        itemDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.ITEMS, List.of());
    }

    private TraderMissionSavedData(String preservedPayload, RuntimeException cause) {
        super(preservedPayload, cause);
        itemDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.ITEMS, List.of());
    }

    /**
     * Marks the instance as decoded data. Null lists become empty, and a duplicate player or
     * buried mission id throws, which decode catches.
     */
    private TraderMissionSavedData(Persistence persistence) {
        super(Origin.DECODED_VALID);
        // Restores the stored delivery receipts, so attempts begun before a save are still
        // recognised after loading.
        itemDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.ITEMS,
                safe(persistence.pendingItemDeliveries()));
        for (ActiveMission mission : safe(persistence.active())) {
            if (active.putIfAbsent(mission.playerUuid(), mission) != null) {
                throw new IllegalArgumentException("duplicate active mission owner");
            }
        }
        pendingItems.addAll(safe(persistence.pendingItems()));
        unlockedRoutes.addAll(safe(persistence.unlockedRoutes()));
        completed.addAll(safe(persistence.completedMissions()));
        lightCleanup.addAll(safe(persistence.pendingNightGeneratorLightCleanup()));
        for (BuriedMissionRun run : safe(persistence.buriedSearches())) {
            if (buriedSearches.putIfAbsent(run.missionId(), run) != null) {
                throw new IllegalArgumentException("duplicate buried search");
            }
        }
    }

    public static TraderMissionSavedData get(MinecraftServer server) {
        return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderMissionSavedData::new);
    }

    /**
     * Mission phases in order. Any unfinished phase may be abandoned; REWARDED and ABANDONED are
     * final.
     */
    public enum Phase {
        TRAVEL_TO_RALLY,
        OBJECTIVE_ACTIVE,
        OBJECTIVE_COMPLETE,
        RETURN_TO_TRADER,
        REWARD_AVAILABLE,
        REWARDED,
        ABANDONED;

        public boolean terminal() {
            return this == REWARDED || this == ABANDONED;
        }

        /**
         * A strict chain, one step at a time. ABANDONED is reachable from every unfinished phase,
         * and nothing leaves a final phase. Example: OBJECTIVE_ACTIVE to RETURN_TO_TRADER is
         * refused because it skips OBJECTIVE_COMPLETE.
         */
        public boolean canTransitionTo(Phase next) {
            if (next == null || terminal()) return false;
            if (next == ABANDONED) return true;
            return switch (this) {
                case TRAVEL_TO_RALLY -> next == OBJECTIVE_ACTIVE;
                case OBJECTIVE_ACTIVE -> next == OBJECTIVE_COMPLETE;
                case OBJECTIVE_COMPLETE -> next == RETURN_TO_TRADER;
                case RETURN_TO_TRADER -> next == REWARD_AVAILABLE;
                case REWARD_AVAILABLE -> next == REWARDED;
                default -> false;
            };
        }
    }

    /**
     * One player's mission: who gave it, where it leads, its reward and objective flags. The
     * generator run exists only for night generator missions.
     */
    public record ActiveMission(
            UUID playerUuid,
            UUID missionUuid,
            UUID traderUuid,
            UUID settlementUuid,
            UUID poiUuid,
            String type,
            int tier,
            Phase phase,
            String poiName,
            String targetDimension,
            int targetX,
            int targetY,
            int targetZ,
            double activationRadius,
            String traderDimension,
            int traderX,
            int traderY,
            int traderZ,
            int moneyReward,
            List<String> itemChoices,
            boolean fetchDone,
            boolean clearDone,
            boolean generatorDone,
            long revision,
            int contractVersion,
            NightGeneratorRun generatorRun) {
        public ActiveMission {
            Objects.requireNonNull(playerUuid, "playerUuid");
            Objects.requireNonNull(missionUuid, "missionUuid");
            Objects.requireNonNull(traderUuid, "traderUuid");
            Objects.requireNonNull(settlementUuid, "settlementUuid");
            Objects.requireNonNull(poiUuid, "poiUuid");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(phase, "phase");
            // A null poiName becomes empty and the item choices are copied. Coordinates and
            // activationRadius are not checked.
            poiName = poiName == null ? "" : poiName;
            Objects.requireNonNull(targetDimension, "targetDimension");
            Objects.requireNonNull(traderDimension, "traderDimension");
            itemChoices = List.copyOf(itemChoices == null ? List.of() : itemChoices);
            // revision must be at least 1, and tier, reward and contract version cannot be
            // negative.
            if (revision < 1L || tier < 0 || moneyReward < 0 || contractVersion < 0) {
                throw new IllegalArgumentException("invalid mission record values");
            }
        }

        /** A newly accepted mission of the current contract, without a generator run. */
        public ActiveMission(UUID playerUuid, UUID missionUuid, UUID traderUuid, UUID settlementUuid, UUID poiUuid,
                             String type, int tier, Phase phase, String poiName, String targetDimension, int targetX,
                             int targetY, int targetZ, double activationRadius, String traderDimension, int traderX,
                             int traderY, int traderZ, int moneyReward, List<String> itemChoices, boolean fetchDone,
                             boolean clearDone, boolean generatorDone, long revision) {
            // Defaults to CURRENT_CONTRACT and no generator run.
            this(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid, type, tier, phase, poiName,
                    targetDimension, targetX, targetY, targetZ, activationRadius, traderDimension, traderX, traderY,
                    traderZ, moneyReward, itemChoices, fetchDone, clearDone, generatorDone, revision, CURRENT_CONTRACT,
                    null);
        }

        /** Accepted under an older mission contract. */
        public boolean legacyContract() {
            // Example: with CURRENT_CONTRACT 3, a record of contract 2 is legacy.
            return contractVersion < CURRENT_CONTRACT;
        }

        /**
         * Identity, target, reward and contract fields are kept. Only the phase, choices, flags
         * and run come from the arguments, and the revision always rises by one, so each stored
         * change is a new revision.
         */
        ActiveMission with(Phase nextPhase, List<String> choices, boolean fetch, boolean clear, boolean generator,
                           NightGeneratorRun run) {
            return new ActiveMission(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid, type, tier, nextPhase,
                    poiName, targetDimension, targetX, targetY, targetZ, activationRadius, traderDimension, traderX,
                    traderY, traderZ, moneyReward, choices, fetch, clear, generator, revision + 1L, contractVersion, run);
        }
    }

    /** A legacy reward item still owed to a player. */
    public record PendingMissionItem(UUID playerUuid, String itemId, int quantity) {
        public PendingMissionItem {
            Objects.requireNonNull(playerUuid, "playerUuid");
            if (itemId == null || itemId.isBlank() || quantity < 1) throw new IllegalArgumentException("invalid pending item");
        }
    }

    /** A rewarded mission; entries from old saves may lack type, tier and name. */
    public record CompletedMissionEntry(UUID playerUuid, UUID missionUuid, String type, int tier, String poiName) {
        public CompletedMissionEntry {
            Objects.requireNonNull(playerUuid, "playerUuid");
            Objects.requireNonNull(missionUuid, "missionUuid");
            // Old history entries without type or name read as UNKNOWN and an empty name.
            type = type == null ? "UNKNOWN" : type;
            poiName = poiName == null ? "" : poiName;
        }
    }

    /** Digest of the whole stored state; equal digests mean nothing changed in between. */
    public record AcceptanceSnapshot(String canonicalSha256) {}

    // ---------------------------------------------------------------- missions

    /** The player's mission record, finished or not, or null. */
    public synchronized ActiveMission active(UUID playerUuid) {
        requireUsable();
        return playerUuid == null ? null : active.get(playerUuid);
    }

    /** Players whose mission is not finished, sorted. */
    public synchronized List<UUID> activePlayers() {
        requireUsable();
        // Only unfinished missions count, and the ids are sorted so callers iterate them in a
        // fixed order.
        return active.values().stream().filter(mission -> !mission.phase().terminal())
                .map(ActiveMission::playerUuid).sorted().toList();
    }

    public synchronized boolean hasNonTerminalActiveMission(UUID missionUuid) {
        requireUsable();
        // Matches the mission id across every player's record, not just one player's.
        return active.values().stream()
                .anyMatch(mission -> mission.missionUuid().equals(missionUuid) && !mission.phase().terminal());
    }

    /**
     * Stores a newly accepted mission. Refused while the player has an unfinished mission, for a
     * mission id that was already rewarded, or for a record that is not fresh.
     */
    public synchronized boolean accept(ActiveMission mission) {
        requireUsable();
        Objects.requireNonNull(mission, "mission");
        ActiveMission current = active.get(mission.playerUuid());
        // A finished record may be overwritten by the new mission.
        if (current != null && !current.phase().terminal()) return false;
        // The record must be fresh, at TRAVEL_TO_RALLY and revision 1. A mission id still running
        // for anyone, or already rewarded for this player, is refused, so a rewarded mission
        // cannot be accepted and paid twice.
        if (mission.phase() != Phase.TRAVEL_TO_RALLY || mission.revision() != 1L
                || hasNonTerminalActiveMission(mission.missionUuid())
                || completedMissionIds(mission.playerUuid()).contains(mission.missionUuid())) {
            return false;
        }
        active.put(mission.playerUuid(), mission);
        m_77762_();
        return true;
    }

    /** Compare-and-set of the phase of the player's current mission. */
    public synchronized boolean transition(UUID playerUuid, UUID missionUuid, Phase expected, Phase next) {
        ActiveMission mission = current(playerUuid, missionUuid);
        // current already requires that both player and mission id match the stored record.
        if (mission == null || mission.phase() != expected || !expected.canTransitionTo(next)) return false;
        store(mission.with(next, mission.itemChoices(), mission.fetchDone(), mission.clearDone(),
                mission.generatorDone(), mission.generatorRun()));
        return true;
    }

    public synchronized boolean markFetchDone(UUID playerUuid, UUID missionUuid) {
        ActiveMission mission = unfinished(playerUuid, missionUuid);
        if (mission == null) return false;
        // An already set flag returns true without a write, so repeats do not raise the revision.
        if (mission.fetchDone()) return true;
        store(mission.with(mission.phase(), mission.itemChoices(), true, mission.clearDone(), mission.generatorDone(),
                mission.generatorRun()));
        return true;
    }

    public synchronized boolean markClearDone(UUID playerUuid, UUID missionUuid) {
        ActiveMission mission = unfinished(playerUuid, missionUuid);
        if (mission == null) return false;
        if (mission.clearDone()) return true;
        store(mission.with(mission.phase(), mission.itemChoices(), mission.fetchDone(), true, mission.generatorDone(),
                mission.generatorRun()));
        return true;
    }

    public synchronized boolean markGeneratorDone(UUID playerUuid, UUID missionUuid) {
        ActiveMission mission = unfinished(playerUuid, missionUuid);
        // Only missions that carry a generator run can be marked done.
        if (mission == null || mission.generatorRun() == null) return false;
        if (mission.generatorDone()) return true;
        store(mission.with(mission.phase(), mission.itemChoices(), mission.fetchDone(), mission.clearDone(), true,
                mission.generatorRun()));
        return true;
    }

    /** Replaces the generator run only while the stored run still equals before. */
    public synchronized boolean compareAndSetGeneratorRun(UUID playerUuid, UUID missionUuid, NightGeneratorRun before,
                                                          NightGeneratorRun after) {
        ActiveMission mission = unfinished(playerUuid, missionUuid);
        // Objects.equals lets a null before match a mission with no run yet.
        if (mission == null || !Objects.equals(mission.generatorRun(), before)) return false;
        // Equal before and after succeed without a write or a revision change.
        if (Objects.equals(before, after)) return true;
        store(mission.with(mission.phase(), mission.itemChoices(), mission.fetchDone(), mission.clearDone(),
                mission.generatorDone(), after));
        return true;
    }

    /** Freezes the reward choices on return; the same choices may be prepared again. */
    public synchronized boolean prepareRewardChoices(UUID playerUuid, UUID missionUuid, List<String> choices) {
        ActiveMission mission = current(playerUuid, missionUuid);
        // Allowed only while returning to the trader, and only with a non-empty list.
        if (mission == null || mission.phase() != Phase.RETURN_TO_TRADER || choices == null || choices.isEmpty()) {
            return false;
        }
        // Preparing the same choices again succeeds. Once choices are set, a different list is
        // refused, so the offer cannot change after it was frozen.
        if (mission.itemChoices().equals(choices)) return true;
        if (!mission.itemChoices().isEmpty()) return false;
        store(mission.with(mission.phase(), choices, mission.fetchDone(), mission.clearDone(), mission.generatorDone(),
                mission.generatorRun()));
        return true;
    }

    /** Finishes a claimed mission and records it in the player's history; repeating it is harmless. */
    public synchronized boolean markRewarded(UUID playerUuid, UUID missionUuid) {
        ActiveMission mission = current(playerUuid, missionUuid);
        if (mission == null) return false;
        // A repeat counts as success only when the history entry exists.
        if (mission.phase() == Phase.REWARDED) return completedMissionIds(playerUuid).contains(missionUuid);
        if (mission.phase() != Phase.REWARD_AVAILABLE) return false;
        // The phase is stored first, then the history entry is added under the same lock, so no
        // call can see one without the other.
        store(mission.with(Phase.REWARDED, mission.itemChoices(), mission.fetchDone(), mission.clearDone(),
                mission.generatorDone(), mission.generatorRun()));
        // Guards against a second history entry for the same mission.
        if (!completedMissionIds(playerUuid).contains(missionUuid)) {
            completed.add(new CompletedMissionEntry(playerUuid, missionUuid, mission.type(), mission.tier(),
                    mission.poiName()));
        }
        return true;
    }

    public synchronized Set<UUID> completedMissionIds(UUID playerUuid) {
        requireUsable();
        Set<UUID> ids = new LinkedHashSet<>();
        completed.stream().filter(entry -> entry.playerUuid().equals(playerUuid))
                .forEach(entry -> ids.add(entry.missionUuid()));
        // Returned as an unmodifiable copy; the set does not keep history order.
        return Set.copyOf(ids);
    }

    /** The player's rewarded missions, oldest first. */
    public synchronized List<CompletedMissionEntry> completedMissionHistory(UUID playerUuid) {
        requireUsable();
        return completed.stream().filter(entry -> entry.playerUuid().equals(playerUuid)).toList();
    }

    public synchronized AcceptanceSnapshot acceptanceSnapshot() {
        requireUsable();
        // Hashes the same Persistence that encode writes, so any stored change, delivery receipts
        // included, alters the digest. Comparing two snapshots shows whether anything changed in
        // between.
        return new AcceptanceSnapshot(Hashing.sha256(DtcJson.toJsonBytes(persistence())));
    }

    // ---------------------------------------------------------------- legacy pending items

    public synchronized List<PendingMissionItem> pendingItems(UUID playerUuid) {
        requireUsable();
        // Keeps this player's entries in list order; index arguments elsewhere refer to positions
        // in this filtered list.
        return pendingItems.stream().filter(item -> item.playerUuid().equals(playerUuid)).toList();
    }

    /** Opens a delivery of the player's pending item at index, or null when none can start. */
    public synchronized LegacyPendingDeliveries.Attempt beginPendingItem(UUID playerUuid,
                                                                         LegacyRewardCutover.Descriptor descriptor,
                                                                         int index) {
        requireUsable();
        List<PendingMissionItem> items = pendingItems(playerUuid);
        // An out-of-range index returns null without touching the deliveries.
        if (index < 0 || index >= items.size()) return null;
        PendingMissionItem item = items.get(index);
        // begin receives a digest of the player's whole pending list, so a later change to any of
        // their items invalidates the attempt. A null attempt writes nothing.
        var attempt = itemDeliveries.begin(playerUuid, descriptor, digest(playerUuid, items), item.itemId(), index,
                item.quantity());
        if (attempt != null) m_77762_();
        return attempt;
    }

    /** The attempt is still owned and the player's pending items are unchanged since it began. */
    public synchronized boolean currentPendingItem(LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (!itemDeliveries.owns(attempt)) return false;
        UUID player = attempt.receipt().player();
        List<PendingMissionItem> items = pendingItems(player);
        int index = attempt.receipt().index();
        // Bounds, item id, quantity and whole-list digest must all still match the receipt.
        return index < items.size() && items.get(index).itemId().equals(attempt.receipt().itemId())
                && items.get(index).quantity() == attempt.receipt().requested()
                && digest(player, items).equals(attempt.receipt().currentDigest());
    }

    /** Books what was inserted; the remainder stays pending. A changed list holds the attempt. */
    public synchronized boolean completePendingItem(LegacyPendingDeliveries.Attempt attempt, int inserted, int remainder) {
        requireUsable();
        if (!itemDeliveries.owns(attempt)) return false;
        // A stale attempt is held rather than completed, and the call reports failure.
        if (!currentPendingItem(attempt)) {
            holdPendingItem(attempt);
            return false;
        }
        // The sum is taken as long so two large ints cannot overflow into a false match. Example:
        // requested 16, inserted 10, remainder 6 keeps the item pending with quantity 6.
        if (inserted < 0 || remainder < 0 || (long) inserted + remainder != attempt.receipt().requested()) {
            throw new IllegalArgumentException("Unconfirmed pending item quantity");
        }
        UUID player = attempt.receipt().player();
        List<PendingMissionItem> before = pendingItems(player);
        String beforeDigest = digest(player, before);
        List<PendingMissionItem> after = new ArrayList<>(before);
        int index = attempt.receipt().index();
        if (remainder == 0) after.remove(index);
        else after.set(index, new PendingMissionItem(player, before.get(index).itemId(), remainder));
        // The item list is rewritten only after the delivery record accepts both the before and
        // after digests.
        if (!itemDeliveries.complete(attempt, beforeDigest, digest(player, after), inserted, remainder)) return false;
        // The player's entries are replaced as a block appended at the end: their own order is
        // kept, but their position in the shared list moves.
        pendingItems.removeIf(item -> item.playerUuid().equals(player));
        pendingItems.addAll(after);
        m_77762_();
        return true;
    }

    public synchronized void holdPendingItem(LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        // m_77762_ is called only when hold reports a change.
        if (itemDeliveries.hold(attempt)) m_77762_();
    }

    private static String digest(UUID player, List<PendingMissionItem> items) {
        // The digest covers item id and quantity in order under the player's id; equal lists give
        // equal digests.
        return LegacyPendingDeliveries.itemsDigest(player, items.stream()
                .map(item -> new LegacyRewardCutover.ItemClaim(item.itemId(), item.quantity())).toList());
    }

    // ---------------------------------------------------------------- buried searches

    public synchronized BuriedMissionRun buriedSearch(UUID missionUuid) {
        requireUsable();
        return missionUuid == null ? null : buriedSearches.get(missionUuid);
    }

    public synchronized List<BuriedMissionRun> buriedSearches() {
        requireUsable();
        return List.copyOf(buriedSearches.values());
    }

    /** Starts the search of an unfinished buried-supplies mission; an identical run is accepted again. */
    public synchronized boolean beginBuriedSearch(ActiveMission mission, BuriedMissionRun run) {
        Objects.requireNonNull(mission, "mission");
        Objects.requireNonNull(run, "run");
        // The mission must be stored and unfinished, and the run must name this mission, its owner
        // and its POI.
        ActiveMission stored = unfinished(mission.playerUuid(), mission.missionUuid());
        if (stored == null || !run.missionId().equals(mission.missionUuid()) || !run.ownerId().equals(mission.playerUuid())
                || !run.poiId().equals(mission.poiUuid())) {
            return false;
        }
        BuriedMissionRun existing = buriedSearches.get(run.missionId());
        // A stored run for the mission is accepted again only if it is identical.
        if (existing != null) return existing.equals(run);
        // Only one mission's run may search a given POI at a time.
        boolean poiBusy = buriedSearches.values().stream()
                .anyMatch(other -> other.poiId().equals(run.poiId()) && !other.missionId().equals(run.missionId()));
        if (poiBusy) return false;
        buriedSearches.put(run.missionId(), run);
        m_77762_();
        return true;
    }

    /** Replaces the run only while the stored run is still before. */
    public synchronized boolean advanceBuriedSearch(ActiveMission mission, BuriedMissionRun before, BuriedMissionRun after) {
        Objects.requireNonNull(mission, "mission");
        // before and after must share the mission id, the mission must be unfinished, and the
        // stored run must still equal before.
        if (before == null || after == null || !before.missionId().equals(after.missionId())
                || !before.missionId().equals(mission.missionUuid())
                || unfinished(mission.playerUuid(), mission.missionUuid()) == null
                || !before.equals(buriedSearches.get(before.missionId()))) {
            return false;
        }
        buriedSearches.put(after.missionId(), after);
        m_77762_();
        return true;
    }

    public synchronized boolean forgetBuriedSearch(UUID missionUuid) {
        requireUsable();
        // An unknown or null id returns false without a write.
        if (missionUuid == null || buriedSearches.remove(missionUuid) == null) return false;
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- night generator lights

    public synchronized void requestNightGeneratorLightCleanup(UUID missionUuid) {
        requireUsable();
        // A null id throws, and a repeat request writes nothing.
        if (lightCleanup.add(Objects.requireNonNull(missionUuid, "missionUuid"))) m_77762_();
    }

    /** Missions whose generator lights still have to be cleared, sorted (a copy). */
    public synchronized List<UUID> pendingNightGeneratorLightCleanup() {
        requireUsable();
        return List.copyOf(lightCleanup);
    }

    public synchronized boolean finishNightGeneratorLightCleanup(UUID missionUuid) {
        requireUsable();
        // Returns false, writing nothing, when the mission was not pending.
        if (!lightCleanup.remove(missionUuid)) return false;
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- internals

    private ActiveMission current(UUID playerUuid, UUID missionUuid) {
        // Every mission mutator reaches requireUsable through this lookup.
        requireUsable();
        ActiveMission mission = playerUuid == null ? null : active.get(playerUuid);
        return mission != null && mission.missionUuid().equals(missionUuid) ? mission : null;
    }

    private ActiveMission unfinished(UUID playerUuid, UUID missionUuid) {
        ActiveMission mission = current(playerUuid, missionUuid);
        // Like current, but also null for REWARDED or ABANDONED, so the flag, generator and
        // buried-search updates stop once a mission is finished.
        return mission == null || mission.phase().terminal() ? null : mission;
    }

    private void store(ActiveMission mission) {
        // Overwrites the player's record, which is why every caller builds the new record with
        // with, raising its revision.
        active.put(mission.playerUuid(), mission);
        m_77762_();
    }

    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    /** The current document; the shape without the two newest lists is still read. */
    private record Persistence(
            List<ActiveMission> active,
            List<PendingMissionItem> pendingItems,
            List<JsonElement> unlockedRoutes,
            List<CompletedMissionEntry> completedMissions,
            List<UUID> pendingNightGeneratorLightCleanup,
            List<BuriedMissionRun> buriedSearches,
            List<LegacyPendingDeliveries.Receipt> pendingItemDeliveries) {}

    /**
     * The older shape, without buried searches and delivery receipts; decode fills both with empty
     * lists.
     */
    private record PreviousPersistence(
            List<ActiveMission> active,
            List<PendingMissionItem> pendingItems,
            List<JsonElement> unlockedRoutes,
            List<CompletedMissionEntry> completedMissions,
            List<UUID> pendingNightGeneratorLightCleanup) {}

    private Persistence persistence() {
        // Active records and buried runs are sorted by id so equal state encodes identically,
        // which is what acceptanceSnapshot relies on.
        return new Persistence(
                active.values().stream().sorted(Comparator.comparing(ActiveMission::playerUuid)).toList(),
                List.copyOf(pendingItems),
                List.copyOf(unlockedRoutes),
                List.copyOf(completed),
                List.copyOf(lightCleanup),
                buriedSearches.values().stream().sorted(Comparator.comparing(BuriedMissionRun::missionId)).toList(),
                itemDeliveries.entries());
    }

    String encode() {
        // A quarantined load returns its preserved payload before requireUsable, so saving writes
        // the original text back instead of failing or replacing it.
        if (persistenceOrigin() == Origin.QUARANTINED) {
            return preservedQuarantine();
        }
        requireUsable();
        return DtcJson.toJson(persistence());
    }

    static TraderMissionSavedData decode(String json) {
        try {
            // Tries the current shape first, including the constructor's duplicate checks.
            return new TraderMissionSavedData(TraderSavedDataJson.decode(json, Persistence.class, true));
        } catch (RuntimeException current) {
            try {
                // On failure, falls back to the older shape with empty buried searches and no
                // delivery receipts.
                PreviousPersistence saved = TraderSavedDataJson.decode(json, PreviousPersistence.class, true);
                return new TraderMissionSavedData(new Persistence(saved.active(), saved.pendingItems(),
                        saved.unlockedRoutes(), saved.completedMissions(), saved.pendingNightGeneratorLightCleanup(),
                        List.of(), List.of()));
            } catch (RuntimeException previous) {
                // The older-shape failure carries the current-shape failure as suppressed, so the
                // quarantined instance keeps both reasons.
                previous.addSuppressed(current);
                return new TraderMissionSavedData(json, previous);
            }
        }
    }
}
