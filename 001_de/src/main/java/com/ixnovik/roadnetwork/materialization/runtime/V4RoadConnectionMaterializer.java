/*
 * Drives the V4 road connection for one chunk in two phases: onChunkLoad stamps or recognises a
 * pending marker as the chunk loads, and recheckLoaded later replays or performs the write. Both
 * look up the level's current plan binding and skip chunks in which the plan has no road columns;
 * markers kept by DeferredCurrentChunkPendingAttachment carry the state from one phase to the
 * next. rollbackFreshPendingAfterQueueRejection removes a freshly stamped marker when the deferred
 * queue refuses the chunk. Results come back as enums and are logged with fixed counters.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;

import org.slf4j.Logger;

final class V4RoadConnectionMaterializer {
    /**
     * Result of the load-time step; only STAMPED_PENDING_TO_FULL and DEFERRED_TO_FULL mean the
     * chunk carries a marker for the full recheck.
     */
    enum IngressOutcome {
        NOT_APPLICABLE, REJECTED_CALLBACK_OR_BINDING, STAMPED_PENDING_TO_FULL, DEFERRED_TO_FULL
    }

    /**
     * Result of recheckLoaded; handled() is true for every value except NOT_APPLICABLE, rejections
     * included.
     */
    enum Outcome {
        NOT_APPLICABLE, REJECTED_BINDING, REJECTED_NO_FIRST_GENERATION_WITNESS,
        REJECTED_FOREIGN_STRUCTURE, REJECTED_TARGET_GEOMETRY, REJECTED_TRANSACTION,
        EXACT_RELOAD, APPLIED;

        boolean handled() {
            return this != NOT_APPLICABLE;
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private V4RoadConnectionMaterializer() {
    }

    static IngressOutcome onChunkLoad(
            ChunkEvent.Load event, ServerLevel level, LevelChunk chunk) {
        // All three arguments must be non-null and bound to one another, and the level must have a
        // server whose boolean check m_18695_ passes; otherwise the callback is rejected before
        // any plan lookup.
        if (event == null
                || level == null
                || chunk == null
                || event.getLevel() != level
                || event.getChunk() != chunk
                || chunk.m_62953_() != level
                || level.m_7654_() == null
                || !level.m_7654_().m_18695_()) {
            return IngressOutcome.REJECTED_CALLBACK_OR_BINDING;
        }
        var binding = V4RoadRuntimePlanBinding.INSTANCE.currentFor(level).orElse(null);
        if (binding == null) {
            return IngressOutcome.NOT_APPLICABLE;
        }
        // The chunk coordinates form the key for both the plan's column lookup and the marker.
        var key = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        if (binding.plan().columnsIn(key).isEmpty()) {
            return IngressOutcome.NOT_APPLICABLE;
        }
        var marker = binding.markerFor(key);
        // A newly generated chunk gets this plan's pending marker stamped; finding the same
        // pending marker already present still defers, while every other stamp result, an applied
        // marker included, rejects.
        if (event.isNewChunk()) {
            return switch (DeferredCurrentChunkPendingAttachment.stampV4PendingAtFirstGeneration(
                    event, marker)) {
                case STAMPED_PENDING -> IngressOutcome.STAMPED_PENDING_TO_FULL;
                case ALREADY_PENDING_EXACT -> IngressOutcome.DEFERRED_TO_FULL;
                case ALREADY_APPLIED_RECHECK_EXACT, REJECTED_NO_FIRST_GENERATION_PROOF,
                     REJECTED_NOT_SERVER_THREAD, REJECTED_ROAD_SLICE,
                     REJECTED_FOREIGN_MARKER, REJECTED_ATTACHMENT_UNAVAILABLE ->
                        IngressOutcome.REJECTED_CALLBACK_OR_BINDING;
            };
        }
        // A chunk that is not new is never stamped here; it defers only if it already carries this
        // plan's exact pending or applied-recheck marker.
        if (DeferredCurrentChunkPendingAttachment.readV4PendingExact(chunk, level, marker)
                .isPresent()
                || DeferredCurrentChunkPendingAttachment.readV4AppliedRecheckExact(
                        chunk, level, marker).isPresent()) {
            return IngressOutcome.DEFERRED_TO_FULL;
        }
        return IngressOutcome.REJECTED_CALLBACK_OR_BINDING;
    }

    /**
     * Returns true only when the clear reports CLEARED_PENDING; the early false returns for a
     * mismatched level, no binding or no columns log nothing, while a failed clear logs an error
     * with its outcome.
     */
    static boolean rollbackFreshPendingAfterQueueRejection(
            ServerLevel level, LevelChunk chunk) {
        if (level == null || chunk == null || chunk.m_62953_() != level) return false;
        var binding = V4RoadRuntimePlanBinding.INSTANCE.currentFor(level).orElse(null);
        if (binding == null) return false;
        var key = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        if (binding.plan().columnsIn(key).isEmpty()) return false;
        var outcome = DeferredCurrentChunkPendingAttachment
                .clearFreshV4PendingAfterQueueRejection(chunk, level, binding.markerFor(key));
        if (outcome != DeferredCurrentChunkPendingAttachment.ClearOutcome.CLEARED_PENDING) {
            LOGGER.error("DTC_ROAD_V4_QUEUE_REJECTION_ROLLBACK_FAILED chunk={},{} outcome={}",
                    key.x(), key.z(), outcome);
            return false;
        }
        return true;
    }

    /**
     * The witness is passed to the orchestrator only on the first-write path; the replay of an
     * already applied chunk does not use it.
     */
    static Outcome recheckLoaded(
            ServerLevel level,
            LevelChunk currentChunk,
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
        if (level == null || currentChunk == null
                || currentChunk.m_62953_() != level) {
            return Outcome.REJECTED_BINDING;
        }
        var server = level.m_7654_();
        if (server == null || !server.m_18695_()) return Outcome.REJECTED_BINDING;
        var binding = V4RoadRuntimePlanBinding.INSTANCE.currentFor(level).orElse(null);
        if (binding == null) return Outcome.NOT_APPLICABLE;
        var key = new ChunkKey(currentChunk.m_7697_().f_45578_,
                currentChunk.m_7697_().f_45579_);
        var columns = binding.plan().columnsIn(key).orElse(null);
        if (columns == null) return Outcome.NOT_APPLICABLE;
        var marker = binding.markerFor(key);
        // Applied evidence is checked before pending, so a chunk that was already written is
        // replayed and compared, not written again; any replay result other than EXACT_RELOAD
        // counts as a transaction rejection.
        var appliedEvidence =
                DeferredCurrentChunkPendingAttachment.readV4AppliedRecheckExact(
                        currentChunk, level, marker).orElse(null);
        if (appliedEvidence != null) {
            var replay = CurrentChunkWriteExecutor.recheckV4Applied(
                    binding, level, currentChunk, columns, marker, appliedEvidence);
            if (replay.outcome() == CurrentChunkWriteExecutor.V4Outcome.EXACT_RELOAD) {
                logExact("DTC_ROAD_V4_CHUNK_RELOADED_EXACT", binding, key, columns, replay, 1);
                return Outcome.EXACT_RELOAD;
            }
            LOGGER.error(
                    "DTC_ROAD_V4_CHUNK_RELOAD_MISMATCH chunk={},{} plan_root_sha256={} retrofit=false",
                    key.x(), key.z(), binding.plan().canonicalRootSha256());
            return Outcome.REJECTED_TRANSACTION;
        }
        // Without applied evidence the chunk must hold this plan's exact pending marker, as
        // stamped by onChunkLoad; otherwise the binding is rejected before any write.
        if (DeferredCurrentChunkPendingAttachment.readV4PendingExact(
                currentChunk, level, marker).isEmpty()) {
            return Outcome.REJECTED_BINDING;
        }

        CurrentChunkWriteExecutor.V4Result result =
                BoundNativeCurrentChunkWriteOrchestrator.executeV4(
                        binding,
                        level,
                        currentChunk,
                        columns,
                        marker,
                        witness);
        return switch (result.outcome()) {
            // The columns are recorded on the binding before logging. Example: five columns, three
            // of them LEFT_ASPHALT, CENTER_MARKING or RIGHT_ASPHALT, log carriageway=3 and
            // footpath=2.
            case APPLIED_RECHECK_UNCOMMITTED -> {
                binding.recordMaterialized(key, columns);
                // The switch has to cover every surface kind, so adding a kind to that enum forces
                // a choice here.
                long carriageway = columns.stream().filter(column -> switch (column.surfaceKind()) {
                    case LEFT_ASPHALT, CENTER_MARKING, RIGHT_ASPHALT -> true;
                    case LEFT_FOOTPATH, RIGHT_FOOTPATH -> false;
                }).count();
                LOGGER.info(
                        "DTC_ROAD_V4_CHUNK_WRITTEN chunk={},{} columns={} carriageway={} footpath={} writes_attempted={} plan_root_sha256={} orchestrator=BoundNativeCurrentChunkWriteOrchestrator writer=CurrentChunkWriteExecutor load_ingress_binding_rechecks=1 deferred_binding_rechecks=1 orchestrator_session_identity_checks=1 writer_live_capability_rechecks=1 writer_session_identity_checks=2 total_live_capability_rechecks=3 total_session_identity_checks=3 per_block_binding_checks=0 immutable_plan_scans=0 immutable_file_scans=0 cached_chunk_marker_lookups=4 regional_plan_hash_recomputations=0 transaction_hashes=1 city_plan_full_scans=0 structure_starts_inspected={} structure_pieces_inspected={}",
                        key.x(), key.z(), columns.size(), carriageway,
                        columns.size() - carriageway,
                        result.writesAttempted(),
                        binding.plan().canonicalRootSha256(),
                        result.inspectedStructureStarts(),
                        result.inspectedStructurePieces());
                yield Outcome.APPLIED;
            }
            // The write path is not expected to report EXACT_RELOAD, because reloads are settled
            // in the applied-evidence branch above; reaching this case throws.
            case EXACT_RELOAD -> throw new IllegalStateException(
                    "V4 reload outcome escaped the APPLIED marker lane");
            case REJECTED_FOREIGN_STRUCTURE -> {
                // Each foreign structure id is listed once even when several footprints share it,
                // and only this chunk is rejected.
                var structures = result.foreignFootprints().stream()
                        .map(footprint -> footprint.structureId())
                        .distinct().toList();
                LOGGER.warn(
                        "DTC_ROAD_V4_FOREIGN_CONFLICT chunk={},{} structures={} scope=actual_write_intersection resolution=chunk_rejected whole_city_rejected=false",
                        key.x(), key.z(), structures);
                yield Outcome.REJECTED_FOREIGN_STRUCTURE;
            }
            case REJECTED_NO_FIRST_GENERATION_WITNESS -> {
                LOGGER.error(
                        "DTC_ROAD_V4_CHUNK_REJECTED chunk={},{} reason=no_first_generation_witness retrofit=false",
                        key.x(), key.z());
                yield Outcome.REJECTED_NO_FIRST_GENERATION_WITNESS;
            }
            case REJECTED_TARGET_GEOMETRY -> {
                LOGGER.error(
                        "DTC_ROAD_V4_CHUNK_REJECTED chunk={},{} reason=target_geometry",
                        key.x(), key.z());
                yield Outcome.REJECTED_TARGET_GEOMETRY;
            }
            // Mapped without a log line, unlike the other rejections.
            case REJECTED_LIVE_BINDING -> Outcome.REJECTED_BINDING;
            case REJECTED_TRANSACTION -> {
                LOGGER.error(
                        "DTC_ROAD_V4_CHUNK_REJECTED chunk={},{} reason=transaction writes_attempted={} plan_root_sha256={}",
                        key.x(), key.z(), result.writesAttempted(),
                        binding.plan().canonicalRootSha256());
                yield Outcome.REJECTED_TRANSACTION;
            }
        };
    }

    /**
     * Used only for exact reloads, where it is called with one session identity check that fills
     * both the writer and total counters; the other counters are fixed text.
     */
    private static void logExact(
            String event,
            V4RoadRuntimePlanBinding.Binding binding,
            ChunkKey key,
            List<V4FirstConnectionPlan.RoadColumn> columns,
            CurrentChunkWriteExecutor.V4Result result,
            int sessionIdentityChecks) {
        LOGGER.info(
                "{} chunk={},{} columns={} plan_root_sha256={} writer=CurrentChunkWriteExecutor load_ingress_binding_rechecks=1 deferred_binding_rechecks=1 writer_session_identity_checks={} total_live_capability_rechecks=2 total_session_identity_checks={} per_block_binding_checks=0 immutable_plan_scans=0 immutable_file_scans=0 cached_chunk_marker_lookups=3 regional_plan_hash_recomputations=0 transaction_hashes=0 city_plan_full_scans=0 structure_starts_inspected={} structure_pieces_inspected={}",
                event, key.x(), key.z(), columns.size(),
                binding.plan().canonicalRootSha256(), sessionIdentityChecks,
                sessionIdentityChecks, result.inspectedStructureStarts(),
                result.inspectedStructurePieces());
    }
}
