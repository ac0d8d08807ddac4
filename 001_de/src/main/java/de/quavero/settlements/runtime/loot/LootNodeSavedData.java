/*
 * Keeps the contents of opened loot nodes and the mission loot context of each POI, and persists
 * both as one JSON string through a string codec. Each context is keyed by its POI and decides
 * which node states apply. beginMissionContext creates an active context, sealMissionContext
 * clears lifecycleActive, switchMissionContext replaces a sealed context and prunes its states,
 * and endMissionContext removes it. Node states are keyed by context plus stable node key and
 * change by compare-and-set on revision: openOrCreate stores generation 1, updates raise the
 * revision, refreshIfEligible starts a new generation once the respawn tick is reached, and a
 * tombstone blocks further updates. Every public method synchronizes on the instance. A failed
 * decode keeps the raw text, and while it is held the mutators refuse.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.WorldLootNode;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Persistent contents of opened loot nodes and the loot context of every POI. Node states are
 * kept per context: the base context (ordinary world loot) or the mission whose property reset
 * started a fresh context. A POI's context is begun by a mission, sealed when it ends (it stays
 * selected and keeps the POI-wide repeat cooldown) and replaced by the next mission. Stored in
 * {@code data/b7_settlements/loot_nodes.dat}; an unreadable file is kept untouched and every
 * access reports that recovery is required.
 */
public final class LootNodeSavedData extends Port211.CodecSavedData {
    /** Context of ordinary world loot outside any mission. */
    public static final UUID BASE_CONTEXT_UUID = new UUID(0L, 0L);
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * decodeForStorage treats a stored document with any other schemaVersion as unreadable, so the
     * instance goes into recovery.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Sentinel for respawnAtActiveTick: respawnDue treats every negative value as not scheduled.
     */
    private static final long NO_RESPAWN = -1L;
    /**
     * The whole data round-trips as a single string. decodeForStorage never throws, so a bad file
     * still yields an instance, one that stays in recovery.
     */
    private static final Codec<LootNodeSavedData> CODEC = Codec.STRING
            .xmap(LootNodeSavedData::decodeForStorage, LootNodeSavedData::encodeForStorage);
    /**
     * Binds the id loot_nodes to the no-argument constructor for a fresh, empty instance and to
     * CODEC for stored data.
     */
    public static final Port211.SavedType<LootNodeSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("loot_nodes"), LootNodeSavedData::new, CODEC);

    /** Node states by context and stable node key; MissionLootReset reads this map reflectively. */
    private final Map<String, LootNodeState> states = new LinkedHashMap<>();
    /**
     * At most one context per POI; decoding enforces this with putIfAbsent. A POI absent here uses
     * BASE_CONTEXT_UUID.
     */
    private final Map<UUID, MissionLootContext> contexts = new LinkedHashMap<>();
    /**
     * Raw text that failed to decode, or null when the data is readable. It is final, so an
     * instance in recovery stays in recovery for its whole lifetime.
     */
    private final String unreadable;

    /**
     * Readable and empty, so requiresRecovery is false.
     */
    public LootNodeSavedData() {
        this.unreadable = null;
    }

    /**
     * Used only by decodeForStorage after a failure, so that encodeForStorage can write the
     * original text back.
     */
    private LootNodeSavedData(String unreadable) {
        this.unreadable = unreadable;
    }

    /**
     * A null server fails at once with a NullPointerException naming the argument.
     */
    public static LootNodeSavedData get(MinecraftServer server) {
        return TYPE.get(SrvPort.storage(Objects.requireNonNull(server, "server")));
    }

    /** One stack: item id, count, optional damage and the Survival quality tier with its owners. */
    public record StoredLootStack(String itemId, int quantity, Integer damage, Integer qualityTier,
                                  Integer qualityOwners) {
        public StoredLootStack {
            // Damage and the quality fields may be null. Only the item id and a quantity of at
            // least 1 are required.
            if (itemId == null || itemId.isBlank() || quantity < 1) {
                throw new IllegalArgumentException("invalid stored loot stack");
            }
        }

        public StoredLootStack(String itemId, int quantity) {
            this(itemId, quantity, null, null, null);
        }

        public StoredLootStack(String itemId, int quantity, Integer damage) {
            this(itemId, quantity, damage, null, null);
        }
    }

    /**
     * A node's contents in one context. generation counts respawns; the fingerprint identifies the
     * contents that generation produced; respawnAtActiveTick is -1 while no respawn is scheduled.
     * A tombstone can never be looted again.
     */
    public record LootNodeState(
            String stableNodeKey,
            UUID poiUuid,
            UUID contextUuid,
            List<StoredLootStack> contents,
            long revision,
            long generation,
            String generationFingerprint,
            long respawnAtActiveTick,
            boolean tombstone) {
        public LootNodeState {
            if (stableNodeKey == null || stableNodeKey.isBlank()) throw new IllegalArgumentException("node key is required");
            Objects.requireNonNull(poiUuid, "poiUuid");
            Objects.requireNonNull(contextUuid, "contextUuid");
            // Null contents become an empty list, and the list is copied so the stored state
            // cannot change through the caller's list.
            contents = List.copyOf(contents == null ? List.of() : contents);
            // Both counters start at 1, so a 0 or negative value, whether from a caller or from
            // storage, is rejected.
            if (revision < 1L || generation < 1L) throw new IllegalArgumentException("revision and generation start at 1");
            // A null fingerprint is computed from the copied contents, so every state carries a
            // fingerprint of its contents.
            generationFingerprint = generationFingerprint == null ? LootNodeSavedData.generationFingerprint(contents)
                    : generationFingerprint;
        }

        /** A freshly generated state: first generation, nothing scheduled. */
        public LootNodeState(String stableNodeKey, UUID poiUuid, UUID contextUuid, List<StoredLootStack> contents,
                             long revision) {
            // Generation 1 with no fingerprint given, so the canonical constructor derives it from
            // these contents.
            this(stableNodeKey, poiUuid, contextUuid, contents, revision, 1L, null, NO_RESPAWN, false);
        }

        public boolean respawnDue(long activeTick) {
            // Example: with respawnAtActiveTick 1200, the respawn is due at activeTick 1200 and
            // later. A value of -1, or any tombstone, is never due.
            return !tombstone && respawnAtActiveTick >= 0L && activeTick >= respawnAtActiveTick;
        }

        /**
         * Keeps generation and fingerprint, so taking items within a generation leaves the record
         * of what that generation produced unchanged. Only the revision moves, which invalidates
         * callers still holding the old revision.
         */
        LootNodeState withContents(List<StoredLootStack> next, long respawnAt) {
            return new LootNodeState(stableNodeKey, poiUuid, contextUuid, next, revision + 1L, generation,
                    generationFingerprint, respawnAt, tombstone);
        }
    }

    /** State of a node as found or as just created by openOrCreate. */
    public record OpenResult(LootNodeState state, boolean initialized) {}

    /**
     * The mission loot context of a POI. lifecycleActive while the mission runs; sealed contexts
     * stay selected until the next mission replaces them. startDay and cooldownDays hold the
     * POI-wide repeat cooldown.
     */
    public record MissionLootContext(UUID poiUuid, UUID missionUuid, String missionType, int tier, long startDay,
                                     long cooldownDays, boolean lifecycleActive) {
        public MissionLootContext {
            Objects.requireNonNull(poiUuid, "poiUuid");
            Objects.requireNonNull(missionUuid, "missionUuid");
            // tier and startDay are not checked; only missionType and a cooldownDays of at least 0
            // are required.
            if (missionType == null || missionType.isBlank() || cooldownDays < 0L) {
                throw new IllegalArgumentException("invalid mission loot context");
            }
        }

        /**
         * Every other field is kept. startDay in particular is unchanged, so the repeat cooldown
         * still counts from the day the mission began, not from the day it was sealed.
         */
        MissionLootContext sealed() {
            return new MissionLootContext(poiUuid, missionUuid, missionType, tier, startDay, cooldownDays, false);
        }
    }

    /** SHA-256 over the stacks in order; equal contents give equal fingerprints. */
    public static String generationFingerprint(List<StoredLootStack> contents) {
        // Null hashes like an empty list, so null and empty contents share one fingerprint.
        return Hashing.sha256(DtcJson.toJsonBytes(contents == null ? List.of() : contents));
    }

    public synchronized boolean requiresRecovery() {
        return unreadable != null;
    }

    /**
     * Counts the states of every context and POI, tombstones included.
     */
    public synchronized int persistedStateCount() {
        return states.size();
    }

    // ---------------------------------------------------------------- contexts

    /** The POI's selected context: the mission of its context, or the base context. */
    public synchronized UUID contextUuid(UUID poiUuid) {
        // A null POI, or a POI without a mission context, falls back to the base context.
        MissionLootContext context = poiUuid == null ? null : contexts.get(poiUuid);
        return context == null ? BASE_CONTEXT_UUID : context.missionUuid();
    }

    public synchronized Optional<MissionLootContext> missionContext(UUID poiUuid) {
        return Optional.ofNullable(poiUuid == null ? null : contexts.get(poiUuid));
    }

    /** A POI is cooling down while fewer than cooldownDays passed since its last context started. */
    public synchronized boolean isMissionRepeatCoolingDown(UUID poiUuid, String missionType, long currentDay,
                                                           long cooldownDays) {
        MissionLootContext context = poiUuid == null ? null : contexts.get(poiUuid);
        // The missionType argument is not consulted: any stored context counts. Example: startDay
        // 10, currentDay 13 and cooldownDays 5 give 3 < 5, so it is still cooling down. A
        // cooldownDays of 0 never cools down.
        return context != null && cooldownDays > 0L && currentDay - context.startDay() < cooldownDays;
    }

    /**
     * Whether the mission may start its loot context: the data is readable, no other mission's
     * context is active, the same mission keeps its type and tier, and the POI is not cooling
     * down from an earlier mission.
     */
    public synchronized boolean canStartMissionContext(UUID poiUuid, UUID missionUuid, String missionType, int tier,
                                                       long day, long cooldownDays) {
        // BASE_CONTEXT_UUID cannot serve as a mission id, because it already stands for ordinary
        // loot.
        if (requiresRecovery() || poiUuid == null || missionUuid == null || missionType == null
                || missionType.isBlank() || BASE_CONTEXT_UUID.equals(missionUuid)) {
            return false;
        }
        MissionLootContext context = contexts.get(poiUuid);
        if (context == null) return true;
        // The same mission asking again is allowed only with identical type and tier, whether its
        // context is still active or already sealed.
        if (context.missionUuid().equals(missionUuid)) {
            return context.missionType().equals(missionType) && context.tier() == tier;
        }
        // A different mission needs the old context sealed and the longer of the two cooldowns
        // elapsed since the old startDay. Example: old cooldown 7, requested 3, startDay 20, day
        // 25: 5 < 7, so the start is refused.
        return !context.lifecycleActive() && !isMissionRepeatCoolingDown(poiUuid, missionType, day,
                Math.max(cooldownDays, context.cooldownDays()));
    }

    /** Starts a mission context on a POI that has none; repeating it for the same mission is harmless. */
    public synchronized boolean beginMissionContext(UUID poiUuid, UUID missionUuid, String missionType, int tier,
                                                    long startDay, long cooldownDays) {
        if (!canStartMissionContext(poiUuid, missionUuid, missionType, tier, startDay, cooldownDays)) return false;
        MissionLootContext existing = contexts.get(poiUuid);
        // An existing context that passed canStartMissionContext is either this mission's or a
        // sealed, cooled-down one of another mission. Only this mission's still-active context
        // answers true, and nothing is written. Replacing another mission's context needs
        // switchMissionContext.
        if (existing != null) {
            return existing.missionUuid().equals(missionUuid) && existing.lifecycleActive();
        }
        contexts.put(poiUuid, new MissionLootContext(poiUuid, missionUuid, missionType, tier, startDay, cooldownDays,
                true));
        m_77762_();
        return true;
    }

    /**
     * Replaces the sealed context of an earlier mission (after its cooldown) with the new
     * mission's context; the old context's node states are pruned.
     */
    public synchronized boolean switchMissionContext(UUID poiUuid, UUID expectedCurrent, UUID missionUuid,
                                                     String missionType, int tier, long startDay, long cooldownDays) {
        MissionLootContext current = poiUuid == null ? null : contexts.get(poiUuid);
        // The caller must name the current mission as expectedCurrent, so two switches cannot both
        // succeed. That mission must be sealed and differ from the new one, and
        // canStartMissionContext then checks recovery, type and cooldown.
        if (current == null || !current.missionUuid().equals(expectedCurrent) || current.lifecycleActive()
                || current.missionUuid().equals(missionUuid)
                || !canStartMissionContext(poiUuid, missionUuid, missionType, tier, startDay, cooldownDays)) {
            return false;
        }
        // Removes the old mission's node states for this POI before installing the new context, so
        // dead contexts do not pile up in states.
        pruneContext(poiUuid, current.missionUuid());
        contexts.put(poiUuid, new MissionLootContext(poiUuid, missionUuid, missionType, tier, startDay, cooldownDays,
                true));
        m_77762_();
        return true;
    }

    /** Ends the mission's lifecycle; the context stays selected. Sealing again is harmless. */
    public synchronized boolean sealMissionContext(UUID poiUuid, UUID missionUuid) {
        MissionLootContext context = poiUuid == null ? null : contexts.get(poiUuid);
        // Refuses during recovery and for any mission other than the stored one.
        if (requiresRecovery() || context == null || !context.missionUuid().equals(missionUuid)) return false;
        // Only an active context is rewritten. Sealing an already sealed one returns true without
        // m_77762_.
        if (context.lifecycleActive()) {
            contexts.put(poiUuid, context.sealed());
            m_77762_();
        }
        return true;
    }

    /** Removes the mission's context and its node states, returning the POI to the base context. */
    public synchronized boolean endMissionContext(UUID poiUuid, UUID missionUuid) {
        MissionLootContext context = poiUuid == null ? null : contexts.get(poiUuid);
        if (requiresRecovery() || context == null || !context.missionUuid().equals(missionUuid)) return false;
        // Unlike sealing, this drops the context and its startDay, so the POI has no cooldown and
        // any mission may begin at once.
        contexts.remove(poiUuid);
        pruneContext(poiUuid, missionUuid);
        m_77762_();
        return true;
    }

    /**
     * After a start that failed behind a successful reset: every free-loot node of the POI is
     * tombstoned in the mission's context and the context is sealed, so nothing fresh can be
     * looted while the cooldown still holds.
     */
    public synchronized boolean abortUnstartedMissionContext(UUID poiUuid, UUID missionUuid, List<WorldLootNode> nodes) {
        MissionLootContext context = poiUuid == null ? null : contexts.get(poiUuid);
        if (requiresRecovery() || context == null || !context.missionUuid().equals(missionUuid)) return false;
        // A null list counts as empty. Nodes of another mode or another POI are skipped.
        for (WorldLootNode node : nodes == null ? List.<WorldLootNode>of() : nodes) {
            if (node.mode() != LootNodeMode.FREE_LOOT || !node.poiUuid().equals(poiUuid)) continue;
            String key = key(missionUuid, node.stableKey());
            LootNodeState existing = states.get(key);
            // Nodes that were never opened also become tombstones, at revision 1. openOrCreate
            // then returns the tombstone instead of generating contents, so nothing fresh appears
            // in this context.
            states.put(key, tombstone(node, missionUuid, existing));
        }
        // The context is sealed even if it already was, and its startDay is kept, so the cooldown
        // still holds.
        contexts.put(poiUuid, context.sealed());
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- node states

    /** The node's state in its POI's current context. */
    public synchronized Optional<LootNodeState> state(WorldLootNode node) {
        return state(node.stableKey(), contextUuid(node.poiUuid()));
    }

    public synchronized Optional<LootNodeState> state(String stableNodeKey, UUID contextUuid) {
        return Optional.ofNullable(states.get(key(contextUuid, stableNodeKey)));
    }

    /** Opens the node in its current context, generating its contents only on first open. */
    public synchronized OpenResult openOrCreate(WorldLootNode node, Supplier<List<StoredLootStack>> generate) {
        // The context is read from the node's POI, so the only empty result is recovery, which
        // surfaces as IllegalStateException. A respawn delay of 0 means an empty generation
        // schedules nothing here.
        return openOrCreate(node, contextUuid(node.poiUuid()), generate, 0L, 0L).orElseThrow(
                () -> new IllegalStateException("loot node state cannot be opened"));
    }

    /**
     * Empty when the data needs recovery or the context is no longer the POI's. An existing state
     * is returned as is; otherwise the generated contents are stored at revision 1 (an empty
     * result schedules its respawn).
     */
    public synchronized Optional<OpenResult> openOrCreate(WorldLootNode node, UUID contextUuid,
                                                          Supplier<List<StoredLootStack>> generate, long now,
                                                          long respawnDelayTicks) {
        Objects.requireNonNull(node, "node");
        // The context check refuses callers holding a context that was switched or ended in the
        // meantime.
        if (requiresRecovery() || !contextUuid(node.poiUuid()).equals(contextUuid)) return Optional.empty();
        String key = key(contextUuid, node.stableKey());
        LootNodeState existing = states.get(key);
        // An existing state, tombstone included, is returned with initialized false, and generate
        // is not called.
        if (existing != null) return Optional.of(new OpenResult(existing, false));
        // generate must not return null.
        List<StoredLootStack> contents = List.copyOf(Objects.requireNonNull(generate.get(), "generated contents"));
        // Example: an empty generation with now 5000 and delay 600 schedules the respawn at 5600.
        // Math.addExact throws on overflow instead of wrapping to a negative tick, which would
        // read as unscheduled.
        LootNodeState created = new LootNodeState(node.stableKey(), node.poiUuid(), contextUuid, contents, 1L, 1L, null,
                contents.isEmpty() && respawnDelayTicks > 0L ? Math.addExact(now, respawnDelayTicks) : NO_RESPAWN, false);
        states.put(key, created);
        m_77762_();
        return Optional.of(new OpenResult(created, true));
    }

    /** Replaces the contents when the stored revision is still the expected one. */
    public synchronized Optional<LootNodeState> updateContents(WorldLootNode node, UUID contextUuid, long expectedRevision,
                                                               List<StoredLootStack> contents) {
        // Refused when the data needs recovery, the context changed, the state is missing or
        // tombstoned, or the revision moved.
        LootNodeState current = updatable(node, contextUuid, expectedRevision);
        if (current == null) return Optional.empty();
        // The respawn schedule is passed through unchanged.
        LootNodeState next = current.withContents(contents, current.respawnAtActiveTick());
        states.put(key(contextUuid, node.stableKey()), next);
        m_77762_();
        return Optional.of(next);
    }

    /** Like updateContents after items were taken: the first loot schedules the respawn. */
    public synchronized Optional<LootNodeState> updateContentsAfterLoot(WorldLootNode node, UUID contextUuid,
                                                                        long expectedRevision,
                                                                        List<StoredLootStack> contents, long now,
                                                                        long respawnDelayTicks) {
        LootNodeState current = updatable(node, contextUuid, expectedRevision);
        if (current == null) return Optional.empty();
        // An existing schedule is kept, so later loots do not push the respawn back. Otherwise the
        // respawn is set to now plus the delay, with negative delays counted as 0. Example:
        // unscheduled, now 1000, delay 2400 gives 3400.
        long respawnAt = current.respawnAtActiveTick() >= 0L ? current.respawnAtActiveTick()
                : Math.addExact(now, Math.max(0L, respawnDelayTicks));
        LootNodeState next = current.withContents(contents, respawnAt);
        states.put(key(contextUuid, node.stableKey()), next);
        m_77762_();
        return Optional.of(next);
    }

    /**
     * Starts the next generation with the refreshed contents when the respawn is due and the
     * revision unchanged. An empty refresh schedules the following respawn.
     */
    public synchronized Optional<LootNodeState> refreshIfEligible(WorldLootNode node, long expectedRevision, long now,
                                                                  long durationTicks,
                                                                  List<StoredLootStack> refreshed) {
        UUID contextUuid = contextUuid(node.poiUuid());
        LootNodeState current = updatable(node, contextUuid, expectedRevision);
        // Also refused when no respawn is scheduled or when called before the scheduled tick.
        if (current == null || !current.respawnDue(now)) return Optional.empty();
        List<StoredLootStack> contents = List.copyOf(refreshed);
        // Revision and generation both advance and the fingerprint is recomputed from the new
        // contents. The schedule is cleared, unless the refresh came back empty, in which case the
        // next respawn is set durationTicks later.
        LootNodeState next = new LootNodeState(current.stableNodeKey(), current.poiUuid(), contextUuid, contents,
                current.revision() + 1L, Math.addExact(current.generation(), 1L), generationFingerprint(contents),
                contents.isEmpty() ? Math.addExact(now, Math.max(0L, durationTicks)) : NO_RESPAWN, false);
        states.put(key(contextUuid, node.stableKey()), next);
        m_77762_();
        return Optional.of(next);
    }

    /** Tombstones a broken or replaced node in its current context, whatever it still held. */
    public synchronized boolean consumeWithoutLoot(WorldLootNode node) {
        if (requiresRecovery()) return false;
        UUID contextUuid = contextUuid(node.poiUuid());
        String key = key(contextUuid, node.stableKey());
        // Works whether or not the node was ever opened, and raises the revision of an existing
        // state, so in-flight updates holding the old revision fail.
        states.put(key, tombstone(node, contextUuid, states.get(key)));
        m_77762_();
        return true;
    }

    /**
     * Shared guard of the update paths. A null return means refusal, and callers turn it into an
     * empty Optional.
     */
    private LootNodeState updatable(WorldLootNode node, UUID contextUuid, long expectedRevision) {
        if (requiresRecovery() || node == null || !contextUuid(node.poiUuid()).equals(contextUuid)) return null;
        LootNodeState current = states.get(key(contextUuid, node.stableKey()));
        return current == null || current.tombstone() || current.revision() != expectedRevision ? null : current;
    }

    private static LootNodeState tombstone(WorldLootNode node, UUID contextUuid, LootNodeState existing) {
        // A new tombstone starts at revision and generation 1. An existing state keeps its
        // generation and moves its revision up by one.
        long revision = existing == null ? 1L : existing.revision() + 1L;
        long generation = existing == null ? 1L : existing.generation();
        return new LootNodeState(node.stableKey(), node.poiUuid(), contextUuid, List.of(), revision, generation, null,
                NO_RESPAWN, true);
    }

    private void pruneContext(UUID poiUuid, UUID contextUuid) {
        // Matches both POI and context, so states of other POIs under the same mission are kept.
        states.values().removeIf(state -> state.contextUuid().equals(contextUuid) && state.poiUuid().equals(poiUuid));
    }

    private static String key(UUID contextUuid, String stableNodeKey) {
        // The same key form is used when decoding, so stored states are looked up exactly as live
        // ones.
        return contextUuid + "|" + stableNodeKey;
    }

    // ---------------------------------------------------------------- persistence

    private record Persistence(int schemaVersion, List<LootNodeState> states, List<MissionLootContext> contexts) {}

    /** The stored JSON; an unreadable file is written back unchanged. */
    public synchronized String encodeForStorage() {
        // Writes the unreadable text back verbatim, so a failed read never replaces the file with
        // empty data.
        if (unreadable != null) return unreadable;
        // States are sorted by context and then node key, and contexts by POI, so equal data
        // always encodes to the same text whatever the insertion order.
        return DtcJson.toJson(new Persistence(SCHEMA_VERSION,
                states.values().stream().sorted(Comparator.comparing((LootNodeState state) -> state.contextUuid())
                        .thenComparing(LootNodeState::stableNodeKey)).toList(),
                contexts.values().stream().sorted(Comparator.comparing(MissionLootContext::poiUuid)).toList()));
    }

    public static LootNodeSavedData decodeForStorage(String json) {
        try {
            Persistence stored = DtcJson.fromJson(Objects.requireNonNull(json, "json"), Persistence.class);
            // A null document or another schema version falls into the unreadable path below.
            if (stored == null || stored.schemaVersion() != SCHEMA_VERSION) {
                throw new IllegalStateException("unsupported loot node schema");
            }
            LootNodeSavedData data = new LootNodeSavedData();
            for (LootNodeState state : stored.states() == null ? List.<LootNodeState>of() : stored.states()) {
                // Two stored states with the same context and node key make the whole file
                // unreadable instead of one silently replacing the other.
                if (data.states.putIfAbsent(key(state.contextUuid(), state.stableNodeKey()), state) != null) {
                    throw new IllegalStateException("duplicate loot node state");
                }
            }
            for (MissionLootContext context : stored.contexts() == null ? List.<MissionLootContext>of() : stored.contexts()) {
                if (data.contexts.putIfAbsent(context.poiUuid(), context) != null) {
                    throw new IllegalStateException("duplicate loot context");
                }
            }
            return data;
        } catch (RuntimeException failure) {
            LOGGER.error("DTC loot node data is unreadable; loot stays closed until it is recovered", failure);
            return new LootNodeSavedData(json);
        }
    }
}
