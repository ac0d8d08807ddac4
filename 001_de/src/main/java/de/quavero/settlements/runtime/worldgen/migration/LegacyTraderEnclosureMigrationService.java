/*
 * Moves one old trader enclosure into an already-generated start city, one chunk at a time. The
 * enclosure is 508 template blocks: 172 of the block the code calls grass, 316 iron netting and 20
 * doors. `registerStartCity` checks the city against a pinned descriptor, reads the saved
 * migration state and registers the blocks still to be written. `onChunkLoad` queues the chunk
 * slices that still need work, and `onServerTick` drains the queue and calls `process`. `process`
 * writes a slice only when no block in it conflicts, checks the writes afterwards and records each
 * result in `SettlementIndexSavedData`. The in-memory registry is guarded by the instance monitor,
 * but block writes happen outside the lock.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.StructurePlacement;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only in-memory queues and indexes; progress, conflicts and terminal status are kept in
 * `SettlementIndexSavedData`, so a restart resumes from the completed slices recorded there.
 */
public final class LegacyTraderEnclosureMigrationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTraderEnclosureMigrationService.class);
    private static final ResourceLocation IRON_NETTING_ID =
            ResourceLocation.parse("doomsday_decoration:ironnetting");
    private static final ResourceLocation DOOR_ID =
            ResourceLocation.parse("doomsday_decoration:door_2");
    /**
     * Orders block infos by their three position coordinates in turn, so the full block list and
     * each chunk's list are always handled in the same order.
     */
    private static final Comparator<StructureTemplate.StructureBlockInfo> POSITION_ORDER =
            Comparator.comparingInt((StructureTemplate.StructureBlockInfo info) -> info.f_74675_().m_123341_())
                    .thenComparingInt(info -> info.f_74675_().m_123342_())
                    .thenComparingInt(info -> info.f_74675_().m_123343_());

    /**
     * Per-level registries. An entry is dropped once its last migration is removed, so a level
     * with nothing left to do costs one failed map lookup per chunk load.
     */
    private final Map<ServerLevel, LevelMigrations> levels = new HashMap<>();

    /**
     * Outcome of `registerStartCity`. Only `PENDING` leaves work registered; the other values
     * leave nothing queued for the city.
     */
    public enum RegistrationResult {
        MATERIALIZATION_BLOCKED,
        PENDING,
        NATIVE_WORLDGEN,
        ALREADY_MIGRATED,
        ASSET_MISMATCH
    }

    /**
     * Registers the city's enclosure migration, or reports why none is needed. Validation failures
     * inside `descriptor` throw to the caller instead of returning `ASSET_MISMATCH`; only failures
     * in `resolve` are turned into that result.
     */
    public RegistrationResult registerStartCity(
            ServerLevel level,
            SettlementStructureBuilder.BuildResult result,
            RuntimeAssetCatalog.Snapshot catalog,
            boolean nativeWorldgenCertified) {
        // Nothing is built or persisted until the runtime assets are ready, so a blocked city can
        // be registered again later.
        if (!catalog.materializationReady()) {
            return RegistrationResult.MATERIALIZATION_BLOCKED;
        }
        var descriptor = descriptor(result, catalog, level.m_46472_().m_135782_().toString());
        var index = SettlementIndexSavedData.get(level.m_7654_());
        // Returns the persisted state for this key, creating it if needed;
        // `nativeWorldgenCertified` lets the index record that worldgen already placed the
        // enclosure.
        var state = index.ensureLegacyPartMigration(descriptor, nativeWorldgenCertified);
        // A stored state whose fingerprint differs from the freshly built descriptor means the
        // placement changed since the state was saved; writing old positions into it could damage
        // the city.
        if (!state.matches(descriptor) || state.status() == LegacyPartMigrationStatus.ASSET_MISMATCH) {
            LOGGER.error(
                    "Rejected legacy trader enclosure registration for {}: placement fingerprint mismatch",
                    descriptor.key().settlementUuid());
            return RegistrationResult.ASSET_MISMATCH;
        }
        // Both terminal statuses also clear any earlier in-memory registration, so stale slices
        // cannot be written again.
        if (state.status() == LegacyPartMigrationStatus.NATIVE_WORLDGEN) {
            remove(level, descriptor.key());
            return RegistrationResult.NATIVE_WORLDGEN;
        }
        if (state.status() == LegacyPartMigrationStatus.MIGRATED) {
            remove(level, descriptor.key());
            return RegistrationResult.ALREADY_MIGRATED;
        }
        // `resolve` throws `IllegalStateException` on any mismatch between the pinned template and
        // the expected layout. The mismatch is persisted, so later registrations stop at the
        // status check above.
        final RegisteredMigration migration;
        try {
            migration = resolve(level, descriptor);
        } catch (RuntimeException exception) {
            index.markLegacyPartAssetMismatch(descriptor.key());
            remove(level, descriptor.key());
            LOGGER.error(
                    "Pinned legacy trader enclosure asset cannot be resolved for {}",
                    descriptor.key().settlementUuid(), exception);
            return RegistrationResult.ASSET_MISMATCH;
        }
        // Runs only after `resolve` succeeds, so `levels` never holds a migration whose block
        // lists failed validation.
        register(level, migration, state);
        LOGGER.info(
                "DTC legacy trader enclosure registered: city={}, status={}, completedSlices={}/{}, "
                        + "forcedChunkLoads=0, chunkTickets=0, worldScans=0",
                descriptor.key().settlementUuid(), state.status(),
                state.completedChunkSlices().size(), state.expectedChunkSlices().size());
        return RegistrationResult.PENDING;
    }

    /**
     * May run while `onServerTick` is processing slices outside the lock; it only adds to the
     * pending set, which is drained on the next tick.
     */
    public synchronized void onChunkLoad(ServerLevel level, ChunkPos chunk) {
        var levelMigrations = levels.get(level);
        if (levelMigrations != null) {
            // Chunks with no unfinished slice are ignored by `enqueue`, because
            // `migrationsByChunk` only indexes slices that are not yet complete.
            levelMigrations.enqueue(chunk.m_45588_());
        }
    }

    /**
     * Copies the work under the lock and processes it without holding the lock. Block writes and
     * saved-data updates then never run while holding the monitor, and new chunk loads can queue
     * during processing.
     */
    public void onServerTick(MinecraftServer server) {
        final List<PendingSlice> work;
        synchronized (this) {
            work = new ArrayList<>();
            levels.forEach((level, migrations) -> {
                // Compares server identity so each server drains only its own levels.
                if (level.m_7654_() == server) {
                    work.addAll(migrations.drain());
                }
            });
        }
        for (PendingSlice slice : work) {
            process(slice);
        }
    }

    public synchronized void onLevelUnload(ServerLevel level) {
        levels.remove(level);
    }

    public synchronized void onServerStopped(MinecraftServer server) {
        levels.keySet().removeIf(level -> level.m_7654_() == server);
    }

    /**
     * Handles one drained slice. Every early return drops the slice from this tick. A slice that
     * is still indexed comes back only when its chunk loads again or the city is registered again.
     */
    private void process(PendingSlice slice) {
        var level = slice.level();
        // Re-checks asset readiness on every slice, because registration may have happened while
        // the assets were ready and they may not be ready now.
        if (!PinnedWorldgenContexts.get().require(level).runtimeAssets()
                .materializationReady()) {
            return;
        }
        var index = SettlementIndexSavedData.get(level.m_7654_());
        var state = index.legacyPartMigration(slice.key()).orElse(null);
        // No state, a terminal status, or an already completed slice means there is nothing to
        // write; `removeCompleted` then tidies the registry to match the saved data.
        if (state == null || state.status().terminal()
                || state.completedChunkSlices().contains(slice.chunkSlice())) {
            removeCompleted(level, slice.key(), slice.chunkSlice(), state);
            return;
        }
        final RegisteredMigration migration;
        synchronized (this) {
            var levelMigrations = levels.get(level);
            migration = levelMigrations == null
                    ? null : levelMigrations.migrations.get(slice.key());
        }
        // A missing migration means the level was unloaded or the key was removed after draining.
        // A fingerprint mismatch means the saved state no longer describes this placement.
        if (migration == null || !state.matches(migration.descriptor())) {
            return;
        }
        int chunkX = LegacyTraderEnclosureContract.unpackChunkX(slice.chunkSlice());
        int chunkZ = LegacyTraderEnclosureContract.unpackChunkZ(slice.chunkSlice());
        // When the lookup yields no chunk, the slice waits for a later `onChunkLoad` instead of
        // loading the chunk.
        var chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        if (chunk == null) {
            return;
        }
        var blocks = migration.blocksByChunk().get(slice.chunkSlice());
        // `resolve` only builds non-empty lists for the expected slices, so a missing list means
        // the registered data and the saved state disagree; it is treated as an asset mismatch.
        if (blocks == null || blocks.isEmpty()) {
            index.markLegacyPartAssetMismatch(slice.key());
            remove(level, slice.key());
            return;
        }
        // All blocks are checked before any is written, so a slice with a conflict stays untouched
        // and the conflicting block is preserved. The slice stays indexed and is retried when its
        // chunk loads again.
        var conflict = firstConflict(chunk, migration, blocks);
        if (conflict.isPresent()) {
            var position = conflict.orElseThrow();
            index.recordLegacyPartSliceConflict(
                    slice.key(), slice.chunkSlice(),
                    WorldPoint.of(level, position));
            LOGGER.warn(
                    "DTC preserved a conflicting block during trader enclosure migration: "
                            + "city={}, chunk={}, pos={}",
                    slice.key().settlementUuid(), new ChunkPos(chunkX, chunkZ), position);
            return;
        }

        // Counts only positions that actually differ, so a slice that already holds the enclosure
        // reports `changedBlocks=0` and still completes.
        int changed = 0;
        for (var info : blocks) {
            var current = chunk.m_8055_(info.f_74675_());
            if (current.equals(info.f_74676_())) {
                continue;
            }
            // Write straight into the chunk, then send the change to clients.
            SrvPort.setBlockStateSkipAllSideEffects(
                    chunk, info.f_74675_(), info.f_74676_());
            // Passes the old and new states with flag 2 because the direct chunk write above
            // bypasses the usual update path.
            level.m_7260_(info.f_74675_(), current, info.f_74676_(), 2);
            ++changed;
        }

        // Second pass: reads every position back. Any mismatch is recorded as a conflict and the
        // slice stays incomplete, even though earlier blocks in the slice may already have been
        // written.
        for (var info : blocks) {
            if (!chunk.m_8055_(info.f_74675_()).equals(info.f_74676_())) {
                index.recordLegacyPartSliceConflict(
                        slice.key(), slice.chunkSlice(),
                        WorldPoint.of(level, info.f_74675_()));
                LOGGER.error(
                        "DTC trader enclosure slice verification failed: city={}, chunk={}, pos={}",
                        slice.key().settlementUuid(), new ChunkPos(chunkX, chunkZ), info.f_74675_());
                return;
            }
        }
        // The index returns the updated state. Once every expected slice is complete, its status
        // becomes `MIGRATED` and `removeCompleted` drops the whole key.
        var stateAfter = index.recordLegacyPartSliceComplete(slice.key(), slice.chunkSlice());
        removeCompleted(level, slice.key(), slice.chunkSlice(), stateAfter);
        LOGGER.info(
                "DTC legacy trader enclosure slice complete: city={}, chunk={}, changedBlocks={}, completed={}/{}",
                slice.key().settlementUuid(), new ChunkPos(chunkX, chunkZ), changed,
                stateAfter.completedChunkSlices().size(),
                stateAfter.expectedChunkSlices().size());
        // The reconcile request fires only on the slice that completes the set, so it runs once
        // per city.
        if (stateAfter.status() == LegacyPartMigrationStatus.MIGRATED) {
            LOGGER.info(
                    "DTC legacy trader enclosure physically materialized: city={}, blocks=508, "
                            + "slices={}, forcedChunkLoads=0, chunkTickets=0, worldScans=0",
                    slice.key().settlementUuid(), stateAfter.expectedChunkSlices().size());
            DtcSettlements.requestTraderReconcile(level, slice.key().settlementUuid());
        }
    }

    /**
     * Returns the first position, in `POSITION_ORDER`, that must not be overwritten. A position
     * already holding its target state, with no block entity, is skipped. A position with a block
     * entity, or one that fails the `m_60819_().m_76178_()` test, is always a conflict.
     */
    private static Optional<BlockPos> firstConflict(
            LevelChunk chunk,
            RegisteredMigration migration,
            List<StructureTemplate.StructureBlockInfo> blocks) {
        for (var info : blocks) {
            var pos = info.f_74675_();
            var current = chunk.m_8055_(pos);
            if (current.equals(info.f_74676_()) && chunk.m_7702_(pos) == null) {
                continue;
            }
            if (chunk.m_7702_(pos) == null && current.m_60819_().m_76178_()) {
                // Grass targets may replace the legacy ground listed in
                // `isReplaceableLegacyGround`; anything else there is kept.
                if (info.f_74676_().m_60713_(Blocks.f_50440_)) {
                    if (!isReplaceableLegacyGround(current)) {
                        return Optional.of(pos);
                    }
                    continue;
                }
                // Netting and door targets may only go where `m_60795_` holds. Any other existing
                // block, even a replaceable one, counts as a conflict.
                if ((info.f_74676_().m_60713_(migration.ironNetting())
                        || info.f_74676_().m_60713_(migration.door()))
                        && !current.m_60795_()) {
                    return Optional.of(pos);
                }
            } else {
                return Optional.of(pos);
            }
        }
        // `resolve` only registers the three block types, so no other target type reaches the end
        // of the loop.
        return Optional.empty();
    }

    private static boolean isReplaceableLegacyGround(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_)
                || state.m_60713_(Blocks.f_49992_)
                || state.m_60713_(Blocks.f_50062_);
    }

    /**
     * Rebuilds the world-space block lists from the pinned template and rejects any drift. The
     * counts, the block entity data, duplicate positions, the position set and the chunk set must
     * all match the contract exactly. Any difference throws `IllegalStateException`, which
     * `registerStartCity` turns into `ASSET_MISMATCH`.
     */
    private RegisteredMigration resolve(
            ServerLevel level,
            LegacyPartMigrationDescriptor descriptor) {
        // The template is looked up by the pinned catalog hash, so a newer template with the same
        // id is not used.
        var template = StructureTemplateCache.get()
                .find(PinnedWorldgenContexts.get().require(level).catalogHash(),
                        level.m_215082_(), ResourceLocation.parse(descriptor.templateId()))
                .orElseThrow(() -> new IllegalStateException(
                        "missing pinned structure template " + descriptor.templateId()));
        var ironNetting = BuiltInRegistries.f_256975_.m_6612_(IRON_NETTING_ID)
                .orElseThrow(() -> new IllegalStateException("missing required block " + IRON_NETTING_ID));
        var door = BuiltInRegistries.f_256975_.m_6612_(DOOR_ID)
                .orElseThrow(() -> new IllegalStateException("missing required block " + DOOR_ID));
        // Uses the placement's own rotation and seed, with no mirroring, so the transformed
        // positions match the original worldgen placement.
        var settings = new StructurePlaceSettings()
                .m_74379_(minecraftRotation(descriptor.rotation()))
                .m_74377_(Mirror.NONE)
                .m_230324_(RandomSource.m_216335_(descriptor.placementSeed()))
                .m_74392_(true)
                .m_74405_(false);
        var origin = descriptor.origin().blockPos();
        var grass = template.m_230335_(
                origin, settings, Blocks.f_50440_, true);
        var netting = template.m_230335_(origin, settings, ironNetting, true);
        var doors = template.m_230335_(origin, settings, door, true);
        // Example: 172 + 316 + 20 = 508, the capacity below and the block count logged on
        // completion. Any other count means the template changed.
        if (grass.size() != 172 || netting.size() != 316 || doors.size() != 20) {
            throw new IllegalStateException(
                    "pinned enclosure block counts changed: grass=" + grass.size()
                            + ", ironnetting=" + netting.size()
                            + ", doors=" + doors.size());
        }
        var allBlocks = new ArrayList<StructureTemplate.StructureBlockInfo>(508);
        allBlocks.addAll(grass);
        allBlocks.addAll(netting);
        allBlocks.addAll(doors);
        allBlocks.sort(POSITION_ORDER);
        // The writes in `process` carry only block states, so a block needing block entity data
        // could not be reproduced.
        if (allBlocks.stream().anyMatch(info -> info.f_74677_() != null)) {
            throw new IllegalStateException("pinned enclosure unexpectedly contains block entity data");
        }
        // Each transformed position must be unique; two template blocks landing on one world
        // position would make the written result depend on order.
        var positions = new HashSet<Geometry.BlockPosition>();
        for (var info : allBlocks) {
            if (!positions.add(new Geometry.BlockPosition(
                    info.f_74675_().m_123341_(),
                    info.f_74675_().m_123342_(),
                    info.f_74675_().m_123343_()))) {
                throw new IllegalStateException("pinned enclosure contains duplicate transformed positions");
            }
        }
        var expected = new HashSet<>(
                LegacyTraderEnclosureContract.expectedWorldPositions(
                        descriptor.origin(), descriptor.rotation()));
        // The position set must equal the contract's independent calculation for the same origin
        // and rotation, so template and contract cross-check each other.
        if (!positions.equals(expected)) {
            throw new IllegalStateException("pinned enclosure transformed positions changed");
        }
        // Groups blocks by packed chunk key, so each chunk slice can be written and verified on
        // its own.
        var grouped = new LinkedHashMap<Long, List<StructureTemplate.StructureBlockInfo>>();
        for (var info : allBlocks) {
            grouped.computeIfAbsent(
                            SrvPort.packChunk(info.f_74675_()),
                            ignored -> new ArrayList<>())
                    .add(info);
        }
        var immutableByChunk = new LinkedHashMap<Long, List<StructureTemplate.StructureBlockInfo>>();
        // Sorts chunk keys ascending and freezes each list, so the registered data cannot change
        // while slices are processed outside the lock.
        grouped.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    entry.getValue().sort(POSITION_ORDER);
                    immutableByChunk.put(entry.getKey(), List.copyOf(entry.getValue()));
                });
        // Set comparison, with order ignored. The grouped chunks must be exactly the slices
        // persisted in the descriptor, or completion tracking would never reach `MIGRATED`.
        if (!immutableByChunk.keySet().equals(
                new LinkedHashSet<>(descriptor.expectedChunkSlices()))) {
            throw new IllegalStateException("pinned enclosure chunk slices changed");
        }
        return new RegisteredMigration(
                descriptor, Map.copyOf(immutableByChunk), ironNetting, door);
    }

    /**
     * Builds the migration descriptor for the start city's `haendler1` trader, but only when the
     * city, the asset catalog and the placement all match the pinned shape; every other case
     * throws.
     */
    public static LegacyPartMigrationDescriptor descriptor(
            SettlementStructureBuilder.BuildResult result,
            RuntimeAssetCatalog.Snapshot catalog,
            String dimensionId) {
        var traders = result.pois().stream()
                .filter(poi -> poi.traderAnchor() != null)
                .toList();
        // Requires exactly one trader POI, that it is the `haendler1` building, and that it is the
        // settlement's recorded trader.
        if (traders.size() != 1
                || !"b7_settlements:haendler1".equals(traders.get(0).buildingId())
                || !traders.get(0).poiUuid().equals(result.settlement().traderPoiUuid())) {
            throw new IllegalStateException(
                    "start city does not contain the single pinned haendler1 trader POI");
        }
        var definition = catalog.buildingDefinitions()
                .get("b7_settlements:haendler1");
        // Mirroring must be impossible in the definition, because `resolve` always places with
        // `Mirror.NONE`.
        if (definition == null
                || definition.category() != BuildingCategory.TRADER
                || definition.allowMirror()) {
            throw new IllegalStateException("pinned haendler1 definition is missing or changed");
        }
        var parts = definition.structureParts().stream()
                .filter(part -> part.index() == 1)
                .toList();
        if (parts.size() != 1) {
            throw new IllegalStateException("pinned haendler1 part_1 definition is missing");
        }
        var part = parts.get(0);
        var dimensions = part.bounds().dimensions();
        // Compares the part's hash and a 44×3×44 size; any other part_1 is treated as a different
        // asset.
        if (!"d246317f76ded311b8b1c3d271ae5f7f025db83e78ba4727aa704aa95815ef07".equals(part.sha256())
                || dimensions.width() != 44
                || dimensions.height() != 3
                || dimensions.depth() != 44) {
            throw new IllegalStateException("pinned haendler1 part_1 identity changed");
        }
        // Exactly one building placement may match the asset id and the part_1 template id.
        var placements = result.placements().stream()
                .filter(placement -> placement.kind() == StructurePlacement.Kind.BUILDING)
                .filter(placement -> "b7_settlements:haendler1".equals(placement.logicalAssetId()))
                .filter(placement -> "b7_settlements:building/haendler1/part_1"
                        .equals(placement.templateId().toString()))
                .toList();
        if (placements.size() != 1) {
            throw new IllegalStateException(
                    "start city must contain exactly one pinned haendler1 part_1 placement");
        }
        var placement = placements.get(0);
        if (placement.mirror() != Mirror.NONE) {
            throw new IllegalStateException("pinned haendler1 part_1 placement must not be mirrored");
        }
        // Example: a placement rotated `CLOCKWISE_90` becomes `EAST` here, and `minecraftRotation`
        // turns it back into `CLOCKWISE_90` in `resolve`.
        var quarter = quarterRotation(placement.rotation());
        var descriptor = LegacyTraderEnclosureContract.descriptor(
                result.settlement().settlementUuid(),
                new WorldPoint(
                        dimensionId,
                        placement.origin().m_123341_(),
                        placement.origin().m_123342_(),
                        placement.origin().m_123343_()),
                quarter,
                placement.placementSeed());
        // The contract computes the bounds from origin and rotation alone; agreement with the
        // placement's stored bounds confirms that the origin convention matches.
        if (!descriptor.worldBounds().equals(placement.worldBounds())) {
            throw new IllegalStateException("pinned haendler1 part_1 placement bounds changed");
        }
        return descriptor;
    }

    /**
     * Adds the migration and queues its unfinished slices whose chunks can already be looked up,
     * because their `onChunkLoad` events may have fired before registration.
     */
    private synchronized void register(
            ServerLevel level,
            RegisteredMigration migration,
            LegacyPartMigrationState state) {
        var levelMigrations = levels.computeIfAbsent(level, ignored -> new LevelMigrations(level));
        levelMigrations.register(migration, state);
        for (long chunk : state.expectedChunkSlices()) {
            if (state.completedChunkSlices().contains(chunk)) {
                continue;
            }
            int chunkX = LegacyTraderEnclosureContract.unpackChunkX(chunk);
            int chunkZ = LegacyTraderEnclosureContract.unpackChunkZ(chunk);
            if (level.m_7726_().m_7131_(chunkX, chunkZ) != null) {
                levelMigrations.enqueue(chunk);
            }
        }
    }

    /**
     * Drops a city's migration and its queued slices, and the level's entry once it is empty.
     */
    private synchronized void remove(ServerLevel level, LegacyPartMigrationKey key) {
        var levelMigrations = levels.get(level);
        if (levelMigrations == null) {
            return;
        }
        levelMigrations.remove(key);
        if (levelMigrations.migrations.isEmpty()) {
            levels.remove(level);
        }
    }

    /**
     * Removes one finished slice. The whole migration is removed only when the saved state is
     * missing or terminal.
     */
    private synchronized void removeCompleted(
            ServerLevel level,
            LegacyPartMigrationKey key,
            long chunk,
            LegacyPartMigrationState state) {
        var levelMigrations = levels.get(level);
        if (levelMigrations == null) {
            return;
        }
        levelMigrations.removeSlice(key, chunk);
        if (state == null || state.status().terminal()) {
            levelMigrations.remove(key);
        }
        if (levelMigrations.migrations.isEmpty()) {
            levels.remove(level);
        }
    }

    /**
     * Maps compass directions to vanilla rotations; `quarterRotation` is its exact inverse.
     */
    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    private static Geometry.QuarterRotation quarterRotation(Rotation rotation) {
        return switch (rotation) {
            case NONE -> Geometry.QuarterRotation.NORTH;
            case CLOCKWISE_90 -> Geometry.QuarterRotation.EAST;
            case CLOCKWISE_180 -> Geometry.QuarterRotation.SOUTH;
            case COUNTERCLOCKWISE_90 -> Geometry.QuarterRotation.WEST;
        };
    }

    /**
     * Value record; its equality lets the `LinkedHashSet` queue drop duplicates and lets
     * `removeSlice` delete a queued slice by rebuilding it.
     */
    private record PendingSlice(ServerLevel level, LegacyPartMigrationKey key, long chunkSlice) {
    }

    /**
     * `blocksByChunk` maps packed chunk keys to immutable block lists in position order. The two
     * blocks are the registry entries used by `firstConflict`.
     */
    private record RegisteredMigration(
            LegacyPartMigrationDescriptor descriptor,
            Map<Long, List<StructureTemplate.StructureBlockInfo>> blocksByChunk,
            Block ironNetting,
            Block door) {
    }

    /**
     * Per-level registry, accessed only under the outer service's monitor.
     */
    private static final class LevelMigrations {
        private final ServerLevel level;
        private final Map<LegacyPartMigrationKey, RegisteredMigration> migrations = new HashMap<>();
        /**
         * Reverse index from chunk key to the migrations that still have an unfinished slice
         * there. It drives `enqueue`, and `removeSlice` shrinks it as slices complete.
         */
        private final Map<Long, Set<LegacyPartMigrationKey>> migrationsByChunk = new HashMap<>();
        /**
         * Insertion-ordered and duplicate-free, so repeated loads of one chunk before a tick queue
         * its slice once.
         */
        private final LinkedHashSet<PendingSlice> pending = new LinkedHashSet<>();

        private LevelMigrations(ServerLevel level) {
            this.level = level;
        }

        private void register(RegisteredMigration migration, LegacyPartMigrationState state) {
            // Removing first makes registration again replace the old entry and its queued slices
            // instead of merging with them.
            remove(migration.descriptor().key());
            migrations.put(migration.descriptor().key(), migration);
            // Completed slices are not indexed, so loading their chunks queues nothing.
            for (long slice : state.expectedChunkSlices()) {
                if (state.completedChunkSlices().contains(slice)) {
                    continue;
                }
                migrationsByChunk.computeIfAbsent(slice, ignored -> new LinkedHashSet<>())
                        .add(migration.descriptor().key());
            }
        }

        private void enqueue(long chunk) {
            for (var key : migrationsByChunk.getOrDefault(chunk, Set.of())) {
                pending.add(new PendingSlice(level, key, chunk));
            }
        }

        /**
         * Returns a snapshot and clears the queue, so slices queued during processing wait for the
         * next tick.
         */
        private List<PendingSlice> drain() {
            var result = List.copyOf(pending);
            pending.clear();
            return result;
        }

        private void removeSlice(LegacyPartMigrationKey key, long chunk) {
            var keys = migrationsByChunk.get(chunk);
            if (keys != null) {
                keys.remove(key);
                if (keys.isEmpty()) {
                    migrationsByChunk.remove(chunk);
                }
            }
            pending.remove(new PendingSlice(level, key, chunk));
        }

        private void remove(LegacyPartMigrationKey key) {
            migrations.remove(key);
            // Scans every chunk set, then drops the sets left empty, so no chunk stays indexed
            // without a key.
            migrationsByChunk.values().forEach(keys -> keys.remove(key));
            migrationsByChunk.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            pending.removeIf(slice -> slice.key().equals(key));
        }
    }
}
