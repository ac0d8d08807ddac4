/*
 * Decides whether the live world lets one tunnel station construction group move on to sealing or
 * excavation, and answers with an Outcome instead of throwing. Each gate first checks that the
 * runtime binding is current. For each chunk it needs, it then loads the chunk, reopens that
 * chunk's prepared work package from the chunk archive, picks out the group's own copy by its root
 * hash, rebuilds the deferred-chunk marker and confirms the issuance record. Next it reads the
 * stage journal back phase by phase, and the first chunk or phase that is not complete decides the
 * answer. Groups flagged stationPartitionV9 go to the forefield gates and the others go through
 * the stationPartitionV8 checks. Any IOException or RuntimeException becomes UNSAFE.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Holder for static gate methods only; the private constructor means no instance is ever made.
 */
final class TunnelStationLiveBarrier {
    /**
     * READY lets the step go ahead, DEFERRED_MISSING_CHUNK means a needed chunk returned null from
     * m_7131_, WAITING_STAGE means a journal phase is untouched or partial, and UNSAFE covers
     * every other rejection, including caught exceptions.
     */
    enum Outcome { READY, DEFERRED_MISSING_CHUNK, WAITING_STAGE, UNSAFE }
    /**
     * Result of reading one phase for one chunk; COMPLETE also covers phases that have no cells or
     * no seal bore to check.
     */
    private enum StageReadback { COMPLETE, WAITING, CONFLICT }
    private TunnelStationLiveBarrier() {}

    /**
     * Bundles the reopened work package, loaded chunk, marker and group copy for one chunk, so
     * that every phase readback for that chunk uses the same objects.
     */
    private record Member(PreparedChunkWorkPackage work, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedTunnelPortalConstructionGroup local) {}

    /** V8 seal gate: every member chunk must have finished underbuild and shell. */
    static Outcome beforeSeal(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            PreparedTunnelPortalConstructionGroup group) {
        // The V9 test comes before the null checks; a null group fails this test and then hits the
        // UNSAFE branch below.
        if (group != null && group.stationPartitionV9()) return beforeForefieldSeal(binding, level, group);
        // requireCurrent is checked here and again before READY is returned, so a binding that
        // stops being current while the loop runs still gives UNSAFE.
        if (binding == null || level == null || group == null || !group.stationPartitionV8()
                || !binding.requireCurrent(level) || level.m_7654_() == null
                || !level.m_7654_().m_18695_())
            return Outcome.UNSAFE;
        try {
            ReopenedNativeEvidenceBundle reopened = binding.nativeBundle().orElse(null);
            // The archive preflight must match the manifest, chunk archive and material palette
            // before any chunk entry is trusted.
            if (reopened == null || !binding.bundle().archivePreflight().matches(binding.bundle().manifest(),
                    binding.bundle().chunkArchive(), binding.bundle().materialPalette()))
                return Outcome.UNSAFE;
            // Chunks are checked in memberChunks order and the first one that is not fully done
            // decides the result, so a waiting first chunk returns WAITING_STAGE even if a later
            // chunk is missing.
            for (ChunkKey key : group.memberChunks()) {
                LevelChunk chunk = level.m_7726_().m_7131_(key.x(), key.z());
                // An unloaded chunk defers the gate instead of failing it.
                if (chunk == null) return Outcome.DEFERRED_MISSING_CHUNK;
                PreparedChunkWorkPackage work = reopen(binding, key);
                if (work == null) return Outcome.UNSAFE;
                DeferredCurrentChunkMarkerCodec.Marker marker = marker(binding, work);
                PreparedTunnelPortalConstructionGroup local = local(work, group.groupRootSha256());
                // Four checks must all pass: exactly one group copy in the slice matches the root,
                // the chunk is live-current, the issuance record reopens exactly, and the plan
                // verifier accepts the copy against the complete demand.
                if (local == null || !CurrentChunkWriteExecutor.liveCurrent(binding, level, chunk)
                        || !TunnelPortalGroupIssuanceStore.reopenExact(level, chunk, marker, work.slice(), local)
                        || !TunnelPortalGroupPlanVerifier.verify(binding.bundle(), reopened.completeDemand(),
                        work, local, reopened.physicalPlan())) {
                    return Outcome.UNSAFE;
                }
                Member member = new Member(work, chunk, marker, local);
                // Both phases are read before either is acted on, so a conflict outranks waiting;
                // for example, UNDERBUILD PARTIAL with SHELL CONFLICT gives UNSAFE, not
                // WAITING_STAGE.
                StageReadback underbuild = complete(level, member, TunnelPortalStageJournal.Phase.UNDERBUILD);
                StageReadback shell = complete(level, member, TunnelPortalStageJournal.Phase.SHELL);
                if (underbuild == StageReadback.CONFLICT || shell == StageReadback.CONFLICT) return Outcome.UNSAFE;
                if (underbuild != StageReadback.COMPLETE || shell != StageReadback.COMPLETE) {
                    return Outcome.WAITING_STAGE;
                }
            }
            return binding.requireCurrent(level) ? Outcome.READY : Outcome.UNSAFE;
        } catch (IOException | RuntimeException exception) { return Outcome.UNSAFE; }
    }

    /** Returns the group with its previous and next station groups; empty if a named neighbour cannot be reopened. */
    static List<PreparedTunnelPortalConstructionGroup> adjacentPlanGroups(RoadRuntimePlanBinding.Binding binding,
            PreparedTunnelPortalConstructionGroup group) {
        // Only V8-partition groups get neighbours; an empty list stands for both a rejected group
        // and an unreadable neighbour.
        if (binding == null || group == null || !group.stationPartitionV8()) return List.of();
        try {
            // The list can hold at most three entries: the group first, then the previous and next
            // neighbours when they exist.
            ArrayList<PreparedTunnelPortalConstructionGroup> result = new ArrayList<>(3); result.add(group);
            // Each neighbour is found in the archive entry for its centre chunk by matching its
            // group root hash.
            PreparedTunnelPortalConstructionGroup prev = neighbor(binding, group,
                    group.previousStationGroupRootSha256(), group.previousStationCenterChunk());
            PreparedTunnelPortalConstructionGroup next = neighbor(binding, group,
                    group.nextStationGroupRootSha256(), group.nextStationCenterChunk());
            // An empty root means there is no neighbour on that side, but a named root that cannot
            // be reopened (or has no centre chunk) voids the whole answer.
            if ((!group.previousStationGroupRootSha256().isEmpty() && prev == null)
                    || (!group.nextStationGroupRootSha256().isEmpty() && next == null)) return List.of();
            // For example, a first station with an empty previous root and a readable next
            // neighbour gives [group, next].
            if (prev != null) result.add(prev); if (next != null) result.add(next);
            return List.copyOf(result);
        } catch (IOException | RuntimeException exception) { return List.of(); }
    }

    /** V8 excavation gate: the group and its neighbours must have finished every stage and stay dry. */
    static Outcome beforeExcavate(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            PreparedTunnelPortalConstructionGroup group) {
        if (group != null && group.stationPartitionV9()) return beforeForefieldExcavate(binding, level, group);
        if (binding == null || level == null || group == null || !group.stationPartitionV8()
                || !binding.requireCurrent(level) || level.m_7654_() == null
                || !level.m_7654_().m_18695_())
            return Outcome.UNSAFE;
        // This lookup sits outside the try, so the demand is read once and shared by every group
        // checked below.
        ReopenedNativeEvidenceBundle reopened = binding.nativeBundle().orElse(null);
        if (reopened == null) return Outcome.UNSAFE;
        DecodedCompleteNativeEvidenceDemand demand = reopened.completeDemand();
        try {
            if (!binding.bundle().archivePreflight().matches(binding.bundle().manifest(),
                    binding.bundle().chunkArchive(), binding.bundle().materialPalette()))
                return Outcome.UNSAFE;
            // Neighbours are gathered the same way as in adjacentPlanGroups, except that a named
            // neighbour that cannot be reopened gives UNSAFE.
            ArrayList<PreparedTunnelPortalConstructionGroup> groups = new ArrayList<>(3); groups.add(group);
            PreparedTunnelPortalConstructionGroup prev = neighbor(binding, group,
                    group.previousStationGroupRootSha256(), group.previousStationCenterChunk());
            PreparedTunnelPortalConstructionGroup next = neighbor(binding, group,
                    group.nextStationGroupRootSha256(), group.nextStationCenterChunk());
            if ((!group.previousStationGroupRootSha256().isEmpty() && prev == null)
                    || (!group.nextStationGroupRootSha256().isEmpty() && next == null)) return Outcome.UNSAFE;
            if (prev != null) groups.add(prev); if (next != null) groups.add(next);
            for (PreparedTunnelPortalConstructionGroup member : groups) {
                Map<ChunkKey, Member> members = new HashMap<>();
                // For a V9-flagged group in the set, only its portal shell chunks are checked; the
                // other groups check all their member chunks.
                Collection<ChunkKey> complete = member.stationPartitionV9()
                        ? portalShellChunks(reopened.physicalPlan(), member) : member.memberChunks();
                // A forefield mismatch (null), an empty set, or a shell chunk outside the group's
                // members rejects the gate.
                if (complete == null || complete.isEmpty() || !member.memberChunks().containsAll(complete)) {
                    return Outcome.UNSAFE;
                }
                // Every chunk of this group is loaded and confirmed before any stage is read, so a
                // later missing chunk defers before any journal is consulted.
                for (ChunkKey key : complete) {
                    LevelChunk chunk = level.m_7726_().m_7131_(key.x(), key.z());
                    if (chunk == null) return Outcome.DEFERRED_MISSING_CHUNK;
                    PreparedChunkWorkPackage work = reopen(binding, key);
                    if (work == null) return Outcome.UNSAFE;
                    DeferredCurrentChunkMarkerCodec.Marker marker = marker(binding, work);
                    PreparedTunnelPortalConstructionGroup local = local(work, member.groupRootSha256());
                    if (local == null || !CurrentChunkWriteExecutor.liveCurrent(binding, level, chunk)
                            || !TunnelPortalGroupIssuanceStore.reopenExact(level, chunk, marker, work.slice(), local)) {
                        return Outcome.UNSAFE;
                    }
                    members.put(key, new Member(work, chunk, marker, local));
                }
                // The plan verifier runs once per group, on its localChunk entry; if that chunk
                // was not among the checked keys, the lookup is null and the gate is UNSAFE.
                Member local = members.get(member.localChunk());
                if (local == null || !TunnelPortalGroupPlanVerifier.verify(binding.bundle(), demand,
                        local.work(), local.local(), reopened.physicalPlan())) return Outcome.UNSAFE;
                // Each chunk must have UNDERBUILD, SHELL and SET_SEAL complete, with any conflict
                // taking priority over waiting, before its natural closure is tested for dryness.
                for (Member chunk : members.values()) {
                    StageReadback underbuild = complete(level, chunk,
                            TunnelPortalStageJournal.Phase.UNDERBUILD);
                    StageReadback shell = complete(level, chunk, TunnelPortalStageJournal.Phase.SHELL);
                    StageReadback seal = complete(level, chunk,
                            TunnelPortalStageJournal.Phase.SET_SEAL);
                    if (underbuild == StageReadback.CONFLICT || shell == StageReadback.CONFLICT
                            || seal == StageReadback.CONFLICT) return Outcome.UNSAFE;
                    if (underbuild != StageReadback.COMPLETE || shell != StageReadback.COMPLETE
                            || seal != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                    // Dryness is checked only once all three phases are complete, and a wet or
                    // changed closure is UNSAFE rather than waiting.
                    if (!dryNaturalClosure(level, chunk)) return Outcome.UNSAFE;
                }
            }
            return binding.requireCurrent(level) ? Outcome.READY : Outcome.UNSAFE;
        } catch (IOException | RuntimeException rejected) { return Outcome.UNSAFE; }
    }
    /** Shell chunks of the group's portal forefield, or null if the plan's forefield does not match the group. */
    private static java.util.Set<ChunkKey> portalShellChunks(DecodedPhysicalStructurePlanIndex plan,
            PreparedTunnelPortalConstructionGroup group) {
        // The forefield is looked up by dimension, manifest root and station, and it must carry
        // the same root hash that the group records.
        var forefield = plan.portalForefield(group.dimension(), group.manifestRootSha256(),
                group.station()).orElse(null);
        if (forefield == null || !forefield.rootSha256().equals(group.portalForefieldRootSha256()))
            return null;
        return portalShellChunks(forefield);
    }

    /** Chunks covering the portal's lateral line, seven blocks to either side. */
    static java.util.Set<ChunkKey> portalShellChunks(TunnelPortalForefield forefield) {
        // The lateral direction is the outward vector turned a quarter turn, (x, z) to (-z, x).
        var chunks = new java.util.HashSet<ChunkKey>();
        int lateralX = -forefield.outwardZ(), lateralZ = forefield.outwardX();
        // Fifteen positions from -7 to 7 along that line are mapped to chunks, and positions in
        // the same chunk collapse to one key; for example, outward (1, 0) with the portal at x=20,
        // z=5 walks x=20 and z from -2 to 12.
        for (int lateral = -7; lateral <= 7; lateral++) {
            chunks.add(ChunkKey.containing(forefield.portal().x() + lateralX * lateral,
                    forefield.portal().z() + lateralZ * lateral));
        }
        return java.util.Set.copyOf(chunks);
    }

    /** V9 seal gate: every portal shell chunk must have finished underbuild and shell. */
    private static Outcome beforeForefieldSeal(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, PreparedTunnelPortalConstructionGroup group) {
        // The shared preconditions are a non-null V9 group and a current binding whose level
        // passes the m_7654_ and m_18695_ checks.
        if (!currentForefield(binding, level, group)) return Outcome.UNSAFE;
        try {
            ReopenedNativeEvidenceBundle reopened = binding.nativeBundle().orElse(null);
            if (reopened == null) return Outcome.UNSAFE;
            // The forefield must match the group before any chunk is examined.
            TunnelPortalForefield forefield = reopened.physicalPlan().portalForefield(
                    group.dimension(), group.manifestRootSha256(), group.station()).orElse(null);
            if (forefield == null || !forefield.rootSha256().equals(group.portalForefieldRootSha256())) {
                return Outcome.UNSAFE;
            }
            // The local chunk's load state is tested first because loadedMember returns null for
            // an unloaded chunk, which would otherwise give UNSAFE instead of a deferral.
            if (level.m_7726_().m_7131_(group.localChunk().x(), group.localChunk().z()) == null) {
                return Outcome.DEFERRED_MISSING_CHUNK;
            }
            // Besides reopening the chunk, loadedMember requires the copy to have the same
            // partition flag and the same member chunk set as the group.
            Member addressed = loadedMember(binding, level, group, group.localChunk());
            if (addressed == null || !TunnelPortalGroupPlanVerifier.verify(binding.bundle(),
                    reopened.completeDemand(), addressed.work(), addressed.local(), reopened.physicalPlan())) {
                return Outcome.UNSAFE;
            }
            java.util.Set<ChunkKey> members = portalShellChunks(reopened.physicalPlan(), group);
            // Every shell chunk must belong to the group, otherwise the gate is UNSAFE.
            if (members == null || !group.memberChunks().containsAll(members)) return Outcome.UNSAFE;
            for (ChunkKey key : members) {
                if (level.m_7726_().m_7131_(key.x(), key.z()) == null) return Outcome.DEFERRED_MISSING_CHUNK;
                // The already verified local member is reused when the shell chunk is its own
                // slice chunk, instead of being reopened.
                Member member = key.equals(addressed.work().slice().chunk()) ? addressed
                        : loadedMember(binding, level, group, key);
                if (member == null) return Outcome.UNSAFE;
                // UNDERBUILD is read first, and a waiting UNDERBUILD returns before SHELL is read,
                // unlike the V8 gate, which reads both phases first.
                for (TunnelPortalStageJournal.Phase phase : List.of(
                        TunnelPortalStageJournal.Phase.UNDERBUILD, TunnelPortalStageJournal.Phase.SHELL)) {
                    StageReadback readback = complete(level, member, phase);
                    if (readback == StageReadback.CONFLICT) return Outcome.UNSAFE;
                    if (readback != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                }
            }
            return binding.requireCurrent(level) ? Outcome.READY : Outcome.UNSAFE;
        } catch (IOException | RuntimeException exception) { return Outcome.UNSAFE; }
    }

    /** V9 excavation gate: stages, seal and neighbouring partition must be complete and the closure dry. */
    private static Outcome beforeForefieldExcavate(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, PreparedTunnelPortalConstructionGroup group) {
        if (!currentForefield(binding, level, group)) return Outcome.UNSAFE;
        try {
            ReopenedNativeEvidenceBundle reopened = binding.nativeBundle().orElse(null);
            if (reopened == null) return Outcome.UNSAFE;
            if (level.m_7726_().m_7131_(group.localChunk().x(), group.localChunk().z()) == null) {
                return Outcome.DEFERRED_MISSING_CHUNK;
            }
            Member member = loadedMember(binding, level, group, group.localChunk());
            if (member == null || !TunnelPortalGroupPlanVerifier.verify(binding.bundle(),
                    reopened.completeDemand(), member.work(), member.local(), reopened.physicalPlan())) {
                return Outcome.UNSAFE;
            }
            // The local chunk's UNDERBUILD and SHELL must be complete before any seal or neighbour
            // condition is looked at.
            for (TunnelPortalStageJournal.Phase phase : List.of(
                    TunnelPortalStageJournal.Phase.UNDERBUILD, TunnelPortalStageJournal.Phase.SHELL)) {
                StageReadback readback = complete(level, member, phase);
                if (readback == StageReadback.CONFLICT) return Outcome.UNSAFE;
                if (readback != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
            }
            // When this chunk's slice has no temporary seal bore, the shell, seal and neighbour
            // checks are skipped and only the dryness checks below apply.
            if (!TunnelStationTemporarySeal.bore(member.work().slice(), member.local()).isEmpty()) {
                java.util.Set<ChunkKey> shell = portalShellChunks(reopened.physicalPlan(), group);
                if (shell == null || !group.memberChunks().containsAll(shell)) return Outcome.UNSAFE;
                for (ChunkKey key : shell) {
                    if (level.m_7726_().m_7131_(key.x(), key.z()) == null) return Outcome.DEFERRED_MISSING_CHUNK;
                    // Here the reused member is matched by group.localChunk() rather than by the
                    // slice's chunk.
                    Member shellMember = key.equals(group.localChunk()) ? member
                            : loadedMember(binding, level, group, key);
                    if (shellMember == null) return Outcome.UNSAFE;
                    for (TunnelPortalStageJournal.Phase phase : List.of(
                            TunnelPortalStageJournal.Phase.UNDERBUILD,
                            TunnelPortalStageJournal.Phase.SHELL)) {
                        StageReadback readback = complete(level, shellMember, phase);
                        if (readback == StageReadback.CONFLICT) return Outcome.UNSAFE;
                        if (readback != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                    }
                }
                // The seal history is read only on the local member, after every shell chunk has
                // passed.
                StageReadback seal = complete(level, member, TunnelPortalStageJournal.Phase.SET_SEAL);
                if (seal == StageReadback.CONFLICT) return Outcome.UNSAFE;
                if (seal != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                // Station 0 looks forward to the next group and every other station looks back to
                // the previous one; for example, station 3 uses previousStationGroupRootSha256 and
                // previousStationCenterChunk.
                PreparedTunnelPortalConstructionGroup neighbor = neighbor(binding, group,
                        group.station() == 0 ? group.nextStationGroupRootSha256()
                                : group.previousStationGroupRootSha256(),
                        group.station() == 0 ? group.nextStationCenterChunk()
                                : group.previousStationCenterChunk());
                // The neighbour must exist and must not be V9-flagged, and each of its member
                // chunks then needs all three phases complete.
                if (neighbor == null || neighbor.stationPartitionV9()) return Outcome.UNSAFE;
                for (ChunkKey key : neighbor.memberChunks()) {
                    if (level.m_7726_().m_7131_(key.x(), key.z()) == null) return Outcome.DEFERRED_MISSING_CHUNK;
                    // The neighbour is passed as head, so each copy is matched against the
                    // neighbour's root and member set, not this group's.
                    Member neighborChunk = loadedMember(binding, level, neighbor, key);
                    if (neighborChunk == null) return Outcome.UNSAFE;
                    for (TunnelPortalStageJournal.Phase phase : List.of(
                            TunnelPortalStageJournal.Phase.UNDERBUILD,
                            TunnelPortalStageJournal.Phase.SHELL,
                            TunnelPortalStageJournal.Phase.SET_SEAL)) {
                        StageReadback readback = complete(level, neighborChunk, phase);
                        if (readback == StageReadback.CONFLICT) return Outcome.UNSAFE;
                        if (readback != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                    }
                }
            }
            // A failing dryNaturalClosure is UNSAFE, while the dryExposedFaces result is returned
            // as it is, so it can also defer on an unloaded neighbouring chunk.
            if (!dryNaturalClosure(level, member)) return Outcome.UNSAFE;
            // Natural-closure cells must not border fluid or the world's height limits.
            return dryExposedFaces(level, member);
        } catch (IOException | RuntimeException exception) { return Outcome.UNSAFE; }
    }

    private static boolean currentForefield(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, PreparedTunnelPortalConstructionGroup group) {
        return binding != null && level != null && group != null
                && group.stationPartitionV9() && binding.requireCurrent(level)
                && level.m_7654_() != null && level.m_7654_().m_18695_();
    }

    /**
     * Returns null when the chunk is unloaded or not live-current, the archive entry is missing or
     * fails the slice preflight, the group copy is missing or ambiguous, the partition flag or
     * member set differs from head, or the issuance record does not reopen exactly; decode
     * failures throw IOException or RuntimeException to the caller.
     */
    private static Member loadedMember(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            PreparedTunnelPortalConstructionGroup head, ChunkKey key) throws IOException {
        LevelChunk chunk = level.m_7726_().m_7131_(key.x(), key.z());
        if (chunk == null || !CurrentChunkWriteExecutor.liveCurrent(binding, level, chunk)) {
            return null;
        }
        PreparedChunkWorkPackage work = reopen(binding, key);
        if (work == null) return null;
        PreparedTunnelPortalConstructionGroup local = local(work, head.groupRootSha256());
        DeferredCurrentChunkMarkerCodec.Marker marker = marker(binding, work);
        return local != null && local.stationPartitionV9() == head.stationPartitionV9()
                && local.memberChunks().equals(head.memberChunks())
                && TunnelPortalGroupIssuanceStore.reopenExact(level, chunk, marker, work.slice(), local)
                ? new Member(work, chunk, marker, local) : null;
    }

    /**
     * Looks at the six face neighbours of every NATURAL_CLOSURE cell; the first bad neighbour
     * decides the result.
     */
    private static Outcome dryExposedFaces(ServerLevel level, Member member) {
        int[][] offsets = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        for (PreparedTunnelPortalConstructionGroup.Cell cell : member.local().localCells()) {
            if (cell.stage() != PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE) continue;
            for (int[] offset : offsets) {
                int x = cell.x()+offset[0], y = cell.y()+offset[1], z = cell.z()+offset[2];
                // A neighbour y below m_141937_() or at or above m_151558_()-1 is UNSAFE.
                if (y < level.m_141937_() || y >= level.m_151558_()-1) return Outcome.UNSAFE;
                // floorDiv keeps chunk coordinates right for negative blocks, so x=-1 maps to
                // chunk -1 and x=15 to chunk 0.
                LevelChunk neighbor = level.m_7726_().m_7131_(Math.floorDiv(x,16),
                        Math.floorDiv(z,16));
                if (neighbor == null) return Outcome.DEFERRED_MISSING_CHUNK;
                // The neighbour chunk must report this level from m_62953_(), and the block at the
                // position must pass m_60819_().m_76178_().
                if (neighbor.m_62953_() != level
                        || !neighbor.m_8055_(new BlockPos(x,y,z)).m_60819_().m_76178_()) {
                    return Outcome.UNSAFE;
                }
            }
        }
        return Outcome.READY;
    }

    private static PreparedTunnelPortalConstructionGroup neighbor(RoadRuntimePlanBinding.Binding binding,
            PreparedTunnelPortalConstructionGroup group, String root, ChunkKey key) throws IOException {
        // An empty root means the station has no neighbour on that side, so no lookup is made.
        if (root.isEmpty()) return null;
        if (key == null) return null;
        PreparedChunkWorkPackage work = reopen(binding, key);
        // The group copy is picked by the neighbour's root from the work package of its centre
        // chunk.
        return work == null ? null : local(work, root);
    }

    private static PreparedChunkWorkPackage reopen(RoadRuntimePlanBinding.Binding binding, ChunkKey key)
            throws IOException {
        VerifiedRoadPlanBundle bundle = binding.bundle();
        // A null from readExact means the archive has no entry for the key, and null is passed
        // back up instead of an exception.
        byte[] raw = bundle.chunkArchive().readExact(key);
        if (raw == null) return null;
        // The package is decoded against the archive's plan root, the manifest dimension and the
        // requested key, and it is kept only if the preflight accepts its slice.
        PreparedChunkWorkPackage work = PreparedChunkWorkCodec.decode(raw,
                bundle.chunkArchive().planRootSha256(), bundle.manifest().dimension(), key);
        return bundle.archivePreflight().matchesSlice(work.slice()) ? work : null;
    }

    /**
     * Exactly one candidate must carry the root; none or two duplicates both give null.
     */
    private static PreparedTunnelPortalConstructionGroup local(PreparedChunkWorkPackage work, String root) {
        PreparedTunnelPortalConstructionGroup result = null;
        for (PreparedTunnelPortalConstructionGroup candidate : work.slice().tunnelConstructionGroups()) {
            if (candidate.groupRootSha256().equals(root)) {
                if (result != null) return null;
                result = candidate;
            }
        }
        return result;
    }

    private static DeferredCurrentChunkMarkerCodec.Marker marker(
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work) {
        PreparedChunkSlice slice = work.slice();
        // The marker is built from the slice's dimension, chunk coordinates and root plus the
        // manifest's world identity root, the index's canonical root and the archive's plan root.
        return new DeferredCurrentChunkMarkerCodec.Marker(slice.dimension(),
                slice.chunk().x(), slice.chunk().z(),
                binding.bundle().manifest().worldIdentityRootSha256(),
                binding.index().canonicalRootSha256(),
                binding.bundle().chunkArchive().planRootSha256(),
                slice.rootSha256());
    }

    /**
     * Callers pass only UNDERBUILD, SHELL and SET_SEAL; every phase other than UNDERBUILD and
     * SET_SEAL is read against the SHELL stage.
     */
    private static StageReadback complete(ServerLevel level, Member member,
            TunnelPortalStageJournal.Phase phase) {
        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
            // A slice with no temporary seal bore has nothing to seal, so SET_SEAL counts as
            // complete.
            if (TunnelStationTemporarySeal.bore(member.work().slice(), member.local()).isEmpty()) {
                return StageReadback.COMPLETE;
            }
            return sealReadback(level, member);
        }
        PreparedTunnelPortalConstructionGroup.Stage expected =
                phase == TunnelPortalStageJournal.Phase.UNDERBUILD
                        ? PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD
                        : PreparedTunnelPortalConstructionGroup.Stage.SHELL;
        // A stage without local cells has nothing to reconcile.
        if (member.local().localCells().stream().noneMatch(cell -> cell.stage() == expected)) {
            return StageReadback.COMPLETE;
        }
        TunnelPortalStageJournal.Intent intent = TunnelPortalStageJournal.reopen(level,
                member.chunk(), member.marker(), member.work().slice(), member.local(),
                phase).orElse(null);
        // No journal intent means the phase has not been issued for this chunk yet, so the chunk
        // waits instead of failing.
        if (intent == null) return StageReadback.WAITING;
        // V9 forefield air-only intents are reconciled without writes.
        TunnelPortalStageJournal.Reconciliation state =
                TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(
                        member.work().slice(), member.local(), intent)
                ? TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                        member.chunk(), member.work().slice(), member.local(), intent)
                : TunnelPortalStageJournal.reconcileCurrentChunk(member.chunk(), intent);
        // UNTOUCHED and PARTIAL both wait, because the phase may still finish; only CONFLICT turns
        // the gate UNSAFE.
        return switch (state) {
            case COMPLETE -> StageReadback.COMPLETE;
            case UNTOUCHED, PARTIAL -> StageReadback.WAITING;
            case CONFLICT -> StageReadback.CONFLICT;
        };
    }

    /**
     * A seal with no reopenable SET_SEAL intent waits; otherwise the whole seal history of the
     * chunk is reconciled.
     */
    private static StageReadback sealReadback(ServerLevel level, Member member) {
        if (TunnelPortalStageJournal.reopen(level, member.chunk(), member.marker(),
                member.work().slice(), member.local(), TunnelPortalStageJournal.Phase.SET_SEAL).isEmpty()) {
            return StageReadback.WAITING;
        }
        return switch (TunnelPortalStageJournal.reconcileSealHistory(
                level, member.chunk(), member.marker(), member.work().slice(), member.local())) {
            case COMPLETE -> StageReadback.COMPLETE;
            case UNTOUCHED, PARTIAL -> StageReadback.WAITING;
            case CONFLICT -> StageReadback.CONFLICT;
        };
    }

    /**
     * Returns false on any closure cell that is not acceptable; a group with no NATURAL_CLOSURE
     * cells passes at once.
     */
    private static boolean dryNaturalClosure(ServerLevel level, Member member) {
        List<PreparedTunnelPortalConstructionGroup.Cell> cells = member.local().localCells().stream()
                .filter(cell -> cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE)
                .toList();
        if (cells.isEmpty()) return true;
        // EXCAVATE entries are keyed by position, so repeated positions overwrite one another and
        // the size check below counts distinct positions.
        TunnelPortalStageJournal.Intent intent = TunnelPortalStageJournal.reopen(level,
                member.chunk(), member.marker(), member.work().slice(), member.local(),
                TunnelPortalStageJournal.Phase.EXCAVATE).orElse(null);
        Map<BlockPos, TunnelPortalStageJournal.Entry> recorded = new HashMap<>();
        if (intent != null) for (TunnelPortalStageJournal.Entry entry : intent.entries()) {
            recorded.put(new BlockPos(entry.x(), entry.y(), entry.z()), entry);
        }
        // Without an excavation journal the cells are judged on their current state alone.
        if (intent != null && recorded.size() != cells.size()) return false;
        java.util.HashSet<BlockPos> interior = new java.util.HashSet<>();
        boolean coveredFoundation = false;
        // Without physical coverage in the structure proof, the closure cannot be judged and is
        // rejected.
        VerifiedPhysicalStructureSlice coverage = member.work().slice().structureProof().physicalCoverage().orElse(null);
        if (coverage == null) return false;
        // One pass over the coverage: a foundation or portal-ring claim for the same manifest and
        // station sets coveredFoundation, and tunnel interior claims for that manifest and station
        // collect their write positions.
        for (PhysicalStructureWriteCoverageBinding binding : coverage.bindings()) {
            PhysicalStructureClaim claim = binding.claim();
            if (claim.manifestRootSha256().equals(member.local().manifestRootSha256())
                    && claim.structureStation() == member.local().station()
                    && (claim.role() == PhysicalStructureRole.TUNNEL_BOX_FOUNDATION
                    || claim.role() == PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING)) {
                coveredFoundation = true;
            }
            if (claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR
                    && claim.manifestRootSha256().equals(member.local().manifestRootSha256())
                    && claim.structureStation() == member.local().station()) {
                interior.add(new BlockPos(binding.write().x(),
                        binding.write().y(), binding.write().z()));
            }
        }
        // Each cell must fail m_155947_ and pass the fluid test; a cell at its journal target
        // state must then pass m_60795_; a journal entry matching neither the target nor the
        // original state rejects the cell; otherwise the interior and shape rules apply.
        for (PreparedTunnelPortalConstructionGroup.Cell cell : cells) {
            BlockPos position = new BlockPos(cell.x(), cell.y(), cell.z());
            BlockState state = member.chunk().m_8055_(position);
            if (state.m_155947_() || !state.m_60819_().m_76178_()) return false;
            TunnelPortalStageJournal.Entry entry = recorded.get(position);
            if (entry != null && TunnelPortalStageJournal.stateRoot(state)
                    .equals(entry.targetStateRootSha256())) {
                if (!state.m_60795_()) return false;
            } else if (entry != null && !TunnelPortalStageJournal.stateRoot(state)
                    .equals(entry.originalStateRootSha256())) {
                return false;
            } else {
                // A cell outside the interior that fails m_60795_ passes only in a V9 group, when
                // its block is not a FallingBlock and Block.m_49916_ holds for its m_60812_ shape;
                // an interior cell passes when it is m_60795_ with a covered foundation, or when
                // that shape test holds.
                if (!interior.contains(position)) {
                    if (!state.m_60795_() && (!member.local().stationPartitionV9()
                            || state.m_60734_() instanceof FallingBlock
                            || !Block.m_49916_(state.m_60812_(level, position)))) {
                        return false;
                    }
                } else if (!(coveredFoundation && state.m_60795_())
                        && !Block.m_49916_(state.m_60812_(level, position))) {
                    return false;
                }
            }
        }
        return true;
    }
}
