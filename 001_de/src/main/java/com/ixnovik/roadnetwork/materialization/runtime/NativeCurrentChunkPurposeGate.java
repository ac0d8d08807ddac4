/*
 * Checks, before any write, that one chunk's natively observed demand agrees with what the slice
 * will write. verifyCells is the shared core: it binds the demand slice, demand and evidence
 * together and requires one observation per demanded cell. It then requires a state demand for
 * every written or staged cell and a clearance demand for every cleared cell. Each unwritten cell
 * must already meet its bridge purposes. The staged entry points add checks that bank claims are
 * slice writes, that the pending marker is present and that every write resolves to one target.
 * Every entry point turns a runtime exception into INVALID_INPUT.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Decides, from the natively observed demand of one chunk, whether every demand purpose is met
 * before anything is written: a cell may be written only when it was demanded for its state, and a
 * cell demanded for a bridge's needs but left unwritten must already serve them (clearance free,
 * under-deck harmless, pier ground solid). The staged variants also bind the tunnel or bridge-bank
 * groups, the pending marker and the final targets of the slice.
 */
final class NativeCurrentChunkPurposeGate {

    /**
     * NONE means every check passed; the other values name the first check that failed, in the
     * order the methods test them.
     */
    enum Failure {
        NONE,
        INVALID_INPUT,
        UNBOUND_DEMAND_SLICE,
        INACTIVE_NATIVE_SCOPE,
        INCOMPLETE_OBSERVATION,
        WRITE_NOT_STATE_DEMANDED,
        CLEARANCE_OBSTRUCTED,
        UNDERDECK_OBSTRUCTED,
        PIER_COLUMN_UNSUPPORTED,
        STAGED_CELL_NOT_DEMANDED,
        STAGED_CLAIM_OUTSIDE_SLICE,
        MISSING_PENDING_MARKER,
        UNRESOLVED_FINAL_TARGET
    }

    private NativeCurrentChunkPurposeGate() {
    }

    /** Ordinary slices: the slice writes and the cleared clearance cells are the written cells. */
    static Failure verify(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage step,
            BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice, ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence, Set<BlockPos> clearedCells) {
        // Ordinary slices stage no cells, so only the slice writes and the cleared cells count as
        // written.
        try {
            return verifyCells(binding, step, demandSlice, demand, evidence, clearedCells, Set.of());
        } catch (RuntimeException e) {
            return Failure.INVALID_INPUT;
        }
    }

    /**
     * Tunnel slices: the group cells are written stage by stage, so each must be demanded for its
     * state; the exact pending marker must be present and every final target must resolve.
     */
    static Failure verifyStaged(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage step,
            BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice, ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence, ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, AuthorizedChunkWork work,
            NativeEvidenceExactRuntimeStateResolver resolver, List<BridgeBankStagePlan.Group> bridgeBankGroups,
            Set<BlockPos> clearedCells) {
        try {
            // A tunnel slice with no tunnel construction groups is refused as invalid input before
            // anything else is checked.
            if (step.slice().tunnelConstructionGroups().isEmpty()) return Failure.INVALID_INPUT;
            // Every local cell of every group counts as written, and verifyCells requires each one
            // to be demanded for its state.
            Set<BlockPos> staged = new HashSet<>();
            for (PreparedTunnelPortalConstructionGroup group : step.slice().tunnelConstructionGroups()) {
                for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                    staged.add(new BlockPos(cell.x(), cell.y(), cell.z()));
                }
            }
            Failure failure = verifyCells(binding, step, demandSlice, demand, evidence, clearedCells, staged);
            if (failure != Failure.NONE) return failure;
            // verifyClaims treats a null group list as invalid input, so tunnel slices must also
            // pass a bank group list, which may be empty.
            failure = verifyClaims(step, bridgeBankGroups);
            if (failure != Failure.NONE) return failure;
            return verifyStageBinding(binding, step, level, chunk, marker, work, resolver);
        } catch (RuntimeException e) {
            return Failure.INVALID_INPUT;
        }
    }

    /** Bridge-bank slices: every bank claim must be a slice write; marker and targets as staged. */
    static Failure verifyBridgeBankStaged(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage step,
            BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice, ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence, ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, AuthorizedChunkWork work,
            NativeEvidenceExactRuntimeStateResolver resolver, List<BridgeBankStagePlan.Group> bridgeBankGroups,
            Set<BlockPos> clearedCells) {
        try {
            // A bridge-bank slice needs at least one bank group. Unlike the tunnel path it stages
            // no extra cells, because its claims must already be slice writes.
            if (bridgeBankGroups == null || bridgeBankGroups.isEmpty()) return Failure.INVALID_INPUT;
            Failure failure = verifyCells(binding, step, demandSlice, demand, evidence, clearedCells, Set.of());
            if (failure != Failure.NONE) return failure;
            failure = verifyClaims(step, bridgeBankGroups);
            if (failure != Failure.NONE) return failure;
            return verifyStageBinding(binding, step, level, chunk, marker, work, resolver);
        } catch (RuntimeException e) {
            return Failure.INVALID_INPUT;
        }
    }

    private static Failure verifyCells(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage step,
            BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice, ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence, Set<BlockPos> clearedCells, Set<BlockPos> stagedCells) {
        // The checks run in a fixed order, and each returns the first failure it finds without
        // looking further.
        if (binding == null || step == null || demandSlice == null || demand == null || evidence == null
                || clearedCells == null) {
            return Failure.INVALID_INPUT;
        }
        // The demand slice must carry this very demand instance, compared by identity, and the
        // demand's chunk and dimension must equal the slice's.
        if (!demandSlice.issuedFor(binding, step) || demandSlice.demand() != demand
                || !demand.chunk().equals(step.slice().chunk())
                || !demand.dimension().equals(step.slice().dimension())) {
            return Failure.UNBOUND_DEMAND_SLICE;
        }
        // The evidence must be issued for the demand, active, natively authenticated and
        // revalidated at use, and it must cover the same chunk and dimension.
        if (!evidence.issuedFor(demand) || !evidence.active() || !evidence.nativeSourceAuthenticated()
                || !evidence.useTimeRevalidated() || !evidence.chunk().equals(demand.chunk())
                || !evidence.dimension().equals(demand.dimension())) {
            return Failure.INACTIVE_NATIVE_SCOPE;
        }
        Map<BlockPos, PhysicalEvidenceObservation> observations = new HashMap<>();
        for (PhysicalEvidenceObservation observation : evidence.observations()) {
            // Two observations at one position count as incomplete evidence rather than one
            // replacing the other.
            if (observations.put(new BlockPos(observation.x(), observation.y(), observation.z()), observation) != null) {
                return Failure.INCOMPLETE_OBSERVATION;
            }
        }
        // A later demand cell at the same position replaces an earlier one's purposes.
        Map<BlockPos, List<PhysicalEvidencePurpose>> purposes = new HashMap<>();
        for (CompleteNativeEvidenceDemand.Cell cell : demand.cells()) {
            purposes.put(new BlockPos(cell.x(), cell.y(), cell.z()), cell.purposes());
        }
        // The observed and demanded positions must match exactly: a demanded cell never observed,
        // or an observation outside the demand, both fail.
        if (!observations.keySet().equals(purposes.keySet())) return Failure.INCOMPLETE_OBSERVATION;

        // The cleared cells count as written from the start, so the purpose loop below never asks
        // them to meet a purpose.
        Set<BlockPos> written = new HashSet<>(clearedCells);
        for (PreparedBlockWrite write : step.slice().writes()) {
            BlockPos position = new BlockPos(write.x(), write.y(), write.z());
            List<PhysicalEvidencePurpose> demanded = purposes.get(position);
            // Each slice write must fall on a demanded cell whose purposes include WRITE_STATE,
            // whatever else the cell is demanded for.
            if (demanded == null || !demanded.contains(PhysicalEvidencePurpose.WRITE_STATE)) {
                return Failure.WRITE_NOT_STATE_DEMANDED;
            }
            written.add(position);
        }
        for (BlockPos position : stagedCells) {
            List<PhysicalEvidencePurpose> demanded = purposes.get(position);
            if (demanded == null || !demanded.contains(PhysicalEvidencePurpose.WRITE_STATE)) {
                return Failure.STAGED_CELL_NOT_DEMANDED;
            }
            written.add(position);
        }
        // A cleared cell is written to air, so only a clearance demand may cover it.
        for (BlockPos position : clearedCells) {
            List<PhysicalEvidencePurpose> demanded = purposes.get(position);
            if (demanded == null || !demanded.contains(PhysicalEvidencePurpose.BRIDGE_CLEARANCE)) {
                return Failure.CLEARANCE_OBSTRUCTED;
            }
        }
        // Only cells left unwritten are checked, and for each one the first unmet purpose, in the
        // order clearance, under-deck, pier column, decides the failure.
        for (Map.Entry<BlockPos, List<PhysicalEvidencePurpose>> entry : purposes.entrySet()) {
            if (written.contains(entry.getKey())) continue;
            PhysicalEvidenceObservation observation = observations.get(entry.getKey());
            List<PhysicalEvidencePurpose> demanded = entry.getValue();
            if (demanded.contains(PhysicalEvidencePurpose.BRIDGE_CLEARANCE) && !freeClearance(observation)) {
                return Failure.CLEARANCE_OBSTRUCTED;
            }
            if (demanded.contains(PhysicalEvidencePurpose.BRIDGE_UNDERDECK) && !harmlessUnderdeck(observation)) {
                return Failure.UNDERDECK_OBSTRUCTED;
            }
            if (demanded.contains(PhysicalEvidencePurpose.PIER_COLUMN) && !solidPierGround(observation)) {
                return Failure.PIER_COLUMN_UNSUPPORTED;
            }
        }
        return Failure.NONE;
    }

    private static Failure verifyClaims(PreparedChunkWorkPackage step, List<BridgeBankStagePlan.Group> groups) {
        // Claim writes are looked up by equality in a set of the slice writes, so a claim must
        // carry a write equal to one in the slice.
        if (groups == null) return Failure.INVALID_INPUT;
        Set<PreparedBlockWrite> writes = new HashSet<>(step.slice().writes());
        for (BridgeBankStagePlan.Group group : groups) {
            for (var claim : group.localClaims()) {
                if (!writes.contains(claim.write())) return Failure.STAGED_CLAIM_OUTSIDE_SLICE;
            }
        }
        return Failure.NONE;
    }

    /** The exact pending marker is in place and every slice write resolves to one exact target. */
    private static Failure verifyStageBinding(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage step,
            ServerLevel level, LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
            AuthorizedChunkWork work, NativeEvidenceExactRuntimeStateResolver resolver) {
        if (level == null || chunk == null || marker == null || work == null || resolver == null) {
            return Failure.INVALID_INPUT;
        }
        // The pending marker is read from the chunk for this slice and the bundle's archive
        // preflight; an empty read means it is missing.
        if (DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level,
                binding.bundle().archivePreflight(), step.slice(), marker).isEmpty()) {
            return Failure.MISSING_PENDING_MARKER;
        }
        // Resolved writes must line up one to one and in order with the slice writes, and each
        // material must resolve to exactly one replacement.
        if (work.writes().size() != step.slice().writes().size()) return Failure.UNRESOLVED_FINAL_TARGET;
        for (int index = 0; index < work.writes().size(); index++) {
            AuthorizedChunkWork.ResolvedWrite resolved = work.writes().get(index);
            if (!resolved.write().equals(step.slice().writes().get(index))
                    || resolver.replacement(resolved.material()).size() != 1) {
                return Failure.UNRESOLVED_FINAL_TARGET;
            }
        }
        return Failure.NONE;
    }

    /** Clearance left unwritten must be open: air, or dry vegetation without collision. */
    private static boolean freeClearance(PhysicalEvidenceObservation observation) {
        PhysicalEvidenceCellFacts facts = observation.facts();
        // Plain air with no collision, fluid or block entity is free at once; anything else must
        // be accepted by one of the resolver's two checks.
        if (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && facts.blockEntity() == PhysicalEvidenceCellFacts.Presence.ABSENT) {
            return true;
        }
        return NativeEvidenceExactRuntimeStateResolver.replaceableDryVegetation(observation).isPresent()
                || NativeEvidenceExactRuntimeStateResolver.harmlessDryNoncollidingVanillaUnderBridge(observation);
    }

    /** Under-deck space left unwritten may hold air, open water or harmless plants. */
    private static boolean harmlessUnderdeck(PhysicalEvidenceObservation observation) {
        PhysicalEvidenceCellFacts facts = observation.facts();
        // Because && binds tighter than ||, water counts as harmless only when its canonical id is
        // "minecraft:water"; every other case also needs air substrate, no collision and no block
        // entity.
        if (facts.blockEntity() == PhysicalEvidenceCellFacts.Presence.ABSENT
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                && facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                && (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                        || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER
                        && AuthorizedCurrentChunkPatchAdapter.canonicalId(
                                observation.exactState().blockState()).equals("minecraft:water"))) {
            return true;
        }
        // Any other cell passes only as harmless aquatic flora or harmless dry non-colliding
        // vanilla blocks.
        return NativeEvidenceExactRuntimeStateResolver.harmlessAquaticFloraUnderBridge(observation)
                || NativeEvidenceExactRuntimeStateResolver.harmlessDryNoncollidingVanillaUnderBridge(observation);
    }

    /** Pier ground left unwritten must be a dry, full, solid or bearing cube without block entity. */
    private static boolean solidPierGround(PhysicalEvidenceObservation observation) {
        PhysicalEvidenceCellFacts facts = observation.facts();
        // For example, a solid or bearing full cube with any fluid or a block entity fails, and so
        // does a non-full-cube solid cell.
        return (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID
                        || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING)
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && facts.blockEntity() == PhysicalEvidenceCellFacts.Presence.ABSENT;
    }
}
