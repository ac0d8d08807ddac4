/*
 * Keeps the world's settlement and POI index in one persisted object and layers mutable game state
 * on top of it: reservations that double as mission objective leases, mission phases, fetch picks,
 * block snapshots, sleeper bookkeeping, trader spawn state, external registrations and migration
 * progress. Every public method is synchronized on the instance, and write paths call m_77762_
 * after they change a map. Reads hand back Optionals, copies or unmodifiable views. The loot-node
 * map is derived from the POIs and is kept in step by every path that adds, replaces or drops a
 * POI, decoding included. The whole state crosses the codec as a single JSON string built from the
 * Persistence record.
 */
package de.quavero.settlements.runtime.index;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.mission.BuriedSearchSite;
import de.quavero.settlements.runtime.mission.MissionSleeperThreatJson;
import de.quavero.settlements.runtime.mission.MissionSleeperThreatPlan;
import de.quavero.settlements.runtime.mission.StoredBlockSnapshot;
import de.quavero.settlements.runtime.mission.TraderSpawnState;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationDescriptor;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationKey;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationState;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Persistent index of the world's settlements and POIs, with the state that hangs off them:
 * mission progress and POI objective leases, fetch assignments, temporary block snapshots, sleeper
 * activation receipts and threat plans, trader spawn bookkeeping, external registrations and
 * legacy part migrations. Stored as canonical JSON in {@code data/b7_settlements/settlement_index.dat}.
 * All access is synchronized on the instance; callers may hold the lock across several calls.
 */
public final class SettlementIndexSavedData extends Port211.CodecSavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * decode accepts only documents whose schemaVersion equals this value; any other value is
     * refused rather than read.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * The index is stored as one string value. decode turns that string into a fresh instance, and
     * encode writes every map back, so the whole index is rewritten on each save.
     */
    private static final Codec<SettlementIndexSavedData> CODEC = Codec.STRING
            .xmap(SettlementIndexSavedData::decode, SettlementIndexSavedData::encode);
    /**
     * Pairs the id settlement_index with the no-argument constructor and CODEC; get looks
     * instances up through this type.
     */
    public static final Port211.SavedType<SettlementIndexSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("settlement_index"), SettlementIndexSavedData::new, CODEC);

    /**
     * Keyed by settlement UUID. The LinkedHashMap keeps first-insertion order, which is the order
     * of the encoded list and of traderSettlementIdsInChunk results; replacing a value keeps its
     * position.
     */
    private final Map<UUID, SettlementRecord> settlements = new LinkedHashMap<>();
    /**
     * Keyed by POI UUID. Every put here is paired with unindexLootNodes on the replaced record and
     * indexLootNodes on the new one, otherwise lootNodeAt would answer from stale positions.
     */
    private final Map<UUID, PoiRecord> pois = new LinkedHashMap<>();
    /** dimension -> packed block position -> node lookup, rebuilt from the POIs. */
    private final Map<String, Map<Long, LootNodeLookup>> lootNodes = new HashMap<>();
    /**
     * POI UUID to holder UUID. The holder may be a quest UUID or any other owner id; leaseActive
     * decides whether a holder still blocks others.
     */
    private final Map<UUID, UUID> reservations = new LinkedHashMap<>();
    /**
     * Keyed by quest UUID; each MissionProgress names the one POI it runs on.
     */
    private final Map<UUID, MissionProgress> missions = new LinkedHashMap<>();
    /**
     * At most one assignment per quest, keyed by quest UUID; it is dropped when the quest reaches
     * a terminal phase or its POI is retired.
     */
    private final Map<UUID, FetchAssignment> fetchAssignments = new LinkedHashMap<>();
    /**
     * Keyed by lease id. A TreeMap, so blockSnapshotLeaseIds and encode list the ids in sorted
     * order.
     */
    private final Map<String, StoredBlockSnapshot> blockSnapshots = new TreeMap<>();
    /**
     * Mission UUID to the sleeper group ids already activated for it. The sets are TreeSets, so
     * the copies handed out and the encoded lists are sorted.
     */
    private final Map<UUID, Set<String>> activatedSleeperGroups = new LinkedHashMap<>();
    /**
     * Set semantics over all four record fields make recording the same receipt twice a no-op.
     */
    private final Set<SleeperReceipt> sleeperReceipts = new LinkedHashSet<>();
    /**
     * One plan per mission id, written once by recordSleeperThreatPlan and never replaced by a
     * different plan.
     */
    private final Map<UUID, MissionSleeperThreatPlan> threatPlans = new LinkedHashMap<>();
    /**
     * Holds only settlements whose trader state was written; traderState supplies a default for
     * all others.
     */
    private final Map<UUID, TraderSpawnState> traders = new LinkedHashMap<>();
    /**
     * Sorted by key, so encode writes migrations in key order.
     */
    private final Map<LegacyPartMigrationKey, LegacyPartMigrationState> legacyMigrations = new TreeMap<>();
    /**
     * Keyed by occurrence id; the TreeMap orders encoded capitals by that id.
     */
    private final Map<String, ExternalCapital> externalCapitals = new TreeMap<>();
    /**
     * Keyed by the stable POI UUID derived at registration.
     */
    private final Map<UUID, ExternalPoi> externalPois = new LinkedHashMap<>();
    /**
     * Settlement UUID to the part count passed to restoreGeneratedCityMetadata;
     * generatedStructurePartCount sums these values.
     */
    private final Map<UUID, Integer> generatedStructureParts = new LinkedHashMap<>();
    /** The server whose storage holds this index; not saved. */
    private MinecraftServer server;

    public SettlementIndexSavedData() {
    }

    public static SettlementIndexSavedData get(MinecraftServer server) {
        // requireNonNull fails before the storage lookup. The instance from TYPE.get is shared, so
        // server is set under the instance lock, matching every other access to the fields.
        SettlementIndexSavedData data = TYPE.get(SrvPort.storage(Objects.requireNonNull(server, "server")));
        synchronized (data) {
            data.server = server;
        }
        return data;
    }

    // ---------------------------------------------------------------- settlements and POIs

    public synchronized void registerSettlement(SettlementRecord settlement) {
        Objects.requireNonNull(settlement, "settlement");
        settlements.put(settlement.settlementUuid(), settlement);
        // Only the settlement record is stored. Its poiUuids are not checked against the indexed
        // POIs, so they may name POIs that are registered later.
        m_77762_();
    }

    /** Adds or replaces a POI; its loot nodes become reachable through {@link #lootNodeAt}. */
    public synchronized void registerPoi(PoiRecord poi) {
        Objects.requireNonNull(poi, "poi");
        // Unindexing the previous record before indexing the new one drops loot positions the new
        // record no longer has; positions that both records share are overwritten with the new
        // lookup.
        PoiRecord previous = pois.put(poi.poiUuid(), poi);
        if (previous != null) unindexLootNodes(previous);
        indexLootNodes(poi);
        m_77762_();
    }

    /**
     * Re-registers a generated city's settlement and POIs (for example after a migration) and
     * records how many structure parts its generation placed.
     */
    public synchronized void restoreGeneratedCityMetadata(SettlementRecord settlement, List<PoiRecord> records,
                                                          int generatedParts) {
        Objects.requireNonNull(settlement, "settlement");
        Objects.requireNonNull(records, "pois");
        if (generatedParts < 0) throw new IllegalArgumentException("generated part count must not be negative");
        // Every POI is checked before anything is written, so a list with a foreign POI leaves the
        // index untouched.
        for (PoiRecord poi : records) {
            if (!settlement.settlementUuid().equals(poi.settlementUuid())) {
                throw new IllegalArgumentException("POI " + poi.poiUuid() + " belongs to another settlement");
            }
        }
        settlements.put(settlement.settlementUuid(), settlement);
        for (PoiRecord poi : records) {
            PoiRecord previous = pois.put(poi.poiUuid(), poi);
            if (previous != null) unindexLootNodes(previous);
            indexLootNodes(poi);
        }
        // Replaces any earlier count for the settlement rather than adding to it.
        generatedStructureParts.put(settlement.settlementUuid(), generatedParts);
        m_77762_();
    }

    public synchronized Optional<SettlementRecord> settlement(UUID settlementUuid) {
        // A null id yields empty instead of reaching the map.
        return Optional.ofNullable(settlementUuid == null ? null : settlements.get(settlementUuid));
    }

    public synchronized Optional<PoiRecord> poi(UUID poiUuid) {
        return Optional.ofNullable(poiUuid == null ? null : pois.get(poiUuid));
    }

    public synchronized int settlementCount() {
        return settlements.size();
    }

    public synchronized int poiCount() {
        return pois.size();
    }

    public synchronized int generatedStructurePartCount() {
        // Sum over every stored count. Settlements that never went through
        // restoreGeneratedCityMetadata contribute nothing.
        return generatedStructureParts.values().stream().mapToInt(Integer::intValue).sum();
    }

    public synchronized int lootNodeCount() {
        // Counts loot nodes per POI, not their component positions, so the result can be smaller
        // than the number of entries in lootNodes.
        return pois.values().stream().mapToInt(poi -> poi.lootNodes().size()).sum();
    }

    /** Settlements of the dimension whose bounds lie within maxDistance blocks horizontally, nearest first. */
    public synchronized List<SettlementRecord> findSettlements(String dimension, BlockPos position, int maxDistance) {
        // The square is taken in long so large distances cannot overflow int, and negative
        // distances are clamped to 0. Example: maxDistance 100 gives a limit of 10000, compared
        // with the squared horizontal distance to the bounds; maxDistance -5 gives 0, so only
        // bounds at squared distance 0 pass.
        long limit = (long) Math.max(0, maxDistance) * Math.max(0, maxDistance);
        // Ties in distance are broken by settlement UUID, so the order is the same on every call.
        return settlements.values().stream()
                .filter(settlement -> settlement.dimension().equals(dimension))
                .filter(settlement -> settlement.worldBounds().horizontalDistanceSquared(position) <= limit)
                .sorted(Comparator.<SettlementRecord>comparingLong(
                                settlement -> settlement.worldBounds().horizontalDistanceSquared(position))
                        .thenComparing(SettlementRecord::settlementUuid))
                .toList();
    }

    /**
     * Mission POIs (those with a mission tier of at least minimumMissionTier) of the dimension
     * whose mission bounds lie within maxDistance blocks horizontally, nearest first.
     */
    public synchronized List<PoiRecord> findPois(String dimension, BlockPos position, int maxDistance,
                                                 int minimumMissionTier) {
        // Uses the same clamped long limit as findSettlements. POIs without a mission tier never
        // match, whatever minimumMissionTier is. Distance is measured to missionArea, which falls
        // back to the property and then to the world bounds.
        long limit = (long) Math.max(0, maxDistance) * Math.max(0, maxDistance);
        return pois.values().stream()
                .filter(poi -> poi.dimension().equals(dimension))
                .filter(poi -> poi.missionTier() != null && poi.missionTier().level() >= minimumMissionTier)
                .filter(poi -> missionArea(poi).horizontalDistanceSquared(position) <= limit)
                .sorted(Comparator.<PoiRecord>comparingLong(poi -> missionArea(poi).horizontalDistanceSquared(position))
                        .thenComparing(PoiRecord::poiUuid))
                .toList();
    }

    /** The POI whose property contains the position; the smallest property wins where they nest. */
    public synchronized Optional<PoiRecord> propertyAt(String dimension, BlockPos position) {
        // Nested properties resolve to the one with the smallest block volume, and equal volumes
        // fall back to the lower POI UUID. Example: a 10x5x10 house (500 blocks) inside a 40x20x40
        // plot (32000 blocks) wins for any position inside the house.
        return pois.values().stream()
                .filter(poi -> poi.dimension().equals(dimension))
                .filter(poi -> property(poi).contains(position))
                .min(Comparator.<PoiRecord>comparingLong(poi -> volume(property(poi)))
                        .thenComparing(PoiRecord::poiUuid));
    }

    public synchronized boolean hasPropertyAt(ResourceLocation dimension, BlockPos position) {
        // The ResourceLocation is turned into a string with toString because the dimensions stored
        // on POIs are strings.
        return propertyAt(dimension.toString(), position).isPresent();
    }

    /** The loot node one of whose component blocks sits at the position. */
    public synchronized Optional<LootNodeLookup> lootNodeAt(String dimension, BlockPos position) {
        // Reads the derived lootNodes map instead of scanning the POIs. The key is the position's
        // m_121878_ value, so a lookup finds a node only when that value equals the m_121882_ key
        // written by indexLootNodes for the same coordinates.
        Map<Long, LootNodeLookup> byPosition = lootNodes.get(dimension);
        return Optional.ofNullable(byPosition == null ? null : byPosition.get(position.m_121878_()));
    }

    // ---------------------------------------------------------------- reservations and missions

    /** Reserves the POI for the owner; true when it is now held by that owner. */
    public synchronized boolean reserve(UUID poiUuid, UUID ownerUuid) {
        // Unknown POIs cannot be reserved. Reserving again for the current holder returns true
        // without a write.
        if (poiUuid == null || ownerUuid == null || !pois.containsKey(poiUuid)) return false;
        UUID current = reservations.get(poiUuid);
        // Another holder blocks only while leaseActive counts its lease. A holder whose mission is
        // terminal, or now on another POI, is overwritten.
        if (current != null && !current.equals(ownerUuid) && leaseActive(poiUuid, current)) return false;
        if (!ownerUuid.equals(current)) {
            reservations.put(poiUuid, ownerUuid);
            m_77762_();
        }
        return true;
    }

    /** Releases the POI when the owner holds it. */
    public synchronized boolean release(UUID poiUuid, UUID ownerUuid) {
        // Only the current holder can release. A lapsed lease held by someone else stays in place
        // here.
        if (poiUuid == null || ownerUuid == null || !ownerUuid.equals(reservations.get(poiUuid))) return false;
        reservations.remove(poiUuid);
        m_77762_();
        return true;
    }

    /**
     * True when the mission holds the POI's reservation and, if the index tracks the mission,
     * the mission is not terminal.
     */
    public synchronized boolean ownsObjectiveLease(UUID poiUuid, UUID missionUuid) {
        // A holder with no mission record passes leaseActive, so any owner id stored in
        // reservations counts, unless it is a tracked mission that has ended or moved.
        return poiUuid != null && missionUuid != null && missionUuid.equals(reservations.get(poiUuid))
                && leaseActive(poiUuid, missionUuid);
    }

    /**
     * Records an OFFERED mission for the POI. An identical existing offer is returned again; a
     * mission id already used otherwise, an unknown POI or a blank capability give empty.
     */
    public synchronized Optional<MissionProgress> offerMission(UUID poiUuid, UUID questUuid, String capability) {
        // capability must be non-blank and the POI already indexed. An unknown POI is not
        // registered on the fly.
        if (poiUuid == null || questUuid == null || capability == null || capability.isBlank()
                || !pois.containsKey(poiUuid)) {
            return Optional.empty();
        }
        MissionProgress existing = missions.get(questUuid);
        // Re-offering is idempotent only while the mission is still OFFERED for the same POI and
        // capability. Once it has moved on, the same quest UUID is refused.
        if (existing != null) {
            return existing.poiUuid().equals(poiUuid) && existing.capability().equals(capability)
                    && existing.phase() == MissionPhase.OFFERED ? Optional.of(existing) : Optional.empty();
        }
        // New missions start in OFFERED with 1L as the last MissionProgress argument. Offering
        // does not reserve the POI; that happens on the move to STARTED.
        MissionProgress offered = new MissionProgress(questUuid, poiUuid, capability, MissionPhase.OFFERED, 1L);
        missions.put(questUuid, offered);
        m_77762_();
        return Optional.of(offered);
    }

    public synchronized Optional<MissionProgress> missionProgress(UUID questUuid) {
        return Optional.ofNullable(questUuid == null ? null : missions.get(questUuid));
    }

    /**
     * Compare-and-set of the mission phase. Starting takes the POI's objective lease (and fails
     * while another live mission holds it); a terminal phase releases the lease and the fetch
     * assignment.
     */
    public synchronized boolean transitionMission(UUID questUuid, MissionPhase expected, MissionPhase next) {
        MissionProgress current = questUuid == null ? null : missions.get(questUuid);
        // Compare-and-set: the stored phase must equal expected, and canTransitionTo must allow
        // next, otherwise nothing changes.
        if (current == null || current.phase() != expected || !current.phase().canTransitionTo(next)) return false;
        UUID poiUuid = current.poiUuid();
        // Only the move to STARTED claims the lease. A live other holder fails the whole
        // transition before the phase is written, while a lapsed holder is displaced.
        if (next == MissionPhase.STARTED) {
            UUID holder = reservations.get(poiUuid);
            if (holder != null && !holder.equals(questUuid) && leaseActive(poiUuid, holder)) return false;
            reservations.put(poiUuid, questUuid);
        }
        // advance builds the replacement record; the LinkedHashMap keeps the quest's original
        // position.
        missions.put(questUuid, current.advance(next));
        if (next.terminal()) {
            // The lease is dropped only while this quest still holds it, so a terminal quest never
            // frees a POI that another owner took over. Its fetch assignment is removed either
            // way.
            if (questUuid.equals(reservations.get(poiUuid))) reservations.remove(poiUuid);
            fetchAssignments.remove(questUuid);
        }
        m_77762_();
        return true;
    }

    /** The latest mission recorded for a wilderness POI. */
    public synchronized Optional<MissionProgress> wildernessMissionProgress(UUID poiUuid) {
        // Passes the POI record to BuriedSearchSite.wilderness, or null for a null or unknown id.
        PoiRecord poi = poiUuid == null ? null : pois.get(poiUuid);
        if (!BuriedSearchSite.wilderness(poi)) return Optional.empty();
        // missions iterates in first-insertion order, so the last match is the quest that was
        // first recorded most recently; a later phase change does not move it.
        MissionProgress latest = null;
        for (MissionProgress progress : missions.values()) {
            if (progress.poiUuid().equals(poiUuid)) latest = progress;
        }
        return Optional.ofNullable(latest);
    }

    /** Every indexed wilderness POI, in index order. */
    public synchronized List<PoiRecord> wildernessMissionPois() {
        return pois.values().stream().filter(BuriedSearchSite::wilderness).toList();
    }

    /** Drops a wilderness POI with its missions, lease, fetch assignment and sleeper state. */
    public synchronized boolean retireWildernessPoi(UUID poiUuid) {
        PoiRecord poi = poiUuid == null ? null : pois.get(poiUuid);
        if (!BuriedSearchSite.wilderness(poi)) return false;
        pois.remove(poiUuid);
        unindexLootNodes(poi);
        reservations.remove(poiUuid);
        // Quest ids are collected into a list first, so the missions map is not changed while it
        // is being streamed.
        List<UUID> retired = missions.values().stream().filter(progress -> progress.poiUuid().equals(poiUuid))
                .map(MissionProgress::questUuid).toList();
        retired.forEach(missionUuid -> {
            missions.remove(missionUuid);
            fetchAssignments.remove(missionUuid);
            activatedSleeperGroups.remove(missionUuid);
            threatPlans.remove(missionUuid);
        });
        // Receipts carry the POI id, so they are removed by POI rather than through the retired
        // missions.
        sleeperReceipts.removeIf(receipt -> receipt.poiUuid().equals(poiUuid));
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- fetch assignments

    public synchronized Optional<FetchAssignment> fetchAssignment(UUID missionUuid) {
        return Optional.ofNullable(missionUuid == null ? null : fetchAssignments.get(missionUuid));
    }

    /**
     * Picks and stores the fetch candidate of a quest that holds the POI's objective lease. An
     * existing assignment of the quest for this POI is returned unchanged. Candidates held by
     * other quests or refused by the predicate are skipped; the pick among the rest is weighted
     * and seeded by quest, POI and part index, so it is repeatable.
     */
    public synchronized Optional<FetchAssignment> selectFetch(UUID questUuid, UUID poiUuid, int partIndex,
                                                              Predicate<WorldFetchCandidate> available) {
        // Only a quest that holds a live objective lease on this POI may pick; ownsObjectiveLease
        // also rejects null ids.
        if (questUuid == null || poiUuid == null || !ownsObjectiveLease(poiUuid, questUuid)) return Optional.empty();
        FetchAssignment existing = fetchAssignments.get(questUuid);
        // An existing assignment is never re-rolled. One held for a different POI yields empty
        // rather than a second assignment.
        if (existing != null) {
            return poiUuid.equals(existing.poiUuid()) ? Optional.of(existing) : Optional.empty();
        }
        PoiRecord poi = pois.get(poiUuid);
        // Candidate ids already assigned to other quests on this POI, so two quests never share
        // one candidate.
        Set<String> taken = new TreeSet<>();
        fetchAssignments.values().stream().filter(assignment -> poiUuid.equals(assignment.poiUuid()))
                .forEach(assignment -> taken.add(assignment.candidateId()));
        // A null predicate accepts every remaining candidate. Sorting by fallbackPriority and then
        // by candidate id fixes the order, which keeps the seeded pick repeatable.
        List<WorldFetchCandidate> candidates = poi.fetchCandidates().stream()
                .filter(candidate -> !taken.contains(candidate.candidateId()))
                .filter(candidate -> available == null || available.test(candidate))
                .sorted(Comparator.comparingInt(WorldFetchCandidate::fallbackPriority)
                        .thenComparing(WorldFetchCandidate::candidateId))
                .toList();
        if (candidates.isEmpty()) return Optional.empty();
        // The same quest, POI and part index always give the same seed, and so the same pick while
        // the candidates are unchanged.
        long seed = seed("dtc-fetch-selection-1", questUuid, poiUuid, partIndex);
        // Only candidates that share the lowest fallbackPriority value take part. Higher values
        // are reached only when every lower one is taken or refused.
        int bestPriority = candidates.get(0).fallbackPriority();
        List<WorldFetchCandidate> best = candidates.stream()
                .filter(candidate -> candidate.fallbackPriority() == bestPriority).toList();
        double total = best.stream().mapToDouble(candidate -> Math.max(0.0, candidate.weight())).sum();
        // Default pick by seed modulo count. It is kept when every weight is zero or negative, and
        // floorMod keeps the index non-negative for negative seeds.
        WorldFetchCandidate chosen = best.get(Math.floorMod(seed, best.size()));
        if (total > 0.0) {
            // The top 53 bits of the seed times 2^-53 give a fraction in [0, 1), which is scaled
            // by the total weight. The loop then subtracts each clamped weight until the cursor
            // drops below zero. Example: weights 1 and 3 give a total of 4, and a fraction of
            // 0.625 gives a cursor of 2.5. After the first candidate it is 1.5, after the second
            // -1.5, so the second is chosen.
            double cursor = ((seed >>> 11) * 0x1.0p-53) * total;
            for (WorldFetchCandidate candidate : best) {
                cursor -= Math.max(0.0, candidate.weight());
                if (cursor < 0.0) {
                    chosen = candidate;
                    break;
                }
            }
        }
        // The seed is stored with the assignment alongside the chosen candidate's id and position.
        FetchAssignment assignment = new FetchAssignment(questUuid, poiUuid, chosen.candidateId(),
                chosen.position(), seed);
        fetchAssignments.put(questUuid, assignment);
        m_77762_();
        return Optional.of(assignment);
    }

    /** Removes the mission's assignment for that POI; true when one was removed. */
    public synchronized boolean clearFetchAssignment(UUID missionUuid, UUID poiUuid) {
        FetchAssignment assignment = missionUuid == null ? null : fetchAssignments.get(missionUuid);
        // A mismatched POI leaves the assignment in place. Objects.equals lets a null poiUuid
        // match only an assignment with a null POI.
        if (assignment == null || !Objects.equals(assignment.poiUuid(), poiUuid)) return false;
        fetchAssignments.remove(missionUuid);
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- temporary block snapshots

    public synchronized Optional<StoredBlockSnapshot> blockSnapshot(String leaseId) {
        return Optional.ofNullable(leaseId == null ? null : blockSnapshots.get(leaseId));
    }

    /** Stores the original block of a lease; a different snapshot under the same lease is refused. */
    public synchronized boolean storeBlockSnapshot(StoredBlockSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        StoredBlockSnapshot existing = blockSnapshots.get(snapshot.leaseId());
        // Storing is idempotent: the same snapshot again returns true without a write, and the
        // first block stored under a lease is never overwritten.
        if (existing != null) return existing.equals(snapshot);
        blockSnapshots.put(snapshot.leaseId(), snapshot);
        m_77762_();
        return true;
    }

    public synchronized boolean removeBlockSnapshot(String leaseId) {
        // An unknown or null lease id returns false without calling m_77762_.
        if (leaseId == null || blockSnapshots.remove(leaseId) == null) return false;
        m_77762_();
        return true;
    }

    /** Lease ids starting with the prefix, in sorted order. */
    public synchronized List<String> blockSnapshotLeaseIds(String prefix) {
        // blockSnapshots is a TreeMap, so the matching ids come out in lexical order.
        return blockSnapshots.keySet().stream().filter(id -> id.startsWith(prefix)).toList();
    }

    // ---------------------------------------------------------------- sleepers

    public synchronized Set<String> activatedSleeperGroups(UUID missionUuid) {
        Set<String> groups = missionUuid == null ? null : activatedSleeperGroups.get(missionUuid);
        // Returns a sorted copy, so later activations never appear in a set already handed out.
        return groups == null ? Set.of() : Collections.unmodifiableSet(new TreeSet<>(groups));
    }

    /** Marks groups activated for the mission and returns those that were not activated before. */
    public synchronized Set<String> activateSleeperGroups(UUID missionUuid, Set<String> groups) {
        Objects.requireNonNull(missionUuid, "missionUuid");
        // The stored set is created on first use, even if nothing ends up added. Null group ids
        // are skipped, but groups itself must not be null.
        Set<String> stored = activatedSleeperGroups.computeIfAbsent(missionUuid, ignored -> new TreeSet<>());
        Set<String> added = new TreeSet<>();
        for (String group : groups) {
            if (group != null && stored.add(group)) added.add(group);
        }
        if (!added.isEmpty()) m_77762_();
        return Collections.unmodifiableSet(added);
    }

    public synchronized boolean hasSleeperAnchorReceipt(UUID poiUuid, UUID missionUuid, String groupId, String anchorId) {
        return sleeperReceipts.contains(new SleeperReceipt(poiUuid, missionUuid, groupId, anchorId));
    }

    /** Records that an anchor's sleeper was started for the mission; true when recorded or already present. */
    public synchronized boolean recordSleeperAnchorReceipt(UUID poiUuid, UUID missionUuid, String groupId, String anchorId) {
        if (poiUuid == null || missionUuid == null || groupId == null || anchorId == null) return false;
        // Adding a receipt that already exists returns true without a write, so callers can retry
        // safely.
        if (sleeperReceipts.add(new SleeperReceipt(poiUuid, missionUuid, groupId, anchorId))) m_77762_();
        return true;
    }

    /** Forgets the receipts of the POI (or activation key) and the groups of missions on it. */
    public synchronized void clearMissionActivation(UUID poiUuid) {
        if (poiUuid == null) return;
        // Mission ids come both from receipts under this id and from missions on the POI. Groups
        // of a mission are therefore cleared even when the mission is recorded for another POI, or
        // not recorded at all.
        Set<UUID> missionIds = new LinkedHashSet<>();
        sleeperReceipts.stream().filter(receipt -> receipt.poiUuid().equals(poiUuid))
                .forEach(receipt -> missionIds.add(receipt.missionUuid()));
        missions.values().stream().filter(progress -> progress.poiUuid().equals(poiUuid))
                .forEach(progress -> missionIds.add(progress.questUuid()));
        // changed accumulates across both removals, so m_77762_ runs at most once.
        boolean changed = sleeperReceipts.removeIf(receipt -> receipt.poiUuid().equals(poiUuid));
        for (UUID missionUuid : missionIds) {
            changed |= activatedSleeperGroups.remove(missionUuid) != null;
        }
        if (changed) m_77762_();
    }

    public synchronized Optional<MissionSleeperThreatPlan> sleeperThreatPlan(UUID missionUuid) {
        return Optional.ofNullable(missionUuid == null ? null : threatPlans.get(missionUuid));
    }

    /** Stores the mission's threat plan once; a different plan for the same mission is refused. */
    public synchronized boolean recordSleeperThreatPlan(MissionSleeperThreatPlan plan) {
        Objects.requireNonNull(plan, "plan");
        MissionSleeperThreatPlan existing = threatPlans.get(plan.missionId());
        // Repeating an equal plan returns true; a different plan leaves the stored one in place
        // and returns false.
        if (existing != null) return existing.equals(plan);
        threatPlans.put(plan.missionId(), plan);
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- traders

    /** The trader anchor of the settlement's trader POI. */
    public synchronized Optional<WorldTraderAnchor> traderAnchor(UUID settlementUuid) {
        SettlementRecord settlement = settlementUuid == null ? null : settlements.get(settlementUuid);
        // Empty when the settlement is unknown, names no trader POI, that POI is not indexed, or
        // the POI has no trader anchor.
        if (settlement == null || settlement.traderPoiUuid() == null) return Optional.empty();
        PoiRecord trader = pois.get(settlement.traderPoiUuid());
        return Optional.ofNullable(trader == null ? null : trader.traderAnchor());
    }

    /** Settlements whose trader anchor stands in the chunk, in index order. */
    public synchronized List<UUID> traderSettlementIdsInChunk(String dimension, ChunkPos chunk) {
        List<UUID> result = new ArrayList<>();
        for (SettlementRecord settlement : settlements.values()) {
            // Goes through traderAnchor for every settlement, so each call scans the whole index;
            // the reentrant lock is already held.
            WorldTraderAnchor anchor = traderAnchor(settlement.settlementUuid()).orElse(null);
            if (anchor == null || !anchor.position().dimension().equals(dimension)) continue;
            // An arithmetic shift by 4 is floor division by 16, which gives the chunk coordinate:
            // x 37 gives 2, and x -1 gives -1. The result is compared with chunk.f_45578_ and
            // f_45579_.
            if ((anchor.position().x() >> 4) == chunk.f_45578_ && (anchor.position().z() >> 4) == chunk.f_45579_) {
                result.add(settlement.settlementUuid());
            }
        }
        return result;
    }

    /** The settlement and its trader POI (with an anchor) are indexed, so the trader can be placed. */
    public synchronized boolean traderEnvironmentMaterialized(UUID settlementUuid) {
        return traderAnchor(settlementUuid).isPresent();
    }

    public synchronized TraderSpawnState traderState(UUID settlementUuid) {
        Objects.requireNonNull(settlementUuid, "settlementUuid");
        // A settlement without stored state gets a fresh state that is not activated, not spawned
        // and has no entity. That default is not stored.
        return traders.getOrDefault(settlementUuid, new TraderSpawnState(settlementUuid, false, false, null));
    }

    public synchronized void markTraderActivated(UUID settlementUuid) {
        TraderSpawnState state = traderState(settlementUuid);
        // Writes only the first time, and carries over spawned and the entity.
        if (!state.activated()) {
            traders.put(settlementUuid, new TraderSpawnState(settlementUuid, true, state.spawned(), state.entityUuid()));
            m_77762_();
        }
    }

    public synchronized void markTraderSpawned(UUID settlementUuid, UUID entityUuid) {
        Objects.requireNonNull(entityUuid, "entityUuid");
        TraderSpawnState state = traderState(settlementUuid);
        // Writes when the trader is not yet spawned or the entity changed; the activated flag is
        // carried over.
        if (!state.spawned() || !entityUuid.equals(state.entityUuid())) {
            traders.put(settlementUuid, new TraderSpawnState(settlementUuid, state.activated(), true, entityUuid));
            m_77762_();
        }
    }

    /**
     * Binds the trader entity to the settlement. Refused when the settlement already has another
     * entity or the entity belongs to another settlement.
     */
    public synchronized boolean reserveTraderEntity(UUID settlementUuid, UUID entityUuid) {
        if (settlementUuid == null || entityUuid == null) return false;
        TraderSpawnState state = traderState(settlementUuid);
        // Once bound, a settlement keeps its entity: the same entity returns true and any other
        // returns false.
        if (state.entityUuid() != null) return state.entityUuid().equals(entityUuid);
        // An entity may be bound to at most one settlement; the scan skips this settlement's own
        // entry.
        for (TraderSpawnState other : traders.values()) {
            if (!other.settlementUuid().equals(settlementUuid) && entityUuid.equals(other.entityUuid())) return false;
        }
        traders.put(settlementUuid, new TraderSpawnState(settlementUuid, state.activated(), state.spawned(), entityUuid));
        m_77762_();
        return true;
    }

    /** The canonical tier chain: the macro plan's trader anchors matched to indexed trader settlements. */
    public synchronized Optional<MacroPlanTraderChain.Chain> macroPlanTraderChain() {
        // Hands over the live settlement values and POI map while this lock is held, together with
        // the server set by get.
        return MacroPlanTraderChain.fromLayout(server, settlements.values(), pois);
    }

    // ---------------------------------------------------------------- external registrations

    public synchronized boolean requiresTraderSafezone(UUID settlementUuid) {
        // True when any registered capital that asked for a safezone names this settlement.
        return settlementUuid != null && externalCapitals.values().stream()
                .anyMatch(capital -> capital.requiresSafezone() && capital.settlementUuid().equals(settlementUuid));
    }

    public synchronized ExternalCapitalRegistration registerExternalCapital(String stableId, SettlementRecord settlement,
                                                                            PoiRecord traderPoi) {
        return registerCapital(stableId, settlement, traderPoi, false);
    }

    public synchronized ExternalCapitalRegistration registerExternalCapitalRequiringSafezone(
            String occurrenceId, SettlementRecord settlement, PoiRecord traderPoi) {
        return registerCapital(occurrenceId, settlement, traderPoi, true);
    }

    private ExternalCapitalRegistration registerCapital(String occurrenceId, SettlementRecord settlement,
                                                        PoiRecord traderPoi, boolean requiresSafezone) {
        // The expected UUIDs derive only from the occurrence id, so registering the same
        // occurrence again always targets the same records.
        UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(occurrenceId);
        UUID traderPoiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(occurrenceId);
        Objects.requireNonNull(settlement, "settlement");
        Objects.requireNonNull(traderPoi, "traderPoi");
        // Both records must use the derived UUIDs and point at each other: the settlement names
        // the POI as its trader and lists it, and the POI names the settlement.
        if (!settlement.settlementUuid().equals(settlementUuid) || !traderPoi.poiUuid().equals(traderPoiUuid)
                || !traderPoiUuid.equals(settlement.traderPoiUuid())
                || !settlementUuid.equals(traderPoi.settlementUuid())
                || !settlement.poiUuids().contains(traderPoiUuid)) {
            throw new IllegalArgumentException("external capital records must use the stable UUIDs of " + occurrenceId);
        }
        if (traderPoi.traderAnchor() == null || !traderPoi.dimension().equals(settlement.dimension())) {
            throw new IllegalArgumentException("external capital needs a trader anchor in its own dimension");
        }
        ExternalCapital previous = externalCapitals.get(occurrenceId);
        externalCapitals.put(occurrenceId, new ExternalCapital(occurrenceId, settlementUuid, traderPoiUuid,
                requiresSafezone || (previous != null && previous.requiresSafezone())));
        settlements.put(settlementUuid, settlement);
        // Same replace-and-reindex step as registerPoi, so loot positions of an older trader POI
        // are dropped.
        PoiRecord replaced = pois.put(traderPoiUuid, traderPoi);
        if (replaced != null) unindexLootNodes(replaced);
        indexLootNodes(traderPoi);
        m_77762_();
        // The outcome depends only on whether the occurrence id was already known; the records are
        // replaced in both cases.
        return new ExternalCapitalRegistration(settlementUuid, traderPoiUuid, previous == null
                ? ExternalCapitalRegistration.Outcome.REGISTERED
                : ExternalCapitalRegistration.Outcome.ALREADY_REGISTERED);
    }

    public synchronized ExternalMissionPoiRegistration registerExternalMissionPoi(UUID settlementUuid, String stableId,
                                                                                  PoiRecord poi) {
        // The POI UUID is derived from the settlement UUID and stableId, and the region is left
        // null.
        return registerExternalPoi(settlementUuid, null, ExternalMissionPoiRegistration.stablePoiUuid(settlementUuid, stableId),
                stableId, poi);
    }

    /** A mission POI of a region around the settlement; its stable UUID is derived from the region. */
    public synchronized ExternalMissionPoiRegistration registerExternalRegionalMissionPoi(
            UUID settlementUuid, UUID regionUuid, String stableId, PoiRecord poi) {
        Objects.requireNonNull(regionUuid, "regionUuid");
        // Derived from the region instead, so the same stableId in two regions gives two distinct
        // POIs.
        return registerExternalPoi(settlementUuid, regionUuid, ExternalMissionPoiRegistration.stablePoiUuid(regionUuid, stableId),
                stableId, poi);
    }

    private ExternalMissionPoiRegistration registerExternalPoi(UUID settlementUuid, UUID regionUuid, UUID poiUuid,
                                                               String stableId, PoiRecord poi) {
        Objects.requireNonNull(poi, "poi");
        SettlementRecord settlement = settlements.get(settlementUuid);
        // The settlement must already be registered; an unknown settlementUuid ends here before
        // anything is written.
        if (settlement == null) throw new IllegalStateException("external mission POI needs a registered settlement");
        // Mission POIs may not carry a trader anchor, which keeps them apart from the capital's
        // trader POI.
        if (!poi.poiUuid().equals(poiUuid) || !settlementUuid.equals(poi.settlementUuid())
                || !poi.dimension().equals(settlement.dimension()) || poi.traderAnchor() != null) {
            throw new IllegalArgumentException("external mission POI must use its stable UUID, settlement and dimension: "
                    + stableId);
        }
        // The previous entry only decides the outcome; the region, stable id and settlement are
        // overwritten.
        ExternalPoi previous = externalPois.put(poiUuid, new ExternalPoi(settlementUuid, regionUuid, stableId, poiUuid));
        PoiRecord replaced = pois.put(poiUuid, poi);
        if (replaced != null) unindexLootNodes(replaced);
        indexLootNodes(poi);
        // The settlement record is rebuilt with the POI appended only when it is missing, so
        // registering again never duplicates the UUID.
        if (!settlement.poiUuids().contains(poiUuid)) {
            List<UUID> poiUuids = new ArrayList<>(settlement.poiUuids());
            poiUuids.add(poiUuid);
            settlements.put(settlementUuid, new SettlementRecord(settlement.settlementUuid(), settlement.size(),
                    settlement.dimension(), settlement.worldBounds(), settlement.generationSeed(), poiUuids,
                    settlement.traderPoiUuid(), settlement.roadPlan()));
        }
        m_77762_();
        return new ExternalMissionPoiRegistration(poiUuid, previous == null
                ? ExternalMissionPoiRegistration.Outcome.REGISTERED
                : ExternalMissionPoiRegistration.Outcome.ALREADY_REGISTERED);
    }

    // ---------------------------------------------------------------- legacy part migrations

    public synchronized Optional<LegacyPartMigrationState> legacyPartMigration(LegacyPartMigrationKey key) {
        return Optional.ofNullable(key == null ? null : legacyMigrations.get(key));
    }

    /** The stored state of the descriptor's key, created pending (or native when certified) on first use. */
    public synchronized LegacyPartMigrationState ensureLegacyPartMigration(LegacyPartMigrationDescriptor descriptor,
                                                                           boolean nativeWorldgenCertified) {
        Objects.requireNonNull(descriptor, "descriptor");
        // Existing state wins, so nativeWorldgenCertified matters only when the state is first
        // created.
        LegacyPartMigrationState existing = legacyMigrations.get(descriptor.key());
        if (existing != null) return existing;
        LegacyPartMigrationState created = nativeWorldgenCertified
                ? LegacyPartMigrationState.nativeWorldgen(descriptor)
                : LegacyPartMigrationState.pending(descriptor);
        legacyMigrations.put(descriptor.key(), created);
        m_77762_();
        return created;
    }

    public synchronized LegacyPartMigrationState recordLegacyPartSliceComplete(LegacyPartMigrationKey key, long chunkSlice) {
        return updateMigration(key, state -> state.recordSliceComplete(chunkSlice));
    }

    public synchronized LegacyPartMigrationState recordLegacyPartSliceConflict(LegacyPartMigrationKey key, long chunkSlice,
                                                                               WorldPoint position) {
        return updateMigration(key, state -> state.recordConflict(chunkSlice, position));
    }

    public synchronized LegacyPartMigrationState markLegacyPartAssetMismatch(LegacyPartMigrationKey key) {
        return updateMigration(key, LegacyPartMigrationState::markAssetMismatch);
    }

    private LegacyPartMigrationState updateMigration(LegacyPartMigrationKey key,
                                                     java.util.function.UnaryOperator<LegacyPartMigrationState> change) {
        LegacyPartMigrationState current = legacyMigrations.get(Objects.requireNonNull(key, "key"));
        // Updates need the key to be tracked through ensureLegacyPartMigration first.
        if (current == null) throw new IllegalStateException("legacy part migration is not tracked: " + key);
        LegacyPartMigrationState next = change.apply(current);
        // Results are compared by equals; an unchanged state is neither written nor followed by
        // m_77762_.
        if (!next.equals(current)) {
            legacyMigrations.put(key, next);
            m_77762_();
        }
        return next;
    }

    // ---------------------------------------------------------------- internals

    private boolean leaseActive(UUID poiUuid, UUID ownerUuid) {
        // A holder counts as live when no mission is recorded under its id, or when its mission is
        // not terminal and still on this POI. Example: a quest that reached a terminal phase no
        // longer blocks reserve or a STARTED transition, even if a reservation entry still names
        // it.
        MissionProgress progress = missions.get(ownerUuid);
        return progress == null || (!progress.phase().terminal() && progress.poiUuid().equals(poiUuid));
    }

    private void indexLootNodes(PoiRecord poi) {
        for (WorldLootNode node : poi.lootNodes()) {
            // One lookup per node is shared by all of that node's component positions.
            LootNodeLookup lookup = new LootNodeLookup(poi.settlementUuid(), poi.poiUuid(), node);
            for (WorldPoint point : node.componentPositions()) {
                // Positions are bucketed by dimension and keyed by m_121882_ of the coordinates. A
                // later POI with a node on the same block replaces the earlier lookup.
                lootNodes.computeIfAbsent(point.dimension(), ignored -> new HashMap<>())
                        .put(BlockPos.m_121882_(point.x(), point.y(), point.z()), lookup);
            }
        }
    }

    private void unindexLootNodes(PoiRecord poi) {
        for (WorldLootNode node : poi.lootNodes()) {
            for (WorldPoint point : node.componentPositions()) {
                Map<Long, LootNodeLookup> byPosition = lootNodes.get(point.dimension());
                if (byPosition == null) continue;
                long key = BlockPos.m_121882_(point.x(), point.y(), point.z());
                LootNodeLookup lookup = byPosition.get(key);
                // Only entries still owned by this POI are removed, so a block taken over by
                // another POI keeps that POI's lookup.
                if (lookup != null && lookup.poiUuid().equals(poi.poiUuid())) byPosition.remove(key);
            }
        }
    }

    private static BlockBox property(PoiRecord poi) {
        // Falls back to the world bounds when no property bounds are set.
        return poi.propertyBounds() != null ? poi.propertyBounds() : poi.worldBounds();
    }

    private static BlockBox missionArea(PoiRecord poi) {
        // Falls back to the property, and through property to the world bounds.
        return poi.missionBounds() != null ? poi.missionBounds() : property(poi);
    }

    private static long volume(BlockBox box) {
        // Bounds are inclusive, hence the +1 per axis, and long arithmetic avoids overflow on
        // large boxes. Example: x 0..9, y 0..4 and z 0..9 give 10*5*10 = 500.
        return ((long) box.maxX() - box.minX() + 1) * ((long) box.maxY() - box.minY() + 1)
                * ((long) box.maxZ() - box.minZ() + 1);
    }

    private static long seed(String domain, UUID first, UUID second, int index) {
        // Name-based UUID over the NUL-separated domain, both ids and the index, so a different
        // domain string gives an unrelated seed. XOR of the two halves folds it into one long.
        UUID hashed = UUID.nameUUIDFromBytes((domain + '\0' + first + '\0' + second + '\0' + index)
                .getBytes(StandardCharsets.UTF_8));
        return hashed.getMostSignificantBits() ^ hashed.getLeastSignificantBits();
    }

    /**
     * Equality over all four fields backs the receipt set and hasSleeperAnchorReceipt.
     */
    private record SleeperReceipt(UUID poiUuid, UUID missionUuid, String groupId, String anchorId) {}

    private record ExternalCapital(String occurrenceId, UUID settlementUuid, UUID traderPoiUuid,
                                   boolean requiresSafezone) {}

    private record ExternalPoi(UUID settlementUuid, UUID regionUuid, String stableId, UUID poiUuid) {}

    /**
     * Exists only for the stored document; in memory the same pairs live in the reservations map.
     */
    private record Reservation(UUID poiUuid, UUID ownerUuid) {}

    private record SleeperGroups(UUID missionUuid, List<String> groups) {}

    private record GeneratedParts(UUID settlementUuid, int parts) {}

    /** The stored document; threat plans are kept as raw JSON and read by MissionSleeperThreatJson. */
    private record Persistence(
            int schemaVersion,
            List<SettlementRecord> settlements,
            List<PoiRecord> pois,
            List<Reservation> reservations,
            List<MissionProgress> missions,
            List<FetchAssignment> fetchAssignments,
            List<StoredBlockSnapshot> blockSnapshots,
            List<SleeperGroups> activatedSleeperGroups,
            List<SleeperReceipt> sleeperReceipts,
            JsonElement sleeperThreatPlans,
            List<TraderSpawnState> traders,
            List<LegacyPartMigrationState> legacyMigrations,
            List<ExternalCapital> externalCapitals,
            List<ExternalPoi> externalPois,
            List<GeneratedParts> generatedParts) {}

    /**
     * Each plan is serialized with DtcJson and parsed back into a JsonElement, so plans nest as
     * JSON objects in the document instead of as quoted strings. Lists are copied in map order,
     * which is insertion or key order depending on each field.
     */
    private synchronized String encode() {
        JsonArray plans = new JsonArray();
        threatPlans.values().forEach(plan -> plans.add(JsonParser.parseString(DtcJson.toJson(plan))));
        return DtcJson.toJson(new Persistence(
                SCHEMA_VERSION,
                List.copyOf(settlements.values()),
                List.copyOf(pois.values()),
                reservations.entrySet().stream().map(entry -> new Reservation(entry.getKey(), entry.getValue())).toList(),
                List.copyOf(missions.values()),
                List.copyOf(fetchAssignments.values()),
                List.copyOf(blockSnapshots.values()),
                activatedSleeperGroups.entrySet().stream()
                        .map(entry -> new SleeperGroups(entry.getKey(), List.copyOf(entry.getValue()))).toList(),
                List.copyOf(sleeperReceipts),
                plans,
                List.copyOf(traders.values()),
                List.copyOf(legacyMigrations.values()),
                List.copyOf(externalCapitals.values()),
                List.copyOf(externalPois.values()),
                generatedStructureParts.entrySet().stream()
                        .map(entry -> new GeneratedParts(entry.getKey(), entry.getValue())).toList()));
    }

    /**
     * A document that cannot be read is not silently replaced by an empty index: the error is
     * rethrown so the world does not overwrite its settlement data.
     */
    private static SettlementIndexSavedData decode(String json) {
        Persistence stored;
        try {
            // Any parse failure is logged and rethrown, so a broken document is never read as an
            // empty index.
            stored = DtcJson.fromJson(json, Persistence.class);
        } catch (RuntimeException exception) {
            LOGGER.error("DTC settlement index cannot be decoded", exception);
            throw exception;
        }
        // A null result or a different schema version is refused in the same way.
        if (stored == null || stored.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalStateException("unsupported DTC settlement index schema "
                    + (stored == null ? "null" : stored.schemaVersion()));
        }
        // Loot nodes are rebuilt from the POIs as they load. server stays unset until get assigns
        // it.
        SettlementIndexSavedData data = new SettlementIndexSavedData();
        nonNull(stored.settlements()).forEach(settlement -> data.settlements.put(settlement.settlementUuid(), settlement));
        nonNull(stored.pois()).forEach(poi -> {
            data.pois.put(poi.poiUuid(), poi);
            data.indexLootNodes(poi);
        });
        nonNull(stored.reservations()).forEach(entry -> data.reservations.put(entry.poiUuid(), entry.ownerUuid()));
        nonNull(stored.missions()).forEach(progress -> data.missions.put(progress.questUuid(), progress));
        nonNull(stored.fetchAssignments()).forEach(assignment -> data.fetchAssignments.put(assignment.questUuid(), assignment));
        nonNull(stored.blockSnapshots()).forEach(snapshot -> data.blockSnapshots.put(snapshot.leaseId(), snapshot));
        // Group lists go back into TreeSets, and a null list becomes an empty set.
        nonNull(stored.activatedSleeperGroups()).forEach(entry ->
                data.activatedSleeperGroups.put(entry.missionUuid(), new TreeSet<>(nonNull(entry.groups()))));
        data.sleeperReceipts.addAll(nonNull(stored.sleeperReceipts()));
        // A missing or JSON null plans value leaves threatPlans empty.
        if (stored.sleeperThreatPlans() != null && !stored.sleeperThreatPlans().isJsonNull()) {
            MissionSleeperThreatJson.readPlans(stored.sleeperThreatPlans())
                    .forEach(plan -> data.threatPlans.put(plan.missionId(), plan));
        }
        nonNull(stored.traders()).forEach(state -> data.traders.put(state.settlementUuid(), state));
        nonNull(stored.legacyMigrations()).forEach(state -> data.legacyMigrations.put(state.key(), state));
        nonNull(stored.externalCapitals()).forEach(capital -> data.externalCapitals.put(capital.occurrenceId(), capital));
        nonNull(stored.externalPois()).forEach(poi -> data.externalPois.put(poi.poiUuid(), poi));
        nonNull(stored.generatedParts()).forEach(entry -> data.generatedStructureParts.put(entry.settlementUuid(), entry.parts()));
        return data;
    }

    /**
     * Absent lists read as empty, so a document without a section still loads.
     */
    private static <T> List<T> nonNull(List<T> values) {
        return values == null ? List.of() : values;
    }
}
