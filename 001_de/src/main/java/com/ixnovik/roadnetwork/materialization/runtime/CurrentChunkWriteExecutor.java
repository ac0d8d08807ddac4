/*
 * Applies prepared road work to one loaded server chunk, but only while a chain of live checks
 * holds. There are two write paths. The V4 path (applyV4, recheckV4Applied) turns generated road
 * columns into a sorted set of block targets, rejects the work if any structure piece covers a
 * target, and writes all targets in a single transaction. The apply path first checks the slice
 * against the binding, marker, first-generation admission, city gateways, native evidence and
 * ownership. It then writes an ordinary slice in one transaction, or passes tunnel and bridge-bank
 * slices to staged loops that commit at most one journaled stage per call. Every write path tests
 * live state again just before the transaction and inside its post-apply hook, and the final write
 * only marks the pending marker for recheck.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlanner;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Applies one prepared current-chunk step under live binding checks. */
final class CurrentChunkWriteExecutor {
    /**
     * Outcomes of apply and its staged helpers. The REJECTED_ constants name the gate that stopped
     * a step. REJECTED_LIVE_BINDING is returned both by the first live check and by the repeated
     * checks made just before a write.
     */
    enum Outcome {
        REJECTED_LIVE_BINDING,
        REJECTED_SLICE_OR_MARKER,
        REJECTED_FIRST_GENERATION,
        REJECTED_CITY_SIDE,
        REJECTED_NATIVE_SCOPE,
        REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
        REJECTED_VEHICLE_ENVELOPE,
        REJECTED_AUTHORIZED_WORK,
        REJECTED_NATIVE_PATCHES,
        REJECTED_NATIVE_PURPOSES,
        REJECTED_TRANSACTION,
        /** A stage committed; the slice still needs further stages. */
        STAGE_COMMITTED_PENDING,
        /** A live barrier or earlier stage is not ready yet. */
        STAGE_WAITING,
        /** Every stage journal is complete and native targets were rechecked. */
        JOURNAL_TARGETS_RECHECK,
        /** Writes applied and marked for recheck; completion is not published. */
        APPLIED_RECHECK_UNCOMMITTED;

        /**
         * Returns false for every constant. Even APPLIED_RECHECK_UNCOMMITTED and
         * JOURNAL_TARGETS_RECHECK must not be treated as published completion by callers.
         */
        boolean completionPublished() { return false; }
    }

    /** Describes the first cell whose ownership evidence blocked the write. */
    record OwnershipObstruction(int x, int y, int z,
            boolean directWrite, CurrentChunkOwnershipEvidenceGate.CitiesOwnership city,
            CurrentChunkOwnershipEvidenceGate.Protection protection,
            CurrentChunkOwnershipEvidenceGate.ForeignOverlap foreign) {
        /**
         * Categories chosen by kind() in a fixed priority order. MISSING_EVIDENCE is used when the
         * obstruction carries no evidence at all.
         */
        enum Kind { MISSING_EVIDENCE, CITY_PROTECTED, FOREIGN_PRESENT, FOREIGN_PROTECTED,
            PROTECTION_PROTECTED, UNKNOWN, INCOMPLETE_EVIDENCE }

        /**
         * The three evidence fields must be all null or all non-null. For example, a non-null city
         * with a null protection throws. This means kind() sees either complete evidence or none.
         */
        OwnershipObstruction {
            boolean missing = (city == null) != (protection == null)
                    || (city == null) != (foreign == null);
            if (missing) throw new IllegalArgumentException("INCOMPLETE_OWNERSHIP_OBSTRUCTION");
        }

        /**
         * Checks the cases in priority order, so the first match wins. Example: city PROTECTED
         * together with foreign PRESENT yields CITY_PROTECTED. Foreign PRESENT together with
         * protection FOREIGN yields FOREIGN_PRESENT.
         */
        Kind kind() {
            boolean complete = city != null && protection != null && foreign != null;
            if (!complete) return Kind.MISSING_EVIDENCE;
            if (city == CurrentChunkOwnershipEvidenceGate.CitiesOwnership.PROTECTED) {
                return Kind.CITY_PROTECTED;
            }
            if (foreign == CurrentChunkOwnershipEvidenceGate.ForeignOverlap.PRESENT) {
                return Kind.FOREIGN_PRESENT;
            }
            if (protection == CurrentChunkOwnershipEvidenceGate.Protection.FOREIGN) {
                return Kind.FOREIGN_PROTECTED;
            }
            if (protection == CurrentChunkOwnershipEvidenceGate.Protection.PROTECTED) {
                return Kind.PROTECTION_PROTECTED;
            }
            // Reached only when no protecting or foreign-presence value matched. An UNKNOWN
            // foreign overlap or an UNKNOWN protection gives UNKNOWN. Any other leftover
            // combination, such as a cell rejected for a reason none of these fields show, gives
            // INCOMPLETE_EVIDENCE.
            return foreign == CurrentChunkOwnershipEvidenceGate.ForeignOverlap.UNKNOWN
                    || protection == CurrentChunkOwnershipEvidenceGate.Protection.UNKNOWN
                    ? Kind.UNKNOWN : Kind.INCOMPLETE_EVIDENCE;
        }
    }

    /**
     * What apply returns. The two-argument constructor is the usual form and leaves the
     * obstruction null.
     */
    record Result(Outcome outcome, int writesAttempted,
            OwnershipObstruction obstruction) {
        Result(Outcome outcome, int writesAttempted) {
            this(outcome, writesAttempted, null);
        }

        /**
         * writesAttempted must be between 0 and 4096 (64 * 64). An obstruction is allowed only
         * with REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN and zero writes. For example,
         * Result(APPLIED_RECHECK_UNCOMMITTED, 12, someObstruction) throws.
         */
        Result {
            boolean valid = outcome != null && writesAttempted >= 0
                    && writesAttempted <= 64 * 64;
            valid &= obstruction == null
                    || outcome == Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN
                            && writesAttempted == 0;
            if (!valid) throw new IllegalArgumentException("INVALID_CURRENT_CHUNK_EXECUTION_RESULT");
        }

        /**
         * Always false, matching Outcome.completionPublished().
         */
        boolean completionPublished() { return false; }
    }

    /**
     * Outcomes of recheckAppliedAfterReload, which groups the audit's outcomes into these six.
     */
    enum ReloadOutcome {
        REJECTED_LIVE_BINDING,
        REJECTED_SLICE_OR_MARKER,
        REJECTED_CITY_SIDE,
        REJECTED_TARGET_BINDING,
        REJECTED_NATIVE_BLOCK_READBACK,
        EXACT_CURRENT_NATIVE_BLOCKS;

        /**
         * Always false. An exact reload readback is still not published completion.
         */
        boolean completionPublished() { return false; }
    }

    /** V4 admits only a bounded generated-road current-chunk target set. */
    enum V4Outcome {
        /**
         * EXACT_RELOAD comes only from recheckV4Applied, and APPLIED_RECHECK_UNCOMMITTED only from
         * applyV4. The other constants name the check that failed.
         */
        REJECTED_LIVE_BINDING, REJECTED_NO_FIRST_GENERATION_WITNESS,
        REJECTED_FOREIGN_STRUCTURE, REJECTED_TARGET_GEOMETRY, REJECTED_TRANSACTION,
        EXACT_RELOAD, APPLIED_RECHECK_UNCOMMITTED
    }

    /**
     * authorizedColumns holds the requested column count even on early rejections. The inspection
     * counts are non-zero only once the structure scan has run.
     */
    record V4Result(V4Outcome outcome, int writesAttempted, int authorizedColumns,
            int inspectedStructureStarts, int inspectedStructurePieces,
            List<V4FirstConnectionPlanner.ForeignFootprint> foreignFootprints) {
        /**
         * List.copyOf throws on a null list or a null element, so every caller passes List.of() or
         * the inspection's footprints. Counts must not be negative, and writesAttempted is capped
         * at 4096 like in Result.
         */
        V4Result {
            Objects.requireNonNull(outcome, "outcome");
            foreignFootprints = List.copyOf(foreignFootprints);
            if (writesAttempted < 0 || writesAttempted > 64 * 64
                    || authorizedColumns < 0 || inspectedStructureStarts < 0
                    || inspectedStructurePieces < 0) {
                throw new IllegalArgumentException("INVALID_V4_CURRENT_CHUNK_RESULT");
            }
        }
    }

    /**
     * Minimum clear height above the road surface. Excavation runs from roadY + 1 up to at least
     * roadY + 5.
     */
    private static final int V4_HEADROOM_BLOCKS = 5;
    /**
     * Upper bound on structure starts scanned per chunk. More starts make inspectV4Foreign throw,
     * which applyV4 reports as REJECTED_FOREIGN_STRUCTURE.
     */
    private static final int MAX_V4_STRUCTURE_STARTS = 64;
    /**
     * Upper bound on pieces summed over all scanned starts, not per start. The 513th piece throws.
     */
    private static final int MAX_V4_STRUCTURE_PIECES = 512;

    private CurrentChunkWriteExecutor() {}

    /**
     * Writes one chunk's generated road columns. Checks run from cheapest to most involved: input
     * copy, live binding and marker, target geometry, first-generation witness, foreign-structure
     * scan. After that the witness is claimed and a single transaction runs. Every rejection
     * reports zero writes.
     */
    static V4Result applyV4(V4RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            LevelChunk chunk, List<V4FirstConnectionPlan.RoadColumn> requestedColumns,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker,
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
        List<V4FirstConnectionPlan.RoadColumn> columns;
        // List.copyOf throws on a null list or a null column. That case is rejected as target
        // geometry, with a column count of zero because no copy exists.
        try { columns = List.copyOf(requestedColumns); }
        catch (RuntimeException e) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, 0, 0, 0, List.of());
        }
        // The chunk key is derived here so the marker and the column authorization can be looked
        // up for this exact chunk. A null chunk falls into the rejection below.
        ChunkKey chunkKey = chunk == null ? null
                : new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        // All of these must hold. There must be at least one column, the chunk must be live for
        // this level, the marker must equal the binding's marker for this chunk, a pending V4
        // attachment must be readable for that marker, and the binding must authorize every
        // column. Any failure gives REJECTED_LIVE_BINDING.
        if (columns.isEmpty() || chunkKey == null || !liveV4Current(binding, level, chunk)
                || expectedMarker == null || !expectedMarker.equals(binding.markerFor(chunkKey))
                || DeferredCurrentChunkPendingAttachment.readV4PendingExact(chunk, level,
                expectedMarker).isEmpty()
                || !binding.authorizesColumns(chunkKey, columns)) {
            return rejectV4(V4Outcome.REJECTED_LIVE_BINDING, columns.size(), 0, 0, List.of());
        }
        List<V4Target> targets;
        // v4Targets throws on conflicting targets, out-of-height targets or more than 4096
        // targets. All of these become REJECTED_TARGET_GEOMETRY.
        try { targets = v4Targets(level, columns); }
        catch (RuntimeException e) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, columns.size(), 0, 0, List.of());
        }
        if (targets.isEmpty()) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, columns.size(), 0, 0, List.of());
        }
        // Only validity is tested here. The witness is not claimed until the last check before the
        // transaction, so a rejection in between does not reach claim.
        if (witness == null || !witness.validFor(level, chunk)) {
            return rejectV4(V4Outcome.REJECTED_NO_FIRST_GENERATION_WITNESS,
                    columns.size(), 0, 0, List.of());
        }
        V4ForeignInspection inspection;
        // Any exception from the scan, including either limit being exceeded, rejects the whole
        // chunk as a foreign-structure problem with zero counts.
        try { inspection = inspectV4Foreign(chunk, targets); }
        catch (RuntimeException e) {
            return rejectV4(V4Outcome.REJECTED_FOREIGN_STRUCTURE, columns.size(), 0, 0, List.of());
        }
        // Overlapping pieces are returned along with both inspection counts so callers can see
        // what blocked the road. No writes are attempted.
        if (!inspection.footprints().isEmpty()) {
            return new V4Result(V4Outcome.REJECTED_FOREIGN_STRUCTURE, 0, columns.size(),
                    inspection.inspectedStarts(), inspection.inspectedPieces(), inspection.footprints());
        }

        // The dimension is written in the same string form that exactSlice compares with the
        // manifest and the marker.
        String dimension = level.m_46472_().m_135782_().toString();
        Set<V4Address> targetCoordinates = new HashSet<>();
        List<CurrentChunkWriteTransaction.Patch> patches = new ArrayList<>(targets.size());
        // Each patch stores the block currently in the chunk as its expected state and the target
        // as its replacement. Patches follow the sorted target order.
        for (V4Target target : targets) {
            targetCoordinates.add(target.address());
            BlockState expected = chunk.m_8055_(new BlockPos(target.address().x(),
                    target.address().y(), target.address().z()));
            patches.add(new CurrentChunkWriteTransaction.Patch(dimension,
                    target.address().x(), target.address().y(), target.address().z(),
                    target.phase(), expected, target.replacement()));
        }
        // The predicate returns true for any patch whose coordinates are not one of the targets.
        // It leaves false only for the addresses built above, so the port is bound to exactly this
        // target set.
        NativeCurrentChunkWritePort port = NativeCurrentChunkWritePort.bindSuppliedCurrentChunk(
                chunk, dimension, chunk.m_7697_().f_45578_,
                chunk.m_7697_().f_45579_, chunk.m_141937_(),
                chunk.m_151558_() - 1,
                patch -> !targetCoordinates.contains(new V4Address(
                        patch.x(), patch.y(), patch.z())));
        // These are the final checks before writing. binding.requireCurrent and the pending V4
        // marker are tested again, and witness.claim is tried last, so it is reached only when
        // both still hold. Any of these failures is reported as
        // REJECTED_NO_FIRST_GENERATION_WITNESS, with the inspection counts kept.
        if (!binding.requireCurrent(level)
                || DeferredCurrentChunkPendingAttachment.readV4PendingExact(chunk, level,
                expectedMarker).isEmpty() || !witness.claim(level, chunk)) {
            return rejectV4(V4Outcome.REJECTED_NO_FIRST_GENERATION_WITNESS,
                    columns.size(), inspection.inspectedStarts(), inspection.inspectedPieces(),
                    List.of());
        }
        CurrentChunkWriteTransaction.Result result =
                CurrentChunkWriteTransaction.applyWithPostApply(port, patches,
                        new CurrentChunkWriteTransaction.PostApply() {
                            @Override public boolean accept(
                                    CurrentChunkWriteTransaction.Result accepted) {
                                // Accept is true only while binding.sessionStillBound holds and
                                // the pending V4 attachment switches to MARKED_APPLIED_RECHECK for
                                // the accepted result. Any other recheck outcome makes accept
                                // false.
                                return binding.sessionStillBound(level)
                                        && DeferredCurrentChunkPendingAttachment.markV4AppliedRecheck(
                                        chunk, level, expectedMarker, accepted)
                                        == DeferredCurrentChunkPendingAttachment
                                        .RecheckOutcome.MARKED_APPLIED_RECHECK;
                            }

                            @Override public void rollback(
                                    CurrentChunkWriteTransaction.Result attempted) {
                                // Restores the pending V4 marker after a transaction rollback.
                                // RESTORED_PENDING and ALREADY_PENDING_EXACT both count as
                                // restored. Any other outcome throws, carrying that outcome's
                                // name.
                                DeferredCurrentChunkPendingAttachment.RollbackOutcome outcome =
                                        DeferredCurrentChunkPendingAttachment
                                                .restoreV4PendingAfterTransactionRollback(
                                                        chunk, level, expectedMarker, attempted);
                                if (outcome
                                        != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome.RESTORED_PENDING
                                        && outcome
                                        != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome.ALREADY_PENDING_EXACT) {
                                    throw new IllegalStateException(
                                            "V4_ROAD_PENDING_MARKER_ROLLBACK_FAILED:" + outcome);
                                }
                            }
                        });
        // Even after APPLIED_UNCOMMITTED, every target is read back from the chunk. A single
        // mismatch turns the result into REJECTED_TRANSACTION, which still reports the attempted
        // write count.
        if (result.outcome() != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED
                || !exactV4Readback(chunk, targets)) {
            return new V4Result(V4Outcome.REJECTED_TRANSACTION,
                    result.writesAttempted(), columns.size(), inspection.inspectedStarts(),
                    inspection.inspectedPieces(), List.of());
        }
        return new V4Result(V4Outcome.APPLIED_RECHECK_UNCOMMITTED, result.writesAttempted(),
                columns.size(), inspection.inspectedStarts(), inspection.inspectedPieces(), List.of());
    }

    /**
     * Read-only recheck after the V4 writes. It rebuilds the same target set from the columns and
     * requires the applied evidence to match the marker and the blocks to match exactly. It never
     * writes and does not read the pending attachment.
     */
    static V4Result recheckV4Applied(V4RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            LevelChunk chunk, List<V4FirstConnectionPlan.RoadColumn> requestedColumns,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker,
            DeferredCurrentChunkPendingAttachment.AppliedEvidence expectedEvidence) {
        List<V4FirstConnectionPlan.RoadColumn> columns;
        try { columns = List.copyOf(requestedColumns); }
        catch (RuntimeException e) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, 0, 0, 0, List.of());
        }
        ChunkKey chunkKey = chunk == null ? null
                : new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        // The evidence's marker must equal the expected marker, and that marker must be the
        // binding's marker for this chunk. The chunk must also be live and the columns authorized.
        // Any failure gives REJECTED_LIVE_BINDING.
        if (columns.isEmpty() || chunkKey == null || expectedMarker == null
                || expectedEvidence == null || !expectedEvidence.marker().equals(expectedMarker)
                || !expectedMarker.equals(binding.markerFor(chunkKey))
                || !liveV4Current(binding, level, chunk)
                || !binding.authorizesColumns(chunkKey, columns)) {
            return rejectV4(V4Outcome.REJECTED_LIVE_BINDING, columns.size(), 0, 0, List.of());
        }
        List<V4Target> targets;
        try { targets = v4Targets(level, columns); }
        catch (RuntimeException e) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, columns.size(), 0, 0, List.of());
        }
        // The recorded write count must lie between 1 and the number of rebuilt targets. Example:
        // 7 targets allow 1 to 7 recorded writes, while 0 or 8 are rejected before any block is
        // read.
        if (expectedEvidence.writesAttempted() < 1
                || expectedEvidence.writesAttempted() > targets.size()
                || !exactV4Readback(chunk, targets)) {
            return rejectV4(V4Outcome.REJECTED_TRANSACTION, columns.size(), 0, 0, List.of());
        }
        return new V4Result(V4Outcome.EXACT_RELOAD, 0, columns.size(), 0, 0, List.of());
    }

    /**
     * Live check for the V4 path. Unlike liveCurrent, it does not call binding.requireCurrent. The
     * server, level and chunk-map lookups must all return this same level, chunk and holder. Any
     * runtime exception counts as not live.
     */
    private static boolean liveV4Current(V4RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk) {
        if (binding == null || level == null || chunk == null) return false;
        try {
            if (!(chunk.m_62953_() == level && level.m_7654_() != null
                    && level.m_7654_().m_18695_()
                    && level.m_7654_().m_129880_(level.m_46472_()) == level)) {
                return false;
            }
            // Both holder lookups use the packed chunk position. Requiring the same non-null
            // holder from both, with currentlyLoading null, rejects a chunk that is being reloaded
            // or replaced.
            long packed = chunk.m_7697_().m_45588_();
            ChunkHolder stable = level.m_7726_().f_8325_.m_140327_(packed);
            ChunkHolder pending = level.m_7726_().f_8325_.m_140174_(packed);
            FullChunkStatus status = chunk.m_287138_();
            // The chunk must also be the chunk that the level's chunk source returns for these
            // coordinates and the chunk SrvPort finds in the stable holder. Its FullChunkStatus
            // must pass the comparison against FULL.
            return level.m_7726_().m_7131_(chunk.m_7697_().f_45578_,
                    chunk.m_7697_().f_45579_) == chunk && stable != null
                    && stable == pending && stable.currentlyLoading == null
                    && SrvPort.getChunkIfPresent(stable, ChunkStatus.f_62326_) == chunk
                    && status != null && status.m_287205_(FullChunkStatus.FULL);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Builds the write set for all columns and stores it in a map sorted by V4Address. Each column
     * gets a SURFACE block at roadY, SUPPORT blocks from naturalGroundY + 1 up to roadY - 1, and
     * EXCAVATE air from roadY + 1 up to max(naturalGroundY, roadY + 5). Example: ground 62 and
     * road 64 give surface at 64, support at 63, and excavation from 65 to 69, so 7 targets.
     */
    private static List<V4Target> v4Targets(ServerLevel level,
            List<V4FirstConnectionPlan.RoadColumn> columns) {
        TreeMap<V4Address, V4Target> targets = new TreeMap<>();
        for (V4FirstConnectionPlan.RoadColumn column : columns) {
            BlockState surface = v4SurfaceState(column);
            putV4Target(targets, new V4Target(new V4Address(column.blockX(),
                    column.roadY(), column.blockZ()), WritePhase.SURFACE, surface));
            // The support range is empty when the road is at or below ground. Example: ground 70
            // and road 64 give no support, and excavation runs from 65 to 70 because the ceiling
            // is the higher ground.
            for (int y = column.naturalGroundY() + 1; y < column.roadY(); y++) {
                putV4Target(targets, new V4Target(new V4Address(column.blockX(), y,
                        column.blockZ()), WritePhase.SUPPORT,
                        Blocks.f_50069_.m_49966_()));
            }
            int ceiling = Math.max(column.naturalGroundY(), column.roadY() + V4_HEADROOM_BLOCKS);
            for (int y = column.roadY() + 1; y <= ceiling; y++) {
                putV4Target(targets, new V4Target(new V4Address(column.blockX(), y,
                        column.blockZ()), WritePhase.EXCAVATE,
                        Blocks.f_50016_.m_49966_()));
            }
        }
        // Checked after every column has been collected. A target at any y for which the level's
        // height predicate is true aborts the whole set with an exception.
        for (V4Address address : targets.keySet()) {
            if (level.m_151562_(address.y())) {
                throw new IllegalArgumentException("V4_ROAD_TARGET_OUTSIDE_BUILD_HEIGHT");
            }
        }
        // The same 4096 cap used by V4Result and Result. A larger set throws instead of being cut
        // short.
        if (targets.size() > 64 * 64) {
            throw new IllegalArgumentException("V4_ROAD_CHUNK_WRITE_LIMIT");
        }
        // Returns the targets ordered by y, then z, then x. The patch list and the readback both
        // follow this order.
        return List.copyOf(targets.values());
    }

    /**
     * Maps the palette material chosen for the column to a block state. The three asphalt-style
     * materials share a single state. The switch covers each material constant, so a new palette
     * constant will not compile here until it is mapped.
     */
    private static BlockState v4SurfaceState(
            V4FirstConnectionPlan.RoadColumn column) {
        return switch (V4RoadSurfacePalette.materialFor(column)) {
            case DARK_ASPHALT, FADED_TO_ASPHALT, ASPHALT_REPAIR ->
                    Blocks.f_50497_.m_49966_();
            case FADED_CENTER_MARKING -> Blocks.f_50542_.m_49966_();
            case WORN_PAVING -> Blocks.f_50470_.m_49966_();
            case CRACKED_PAVING -> Blocks.f_50224_.m_49966_();
            case PATCHED_PAVING -> Blocks.f_50334_.m_49966_();
        };
    }

    /**
     * When two columns produce the same address, both must agree on phase and replacement. An
     * identical duplicate is kept only once. Example: one column's surface at y=64 and another
     * column's support at the same x, z and y throws.
     */
    private static void putV4Target(Map<V4Address, V4Target> targets, V4Target target) {
        V4Target existing = targets.putIfAbsent(target.address(), target);
        if (existing != null && (!existing.replacement().equals(target.replacement())
                || existing.phase() != target.phase())) {
            throw new IllegalArgumentException("V4_ROAD_CONFLICTING_TARGET_STATE");
        }
    }

    /**
     * True only if every target's replacement equals the block now in the chunk at that address.
     * It stops at the first mismatch.
     */
    private static boolean exactV4Readback(LevelChunk chunk, List<V4Target> targets) {
        for (V4Target target : targets) {
            if (!target.replacement().equals(chunk.m_8055_(new BlockPos(target.address().x(),
                    target.address().y(), target.address().z())))) return false;
        }
        return true;
    }

    /**
     * Scans the structure starts recorded for this chunk for pieces whose bounding box contains
     * any target. Overlapping pieces are returned as footprints keyed by structure and box.
     * Unusual data throws instead of being skipped, and applyV4 turns any throw into a rejection.
     */
    private static V4ForeignInspection inspectV4Foreign(LevelChunk chunk,
            List<V4Target> targets) {
        if (!(chunk.m_62953_() instanceof ServerLevel level)) {
            throw new IllegalStateException("V4_ROAD_FOREIGN_SCAN_NOT_SERVER_LEVEL");
        }
        // The filter accepts every structure type, so each start in the chunk is counted against
        // the limit of 64.
        List<StructureStart> starts =
                level.m_215010_().m_220477_(chunk.m_7697_(), structure -> true);
        if (starts == null || starts.size() > MAX_V4_STRUCTURE_STARTS) {
            throw new IllegalStateException("V4_ROAD_STRUCTURE_START_LIMIT");
        }
        Registry<Structure> registry =
                level.m_9598_().m_175515_(Registries.f_256944_);
        TreeMap<String, V4FirstConnectionPlanner.ForeignFootprint> footprints = new TreeMap<>();
        int pieceCount = 0;
        int startCount = 0;
        // startCount is incremented before the sentinel check, so skipped starts still count as
        // inspected.
        for (StructureStart start : starts) {
            ++startCount;
            Structure structure = start == null ? null : start.m_226861_();
            if (structure == null || start == null) {
                throw new IllegalStateException("V4_ROAD_INVALID_STRUCTURE_START");
            }
            // A start equal to this shared StructureStart constant has no pieces to scan and is
            // skipped.
            if (start == StructureStart.f_73561_) {
                continue;
            }
            // Starts that fail this check throw instead of being skipped, so a chunk with such a
            // start is rejected outright.
            if (!start.m_73603_()) throw new IllegalStateException("V4_ROAD_UNSTABLE_STRUCTURE_START");
            ResourceLocation key = registry.m_7981_(structure);
            // A structure missing from the registry still produces a footprint, under a fixed
            // placeholder key.
            String structureKey = key == null ? "unregistered:structure" : key.toString();
            List<StructurePiece> pieces = start.m_73602_();
            if (pieces == null) throw new IllegalStateException("V4_ROAD_NULL_STRUCTURE_PIECES");
            for (StructurePiece piece : pieces) {
                ++pieceCount;
                // The piece limit is tested after incrementing, so the 513th piece throws. A null
                // piece or a null bounding box throws with the same message.
                if (pieceCount > MAX_V4_STRUCTURE_PIECES || piece == null || piece.m_73547_() == null) {
                    throw new IllegalStateException("V4_ROAD_STRUCTURE_PIECE_LIMIT");
                }
                BoundingBox box = piece.m_73547_();
                // Each piece is compared with every target. With the limits, that is at most 512
                // pieces times 4096 targets.
                boolean overlapsTarget = targets.stream()
                        .anyMatch(target -> insideV4(box, target.address()));
                if (!overlapsTarget) continue;
                V4FirstConnectionPlanner.ForeignFootprint footprint =
                        new V4FirstConnectionPlanner.ForeignFootprint(structureKey,
                        box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_());
                // The key joins the structure key with the piece's x and z bounds, which are the
                // ones insideV4 compares with x and z. Identical boxes of the same structure
                // collapse into one footprint, and the TreeMap keeps the list sorted by key.
                footprints.put(structureKey + "@" + box.m_162395_() + ","
                        + box.m_162398_() + ".." + box.m_162399_() + "," + box.m_162401_(), footprint);
            }
        }
        return new V4ForeignInspection(startCount, pieceCount, List.copyOf(footprints.values()));
    }

    /**
     * Inclusive containment on all three axes. Example: a box spanning x 0 to 15 contains a target
     * at x=15.
     */
    private static boolean insideV4(BoundingBox box, V4Address address) {
        return address.x() >= box.m_162395_() && address.x() <= box.m_162399_()
                && address.y() >= box.m_162396_() && address.y() <= box.m_162400_()
                && address.z() >= box.m_162398_() && address.z() <= box.m_162401_();
    }

    /**
     * Builds a rejection with zero writes. Callers pass the requested column count and, for the
     * structure rejection, the scan counts.
     */
    private static V4Result rejectV4(V4Outcome outcome, int columns, int starts,
            int pieces, List<V4FirstConnectionPlanner.ForeignFootprint> footprints) {
        return new V4Result(outcome, 0, columns, starts, pieces, footprints);
    }

    /**
     * Orders by y, then z, then x. The sorted target map therefore lists targets layer by layer
     * from the lowest y upward.
     */
    private record V4Address(int x, int y, int z) implements Comparable<V4Address> {
        @Override public int compareTo(V4Address other) {
            int result = Integer.compare(y, other.y);
            if (result == 0) result = Integer.compare(z, other.z);
            return result == 0 ? Integer.compare(x, other.x) : result;
        }
    }

    /**
     * Null fields are rejected, so every target has an address, a phase and a replacement state.
     */
    private record V4Target(V4Address address, WritePhase phase, BlockState replacement) {
        private V4Target {
            Objects.requireNonNull(address, "address");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(replacement, "replacement");
        }
    }

    /**
     * Counts of starts and pieces looked at, plus footprints of pieces that overlap targets.
     */
    private record V4ForeignInspection(int inspectedStarts, int inspectedPieces,
            List<V4FirstConnectionPlanner.ForeignFootprint> footprints) {}

    /**
     * Applies one prepared chunk step. Gates run in order: live binding, exact slice and pending
     * marker, bridge-bank plan derivation, first-generation claim, city side, native scope,
     * authorized work, surface and vehicle authorization, then ownership. After patches are built,
     * the live state is checked again and the purpose gate matching the package kind runs. Tunnel
     * and bridge-bank packages then go to their staged loops. Ordinary packages are written in one
     * transaction.
     */
    static Result apply(RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
            PreparedChunkWorkPackage step,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker,
            DeferredFirstGenerationAdmission firstGenerationAdmission,
            ChunkMaterializationContext expectedContext, AuthorizedChunkWork authorizedWork,
            ScopedVerifiedNativeChunkEvidence nativeEvidence,
            BoundNativeDemandSliceResolver.ExactDemandSlice nativeDemandSlice,
            ReopenedNativeCurrentChunkDemand demand) {
        if (!liveCurrent(binding, level, chunk)) return reject(Outcome.REJECTED_LIVE_BINDING);
        // exactSlice compares every identity root on the marker with the bundle and slice. A
        // pending attachment must also be readable for this slice and marker.
        if (!exactSlice(binding, level, chunk, step, expectedMarker)
                || DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level,
                        binding.bundle().archivePreflight(),
                        step.slice(), expectedMarker).isEmpty()) {
            return reject(Outcome.REJECTED_SLICE_OR_MARKER);
        }
        // A package can be both a tunnel and a bridge-bank package. In that case the tunnel loop
        // runs first and passes control to the bridge-bank loop once tunnels are done.
        final boolean tunnelPackage = !step.slice().tunnelConstructionGroups().isEmpty();
        final List<BridgeBankStagePlan.Group> bridgeBankGroups;
        // Derivation can fail with IOException or a runtime exception. Either is reported under
        // DERIVE with its class and message and rejected as REJECTED_NATIVE_PATCHES, before
        // first-generation or city checks run.
        try {
            bridgeBankGroups = BridgeBankStagePlan.derive(binding, level, step);
        } catch (IOException | RuntimeException e) {
            reportBridgeBankPatchFailure("DERIVE", e.getClass().getSimpleName() + ":"
                    + e.getMessage(), binding, step);
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        final boolean bridgeBankPackage = !bridgeBankGroups.isEmpty();
        // For a tunnel slice, the bridge-bank claims must split the slice's bridge-bank final
        // writes exactly. With no groups, that set must be empty.
        if (tunnelPackage && !bridgeBankPartitionMatches(step.slice(), bridgeBankGroups)) {
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // A null admission or context is rejected here. Later rechecks call claimedFor on these
        // objects without a null test.
        if (firstGenerationAdmission == null || expectedContext == null
                || !firstGenerationAdmission.claimedFor(binding.bundle(), expectedContext,
                        step.slice())) {
            return reject(Outcome.REJECTED_FIRST_GENERATION);
        }
        if (!citySideCurrent(binding, level, step.slice().chunk())) {
            return reject(Outcome.REJECTED_CITY_SIDE);
        }
        if (!nativeScopeCurrent(nativeEvidence, step.slice())) {
            return reject(Outcome.REJECTED_NATIVE_SCOPE);
        }
        // The authorized work must come from this exact slice root and this archive preflight
        // root. A null work is rejected here.
        if (authorizedWork == null
                || !authorizedWork.sliceRootSha256().equals(step.slice().rootSha256())
                || !authorizedWork.archivePreflightRootSha256().equals(
                        binding.bundle().archivePreflight().rootSha256())) {
            return reject(Outcome.REJECTED_AUTHORIZED_WORK);
        }
        // Surface classification authorization is always required. Vehicle geometry authorization
        // is required only for vehicle-capable slices. Both failures give
        // REJECTED_VEHICLE_ENVELOPE.
        if (!authorizedWork.surfaceClassificationAuthorizedFor(binding.bundle(), step.slice())) {
            return reject(Outcome.REJECTED_VEHICLE_ENVELOPE);
        }
        if (step.slice().vehicleCapable()
                && !authorizedWork.vehicleGeometryAuthorizedFor(binding.bundle(), step.slice())) {
            return reject(Outcome.REJECTED_VEHICLE_ENVELOPE);
        }

        CurrentChunkOwnershipEvidenceGate.Result ownership;
        // An exception thrown by inspect is reported with its class and message. No obstruction is
        // attached to the result.
        try {
            ownership = CurrentChunkOwnershipEvidenceGate.inspect(binding,
                    binding.cityGateways(), level, chunk, nativeEvidence, step, authorizedWork);
        } catch (RuntimeException e) {
            reportOwnershipFailure("INSPECT_EXCEPTION", e.getClass().getSimpleName()
                    + ":" + e.getMessage(), binding, step);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN);
        }
        // The first ownership test looks only at cells that will be written. The reported
        // obstruction is the first slice write, in slice order, without an authorized cell.
        if (!coversEveryWrite(ownership, step.slice())) {
            reportOwnershipFailure("WRITE_COVERAGE_REJECTED",
                    firstOwnershipFailureDetail(ownership, step.slice().writes(), true),
                    binding, step);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
                    firstOwnershipObstruction(ownership, step.slice().writes(), true));
        }
        // The stricter test also requires the result's global flags and an authorized cell
        // everywhere, including cells that are not written. If only a global flag fails, the
        // search finds no cell, so the obstruction is null.
        if (!nativeOwnershipComplete(ownership, step.slice())) {
            reportOwnershipFailure("OWNERSHIP_INCOMPLETE",
                    firstOwnershipFailureDetail(ownership, step.slice().writes(), false),
                    binding, step);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
                    firstOwnershipObstruction(ownership, step.slice().writes(), false));
        }
        // Ownership is replayed once right after inspection. It is replayed again before and
        // during every write.
        if (!CurrentChunkOwnershipEvidenceGate.revalidate(ownership, binding,
                binding.cityGateways(), level, chunk, nativeEvidence, step, authorizedWork)) {
            reportOwnershipFailure("REVALIDATION_REJECTED",
                    "existing productive ownership replay rejected", binding, step);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN);
        }

        final NativeCurrentChunkWritePort port;
        final NativeEvidenceExactRuntimeStateResolver exactResolver;
        final List<CurrentChunkWriteTransaction.Patch> ordinaryBasePatches;
        final NativeBridgeClearanceExcavation.Plan ordinaryClearancePlan;
        try {
            // indexCells throws on a duplicate cell address. Like any other exception in this
            // block, that gives REJECTED_NATIVE_PATCHES.
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cellsByAddress =
                    indexCells(ownership);
            // The predicate runs for each patch. It returns true when the patch's cell is missing
            // or not write-authorized, when native scope is no longer current, or when the binding
            // is no longer current. The vertical range passed comes from the level, not the chunk.
            // The footpath positions bound from the authorized work are passed as well.
            port = NativeCurrentChunkWritePort.bindSuppliedCurrentChunkWithRootyFootpath(chunk,
                    step.slice().dimension(), step.slice().chunk().x(),
                    step.slice().chunk().z(), level.m_141937_(),
                    level.m_151558_() - 1, patch -> {
                        CurrentChunkOwnershipEvidenceGate.Cell cell = cellsByAddress.get(
                                new Address(patch.x(), patch.y(), patch.z()));
                        return cell == null || !cell.worldWriteAuthorized()
                                || !nativeScopeCurrent(nativeEvidence, step.slice())
                                || !binding.requireCurrent(level);
                    }, NativeRootyGravelFootpathWrite.boundPositions(authorizedWork));
            // A single resolver is shared by patch adaptation, the purpose gates and the final
            // target checks. This keeps replacement states consistent across all of them.
            exactResolver = new NativeEvidenceExactRuntimeStateResolver(
                    nativeEvidence, ownership, step, authorizedWork, demand);
            // Staged packages build no base patches here, because each stage adapts its own
            // patches later. Bridge-bank packages derive a staged clearance plan. Tunnel-only
            // packages use an empty plan, so their cleared-cell set is empty.
            if (tunnelPackage || bridgeBankPackage) {
                ordinaryBasePatches = List.of();
                ordinaryClearancePlan = bridgeBankPackage
                        ? NativeBridgeClearanceExcavation.deriveStaged(demand, nativeEvidence,
                                ownership, step, authorizedWork)
                        : new NativeBridgeClearanceExcavation.Plan(List.of(), Set.of());
            } else {
                // Ordinary packages adapt the authorized writes first. Clearance excavation is
                // then derived with those adapted patches as input, and the two lists are joined
                // in that order.
                List<CurrentChunkWriteTransaction.Patch> adaptedPatches =
                        AuthorizedCurrentChunkPatchAdapter.adapt(authorizedWork, step.slice(),
                                port, exactResolver);
                NativeBridgeClearanceExcavation.Plan bridgePlan =
                        NativeBridgeClearanceExcavation.derive(demand, nativeEvidence,
                                ownership, step, authorizedWork, adaptedPatches);
                List<CurrentChunkWriteTransaction.Patch> combinedPatches =
                        new ArrayList<>(adaptedPatches.size() + bridgePlan.patches().size());
                combinedPatches.addAll(adaptedPatches);
                combinedPatches.addAll(bridgePlan.patches());
                ordinaryBasePatches = List.copyOf(combinedPatches);
                ordinaryClearancePlan = bridgePlan;
            }
        } catch (RuntimeException e) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_PATCHES",
                    "EXCEPTION", e.getClass().getSimpleName() + ":" + e.getMessage(),
                    binding.bundle().manifest().rootSha256(), step.slice().chunk().x(),
                    step.slice().chunk().z());
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // Patch derivation happens between the first checks and the write, so the live binding,
        // slice identity, native scope, ownership replay, first-generation claim and pending
        // marker are all tested again. Any failure is reported as REJECTED_LIVE_BINDING.
        if (!liveCurrent(binding, level, chunk)
                || !exactSlice(binding, level, chunk, step, expectedMarker)
                || !nativeScopeCurrent(nativeEvidence, step.slice())
                || !CurrentChunkOwnershipEvidenceGate.revalidate(ownership, binding,
                        binding.cityGateways(), level, chunk, nativeEvidence, step, authorizedWork)
                || !firstGenerationAdmission.claimedFor(binding.bundle(), expectedContext, step.slice())
                || DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level,
                        binding.bundle().archivePreflight(),
                        step.slice(), expectedMarker).isEmpty()) {
            return reject(Outcome.REJECTED_LIVE_BINDING);
        }
        // The tunnel and bridge-bank staged gates can both run for one package. The ordinary gate
        // runs only when neither applies. Each failure is reported with the gate's stage label.
        if (tunnelPackage) {
            NativeCurrentChunkPurposeGate.Failure failure =
                    NativeCurrentChunkPurposeGate.verifyStaged(binding, step,
                            nativeDemandSlice,
                            demand, nativeEvidence, level, chunk, expectedMarker,
                            authorizedWork, exactResolver, bridgeBankGroups,
                            ordinaryClearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "TUNNEL", binding, step);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }
        if (bridgeBankPackage) {
            NativeCurrentChunkPurposeGate.Failure failure =
                    NativeCurrentChunkPurposeGate.verifyBridgeBankStaged(binding, step,
                            nativeDemandSlice, demand, nativeEvidence, level, chunk,
                            expectedMarker, authorizedWork, exactResolver, bridgeBankGroups,
                            ordinaryClearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "BRIDGE_BANK", binding, step);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }
        if (!tunnelPackage && !bridgeBankPackage) {
            NativeCurrentChunkPurposeGate.Failure failure =
                    NativeCurrentChunkPurposeGate.verify(binding, step, nativeDemandSlice,
                            demand, nativeEvidence, ordinaryClearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "ORDINARY", binding, step);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }

        // Tunnel packages always go to the tunnel loop, even when they also have bridge-bank
        // groups. That loop calls applyBridgeBankStages itself once every tunnel stage is
        // complete.
        if (tunnelPackage) {
            return applyTunnelStages(binding, level, chunk, step, expectedMarker,
                    firstGenerationAdmission, expectedContext, authorizedWork, nativeEvidence,
                    ownership, port, exactResolver, bridgeBankGroups, demand,
                    ordinaryClearancePlan);
        }
        if (bridgeBankPackage) {
            return applyBridgeBankStages(binding, level, chunk, step, expectedMarker,
                    firstGenerationAdmission, expectedContext, authorizedWork, nativeEvidence,
                    ownership, port, exactResolver, bridgeBankGroups, demand,
                    ordinaryClearancePlan);
        }

        // An ordinary slice is written as one transaction, and a successful accept marks the slice
        // for applied recheck in the same step.
        CurrentChunkWriteTransaction.Result result =
                CurrentChunkWriteTransaction.applyWithPostApply(port, ordinaryBasePatches,
                        new CurrentChunkWriteTransaction.PostApply() {
                            @Override public boolean accept(
                                    CurrentChunkWriteTransaction.Result accepted) {
                                // Accept tests everything again, including the city side, which
                                // the check before the transaction did not include. Any failure
                                // returns false without touching the marker.
                                if (!liveCurrent(binding, level, chunk)
                                        || !nativeScopeCurrent(nativeEvidence, step.slice())
                                        || !CurrentChunkOwnershipEvidenceGate.revalidate(
                                                ownership, binding, binding.cityGateways(),
                                                level, chunk, nativeEvidence, step, authorizedWork)
                                        || !firstGenerationAdmission.claimedFor(
                                                binding.bundle(), expectedContext, step.slice())
                                        || !citySideCurrent(binding, level,
                                        step.slice().chunk())) {
                                    return false;
                                }
                                // Accept is true only when the pending attachment switches to
                                // MARKED_APPLIED_RECHECK for the accepted result.
                                DeferredCurrentChunkPendingAttachment.RecheckOutcome outcome =
                                        DeferredCurrentChunkPendingAttachment.markAppliedRecheck(
                                                chunk, level, binding.bundle().archivePreflight(),
                                                step.slice(), expectedMarker, accepted);
                                return outcome
                                        == DeferredCurrentChunkPendingAttachment
                                        .RecheckOutcome.MARKED_APPLIED_RECHECK;
                            }

                            @Override public void rollback(
                                    CurrentChunkWriteTransaction.Result attempted) {
                                // Restores the pending marker after a rollback. RESTORED_PENDING
                                // and ALREADY_PENDING_EXACT are both accepted. Any other outcome
                                // throws, carrying that outcome's name.
                                DeferredCurrentChunkPendingAttachment.RollbackOutcome outcome =
                                        DeferredCurrentChunkPendingAttachment
                                                .restorePendingAfterTransactionRollback(chunk,
                                                        level, binding.bundle().archivePreflight(),
                                                        step.slice(), expectedMarker, attempted);
                                if (outcome
                                        != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome.RESTORED_PENDING
                                        && outcome
                                        != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome.ALREADY_PENDING_EXACT) {
                                    throw new IllegalStateException(
                                            "DEFERRED_CURRENT_CHUNK_MARKER_ROLLBACK_FAILED:"
                                                    + outcome);
                                }
                            }
                        });
        // A failed transaction is reported with its outcome name and attempted write count. The
        // count is also returned in the result.
        if (result.outcome() != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_TRANSACTION",
                    result.outcome().name(),
                    "writes_attempted=" + result.writesAttempted(),
                    binding.bundle().manifest().rootSha256(),
                    step.slice().chunk().x(), step.slice().chunk().z());
        }
        // Only APPLIED_UNCOMMITTED becomes APPLIED_RECHECK_UNCOMMITTED. Every other transaction
        // outcome becomes REJECTED_TRANSACTION.
        return new Result(result.outcome()
                == CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED
                ? Outcome.APPLIED_RECHECK_UNCOMMITTED : Outcome.REJECTED_TRANSACTION,
                result.writesAttempted());
    }

    /**
     * Works through the bridge-bank phases in BridgeBankStagePlan.EXECUTION_ORDER and commits at
     * most one journaled stage per call. It then returns STAGE_COMMITTED_PENDING, or
     * APPLIED_RECHECK_UNCOMMITTED when that stage was the last. The caller must call again to move
     * on. Once every journal is complete from earlier calls, it returns JOURNAL_TARGETS_RECHECK
     * without writing.
     */
    private static Result applyBridgeBankStages(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage step,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker,
            DeferredFirstGenerationAdmission firstGenerationAdmission,
            ChunkMaterializationContext expectedContext, AuthorizedChunkWork authorizedWork,
            ScopedVerifiedNativeChunkEvidence nativeEvidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            NativeCurrentChunkWritePort port,
            NativeEvidenceExactRuntimeStateResolver exactResolver,
            List<BridgeBankStagePlan.Group> groups, ReopenedNativeCurrentChunkDemand demand,
            NativeBridgeClearanceExcavation.Plan ordinaryClearancePlan) {
        PreparedChunkSlice slice = step.slice();
        // Between 1 and 8 groups are accepted. A null demand or clearance plan is rejected under
        // the same GROUP_COUNT label.
        if (groups.isEmpty() || groups.size() > 8
                || demand == null || ordinaryClearancePlan == null) {
            reportBridgeBankPatchFailure("GROUP_COUNT", "groups=" + groups.size(),
                    binding, step);
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // If the slice has tunnel groups, every tunnel stage must be complete with its final
        // targets in place and its excavation barriers ready. Otherwise the bridge bank waits.
        if (!tunnelStagesReadyForBridge(binding, level, chunk, expectedMarker, slice,
                port, authorizedWork, exactResolver, groups)) {
            return reject(Outcome.STAGE_WAITING);
        }
        for (BridgeBankStagePlan.Phase phase : BridgeBankStagePlan.EXECUTION_ORDER) {
            // REMAINDER and CLEARANCE run once, using the first group as their journal key. Every
            // other phase runs once for each group.
            List<BridgeBankStagePlan.Group> phaseGroups =
                    phase == BridgeBankStagePlan.Phase.REMAINDER
                            || phase == BridgeBankStagePlan.Phase.CLEARANCE
                            ? List.of(groups.get(0)) : groups;
            for (BridgeBankStagePlan.Group group : phaseGroups) {
                BridgeBankStageJournal.Intent intent = BridgeBankStageJournal.reopen(
                        level, chunk, expectedMarker, step, group, phase).orElse(null);
                // A CLEARANCE phase is skipped only when there are no clearance patches and no
                // journal exists. Other phases are skipped when hasBridgeBankPhaseCells finds
                // nothing for this group.
                if (phase == BridgeBankStagePlan.Phase.CLEARANCE
                        ? ordinaryClearancePlan.patches().isEmpty() && intent == null
                        : !hasBridgeBankPhaseCells(slice, groups, group, phase)) continue;
                // A journal left by an earlier call is compared with the chunk. A conflict rejects
                // the step. A complete journal moves on to the next group or phase.
                if (intent != null) {
                    BridgeBankStageJournal.Reconciliation reconciliation =
                            BridgeBankStageJournal.reconcileCurrentChunk(chunk, intent);
                    if (reconciliation == BridgeBankStageJournal.Reconciliation.CONFLICT) {
                        reportBridgeBankPatchFailure("JOURNAL_CONFLICT", phase.name(),
                                binding, step);
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    if (reconciliation == BridgeBankStageJournal.Reconciliation.COMPLETE) {
                        // A finished clearance journal combined with newly derived clearance
                        // patches means a new obstacle appeared after clearance, so the step is
                        // rejected.
                        if (phase == BridgeBankStagePlan.Phase.CLEARANCE
                                && !ordinaryClearancePlan.patches().isEmpty()) {
                            reportBridgeBankPatchFailure("NEW_CLEARANCE_OBSTACLE",
                                    "journal already complete", binding, step);
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                        continue;
                    }
                }
                // REMAINDER waits until every group's barrier is READY. Other phases wait only on
                // their own group's barrier.
                List<BridgeBankStagePlan.Group> barrierGroups =
                        phase == BridgeBankStagePlan.Phase.REMAINDER ? groups : List.of(group);
                for (BridgeBankStagePlan.Group barrierGroup : barrierGroups) {
                    if (BridgeBankLiveBarrier.before(binding, level, barrierGroup, phase)
                            != BridgeBankLiveBarrier.Outcome.READY) {
                        return reject(Outcome.STAGE_WAITING);
                    }
                }
                List<CurrentChunkWriteTransaction.Patch> patches;
                try {
                    // Clearance patches come from the staged clearance plan. All other phases
                    // adapt the group's claims for this phase, passing any reopened intent.
                    patches = phase == BridgeBankStagePlan.Phase.CLEARANCE
                            ? NativeBridgeClearanceExcavation.stagedPatches(
                                    ordinaryClearancePlan, intent, demand, nativeEvidence,
                                    ownership, step, authorizedWork, port)
                            : AuthorizedCurrentChunkPatchAdapter.adaptBridgeBankStage(
                                    authorizedWork, slice, groups, group, phase, port,
                                    exactResolver, intent);
                    // The phase was already found to have cells, so an empty patch list is treated
                    // as an error, not as a skip.
                    if (patches.isEmpty()) {
                        reportBridgeBankPatchFailure("EMPTY_PHASE", phase.name(),
                                binding, step);
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                } catch (RuntimeException e) {
                    reportBridgeBankPatchFailure("ADAPT",
                            phase + ":" + e.getClass().getSimpleName()
                                    + ":" + e.getMessage(), binding, step);
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
                // The journal is written before the transaction, then reopened and compared with
                // what was submitted and with the patches. This ensures a later call finds the
                // same intent. An existing intent is reused as it is.
                BridgeBankStageJournal.Intent submitted = intent;
                try {
                    if (submitted == null) {
                        submitted = BridgeBankStageJournal.intent(
                                expectedMarker, group, phase, patches);
                        if (!BridgeBankStageJournal.prepare(level, chunk, expectedMarker,
                                step, group, submitted)) {
                            reportBridgeBankPatchFailure("PREPARE", phase.name(),
                                    binding, step);
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                        BridgeBankStageJournal.Intent reopened =
                                BridgeBankStageJournal.reopen(level, chunk, expectedMarker,
                                        step, group, phase).orElse(null);
                        if (!submitted.equals(reopened)
                                || !BridgeBankStageJournal.matchesTargetPatches(
                                reopened, patches)) {
                            reportBridgeBankPatchFailure("REOPEN", phase.name(),
                                    binding, step);
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                    }
                } catch (RuntimeException e) {
                    reportBridgeBankPatchFailure("JOURNAL", phase + ":"
                            + e.getClass().getSimpleName() + ":" + e.getMessage(),
                            binding, step);
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
                // Live state is tested again after the journal write and before the transaction.
                // This includes tunnel readiness, because the tunnel stages could have changed
                // since the check at the top.
                if (!liveCurrent(binding, level, chunk)
                        || !tunnelStagesReadyForBridge(binding, level, chunk, expectedMarker,
                                slice, port, authorizedWork, exactResolver, groups)
                        || !exactSlice(binding, level, chunk, step, expectedMarker)
                        || !nativeScopeCurrent(nativeEvidence, slice)
                        || !CurrentChunkOwnershipEvidenceGate.revalidate(ownership, binding,
                                binding.cityGateways(), level, chunk, nativeEvidence, step,
                                authorizedWork)
                        || !firstGenerationAdmission.claimedFor(binding.bundle(),
                                expectedContext, slice)
                        || DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level,
                                binding.bundle().archivePreflight(),
                                slice, expectedMarker).isEmpty()) {
                    return reject(Outcome.REJECTED_LIVE_BINDING);
                }
                BridgeBankStageJournal.Intent transactionIntent = submitted;
                // A one-element array lets the anonymous PostApply record whether accept marked
                // the slice. A captured local variable could not be assigned from inside it.
                boolean[] advanced = new boolean[] { false };
                CurrentChunkWriteTransaction.Result result =
                        CurrentChunkWriteTransaction.applyWithPostApply(port, patches,
                                new CurrentChunkWriteTransaction.PostApply() {
                                    @Override public boolean accept(
                                            CurrentChunkWriteTransaction.Result accepted) {
                                        // Accept needs the live checks and this stage's journal to
                                        // reconcile as COMPLETE against the chunk after the
                                        // writes.
                                        if (!liveCurrent(binding, level, chunk)
                                                || !tunnelStagesReadyForBridge(binding,
                                                        level, chunk, expectedMarker, slice,
                                                        port, authorizedWork, exactResolver,
                                                        groups)
                                                || !nativeScopeCurrent(nativeEvidence, slice)
                                                || !CurrentChunkOwnershipEvidenceGate.revalidate(
                                                        ownership, binding,
                                                        binding.cityGateways(), level, chunk,
                                                        nativeEvidence, step, authorizedWork)
                                                || !firstGenerationAdmission.claimedFor(
                                                        binding.bundle(), expectedContext, slice)
                                                || !citySideCurrent(binding, level,
                                                slice.chunk())
                                                || BridgeBankStageJournal.reconcileCurrentChunk(
                                                        chunk, transactionIntent)
                                                        != BridgeBankStageJournal.Reconciliation
                                                        .COMPLETE) return false;
                                        // If any stage or final target is still missing, accept
                                        // returns true without touching the marker. The stage
                                        // commits and the slice stays pending.
                                        if (!allBridgeBankStagesComplete(level, chunk,
                                                expectedMarker, step, groups)
                                                || !allFinalTargets(port, authorizedWork, slice,
                                                exactResolver)) return true;
                                        DeferredCurrentChunkPendingAttachment.RecheckOutcome
                                                outcome = DeferredCurrentChunkPendingAttachment
                                                .markAppliedRecheck(chunk, level,
                                                        binding.bundle().archivePreflight(),
                                                        slice, expectedMarker, accepted);
                                        // This was the last stage, so the marker is switched to
                                        // applied recheck. advanced records whether that worked.
                                        advanced[0] = outcome
                                                == DeferredCurrentChunkPendingAttachment
                                                .RecheckOutcome.MARKED_APPLIED_RECHECK;
                                        return advanced[0];
                                    }

                                    @Override public void rollback(
                                            CurrentChunkWriteTransaction.Result attempted) {
                                        // Rollback restores the marker only when accept had marked
                                        // it. Rolling back an intermediate stage leaves the marker
                                        // as it was.
                                        if (!advanced[0]) return;
                                        DeferredCurrentChunkPendingAttachment.RollbackOutcome
                                                outcome = DeferredCurrentChunkPendingAttachment
                                                .restorePendingAfterTransactionRollback(chunk,
                                                        level,
                                                        binding.bundle().archivePreflight(),
                                                        slice, expectedMarker, attempted);
                                        if (outcome
                                                != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome.RESTORED_PENDING
                                                && outcome
                                                != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome.ALREADY_PENDING_EXACT) {
                                            throw new IllegalStateException(
                                                    "BRIDGE_BANK_MARKER_ROLLBACK_FAILED:"
                                                            + outcome);
                                        }
                                    }
                                });
                if (result.outcome()
                        != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
                    return reject(Outcome.REJECTED_TRANSACTION);
                }
                // After a successful commit, the queue is woken for this group and the call
                // returns without trying the next phase.
                RoadDeferredCurrentChunkQueue.wakeBridgeBankAfterStageCommit(level, group);
                return new Result(advanced[0] ? Outcome.APPLIED_RECHECK_UNCOMMITTED
                        : Outcome.STAGE_COMMITTED_PENDING, result.writesAttempted());
            }
        }
        // Reached when no phase needed writing. Every journal must be complete, tunnels ready,
        // final targets present and every group's REMAINDER barrier READY. The result then reports
        // zero writes and does not touch the marker.
        if (allBridgeBankStagesComplete(level, chunk, expectedMarker, step, groups)
                && tunnelStagesReadyForBridge(binding, level, chunk, expectedMarker, slice,
                port, authorizedWork, exactResolver, groups)
                && allFinalTargets(port, authorizedWork, slice, exactResolver)) {
            for (BridgeBankStagePlan.Group group : groups) {
                if (BridgeBankLiveBarrier.before(binding, level, group,
                        BridgeBankStagePlan.Phase.REMAINDER)
                        != BridgeBankLiveBarrier.Outcome.READY) {
                    return reject(Outcome.STAGE_WAITING);
                }
            }
            return new Result(Outcome.JOURNAL_TARGETS_RECHECK, 0);
        }
        // No stage needed writing, but the completion conditions do not all hold yet.
        return reject(Outcome.STAGE_WAITING);
    }

    /**
     * For any phase except REMAINDER, true when the group claims cells for it. REMAINDER is false
     * for tunnel slices, and false if two groups claim the same position. Otherwise it is true
     * when some slice write is unclaimed. Example: 10 slice writes with 7 claimed give true, and
     * all 10 claimed give false.
     */
    static boolean hasBridgeBankPhaseCells(PreparedChunkSlice slice,
            List<BridgeBankStagePlan.Group> groups, BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase) {
        if (phase != BridgeBankStagePlan.Phase.REMAINDER) return !group.claims(phase).isEmpty();
        if (!slice.tunnelConstructionGroups().isEmpty()) return false;
        Set<BlockPos> claimed = new HashSet<>();
        for (BridgeBankStagePlan.Group candidate : groups) {
            for (var claim : candidate.localClaims()) {
                var write = claim.write();
                if (!claimed.add(new BlockPos(write.x(), write.y(), write.z()))) return false;
            }
        }
        return slice.writes().stream().anyMatch(expected -> !claimed.contains(
                new BlockPos(expected.x(), expected.y(), expected.z())));
    }

    /**
     * True when the groups' claims are disjoint and exactly equal the slice's bridge-bank final
     * writes. For tunnel slices remainingFinalWrites is called first and its result is discarded.
     * Any exception from it or from the comparison gives false.
     */
    static boolean bridgeBankPartitionMatches(PreparedChunkSlice slice,
            List<BridgeBankStagePlan.Group> groups) {
        try {
            if (!slice.tunnelConstructionGroups().isEmpty()) {
                TunnelPortalStageJournal.remainingFinalWrites(slice);
            }
            Set<PreparedBlockWrite> claimed = new HashSet<>();
            for (BridgeBankStagePlan.Group group : groups) {
                for (var claim : group.localClaims()) {
                    if (!claimed.add(claim.write())) return false;
                }
            }
            return claimed.equals(new HashSet<>(
                    TunnelPortalStageJournal.bridgeBankFinalWrites(slice)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Follows the same phase and group walk as applyBridgeBankStages. A missing CLEARANCE journal
     * counts as complete, but a present one must reconcile COMPLETE. Every other phase with cells
     * must have a journal that reconciles COMPLETE.
     */
    private static boolean allBridgeBankStagesComplete(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkWorkPackage step,
            List<BridgeBankStagePlan.Group> groups) {
        for (BridgeBankStagePlan.Phase phase : BridgeBankStagePlan.EXECUTION_ORDER) {
            List<BridgeBankStagePlan.Group> phaseGroups =
                    phase == BridgeBankStagePlan.Phase.REMAINDER
                            || phase == BridgeBankStagePlan.Phase.CLEARANCE
                            ? List.of(groups.get(0)) : groups;
            for (BridgeBankStagePlan.Group group : phaseGroups) {
                if (phase == BridgeBankStagePlan.Phase.CLEARANCE) {
                    BridgeBankStageJournal.Intent intent = BridgeBankStageJournal.reopen(
                            level, chunk, marker, step, group, phase).orElse(null);
                    if (intent != null && BridgeBankStageJournal.reconcileCurrentChunk(chunk,
                            intent) != BridgeBankStageJournal.Reconciliation.COMPLETE) {
                        return false;
                    }
                    continue;
                }
                if (!hasBridgeBankPhaseCells(step.slice(), groups, group, phase)) continue;
                BridgeBankStageJournal.Intent intent = BridgeBankStageJournal.reopen(
                        level, chunk, marker, step, group, phase).orElse(null);
                if (intent == null || BridgeBankStageJournal.reconcileCurrentChunk(chunk, intent)
                        != BridgeBankStageJournal.Reconciliation.COMPLETE) return false;
            }
        }
        return true;
    }

    /**
     * Works through the tunnel phases in a fixed order and commits at most one stage per call.
     * Barriers are checked before SET_SEAL and EXCAVATE. When all stages are complete and final
     * targets match, it passes control to the bridge-bank loop or returns JOURNAL_TARGETS_RECHECK.
     */
    private static Result applyTunnelStages(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage step,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker,
            DeferredFirstGenerationAdmission firstGenerationAdmission, ChunkMaterializationContext expectedContext,
            AuthorizedChunkWork authorizedWork, ScopedVerifiedNativeChunkEvidence nativeEvidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            NativeCurrentChunkWritePort port, NativeEvidenceExactRuntimeStateResolver exactResolver,
            List<BridgeBankStagePlan.Group> bridgeBankGroups,
            ReopenedNativeCurrentChunkDemand demand,
            NativeBridgeClearanceExcavation.Plan ordinaryClearancePlan) {
        PreparedChunkSlice slice = step.slice();
        // Every tunnel group must have stationPartitionV8 true. An empty group list is rejected
        // too, which also protects the get(0) calls below.
        if (slice.tunnelConstructionGroups().isEmpty()
                || slice.tunnelConstructionGroups().stream().anyMatch(group ->
                !group.stationPartitionV8())) {
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // The order UNDERBUILD, SHELL, FINALIZE, SET_SEAL, EXCAVATE is also used by
        // allTunnelStagesComplete. The two must stay identical, or completion would be judged on a
        // different sequence.
        for (TunnelPortalStageJournal.Phase phase : List.of(
                TunnelPortalStageJournal.Phase.UNDERBUILD, TunnelPortalStageJournal.Phase.SHELL,
                TunnelPortalStageJournal.Phase.FINALIZE,
                TunnelPortalStageJournal.Phase.SET_SEAL,
                TunnelPortalStageJournal.Phase.EXCAVATE)) {
            // FINALIZE runs once, keyed by the first group. Every other phase runs once for each
            // group.
            List<PreparedTunnelPortalConstructionGroup> phaseGroups =
                    phase == TunnelPortalStageJournal.Phase.FINALIZE
                            ? List.of(slice.tunnelConstructionGroups().get(0))
                            : slice.tunnelConstructionGroups();
            for (PreparedTunnelPortalConstructionGroup group : phaseGroups) {
                if (!hasTunnelPhaseCells(slice, group, phase)) continue;
                TunnelPortalStageJournal.Intent intent = TunnelPortalStageJournal
                        .reopen(level, chunk, expectedMarker, slice, group, phase).orElse(null);
                if (intent != null) {
                    TunnelPortalStageJournal.Reconciliation reconciliation;
                    // The seal phase is judged from its seal history. Other phases are judged by
                    // reconcileTunnelStage against the current chunk.
                    if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
                        reconciliation = TunnelPortalStageJournal.reconcileSealHistory(level, chunk,
                                expectedMarker, slice, group);
                    } else {
                        reconciliation = reconcileTunnelStage(chunk, slice, group, intent);
                    }
                    if (reconciliation
                            == TunnelPortalStageJournal.Reconciliation.CONFLICT) {
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    if (reconciliation
                            == TunnelPortalStageJournal.Reconciliation.COMPLETE) continue;
                }
                // Sealing and excavating wait on their group's live barrier. A not-READY barrier
                // returns STAGE_WAITING, and other groups and phases are not tried.
                if (phase == TunnelPortalStageJournal.Phase.SET_SEAL
                        && TunnelStationLiveBarrier.beforeSeal(binding, level, group)
                        != TunnelStationLiveBarrier.Outcome.READY) {
                    return reject(Outcome.STAGE_WAITING);
                }
                if (phase == TunnelPortalStageJournal.Phase.EXCAVATE
                        && TunnelStationLiveBarrier.beforeExcavate(binding, level, group)
                        != TunnelStationLiveBarrier.Outcome.READY) {
                    return reject(Outcome.STAGE_WAITING);
                }
                List<CurrentChunkWriteTransaction.Patch> patches;
                try {
                    // Each phase has its own adapter. EXCAVATE also gets the group's SET_SEAL
                    // intent, or null when none was journaled. Any exception gives
                    // REJECTED_NATIVE_PATCHES.
                    patches = phase == TunnelPortalStageJournal.Phase.FINALIZE
                            ? AuthorizedCurrentChunkPatchAdapter.adaptTunnelFinalize(authorizedWork,
                            slice, port, exactResolver, intent)
                            : phase == TunnelPortalStageJournal.Phase.SET_SEAL
                            ? AuthorizedCurrentChunkPatchAdapter.adaptTunnelSeal(authorizedWork,
                            slice, group, port, exactResolver, intent)
                            : AuthorizedCurrentChunkPatchAdapter.adaptTunnelStage(authorizedWork,
                            slice, group, port, exactResolver, phase, intent,
                            phase == TunnelPortalStageJournal.Phase.EXCAVATE
                                    ? TunnelPortalStageJournal.reopen(level, chunk, expectedMarker,
                                    slice, group, TunnelPortalStageJournal.Phase.SET_SEAL)
                                    .orElse(null) : null);
                } catch (RuntimeException e) { return reject(Outcome.REJECTED_NATIVE_PATCHES); }
                TunnelPortalStageJournal.Intent submitted = intent;
                try {
                    if (submitted == null) {
                        // Journal entries record position and the state roots of the expected and
                        // replacement states. The cast requires every patch to carry BlockState
                        // values, and a mismatch throws into the catch below.
                        ArrayList<TunnelPortalStageJournal.Entry> entries =
                                new ArrayList<>(patches.size());
                        for (CurrentChunkWriteTransaction.Patch patch : patches) {
                            entries.add(new TunnelPortalStageJournal.Entry(
                                    patch.x(), patch.y(), patch.z(),
                                    TunnelPortalStageJournal.stateRoot((BlockState) patch.expected()),
                                    TunnelPortalStageJournal.stateRoot((BlockState) patch.replacement())));
                        }
                        submitted = TunnelPortalStageJournal.intent(
                                expectedMarker, group, phase, entries);
                        // The intent is prepared, then reopened and compared with both the
                        // submitted intent and the patches before any block is written.
                        if (!TunnelPortalStageJournal.prepare(level, chunk, expectedMarker,
                                slice, group, submitted)) {
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                        TunnelPortalStageJournal.Intent reopened = TunnelPortalStageJournal
                                .reopen(level, chunk, expectedMarker, slice, group, phase)
                                .orElse(null);
                        if (!submitted.equals(reopened)
                                || !TunnelPortalStageJournal.matchesTargetPatches(reopened, patches)){
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                        // If the freshly journaled seal already matches the chunk, nothing is
                        // written. The loop moves to the next group or phase in the same call.
                        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL
                                && TunnelPortalStageJournal.reconcileCurrentChunk(chunk, reopened)
                                == TunnelPortalStageJournal.Reconciliation.COMPLETE) continue;
                    }
                } catch (RuntimeException e) { return reject(Outcome.REJECTED_NATIVE_PATCHES); }
                // Live state is tested again after the journal write and before the transaction.
                // Any failure gives REJECTED_LIVE_BINDING.
                if (!liveCurrent(binding, level, chunk)
                        || !exactSlice(binding, level, chunk, step, expectedMarker)
                        || !nativeScopeCurrent(nativeEvidence, slice)
                        || !CurrentChunkOwnershipEvidenceGate.revalidate(ownership, binding,
                                binding.cityGateways(), level, chunk, nativeEvidence, step,
                                authorizedWork)
                        || !firstGenerationAdmission.claimedFor(binding.bundle(), expectedContext, slice)
                        || DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level,
                                binding.bundle().archivePreflight(),
                                slice, expectedMarker).isEmpty()
                ) return reject(Outcome.REJECTED_LIVE_BINDING);
                // A stage of the exact V9 forefield air kind is completed by reconciliation alone,
                // with no transaction. Adjacent plan groups are woken and the call returns zero
                // writes.
                if (TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(slice, group, submitted)) {
                    TunnelPortalStageJournal.Reconciliation completed =
                            TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                                    chunk, slice, group, submitted);
                    if (completed != TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    RoadDeferredCurrentChunkQueue.wakeLoadedAfterStageCommit(level,
                            TunnelStationLiveBarrier.adjacentPlanGroups(binding, group));
                    return new Result(Outcome.STAGE_COMMITTED_PENDING, 0);
                }
                TunnelPortalStageJournal.Intent transactionIntent = submitted;
                boolean[] advanced = new boolean[] { false };
                CurrentChunkWriteTransaction.Result result =
                        CurrentChunkWriteTransaction.applyWithPostApply(port, patches,
                                new CurrentChunkWriteTransaction.PostApply() {
                                    @Override public boolean accept(
                                            CurrentChunkWriteTransaction.Result accepted) {
                                        // Accept needs the live checks, the city side, and this
                                        // stage reconciling as COMPLETE after the writes.
                                        if (!liveCurrent(binding, level, chunk)
                                                || !nativeScopeCurrent(nativeEvidence, slice)
                                                || !CurrentChunkOwnershipEvidenceGate.revalidate(
                                                        ownership, binding,
                                                        binding.cityGateways(), level, chunk,
                                                        nativeEvidence, step, authorizedWork)
                                                || !firstGenerationAdmission.claimedFor(
                                                        binding.bundle(), expectedContext, slice)
                                                || !citySideCurrent(binding, level,
                                                slice.chunk())
                                                || reconcileTunnelStage(chunk, slice, group,
                                                        transactionIntent)
                                                        != TunnelPortalStageJournal
                                                        .Reconciliation.COMPLETE) return false;
                                        // The marker is switched only when every tunnel stage is
                                        // complete, there are no bridge-bank groups, and all final
                                        // targets match. Packages with bridge banks leave the
                                        // marker to the last bridge-bank stage.
                                        if (!allTunnelStagesComplete(level, chunk, expectedMarker,
                                                slice)
                                                || !bridgeBankGroups.isEmpty()
                                                || !allFinalTargets(port, authorizedWork,
                                                slice, exactResolver)) return true;
                                        DeferredCurrentChunkPendingAttachment.RecheckOutcome
                                                outcome = DeferredCurrentChunkPendingAttachment
                                                .markAppliedRecheck(chunk, level,
                                                        binding.bundle().archivePreflight(),
                                                        slice, expectedMarker, accepted);
                                        advanced[0] = outcome
                                                == DeferredCurrentChunkPendingAttachment
                                                .RecheckOutcome.MARKED_APPLIED_RECHECK;
                                        return advanced[0];
                                    }

                                    @Override public void rollback(
                                            CurrentChunkWriteTransaction.Result attempted) {
                                        // As in the bridge-bank loop, the marker is restored only
                                        // if this accept had switched it.
                                        if (!advanced[0]) return;
                                        DeferredCurrentChunkPendingAttachment.RollbackOutcome outcome =
                                                DeferredCurrentChunkPendingAttachment
                                                        .restorePendingAfterTransactionRollback(
                                                                chunk, level,
                                                                binding.bundle().archivePreflight(),
                                                                slice, expectedMarker, attempted);
                                        if (outcome != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome.RESTORED_PENDING
                                                && outcome != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome.ALREADY_PENDING_EXACT) {
                                            throw new IllegalStateException(
                                                    "TUNNEL_MARKER_ROLLBACK_FAILED:" + outcome);
                                        }
                                    }
                                });
                if (result.outcome()
                        != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
                    return reject(Outcome.REJECTED_TRANSACTION);
                }
                // Adjacent plan groups are woken so that neighbouring chunks waiting on this
                // group's barrier are tried again.
                RoadDeferredCurrentChunkQueue.wakeLoadedAfterStageCommit(level,
                        TunnelStationLiveBarrier.adjacentPlanGroups(binding, group));
                return new Result(advanced[0] ? Outcome.APPLIED_RECHECK_UNCOMMITTED
                        : Outcome.STAGE_COMMITTED_PENDING, result.writesAttempted());
            }
        }
        // All stages were done on earlier calls. Final targets are checked with bridge-bank cells
        // left out, because those are written later by the bridge-bank loop.
        if (allTunnelStagesComplete(level, chunk, expectedMarker, slice)
                && allTunnelFinalTargets(port, authorizedWork, slice, exactResolver,
                bridgeBankGroups)) {
            for (PreparedTunnelPortalConstructionGroup group : slice.tunnelConstructionGroups()) {
                if (TunnelStationLiveBarrier.beforeExcavate(binding, level, group)
                        != TunnelStationLiveBarrier.Outcome.READY) {
                    return reject(Outcome.STAGE_WAITING);
                }
            }
            // Failed live checks here return STAGE_WAITING, not a rejection.
            if (!liveCurrent(binding, level, chunk)
                    || !nativeScopeCurrent(nativeEvidence, slice)
                    || !CurrentChunkOwnershipEvidenceGate.revalidate(ownership, binding,
                            binding.cityGateways(), level, chunk, nativeEvidence, step, authorizedWork)
                    || !firstGenerationAdmission.claimedFor(
                            binding.bundle(), expectedContext, slice)
                    || !citySideCurrent(binding, level, slice.chunk())
                    || DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level,
                            binding.bundle().archivePreflight(),
                            slice, expectedMarker).isEmpty()
            ) return reject(Outcome.STAGE_WAITING);
            // Bridge-bank work starts in the same call once tunnels are complete. Its own
            // readiness check then passes, because it tests these same conditions.
            if (!bridgeBankGroups.isEmpty()) {
                return applyBridgeBankStages(binding, level, chunk, step, expectedMarker,
                        firstGenerationAdmission, expectedContext, authorizedWork,
                        nativeEvidence, ownership, port, exactResolver, bridgeBankGroups,
                        demand, ordinaryClearancePlan);
            }
            return new Result(Outcome.JOURNAL_TARGETS_RECHECK, 0);
        }
        // No stage needed writing, but the tunnel stages or final targets are not all in place
        // yet.
        return reject(Outcome.STAGE_WAITING);
    }

    /**
     * True immediately for slices with no tunnel groups. Otherwise all tunnel stages must be
     * complete, final targets in place apart from bridge-bank cells, and every group's excavation
     * barrier READY.
     */
    private static boolean tunnelStagesReadyForBridge(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            NativeCurrentChunkWritePort port, AuthorizedChunkWork work,
            NativeEvidenceExactRuntimeStateResolver exactResolver,
            List<BridgeBankStagePlan.Group> groups) {
        if (slice.tunnelConstructionGroups().isEmpty()) return true;
        if (!liveCurrent(binding, level, chunk)
                || !allTunnelStagesComplete(level, chunk, marker, slice)
                || !allTunnelFinalTargets(port, work, slice, exactResolver, groups)) {
            return false;
        }
        for (PreparedTunnelPortalConstructionGroup group : slice.tunnelConstructionGroups()) {
            if (TunnelStationLiveBarrier.beforeExcavate(binding, level, group)
                    != TunnelStationLiveBarrier.Outcome.READY) return false;
        }
        return true;
    }

    /**
     * Collects the bridge-bank claim positions to leave out of the final-target check. A position
     * claimed twice gives false.
     */
    private static boolean allTunnelFinalTargets(NativeCurrentChunkWritePort port,
            AuthorizedChunkWork work, PreparedChunkSlice slice,
            NativeEvidenceExactRuntimeStateResolver exactResolver,
            List<BridgeBankStagePlan.Group> groups) {
        Set<Address> bridgeBankCells = new HashSet<>();
        for (BridgeBankStagePlan.Group group : groups) {
            for (var claim : group.localClaims()) {
                var write = claim.write();
                if (!bridgeBankCells.add(new Address(write.x(), write.y(), write.z()))) {
                    return false;
                }
            }
        }
        return allFinalTargets(port, work, slice, exactResolver, bridgeBankCells);
    }

    /**
     * Decides whether a phase has work for a group. FINALIZE depends on whether any final writes
     * remain, SET_SEAL on whether the group's seal bore is non-empty, and the other phases on the
     * group's local cells at the matching stage.
     */
    private static boolean hasTunnelPhaseCells(PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group, TunnelPortalStageJournal.Phase phase) {
        if (phase == TunnelPortalStageJournal.Phase.FINALIZE) {
            return !TunnelPortalStageJournal.remainingFinalWrites(slice).isEmpty();
        }
        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
            return !TunnelStationTemporarySeal.bore(slice, group).isEmpty();
        }
        PreparedTunnelPortalConstructionGroup.Stage stage = switch (phase) {
            case UNDERBUILD -> PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD;
            case SHELL -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
            // EXCAVATE maps to the NATURAL_CLOSURE stage. The FINALIZE and SET_SEAL arms are
            // reached only if the early returns above are removed. A switch expression must cover
            // every constant.
            case EXCAVATE -> PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE;
            case FINALIZE -> throw new IllegalStateException("FINALIZE_ALREADY_HANDLED");
            case SET_SEAL -> throw new IllegalStateException("SET_SEAL_ALREADY_HANDLED");
        };
        return group.localCells().stream().anyMatch(cell -> cell.stage() == stage);
    }

    /**
     * Requires at least one tunnel group, because FINALIZE reads the first group. A phase with
     * cells but no journal counts as incomplete.
     */
    private static boolean allTunnelStagesComplete(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice) {
        for (TunnelPortalStageJournal.Phase phase : List.of(
                TunnelPortalStageJournal.Phase.UNDERBUILD, TunnelPortalStageJournal.Phase.SHELL,
                TunnelPortalStageJournal.Phase.FINALIZE,
                TunnelPortalStageJournal.Phase.SET_SEAL,
                TunnelPortalStageJournal.Phase.EXCAVATE)) {
            List<PreparedTunnelPortalConstructionGroup> phaseGroups =
                    phase == TunnelPortalStageJournal.Phase.FINALIZE
                            ? List.of(slice.tunnelConstructionGroups().get(0))
                            : slice.tunnelConstructionGroups();
            for (PreparedTunnelPortalConstructionGroup group : phaseGroups) {
                if (!hasTunnelPhaseCells(slice, group, phase)) continue;
                TunnelPortalStageJournal.Intent intent = TunnelPortalStageJournal.reopen(level,
                        chunk, marker, slice, group, phase).orElse(null);
                TunnelPortalStageJournal.Reconciliation reconciliation;
                if (intent == null) return false;
                if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
                    reconciliation = TunnelPortalStageJournal.reconcileSealHistory(level, chunk,
                            marker, slice, group);
                } else {
                    reconciliation = reconcileTunnelStage(chunk, slice, group, intent);
                }
                if (reconciliation
                        != TunnelPortalStageJournal.Reconciliation.COMPLETE) return false;
            }
        }
        return true;
    }

    /**
     * V9 forefield air stages are reconciled by their no-write check. Every other stage is
     * reconciled by comparing its journal with the chunk.
     */
    private static TunnelPortalStageJournal.Reconciliation reconcileTunnelStage(
            LevelChunk chunk, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            TunnelPortalStageJournal.Intent intent) {
        return TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(slice, group, intent)
                ? TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                chunk, slice, group, intent)
                : TunnelPortalStageJournal.reconcileCurrentChunk(chunk, intent);
    }

    /**
     * Checks every final target, leaving none out.
     */
    private static boolean allFinalTargets(NativeCurrentChunkWritePort port,
            AuthorizedChunkWork work, PreparedChunkSlice slice,
            NativeEvidenceExactRuntimeStateResolver exactResolver) {
        return allFinalTargets(port, work, slice, exactResolver, Set.of());
    }

    /**
     * Work writes and slice writes are matched by index and must be equal pairwise. Cells outside
     * the exclusion set must read back as the one state the resolver gives. Example: two
     * replacement candidates, or a port read that differs, give false. Any exception also gives
     * false.
     */
    private static boolean allFinalTargets(NativeCurrentChunkWritePort port,
            AuthorizedChunkWork work, PreparedChunkSlice slice,
            NativeEvidenceExactRuntimeStateResolver exactResolver,
            Set<Address> excludedCells) {
        if (work.writes().size() != slice.writes().size()) return false;
        try {
            for (int index = 0; index < slice.writes().size(); index++) {
                var resolved = work.writes().get(index);
                var expected = slice.writes().get(index);
                if (!resolved.write().equals(expected)) return false;
                if (excludedCells.contains(new Address(
                        expected.x(), expected.y(), expected.z()))) continue;
                var candidates = exactResolver.replacement(resolved.material());
                if (candidates.size() != 1 || candidates.get(0) == null
                        || !port.read(expected.x(), expected.y(), expected.z())
                        .equals(candidates.get(0).state())) return false;
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /** Maps the read-only native audit of an applied slice after reload to a reload outcome. */
    static ReloadOutcome recheckAppliedAfterReload(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage step,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker) {
        RoadReadOnlyNativeChunkAudit.AuditResult audit =
                RoadReadOnlyNativeChunkAudit.auditExact(binding, level, chunk, step, expectedMarker);
        // The switch expression covers each audit outcome. A new audit constant will not compile
        // here until it is mapped to a reload outcome.
        return switch (audit.outcome()) {
            case INVALID_INPUT, NO_CURRENT_PLAN_BINDING, REJECTED_CURRENT_CHUNK,
                 STALE_DURING_READBACK -> ReloadOutcome.REJECTED_LIVE_BINDING;
            case NO_ROAD_SLICE, REJECTED_ARCHIVE_SLICE, MISSING_EXACT_APPLIED_RECHECK ->
                    ReloadOutcome.REJECTED_SLICE_OR_MARKER;
            case REJECTED_CITY_SIDE -> ReloadOutcome.REJECTED_CITY_SIDE;
            case REJECTED_WRITER_ATTRIBUTION, REJECTED_TARGET_BINDING ->
                    ReloadOutcome.REJECTED_TARGET_BINDING;
            case NATIVE_TARGET_MISMATCH -> ReloadOutcome.REJECTED_NATIVE_BLOCK_READBACK;
            case EXACT_CURRENT_NATIVE_TARGETS -> ReloadOutcome.EXACT_CURRENT_NATIVE_BLOCKS;
        };
    }

    /**
     * Live check for the apply path. Besides the lookups in liveV4Current, it requires
     * binding.requireCurrent to return true. Any runtime exception counts as not live.
     */
    static boolean liveCurrent(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            LevelChunk chunk) {
        if (binding == null || level == null || chunk == null) return false;
        try {
            if (chunk.m_62953_() != level || level.m_7654_() == null
                    || !level.m_7654_().m_18695_()
                    || level.m_7654_().m_129880_(level.m_46472_()) != level
                    || !binding.requireCurrent(level)) return false;
            long packed = chunk.m_7697_().m_45588_();
            ChunkHolder stable = level.m_7726_().f_8325_.m_140327_(packed);
            ChunkHolder pending = level.m_7726_().f_8325_.m_140174_(packed);
            FullChunkStatus status = chunk.m_287138_();
            return stable != null && stable == pending && stable.currentlyLoading == null
                    && SrvPort.getChunkIfPresent(stable, ChunkStatus.f_62326_) == chunk
                    && level.m_7726_().m_7131_(chunk.m_7697_().f_45578_,
                    chunk.m_7697_().f_45579_) == chunk
                    && status != null && status.m_287205_(FullChunkStatus.FULL);
        } catch (RuntimeException e) { return false; }
    }

    /**
     * The slice is exact when the world seed, the dimension (as seen by manifest, slice and
     * marker), the chunk coordinates, and the marker's world-identity, cities-index, road-plan and
     * slice roots all match. The preflight must match the bundle and the slice, and the protection
     * mask root must match. Any exception gives false.
     */
    private static boolean exactSlice(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage step,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker) {
        if (step == null || expectedMarker == null) return false;
        try {
            VerifiedRoadPlanBundle bundle = binding.bundle();
            PreparedChunkSlice slice = step.slice();
            String dimension = level.m_46472_().m_135782_().toString();
            ChunkKey key = new ChunkKey(chunk.m_7697_().f_45578_,
                    chunk.m_7697_().f_45579_);
            return bundle.manifest().worldSeed() == level.m_7328_()
                    && dimension.equals(bundle.manifest().dimension())
                    && dimension.equals(slice.dimension())
                    && key.equals(slice.chunk())
                    && dimension.equals(expectedMarker.dimension())
                    && key.x() == expectedMarker.chunkX()
                    && key.z() == expectedMarker.chunkZ()
                    && bundle.manifest().worldIdentityRootSha256().equals(
                            expectedMarker.worldIdentityRootSha256())
                    && binding.index().canonicalRootSha256().equals(
                            expectedMarker.citiesIndexRootSha256())
                    && bundle.chunkArchive().planRootSha256().equals(
                            expectedMarker.roadPlanRootSha256())
                    && slice.rootSha256().equals(expectedMarker.chunkSliceRootSha256())
                    && bundle.archivePreflight().matches(
                            bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())
                    && bundle.archivePreflight().matchesSlice(slice)
                    && step.protectionMask().rootSha256().equals(
                            slice.protectionMaskRootSha256());
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Every first external gateway profile in the chunk needs an exact contract and a city side
     * that reads back as ready. The binding must stay current between profiles. With no profiles,
     * only the final requireCurrent decides.
     */
    private static boolean citySideCurrent(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, ChunkKey key) {
        try {
            for (VerifiedFlatGatewayProfile profile : binding.firstExternalProfilesIn(key)) {
                CityRoadGatewayContractV1 contract =
                        binding.exactContract(profile).orElse(null);
                if (contract == null || !binding.requireCurrent(level)) return false;
                if (!CurrentCitySideGatewayReadback.observe(
                        level, binding.ready(), contract, profile).citySideReady()) return false;
            }
            return binding.requireCurrent(level);
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Evidence must be active, source-authenticated and revalidated at use time, and scoped to the
     * slice's dimension and chunk. Any exception gives false.
     */
    private static boolean nativeScopeCurrent(ScopedVerifiedNativeChunkEvidence evidence,
            PreparedChunkSlice slice) {
        try {
            return evidence.active() && evidence.nativeSourceAuthenticated()
                    && evidence.useTimeRevalidated()
                    && evidence.dimension().equals(slice.dimension())
                    && evidence.chunk().equals(slice.chunk());
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Reports under NATIVE_OWNERSHIP with the manifest root and chunk coordinates as context.
     */
    private static void reportOwnershipFailure(String step, String detail,
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_OWNERSHIP", step, detail,
                binding.bundle().manifest().rootSha256(), work.slice().chunk().x(),
                work.slice().chunk().z());
    }

    /**
     * Reports under NATIVE_PURPOSE. The failure name is passed in the step position and the stage
     * label in the detail position.
     */
    private static void reportPurposeFailure(
            NativeCurrentChunkPurposeGate.Failure failure, String stage,
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_PURPOSE",
                failure.name(), stage, binding.bundle().manifest().rootSha256(),
                work.slice().chunk().x(), work.slice().chunk().z());
    }

    /**
     * Reports under BRIDGE_BANK_PATCHES with the manifest root and chunk coordinates.
     */
    private static void reportBridgeBankPatchFailure(String step, String detail,
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure("BRIDGE_BANK_PATCHES",
                step, detail, binding.bundle().manifest().rootSha256(),
                work.slice().chunk().x(), work.slice().chunk().z());
    }

    /** First cell that blocked ownership, or null when none did. */
    static OwnershipObstruction firstOwnershipObstruction(
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            List<PreparedBlockWrite> writes, boolean writesOnly) {
        try {
            if (ownership == null || writes == null) return null;
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(ownership);
            // In writes-only mode this returns the first write, in write order, without an
            // authorized cell. A missing cell produces an obstruction with no evidence, which
            // kind() reports as MISSING_EVIDENCE.
            if (writesOnly) {
                for (PreparedBlockWrite write : writes) {
                    CurrentChunkOwnershipEvidenceGate.Cell cell =
                            cells.get(new Address(write.x(), write.y(), write.z()));
                    if (cell == null || !cell.worldWriteAuthorized()) {
                        return obstruction(write.x(), write.y(), write.z(), true, cell);
                    }
                }
                return null;
            }
            // Otherwise this returns the first unauthorized cell in ownership order, and flags
            // whether that cell is also written. Returns null when every cell is authorized, or on
            // any exception, such as a duplicate cell.
            HashSet<Address> written = new HashSet<>();
            for (PreparedBlockWrite write : writes) written.add(new Address(
                    write.x(), write.y(), write.z()));
            for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
                if (cell.worldWriteAuthorized()) continue;
                return obstruction(cell.x(), cell.y(), cell.z(),
                        written.contains(new Address(cell.x(), cell.y(), cell.z())), cell);
            }
            return null;
        } catch (RuntimeException e) { return null; }
    }

    /**
     * Copies the cell's three evidence values, or all nulls when the cell is missing, so the
     * record's all-or-none rule holds.
     */
    private static OwnershipObstruction obstruction(int x, int y, int z, boolean written,
            CurrentChunkOwnershipEvidenceGate.Cell cell) {
        return new OwnershipObstruction(x, y, z, written,
                cell == null ? null : cell.citiesOwnership(),
                cell == null ? null : cell.protection(),
                cell == null ? null : cell.foreignOverlap());
    }

    /**
     * Text version of firstOwnershipObstruction for failure reports. It uses the same two search
     * modes. Exceptions become a short diagnostic instead of being thrown.
     */
    static String firstOwnershipFailureDetail(
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            List<PreparedBlockWrite> writes, boolean writesOnly) {
        try {
            if (ownership == null) return "ownership=UNAVAILABLE";
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(ownership);
            if (writesOnly) {
                for (PreparedBlockWrite write : writes) {
                    CurrentChunkOwnershipEvidenceGate.Cell cell =
                            cells.get(new Address(write.x(), write.y(), write.z()));
                    if (cell == null || !cell.worldWriteAuthorized()) {
                        return ownershipCellDetail(write.x(), write.y(), write.z(),
                                write, cell);
                    }
                }
            } else {
                for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
                    if (cell.worldWriteAuthorized()) continue;
                    // Finds the slice write at the rejected cell. NON_WRITE_DEMAND is shown when
                    // the cell is not written.
                    PreparedBlockWrite write = writes.stream()
                            .filter(candidate -> candidate.x() == cell.x()
                                    && candidate.y() == cell.y()
                                    && candidate.z() == cell.z())
                            .findFirst().orElse(null);
                    return ownershipCellDetail(cell.x(), cell.y(), cell.z(), write, cell);
                }
            }
            // No cell was rejected, so the global flags and the cell count are reported instead.
            // These explain a failure that lies in the flags.
            return "no_rejected_cell;productive=" + ownership.productivelyIssued()
                    + ";protection_known=" + ownership.completeProtectionKnown()
                    + ";foreign_absent=" + ownership.foreignAbsenceProved()
                    + ";cells=" + ownership.cells().size();
        } catch (RuntimeException e) {
            return "diagnostic_unavailable=" + e.getClass().getSimpleName();
        }
    }

    /**
     * Builds the cell description, then lets the orchestrator bound its length.
     */
    private static String ownershipCellDetail(int x, int y, int z,
            PreparedBlockWrite write, CurrentChunkOwnershipEvidenceGate.Cell cell) {
        return BoundNativeCurrentChunkWriteOrchestrator.boundedFailureDetail(
                "cell=" + x + "," + y + "," + z + ";write="
                        + (write == null ? "NON_WRITE_DEMAND"
                        : write.phase().name() + "/" + write.materialRole().name()
                        + "/" + write.materialVariant().name())
                        + (cell == null
                        ? ";ownership=MISSING"
                        : ";city=" + cell.citiesOwnership().name()
                        + ";protection=" + cell.protection().name()
                        + ";foreign=" + cell.foreignOverlap().name()));
    }

    /**
     * True when every slice write has a write-authorized cell. A null ownership or a duplicate
     * cell throws inside and gives false.
     */
    private static boolean coversEveryWrite(
            CurrentChunkOwnershipEvidenceGate.Result ownership, PreparedChunkSlice slice) {
        try {
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(ownership);
            for (PreparedBlockWrite write : slice.writes()) {
                CurrentChunkOwnershipEvidenceGate.Cell cell =
                        cells.get(new Address(write.x(), write.y(), write.z()));
                if (cell == null || !cell.worldWriteAuthorized()) return false;
            }
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * True when all four global flags of the result hold and every cell, written or not, is
     * write-authorized. A null result gives false.
     */
    static boolean nativeOwnershipComplete(
            CurrentChunkOwnershipEvidenceGate.Result ownership) {
        if (ownership == null || !ownership.productivelyIssued()
                || !ownership.completeProtectionKnown() || !ownership.foreignAbsenceProved()
                || !ownership.worldWriteAuthorized()) return false;
        for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
            if (!cell.worldWriteAuthorized()) return false;
        }
        return true;
    }

    /**
     * Adds a per-write coverage check on top of the global check. Both must pass.
     */
    static boolean nativeOwnershipComplete(
            CurrentChunkOwnershipEvidenceGate.Result ownership, PreparedChunkSlice slice) {
        if (ownership == null || slice == null || !nativeOwnershipComplete(ownership)) {
            return false;
        }
        try {
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells = indexCells(ownership);
            for (PreparedBlockWrite write : slice.writes()) {
                CurrentChunkOwnershipEvidenceGate.Cell cell =
                        cells.get(new Address(write.x(), write.y(), write.z()));
                if (cell == null || !cell.worldWriteAuthorized()) return false;
            }
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Indexes cells by position. A second cell at the same position throws, so a position can
     * never carry two different ownership verdicts.
     */
    private static Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> indexCells(
            CurrentChunkOwnershipEvidenceGate.Result ownership) {
        Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> result = new HashMap<>();
        for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
            if (result.putIfAbsent(new Address(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_NATIVE_PROTECTION_CELL");
            }
        }
        return result;
    }

    /**
     * Builds a rejection with zero writes and no obstruction.
     */
    private static Result reject(Outcome outcome) { return new Result(outcome, 0); }

    /**
     * Builds a rejection with zero writes and an obstruction. Result's constructor allows this
     * only for REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN.
     */
    private static Result reject(Outcome outcome, OwnershipObstruction ownershipObstruction) {
        return new Result(outcome, 0, ownershipObstruction);
    }

    /**
     * Map key with value equality for cell and patch positions.
     */
    private record Address(int x, int y, int z) {}
}
