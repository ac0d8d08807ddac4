/*
 * Queues loaded chunks so they can be rechecked on later server ticks, using one bounded,
 * identity-deduplicated worklist per server, and remembers chunk loads that arrive before any plan
 * exists so they can be replayed later. Chunk-load handlers call enqueue or
 * rememberLoadedBeforePlan, and the wake methods add neighbouring chunks that are already loaded
 * once a binding is current or a stage commit finishes. At each tick end, onServerTickPost takes
 * at most MAX_ENTRIES_PER_TICK due entries, confirms each chunk is still the fully loaded one, and
 * passes it to RoadDeferredCurrentChunkWriteBridge.recheckLoaded. Pending or not-ready results are
 * requeued with doubling delays until a fixed attempt count is reached. A single LOCK guards both
 * shared maps, while the materializer and recheck calls run outside it; clear drops a server's
 * state, and identity checks stop a tick that still holds the old worklist from refilling it.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.GatewaySurfaceCell;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;

import de.calsator.world.port211.SrvPort;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;

public final class RoadDeferredCurrentChunkQueue {
    /**
     * Capacity of each server's Worklist; once this many distinct chunks are pending, new keys are
     * refused rather than older ones being evicted.
     */
    static final int MAX_PENDING_PER_SERVER = 4_096;
    /**
     * Budget passed to takeDue: entries that are examined but not yet due still count against it.
     */
    static final int MAX_ENTRIES_PER_TICK = 16;
    /**
     * Total checks an entry gets: the first run plus up to fifteen retries, because retry refuses
     * once attempts + 1 reaches this value.
     */
    static final int MAX_RECHECK_ATTEMPTS = 16;
    /**
     * Guards both SESSIONS and LOADED_BEFORE_PLAN, and every Worklist mutation, because Worklist
     * itself is unsynchronized.
     */
    private static final Object LOCK = new Object();
    /**
     * Keyed by server identity; an entry is created lazily by whichever caller enqueues first, and
     * is removed again when a tick drains it empty or clear runs.
     */
    private static final Map<MinecraftServer, Worklist<LevelChunk, ServerLevel>> SESSIONS =
            new IdentityHashMap<>();
    /**
     * Per-server cap on remembered early loads; when it is full, loads for new chunk positions are
     * refused and existing entries are kept.
     */
    static final int MAX_REMEMBERED_BEFORE_PLAN = 4_096;
    /**
     * Per server, maps (level, packed chunk position) to the latest load event, kept in insertion
     * order so replay follows the order in which positions were first seen.
     */
    private static final Map<MinecraftServer,
            LinkedHashMap<Map.Entry<ServerLevel, Long>, ChunkEvent.Load>>
            LOADED_BEFORE_PLAN = new IdentityHashMap<>();

    private RoadDeferredCurrentChunkQueue() {
    }


    /**
     * Returns true when the chunk is queued or was already queued with the same level and
     * first-generation flag; every validation failure returns false without touching shared state.
     */
    public static boolean enqueue(ChunkEvent.Load event, ServerLevel level,
            LevelChunk chunk) {
        // The chunk must report this exact level through m_62953_(), compared by identity.
        if (event == null || level == null || chunk == null
                || chunk.m_62953_() != level) {
            return false;
        }
        boolean firstGeneration;
        // The event getters are called inside a try block so that a throwing event is treated as a
        // refusal instead of escaping into the load handler.
        try {
            if (event.getLevel() != level || event.getChunk() != chunk) {
                return false;
            }
            firstGeneration = event.isNewChunk();
        } catch (RuntimeException exceptional) {
            return false;
        }
        // Only proceeds when the level's server exists and server.m_18695_() is true.
        MinecraftServer server = level.m_7654_();
        if (server == null || !server.m_18695_()) {
            return false;
        }
        // A witness is made only for first-generation loads, because Worklist.enqueue rejects a
        // witness that comes with a false flag; it is built before taking the lock.
        FirstGenerationWitness witness = firstGeneration
                ? new FirstGenerationWitness(server, level, chunk) : null;
        synchronized (LOCK) {
            return SESSIONS.computeIfAbsent(server,
                    ignored -> new Worklist<>(MAX_PENDING_PER_SERVER))
                    .enqueue(chunk, level, firstGeneration, witness);
        }
    }

    /** Remembers a chunk load seen before a current plan exists, bounded per server. */
    public static boolean rememberLoadedBeforePlan(ChunkEvent.Load event,
            ServerLevel level, LevelChunk chunk) {
        // Applies the same validation as enqueue, but never reads isNewChunk, because the event is
        // stored whole and is examined again at replay.
        if (event == null || level == null || chunk == null
                || chunk.m_62953_() != level) {
            return false;
        }
        try {
            if (event.getLevel() != level || event.getChunk() != chunk) {
                return false;
            }
        } catch (RuntimeException exceptional) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null || !server.m_18695_()) {
            return false;
        }
        // Packs x into the high 32 bits and z into the low 32 bits; masking z keeps a negative z
        // from filling the high bits with ones. For example, x=1 and z=-1 gives 0x1_ffff_ffff.
        Map.Entry<ServerLevel, Long> key = Map.entry(level,
                ((long) chunk.m_7697_().f_45578_ << 32)
                ^ (chunk.m_7697_().f_45579_ & 0xffff_ffffL));
        synchronized (LOCK) {
            LinkedHashMap<Map.Entry<ServerLevel, Long>, ChunkEvent.Load> loaded
                    = LOADED_BEFORE_PLAN.computeIfAbsent(server,
                    ignored -> new LinkedHashMap<>());
            // A repeated position replaces the stored event with the newer one; LinkedHashMap
            // re-insertion keeps the original position in the order, and the cap does not apply to
            // it.
            if (loaded.containsKey(key)) {
                loaded.put(key, event);
                return true;
            }
            if (loaded.size() >= MAX_REMEMBERED_BEFORE_PLAN) {
                return false;
            }
            loaded.put(key, event);
            return true;
        }
    }

    /**
     * Test-visible count of remembered loads for a server; it is 0 when no map exists.
     */
    static int rememberedBeforePlanCount(MinecraftServer server) {
        synchronized (LOCK) {
            LinkedHashMap<Map.Entry<ServerLevel, Long>, ChunkEvent.Load> loaded
                    = LOADED_BEFORE_PLAN.get(server);
            return loaded == null ? 0 : loaded.size();
        }
    }

    /** Replays remembered loads once a current plan/binding appears. */
    public static int wakeLoadedBeforePlan(ServerLevel level) {
        // Returns the number of replayed loads that ended up in the worklist; it is 0 when the
        // server is absent, when server.m_18695_() is false, or when nothing was remembered for
        // this level.
        if (level == null || level.m_7654_() == null
                || !level.m_7654_().m_18695_()) {
            return 0;
        }
        MinecraftServer server = level.m_7654_();
        List<ChunkEvent.Load> events;
        // Removes only the entries for this level under the lock and leaves entries for other
        // levels of the same server in place; the server's map is dropped once it is empty.
        synchronized (LOCK) {
            LinkedHashMap<Map.Entry<ServerLevel, Long>, ChunkEvent.Load> loaded
                    = LOADED_BEFORE_PLAN.get(server);
            if (loaded == null || loaded.isEmpty()) {
                return 0;
            }
            events = new ArrayList<>();
            Iterator<Map.Entry<Map.Entry<ServerLevel, Long>, ChunkEvent.Load>> remembered
                    = loaded.entrySet().iterator();
            while (remembered.hasNext()) {
                Map.Entry<Map.Entry<ServerLevel, Long>, ChunkEvent.Load> next
                        = remembered.next();
                if (next.getKey().getKey() == level) {
                    events.add(next.getValue());
                    remembered.remove();
                }
            }
            if (loaded.isEmpty()) {
                LOADED_BEFORE_PLAN.remove(server);
            }
            if (events.isEmpty()) {
                return 0;
            }
        }
        int enqueued = 0;
        int unrelated = 0;
        int obsolete = 0;
        int dropped = 0;
        String firstDropped = null;
        // Replay runs outside the lock; enqueue takes LOCK again by itself.
        for (ChunkEvent.Load event : events) {
            LevelChunk chunk;
            try {
                // An event is counted as stale when it no longer reports this level, its chunk is
                // not a LevelChunk, or that chunk now reports a different level.
                if (event.getLevel() != level || !(event.getChunk()
                        instanceof LevelChunk current)
                        || current.m_62953_() != level) {
                    obsolete++;
                    continue;
                }
                chunk = current;
            } catch (RuntimeException exceptional) {
                obsolete++;
                continue;
            }
            // Also stale when m_7131_ at the same coordinates returns a different chunk object or
            // null, meaning the remembered chunk is no longer the one the level's chunk source
            // returns.
            if (level.m_7726_().m_7131_(chunk.m_7697_().f_45578_,
                    chunk.m_7697_().f_45579_) != chunk) {
                obsolete++;
                continue;
            }
            RoadRuntimeMaterializer.Outcome outcome
                    = RoadRuntimeMaterializer.INSTANCE.onChunkLoad(
                    event, level, chunk);
            // Outcomes that need a deferred recheck are queued as though the load had just
            // happened; an enqueue refusal, such as a full worklist, counts as dropped.
            if (RoadCurrentChunkLoadCallback.needsDeferredRecheck(outcome)) {
                if (enqueue(event, level, chunk)) {
                    enqueued++;
                } else {
                    dropped++;
                }
            } else if (outcome == RoadRuntimeMaterializer.Outcome.NO_ROAD_SLICE
                    || outcome == RoadRuntimeMaterializer.Outcome.NO_CURRENT_PLAN) {
                unrelated++;
            } else {
                // Only the first unexpected outcome is kept for the diagnostic, formatted as
                // NAME:x,z.
                dropped++;
                if (firstDropped == null) {
                    firstDropped = outcome.name() + ":"
                            + chunk.m_7697_().f_45578_ + ","
                            + chunk.m_7697_().f_45579_;
                }
            }
        }
        // Emits one summary per wake, for example WAKE:3/5 with the unrelated, stale and dropped
        // counts.
        BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
                "LOADED_BEFORE_PLAN", "WAKE:" + enqueued + "/" + events.size(),
                "scheduled_after_activation;unrelated=" + unrelated
                        + ";stale=" + obsolete + ";dropped=" + dropped
                        + ";first_dropped=" + firstDropped,
                0, 0);
        return enqueued;
    }

    /** Wakes loaded city-side peer chunks of the gateways whose first external plane lies in this chunk. */
    static void wakeAlreadyLoadedCitySidePeers(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk) {
        // Exits silently unless the binding is current for this level and the chunk belongs to the
        // level.
        if (binding == null || level == null || chunk == null
                || chunk.m_62953_() != level || level.m_7654_() == null
                || !level.m_7654_().m_18695_() || !binding.requireCurrent(level)) {
            return;
        }
        ChunkKey key = new ChunkKey(chunk.m_7697_().f_45578_,
                chunk.m_7697_().f_45579_);
        // More than 8 first-external profiles in one chunk abandons the whole wake.
        List<VerifiedFlatGatewayProfile> ownProfiles = binding.firstExternalProfilesIn(key);
        if (ownProfiles.isEmpty() || ownProfiles.size() > 8) {
            return;
        }
        ArrayList<LevelChunk> peers = new ArrayList<>(ownProfiles.size());
        IdentityHashMap<LevelChunk, Boolean> seen = new IdentityHashMap<>();
        for (VerifiedFlatGatewayProfile own : ownProfiles) {
            // A profile with no exact contract or no gateway abandons the whole wake, including
            // peers already collected from earlier profiles.
            CityRoadGatewayContractV1 contract = binding.exactContract(own).orElse(null);
            if (contract == null) {
                return;
            }
            CityRoadGatewayContractV1.RoadGateway gateway
                    = contract.gateway(own.endpoint().gatewayId()).orElse(null);
            if (gateway == null) {
                return;
            }
            Set<ChunkKey> ownChunks = new HashSet<>();
            // The gateway's first external plane may span at most 2 distinct chunks; a third one
            // aborts.
            for (GatewaySurfaceCell cell : own.endpoint().firstExternalPlane()) {
                ownChunks.add(ChunkKey.containing(cell.surfaceBlock().x(),
                        cell.surfaceBlock().z()));
                if (ownChunks.size() > 2) {
                    return;
                }
            }
            Set<ChunkKey> lastChunks = new HashSet<>();
            // The contract's last cities-owned plane is held to the same limit of 2 distinct
            // chunks.
            for (CityRoadGatewayContractV1.CrossSectionCell cell
                    : gateway.takeover().lastCitiesOwnedPlane().cells()) {
                lastChunks.add(ChunkKey.containing(cell.surface().body().x(),
                        cell.surface().body().z()));
                if (lastChunks.size() > 2) {
                    return;
                }
            }
            // Peers are only produced when both chunk sets are equal and contain the loaded chunk,
            // as citySidePeerChunks requires.
            for (ChunkKey peerKey : citySidePeerChunks(key, lastChunks, ownChunks)) {
                LevelChunk peer = level.m_7726_().m_7131_(peerKey.x(), peerKey.z());
                // Skips unloaded peers, the loaded chunk itself, peers in another level, and peers
                // already collected through another profile, using identity through seen.
                if (peer == null || peer == chunk || peer.m_62953_() != level
                        || seen.put(peer, Boolean.TRUE) != null) {
                    continue;
                }
                peers.add(peer);
                // Collecting a ninth peer aborts without enqueuing anything.
                if (peers.size() > 8) {
                    return;
                }
            }
        }
        // Currency is checked again after the scan, so peers are not queued for a binding that
        // stopped being current while the scan ran.
        if (peers.isEmpty() || !binding.requireCurrent(level)) {
            return;
        }
        synchronized (LOCK) {
            enqueueWakeCandidates(SESSIONS.computeIfAbsent(level.m_7654_(),
                            ignored -> new Worklist<LevelChunk, ServerLevel>(
                                    MAX_PENDING_PER_SERVER)),
                    chunk, level, peers);
        }
    }

    /**
     * Returns the chunks of a gateway plane other than the one just loaded, and only when both
     * plane sets agree. For example, loaded (3,4) with both sets {(3,4),(4,4)} gives [(4,4)]; if
     * the sets differ, or if either one lacks (3,4), the result is empty.
     */
    static List<ChunkKey> citySidePeerChunks(ChunkKey loaded,
            Set<ChunkKey> owned, Set<ChunkKey> contract) {
        if (loaded == null || owned == null || contract == null
                || owned.isEmpty() || owned.size() > 2 || !owned.equals(contract)
                || !contract.contains(loaded)) {
            return List.of();
        }
        return contract.stream().filter(key -> !key.equals(loaded)).toList();
    }

    /** Wakes loaded member chunks of plan groups adjacent to this chunk's groups. */
    static void wakeAlreadyLoadedGroupMembers(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk,
            List<PreparedTunnelPortalConstructionGroup> preparedGroups) {
        // Unlike the city-side wake, this one has no cap on the number of peers; the Worklist
        // capacity is the only bound.
        if (binding == null || level == null || chunk == null
                || preparedGroups == null || chunk.m_62953_() != level
                || level.m_7654_() == null || !level.m_7654_().m_18695_()
                || !binding.requireCurrent(level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        ArrayList<LevelChunk> peers = new ArrayList<>();
        IdentityHashMap<LevelChunk, Boolean> seen = new IdentityHashMap<>();
        for (PreparedTunnelPortalConstructionGroup group : preparedGroups) {
            // Only groups local to this chunk are considered, and only when they have at least one
            // access block or are marked stationPartitionV8.
            if (group == null || (group.accessBlocks() < 1
                    && !group.stationPartitionV8())
                    || group.localChunk().x() != chunk.m_7697_().f_45578_
                    || group.localChunk().z() != chunk.m_7697_().f_45579_) {
                continue;
            }
            for (PreparedTunnelPortalConstructionGroup peer
                    : TunnelStationLiveBarrier.adjacentPlanGroups(binding, group)) {
                // Every loaded member chunk of each adjacent plan group becomes a peer,
                // deduplicated by identity across all groups.
                for (ChunkKey key : peer.memberChunks()) {
                    LevelChunk residual = level.m_7726_()
                            .m_7131_(key.x(), key.z());
                    if (residual == null || residual == chunk
                            || residual.m_62953_() != level
                            || seen.put(residual, Boolean.TRUE) != null) {
                        continue;
                    }
                    peers.add(residual);
                }
            }
        }
        if (peers.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            enqueueWakeCandidates(SESSIONS.computeIfAbsent(server,
                    ignored -> new Worklist<LevelChunk, ServerLevel>(
                            MAX_PENDING_PER_SERVER)), chunk, level, peers);
        }
    }

    /** Wakes loaded member chunks of bridge bank groups local to this chunk. */
    static void wakeAlreadyLoadedBridgeBankMembers(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, List<BridgeBankStagePlan.Group> groups) {
        // This path does not require the chunk to belong to the level; peers are filtered by level
        // instead.
        if (binding == null || level == null || chunk == null || groups == null
                || level.m_7654_() == null || !level.m_7654_().m_18695_()
                || !binding.requireCurrent(level)) return;
        ArrayList<LevelChunk> peers = new ArrayList<>(4);
        for (BridgeBankStagePlan.Group group : groups) {
            // Groups with more than 4 member chunks, or whose local chunk is not this chunk, are
            // skipped.
            if (group == null || group.memberChunks().size() > 4
                    || group.localChunk().x() != chunk.m_7697_().f_45578_
                    || group.localChunk().z() != chunk.m_7697_().f_45579_) continue;
            // Peers are not deduplicated here; Worklist.enqueue returns true for a repeat key that
            // already has the same level and flag, so a repeat adds no second entry.
            for (ChunkKey key : group.memberChunks()) {
                LevelChunk residual = level.m_7726_().m_7131_(key.x(), key.z());
                if (residual != null && residual != chunk && residual.m_62953_() == level)
                    peers.add(residual);
            }
        }
        synchronized (LOCK) {
            enqueueWakeCandidates(SESSIONS.computeIfAbsent(level.m_7654_(),
                    ignored -> new Worklist<LevelChunk, ServerLevel>(MAX_PENDING_PER_SERVER)),
                    chunk, level, peers);
        }
    }

    /** Wakes every loaded member chunk of a bridge bank group after its stage commit. */
    static void wakeBridgeBankAfterStageCommit(ServerLevel level,
            BridgeBankStagePlan.Group group) {
        // Groups with more than 4 member chunks are ignored whole.
        if (level == null || group == null || group.memberChunks().size() > 4
                || level.m_7654_() == null || !level.m_7654_().m_18695_()) {
            return;
        }
        ArrayList<LevelChunk> peers = new ArrayList<>(4);
        // Unlike the load-driven wakes, this list may include the chunk that completed the stage,
        // because no owner is excluded.
        for (ChunkKey key : group.memberChunks()) {
            LevelChunk residual = level.m_7726_().m_7131_(key.x(), key.z());
            if (residual != null && residual.m_62953_() == level) {
                peers.add(residual);
            }
        }
        synchronized (LOCK) {
            enqueueStageCommitCandidates(SESSIONS.computeIfAbsent(level.m_7654_(),
                    ignored -> new Worklist<LevelChunk, ServerLevel>(
                            MAX_PENDING_PER_SERVER)), level, peers);
        }
    }

    /** Wakes loaded partition member chunks after a stage commit, limited to the neighborhood when required. */
    static void wakeLoadedAfterStageCommit(ServerLevel level,
            List<PreparedTunnelPortalConstructionGroup> groups) {
        // Accepts 1 to 3 groups; an empty list or a larger one does nothing.
        if (level == null || groups == null || groups.isEmpty()
                || groups.size() > 3 || level.m_7654_() == null
                || !level.m_7654_().m_18695_()) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        ArrayList<LevelChunk> peers = new ArrayList<>(12);
        // If any group is marked stationPartitionV9, wakes are limited to the 3x3 chunk area
        // around the first group's local chunk; a null first group then aborts.
        boolean neighborhood = groups.stream().anyMatch(
                group -> group != null && group.stationPartitionV9());
        ChunkKey completed = neighborhood ? groups.get(0) == null
                ? null : groups.get(0).localChunk() : null;
        if (neighborhood && completed == null) return;
        for (PreparedTunnelPortalConstructionGroup group : groups) {
            // A null group, or any group not marked stationPartitionV8, aborts the whole wake, and
            // peers gathered from earlier groups are not queued.
            if (group == null || !group.stationPartitionV8()) return;
            for (ChunkKey key : group.memberChunks()) {
                if (neighborhood && !withinStageCommitNeighborhood(
                        completed, key)) continue;
                LevelChunk residual = level.m_7726_()
                        .m_7131_(key.x(), key.z());
                // peers.contains compares with equals, which removes duplicates across the up to
                // three groups.
                if (residual != null && residual.m_62953_() == level
                        && !peers.contains(residual)) {
                    peers.add(residual);
                }
            }
        }
        // If more than 12 peers were gathered, enqueueStageCommitCandidates refuses the whole
        // list.
        synchronized (LOCK) {
            enqueueStageCommitCandidates(SESSIONS.computeIfAbsent(server,
                    ignored -> new Worklist<LevelChunk, ServerLevel>(
                            MAX_PENDING_PER_SERVER)), level, peers);
        }
    }

    /**
     * Chebyshev distance of at most 1 chunk, computed in long so the subtraction cannot overflow
     * int. For example, completed (5,5) accepts (6,4) but not (7,5); a null argument on either
     * side gives false.
     */
    static boolean withinStageCommitNeighborhood(ChunkKey completed,
            ChunkKey candidate) {
        return completed != null && candidate != null
                && Math.abs((long) candidate.x() - completed.x()) <= 1L
                && Math.abs((long) candidate.z() - completed.z()) <= 1L;
    }

    /**
     * Returns the number of newly accepted entries; a list longer than 12 enqueues nothing, and
     * duplicates within the list are skipped by identity.
     */
    static <K, V> int enqueueStageCommitCandidates(Worklist<K, V> worklist,
            V level, List<K> newlyLoadedPeers) {
        if (worklist == null || level == null || newlyLoadedPeers == null
                || newlyLoadedPeers.size() > 12) {
            return 0;
        }
        int enqueued = 0;
        IdentityHashMap<K, Boolean> seen = new IdentityHashMap<>();
        for (K peer : newlyLoadedPeers) {
            if (peer == null || seen.put(peer, Boolean.TRUE) != null) {
                continue;
            }
            // Stage-commit peers are always queued as non-first-generation with no witness; a peer
            // already queued as first generation makes enqueue return false and is not counted.
            if (worklist.enqueue(peer, level, false, null)) {
                enqueued++;
            }
        }
        return enqueued;
    }

    /** Adds valid peers without duplicating the load that caused the wake. */
    static <K, V> int enqueueWakeCandidates(Worklist<K, V> worklist,
            K loadedOwner, V level, List<K> candidates) {
        if (worklist == null || loadedOwner == null || level == null
                || candidates == null) {
            return 0;
        }
        int enqueued = 0;
        for (K candidate : candidates) {
            if (candidate != null && candidate != loadedOwner
                    && worklist.enqueue(candidate, level, false, null)) {
                enqueued++;
            }
        }
        return enqueued;
    }

    public static void onServerTickPost(TickEvent.ServerTickEvent event) {
        if (event == null) {
            return;
        }
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null || !server.m_18695_()) {
            return;
        }
        Worklist<LevelChunk, ServerLevel> worklist;
        List<Worklist.Entry<LevelChunk, ServerLevel>> due;
        // Due entries are removed from the worklist under the lock, and the heavy checks run after
        // the lock is released; a removed entry is only put back through retryIfCurrent.
        synchronized (LOCK) {
            worklist = SESSIONS.get(server);
            if (worklist == null) {
                return;
            }
            due = worklist.takeDue(MAX_ENTRIES_PER_TICK);
        }
        for (Worklist.Entry<LevelChunk, ServerLevel> entry : due) {
            try {
                ServerLevel level = entry.value();
                LevelChunk chunk = entry.key();
                // Skip entries whose level or chunk no longer belongs to this server.
                if (level.m_7654_() != server || server.m_129880_(level.m_46472_()) != level
                        || chunk.m_62953_() != level) {
                    continue;
                }
                // A STALE result means a different chunk object is loaded at these coordinates;
                // the entry is reported and dropped without a retry.
                FullCheck fullCheck = currentFullChunk(level, chunk);
                if (fullCheck == FullCheck.STALE) {
                    BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                            "DEFERRED_FULL_CHECK", "STALE",
                            "supplied_chunk_is_not_the_loaded_chunk", "UNAVAILABLE",
                            chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
                    continue;
                }
                // A NOT_READY chunk is retried with a growing delay. On the 16th check the
                // exhaustion is reported, and retry then refuses, so the entry leaves the queue.
                if (fullCheck == FullCheck.NOT_READY) {
                    if (entry.attempts + 1 >= MAX_RECHECK_ATTEMPTS) {
                        BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                                "DEFERRED_FULL_CHECK", "NOT_READY_ATTEMPTS_EXHAUSTED",
                                "attempts=" + (entry.attempts + 1),
                                "UNAVAILABLE", chunk.m_7697_().f_45578_,
                                chunk.m_7697_().f_45579_);
                    }
                    retryIfCurrent(server, worklist, entry);
                    continue;
                }
                // The witness is handed on unchanged; only first-generation entries carry one.
                RoadDeferredCurrentChunkWriteBridge.Outcome outcome
                        = RoadDeferredCurrentChunkWriteBridge.recheckLoaded(
                        level, chunk, entry.firstGenerationWitness());
                BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
                        "DEFERRED_OUTCOME",
                        (outcome == null ? "NULL" : outcome.name()) + ":"
                                + chunk.m_7697_().f_45578_ + "," + chunk.m_7697_().f_45579_,
                        "first_generation=" + (entry.firstGenerationWitness() != null)
                                + ";attempts=" + entry.attempts,
                        chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
                // A city-side-pending outcome is retried under the same attempt limit and delay
                // schedule as NOT_READY.
                if (outcome != null && outcome.retryableCitySidePending()) {
                    retryIfCurrent(server, worklist, entry);
                    continue;
                }
                // Any outcome that is neither retried nor listed as expected in terminalDiagnostic
                // is reported once; no retry is added.
                if (terminalDiagnostic(outcome)) {
                    BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                            "DEFERRED_TERMINAL", outcome.name(),
                            "one_shot_deferred_outcome;no_retry_added", "UNAVAILABLE",
                            chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
                }
            } catch (RuntimeException exceptional) {
                // Reporting runs inside its own try block, so a failure while reporting cannot
                // stop the rest of this tick's batch from being processed.
                try {
                    BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                            "DEFERRED_EXCEPTION", exceptional.getClass().getSimpleName(),
                            exceptional.getMessage(), "UNAVAILABLE",
                            entry.key().m_7697_().f_45578_,
                            entry.key().m_7697_().f_45579_);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // The session is removed only if the map still holds this same worklist and it is empty; a
        // clear, or a new session created meanwhile, is left alone.
        synchronized (LOCK) {
            if (SESSIONS.get(server) == worklist && worklist.isEmpty()) {
                SESSIONS.remove(server);
            }
        }
    }

    /**
     * Returns false for null and for the listed outcomes, which are expected non-final states; any
     * other outcome, including constants not named here, counts as terminal.
     */
    static boolean terminalDiagnostic(RoadDeferredCurrentChunkWriteBridge.Outcome outcome) {
        return outcome != null && switch (outcome) {
            case NO_ROAD_SLICE, PENDING_CITY_SIDE, EXACT_CURRENT_NATIVE_BLOCKS,
                    JOURNAL_TARGETS_RECHECK,
                    APPLIED_RECHECK_NEEDS_RELOAD_PROOF,
                    READY_PENDING_NATIVE_SAFETY -> false;
            default -> true;
        };
    }

    /**
     * Drops both the worklist and the remembered loads for the server; a tick still running on the
     * old worklist cannot put entries back, because retryIfCurrent and the final cleanup compare
     * identities.
     */
    public static void clear(MinecraftServer server) {
        if (server == null) {
            return;
        }
        synchronized (LOCK) {
            SESSIONS.remove(server);
            LOADED_BEFORE_PLAN.remove(server);
        }
    }

    /**
     * Requeues only while the session still maps to this worklist, so entries are not added to a
     * worklist that clear has discarded.
     */
    private static void retryIfCurrent(MinecraftServer server,
            Worklist<LevelChunk, ServerLevel> worklist,
            Worklist.Entry<LevelChunk, ServerLevel> entry) {
        synchronized (LOCK) {
            if (SESSIONS.get(server) == worklist) {
                worklist.retry(entry);
            }
        }
    }

    private enum FullCheck {
        READY, NOT_READY, STALE
    }

    /**
     * One-time token tied to a first-generation load: it is bound to the exact server, level and
     * chunk objects it was created with.
     */
    static final class FirstGenerationWitness {
        private final MinecraftServer server;
        private final ServerLevel level;
        private final LevelChunk chunk;
        private boolean claimed;

        private FirstGenerationWitness(MinecraftServer server, ServerLevel level,
                LevelChunk chunk) {
            this.server = server;
            this.level = level;
            this.chunk = chunk;
        }

        /**
         * True only while the witness is unclaimed, the arguments are the same objects, the level
         * still belongs to the server, the chunk still reports that level, server.m_18695_()
         * holds, and the server still resolves the level's key to this level.
         */
        synchronized boolean validFor(ServerLevel level, LevelChunk chunk) {
            return !claimed && level == this.level && chunk == this.chunk
                    && this.level.m_7654_() == server && this.chunk.m_62953_() == this.level
                    && server.m_18695_()
                    && server.m_129880_(this.level.m_46472_()) == this.level;
        }

        /**
         * Synchronized with validFor, so checking and claiming happen as one step: the first
         * successful claim wins, and later calls return false.
         */
        synchronized boolean claim(ServerLevel level, LevelChunk chunk) {
            if (!validFor(level, chunk)) {
                return false;
            }
            claimed = true;
            return true;
        }
    }

    /**
     * STALE wins over NOT_READY: any different live chunk at these coordinates ends the entry,
     * while a missing live chunk only delays it.
     */
    private static FullCheck currentFullChunk(ServerLevel level, LevelChunk chunk) {
        long chunkRef = chunk.m_7697_().m_45588_();
        LevelChunk live = level.m_7726_().m_7131_(
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        if (live != null && live != chunk) {
            return FullCheck.STALE;
        }
        // Both holder lookups use the packed position from m_45588_() and must return the same
        // non-null holder.
        ChunkHolder activeHolder = level.m_7726_().f_8325_.m_140327_(chunkRef);
        ChunkHolder tickingHolder = level.m_7726_().f_8325_.m_140174_(chunkRef);
        FullChunkStatus status = chunk.m_287138_();
        // READY also needs the holder to have no load in progress, SrvPort to return this chunk at
        // ChunkStatus.f_62326_, and the chunk's status to satisfy m_287205_(FULL).
        return live == chunk
                && activeHolder != null && activeHolder == tickingHolder
                && activeHolder.currentlyLoading == null
                && SrvPort.getChunkIfPresent(activeHolder, ChunkStatus.f_62326_)
                == chunk
                && status != null && status.m_287205_(FullChunkStatus.FULL)
                ? FullCheck.READY : FullCheck.NOT_READY;
    }

    /**
     * Unsynchronized queue; callers hold LOCK. An entry is in identities exactly while it is also
     * in fifo, so the identity map serves as both the duplicate check and the size count.
     */
    static final class Worklist<K, V> {
        private final int capacity;
        private final IdentityHashMap<K, Entry<K, V>> identities
                = new IdentityHashMap<>();
        private final ArrayDeque<Entry<K, V>> fifo = new ArrayDeque<>();
        /**
         * Logical clock advanced only by takeDue, so delays are measured in drains, not in server
         * ticks.
         */
        private long tick;

        Worklist(int capacity) {
            if (capacity < 1) {
                throw new IllegalArgumentException("INVALID_QUEUE_CAPACITY");
            }
            this.capacity = capacity;
        }

        /**
         * Shorthand for a non-first-generation entry without a witness.
         */
        boolean enqueue(K key, V level) {
            return enqueue(key, level, false);
        }

        /**
         * Shorthand that keeps the flag and supplies no witness.
         */
        boolean enqueue(K key, V level, boolean firstGeneration) {
            return enqueue(key, level, firstGeneration, null);
        }

        boolean enqueue(K key, V level, boolean firstGeneration,
                FirstGenerationWitness witness) {
            if (key == null || level == null) {
                return false;
            }
            // A witness is only allowed on a first-generation entry.
            if (!firstGeneration && witness != null) {
                return false;
            }
            Entry<K, V> existing = identities.get(key);
            // A duplicate key is not requeued; it reports success only when it matches the pending
            // entry's level and flag. The witness is not compared.
            if (existing != null) {
                return existing.value == level
                        && existing.firstGeneration == firstGeneration;
            }
            if (identities.size() >= capacity) {
                return false;
            }
            // New entries become due two ticks after the current one.
            Entry<K, V> entry = new Entry<>(key, level, firstGeneration,
                    witness, tick + 2L);
            identities.put(key, entry);
            fifo.addLast(entry);
            return true;
        }

        /**
         * Each call advances tick by one, then examines at most maxEntries entries, each at most
         * once. For example, an entry enqueued at tick 5 has nextTick 7: the drain at tick 6
         * rotates it, and the drain at tick 7 returns it.
         */
        List<Entry<K, V>> takeDue(int maxEntries) {
            if (maxEntries < 0) {
                throw new IllegalArgumentException("INVALID_TICK_BUDGET");
            }
            tick = tick + 1L;
            int remaining = Math.min(maxEntries, fifo.size());
            List<Entry<K, V>> due = new ArrayList<>(remaining);
            for (int index = 0; index < remaining; index++) {
                Entry<K, V> entry = fifo.removeFirst();
                // The comparison is written as a difference against zero instead of comparing the
                // two values directly.
                if (tick - entry.nextTick >= 0L) {
                    identities.remove(entry.key);
                    due.add(entry);
                } else {
                    // A not-yet-due entry goes to the back so it does not block the others.
                    fifo.addLast(entry);
                }
            }
            return due;
        }

        /**
         * Returns false, and leaves the entry out of the queue, when the same key was enqueued
         * again while it was being processed, when the worklist is full, or when the attempts are
         * used up.
         */
        boolean retry(Entry<K, V> entry) {
            if (entry == null || identities.containsKey(entry.key)
                    || identities.size() >= capacity
                    || entry.attempts + 1 >= MAX_RECHECK_ATTEMPTS) {
                return false;
            }
            entry.attempts = entry.attempts + 1;
            entry.nextTick = tick + retryDelayTicks(entry.attempts);
            identities.put(entry.key, entry);
            fifo.addLast(entry);
            return true;
        }

        boolean isEmpty() {
            return identities.isEmpty();
        }

        int size() {
            return identities.size();
        }

        /**
         * Delay doubles with each attempt and is capped at 128: attempt 1 gives 2 ticks, attempt 3
         * gives 8, and attempt 7 or later gives 128.
         */
        static long retryDelayTicks(int attempt) {
            if (attempt < 1) {
                throw new IllegalArgumentException("INVALID_RETRY_ATTEMPT");
            }
            return 1L << Math.min(attempt, 7);
        }

        /**
         * attempts and nextTick are mutable, and only retry changes them; the outer class reads
         * attempts directly.
         */
        static final class Entry<K, V> {
            private final K key;
            private final V value;
            private final boolean firstGeneration;
            private final FirstGenerationWitness firstGenerationWitness;
            private int attempts;
            private long nextTick;

            private Entry(K key, V value, boolean firstGeneration,
                    FirstGenerationWitness firstGenerationWitness,
                    long nextTick) {
                this.key = key;
                this.value = value;
                this.firstGeneration = firstGeneration;
                this.firstGenerationWitness = firstGenerationWitness;
                this.nextTick = nextTick;
            }

            K key() {
                return key;
            }

            V value() {
                return value;
            }

            boolean firstGeneration() {
                return firstGeneration;
            }

            FirstGenerationWitness firstGenerationWitness() {
                return firstGenerationWitness;
            }
        }
    }
}
