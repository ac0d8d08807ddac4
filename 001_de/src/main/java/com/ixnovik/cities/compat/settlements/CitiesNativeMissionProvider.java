/*
 * Registers projected mission POIs with the Settlements API, keeping one pending entry per
 * placement ID and advancing the entries round-robin from the server tick. Each tick visits up to
 * four due entries. A POI already persisted with equal data is registered again at once. Any other
 * entry waits until its capital's trader POI exists, then runs a materialization proof that reads
 * only chunks recorded through LoadedWorld. A verified and confirmed site is registered and
 * finished; unloaded or mismatching sites get a later retry time, and thrown failures are either
 * final or retried with capped exponential backoff. A change of the runtime asset catalog after
 * construction stops all further registration.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.compat.RegistryIdentity;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Registers projected mission POIs with Settlements once their footprint, masonry and
 * block-entity cells are verified in chunks that are already loaded; it never loads chunks.
 * Unloaded or mismatching sites are retried on later ticks and create no records.
 */
final class CitiesNativeMissionProvider {
    /**
     * Cell budget for one incremental advance of a candidate's proof per tick.
     */
    static final int CELLS_PER_TICK = 512;
    /**
     * Bounds how many entries the tick loop visits, skipped ones included; at most one of them
     * runs a proof or a replay in a tick.
     */
    static final int CANDIDATES_PER_TICK = 4;
    /**
     * Cell bound for the one-shot confirmation that follows a VERIFIED advance in the same tick.
     */
    static final int MAX_CONFIRMATION_CELLS = 65_536;
    /**
     * Backoff starts here and doubles per consecutive failure: failure counts 1 to 7 give 20, 40,
     * 80, 160, 320, 640 and 1280 ticks, so the delay cap is reached exactly at the failure-count
     * cap.
     */
    static final int INITIAL_RETRY_DELAY_TICKS = 20;
    static final int MAX_RETRY_DELAY_TICKS = 1_280;
    static final int MAX_BACKOFF_FAILURES = 7;

    /**
     * Entries kept in insertion order and walked by cursor; finished entries stay in the list and
     * are skipped, and the list only grows, so cursor stays a valid index.
     */
    private final List<Pending> pending;
    /**
     * Placement-ID index of pending, used to reject a changed re-binding and to skip sites already
     * bound.
     */
    private final Map<String, Pending> byPlacement;
    private final RuntimeAssetCatalog.Snapshot pinnedAssets;
    private final boolean retryTransientFailures;
    /**
     * Round-robin position into pending, moved only by next().
     */
    private int cursor;
    /**
     * Number of entries not yet finished; tick does nothing at zero.
     */
    private int remaining;
    /**
     * Once set by tick, no method of this class clears it, so the provider stays idle from then
     * on.
     */
    private boolean catalogChanged;

    CitiesNativeMissionProvider(
            final List<CitiesMissionPoiProjection.Site> sites,
            final RuntimeAssetCatalog.Snapshot pinnedAssets,
            final boolean retryTransientFailures) {
        this.pending = new ArrayList<>();
        this.byPlacement = new HashMap<>();
        this.pinnedAssets = pinnedAssets;
        this.retryTransientFailures = retryTransientFailures;
        // The initial batch goes through the same validation as later appends, so two different
        // sites sharing a placement ID make the constructor throw.
        appendSites(sites, site -> {});
        LogUtils.getLogger().info("DTC_CITIES_MISSION_PROVIDER_READY planned_mission_pois={} registration=existing_geometry_only readiness_cells_per_tick={} single_candidate_confirmation_bound={} transient_retry={} chunk_loads=0",
                sites.size(), CELLS_PER_TICK, MAX_CONFIRMATION_CELLS, retryTransientFailures);
    }

    /**
     * First checks that the given sites agree with each other and with the sites already
     * bound to this provider. Only then adds the sites that are not yet bound.
     */
    void appendSites(final List<CitiesMissionPoiProjection.Site> sites,
            final Consumer<CitiesMissionPoiProjection.Site> afterValidation) {
        // The first pass only validates, so a conflicting list throws before any site is bound and
        // the provider is left unchanged; a repeated placement ID is allowed only when both sites
        // are equal.
        final Map<String, CitiesMissionPoiProjection.Site> added = new HashMap<>();
        for (final CitiesMissionPoiProjection.Site site : sites) {
            final CitiesMissionPoiProjection.Site duplicate = added.putIfAbsent(site.placementId(), site);
            final Pending existing = byPlacement.get(site.placementId());
            if ((duplicate != null && !duplicate.equals(site))
                    || (existing != null && !existing.site.equals(site))) {
                throw new IllegalStateException("Bound mission placement changed in-session");
            }
        }
        // The second pass binds new sites in list order; an equal duplicate later in the same list
        // is skipped because its first copy is already in byPlacement.
        for (final CitiesMissionPoiProjection.Site site : sites) {
            if (byPlacement.containsKey(site.placementId())) {
                continue;
            }
            // The callback sees each newly bound site before that site is indexed and queued.
            afterValidation.accept(site);
            final Pending candidate = new Pending(site);
            this.byPlacement.put(site.placementId(), candidate);
            this.pending.add(candidate);
            this.remaining++;
        }
    }

    void tick(final ServerLevel level, final SettlementApi api) {
        // Pending state and the Settlements API are used only from the server thread; any other
        // caller throws.
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Mission registration requires server thread");
        }
        if (remaining == 0 || catalogChanged) {
            return;
        }
        // A catalog change after projection disables the provider; stale metadata is never registered.
        final RuntimeAssetCatalog.Snapshot activeAssets = RuntimeCatalogContexts.get().require(level).runtimeAssets();
        // Compares the snapshot pinned at construction with the one active for this level; on any
        // difference every proof is dropped and catalogChanged latches, so stale site data is
        // never registered.
        if (!pinnedAssets.equals(activeAssets)) {
            catalogChanged = true;
            pending.forEach(candidate -> candidate.proof.reset());
            LogUtils.getLogger().error("DTC_CITIES_MISSION_PROVIDER_DISABLED: native mission catalog changed after projection; no stale metadata will be registered");
            return;
        }
        // nextAttempt and every retry delay are in the same tick units as now.
        final long now = level.m_7654_().m_129921_();
        // pending is non-empty here because remaining is positive. Example with three entries: the
        // bound is min(4, 3) = 3, so each entry is visited at most once per tick.
        for (int checked = 0; checked < Math.min(CANDIDATES_PER_TICK, pending.size()); checked++) {
            final Pending candidate = pending.get(cursor);
            // A finished or not-yet-due entry costs one visit but no API call.
            if (candidate.finished || candidate.nextAttempt > now) {
                next();
                continue;
            }
            final CitiesMissionPoiProjection.Site site = candidate.site;
            try {
                // Replay path: a persisted POI under the site's UUID that equals the projected
                // record is registered again without a geometry rescan; a differing one throws a
                // message that isProvenTerminalConflict treats as final.
                final Optional<PoiRecord> existing = api.getPoiByUuid(site.poi().poiUuid());
                if (existing.isPresent()) {
                    if (!existing.get().equals(site.poi())) {
                        // A differing persisted POI is a proven conflict; it is left untouched.
                        throw new IllegalStateException("Persisted mission POI differs from its exact catalog projection");
                    }
                    final ExternalMissionPoiRegistration replay = register(api, site);
                    candidate.finished = true;
                    candidate.proof.reset();
                    remaining--;
                    LogUtils.getLogger().info("DTC_CITIES_MISSION_POI_REPLAYED capital={} placement={} building={} stable_poi_id={} poi_uuid={} outcome={} block_entities={} loot_nodes={} mission_markers={} geometry_rescan=0 chunk_loads=0",
                            site.capitalId(), site.placementId(), site.poi().buildingId(),
                            site.stablePoiId(), replay.poiUuid(), replay.outcome(),
                            site.blockEntities().size(), site.poi().lootNodes().size(),
                            site.poi().missionMarkers().size());
                    next();
                    // A replay ends this tick's work just as a proof does.
                    return;
                }
                // The capital's stable trader POI must be known before a mission POI is
                // registered. Waiting for it is not a failure, so the backoff count is cleared and
                // the entry is retried after 40 ticks. This branch continues the loop, so another
                // entry may still run its proof this tick.
                if (api.getPoiByUuid(ExternalCapitalRegistration.stableTraderPoiUuid(site.capitalId())).isEmpty()) {
                    // The capital's trader POI must exist first; check again later.
                    candidate.transientFailures = 0;
                    candidate.nextAttempt = now + 40L;
                    next();
                    continue;
                }
                // A fresh LoadedWorld per proof tick holds only the chunks recorded during this
                // tick's reads, and its mismatch text comes from this run alone.
                final LoadedWorld world = new LoadedWorld(level);
                // advance works through at most 512 cells; only when it reports VERIFIED does
                // confirmNow recheck the site with up to 65,536 cells in the same tick, and only a
                // VERIFIED confirmation leads to registration.
                CitiesMissionMaterializationCheck.Result result = candidate.proof.advance(world, CELLS_PER_TICK);
                if (result == CitiesMissionMaterializationCheck.Result.VERIFIED) {
                    result = candidate.proof.confirmNow(world, MAX_CONFIRMATION_CELLS);
                }
                // Any outcome without an exception ends a failure streak, so the next thrown
                // failure restarts backoff at 20 ticks.
                candidate.transientFailures = 0;
                // Any result other than the three handled below leaves the cursor on this entry,
                // so the next tick continues the same proof.
                if (result == CitiesMissionMaterializationCheck.Result.VERIFIED) {
                    final ExternalMissionPoiRegistration registration = register(api, site);
                    candidate.finished = true;
                    remaining--;
                    LogUtils.getLogger().info("DTC_CITIES_MISSION_POI_REGISTERED capital={} placement={} building={} stable_poi_id={} poi_uuid={} outcome={} block_entities={} loot_nodes={} mission_markers={} chunk_loads=0",
                            site.capitalId(), site.placementId(), site.poi().buildingId(),
                            site.stablePoiId(), registration.poiUuid(), registration.outcome(),
                            site.blockEntities().size(), site.poi().lootNodes().size(),
                            site.poi().missionMarkers().size());
                    next();
                } else if (result == CitiesMissionMaterializationCheck.Result.UNLOADED) {
                    // Unloaded chunks are retried after 40 ticks and mismatches after 200; a
                    // mismatch is logged once per entry because mismatchReported is never cleared.
                    candidate.nextAttempt = now + 40L;
                    next();
                } else if (result == CitiesMissionMaterializationCheck.Result.MISMATCH) {
                    candidate.nextAttempt = now + 200L;
                    if (!candidate.mismatchReported) {
                        candidate.mismatchReported = true;
                        LogUtils.getLogger().warn("DTC_CITIES_MISSION_GEOMETRY_PENDING capital={} building={} detail={} No building or player edits will be overwritten",
                                site.capitalId(), site.poi().buildingId(), world.mismatch);
                    }
                    next();
                }
                // At most one geometry proof runs per tick.
                return;
            } catch (LinkageError | RuntimeException proof) {
                // This POI is left untouched and other missions continue. Proven conflicts are
                // final; other failures retry with backoff when retries are enabled.
                candidate.proof.reset();
                // With retries off, every thrown failure is final; with retries on, only the
                // messages matched by isProvenTerminalConflict are final. A final entry is marked
                // finished, so remaining drops, but nothing is registered for it.
                if (!shouldRetry(retryTransientFailures, proof)) {
                    candidate.finished = true;
                    remaining--;
                    LogUtils.getLogger().error("DTC_CITIES_MISSION_POI_REJECTED capital={} building={} reason=proven_catalog_pin_or_identity_conflict Other missions, traders and city generation remain enabled",
                            site.capitalId(), site.poi().buildingId(), proof);
                } else {
                    // Example: a third consecutive failure at now = 1000 gives a count of 3, a
                    // delay of 20 << 2 = 80 ticks and nextAttempt 1080; remaining is not changed.
                    candidate.transientFailures = nextFailureCount(candidate.transientFailures);
                    final int delay = retryDelayTicks(candidate.transientFailures);
                    candidate.nextAttempt = retryAt(now, delay);
                    LogUtils.getLogger().warn("DTC_CITIES_MISSION_POI_RETRY_SCHEDULED capital={} building={} consecutive_failures={} retry_delay_ticks={} remaining_unchanged={} chunk_loads=0 world_writes=0",
                            site.capitalId(), site.poi().buildingId(), candidate.transientFailures,
                            delay, remaining, proof);
                }
                // An exception also ends this tick's work, after the cursor moves past the failing
                // entry.
                next();
                return;
            }
        }
    }

    private void next() {
        // Called only while pending is non-empty, so the modulo never divides by zero; after the
        // last entry the cursor wraps to the first.
        cursor = (cursor + 1) % pending.size();
    }

    static ExternalMissionPoiRegistration register(final SettlementApi api,
                                                   final CitiesMissionPoiProjection.Site site) {
        // Regional sites are also tied to the capital's stable trader POI UUID; other sites need
        // only the settlement UUID, the stable POI ID and the record.
        return site.regional()
                ? api.registerExternalRegionalMissionPoi(site.settlementUuid(),
                ExternalCapitalRegistration.stableTraderPoiUuid(site.capitalId()),
                site.stablePoiId(), site.poi())
                : api.registerExternalMissionPoi(site.settlementUuid(), site.stablePoiId(), site.poi());
    }

    void prepareForOuterRetry() {
        // Drops the partial proof progress of every entry so each proof restarts; finished flags,
        // retry times, failure counts and the catalog latch are kept.
        pending.forEach(candidate -> candidate.proof.reset());
    }

    /** A proven conflict is terminal; other failures retry only when retries are enabled. */
    static boolean shouldRetry(final boolean retryTransient, final Throwable proof) {
        // Example: with retries on, an IllegalStateException whose message starts with "unknown
        // settlement " is final, so this returns false; a NullPointerException returns true.
        return retryTransient && !isProvenTerminalConflict(proof);
    }

    static boolean isProvenTerminalConflict(final Throwable proof) {
        // Only IllegalArgumentException and IllegalStateException, subclasses included, can be
        // final, and only through an exact message or a listed prefix; a null message is never
        // final. Any other message, such as the loaded-chunk error from LoadedWorld, counts as
        // transient.
        if (!(proof instanceof IllegalArgumentException)
                && !(proof instanceof IllegalStateException)) {
            return false;
        }
        final String message = proof.getMessage();
        return message == null
                ? false
                : message.equals("Persisted mission POI differs from its exact catalog projection")
                || message.equals("Bound mission placement changed in-session")
                || message.equals("regional mission POI trader is not the settlement's canonical trader")
                || message.equals("canonical trader POI must have exactly one settlement membership")
                || message.equals("canonical trader POI is absent or inconsistent with its settlement")
                || message.startsWith("POI UUID does not match its stable external ID:")
                || message.startsWith("unknown settlement ")
                || message.equals("external POI belongs to another settlement")
                || message.equals("external POI dimension differs from settlement")
                || message.equals("external POI building ID is required")
                || message.equals("external POI must be a tiered mission POI, not a trader POI")
                || message.equals("external POI lies outside settlement bounds")
                || message.startsWith("settlement contains duplicate POI memberships:")
                || message.startsWith("POI UUID is already a member of another settlement:")
                || message.startsWith("external POI has conflicting or partial prior state:")
                || message.startsWith("loot node belongs to another POI:")
                || message.startsWith("duplicate local loot node ID in POI ")
                || message.startsWith("loot node asset differs from POI building:")
                || message.startsWith("loot node dimension differs from POI:")
                || message.startsWith("loot node component lies outside POI bounds:")
                || message.startsWith("loot nodes overlap at ")
                || message.startsWith("loot position already belongs to ");
    }

    /** Failure counts are capped at {@link #MAX_BACKOFF_FAILURES}. */
    static int nextFailureCount(final int failures) {
        // Example: 0 becomes 1, 6 becomes 7, and 7 or more stays 7, which keeps the shift in
        // retryDelayTicks within range.
        if (failures < 0) {
            throw new IllegalArgumentException("Mission retry failure count must not be negative");
        }
        return failures >= MAX_BACKOFF_FAILURES ? MAX_BACKOFF_FAILURES : failures + 1;
    }

    static int retryDelayTicks(final int failures) {
        if (failures < 1) {
            throw new IllegalArgumentException("Mission retry requires at least one failure");
        }
        // Shift binds looser than minus, so this computes 20 << (min(7, failures) - 1); 4 failures
        // give 160 ticks, and 7 or more give 1280.
        return Math.min(MAX_RETRY_DELAY_TICKS,
                INITIAL_RETRY_DELAY_TICKS << Math.min(MAX_BACKOFF_FAILURES, failures) - 1);
    }

    static long retryAt(final long now, final int delayTicks) {
        if (delayTicks < 1 || delayTicks > MAX_RETRY_DELAY_TICKS) {
            throw new IllegalArgumentException("Mission retry delay is outside its bound");
        }
        // Saturates instead of overflowing. Example: with now = Long.MAX_VALUE - 5 and a delay of
        // 20, the result is Long.MAX_VALUE rather than a wrapped negative time that would make the
        // entry due at once.
        return now > Long.MAX_VALUE - delayTicks ? Long.MAX_VALUE : now + delayTicks;
    }

    /** Reads only chunks that are already loaded; never loads a chunk itself. */
    private static final class LoadedWorld implements CitiesMissionMaterializationCheck.LoadedAccess {
        private final ServerLevel level;
        /**
         * Holds the chunks returned by loadedChunkIdentity, keyed by chunk coordinates; every
         * block read looks the chunk up here.
         */
        private final Map<CityChunk, LevelChunk> loaded = new HashMap<>();
        /**
         * Detail of the most recent failed comparison, read by tick for the mismatch warning; each
         * later failure overwrites it.
         */
        private String mismatch;

        LoadedWorld(final ServerLevel level) {
            this.level = level;
        }

        @Override
        public Object loadedChunkIdentity(final CityChunk chunk) {
            // A null answer is passed back unchanged, and only non-null chunks are recorded for
            // later cell reads.
            final LevelChunk chunkState = level.m_7726_().m_7131_(chunk.x(), chunk.z());
            if (chunkState != null) {
                loaded.put(chunk, chunkState);
            }
            return chunkState;
        }

        @Override
        public boolean matches(final CitiesTraderSiteProjection.Cell cell) {
            // An exact block and property match decides at once. Otherwise the cell still passes
            // when B7Korrekturen.verwittert finds the target block, or a mossy, cracked or
            // chiseled variant of it, at the position; the level is read only after a failed exact
            // match.
            return B7Korrekturen.oderVerwittert(matchesState(cell.position(), cell.block(), cell.properties()),
                    level, cell);
        }

        @Override
        public boolean matches(final CitiesMissionPoiProjection.BlockEntityCell cell) {
            // The checks run in this order: block state, block-entity presence, type, authored
            // keys, loot table. On each failure the detail is recorded and B7Korrekturen.moebelOk
            // decides; it passes a cell without an expected loot table and otherwise needs the
            // same block ID at the position.
            if (!matchesState(cell.position(), cell.block(), cell.properties())) {
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            // The chunk is present here, because matchesState has just read the same position from
            // it and would have thrown otherwise.
            final LevelChunk chunkState = loaded.get(new CityChunk(
                    Math.floorDiv(cell.position().x(), 16), Math.floorDiv(cell.position().z(), 16)));
            final BlockEntity blockEntity =
                    chunkState.m_7702_(new BlockPos(
                            cell.position().x(), cell.position().y(), cell.position().z()));
            if (blockEntity == null) {
                mismatch = cell.position() + " expected_block_entity=" + cell.blockEntityType() + " actual=absent";
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            final String actualType =
                    BuiltInRegistries.f_257049_.m_7981_(blockEntity.m_58903_()).toString();
            if (!RegistryIdentity.sameBlockEntityType(blockEntity.m_58903_(), cell.blockEntityType())) {
                mismatch = cell.position() + " expected_block_entity=" + cell.blockEntityType()
                        + " actual_block_entity=" + actualType;
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            final CompoundTag data = blockEntity.m_187480_();
            // The authored keys must be a subset of the actual keys, and extra keys are allowed.
            // Example: expected {Items, LootTable} against actual {Items, id} reports
            // missing_authored_data_keys=[LootTable], sorted by the TreeSet.
            if (!data.m_128431_().containsAll(cell.authoredDataKeys())) {
                final TreeSet<String> missing = new TreeSet<>(cell.authoredDataKeys());
                missing.removeAll(data.m_128431_());
                mismatch = cell.position() + " block_entity=" + actualType
                        + " missing_authored_data_keys=" + missing;
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            // A loot table is compared only when the cell expects one; the two Optionals must be
            // equal, so a tag without any loot key fails.
            if (cell.lootTable().isPresent()) {
                final Optional<String> actualLoot = lootTable(data);
                if (!cell.lootTable().equals(actualLoot)) {
                    mismatch = cell.position() + " block_entity=" + actualType
                            + " expected_loot_table=" + cell.lootTable().orElseThrow()
                            + " actual_loot_table=" + actualLoot.orElse("absent");
                    return B7Korrekturen.oderMoebelOk(false, level, cell);
                }
            }
            // Passing true short-circuits the fallback, so a full match never reads the level
            // again.
            return B7Korrekturen.oderMoebelOk(true, level, cell);
        }

        private boolean matchesState(final CityBlockPoint position, final String blockId,
                                     final Map<String, String> properties) {
            final LevelChunk chunkState = loaded.get(new CityChunk(
                    Math.floorDiv(position.x(), 16), Math.floorDiv(position.z(), 16)));
            // Reading a chunk that was not first recorded by loadedChunkIdentity throws instead of
            // loading it, and tick handles the exception like any other failure.
            if (chunkState == null) {
                throw new IllegalStateException("Mission proof read has no loaded chunk");
            }
            final BlockState state = chunkState.m_8055_(new BlockPos(position.x(), position.y(), position.z()));
            boolean exact = RegistryIdentity.sameBlock(state.m_60734_(), blockId);
            // Every expected property is checked even after one has failed. A property the actual
            // block lacks also counts as a mismatch, and properties the cell does not name are
            // ignored.
            for (final Map.Entry<String, String> property : properties.entrySet()) {
                final Property<?> stateProperty =
                        state.m_60734_().m_49965_().m_61081_(property.getKey());
                if (stateProperty == null || !propertyValue(state, stateProperty).equals(property.getValue())) {
                    exact = false;
                }
            }
            if (!exact) {
                mismatch = position + " expected=" + blockId + properties + " actual=" + state;
            }
            return exact;
        }

        private static Optional<String> lootTable(final CompoundTag data) {
            // The keys are tried in this order and the first one present decides, even if a later
            // key holds a different value.
            for (final String key : List.of("LootTable", "loot_table", "loot_table_id")) {
                if (data.m_128441_(key)) {
                    return Port211.getString(data, key);
                }
            }
            return Optional.empty();
        }

        /**
         * The type parameter ties the property to its value type, so the state's value can be
         * turned into text through the same property.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private static <T extends Comparable<T>> String propertyValue(final BlockState state,
                final Property<T> property) {
            return property.m_6940_(state.m_61143_(property));
        }
    }

    /**
     * Per-site progress; a finished entry stays in pending and tick skips it.
     */
    private static final class Pending {
        final CitiesMissionPoiProjection.Site site;
        final CitiesMissionMaterializationCheck proof;
        /**
         * Starts at 0, so a new entry is due on its first visit whenever now is not negative.
         */
        long nextAttempt;
        int transientFailures;
        boolean finished;
        boolean mismatchReported;

        Pending(final CitiesMissionPoiProjection.Site site) {
            this.site = site;
            // Each entry owns its own proof over the site's footprint, masonry and block-entity
            // cells; that proof is reset on a catalog change, a thrown failure, a replay and an
            // outer retry.
            this.proof = new CitiesMissionMaterializationCheck(site.footprint(), site.masonry(), site.blockEntities());
        }
    }
}
