/*
 * Decides, for each chunk load on a server level, whether a verified road plan has work for that
 * chunk and records or confirms the markers and journals that defer that work to a later full
 * pass. The handler checks the callback and the plan binding, reads and decodes the chunk's slice
 * from the plan archive, and checks it against the archive preflight. On first generation it
 * stamps a pending marker and issues tunnel portal groups, bridge bank groups or ordinary work. On
 * a reload it requires an exact applied-recheck or pending marker already on the chunk. Each stage
 * reports an Outcome, and accepted paths wake peer chunks that are already loaded.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;

public final class RoadRuntimeMaterializer {
    /**
     * Single shared instance; the private constructor allows no other.
     */
    public static final RoadRuntimeMaterializer INSTANCE = new RoadRuntimeMaterializer();

    /**
     * REJECTED_* values mark a failed check, while NO_CURRENT_PLAN and NO_ROAD_SLICE mean the
     * chunk simply has no road work.
     */
    public enum Outcome {
        NO_CURRENT_PLAN,
        NO_ROAD_SLICE,
        REJECTED_CALLBACK_OR_PLAN,
        REJECTED_SLICE,
        REJECTED_UNMARKED_FULL_CHUNK,
        REJECTED_PENDING_MARKER,
        APPLIED_RECHECK_NEEDS_RELOAD_PROOF,
        DEFERRED_TO_FULL
    }

    private RoadRuntimeMaterializer() {
    }

    /**
     * Failures from the archive read, slice decode, isNewChunk and bridge derivation are caught
     * here and turned into outcomes instead of propagating.
     */
    Outcome onChunkLoad(
        final ChunkEvent.Load event,
        final ServerLevel level,
        final LevelChunk chunk
    ) {
        // Identity checks: the event must carry exactly these level and chunk objects, the chunk's
        // m_62953_() must be this level, and m_7654_() must be non-null and answer true from
        // m_18695_().
        if (event == null
            || level == null
            || chunk == null
            || event.getLevel() != level
            || event.getChunk() != chunk
            || chunk.m_62953_() != level
            || level.m_7654_() == null
            || !level.m_7654_().m_18695_()) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        // The key is built from the chunk position fields f_45578_ and f_45579_, passed as x then
        // z.
        final ChunkKey chunkKey = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        final Optional<RoadRuntimePlanBinding.Binding> selected =
            RoadRuntimePlanBinding.INSTANCE.forChunk(level, chunkKey);
        if (selected.isEmpty()) {
            return Outcome.NO_CURRENT_PLAN;
        }
        final RoadRuntimePlanBinding.Binding binding = selected.orElseThrow();
        // A binding that is found but no longer current counts as a rejection, not as a missing
        // plan.
        if (!binding.requireCurrent(level)) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        final VerifiedRoadPlanBundle bundle = binding.bundle();
        final String selectedDimension = level.m_46472_().m_135782_().toString();
        // Seed, dimension string and world identity hash must all agree, so a plan bound for
        // another world or dimension is never applied here.
        if (bundle.manifest().worldSeed() != level.m_7328_()
            || !bundle.manifest().dimension().equals(selectedDimension)
            || !bundle.manifest().worldIdentityRootSha256().equals(
                binding.index().generation().world().worldIdentityRootSha256())) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        final byte[] sliceBytes;
        try {
            // A throw here is a bad slice, while a null result further down means the archive
            // holds nothing for this chunk.
            sliceBytes = bundle.chunkArchive().readExact(chunkKey);
        } catch (IOException | RuntimeException exception) {
            return Outcome.REJECTED_SLICE;
        }
        if (sliceBytes == null) {
            return Outcome.NO_ROAD_SLICE;
        }
        final PreparedChunkWorkPackage workPackage;
        try {
            // Decoding also receives the plan root hash, dimension and chunk key, so the bytes are
            // read only in this plan's and this chunk's context.
            workPackage = PreparedChunkWorkCodec.decode(
                sliceBytes,
                bundle.chunkArchive().planRootSha256(),
                selectedDimension,
                chunkKey
            );
        } catch (IOException | RuntimeException exception) {
            return Outcome.REJECTED_SLICE;
        }
        // Both the whole-bundle preflight and the slice-level check must pass before any marker is
        // written.
        if (!bundle.archivePreflight().matches(
                bundle.manifest(),
                bundle.chunkArchive(),
                bundle.materialPalette()
            )
            || !bundle.archivePreflight().matchesSlice(workPackage.slice())) {
            return Outcome.REJECTED_SLICE;
        }
        // This one marker binds the chunk to dimension, coordinates, world identity, index root,
        // plan root and slice root; it is used both to stamp on first generation and to match
        // exactly on reload.
        final DeferredCurrentChunkMarkerCodec.Marker marker =
            new DeferredCurrentChunkMarkerCodec.Marker(
                selectedDimension,
                chunkKey.x(),
                chunkKey.z(),
                bundle.manifest().worldIdentityRootSha256(),
                binding.index().canonicalRootSha256(),
                bundle.chunkArchive().planRootSha256(),
                workPackage.slice().rootSha256()
            );
        final boolean freshGeneration;
        try {
            // isNewChunk selects between the first-generation branch and the reload branch.
            freshGeneration = event.isNewChunk();
        } catch (RuntimeException exception) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        if (freshGeneration) {
            final DeferredCurrentChunkPendingAttachment.Outcome attachment =
                DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(
                    event,
                    bundle.archivePreflight(),
                    workPackage.slice(),
                    marker
                );
            // ALREADY_PENDING_EXACT is accepted as well, so a repeated first-generation callback
            // with an identical marker carries on.
            if (attachment != DeferredCurrentChunkPendingAttachment.Outcome.STAMPED_PENDING
                && attachment != DeferredCurrentChunkPendingAttachment.Outcome.ALREADY_PENDING_EXACT) {
                return Outcome.REJECTED_PENDING_MARKER;
            }
            // For each tunnel group the binding is rechecked before and after verification, and
            // the native evidence bundle must be present; the first failure ends the method with
            // REJECTED_PENDING_MARKER.
            for (final PreparedTunnelPortalConstructionGroup group
                : workPackage.slice().tunnelConstructionGroups()) {
                final ReopenedNativeEvidenceBundle nativeBundle =
                    binding.nativeBundle().orElse(null);
                if (!binding.requireCurrent(level)
                    || nativeBundle == null
                    || !TunnelPortalGroupPlanVerifier.verify(
                        bundle,
                        nativeBundle.completeDemand(),
                        workPackage,
                        group,
                        nativeBundle.physicalPlan()
                    )
                    || !binding.requireCurrent(level)
                    || !TunnelPortalGroupIssuanceStore.issueAtFirstGeneration(
                        event,
                        level,
                        chunk,
                        marker,
                        workPackage.slice(),
                        group
                    )) {
                    return Outcome.REJECTED_PENDING_MARKER;
                }
            }
            final List<BridgeBankStagePlan.Group> bridgeGroups;
            try {
                // A derivation failure here counts as a marker rejection, while the same failure
                // after the branches is reported as REJECTED_SLICE.
                bridgeGroups = BridgeBankStagePlan.derive(binding, level, workPackage);
            } catch (IOException | RuntimeException exception) {
                return Outcome.REJECTED_PENDING_MARKER;
            }
            for (final BridgeBankStagePlan.Group group : bridgeGroups) {
                if (!binding.requireCurrent(level)
                    || !BridgeBankStageJournal.issueAtFirstGeneration(
                        event, level, chunk, marker, workPackage, group)) {
                    return Outcome.REJECTED_PENDING_MARKER;
                }
            }
            // Ordinary work is journaled only when the slice has neither tunnel nor bridge groups:
            // a freshly stamped marker issues a new entry, and an already pending one reopens the
            // exact existing entry.
            if (workPackage.slice().tunnelConstructionGroups().isEmpty()
                && bridgeGroups.isEmpty()) {
                final boolean ordinaryIssued = attachment
                    == DeferredCurrentChunkPendingAttachment.Outcome.STAMPED_PENDING
                    ? OrdinaryFirstGenerationIssuanceJournal.issueAtFirstGeneration(
                        event,
                        level,
                        chunk,
                        binding,
                        workPackage,
                        marker
                    )
                    : OrdinaryFirstGenerationIssuanceJournal.reopenExact(
                        level, chunk, binding, workPackage, marker
                    );
                if (!ordinaryIssued) {
                    return Outcome.REJECTED_PENDING_MARKER;
                }
            }
        } else {
            // On reload, an exact applied-recheck marker ends early after waking only city-side
            // peers, skipping the group and bridge wakes below.
            if (DeferredCurrentChunkPendingAttachment.readAppliedRecheckExact(
                chunk,
                level,
                bundle.archivePreflight(),
                workPackage.slice(),
                marker
            ).isPresent()) {
                RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedCitySidePeers(
                    binding, level, chunk
                );
                return Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
            }
            // A reloaded chunk with neither marker is a full chunk that was never stamped, so it
            // is rejected.
            if (DeferredCurrentChunkPendingAttachment.readPendingExact(
                chunk,
                level,
                bundle.archivePreflight(),
                workPackage.slice(),
                marker
            ).isEmpty()) {
                return Outcome.REJECTED_UNMARKED_FULL_CHUNK;
            }
        }
        // Reached by first generation and by a reload that still holds a pending marker.
        RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedCitySidePeers(
            binding, level, chunk
        );
        RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedGroupMembers(
            binding, level, chunk, workPackage.slice().tunnelConstructionGroups()
        );
        try {
            // Groups are derived again because the reload branch never derived them.
            final List<BridgeBankStagePlan.Group> bridgeGroups =
                BridgeBankStagePlan.derive(binding, level, workPackage);
            RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedBridgeBankMembers(
                binding, level, chunk, bridgeGroups
            );
        } catch (IOException | RuntimeException exception) {
            return Outcome.REJECTED_SLICE;
        }
        return Outcome.DEFERRED_TO_FULL;
    }

}
