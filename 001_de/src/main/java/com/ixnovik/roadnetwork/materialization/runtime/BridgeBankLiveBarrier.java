/*
 * Decides whether a bridge-bank stage group may run a given phase in the live world, returning one
 * of four outcomes. `before` refuses null or non-current inputs and lets CLEARANCE and SUPPORT
 * pass. For other phases it calls `evaluate`, which goes through each member chunk: it reloads
 * that chunk's prepared package from the bound archive, derives the same group again from it,
 * checks the issue journal and records how far SUPPORT, CUT and SURFACE have got.
 * `prerequisiteStatus` folds those records into one outcome, and CUT also inspects the faces
 * around every cut block. The static `lastDetail` carries a refusal reason from the checks to
 * `report`, and every call shares it.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Has no instances; every entry point is static.
 */
final class BridgeBankLiveBarrier {
    // Reason for the most recent refusal, passed on to the diagnostic report.
    private static String lastDetail;

    private BridgeBankLiveBarrier() {
    }

    /**
     * DEFERRED_MISSING_CHUNK comes from a member or face chunk that is not loaded. WAITING_STAGE
     * comes from a journal intent that is missing, untouched or partial. Every other refusal is
     * UNSAFE.
     */
    enum Outcome {
        READY,
        DEFERRED_MISSING_CHUNK,
        WAITING_STAGE,
        UNSAFE
    }

    static Outcome before(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            BridgeBankStagePlan.Group group, BridgeBankStagePlan.Phase phase) {
        // Null arguments, a binding that is not current for this level, or a failed server check
        // return UNSAFE without any evaluation or report.
        if (binding == null
                || level == null || group == null || phase == null || !binding.requireCurrent(level)
                || level.m_7654_() == null || !level.m_7654_().m_18695_()) {
            return Outcome.UNSAFE;
        }
        if (phase == BridgeBankStagePlan.Phase.CLEARANCE
                || phase == BridgeBankStagePlan.Phase.SUPPORT) {
            // Only CUT and later phases are checked against the group's members.
            return Outcome.READY;
        }
        Outcome outcome = evaluate(binding, level, group, phase);
        if (outcome != Outcome.READY) {
            report(binding, group, phase, outcome, lastDetail);
        }
        // Cleared so that a later refusal that sets no detail of its own does not report an old
        // reason.
        lastDetail = null;
        return outcome;
    }

    private static Outcome evaluate(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            BridgeBankStagePlan.Group group, BridgeBankStagePlan.Phase phase) {
        try {
            List<MemberStages> prerequisites = new ArrayList<>(group.memberChunks().size());
            // Stops at the first member that fails, so the order of the member set decides which
            // reason is reported.
            for (ChunkKey memberKey : group.memberChunks()) {
                LevelChunk memberChunk = level.m_7726_()
                        .m_7131_(memberKey.x(), memberKey.z());
                // An unloaded member defers the whole group instead of failing it.
                if (memberChunk == null) {
                    lastDetail = "member_not_loaded=" + memberKey.x() + "," + memberKey.z();
                    return Outcome.DEFERRED_MISSING_CHUNK;
                }
                if (!CurrentChunkWriteExecutor.liveCurrent(binding, level, memberChunk)) {
                    lastDetail = "member_not_live_current=" + memberKey.x() + "," + memberKey.z();
                    return Outcome.UNSAFE;
                }
                // Null here covers both an archive with no bytes for the key and a decoded slice
                // that the preflight does not accept.
                PreparedChunkWorkPackage pcwp = reopen(binding, memberKey);
                if (pcwp == null) {
                    lastDetail = "member_slice_unreadable=" + memberKey.x() + "," + memberKey.z();
                    return Outcome.UNSAFE;
                }
                BridgeBankStagePlan.Group peer = null;
                // Exactly one group derived from this member's own package must share the root
                // hash. A second match is UNSAFE, and so is no match or a different member set, so
                // every member has to agree on the same group.
                for (BridgeBankStagePlan.Group candidate : BridgeBankStagePlan.derive(binding, level, pcwp)) {
                    if (candidate.groupRootSha256().equals(group.groupRootSha256())) {
                        if (peer != null) {
                            return Outcome.UNSAFE;
                        }
                        peer = candidate;
                    }
                }
                if (peer == null || !peer.memberChunks().equals(group.memberChunks())) {
                    lastDetail = "peer_group_mismatch=" + memberKey.x() + "," + memberKey.z();
                    return Outcome.UNSAFE;
                }
                // The marker built from this member's slice and binding is passed to every journal
                // lookup for the member.
                DeferredCurrentChunkMarkerCodec.Marker marker = marker(binding, pcwp);
                if (!BridgeBankStageJournal.reopenIssue(level, memberChunk, marker, pcwp, peer)) {
                    lastDetail = "issue_journal_missing=" + memberKey.x() + "," + memberKey.z();
                    return Outcome.UNSAFE;
                }
                // All three stages are recorded for every member whatever the phase, in SUPPORT,
                // CUT, SURFACE order. prerequisiteStatus picks the ones that matter.
                prerequisites.add(new MemberStages(
                        complete(level, memberChunk, marker, pcwp, peer,
                                BridgeBankStagePlan.Phase.SUPPORT),
                        complete(level, memberChunk, marker, pcwp, peer,
                                BridgeBankStagePlan.Phase.CUT),
                        complete(level, memberChunk, marker, pcwp, peer,
                                BridgeBankStagePlan.Phase.SURFACE)));
            }
            // For example, phase SURFACE with a member recorded as (READY, WAITING_STAGE, READY)
            // returns WAITING_STAGE, and the detail lists every member's record.
            Outcome prerequisite = prerequisiteStatus(phase, prerequisites);
            if (prerequisite != Outcome.READY) {
                lastDetail = "prerequisite=" + prerequisites;
                return prerequisite;
            }
            if (phase == BridgeBankStagePlan.Phase.CUT) {
                Outcome cutFaces = dryCutAndFaces(level, group);
                if (cutFaces != Outcome.READY) {
                    return cutFaces;
                }
            }
            // Checked again after all the archive and journal work. A binding that stopped being
            // current during that work is still refused, even though the check in before passed.
            if (!binding.requireCurrent(level)) {
                lastDetail = "binding_not_current";
                return Outcome.UNSAFE;
            }
            return Outcome.READY;
        } catch (IOException | RuntimeException ignored) {
            lastDetail = "exception=" + ignored.getClass().getSimpleName() + ":" + ignored.getMessage();
            return Outcome.UNSAFE;
        }
    }

    /**
     * Writes a diagnostic for a phase the barrier did not let through.
     */
    private static void report(RoadRuntimePlanBinding.Binding binding,
            BridgeBankStagePlan.Group group, BridgeBankStagePlan.Phase phase,
            Outcome outcome, String detail) {
        try {
            // The first member in the set's iteration order is the carrier. An empty set or a root
            // hash shorter than 12 characters throws here, and the catch below swallows it.
            ChunkKey carrier = group.memberChunks().iterator().next();
            BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
                    "BRIDGE_BANK_BARRIER",
                    phase.name() + ":" + outcome.name() + ":" + carrier.x() + "," + carrier.z(),
                    "group=" + group.groupRootSha256().substring(0, 12)
                            + ";members=" + group.memberChunks() + ";" + detail,
                    carrier.x(), carrier.z());
        } catch (RuntimeException ignored) {
            // Diagnostic only: it must never steer the barrier.
        }
    }

    static Outcome prerequisiteStatus(BridgeBankStagePlan.Phase phase,
            List<MemberStages> prerequisites) {
        // Between one and four members, none of them null, are required, whatever the phase.
        if (phase == null || prerequisites == null || prerequisites.isEmpty()
                || prerequisites.size() > 4 || prerequisites.stream().anyMatch(Objects::isNull)) {
            return Outcome.UNSAFE;
        }
        if (phase == BridgeBankStagePlan.Phase.CLEARANCE
                || phase == BridgeBankStagePlan.Phase.SUPPORT) {
            return Outcome.READY;
        }
        for (MemberStages member : prerequisites) {
            if (member.support() == null || member.cut() == null
                    || member.surface() == null) {
                return Outcome.UNSAFE;
            }
            // CUT needs SUPPORT; SURFACE needs SUPPORT and CUT; any other phase needs all three.
            List<Outcome> required = phase == BridgeBankStagePlan.Phase.CUT
                    ? List.of(member.support())
                    : phase == BridgeBankStagePlan.Phase.SURFACE
                    ? List.of(member.support(), member.cut())
                    : List.of(member.support(), member.cut(), member.surface());
            // The first non-READY stage is returned at once. So if the first member is waiting, a
            // later member's UNSAFE is never seen: with members (READY, WAITING_STAGE, READY) and
            // (UNSAFE, READY, READY), phase SURFACE gives WAITING_STAGE.
            for (Outcome stage : required) {
                if (stage == null || stage == Outcome.UNSAFE) {
                    return Outcome.UNSAFE;
                }
                if (stage != Outcome.READY) {
                    return stage;
                }
            }
        }
        return Outcome.READY;
    }

    /**
     * A stage without claims is ready. Otherwise its journaled intent is reconciled against the
     * live chunk: complete is ready, missing, untouched or partial waits, a conflict is unsafe.
     */
    private static Outcome complete(ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkWorkPackage pcwp,
            BridgeBankStagePlan.Group group, BridgeBankStagePlan.Phase phase) {
        // A phase with no claims for this group needs no journal entry.
        if (group.claims(phase).isEmpty()) {
            return Outcome.READY;
        }
        // A missing intent means the stage has not been journaled yet, which counts as waiting
        // rather than unsafe.
        BridgeBankStageJournal.Intent intent = BridgeBankStageJournal.reopen(level, chunk, marker,
                pcwp, group, phase).orElse(null);
        if (intent == null) {
            return Outcome.WAITING_STAGE;
        }
        return switch (BridgeBankStageJournal.reconcileCurrentChunk(chunk, intent)) {
            case COMPLETE -> Outcome.READY;
            case UNTOUCHED, PARTIAL -> Outcome.WAITING_STAGE;
            case CONFLICT -> Outcome.UNSAFE;
        };
    }

    /**
     * Every face neighbour of a cut block must lie within the build height, be loaded and be
     * free of fluid; the neighbour above must also be a stable contact.
     */
    private static Outcome dryCutAndFaces(ServerLevel level, BridgeBankStagePlan.Group group) {
        // The six face-adjacent offsets: east, west, up, down, south, north.
        final int[][] neighbours = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (BridgeBankStagePlan.Claim claim : group.claims(BridgeBankStagePlan.Phase.CUT)) {
            PreparedBlockWrite write = claim.write();
            for (int[] delta : neighbours) {
                int x = write.x() + delta[0];
                int y = write.y() + delta[1];
                int z = write.z() + delta[2];
                // The upper bound is lowered by one, so the topmost layer below the level's upper
                // height bound also counts as outside.
                if (y < level.m_141937_() || y >= level.m_151558_() - 1) {
                    lastDetail = "cut_face_outside_height=" + x + "," + y + "," + z;
                    return Outcome.UNSAFE;
                }
                // floorDiv maps a block coordinate to its chunk coordinate, rounding negatives
                // down: x = -1 gives chunk -1, and x = 17 gives chunk 1.
                LevelChunk chunk = level.m_7726_().m_7131_(Math.floorDiv(x, 16),
                        Math.floorDiv(z, 16));
                if (chunk == null) {
                    lastDetail = "cut_face_chunk_not_loaded=" + x + "," + y + "," + z;
                    return Outcome.DEFERRED_MISSING_CHUNK;
                }
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = chunk.m_8055_(pos);
                // A chunk that belongs to another level and a block that fails the fluid-state
                // test are both reported under the wet detail.
                if (chunk.m_62953_() != level
                        || !state.m_60819_().m_76178_()) {
                    lastDetail = "cut_face_wet=" + x + "," + y + "," + z + ";" + state;
                    return Outcome.UNSAFE;
                }
                // Only the neighbour directly above needs the contact check; the side and lower
                // faces only have to pass the checks above.
                boolean upper = delta[1] == 1;
                if (!upper) {
                    continue;
                }
                if (!stableUpperContact(state, level, pos)) {
                    lastDetail = "cut_upper_contact=" + x + "," + y + "," + z + ";" + state;
                    return Outcome.UNSAFE;
                }
            }
        }
        return Outcome.READY;
    }

    /**
     * False for any null argument. Otherwise every state test must pass, and at least one of the
     * three alternatives at the end must hold: the first state test, the collision-shape test
     * through Block, or the retained-vegetation rule.
     */
    static boolean stableUpperContact(BlockState state, BlockGetter level, BlockPos pos) {
        return state != null && level != null && pos != null
                && !state.m_155947_()
                && state.m_60819_().m_76178_()
                && !(state.m_60734_() instanceof FallingBlock)
                && !state.m_60734_().m_49967_()
                && (state.m_60795_()
                || Block.m_49916_(state.m_60812_(level, pos))
                || NativeEvidenceExactRuntimeStateResolver.harmlessRetainedDryVegetation(
                        state, level, pos));
    }

    /**
     * Reads the exact bytes for the key and decodes them against the archive's plan root, the
     * manifest dimension and the key. The package is returned only when the preflight accepts its
     * slice. I/O failures propagate to evaluate's catch.
     */
    private static PreparedChunkWorkPackage reopen(RoadRuntimePlanBinding.Binding binding,
            ChunkKey key) throws IOException {
        VerifiedRoadPlanBundle bundle = binding.bundle();
        byte[] exact = bundle.chunkArchive().readExact(key);
        if (exact == null) {
            return null;
        }
        PreparedChunkWorkPackage pcwp = PreparedChunkWorkCodec.decode(exact,
                bundle.chunkArchive().planRootSha256(), bundle.manifest().dimension(), key);
        return bundle.archivePreflight().matchesSlice(pcwp.slice()) ? pcwp : null;
    }

    /**
     * Combines the slice's dimension and chunk coordinates with the world identity, index, plan
     * and slice root hashes.
     */
    private static DeferredCurrentChunkMarkerCodec.Marker marker(
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage pcwp) {
        PreparedChunkSlice slice = pcwp.slice();
        return new DeferredCurrentChunkMarkerCodec.Marker(slice.dimension(),
                slice.chunk().x(), slice.chunk().z(),
                binding.bundle().manifest().worldIdentityRootSha256(),
                binding.index().canonicalRootSha256(),
                binding.bundle().chunkArchive().planRootSha256(),
                slice.rootSha256());
    }

    /**
     * One member's reconciled SUPPORT, CUT and SURFACE outcomes, in that order.
     */
    record MemberStages(Outcome support, Outcome cut, Outcome surface) {
    }
}
