/*
 * Audits, without writing, whether a loaded chunk's native block states match the exact targets of
 * its prepared road slice, and captures a before-image of those targets when the chunk loads. Each
 * entry point looks up the plan binding for the chunk, reads and decodes the chunk's archive
 * slice, builds a marker from the bundle and index roots, and checks that slice and marker with
 * exactSlice and the live chunk with liveCurrent. Targets are then resolved from the material
 * palette by resolveTargetSet and compared with the chunk through CurrentChunkReloadReadback, or
 * with persisted stage journals in the journal audits. Liveness and the persisted markers are
 * checked again after the readback, so a chunk that changes mid-audit is reported as stale. Result
 * records recompute their SHA-256 roots in their constructors, so inconsistent evidence cannot be
 * built, and every authority flag they expose returns false.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.GatewaySurfaceCell;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.ResolvedMaterial;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * Exact, server-thread-only currentness audit of native evidence for applied current-chunk writes.
 *
 * <p>The public results are never completion-publication or world-write authority.</p>
 */
public final class RoadReadOnlyNativeChunkAudit {
    /**
     * Outcomes of auditCurrentChunk and auditExact, roughly in the order the checks run.
     * EXACT_CURRENT_NATIVE_TARGETS is the only success; outcomes from REJECTED_CITY_SIDE onward
     * are returned with the writer-attributed evidence already attached, while the earlier ones
     * carry none.
     */
    public enum Outcome {
        INVALID_INPUT,
        NO_CURRENT_PLAN_BINDING,
        REJECTED_CURRENT_CHUNK,
        NO_ROAD_SLICE,
        REJECTED_ARCHIVE_SLICE,
        MISSING_EXACT_APPLIED_RECHECK,
        REJECTED_WRITER_ATTRIBUTION,
        REJECTED_CITY_SIDE,
        REJECTED_TARGET_BINDING,
        NATIVE_TARGET_MISMATCH,
        STALE_DURING_READBACK,
        EXACT_CURRENT_NATIVE_TARGETS
    }

    /**
     * Returns the chunks that must be current together with {@code key}: the member chunks of the
     * adjacent v10 station groups (or the chunk itself) and the city-side peer chunks of its
     * gateways. Empty if any input is not exact.
     */
    public static Optional<List<ChunkKey>> exactV10TunnelDependencyCohort(ServerLevel level, ChunkKey key) {
        // Null inputs give an empty result rather than an exception, like every other failure in
        // this method.
        if (level == null || key == null) {
            return Optional.empty();
        }
        try {
            // A chunk with no plan binding has no cohort at all, not a cohort of just itself.
            RoadRuntimePlanBinding.Binding binding = RoadRuntimePlanBinding.INSTANCE.forChunk(level, key)
                    .orElse(null);
            // requireCurrent is checked here, again after the archive read and decode, and once
            // more at the end, so a binding that goes stale during the IO cannot yield a cohort.
            if (binding == null || !binding.requireCurrent(level)) {
                return Optional.empty();
            }
            VerifiedRoadPlanBundle bundle = binding.bundle();
            // readExact returns null when the archive holds no slice for this chunk; such a chunk
            // gets no cohort.
            byte[] bytes = bundle.chunkArchive().readExact(key);
            if (bytes == null) {
                return Optional.empty();
            }
            PreparedChunkWorkPackage work = PreparedChunkWorkCodec.decode(bytes,
                    bundle.chunkArchive().planRootSha256(), level.m_46472_().m_135782_().toString(), key);
            // The decoded slice must match the archive preflight before its tunnel groups are
            // trusted.
            if (!bundle.archivePreflight().matchesSlice(work.slice()) || !binding.requireCurrent(level)) {
                return Optional.empty();
            }
            // A slice counts as v10 if any one of its tunnel groups uses the v10 curve partition;
            // every group is then held to the station-group rules below.
            boolean v10 = work.slice().tunnelConstructionGroups().stream()
                    .anyMatch(PreparedTunnelPortalConstructionGroup::curvePartitionV10);
            TreeSet<ChunkKey> cohort = new TreeSet<>();
            if (v10) {
                // The native evidence bundle is needed to verify station groups, so a v10 slice
                // without one has no cohort.
                ReopenedNativeEvidenceBundle nativeBundle = binding.nativeBundle().orElse(null);
                if (nativeBundle == null) {
                    return Optional.empty();
                }
                for (PreparedTunnelPortalConstructionGroup group : work.slice().tunnelConstructionGroups()) {
                    // Each group must be a v8 station partition and must pass
                    // TunnelStationGroupPlanVerifier against the complete demand and physical
                    // plan; one failing group empties the whole result.
                    if (!group.stationPartitionV8() || !TunnelStationGroupPlanVerifier.verify(bundle,
                            nativeBundle.completeDemand(), work, group, nativeBundle.physicalPlan())) {
                        return Optional.empty();
                    }
                    List<PreparedTunnelPortalConstructionGroup> adjacent =
                            TunnelStationLiveBarrier.adjacentPlanGroups(binding, group);
                    // The expected set is this group's root plus its previous and next roots, and
                    // an empty string means no neighbour. For example, root A with previous B and
                    // no next gives {A, B}, so the adjacent groups must have exactly the roots A
                    // and B.
                    TreeSet<String> expectedRoots = new TreeSet<>();
                    expectedRoots.add(group.groupRootSha256());
                    if (!group.previousStationGroupRootSha256().isEmpty()) {
                        expectedRoots.add(group.previousStationGroupRootSha256());
                    }
                    if (!group.nextStationGroupRootSha256().isEmpty()) {
                        expectedRoots.add(group.nextStationGroupRootSha256());
                    }
                    // The adjacent groups must be exactly this group and its named neighbours.
                    if (adjacent.isEmpty() || !adjacent.stream()
                            .map(PreparedTunnelPortalConstructionGroup::groupRootSha256)
                            .collect(Collectors.toCollection(TreeSet::new)).equals(expectedRoots)) {
                        return Optional.empty();
                    }
                    // The cohort is the union of every adjacent group's member chunks; the TreeSet
                    // removes duplicates and keeps the chunks sorted.
                    for (PreparedTunnelPortalConstructionGroup adjacentGroup : adjacent) {
                        cohort.addAll(adjacentGroup.memberChunks());
                    }
                }
                // The chunk being asked about must itself be a member of some adjacent group, or
                // the groups do not describe it.
                if (!cohort.contains(key)) {
                    return Optional.empty();
                }
            } else {
                // Without v10 groups the cohort starts as just the chunk itself, and gateway peers
                // may still be added below.
                cohort.add(key);
            }
            List<VerifiedFlatGatewayProfile> profiles = binding.firstExternalProfilesIn(key);
            // More than eight first-external gateway profiles in one chunk is rejected outright.
            if (profiles.size() > 8) {
                return Optional.empty();
            }
            for (VerifiedFlatGatewayProfile profile : profiles) {
                CityRoadGatewayContractV1 contract = binding.exactContract(profile).orElse(null);
                if (contract == null) {
                    return Optional.empty();
                }
                CityRoadGatewayContractV1.RoadGateway gateway = contract.gateway(profile.endpoint().gatewayId())
                        .orElse(null);
                if (gateway == null) {
                    return Optional.empty();
                }
                // Each gateway's city-owned plane and first external plane may each span at most
                // two distinct chunks; the loops stop as soon as a third chunk appears.
                Set<ChunkKey> citySideChunks = new HashSet<>();
                Set<ChunkKey> roadSideChunks = new HashSet<>();
                for (CityRoadGatewayContractV1.CrossSectionCell cell
                        : gateway.takeover().lastCitiesOwnedPlane().cells()) {
                    citySideChunks.add(ChunkKey.containing(cell.surface().body().x(), cell.surface().body().z()));
                    if (citySideChunks.size() > 2) {
                        return Optional.empty();
                    }
                }
                for (GatewaySurfaceCell cell : profile.endpoint().firstExternalPlane()) {
                    roadSideChunks.add(ChunkKey.containing(cell.surfaceBlock().x(), cell.surfaceBlock().z()));
                    if (roadSideChunks.size() > 2) {
                        return Optional.empty();
                    }
                }
                // The gateway's road side must touch this chunk, or the profile does not belong
                // here.
                if (!roadSideChunks.contains(key)) {
                    return Optional.empty();
                }
                // RoadDeferredCurrentChunkQueue.citySidePeerChunks chooses which city-side chunks
                // must be current with this one.
                cohort.addAll(RoadDeferredCurrentChunkQueue.citySidePeerChunks(key, citySideChunks,
                        roadSideChunks));
            }
            // Final limits: the key must still be present, the cohort holds at most twelve chunks,
            // every member must have an archive slice, and the binding must still be current. For
            // example, a non-v10 chunk with one gateway and two city-side peers yields three
            // chunks.
            if (!cohort.contains(key) || cohort.isEmpty() || cohort.size() > 12
                    || cohort.stream().anyMatch(member -> !bundle.chunkArchive().contains(member))
                    || !binding.requireCurrent(level)) {
                return Optional.empty();
            }
            // List.copyOf over the TreeSet returns an immutable list in ChunkKey order.
            return Optional.of(List.copyOf(cohort));
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /** Outcome of the read-only journal target audit. */
    public enum JournalOutcome {
        /**
         * Outcomes of the journal audits. WAITING_NEIGHBOUR means a live barrier reported a
         * missing chunk or a stage still pending, UNSAFE_SEAM covers any other non-READY barrier
         * result, and only EXACT_JOURNAL_TARGETS carries evidence.
         */
        INVALID_INPUT,
        NO_CURRENT_PLAN_BINDING,
        REJECTED_CURRENT_CHUNK,
        REJECTED_ARCHIVE_SLICE,
        NO_V8_GROUPS,
        MISSING_EXACT_PENDING,
        REJECTED_CITY_SIDE,
        MISSING_OR_CONFLICTING_STAGE,
        REJECTED_TARGET_BINDING,
        NATIVE_TARGET_MISMATCH,
        WAITING_NEIGHBOUR,
        UNSAFE_SEAM,
        STALE_DURING_READBACK,
        EXACT_JOURNAL_TARGETS
    }

    /**
     * Read-only evidence that the persisted stage journals match the exact native targets. It is
     * not publication authority.
     */
    public record JournalTargetEvidence(String markerRootSha256, int stageCount, int plannedTargetCount,
            String journalRootSha256, String rootSha256) {
        public JournalTargetEvidence {
            // Allows stageCount from 1 to 16,384 and plannedTargetCount from 1 to 4096, and
            // requires rootSha256 to equal the evidence-domain hash of marker root, stage count,
            // planned count and journal root, in that order. The journal audits compute the root
            // with the same chain, so changing either side makes construction throw.
            if (!CanonicalSha256.isSha256(markerRootSha256) || stageCount < 1 || stageCount > 16_384
                    || plannedTargetCount < 1 || plannedTargetCount > 4096
                    || !CanonicalSha256.isSha256(journalRootSha256) || !CanonicalSha256.isSha256(rootSha256)
                    || !new CanonicalSha256("dtc-road-network:journal-target-audit-evidence:v1")
                            .put(markerRootSha256).put(stageCount).put(plannedTargetCount)
                            .put(journalRootSha256).finish().equals(rootSha256)) {
                throw new IllegalArgumentException("INVALID_JOURNAL_TARGET_EVIDENCE");
            }
        }

        /**
         * Fixed false: this evidence never claims a restart proof, writer attribution or a
         * published completion.
         */
        public boolean provesProcessRestart() {
            return false;
        }

        public boolean writerAttributedApplied() {
            return false;
        }

        public boolean completionPublished() {
            return false;
        }
    }

    /** Outcome and optional read-only journal target evidence. */
    public record JournalAuditResult(JournalOutcome outcome, Optional<JournalTargetEvidence> evidence) {
        /**
         * Evidence is present exactly when the outcome is EXACT_JOURNAL_TARGETS; any other pairing
         * throws, so a rejection can never carry journal evidence.
         */
        public JournalAuditResult {
            Objects.requireNonNull(outcome, "outcome");
            evidence = Objects.requireNonNull(evidence, "evidence");
            if ((outcome == JournalOutcome.EXACT_JOURNAL_TARGETS) != evidence.isPresent()) {
                throw new IllegalArgumentException("INVALID_JOURNAL_AUDIT_RESULT");
            }
        }

        public boolean exactJournalTargets() {
            return outcome == JournalOutcome.EXACT_JOURNAL_TARGETS;
        }

        public boolean completionPublished() {
            return false;
        }
    }

    public enum BeforeImageOutcome {
        INVALID_EVENT,
        REJECTED_EVENT_CHUNK,
        REJECTED_SERVER_THREAD,
        NO_CURRENT_PLAN_BINDING,
        NO_ROAD_SLICE,
        REJECTED_ARCHIVE_SLICE,
        REJECTED_TARGET_BINDING,
        REJECTED_INITIAL_BLOCK_ENTITY,
        UNREADABLE_EVENT_CHUNK,
        STALE_DURING_CAPTURE,
        CAPTURED
    }

    /**
     * Identity of the deferred marker, stored as plain fields. The constructor rebuilds the codec
     * marker from those fields and requires its computed root to equal rootSha256, so an identity
     * cannot name a marker it does not hash to.
     */
    public record MarkerIdentity(String dimension, int chunkX, int chunkZ,
            String worldIdentityRootSha256, String citiesIndexRootSha256,
            String roadPlanRootSha256, String chunkSliceRootSha256, String rootSha256) {
        public MarkerIdentity {
            var marker = new DeferredCurrentChunkMarkerCodec.Marker(
                    dimension, chunkX, chunkZ, worldIdentityRootSha256,
                    citiesIndexRootSha256, roadPlanRootSha256, chunkSliceRootSha256);
            if (!marker.rootSha256().equals(rootSha256)) {
                throw new IllegalArgumentException("MARKER_IDENTITY_ROOT_MISMATCH");
            }
        }

        /**
         * Rebuilds the codec marker so that AppliedRecheckEvidence can recompute the persisted
         * state root from it.
         */
        private DeferredCurrentChunkMarkerCodec.Marker toMarker() {
            return new DeferredCurrentChunkMarkerCodec.Marker(
                    dimension, chunkX, chunkZ, worldIdentityRootSha256,
                    citiesIndexRootSha256, roadPlanRootSha256, chunkSliceRootSha256);
        }
    }

    /** Runtime-only exact proof. It is deliberately not completion-publication authority. */
    public record AppliedRecheckEvidence(MarkerIdentity marker, int writesAttempted,
            String attemptedWriteRootSha256, int plannedTargetCount,
            String plannedTargetAddressRootSha256, String persistedStateRootSha256,
            String rootSha256) {
        public AppliedRecheckEvidence {
            Objects.requireNonNull(marker, "marker");
            // Attempted writes range from 1 to 4096 and may not exceed the planned target count,
            // itself at most 4096. Neither the attempted-write root nor the planned-address root
            // may equal the empty attempted-write root, since both counts are at least one.
            if (writesAttempted < 1 || writesAttempted > 4096
                    || plannedTargetCount < writesAttempted || plannedTargetCount > 4096
                    || !CanonicalSha256.isSha256(attemptedWriteRootSha256)
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT
                            .equals(attemptedWriteRootSha256)
                    || !CanonicalSha256.isSha256(plannedTargetAddressRootSha256)
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT
                            .equals(plannedTargetAddressRootSha256)
                    || !CanonicalSha256.isSha256(persistedStateRootSha256)
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_APPLIED_RECHECK_AUDIT_EVIDENCE");
            }
            // The persisted state root is recomputed as an APPLIED_RECHECK state over the marker,
            // attempted-write count and attempted-write root; the evidence root then chains that
            // state root with the counts and address roots through evidenceRoot.
            var state = new DeferredCurrentChunkStateCodec.State(
                    DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK, marker.toMarker(),
                    writesAttempted, attemptedWriteRootSha256);
            var expectedRoot = state.rootSha256();
            var expectedEvidenceRoot = evidenceRoot(marker.rootSha256(), expectedRoot,
                    writesAttempted, attemptedWriteRootSha256, plannedTargetCount,
                    plannedTargetAddressRootSha256);
            if (!expectedRoot.equals(persistedStateRootSha256)
                    || !expectedEvidenceRoot.equals(rootSha256)) {
                throw new IllegalArgumentException("APPLIED_RECHECK_AUDIT_ROOT_MISMATCH");
            }
        }

        public boolean completionPublished() {
            return false;
        }

        public boolean authorizesWorldWrites() {
            return false;
        }

        public boolean provesProcessRestart() {
            return false;
        }
    }

    /**
     * Unlike JournalAuditResult, only one direction is enforced: the exact outcome needs evidence,
     * but rejections raised after writer attribution may carry it too.
     */
    public record AuditResult(Outcome outcome, Optional<AppliedRecheckEvidence> evidence) {
        public AuditResult {
            Objects.requireNonNull(outcome, "outcome");
            evidence = Objects.requireNonNull(evidence, "evidence");
            if (outcome == Outcome.EXACT_CURRENT_NATIVE_TARGETS && evidence.isEmpty()) {
                throw new IllegalArgumentException("EXACT_AUDIT_REQUIRES_EVIDENCE");
            }
        }

        public boolean exactCurrentNativeTargets() {
            return outcome == Outcome.EXACT_CURRENT_NATIVE_TARGETS;
        }

        public boolean completionPublished() {
            return false;
        }

        public boolean authorizesWorldWrites() {
            return false;
        }

        public boolean provesProcessRestart() {
            return false;
        }
    }

    public record ClearanceBeforeCell(int x, int y, int z, String initialStateRootSha256) {
        /**
         * Stores one bridge-clearance cell's block coordinates and the state root observed there
         * at load; only the root's format is checked here, and position rules are enforced by
         * LoadBeforeImage.
         */
        public ClearanceBeforeCell {
            if (!CanonicalSha256.isSha256(initialStateRootSha256)) {
                throw new IllegalArgumentException("INVALID_CLEARANCE_BEFORE_CELL");
            }
        }
    }

    /**
     * Before-image of the planned targets and the bridge clearance cells captured on chunk load.
     * It is not completion authority and does not authorize world writes.
     */
    public record LoadBeforeImage(MarkerIdentity marker,
            String roadManifestRootSha256, String materialPaletteRootSha256,
            String archivePreflightRootSha256, boolean newChunk, int plannedTargetCount,
            String plannedTargetAddressRootSha256, int initialExactTargetCount,
            int expectedProductiveWriteCount, String expectedProductiveWriteRootSha256,
            List<ClearanceBeforeCell> bridgeClearanceCells,
            String expectedCombinedWriteRootSha256,
            String observedBridgeClearanceRootSha256,
            String observedCellsRootSha256, String rootSha256) {
        public LoadBeforeImage {
            Objects.requireNonNull(marker, "marker");
            bridgeClearanceCells = List.copyOf(Objects.requireNonNull(
                    bridgeClearanceCells, "bridgeClearanceCells"));
            // Count rules: productive writes equal planned targets minus targets already exact, so
            // 10 planned with 3 already exact gives 7. Productive writes plus clearance cells may
            // not exceed 4096. The productive root equals the empty attempted-write root exactly
            // when there are no productive writes, and the combined root does so exactly when
            // productive writes and clearance cells are both zero.
            if (!CanonicalSha256.isSha256(roadManifestRootSha256)
                    || !CanonicalSha256.isSha256(materialPaletteRootSha256)
                    || !CanonicalSha256.isSha256(archivePreflightRootSha256)
                    || plannedTargetCount < 1 || plannedTargetCount > 4096
                    || initialExactTargetCount < 0
                    || expectedProductiveWriteCount < 0
                    || initialExactTargetCount > plannedTargetCount
                    || expectedProductiveWriteCount
                            != plannedTargetCount - initialExactTargetCount
                    || expectedProductiveWriteCount
                            + bridgeClearanceCells.size() > 4096
                    || !CanonicalSha256.isSha256(plannedTargetAddressRootSha256)
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT
                            .equals(plannedTargetAddressRootSha256)
                    || !CanonicalSha256.isSha256(expectedProductiveWriteRootSha256)
                    || expectedProductiveWriteCount == 0
                            != CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT
                                    .equals(expectedProductiveWriteRootSha256)
                    || !CanonicalSha256.isSha256(expectedCombinedWriteRootSha256)
                    || expectedProductiveWriteCount + bridgeClearanceCells.size() == 0
                            != CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT
                                    .equals(expectedCombinedWriteRootSha256)
                    || !CanonicalSha256.isSha256(observedBridgeClearanceRootSha256)
                    || !CanonicalSha256.isSha256(observedCellsRootSha256)
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_LOAD_BEFORE_IMAGE");
            }
            // The whole image root is recomputed from every scalar and root field by
            // beforeImageRoot and must match rootSha256.
            String expectedRoot = beforeImageRoot(marker.rootSha256(), roadManifestRootSha256,
                    materialPaletteRootSha256, archivePreflightRootSha256, newChunk,
                    plannedTargetCount, plannedTargetAddressRootSha256,
                    initialExactTargetCount, expectedProductiveWriteCount,
                    expectedProductiveWriteRootSha256, bridgeClearanceCells.size(),
                    expectedCombinedWriteRootSha256, observedBridgeClearanceRootSha256,
                    observedCellsRootSha256);
            if (!expectedRoot.equals(rootSha256)) {
                throw new IllegalArgumentException("LOAD_BEFORE_IMAGE_ROOT_MISMATCH");
            }
            // Clearance cells must lie in the marker's chunk and be strictly ascending by x, then
            // y, then z, which also rules out duplicates; their hash, seeded with the count, must
            // equal observedBridgeClearanceRootSha256. detachBeforeImage sorts the cells before
            // building the image, so its output meets this order.
            var clearanceSha = new CanonicalSha256(
                    "dtc-road-network:read-only-load-before-clearance-cells:v1")
                    .put(bridgeClearanceCells.size());
            ClearanceBeforeCell previous = null;
            for (ClearanceBeforeCell cell : bridgeClearanceCells) {
                if (cell == null
                        || Math.floorDiv(cell.x(), 16) != marker.chunkX()
                        || Math.floorDiv(cell.z(), 16) != marker.chunkZ()
                        || previous != null
                                && compareClearanceCells(previous, cell) >= 0) {
                    throw new IllegalArgumentException("INVALID_LOAD_BEFORE_CLEARANCE_CELL");
                }
                clearanceSha.put(cell.x()).put(cell.y()).put(cell.z())
                        .put(cell.initialStateRootSha256());
                previous = cell;
            }
            if (!clearanceSha.finish().equals(observedBridgeClearanceRootSha256)) {
                throw new IllegalArgumentException(
                        "LOAD_BEFORE_CLEARANCE_ROOT_MISMATCH");
            }
        }

        /**
         * Fixed false: a load-time before-image proves neither FULL chunk status, worldgen
         * completion nor listener priority, and grants no authority.
         */
        public boolean fullChunkProved() {
            return false;
        }

        public boolean worldgenCompletionProved() {
            return false;
        }

        public boolean listenerPriorityProved() {
            return false;
        }

        public boolean completionPublished() {
            return false;
        }

        public boolean authorizesWorldWrites() {
            return false;
        }
    }

    public record BeforeImageCapture(BeforeImageOutcome outcome,
            Optional<LoadBeforeImage> beforeImage) {
        /**
         * CAPTURED must come with an image and every rejection without one; any other pairing
         * throws.
         */
        public BeforeImageCapture {
            Objects.requireNonNull(outcome, "outcome");
            beforeImage = Objects.requireNonNull(beforeImage, "beforeImage");
            if ((outcome == BeforeImageOutcome.CAPTURED) != beforeImage.isPresent()) {
                throw new IllegalArgumentException("INVALID_BEFORE_IMAGE_CAPTURE_RESULT");
            }
        }

        public boolean captured() {
            return outcome == BeforeImageOutcome.CAPTURED;
        }

        public boolean fullChunkProved() {
            return false;
        }

        public boolean worldgenCompletionProved() {
            return false;
        }

        public boolean completionPublished() {
            return false;
        }

        public boolean authorizesWorldWrites() {
            return false;
        }
    }

    /**
     * Captures the before-image of the planned targets from a {@code ChunkEvent.Load} handled on
     * the server thread. It proves neither FULL status nor worldgen completion.
     */
    public static BeforeImageCapture captureLoadBeforeImage(ChunkEvent.Load event) {
        // A null event is INVALID_EVENT; failures while reading the event itself are mapped to
        // INVALID_EVENT by the catch below.
        if (event == null) {
            return beforeRejected(BeforeImageOutcome.INVALID_EVENT);
        }
        ServerLevel level;
        LevelChunk eventChunk;
        boolean genuineNewChunk;
        try {
            // The event's level must be a ServerLevel and its chunk must be a LevelChunk belonging
            // to that same level; the chunk is looked up again afterwards so later checks can
            // compare against this exact object.
            if (!(event.getLevel() instanceof ServerLevel serverLevel)
                    || Port211.levelChunk(event.getChunk()) == null
                    || Port211.levelChunk(event.getChunk()).m_62953_() != serverLevel) {
                return beforeRejected(BeforeImageOutcome.REJECTED_EVENT_CHUNK);
            }
            level = serverLevel;
            eventChunk = Port211.levelChunk(event.getChunk());
            // The new-chunk flag from the event is carried unchanged into the image and into its
            // root.
            genuineNewChunk = event.isNewChunk();
            MinecraftServer server = level.m_7654_();
            // Capture runs only when the level has a server and that server's thread check passes.
            if (server == null || !server.m_18695_()) {
                return beforeRejected(BeforeImageOutcome.REJECTED_SERVER_THREAD);
            }
        } catch (RuntimeException ignored) {
            return beforeRejected(BeforeImageOutcome.INVALID_EVENT);
        }

        RoadRuntimePlanBinding.Binding binding;
        try {
            // Any exception during the binding lookup is reported the same way as finding no
            // binding.
            binding = RoadRuntimePlanBinding.INSTANCE.forChunk(level,
                    new ChunkKey(eventChunk.m_7697_().f_45578_,
                            eventChunk.m_7697_().f_45579_)).orElse(null);
        } catch (RuntimeException ignored) {
            return beforeRejected(BeforeImageOutcome.NO_CURRENT_PLAN_BINDING);
        }
        if (binding == null) {
            return beforeRejected(BeforeImageOutcome.NO_CURRENT_PLAN_BINDING);
        }
        try {
            VerifiedRoadPlanBundle bundle = binding.bundle();
            String captureDimension = level.m_46472_().m_135782_().toString();
            ChunkKey captureChunk = new ChunkKey(eventChunk.m_7697_().f_45578_,
                    eventChunk.m_7697_().f_45579_);
            // The manifest must match the live world seed and dimension, and its world identity
            // root must equal the one in the bound index's generation.
            if (!binding.requireCurrent(level) || bundle.manifest().worldSeed() != level.m_7328_()
                    || !captureDimension.equals(bundle.manifest().dimension())
                    || !bundle.manifest().worldIdentityRootSha256().equals(
                            binding.index().generation().world().worldIdentityRootSha256())) {
                return beforeRejected(BeforeImageOutcome.REJECTED_ARCHIVE_SLICE);
            }
            // A chunk without an archive slice is reported as NO_ROAD_SLICE, not as a rejected
            // slice.
            byte[] sliceBytes = bundle.chunkArchive().readExact(captureChunk);
            if (sliceBytes == null) {
                return beforeRejected(BeforeImageOutcome.NO_ROAD_SLICE);
            }
            // Decoding is bounded to 4096 writes, the same ceiling the target and image checks
            // apply.
            PreparedChunkWorkPackage work = PreparedChunkWorkCodec.decode(sliceBytes,
                    bundle.chunkArchive().planRootSha256(), captureDimension, captureChunk, 4096);
            // The marker is composed from dimension, chunk coordinates, world identity, cities
            // index root, plan root and slice root, the same way the two audit entry points build
            // it, so a before-image marker and an audit marker for the same chunk and plan agree.
            DeferredCurrentChunkMarkerCodec.Marker marker =
                    new DeferredCurrentChunkMarkerCodec.Marker(captureDimension, captureChunk.x(),
                            captureChunk.z(),
                            bundle.manifest().worldIdentityRootSha256(),
                            binding.index().canonicalRootSha256(),
                            bundle.chunkArchive().planRootSha256(), work.slice().rootSha256());
            if (!exactSlice(binding, level, eventChunk, work, marker)) {
                return beforeRejected(BeforeImageOutcome.REJECTED_ARCHIVE_SLICE);
            }
            // Resolving targets fails as a whole if any write has an unverified material, an
            // inexact runtime state or a duplicate address.
            ResolvedTargetSet targets = resolveTargetSet(binding, work).orElse(null);
            if (targets == null) {
                return beforeRejected(BeforeImageOutcome.REJECTED_TARGET_BINDING);
            }
            List<BeforeImageCell> cells = new ArrayList<>(targets.targets().size());
            for (ResolvedTarget target : targets.targets()) {
                PreparedBlockWrite write = target.write();
                // Targets must lie within the same Y range that the readback readers report as
                // minimumY and maximumYExclusive.
                if (write.y() < level.m_141937_() || write.y() >= level.m_151558_() - 1) {
                    return beforeRejected(BeforeImageOutcome.REJECTED_TARGET_BINDING);
                }
                var address = new BlockPos(write.x(), write.y(), write.z());
                // A block entity at a target, found by either block-entity test, rejects the whole
                // capture rather than just that cell.
                if (eventChunk.m_5928_().contains(address)
                        || eventChunk.m_8049_(address) != null) {
                    return beforeRejected(BeforeImageOutcome.REJECTED_INITIAL_BLOCK_ENTITY);
                }
                // A cell is initially exact when its current runtime state root already equals the
                // target root; such cells need no productive write and are counted separately by
                // detachBeforeImage.
                RuntimeStateIdentity runtime = runtimeStateIdentity(eventChunk.m_8055_(address));
                cells.add(new BeforeImageCell(write, target.materialRootSha256(),
                        runtime.rootSha256(), target.targetStateRootSha256(),
                        runtime.rootSha256().equals(target.targetStateRootSha256())));
            }
            // Clearance cells are gathered after the target cells because their capture needs the
            // finished target set to exclude write addresses.
            List<ClearanceBeforeCell> clearanceCells = captureBridgeClearanceBeforeCells(
                    binding, work, eventChunk, targets).orElse(null);
            if (clearanceCells == null) {
                return beforeRejected(BeforeImageOutcome.REJECTED_TARGET_BINDING);
            }
            // An empty result from detachBeforeImage means the cells could not form a valid image,
            // reported as UNREADABLE_EVENT_CHUNK.
            LoadBeforeImage image = detachBeforeImage(marker, bundle.manifest().rootSha256(),
                    bundle.materialPalette().rootSha256(),
                    bundle.archivePreflight().rootSha256(), genuineNewChunk, cells,
                    clearanceCells).orElse(null);
            if (image == null) {
                return beforeRejected(BeforeImageOutcome.UNREADABLE_EVENT_CHUNK);
            }
            // Before returning, everything is checked again: the binding is still current, the
            // event still refers to the same level and chunk object, the chunk still belongs to
            // the level, and the server-thread check still passes.
            if (!binding.requireCurrent(level) || event.getLevel() != level
                    || Port211.levelChunk(event.getChunk()) != eventChunk
                    || eventChunk.m_62953_() != level || level.m_7654_() == null
                    || !level.m_7654_().m_18695_()) {
                return beforeRejected(BeforeImageOutcome.STALE_DURING_CAPTURE);
            }
            return new BeforeImageCapture(BeforeImageOutcome.CAPTURED, Optional.of(image));
        } catch (IOException ignored) {
            return beforeRejected(BeforeImageOutcome.REJECTED_ARCHIVE_SLICE);
        } catch (RuntimeException ignored) {
            return beforeRejected(BeforeImageOutcome.UNREADABLE_EVENT_CHUNK);
        }
    }

    private static Optional<List<ClearanceBeforeCell>> captureBridgeClearanceBeforeCells(
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work,
            LevelChunk chunk, ResolvedTargetSet targets) {
        // The bound native demand slice must resolve with no failure and must be issued for this
        // binding and work package, or no clearance cells are captured at all.
        BoundNativeDemandSliceResolver.Result result = BoundNativeDemandSliceResolver.resolve(
                binding, work, work.slice().dimension(), work.slice().chunk());
        var slice = result.slice().orElse(null);
        if (result.failure() != BoundNativeDemandSliceResolver.Failure.NONE || slice == null
                || !slice.issuedFor(binding, work)) {
            return Optional.empty();
        }
        // A duplicate target address rejects the capture so that clearance cells can be kept
        // strictly apart from write addresses.
        Set<Address> writeAddresses = new HashSet<>();
        for (ResolvedTarget target : targets.targets()) {
            var write = target.write();
            if (!writeAddresses.add(new Address(write.x(), write.y(), write.z()))) {
                return Optional.empty();
            }
        }
        List<ClearanceBeforeCell> cells = new ArrayList<>();
        Set<Address> seenClearance = new HashSet<>();
        for (var cell : slice.cells()) {
            // Only cells whose purpose list is exactly the single BRIDGE_CLEARANCE purpose count;
            // a cell with extra purposes is skipped.
            if (!cell.purposes().equals(List.of(
                    PhysicalEvidencePurpose.BRIDGE_CLEARANCE))) {
                continue;
            }
            // A cell is captured only if it is a leaf or branch block, matched by registry id
            // prefix and suffix and by block class name prefix, or the one specific block checked
            // with its fluid test, or a block NativeBridgeClearanceExcavation.dryNaturalFullBlock
            // accepts; any other state is skipped, not rejected.
            var address = new BlockPos(cell.x(), cell.y(), cell.z());
            var state = chunk.m_8055_(address);
            ResourceLocation registryId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            // A block with no registry id becomes an empty string, so both prefix tests fail for
            // it.
            String rootId = registryId == null ? "" : registryId.toString();
            String blockClass = state.m_60734_().getClass().getName();
            boolean dryTreeLeaf = rootId.startsWith("dynamictrees:")
                    && rootId.endsWith("_leaves")
                    && blockClass.startsWith("com.dtteam.dynamictrees.block.leaves.");
            boolean dryTreeBranch = rootId.startsWith("dynamictrees:")
                    && rootId.endsWith("_branch")
                    && blockClass.startsWith("com.dtteam.dynamictrees.block.branch.");
            boolean fluidFreeSpecialBlock = state.m_60734_() == Blocks.f_152588_
                    && state.m_60819_().m_76178_();
            if (!dryTreeLeaf && !dryTreeBranch && !fluidFreeSpecialBlock
                    && !NativeBridgeClearanceExcavation.dryNaturalFullBlock(state)) {
                continue;
            }
            var key = new Address(cell.x(), cell.y(), cell.z());
            // Clearance cells must not overlap prepared writes and must be free of fluid and block entities.
            if (writeAddresses.contains(key) || !seenClearance.add(key)
                    || state.m_155947_() || !state.m_60819_().m_76178_()
                    || chunk.m_5928_().contains(address) || chunk.m_8049_(address) != null
                    || writeAddresses.size() + cells.size() >= 4096) {
                return Optional.empty();
            }
            cells.add(new ClearanceBeforeCell(cell.x(), cell.y(), cell.z(),
                    runtimeStateIdentity(state).rootSha256()));
        }
        // Cells follow the demand slice's order; detachBeforeImage sorts them before hashing.
        return Optional.of(List.copyOf(cells));
    }

    /**
     * Entry point for the applied-recheck audit of one live chunk. It resolves the binding,
     * requires liveCurrent before any archive IO, checks the manifest against the live world,
     * decodes the slice and builds the marker, then hands over to auditExact for the actual
     * comparison.
     */
    public static AuditResult auditCurrentChunk(ServerLevel level, LevelChunk chunk) {
        if (level == null || chunk == null) {
            return rejected(Outcome.INVALID_INPUT);
        }
        RoadRuntimePlanBinding.Binding binding;
        try {
            binding = RoadRuntimePlanBinding.INSTANCE.forChunk(level,
                    new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)).orElse(null);
        } catch (RuntimeException ignored) {
            return rejected(Outcome.NO_CURRENT_PLAN_BINDING);
        }
        if (binding == null) {
            return rejected(Outcome.NO_CURRENT_PLAN_BINDING);
        }
        // Liveness is checked before reading the archive so that a chunk that is not current costs
        // no IO.
        if (!liveCurrent(binding, level, chunk)) {
            return rejected(Outcome.REJECTED_CURRENT_CHUNK);
        }
        try {
            VerifiedRoadPlanBundle bundle = binding.bundle();
            String dimension = level.m_46472_().m_135782_().toString();
            ChunkKey key = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            // Seed, dimension and world identity are checked here and again inside exactSlice; a
            // mismatch is REJECTED_ARCHIVE_SLICE.
            if (bundle.manifest().worldSeed() != level.m_7328_()
                    || !dimension.equals(bundle.manifest().dimension())
                    || !bundle.manifest().worldIdentityRootSha256().equals(
                            binding.index().generation().world().worldIdentityRootSha256())) {
                return rejected(Outcome.REJECTED_ARCHIVE_SLICE);
            }
            byte[] bytes = bundle.chunkArchive().readExact(key);
            if (bytes == null) {
                return rejected(Outcome.NO_ROAD_SLICE);
            }
            PreparedChunkWorkPackage work = PreparedChunkWorkCodec.decode(bytes,
                    bundle.chunkArchive().planRootSha256(), dimension, key, 4096);
            DeferredCurrentChunkMarkerCodec.Marker marker =
                    new DeferredCurrentChunkMarkerCodec.Marker(dimension, key.x(), key.z(),
                            bundle.manifest().worldIdentityRootSha256(),
                            binding.index().canonicalRootSha256(),
                            bundle.chunkArchive().planRootSha256(), work.slice().rootSha256());
            // IO and runtime failures before the hand-over become REJECTED_ARCHIVE_SLICE;
            // auditExact reports its own failures.
            return auditExact(binding, level, chunk, work, marker);
        } catch (IOException | RuntimeException ignored) {
            return rejected(Outcome.REJECTED_ARCHIVE_SLICE);
        }
    }

    /**
     * Builds a journal rejection; JournalAuditResult forbids evidence on any outcome but
     * EXACT_JOURNAL_TARGETS.
     */
    private static JournalAuditResult journalRejected(JournalOutcome outcome) {
        return new JournalAuditResult(outcome, Optional.empty());
    }

    /**
     * Read-only audit of the persisted stage journals of the current chunk against its exact
     * native targets. Missing journals are rejected rather than repaired.
     */
    public static JournalAuditResult auditJournalTargetsCurrentChunk(ServerLevel level,
            LevelChunk chunk) {
        // Same preparation as auditCurrentChunk, except that a missing slice is
        // REJECTED_ARCHIVE_SLICE because JournalOutcome has no no-slice value, and the seed and
        // world checks are left to exactSlice in auditJournalExact.
        if (level == null || chunk == null) {
            return journalRejected(JournalOutcome.INVALID_INPUT);
        }
        RoadRuntimePlanBinding.Binding binding;
        try {
            binding = RoadRuntimePlanBinding.INSTANCE.forChunk(level,
                    new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)).orElse(null);
        } catch (RuntimeException ignored) {
            return journalRejected(JournalOutcome.NO_CURRENT_PLAN_BINDING);
        }
        if (binding == null) {
            return journalRejected(JournalOutcome.NO_CURRENT_PLAN_BINDING);
        }
        if (!liveCurrent(binding, level, chunk)) {
            return journalRejected(JournalOutcome.REJECTED_CURRENT_CHUNK);
        }
        try {
            VerifiedRoadPlanBundle bundle = binding.bundle();
            String dimension = level.m_46472_().m_135782_().toString();
            ChunkKey key = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            byte[] bytes = bundle.chunkArchive().readExact(key);
            if (bytes == null) {
                return journalRejected(JournalOutcome.REJECTED_ARCHIVE_SLICE);
            }
            PreparedChunkWorkPackage work = PreparedChunkWorkCodec.decode(bytes,
                    bundle.chunkArchive().planRootSha256(), dimension, key, 4096);
            DeferredCurrentChunkMarkerCodec.Marker marker =
                    new DeferredCurrentChunkMarkerCodec.Marker(dimension, key.x(), key.z(),
                            bundle.manifest().worldIdentityRootSha256(),
                            binding.index().canonicalRootSha256(),
                            bundle.chunkArchive().planRootSha256(), work.slice().rootSha256());
            return auditJournalExact(binding, level, chunk, work, marker);
        } catch (IOException | RuntimeException ignored) {
            return journalRejected(JournalOutcome.REJECTED_ARCHIVE_SLICE);
        }
    }

    /**
     * Chooses between the bridge-bank and tunnel journal paths. A slice that derives bridge-bank
     * groups and also has tunnel groups is rejected, and the tunnel path requires every tunnel
     * group to be a v8 station partition.
     */
    private static JournalAuditResult auditJournalExact(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (!liveCurrent(binding, level, chunk) || !exactSlice(binding, level, chunk, work, marker)) {
            return journalRejected(JournalOutcome.REJECTED_ARCHIVE_SLICE);
        }
        var slice = work.slice();
        List<BridgeBankStagePlan.Group> bridgeBankGroups;
        try {
            // BridgeBankStagePlan.derive may read the level; any failure there is a target-binding
            // rejection.
            bridgeBankGroups = BridgeBankStagePlan.derive(binding, level, work);
        } catch (IOException | RuntimeException ignored) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        if (!bridgeBankGroups.isEmpty()) {
            if (!slice.tunnelConstructionGroups().isEmpty()) {
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            }
            return auditBridgeBankJournalExact(binding, level, chunk, work, marker,
                    bridgeBankGroups);
        }
        if (slice.tunnelConstructionGroups().isEmpty()
                || slice.tunnelConstructionGroups().stream()
                        .anyMatch(group -> !group.stationPartitionV8())) {
            return journalRejected(JournalOutcome.NO_V8_GROUPS);
        }
        // The tunnel path accepts the chunk while its marker is still pending as well as after the
        // applied recheck.
        if (!exactPendingOrApplied(binding, level, chunk, work, marker)) {
            return journalRejected(JournalOutcome.MISSING_EXACT_PENDING);
        }
        if (!citySideCurrent(binding, level, slice.chunk())) {
            return journalRejected(JournalOutcome.REJECTED_CITY_SIDE);
        }
        var nativeBundle = binding.nativeBundle().orElse(null);
        if (nativeBundle == null) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        // Every tunnel group must pass TunnelPortalGroupPlanVerifier against the native demand and
        // physical plan before its journals are read.
        for (var group : slice.tunnelConstructionGroups()) {
            if (!TunnelPortalGroupPlanVerifier.verify(binding.bundle(),
                    nativeBundle.completeDemand(), work, group, nativeBundle.physicalPlan())) {
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            }
        }
        var targets = resolveTargetSet(binding, work).orElse(null);
        if (targets == null) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        // Map from each target address to its journal state root. Non-seal journal entries remove
        // their address from it, so every target must be covered by exactly one entry and the map
        // must end empty.
        Map<Address, String> expectedTargets = new HashMap<>();
        for (var target : targets.targets()) {
            var address = target.write();
            if (expectedTargets.putIfAbsent(new Address(address.x(), address.y(), address.z()),
                    TunnelPortalStageJournal.stateRoot(target.state())) != null) {
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            }
        }

        // The intent hash starts from the marker root, takes each persisted stage root in the
        // order stages are visited, and ends with the stage count, so the resulting root depends
        // on phase order.
        CanonicalSha256 intentSha = new CanonicalSha256(
                "dtc-road-network:journal-target-audit-intents:v1").put(marker.rootSha256());
        int stageCount = 0;
        try {
            // Phases are visited in this fixed order; FINALIZE is journalled once per chunk, so
            // only the first tunnel group is used for it.
            for (var phase : List.of(TunnelPortalStageJournal.Phase.UNDERBUILD,
                    TunnelPortalStageJournal.Phase.SHELL,
                    TunnelPortalStageJournal.Phase.FINALIZE,
                    TunnelPortalStageJournal.Phase.SET_SEAL,
                    TunnelPortalStageJournal.Phase.EXCAVATE)) {
                var groups = phase == TunnelPortalStageJournal.Phase.FINALIZE
                        ? List.of(slice.tunnelConstructionGroups().get(0)) : slice.tunnelConstructionGroups();
                for (var group : groups) {
                    // A phase with no cells for the group has no journal, and none is expected.
                    if (!journalPhaseHasCells(slice, group, phase)) {
                        continue;
                    }
                    var persisted = TunnelPortalStageJournal.reopen(level, chunk, marker,
                            slice, group, phase).orElse(null);
                    // A missing journal yields null and is rejected below. SET_SEAL is reconciled
                    // against its seal history, an exact v9 forefield no-write journal by its own
                    // check, and every other stage against the live chunk; only COMPLETE is
                    // accepted.
                    var reconciliation = persisted == null ? null
                            : phase == TunnelPortalStageJournal.Phase.SET_SEAL
                            ? TunnelPortalStageJournal.reconcileSealHistory(level, chunk, marker, slice, group)
                            : TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(slice, group, persisted)
                            ? TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(chunk, slice, group, persisted)
                            : TunnelPortalStageJournal.reconcileCurrentChunk(chunk, persisted);
                    if (reconciliation != TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                        return journalRejected(JournalOutcome.MISSING_OR_CONFLICTING_STAGE);
                    }
                    intentSha.put(persisted.rootSha256());
                    stageCount++;
                    for (var entry : persisted.entries()) {
                        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
                            // A seal entry's target root must be the temporary-seal root derived
                            // from its original state root, and the entry must pass the
                            // exact-transition check.
                            boolean sealTransition = entry.targetStateRootSha256().equals(
                                    TunnelStationTemporarySeal.targetRootForOriginal(
                                            entry.originalStateRootSha256()))
                                    && TunnelStationTemporarySeal.exactTransition(entry)
                                    && expectedTargets.containsKey(new Address(
                                            entry.x(), entry.y(), entry.z()));
                            // Seal entries must be exact temporary-seal transitions at planned
                            // targets; they do not consume the target.
                            if (!sealTransition) {
                                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                            }
                            continue;
                        }
                        // remove returns null for an address that was never a target or was
                        // already consumed, and equals(null) is false, so a second entry at the
                        // same address rejects. For example, two FINALIZE entries at one address
                        // fail on the second.
                        String expected = expectedTargets.remove(
                                new Address(entry.x(), entry.y(), entry.z()));
                        if (!entry.targetStateRootSha256().equals(expected)) {
                            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                        }
                    }
                }
            }
            // At least one stage must have been journalled, and every target must have been
            // consumed by some non-seal entry.
            if (stageCount == 0 || !expectedTargets.isEmpty()) {
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            }
            for (var group : slice.tunnelConstructionGroups()) {
                // Each tunnel group's live barrier before excavation must report READY; a missing
                // neighbour chunk or pending stage is reported as waiting, and anything else as an
                // unsafe seam.
                var safety = TunnelStationLiveBarrier.beforeExcavate(binding, level, group);
                if (safety == TunnelStationLiveBarrier.Outcome.DEFERRED_MISSING_CHUNK
                        || safety == TunnelStationLiveBarrier.Outcome.WAITING_STAGE) {
                    return journalRejected(JournalOutcome.WAITING_NEIGHBOUR);
                }
                if (safety != TunnelStationLiveBarrier.Outcome.READY) {
                    return journalRejected(JournalOutcome.UNSAFE_SEAM);
                }
            }
            // The journals only prove intent; the live chunk is then read back against freshly
            // resolved targets.
            var readbackTargets = resolveTargets(binding, work).orElse(null);
            if (readbackTargets == null) {
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            }
            if (CurrentChunkReloadReadback.verify(new CurrentChunkReloadReadback.CellReader<>() {
                @Override public String dimension() {
                    return slice.dimension();
                }
                @Override public int chunkX() {
                    return slice.chunk().x();
                }
                @Override public int chunkZ() {
                    return slice.chunk().z();
                }
                @Override public int minimumY() {
                    return level.m_141937_();
                }
                @Override public int maximumYExclusive() {
                    return level.m_151558_() - 1;
                }
                @Override public net.minecraft.world.level.block.state.BlockState read(int x, int y, int z) {
                    // A block entity or any fluid at a target makes the reader throw; if that
                    // escapes verify, the catch below turns it into REJECTED_TARGET_BINDING.
                    var address = new BlockPos(x, y, z);
                    if (chunk.m_5928_().contains(address) || chunk.m_8049_(address) != null) {
                        throw new IllegalStateException("NATIVE_BLOCK_ENTITY_AT_JOURNAL_TARGET");
                    }
                    var persisted = chunk.m_8055_(address);
                    if (!persisted.m_60819_().m_76178_()) {
                        throw new IllegalStateException("NATIVE_FLUID_AT_JOURNAL_TARGET");
                    }
                    return persisted;
                }
            }, readbackTargets) != CurrentChunkReloadReadback.Outcome.EXACT_NATIVE_TARGETS) {
                return journalRejected(JournalOutcome.NATIVE_TARGET_MISMATCH);
            }
            // Liveness and the pending or applied marker are checked again after the readback, so
            // a chunk unloaded or re-marked during the read is reported as stale.
            if (!liveCurrent(binding, level, chunk)
                    || !exactPendingOrApplied(binding, level, chunk, work, marker)) {
                return journalRejected(JournalOutcome.STALE_DURING_READBACK);
            }
            // intentRoot closes the intent hash with the stage count, and the evidence root
            // repeats the JournalTargetEvidence constructor's chain, so the evidence built below
            // passes its own check.
            String intentRoot = intentSha.put(stageCount).finish();
            String rootSha256 = new CanonicalSha256(
                    "dtc-road-network:journal-target-audit-evidence:v1")
                    .put(marker.rootSha256()).put(stageCount)
                    .put(targets.targets().size()).put(intentRoot).finish();
            return new JournalAuditResult(JournalOutcome.EXACT_JOURNAL_TARGETS,
                    Optional.of(new JournalTargetEvidence(marker.rootSha256(), stageCount,
                            targets.targets().size(), intentRoot, rootSha256)));
        } catch (RuntimeException ignored) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
    }

    /**
     * Bridge-bank variant of the journal audit. It uses the native demand slice to authorize
     * clearance entries, reopens every group's issue record first, walks
     * BridgeBankStagePlan.EXECUTION_ORDER, and finishes with the same barrier, readback and
     * staleness checks as the tunnel path.
     */
    private static JournalAuditResult auditBridgeBankJournalExact(
            RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
            PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            List<BridgeBankStagePlan.Group> groups) {
        var slice = work.slice();
        if (!exactPendingOrApplied(binding, level, chunk, work, marker)) {
            return journalRejected(JournalOutcome.MISSING_EXACT_PENDING);
        }
        if (!citySideCurrent(binding, level, slice.chunk())) {
            return journalRejected(JournalOutcome.REJECTED_CITY_SIDE);
        }
        var targets = resolveTargetSet(binding, work).orElse(null);
        if (targets == null) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        BoundNativeDemandSliceResolver.Result demand = BoundNativeDemandSliceResolver.resolve(
                binding, work, slice.dimension(), slice.chunk());
        var demandSlice = demand.slice().orElse(null);
        if (demand.failure() != BoundNativeDemandSliceResolver.Failure.NONE || demandSlice == null
                || !demandSlice.issuedFor(binding, work)) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        // Clearance is authorized only at demand cells whose purpose list is exactly
        // BRIDGE_CLEARANCE, the same filter used when capturing before-image clearance cells.
        Set<Address> authorizedClearance = new HashSet<>();
        for (var cell : demandSlice.cells()) {
            if (cell.purposes().equals(List.of(
                    PhysicalEvidencePurpose.BRIDGE_CLEARANCE))) {
                authorizedClearance.add(new Address(cell.x(), cell.y(), cell.z()));
            }
        }
        Map<Address, String> expectedTargets = new HashMap<>();
        for (var target : targets.targets()) {
            var write = target.write();
            if (expectedTargets.putIfAbsent(new Address(write.x(), write.y(), write.z()),
                    BridgeBankStageJournal.stateRoot(target.state())) != null) {
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            }
        }
        CanonicalSha256 intentSha = new CanonicalSha256(
                "dtc-road-network:journal-target-audit-intents:v1").put(marker.rootSha256());
        int stageCount = 0;
        try {
            // Every group's issue record must reopen before any phase journal is read.
            for (var group : groups) {
                if (!BridgeBankStageJournal.reopenIssue(level, chunk, marker, work, group)) {
                    return journalRejected(JournalOutcome.MISSING_OR_CONFLICTING_STAGE);
                }
            }
            for (var phase : BridgeBankStagePlan.EXECUTION_ORDER) {
                // REMAINDER and CLEARANCE are chunk-wide stages tied to the first group; every
                // other phase is visited once per group.
                var phaseGroups = phase == BridgeBankStagePlan.Phase.REMAINDER
                        || phase == BridgeBankStagePlan.Phase.CLEARANCE
                        ? List.of(groups.get(0)) : groups;
                for (var group : phaseGroups) {
                    // CLEARANCE is never skipped for lack of claims; its journal is optional, so
                    // it is skipped only when none was persisted.
                    if (phase != BridgeBankStagePlan.Phase.CLEARANCE
                            && !bridgeBankPhaseHasCells(slice, groups, group, phase)) {
                        continue;
                    }
                    var persisted = BridgeBankStageJournal.reopen(level, chunk, marker,
                            work, group, phase).orElse(null);
                    if (phase == BridgeBankStagePlan.Phase.CLEARANCE && persisted == null) {
                        // A clearance stage is optional.
                        continue;
                    }
                    if (persisted == null || BridgeBankStageJournal.reconcileCurrentChunk(
                            chunk, persisted) != BridgeBankStageJournal.Reconciliation
                            .COMPLETE) {
                        return journalRejected(JournalOutcome.MISSING_OR_CONFLICTING_STAGE);
                    }
                    if (phase == BridgeBankStagePlan.Phase.CLEARANCE) {
                        // Clearance entries must sit on authorized clearance cells, never on a
                        // planned target, appear once each, and all target the removed-state root
                        // computed from the state the code uses for removal; they do not consume
                        // planned targets.
                        String removedRoot = BridgeBankStageJournal.stateRoot(
                                Blocks.f_50016_.m_49966_());
                        Set<Address> seen = new HashSet<>();
                        for (var entry : persisted.entries()) {
                            var entryAddress = new Address(entry.x(), entry.y(), entry.z());
                            if (!authorizedClearance.contains(entryAddress)
                                    || expectedTargets.containsKey(entryAddress)
                                    || !seen.add(entryAddress)
                                    || !removedRoot.equals(entry.targetRootSha256())) {
                                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                            }
                        }
                        intentSha.put(persisted.rootSha256());
                        stageCount++;
                        continue;
                    }
                    // Expected addresses per phase: for REMAINDER, every slice write outside all
                    // banks' local claims; for other phases, the group's claims for that phase.
                    // For example, writes {p, q, r} with claims {p} give REMAINDER {q, r}.
                    Set<Address> expected = new HashSet<>();
                    if (phase == BridgeBankStagePlan.Phase.REMAINDER) {
                        Set<Address> staged = new HashSet<>();
                        for (var bank : groups) {
                            for (var claim : bank.localClaims()) {
                                var write = claim.write();
                                staged.add(new Address(write.x(), write.y(), write.z()));
                            }
                        }
                        for (var write : slice.writes()) {
                            var address = new Address(write.x(), write.y(), write.z());
                            if (!staged.contains(address)) {
                                expected.add(address);
                            }
                        }
                    } else {
                        for (var claim : group.claims(phase)) {
                            var write = claim.write();
                            expected.add(new Address(write.x(), write.y(), write.z()));
                        }
                    }
                    // Count equality plus removal from the expected set means the entries match
                    // the expected addresses one to one: with expected {a, b}, entries {a, a} pass
                    // the count but the second a fails to remove.
                    if (expected.size() != persisted.entries().size()) {
                        return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                    }
                    for (var entry : persisted.entries()) {
                        var address = new Address(entry.x(), entry.y(), entry.z());
                        // Each entry also consumes its address from the chunk-wide target map and
                        // must carry that target's root, so two phases cannot both claim one
                        // target.
                        String targetRoot = expectedTargets.remove(address);
                        if (!expected.remove(address) || !entry.targetRootSha256().equals(targetRoot)) {
                            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                        }
                    }
                    if (!expected.isEmpty()) {
                        return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                    }
                    intentSha.put(persisted.rootSha256());
                    stageCount++;
                }
            }
            if (stageCount == 0 || !expectedTargets.isEmpty()) {
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            }
            // Every bank's live barrier is checked for the REMAINDER phase, with the same mapping
            // to waiting or unsafe seam as on the tunnel path.
            for (var group : groups) {
                var barrier = BridgeBankLiveBarrier.before(binding, level, group,
                        BridgeBankStagePlan.Phase.REMAINDER);
                if (barrier == BridgeBankLiveBarrier.Outcome.DEFERRED_MISSING_CHUNK
                        || barrier == BridgeBankLiveBarrier.Outcome.WAITING_STAGE) {
                    return journalRejected(JournalOutcome.WAITING_NEIGHBOUR);
                }
                if (barrier != BridgeBankLiveBarrier.Outcome.READY) {
                    return journalRejected(JournalOutcome.UNSAFE_SEAM);
                }
            }
            var readbackTargets = resolveTargets(binding, work).orElse(null);
            if (readbackTargets == null) {
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            }
            if (CurrentChunkReloadReadback.verify(new CurrentChunkReloadReadback.CellReader<>() {
                @Override public String dimension() {
                    return slice.dimension();
                }
                @Override public int chunkX() {
                    return slice.chunk().x();
                }
                @Override public int chunkZ() {
                    return slice.chunk().z();
                }
                @Override public int minimumY() {
                    return level.m_141937_();
                }
                @Override public int maximumYExclusive() {
                    return level.m_151558_() - 1;
                }
                @Override public net.minecraft.world.level.block.state.BlockState read(
                        int x, int y, int z) {
                    var address = new BlockPos(x, y, z);
                    if (chunk.m_5928_().contains(address) || chunk.m_8049_(address) != null) {
                        throw new IllegalStateException("NATIVE_BLOCK_ENTITY_AT_BRIDGE_BANK_TARGET");
                    }
                    var persisted = chunk.m_8055_(address);
                    if (!persisted.m_60819_().m_76178_()) {
                        throw new IllegalStateException("NATIVE_FLUID_AT_BRIDGE_BANK_TARGET");
                    }
                    return persisted;
                }
            }, readbackTargets) != CurrentChunkReloadReadback.Outcome.EXACT_NATIVE_TARGETS) {
                return journalRejected(JournalOutcome.NATIVE_TARGET_MISMATCH);
            }
            if (!liveCurrent(binding, level, chunk)
                    || !exactPendingOrApplied(binding, level, chunk, work, marker)) {
                return journalRejected(JournalOutcome.STALE_DURING_READBACK);
            }
            // Same evidence chain as the tunnel path, so both paths produce evidence of one shape.
            String intentRoot = intentSha.put(stageCount).finish();
            String rootSha256 = new CanonicalSha256(
                    "dtc-road-network:journal-target-audit-evidence:v1")
                    .put(marker.rootSha256()).put(stageCount)
                    .put(targets.targets().size()).put(intentRoot).finish();
            return new JournalAuditResult(JournalOutcome.EXACT_JOURNAL_TARGETS,
                    Optional.of(new JournalTargetEvidence(marker.rootSha256(), stageCount,
                            targets.targets().size(), intentRoot, rootSha256)));
        } catch (RuntimeException ignored) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
    }

    /**
     * Used before and after each journal readback; a marker that stops reading back exactly
     * between the two calls turns an otherwise matching audit into STALE_DURING_READBACK.
     */
    private static boolean exactPendingOrApplied(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        // Either an exact pending marker or an exact applied-recheck marker is accepted.
        return DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level,
                binding.bundle().archivePreflight(), work.slice(), marker).isPresent()
                || DeferredCurrentChunkPendingAttachment.readAppliedRecheckExact(chunk,
                level, binding.bundle().archivePreflight(), work.slice(), marker).isPresent();
    }

    private static boolean bridgeBankPhaseHasCells(PreparedChunkSlice slice,
            List<BridgeBankStagePlan.Group> groups, BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase) {
        // Outside REMAINDER, a phase has cells for a group exactly when that group has claims in
        // it.
        if (phase != BridgeBankStagePlan.Phase.REMAINDER) {
            return !group.claims(phase).isEmpty();
        }
        // REMAINDER covers every prepared write outside the banks' local claims; overlapping
        // local claims are rejected.
        Set<Address> staged = new HashSet<>();
        for (var bank : groups) {
            for (var claim : bank.localClaims()) {
                var write = claim.write();
                if (!staged.add(new Address(write.x(), write.y(), write.z()))) {
                    return false;
                }
            }
        }
        // True when at least one slice write lies outside all local claims; with writes {p, q} and
        // claims {p, q} there is no REMAINDER journal to expect.
        return slice.writes().stream().anyMatch(write -> !staged.contains(
                new Address(write.x(), write.y(), write.z())));
    }

    private static boolean journalPhaseHasCells(PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group, TunnelPortalStageJournal.Phase phase) {
        // FINALIZE is decided by the chunk's remaining final writes and SET_SEAL by the group's
        // seal bore; other phases map to a group stage, with EXCAVATE checked as NATURAL_CLOSURE.
        if (phase == TunnelPortalStageJournal.Phase.FINALIZE) {
            return !TunnelPortalStageJournal.remainingFinalWrites(slice).isEmpty();
        }
        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
            return !TunnelStationTemporarySeal.bore(slice, group).isEmpty();
        }
        var stage = switch (phase) {
            case UNDERBUILD -> PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD;
            case SHELL -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
            case EXCAVATE -> PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE;
            // These two cases are returned from above and cannot reach the switch; the throws keep
            // it exhaustive.
            case FINALIZE -> throw new IllegalStateException("FINALIZE_ALREADY_HANDLED");
            case SET_SEAL -> throw new IllegalStateException("SET_SEAL_ALREADY_HANDLED");
        };
        return group.localCells().stream().anyMatch(cell -> cell.stage() == stage);
    }

    /**
     * Holds only static methods and nested types, so it is not instantiated.
     */
    private RoadReadOnlyNativeChunkAudit() {
    }

    /**
     * Core applied-recheck audit. The checks run in order: liveness, exact slice, a persisted
     * applied-recheck marker, writer attribution, city side, target resolution, native readback,
     * and finally a second read of the marker, with each failure mapped to its own outcome.
     */
    static AuditResult auditExact(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            LevelChunk chunk, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (binding == null || level == null || chunk == null || work == null || marker == null) {
            return rejected(Outcome.INVALID_INPUT);
        }
        if (!liveCurrent(binding, level, chunk)) {
            return rejected(Outcome.REJECTED_CURRENT_CHUNK);
        }
        if (!exactSlice(binding, level, chunk, work, marker)) {
            return rejected(Outcome.REJECTED_ARCHIVE_SLICE);
        }
        // Only an applied-recheck marker is accepted here; a merely pending chunk is reported as
        // MISSING_EXACT_APPLIED_RECHECK.
        var observed = DeferredCurrentChunkPendingAttachment.readAppliedRecheckExact(chunk,
                level, binding.bundle().archivePreflight(), work.slice(), marker).orElse(null);
        if (observed == null) {
            return rejected(Outcome.MISSING_EXACT_APPLIED_RECHECK);
        }
        // Evidence is rebuilt from the persisted marker and the slice's writes; once it exists it
        // is attached to every later rejection.
        var evidence = detachEvidence(marker, observed, work.slice().writes()).orElse(null);
        if (evidence == null) {
            return rejected(Outcome.REJECTED_WRITER_ATTRIBUTION);
        }
        if (!citySideCurrent(binding, level, work.slice().chunk())) {
            return rejected(Outcome.REJECTED_CITY_SIDE, evidence);
        }
        var targets = resolveTargets(binding, work).orElse(null);
        if (targets == null) {
            return rejected(Outcome.REJECTED_TARGET_BINDING, evidence);
        }
        if (CurrentChunkReloadReadback.verify(new CurrentChunkReloadReadback.CellReader<>() {
            @Override public String dimension() {
                return work.slice().dimension();
            }
            @Override public int chunkX() {
                return chunk.m_7697_().f_45578_;
            }
            @Override public int chunkZ() {
                return chunk.m_7697_().f_45579_;
            }
            @Override public int minimumY() {
                return level.m_141937_();
            }
            @Override public int maximumYExclusive() {
                return level.m_151558_() - 1;
            }
            @Override public net.minecraft.world.level.block.state.BlockState read(int x, int y, int z) {
                // Block entities at a target make the reader throw, so they never compare as
                // matching native states.
                var address = new BlockPos(x, y, z);
                if (chunk.m_5928_().contains(address) || chunk.m_8049_(address) != null) {
                    throw new IllegalStateException("NATIVE_BLOCK_ENTITY_AT_ROAD_TARGET");
                }
                return chunk.m_8055_(address);
            }
        }, targets) != CurrentChunkReloadReadback.Outcome.EXACT_NATIVE_TARGETS) {
            return rejected(Outcome.NATIVE_TARGET_MISMATCH, evidence);
        }
        // The applied-recheck marker is read again and must be equal to the first read, so a
        // marker rewritten during readback counts as stale.
        var afterRead = DeferredCurrentChunkPendingAttachment.readAppliedRecheckExact(chunk,
                level, binding.bundle().archivePreflight(), work.slice(), marker).orElse(null);
        if (!liveCurrent(binding, level, chunk) || !observed.equals(afterRead)) {
            return rejected(Outcome.STALE_DURING_READBACK, evidence);
        }
        return new AuditResult(Outcome.EXACT_CURRENT_NATIVE_TARGETS, Optional.of(evidence));
    }

    /** Rebuilds the independent witness from persisted evidence and the prepared writes. */
    static Optional<AppliedRecheckEvidence> detachEvidence(
            DeferredCurrentChunkMarkerCodec.Marker marker,
            DeferredCurrentChunkPendingAttachment.AppliedEvidence observed,
            List<PreparedBlockWrite> writes) {
        // The observed marker must be the same marker built from the slice, so evidence cannot be
        // attributed to another plan or chunk.
        if (marker == null || observed == null || writes == null
                || !marker.equals(observed.marker())) {
            return Optional.empty();
        }
        int targetCount;
        try {
            // Reading the list size is guarded because the list comes from the caller and may fail
            // on access.
            targetCount = writes.size();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
        // Between 1 and 4096 planned targets, and at least one but no more than the planned count
        // of attempted writes.
        if (targetCount < 1 || targetCount > 4096 || observed.writesAttempted() < 1
                || observed.writesAttempted() > targetCount) {
            return Optional.empty();
        }
        List<CurrentChunkWriteTransaction.WriteAddress> plannedAddresses =
                new ArrayList<>(targetCount);
        Set<Address> seen = new HashSet<>(targetCount);
        try {
            for (int i = 0; i < targetCount; i++) {
                PreparedBlockWrite write = writes.get(i);
                // floorDiv by 16 maps block coordinates to chunk coordinates, rounding down for
                // negatives: x = -1 is chunk -1 and x = 15 is chunk 0. Every write must be in the
                // marker's chunk and have a distinct address.
                if (write == null
                        || Math.floorDiv(write.x(), 16) != marker.chunkX()
                        || Math.floorDiv(write.z(), 16) != marker.chunkZ()
                        || !seen.add(new Address(write.x(), write.y(), write.z()))) {
                    return Optional.empty();
                }
                plannedAddresses.add(new CurrentChunkWriteTransaction.WriteAddress(
                        marker.dimension(), write.x(), write.y(), write.z(),
                        write.phase()));
            }
            // The list must not have changed size while it was read.
            if (writes.size() != targetCount) {
                return Optional.empty();
            }
            // The planned-address root covers dimension, coordinates and write phase of every
            // write, in slice order.
            String targetAddressRoot = CurrentChunkWriteTransaction.attemptedWriteRoot(
                    plannedAddresses);
            // Both constructors recompute their roots; a mismatch throws, and the catch below
            // turns it into an empty result.
            MarkerIdentity identity = new MarkerIdentity(marker.dimension(), marker.chunkX(),
                    marker.chunkZ(), marker.worldIdentityRootSha256(),
                    marker.citiesIndexRootSha256(), marker.roadPlanRootSha256(),
                    marker.chunkSliceRootSha256(), marker.rootSha256());
            String stateRoot = new DeferredCurrentChunkStateCodec.State(
                    DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK, marker,
                    observed.writesAttempted(), observed.attemptedWriteRootSha256()).rootSha256();
            String evidenceRoot = evidenceRoot(identity.rootSha256(), stateRoot,
                    observed.writesAttempted(), observed.attemptedWriteRootSha256(),
                    targetCount, targetAddressRoot);
            return Optional.of(new AppliedRecheckEvidence(identity, observed.writesAttempted(),
                    observed.attemptedWriteRootSha256(), targetCount, targetAddressRoot,
                    stateRoot, evidenceRoot));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /** Rebuilds the before-image roots from the cells captured on chunk load. */
    static Optional<LoadBeforeImage> detachBeforeImage(
            DeferredCurrentChunkMarkerCodec.Marker marker, String roadManifestRootSha256,
            String materialPaletteRootSha256, String archivePreflightRootSha256,
            boolean newChunk, List<BeforeImageCell> cells) {
        // Overload for callers with no bridge clearance cells; it supplies an empty clearance
        // list.
        return detachBeforeImage(marker, roadManifestRootSha256, materialPaletteRootSha256,
                archivePreflightRootSha256, newChunk, cells, List.of());
    }

    static Optional<LoadBeforeImage> detachBeforeImage(
            DeferredCurrentChunkMarkerCodec.Marker marker, String roadManifestRootSha256,
            String materialPaletteRootSha256, String archivePreflightRootSha256,
            boolean newChunk, List<BeforeImageCell> cells,
            List<ClearanceBeforeCell> bridgeClearanceCells) {
        // Null inputs or malformed root strings give an empty result rather than an exception.
        if (marker == null || cells == null || bridgeClearanceCells == null
                || !CanonicalSha256.isSha256(roadManifestRootSha256)
                || !CanonicalSha256.isSha256(materialPaletteRootSha256)
                || !CanonicalSha256.isSha256(archivePreflightRootSha256)) {
            return Optional.empty();
        }
        int plannedTargetCount;
        try {
            plannedTargetCount = cells.size();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
        // At most 4096 cells in total: 4000 planned targets leave room for 96 clearance cells,
        // matching the limit used during capture.
        if (plannedTargetCount < 1 || plannedTargetCount > 4096
                || bridgeClearanceCells.size() > 4096 - plannedTargetCount) {
            return Optional.empty();
        }
        List<BeforeImageCell> orderedCells = new ArrayList<>(plannedTargetCount);
        try {
            // Snapshot the list and reject changes before sorting.
            for (int i = 0; i < plannedTargetCount; i++) {
                BeforeImageCell cell = cells.get(i);
                // The cells are copied once by index and the sizes compared afterwards, so a list
                // that grows or shrinks during the copy is rejected.
                if (cell == null || orderedCells.size() >= plannedTargetCount) {
                    return Optional.empty();
                }
                orderedCells.add(cell);
            }
            if (orderedCells.size() != plannedTargetCount || cells.size() != plannedTargetCount) {
                return Optional.empty();
            }
            // Sorting by write order makes every root independent of the order in which cells were
            // captured.
            orderedCells.sort((left, right) -> left.write().compareTo(right.write()));
            Set<Address> addresses = new HashSet<>(plannedTargetCount);
            List<CurrentChunkWriteTransaction.WriteAddress> plannedAddresses =
                    new ArrayList<>(plannedTargetCount);
            List<CurrentChunkWriteTransaction.WriteAddress> productiveAddresses =
                    new ArrayList<>(plannedTargetCount);
            var cellsSha = new CanonicalSha256("dtc-road-network:read-only-load-before-cells:v1")
                    .put(plannedTargetCount);
            int initialExactTargetCount = 0;
            for (BeforeImageCell cell : orderedCells) {
                PreparedBlockWrite write = cell.write();
                // Each cell must lie in the marker's chunk, have a unique address, and have an
                // initialExact flag that agrees with whether its initial and target roots are
                // equal.
                if (Math.floorDiv(write.x(), 16) != marker.chunkX()
                        || Math.floorDiv(write.z(), 16) != marker.chunkZ()
                        || !addresses.add(new Address(write.x(), write.y(), write.z()))
                        || cell.initialExact() != cell.initialStateRootSha256().equals(
                                cell.targetStateRootSha256())) {
                    return Optional.empty();
                }
                var address = new CurrentChunkWriteTransaction.WriteAddress(marker.dimension(),
                        write.x(), write.y(), write.z(), write.phase());
                plannedAddresses.add(address);
                // Already-exact targets are only counted; the rest form the productive addresses
                // that a writer is still expected to touch.
                if (cell.initialExact()) {
                    initialExactTargetCount++;
                } else {
                    productiveAddresses.add(address);
                }
                // Each cell's hash covers coordinates, phase, material slot role and variant,
                // material root, initial and target state roots, and the exact flag.
                cellsSha.put(write.x()).put(write.y()).put(write.z()).put(write.phase().name())
                        .put(write.materialSlot().role().name())
                        .put(write.materialSlot().variant().name())
                        .put(cell.materialRootSha256()).put(cell.initialStateRootSha256())
                        .put(cell.targetStateRootSha256()).put(cell.initialExact());
            }
            // Clearance cells are sorted into the order LoadBeforeImage requires, must lie in the
            // chunk, and share the address set with targets so they cannot overlap one; each is
            // recorded as an EXCAVATE address.
            List<ClearanceBeforeCell> orderedClearance = new ArrayList<>(bridgeClearanceCells);
            orderedClearance.sort(RoadReadOnlyNativeChunkAudit::compareClearanceCells);
            var clearanceSha = new CanonicalSha256(
                    "dtc-road-network:read-only-load-before-clearance-cells:v1")
                    .put(orderedClearance.size());
            // The combined addresses are the productive writes followed by the clearance cells.
            List<CurrentChunkWriteTransaction.WriteAddress> combinedAddresses =
                    new ArrayList<>(productiveAddresses);
            for (ClearanceBeforeCell cell : orderedClearance) {
                if (cell == null || Math.floorDiv(cell.x(), 16) != marker.chunkX()
                        || Math.floorDiv(cell.z(), 16) != marker.chunkZ()
                        || !addresses.add(new Address(cell.x(), cell.y(), cell.z()))) {
                    return Optional.empty();
                }
                combinedAddresses.add(new CurrentChunkWriteTransaction.WriteAddress(
                        marker.dimension(), cell.x(), cell.y(), cell.z(), WritePhase.EXCAVATE));
                clearanceSha.put(cell.x()).put(cell.y()).put(cell.z())
                        .put(cell.initialStateRootSha256());
            }
            String productiveRoot = CurrentChunkWriteTransaction.attemptedWriteRoot(productiveAddresses);
            String combinedRoot = CurrentChunkWriteTransaction.attemptedWriteRoot(combinedAddresses);
            String clearanceRoot = clearanceSha.finish();
            String cellsRoot = cellsSha.finish();
            MarkerIdentity identity = new MarkerIdentity(marker.dimension(), marker.chunkX(),
                    marker.chunkZ(), marker.worldIdentityRootSha256(),
                    marker.citiesIndexRootSha256(), marker.roadPlanRootSha256(),
                    marker.chunkSliceRootSha256(), marker.rootSha256());
            String plannedAddressRoot = CurrentChunkWriteTransaction.attemptedWriteRoot(plannedAddresses);
            // The root is computed with the same function the LoadBeforeImage constructor uses to
            // check it, so a valid set of cells always constructs.
            String rootSha256 = beforeImageRoot(identity.rootSha256(), roadManifestRootSha256,
                    materialPaletteRootSha256, archivePreflightRootSha256, newChunk,
                    plannedTargetCount, plannedAddressRoot, initialExactTargetCount,
                    productiveAddresses.size(), productiveRoot,
                    orderedClearance.size(), combinedRoot, clearanceRoot, cellsRoot);
            return Optional.of(new LoadBeforeImage(identity, roadManifestRootSha256,
                    materialPaletteRootSha256, archivePreflightRootSha256, newChunk,
                    plannedTargetCount, plannedAddressRoot, initialExactTargetCount,
                    productiveAddresses.size(), productiveRoot,
                    orderedClearance, combinedRoot, clearanceRoot, cellsRoot, rootSha256));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Orders clearance cells by x, then y, then z; LoadBeforeImage requires this strict order and
     * detachBeforeImage sorts with it.
     */
    private static int compareClearanceCells(ClearanceBeforeCell left, ClearanceBeforeCell right) {
        int x = Integer.compare(left.x(), right.x());
        if (x != 0) {
            return x;
        }
        int y = Integer.compare(left.y(), right.y());
        return y != 0 ? y : Integer.compare(left.z(), right.z());
    }

    /**
     * Turns a resolved target set into readback targets, tagged with the slice's dimension; the
     * result fails exactly when resolveTargetSet fails.
     */
    private static Optional<List<CurrentChunkReloadReadback.Target<BlockState>>> resolveTargets(
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work) {
        var set = resolveTargetSet(binding, work).orElse(null);
        if (set == null) {
            return Optional.empty();
        }
        List<CurrentChunkReloadReadback.Target<BlockState>> targets = new ArrayList<>(
                set.targets().size());
        for (ResolvedTarget target : set.targets()) {
            PreparedBlockWrite write = target.write();
            targets.add(new CurrentChunkReloadReadback.Target<>(work.slice().dimension(),
                    write.x(), write.y(), write.z(), target.state()));
        }
        return Optional.of(List.copyOf(targets));
    }

    private static Optional<ResolvedTargetSet> resolveTargetSet(
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work) {
        if (binding == null || work == null) {
            return Optional.empty();
        }
        // Between 1 and 4096 writes; an empty slice has no targets to audit.
        int targetCount = work.slice().writes().size();
        if (targetCount < 1 || targetCount > 4096) {
            return Optional.empty();
        }
        List<ResolvedTarget> targets = new ArrayList<>(targetCount);
        Set<Address> seen = new HashSet<>(targetCount);
        try {
            for (PreparedBlockWrite write : work.slice().writes()) {
                // Every write must be non-null, in the slice's own chunk, and at a distinct
                // address.
                if (write == null || Math.floorDiv(write.x(), 16) != work.slice().chunk().x()
                        || Math.floorDiv(write.z(), 16) != work.slice().chunk().z()
                        || !seen.add(new Address(write.x(), write.y(), write.z()))) {
                    return Optional.empty();
                }
                ResolvedMaterial material = binding.bundle().materialPalette()
                        .material(write.materialSlot()).orElse(null);
                // The palette material must have a verified registry entry, verified properties
                // and a verified shape.
                if (material == null || !material.registryVerified()
                        || !material.propertiesVerified() || !material.shapeVerified()) {
                    return Optional.empty();
                }
                // Resolve the exact runtime state for the material and require a safe replacement.
                var adapted = NativeEvidenceExactRuntimeStateResolver.lookupExact(
                        material.blockId(), material.properties()).orElse(null);
                // The resolver must find an exact runtime state and its safeReplacement check must
                // accept it for this material.
                if (adapted == null || !NativeEvidenceExactRuntimeStateResolver.safeReplacement(
                        material, adapted)) {
                    return Optional.empty();
                }
                RuntimeStateIdentity runtimeState = runtimeStateIdentity(adapted.state());
                // The runtime state must serialize to the prepared canonical state.
                if (!material.canonicalState().equals(runtimeState.canonicalState())) {
                    return Optional.empty();
                }
                // Each target keeps the runtime state it resolved to, the material root and the
                // runtime state root, which is what the before-image compares live states against.
                targets.add(new ResolvedTarget(write, adapted.state(),
                        material.rootSha256(), runtimeState.rootSha256()));
            }
            // Checked again so a set is produced only when every write resolved to one target.
            if (targets.size() != targetCount) {
                return Optional.empty();
            }
            return Optional.of(new ResolvedTargetSet(targets));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static RuntimeStateIdentity runtimeStateIdentity(BlockState state) {
        // The block must round-trip through the block registry: its id must map back to the same
        // block, or the state is rejected.
        Objects.requireNonNull(state, "state");
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id == null || BuiltInRegistries.f_256975_.m_7745_(id) != state.m_60734_()) {
            throw new IllegalArgumentException("UNREGISTERED_RUNTIME_BLOCK_STATE");
        }
        // The declared property count is capped at 32 and is compared at the end with the number
        // of distinct values read.
        int maximum = state.m_61147_().size();
        if (maximum < 0 || maximum > 32) {
            throw new IllegalArgumentException("RUNTIME_STATE_PROPERTY_LIMIT");
        }
        TreeMap<String, String> properties = new TreeMap<>();
        for (Property.Value<?> value : Port211.values(state)) {
            // Stops a state that yields more values than it declares before the map can grow past
            // the cap.
            if (properties.size() >= maximum || properties.size() >= 32) {
                throw new IllegalArgumentException("UNSTABLE_RUNTIME_BLOCK_STATE");
            }
            if (value == null || value.f_61712_() == null) {
                throw new IllegalArgumentException("NULL_RUNTIME_STATE_PROPERTY");
            }
            String name = value.f_61712_().m_61708_();
            String propertyValue = Port211.valueName(value);
            // Names are at most 64 characters of lowercase letters, digits and underscores; values
            // are at most 128 characters and may also contain dots and hyphens; a repeated name is
            // rejected.
            if (name == null || propertyValue == null || name.length() > 64
                    || propertyValue.length() > 128 || !name.matches("[a-z0-9_]+")
                    || !propertyValue.matches("[a-z0-9_.-]+")
                    || properties.putIfAbsent(name, propertyValue) != null) {
                throw new IllegalArgumentException("INVALID_RUNTIME_STATE_PROPERTY");
            }
        }
        if (properties.size() != maximum) {
            throw new IllegalArgumentException("INCOMPLETE_RUNTIME_BLOCK_STATE");
        }
        // Canonical form is the id followed by properties sorted by name in brackets, for example
        // ns:b[axis=y,lit=true]; the final comma is replaced by the closing bracket, and a state
        // without properties is the bare id.
        var canonical = new StringBuilder(id.toString());
        if (!properties.isEmpty()) {
            canonical.append('[');
            properties.forEach((name, value) -> canonical.append(name)
                    .append('=').append(value).append(','));
            canonical.setCharAt(canonical.length() - 1, ']');
        }
        if (canonical.length() > 2048) {
            throw new IllegalArgumentException("RUNTIME_BLOCK_STATE_TEXT_LIMIT");
        }
        String canonicalState = canonical.toString();
        // The root hashes the canonical text, the property count and each name-value pair in
        // sorted order.
        var root = new CanonicalSha256("dtc-road-network:read-only-runtime-block-state:v1")
                .put(canonicalState)
                .put(properties.size());
        properties.forEach((name, value) -> root.put(name).put(value));
        return new RuntimeStateIdentity(canonicalState, root.finish());
    }

    private static boolean liveCurrent(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            LevelChunk chunk) {
        if (binding == null || level == null || chunk == null) {
            return false;
        }
        try {
            // The chunk must belong to this level, the server must exist and pass its thread
            // check, the server must return this very level for its dimension key, and the binding
            // must be current; any exception counts as not live.
            MinecraftServer server = level.m_7654_();
            if (chunk.m_62953_() != level || server == null || !server.m_18695_()
                    || server.m_129880_(level.m_46472_()) != level
                    || !binding.requireCurrent(level)) {
                return false;
            }
            // The chunk must be the exact object held by both holder maps, not loading, and at
            // least FULL at this moment.
            long chunkPosition = chunk.m_7697_().m_45588_();
            ChunkHolder displayed = level.m_7726_().f_8325_.m_140327_(chunkPosition);
            ChunkHolder loaded = level.m_7726_().f_8325_.m_140174_(chunkPosition);
            FullChunkStatus status = chunk.m_287138_();
            return displayed != null && displayed == loaded
                    && displayed.currentlyLoading == null
                    && SrvPort.getChunkIfPresent(displayed, ChunkStatus.f_62326_) == chunk
                    && level.m_7726_().m_7131_(
                            chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_) == chunk
                    && status != null && status.m_287205_(FullChunkStatus.FULL);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean exactSlice(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        try {
            VerifiedRoadPlanBundle bundle = binding.bundle();
            PreparedChunkSlice slice = work.slice();
            String dimension = level.m_46472_().m_135782_().toString();
            ChunkKey chunkKey = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            // Every marker field is compared with the live level, the bundle, the index and the
            // slice, and the archive preflight must match the manifest, archive, palette and
            // slice, as must the protection mask root.
            return bundle.manifest().worldSeed() == level.m_7328_()
                    && dimension.equals(bundle.manifest().dimension())
                    && dimension.equals(slice.dimension()) && chunkKey.equals(slice.chunk())
                    && dimension.equals(marker.dimension()) && chunkKey.x() == marker.chunkX()
                    && chunkKey.z() == marker.chunkZ()
                    && bundle.manifest().worldIdentityRootSha256().equals(
                            marker.worldIdentityRootSha256())
                    && binding.index().canonicalRootSha256().equals(marker.citiesIndexRootSha256())
                    && bundle.chunkArchive().planRootSha256().equals(marker.roadPlanRootSha256())
                    && slice.rootSha256().equals(marker.chunkSliceRootSha256())
                    && bundle.archivePreflight().matches(bundle.manifest(),
                            bundle.chunkArchive(), bundle.materialPalette())
                    && bundle.archivePreflight().matchesSlice(slice)
                    && work.protectionMask().rootSha256().equals(slice.protectionMaskRootSha256());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean citySideCurrent(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, ChunkKey chunk) {
        try {
            // Each first-external gateway profile in the chunk needs an exact contract and a ready
            // city-side readback; a chunk with no gateways reduces to the binding's currentness.
            for (VerifiedFlatGatewayProfile profile : binding.firstExternalProfilesIn(chunk)) {
                CityRoadGatewayContractV1 contract = binding.exactContract(profile).orElse(null);
                if (contract == null || !binding.requireCurrent(level)) {
                    return false;
                }
                var readback = CurrentCitySideGatewayReadback.observe(level, binding.ready(),
                        contract, profile);
                if (!readback.citySideReady()) {
                    return false;
                }
            }
            return binding.requireCurrent(level);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String evidenceRoot(String markerRootSha256, String persistedStateRootSha256,
            int writesAttempted, String attemptedWriteRootSha256,
            int plannedTargetCount, String plannedTargetAddressRootSha256) {
        // Field order here defines the evidence root; the AppliedRecheckEvidence constructor and
        // detachEvidence both call this method, so they always agree.
        return new CanonicalSha256("dtc-road-network:read-only-applied-recheck-evidence:v1")
                .put(markerRootSha256)
                .put(persistedStateRootSha256)
                .put(writesAttempted)
                .put(attemptedWriteRootSha256)
                .put(plannedTargetCount)
                .put(plannedTargetAddressRootSha256)
                .finish();
    }

    private static String beforeImageRoot(String markerRootSha256, String roadManifestRootSha256,
            String materialPaletteRootSha256, String archivePreflightRootSha256,
            boolean newChunk, int plannedTargetCount, String plannedTargetAddressRootSha256,
            int initialExactTargetCount, int expectedProductiveWriteCount,
            String expectedProductiveWriteRootSha256, int bridgeClearanceCellCount,
            String expectedCombinedWriteRootSha256, String bridgeClearanceRootSha256,
            String cellsRootSha256) {
        // Shared by detachBeforeImage and the LoadBeforeImage constructor; adding or reordering a
        // field changes every image root.
        return new CanonicalSha256("dtc-road-network:read-only-load-before-image:v2")
                .put(markerRootSha256)
                .put(roadManifestRootSha256).put(materialPaletteRootSha256)
                .put(archivePreflightRootSha256).put(newChunk)
                .put(plannedTargetCount).put(plannedTargetAddressRootSha256)
                .put(initialExactTargetCount)
                .put(expectedProductiveWriteCount)
                .put(expectedProductiveWriteRootSha256)
                .put(bridgeClearanceCellCount)
                .put(expectedCombinedWriteRootSha256)
                .put(bridgeClearanceRootSha256)
                .put(cellsRootSha256)
                .finish();
    }

    /**
     * Rejection without evidence, for failures before writer attribution.
     */
    private static AuditResult rejected(Outcome outcome) {
        return new AuditResult(outcome, Optional.empty());
    }

    /**
     * Rejection that keeps the writer-attributed evidence already built.
     */
    private static AuditResult rejected(Outcome outcome, AppliedRecheckEvidence evidence) {
        return new AuditResult(outcome, Optional.of(evidence));
    }

    /**
     * Builds a capture with no image; BeforeImageCapture forbids an image on any outcome but
     * CAPTURED.
     */
    private static BeforeImageCapture beforeRejected(BeforeImageOutcome outcome) {
        return new BeforeImageCapture(outcome, Optional.empty());
    }

    /** One captured target cell, the input to {@code detachBeforeImage}. */
    record BeforeImageCell(PreparedBlockWrite write, String materialRootSha256,
            String initialStateRootSha256, String targetStateRootSha256, boolean initialExact) {
        /**
         * All three roots must be well-formed SHA-256 strings; whether initialExact agrees with
         * them is checked by detachBeforeImage.
         */
        BeforeImageCell {
            Objects.requireNonNull(write, "write");
            if (!CanonicalSha256.isSha256(materialRootSha256)
                    || !CanonicalSha256.isSha256(initialStateRootSha256)
                    || !CanonicalSha256.isSha256(targetStateRootSha256)) {
                throw new IllegalArgumentException("INVALID_BEFORE_IMAGE_CELL");
            }
        }
    }

    private record ResolvedTarget(PreparedBlockWrite write, BlockState state,
            String materialRootSha256, String targetStateRootSha256) {
        /**
         * A write, its resolved runtime state, the material root and the runtime state root, all
         * required.
         */
        private ResolvedTarget {
            Objects.requireNonNull(write, "write");
            Objects.requireNonNull(state, "state");
            if (!CanonicalSha256.isSha256(materialRootSha256)
                    || !CanonicalSha256.isSha256(targetStateRootSha256)) {
                throw new IllegalArgumentException("INVALID_RESOLVED_AUDIT_TARGET");
            }
        }
    }

    private record ResolvedTargetSet(List<ResolvedTarget> targets) {
        /**
         * An immutable copy holding 1 to 4096 non-null targets.
         */
        private ResolvedTargetSet {
            targets = List.copyOf(Objects.requireNonNull(targets, "targets"));
            if (targets.isEmpty() || targets.size() > 4096
                    || targets.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("INVALID_RESOLVED_AUDIT_TARGET_SET");
            }
        }
    }

    /**
     * Block coordinates used as set and map keys; it carries no dimension because every address
     * compared lies in a single chunk.
     */
    private record Address(int x, int y, int z) {
    }

    private record RuntimeStateIdentity(String canonicalState, String rootSha256) {
        private RuntimeStateIdentity {
            // Canonical text must be non-empty and at most 2048 characters, the same limit
            // runtimeStateIdentity enforces while building it.
            if (canonicalState == null || canonicalState.isEmpty() || canonicalState.length() > 2048
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_RUNTIME_STATE_IDENTITY");
            }
        }
    }
}
