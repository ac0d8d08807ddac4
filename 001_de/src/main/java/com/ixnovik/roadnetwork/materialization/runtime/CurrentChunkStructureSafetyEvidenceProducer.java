/*
 * Issues a Capability recording, for each cell of one demand inside one current full chunk,
 * whether a structure blocks it and whether foreign structure influence is absent, present or
 * unknown. capture checks the level, chunk, gateways, demand, optional target snapshot and
 * structure resource pair, requires the native snapshot and a live read of the chunk to
 * canonicalize to the same census root, classifies each cell and hashes all inputs and results
 * into one root. Capability.current re-runs those checks on live state. The shared INSTANCE keeps
 * a per-server runtime epoch root; revoke drops it, so capabilities issued for that server stop
 * being current.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairResult;
import com.ixnovik.roadnetwork.profile.runtime.VerifiedStructureResourceSnapshotPair;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.SrvPort;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;

import org.slf4j.Logger;

/**
 * Captures conservative structure protection/foreign-influence evidence after the
 * gateways, world, chunk, and one reopened native demand are all bound to the
 * same current full chunk.
 *
 * <p>The census consumes only a complete native snapshot whose start and
 * reference counts are bounded and whose registry keys equal live registries.
 * When its canonical root also equals a current read-only local capture,
 * demanded cells may be marked as free of foreign influence. References that
 * cannot be resolved to stored pieces leave foreign influence unknown.
 */
public final class CurrentChunkStructureSafetyEvidenceProducer {
    /**
     * Single shared producer: Capability.current reaches the per-server runtime epoch roots
     * through this instance, so captures and later currency checks must go through the same
     * object.
     */
    public static final CurrentChunkStructureSafetyEvidenceProducer INSTANCE =
            new CurrentChunkStructureSafetyEvidenceProducer();

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Upper bound for the start map and for the reference map of one chunk, applied to both the
     * native snapshot and the live read; in the live read it also caps the total number of
     * referenced start chunks across all structures.
     */
    private static final int MAX_STRUCTURE_ENTRIES = 512;
    /**
     * Cumulative piece count over every start of one census, summed with addExact; exceeding it
     * makes the census unavailable rather than truncated.
     */
    private static final int MAX_STRUCTURE_PIECES = 4_096;
    /**
     * Budget for demanded cells multiplied by real local starts; for example 4 real starts allow
     * at most 262,144 demanded cells, see exceedsProbeBudget.
     */
    private static final long MAX_DEMAND_INFLUENCE_PROBES = 1_048_576L;
    // Height above a mineshaft footprint's top within which shaft extensions
    // are still attributed to that mineshaft.
    private static final int MINESHAFT_UPWARD_INFLUENCE_MARGIN = 64;
    // Margins added around each resolved remote piece box.
    private static final int REMOTE_PIECE_HORIZONTAL_MARGIN = 1;
    private static final int REMOTE_PIECE_UPWARD_MARGIN = 1;
    // Above this many pieces, a remote start collapses into one bounding envelope.
    private static final int MAX_REMOTE_PIECE_ENVELOPES = 64;

    /**
     * No value proves a cell is unprotected; the best a cell can reach is UNKNOWN protection with
     * ABSENT foreign influence.
     */
    enum Protection { BLOCKED, UNKNOWN }

    /**
     * ABSENT is the only value that lets a cell count as free of foreign influence; UNKNOWN is the
     * fallback whenever a reference cannot be tied to pieces.
     */
    enum ForeignInfluence { ABSENT, PRESENT, UNKNOWN }

    /**
     * NONE is reserved for a successful capture; CaptureResult rejects any other pairing, so each
     * rejection carries exactly one non-NONE reason.
     */
    enum Failure {
        NONE, INVALID_INPUT, NOT_CURRENT_FULL_CHUNK, INCOMPLETE_NATIVE_CENSUS,
        LIVE_CENSUS_UNAVAILABLE, NATIVE_CENSUS_MISMATCH,
        STRUCTURE_RESOURCES_UNAVAILABLE, STALE_STRUCTURE_TARGETS,
        DEMAND_OUTSIDE_CURRENT_CHUNK, WORK_BUDGET_EXCEEDED
    }

    /**
     * Per-cell verdict; both parts are required, and capture only produces the combinations
     * BLOCKED/PRESENT, UNKNOWN/UNKNOWN and UNKNOWN/ABSENT.
     */
    record CellDisposition(Protection protection, ForeignInfluence foreignInfluence) {
        public CellDisposition {
            protection = Objects.requireNonNull(protection, "protection");
            foreignInfluence = Objects.requireNonNull(foreignInfluence, "foreignInfluence");
        }

        /**
         * Used by the Capability constructor to require that every recorded extension-absent cell
         * really carries ABSENT influence.
         */
        boolean foreignAbsenceProved() {
            return foreignInfluence == ForeignInfluence.ABSENT;
        }
    }

    /** Conservative box of foreign structure influence, not a proven ownership biconditional. */
    record InfluenceEnvelope(
            String registeredStructureId,
            ChunkKey startChunk,
            String instanceIdentityRootSha256,
            String pieceGeometryRootSha256,
            long profileRevision,
            String profilePairRootSha256,
            Optional<String> resolvedTargetSnapshotRootSha256,
            int minimumX, int minimumY, int minimumZ,
            int maximumX, int maximumY, int maximumZ,
            String rootSha256
    ) {
        /**
         * The structure id is only parsed for validity and the parsed value is discarded, so the
         * string is stored as given; every hash must be a well-formed SHA-256, the revision
         * positive and the box non-inverted on all three axes.
         */
        public InfluenceEnvelope {
            ResourceId.of(Objects.requireNonNull(registeredStructureId, "registeredStructureId"));
            startChunk = Objects.requireNonNull(startChunk, "startChunk");
            if (!CanonicalSha256.isSha256(instanceIdentityRootSha256)
                    || !CanonicalSha256.isSha256(pieceGeometryRootSha256)
                    || profileRevision < 1L
                    || !CanonicalSha256.isSha256(profilePairRootSha256)
                    || minimumX > maximumX || minimumY > maximumY || minimumZ > maximumZ
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_INFLUENCE_ENVELOPE");
            }
            // An empty Optional means no captured target footprint resolved the start; a present
            // root must itself be a valid SHA-256.
            resolvedTargetSnapshotRootSha256 = Objects.requireNonNull(
                    resolvedTargetSnapshotRootSha256, "resolvedTargetSnapshotRootSha256");
            resolvedTargetSnapshotRootSha256.ifPresent(root -> {
                if (!CanonicalSha256.isSha256(root)) {
                    throw new IllegalArgumentException("INVALID_TARGET_SNAPSHOT_ROOT");
                }
            });
        }

        /**
         * Inclusive on both ends, matching the inclusive minimum and maximum coordinates stored in
         * the envelope.
         */
        public boolean contains(int x, int y, int z) {
            return x >= minimumX && x <= maximumX && y >= minimumY && y <= maximumY
                    && z >= minimumZ && z <= maximumZ;
        }

        /**
         * These three flags are constants for every envelope and do not depend on the box or the
         * hashes.
         */
        public boolean includesPiecesFoundationAndAfterPlace() { return true; }

        public boolean currentChunkOnly() { return true; }

        public boolean chunkLoadingAuthorized() { return false; }
    }

    /**
     * Enforces that a capability is present exactly when the failure is NONE; rejected builds the
     * failure form.
     */
    record CaptureResult(Optional<Capability> capability, Failure failure) {
        public CaptureResult {
            capability = Objects.requireNonNull(capability, "capability");
            failure = Objects.requireNonNull(failure, "failure");
            if (capability.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_SAFETY_CAPTURE_RESULT");
            }
        }

        static CaptureResult rejected(Failure failure) {
            return new CaptureResult(Optional.empty(), failure);
        }
    }

    /**
     * Holds the exact source objects by reference plus every root derived at capture time; the
     * private constructor requires the CAPABILITY_ISSUE token, so only captureChecked can create
     * instances.
     */
    static final class Capability {
        private final Object issueProof;
        private final MinecraftServer sourceServer;
        private final ServerLevel sourceLevel;
        private final LevelChunk sourceChunk;
        private final CurrentCityGatewaySet sourceGateways;
        private final ReopenedNativeCurrentChunkDemand sourceDemand;
        private final CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot sourceCensus;
        private final CurrentChunkStructureTargetRegistry.Snapshot sourceTargets;
        private final String structurePolicyRootSha256;
        private final String runtimeEpochRootSha256;
        private final long worldSeed;
        private final String worldIdentityRootSha256;
        private final String dimension;
        private final ChunkKey chunk;
        private final String readyIndexRootSha256;
        private final String readyGenerationRootSha256;
        private final long profileRevision;
        private final String profilePairRootSha256;
        private final String censusRootSha256;
        private final List<InfluenceEnvelope> influences;
        private final Map<Address, CellDisposition> cells;
        private final List<Address> mineshaftExtensionAbsentCells;
        private final boolean vanillaMineshaftExcavatable;
        private final String rootSha256;

        private Capability(
                Object issueProof, MinecraftServer sourceServer, ServerLevel sourceLevel,
                LevelChunk sourceChunk, CurrentCityGatewaySet sourceGateways,
                ReopenedNativeCurrentChunkDemand sourceDemand,
                CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot sourceCensus,
                CurrentChunkStructureTargetRegistry.Snapshot sourceTargets, String structurePolicyRootSha256,
                String runtimeEpochRootSha256,
                long worldSeed, String worldIdentityRootSha256, String dimension,
                ChunkKey chunk, String readyIndexRootSha256,
                String readyGenerationRootSha256, long profileRevision,
                String profilePairRootSha256, String censusRootSha256,
                List<InfluenceEnvelope> influences, Map<Address, CellDisposition> cells,
                List<Address> mineshaftExtensionAbsentCells,
                boolean vanillaMineshaftExcavatable, String rootSha256) {
            // Besides null and hash checks, the cell count must equal the demand's physical slice
            // uniqueCells, and every extension-absent address must be one of the cells with ABSENT
            // influence. sourceTargets is not checked here because a capture without a target
            // snapshot passes null.
            if (issueProof != CAPABILITY_ISSUE || sourceServer == null || sourceLevel == null
                    || sourceChunk == null || sourceGateways == null || sourceDemand == null
                    || sourceCensus == null || structurePolicyRootSha256 == null
                    || !CanonicalSha256.isSha256(structurePolicyRootSha256)
                    || !CanonicalSha256.isSha256(runtimeEpochRootSha256)
                    || !CanonicalSha256.isSha256(worldIdentityRootSha256)
                    || dimension == null || chunk == null
                    || !CanonicalSha256.isSha256(readyIndexRootSha256)
                    || !CanonicalSha256.isSha256(readyGenerationRootSha256)
                    || profileRevision < 1L || !CanonicalSha256.isSha256(profilePairRootSha256)
                    || !CanonicalSha256.isSha256(censusRootSha256) || influences == null
                    || cells == null || cells.isEmpty()
                    || cells.size() != sourceDemand.physicalSlice().uniqueCells()
                    || mineshaftExtensionAbsentCells == null
                    || mineshaftExtensionAbsentCells.stream().anyMatch(address -> !cells.containsKey(address)
                            || !cells.get(address).foreignAbsenceProved())
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_CURRENT_CHUNK_STRUCTURE_SAFETY_CAPABILITY");
            }
            this.issueProof = issueProof;
            this.sourceServer = sourceServer;
            this.sourceLevel = sourceLevel;
            this.sourceChunk = sourceChunk;
            this.sourceGateways = sourceGateways;
            this.sourceDemand = sourceDemand;
            this.sourceCensus = sourceCensus;
            this.sourceTargets = sourceTargets;
            this.structurePolicyRootSha256 = structurePolicyRootSha256;
            this.runtimeEpochRootSha256 = runtimeEpochRootSha256;
            this.worldSeed = worldSeed;
            this.worldIdentityRootSha256 = worldIdentityRootSha256;
            // The dimension is normalized through ResourceId, and current compares the level's
            // dimension string and the demand's dimension against this normalized form.
            this.dimension = ResourceId.of(dimension).toString();
            this.chunk = chunk;
            this.readyIndexRootSha256 = readyIndexRootSha256;
            this.readyGenerationRootSha256 = readyGenerationRootSha256;
            this.profileRevision = profileRevision;
            this.profilePairRootSha256 = profilePairRootSha256;
            this.censusRootSha256 = censusRootSha256;
            // Copies freeze the envelopes, cells and extension-absent list so later changes to the
            // capture's working collections cannot alter an issued capability.
            this.influences = List.copyOf(influences);
            this.cells = Map.copyOf(cells);
            this.mineshaftExtensionAbsentCells = List.copyOf(mineshaftExtensionAbsentCells);
            this.vanillaMineshaftExcavatable = vanillaMineshaftExcavatable;
            this.rootSha256 = rootSha256;
        }

        /**
         * Only demanded cells have a verdict; asking for any other position throws instead of
         * returning a default disposition.
         */
        public CellDisposition dispositionAt(int x, int y, int z) {
            CellDisposition disposition = cells.get(new Address(x, y, z));
            if (disposition == null) {
                throw new IllegalArgumentException("UNDEMANDED_STRUCTURE_SAFETY_CELL");
            }
            return disposition;
        }

        /**
         * Every source object must be the identical instance the capability was built from, the
         * policy root must match by value, and the capability must still be current.
         */
        public boolean issuedFor(
                ServerLevel level, LevelChunk chunk, CurrentCityGatewaySet gateways,
                ReopenedNativeCurrentChunkDemand demand,
                CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census,
                CurrentChunkStructureTargetRegistry.Snapshot targets, String structurePolicyRootSha256) {
            return issueProof == CAPABILITY_ISSUE && sourceLevel == level
                    && sourceChunk == chunk && sourceGateways == gateways
                    && sourceDemand == demand && sourceCensus == census && sourceTargets == targets
                    && this.structurePolicyRootSha256.equals(structurePolicyRootSha256) && current();
        }

        /**
         * Re-derives each fact the capability was issued on and answers false on the first
         * mismatch; any RuntimeException from live lookups also yields false rather than
         * propagating.
         */
        public boolean current() {
            try {
                // Cheap identity, seed, dimension, chunk position and gateway root checks run
                // before the full-chunk and live-census work; the runtime epoch root comparison
                // fails after revoke because the lookup then returns null. The mineshaft class is
                // re-checked only when this capability ignored mineshaft starts because of it.
                if (this.issueProof != CAPABILITY_ISSUE || this.sourceLevel.m_7654_() != this.sourceServer
                        || !this.sourceGateways.requireCurrent(this.sourceLevel)
                        || this.sourceLevel.m_7328_() != this.worldSeed
                        || !this.sourceLevel.m_46472_().m_135782_().toString().equals(this.dimension)
                        || !this.chunk.equals(this.sourceDemand.chunk())
                        || !this.dimension.equals(this.sourceDemand.dimension())
                        || this.sourceChunk.m_7697_().f_45578_ != this.chunk.x()
                        || this.sourceChunk.m_7697_().f_45579_ != this.chunk.z()
                        || !currentFullChunk(this.sourceLevel, this.sourceChunk)
                        || !this.readyIndexRootSha256.equals(this.sourceGateways.index().canonicalRootSha256())
                        || !this.readyGenerationRootSha256.equals(
                                this.sourceGateways.index().generation().canonicalRootSha256())
                        || !this.worldIdentityRootSha256.equals(
                                this.sourceGateways.index().generation().world().worldIdentityRootSha256())
                        || !this.runtimeEpochRootSha256.equals(
                                INSTANCE.currentRuntimeEpochRoot(this.sourceServer))
                        || (this.vanillaMineshaftExcavatable
                                && !vanillaMineshaftClassCurrent(this.sourceLevel))) return false;
                // The structure resources must still be accepted with the same reload revision and
                // pair root recorded at capture.
                VerifiedStructureResourceSnapshotPair pair = currentResources().orElse(null);
                if (pair == null || pair.reloadRevision() != this.profileRevision
                        || !pair.rootSha256().equals(this.profilePairRootSha256)) return false;
                // A null target snapshot means none was bound at capture; a bound one must still
                // be current and tied to the same resource revision and pair root.
                if (this.sourceTargets != null && (!this.sourceTargets.requireCurrent(
                        this.sourceLevel, this.sourceGateways)
                        || this.sourceTargets.resourceReloadRevision() != this.profileRevision
                        || !this.sourceTargets.resourcePairRootSha256().equals(this.profilePairRootSha256))) return false;
                // A fresh live census must hash to the recorded root, so any change to the chunk's
                // starts, pieces or references makes the capability stale.
                return captureLiveCensus(this.sourceLevel, this.sourceChunk, this.chunk)
                        .filter(facts -> facts.rootSha256().equals(this.censusRootSha256))
                        .isPresent()
                        // Cells accepted outside mineshaft extensions at issuance
                        // must still hold no possible extension block.
                        && this.mineshaftExtensionAbsentCells.stream().allMatch(address ->
                                !possibleVanillaMineshaftVerticalExtension(this.sourceChunk, address));
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        public String rootSha256() { return this.rootSha256; }

        public String censusRootSha256() { return this.censusRootSha256; }

        public String runtimeEpochRootSha256() { return this.runtimeEpochRootSha256; }

        public long profileRevision() { return this.profileRevision; }

        public String profilePairRootSha256() { return this.profilePairRootSha256; }

        public List<InfluenceEnvelope> influences() { return this.influences; }

        public int demandedCells() { return this.cells.size(); }

        public boolean completeCurrentChunkCensus() { return true; }

        public boolean chunkLoadingAuthorized() { return false; }

        public boolean materializationAuthorized() { return false; }
    }

    /**
     * Private identity token; passing anything else to the Capability constructor throws.
     */
    private static final Object CAPABILITY_ISSUE = new Object();
    /**
     * Keyed by server identity; an entry is created on the first capture for a server and removed
     * by revoke.
     */
    private final Map<MinecraftServer, String> runtimeEpochRoots = new IdentityHashMap<>();
    /**
     * Chunks already logged per server, so the mineshaft census message is written at most once
     * per chunk until revoke.
     */
    private final Map<MinecraftServer, Set<ChunkKey>> loggedMineshaftCensus = new IdentityHashMap<>();
    /**
     * Incremented only when a new epoch root is created, so a capture after revoke yields a root
     * different from the revoked one even with unchanged gateways.
     */
    private long nextRuntimeEpoch = 1L;

    private CurrentChunkStructureSafetyEvidenceProducer() {}

    /**
     * Any RuntimeException from the checked path, including hash or Capability validation
     * failures, is reported as INVALID_INPUT.
     */
    CaptureResult capture(
            ServerLevel level, LevelChunk chunk, CurrentCityGatewaySet gateways,
            ReopenedNativeCurrentChunkDemand demand,
            CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census,
            CurrentChunkStructureTargetRegistry.Snapshot targets, String structurePolicyRootSha256) {
        try {
            return captureChecked(level, chunk, gateways, demand, census, targets,
                    structurePolicyRootSha256);
        } catch (RuntimeException ignored) {
            return CaptureResult.rejected(Failure.INVALID_INPUT);
        }
    }

    private CaptureResult captureChecked(
            ServerLevel level, LevelChunk chunk, CurrentCityGatewaySet gateways,
            ReopenedNativeCurrentChunkDemand demand,
            CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census,
            CurrentChunkStructureTargetRegistry.Snapshot targets, String structurePolicyRootSha256) {
        // Targets may be null; every other input is required and the policy root must be a
        // well-formed SHA-256.
        if (level == null || chunk == null || gateways == null || demand == null
                || census == null || !CanonicalSha256.isSha256(structurePolicyRootSha256)) {
            return CaptureResult.rejected(Failure.INVALID_INPUT);
        }
        // The chunk key comes from the demand, and the supplied chunk must sit at that key, belong
        // to this level and be a current full chunk.
        ChunkKey key = demand.chunk();
        String dimension = level.m_46472_().m_135782_().toString();
        if (!gateways.requireCurrent(level) || !dimension.equals(demand.dimension())
                || chunk.m_62953_() != level || chunk.m_7697_().f_45578_ != key.x()
                || chunk.m_7697_().f_45579_ != key.z() || !currentFullChunk(level, chunk)) {
            return CaptureResult.rejected(Failure.NOT_CURRENT_FULL_CHUNK);
        }
        // The native snapshot must declare itself complete before any resource or census work is
        // done.
        if (!census.complete()) return CaptureResult.rejected(Failure.INCOMPLETE_NATIVE_CENSUS);
        VerifiedStructureResourceSnapshotPair pair = currentResources().orElse(null);
        if (pair == null) return CaptureResult.rejected(Failure.STRUCTURE_RESOURCES_UNAVAILABLE);
        // A supplied target snapshot must be current for these gateways and built against the same
        // resource revision and pair root as the accepted pair.
        if (targets != null && (!targets.requireCurrent(level, gateways)
                || targets.resourceReloadRevision() != pair.reloadRevision()
                || !targets.resourcePairRootSha256().equals(pair.rootSha256()))) {
            return CaptureResult.rejected(Failure.STALE_STRUCTURE_TARGETS);
        }
        // The native snapshot must canonicalize to the same census as a live read of the chunk.
        Optional<CensusFacts> nativeFacts = canonicalizeNativeCensus(level, key, census);
        // A missing live census is reported before a missing or differing native census, so
        // LIVE_CENSUS_UNAVAILABLE takes precedence over NATIVE_CENSUS_MISMATCH.
        Optional<CensusFacts> facts = captureLiveCensus(level, chunk, key);
        if (facts.isEmpty()) return CaptureResult.rejected(Failure.LIVE_CENSUS_UNAVAILABLE);
        if (nativeFacts.isEmpty() || !nativeFacts.orElseThrow().rootSha256().equals(
                facts.orElseThrow().rootSha256())) {
            return CaptureResult.rejected(Failure.NATIVE_CENSUS_MISMATCH);
        }

        // One bad demanded cell empties the whole list, so a single out-of-chunk, out-of-height or
        // duplicate cell rejects the demand.
        List<Address> demandedAddresses = demandAddresses(demand, key, level);
        if (demandedAddresses.isEmpty()) {
            return CaptureResult.rejected(Failure.DEMAND_OUTSIDE_CURRENT_CHUNK);
        }
        CensusFacts census0 = facts.orElseThrow();
        // For example 1,000 demanded cells with 2,000 real starts exceed the budget, since
        // 1,048,576 / 2,000 is 524.
        if (exceedsProbeBudget(demandedAddresses.size(), census0.realStartCount())) {
            return CaptureResult.rejected(Failure.WORK_BUDGET_EXCEEDED);
        }
        // When the registered mineshaft is exactly the vanilla class, mineshaft starts and
        // references are excluded from blocking, envelopes and unresolved-reference checks.
        boolean vanillaMineshaftExcavatable = vanillaMineshaftClassCurrent(level);
        // Counts real starts that still block after the mineshaft exclusion; any nonzero count
        // makes classify return BLOCKED/PRESENT for the whole demand.
        int blockedForeignStarts = (int) census0.starts().stream()
                .filter(start -> !start.explicitlyAbsent())
                .filter(start -> !roadMayExcavateVanillaMineshaft(
                        vanillaMineshaftExcavatable, start.registeredStructureId()))
                .count();
        // Envelope construction throws on arithmetic overflow or invalid envelope data; that is
        // reported as an unavailable live census.
        List<InfluenceEnvelope> influences;
        try {
            influences = influenceEnvelopes(level, key, census0, targets, pair,
                    vanillaMineshaftExcavatable);
        } catch (RuntimeException ignored) {
            return CaptureResult.rejected(Failure.LIVE_CENSUS_UNAVAILABLE);
        }
        // Complete means every non-excluded reference is matched by exactly one real local start.
        boolean complete = !hasUnresolvedReference(census0, vanillaMineshaftExcavatable);
        List<InfluenceEnvelope> remoteInfluences = List.of();
        if (!complete) {
            // Unresolved references are resolved to the stored pieces of their
            // loaded start chunks; if any cannot be, they all stay unresolved.
            List<InfluenceEnvelope> remote = remoteReferencePieceEnvelopes(
                    level, key, census0, pair, vanillaMineshaftExcavatable);
            // Null means at least one pending reference could not be resolved; the census then
            // stays incomplete and no remote envelope is used.
            if (remote != null) {
                remoteInfluences = remote;
                complete = true;
                var merged = new ArrayList<InfluenceEnvelope>(influences);
                merged.addAll(remoteInfluences);
                influences = List.copyOf(merged);
            }
        }
        // The first two arguments are always true here, so the base is BLOCKED/PRESENT with
        // blocking starts, otherwise UNKNOWN/UNKNOWN while incomplete, otherwise UNKNOWN/ABSENT.
        CellDisposition disposition = classify(true, true, blockedForeignStarts, !complete);
        // Without local starts, unresolved mineshaft references may be bounded
        // from above by their captured footprints.
        OptionalInt mineshaftBound = (census0.realStartCount() == 0 && !complete
                && vanillaMineshaftClassCurrent(level))
                ? remoteMineshaftReferencesUpperInfluenceY(
                        census0.references(), key, targets == null ? null : targets.footprints())
                : OptionalInt.empty();
        // Logged only while references remain unresolved and at least one of them is a mineshaft.
        if (!complete && census0.references().stream().anyMatch(reference ->
                "minecraft:mineshaft".equals(reference.registeredStructureId()))) {
            logMineshaftCensusOnce(level.m_7654_(), key, census0.references(),
                    targets, mineshaftBound);
        }
        Map<Address, CellDisposition> cells = new HashMap<>();
        List<Address> extensionAbsentCells = new ArrayList<>();
        // demandedAddresses is sorted, so cells are classified and later hashed in a fixed x, y, z
        // order.
        for (Address address : demandedAddresses) {
            CellDisposition cell = disposition;
            if (mineshaftBound.isPresent()) {
                // For upperY 80 the lower edge is 16: cells above 80 become ABSENT, cells 17 to 80
                // become ABSENT unless they hold a possible extension block, and cells at 16 or
                // below keep the base disposition.
                int upperY = mineshaftBound.getAsInt();
                int lowerY = upperY - MINESHAFT_UPWARD_INFLUENCE_MARGIN;
                boolean upperBandCell = address.y() > lowerY && address.y() <= upperY;
                boolean bespokeExtension = upperBandCell
                        && possibleVanillaMineshaftVerticalExtension(chunk, address);
                if (remoteMineshaftCellDisjointFromPieces(
                        address.y(), lowerY, upperY, bespokeExtension)) {
                    // Cells in the upper band are recorded so the capability can
                    // re-check that they still hold no extension block.
                    cell = new CellDisposition(Protection.UNKNOWN, ForeignInfluence.ABSENT);
                    // Only band cells are recorded, because cells above upperY do not depend on
                    // block contents and need no re-check.
                    if (upperBandCell) extensionAbsentCells.add(address);
                }
            }
            // Envelope containment is applied last, so it overrides both the base disposition and
            // any mineshaft-derived ABSENT verdict.
            if (!influences.isEmpty() && influences.stream().anyMatch(
                    influence -> influence.contains(address.x(), address.y(), address.z()))) {
                cell = new CellDisposition(Protection.BLOCKED, ForeignInfluence.PRESENT);
            }
            // demandAddresses already removes duplicates, so a repeated address here is treated as
            // invalid input.
            if (cells.put(address, cell) != null) {
                return CaptureResult.rejected(Failure.INVALID_INPUT);
            }
        }
        MinecraftServer server = level.m_7654_();
        // Created on the first capture for this server and reused afterwards, even if the gateway
        // roots have since changed.
        String runtimeEpochRoot = runtimeEpochRoot(server, gateways);
        CityRoadGatewayContractV1.WorldIdentity identity = gateways.index().generation().world();
        // The placeholder keeps the hash input sequence the same length whether or not a target
        // snapshot was bound.
        String targetSnapshotRoot = targets == null
                ? "<no-resolved-target-snapshot>" : targets.rootSha256();
        // Field order is fixed and counts precede each variable-length group, so two captures
        // differing only in how items split between groups still hash differently.
        CanonicalSha256 fingerprint = new CanonicalSha256(
                        "dtc-road-network:current-chunk-structure-safety-capability:v1")
                .put(runtimeEpochRoot).put(level.m_7328_())
                .put(identity.worldIdentityRootSha256()).put(dimension)
                .put(key.x()).put(key.z()).put(gateways.index().canonicalRootSha256())
                .put(gateways.index().generation().canonicalRootSha256())
                .put(demand.rootSha256()).put(demand.sourceChunkRootSha256())
                .put(census0.rootSha256()).put(census0.starts().size())
                .put(census0.references().size()).put(pair.reloadRevision())
                .put(pair.rootSha256()).put(structurePolicyRootSha256).put(targetSnapshotRoot)
                .put(vanillaMineshaftExcavatable).put(influences.size()).put(cells.size())
                .put(extensionAbsentCells.size());
        influences.forEach(influence -> fingerprint.put(influence.rootSha256()));
        extensionAbsentCells.forEach(address -> fingerprint.put(address.x())
                .put(address.y()).put(address.z()));
        // Iterating the sorted demanded addresses rather than the HashMap keeps the cell portion
        // of the fingerprint in a deterministic order.
        demandedAddresses.forEach(address -> {
            CellDisposition cell = cells.get(address);
            fingerprint.put(address.x()).put(address.y()).put(address.z())
                    .put(cell.protection().name()).put(cell.foreignInfluence().name());
        });
        String rootSha256 = fingerprint.finish();
        // The capability keeps the native census object and the live census root; current later
        // compares only the live root.
        Capability capability = new Capability(CAPABILITY_ISSUE, server, level, chunk,
                gateways, demand, census, targets, structurePolicyRootSha256, runtimeEpochRoot,
                level.m_7328_(), identity.worldIdentityRootSha256(), dimension, key,
                gateways.index().canonicalRootSha256(),
                gateways.index().generation().canonicalRootSha256(),
                pair.reloadRevision(), pair.rootSha256(),
                census0.rootSha256(), influences, cells, extensionAbsentCells,
                vanillaMineshaftExcavatable, rootSha256);
        return new CaptureResult(Optional.of(capability), Failure.NONE);
    }

    /**
     * Removing the epoch root makes every capability issued for this server fail current, and the
     * next capture creates a root from a new counter value.
     */
    public synchronized void revoke(MinecraftServer server) {
        if (server != null) {
            runtimeEpochRoots.remove(server);
            loggedMineshaftCensus.remove(server);
        }
    }

    /** Logs the mineshaft reference census once per server and chunk. */
    private synchronized void logMineshaftCensusOnce(
            MinecraftServer server, ChunkKey key,
            List<ReferenceFact> references,
            CurrentChunkStructureTargetRegistry.Snapshot targets, OptionalInt mineshaftBound) {
        // Set.add returns true only for a chunk not yet logged for this server, which limits the
        // message to once per chunk.
        if (server != null
                && loggedMineshaftCensus.computeIfAbsent(server, ignored -> new HashSet<>()).add(key)) {
            LOGGER.info("DTC Road mineshaft local reference chunk={} references={} "
                            + "target_snapshot={} captured_footprints={} bound_top={}",
                    key, references, targets != null,
                    targets == null ? 0 : targets.footprints().size(),
                    mineshaftBound.isPresent()
                            ? Integer.toString(mineshaftBound.getAsInt()) : "UNAVAILABLE");
        }
    }

    /**
     * The root mixes the next counter value with the gateway index and generation roots present
     * when the entry is first created.
     */
    private synchronized String runtimeEpochRoot(
            MinecraftServer server, CurrentCityGatewaySet gateways) {
        if (server == null || gateways == null) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_RUNTIME_EPOCH");
        }
        return runtimeEpochRoots.computeIfAbsent(server, key ->
                new CanonicalSha256("dtc-road-network:current-chunk-structure-runtime-epoch:v1")
                        .put(nextRuntimeEpoch++).put(gateways.index().canonicalRootSha256())
                        .put(gateways.index().generation().canonicalRootSha256()).finish());
    }

    /**
     * Returns null for a server never captured or already revoked, which current treats as a
     * mismatch.
     */
    private synchronized String currentRuntimeEpochRoot(MinecraftServer server) {
        return runtimeEpochRoots.get(server);
    }

    /**
     * Any exception or a non-accepted result is reported as absent resources, so callers only see
     * an accepted pair.
     */
    private static Optional<VerifiedStructureResourceSnapshotPair> currentResources() {
        try {
            StructureResourceSnapshotPairResult result = DtcRoadNetwork.structureResourceSnapshots();
            return result.accepted() ? result.pair() : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Cells must match the physical slice count, lie in the chunk's 16-wide column and have y from
     * m_141937_ up to but excluding m_151558_() - 1; for chunk x = -1, x values -16 to -1 qualify
     * because floorDiv(-1, 16) is -1.
     */
    private static List<Address> demandAddresses(
            ReopenedNativeCurrentChunkDemand demand, ChunkKey chunk, ServerLevel level) {
        if (demand.cells().isEmpty()
                || demand.cells().size() != demand.physicalSlice().uniqueCells()) return List.of();
        TreeSet<Address> addresses = new TreeSet<>();
        for (CompleteNativeEvidenceDemand.Cell cell : demand.cells()) {
            Address address = new Address(cell.x(), cell.y(), cell.z());
            if (Math.floorDiv(address.x(), 16) != chunk.x()
                    || Math.floorDiv(address.z(), 16) != chunk.z()
                    || address.y() < level.m_141937_()
                    || address.y() >= level.m_151558_() - 1
                    || !addresses.add(address)) {
                return List.of();
            }
        }
        // The TreeSet orders addresses by x, then y, then z via Address.compareTo.
        return List.copyOf(addresses);
    }

    private static Optional<CensusFacts> canonicalizeNativeCensus(
            ServerLevel level, ChunkKey chunk,
            CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot native0) {
        try {
            // Declared counts must match the actual map and list sizes, and both stay within
            // MAX_STRUCTURE_ENTRIES.
            if (!native0.complete() || native0.declaredStarts() != native0.starts().size()
                    || native0.declaredReferences() != native0.references().size()
                    || native0.starts().size() > MAX_STRUCTURE_ENTRIES
                    || native0.references().size() > MAX_STRUCTURE_ENTRIES) return Optional.empty();
            Registry<Structure> registry = level.m_9598_()
                    .m_6632_(Registries.f_256944_).orElse(null);
            if (registry == null) return Optional.empty();
            var starts = new ArrayList<StartFact>(native0.starts().size());
            int pieceCount = 0;
            for (var entry : native0.starts().entrySet()) {
                Object key = entry.getKey();
                var start = entry.getValue();
                // The start must be recorded under the very Structure object it names, not merely
                // an equal one.
                if (!(key instanceof Structure structure) || start == null || start.structureKey() != key) {
                    return Optional.empty();
                }
                // The registry round trip must return the same object, and the recorded id must
                // equal the registry id, so stale or foreign structure objects fail the census.
                ResourceLocation id = registry.m_7981_(structure);
                if (id == null || registry.m_7745_(id) != structure
                        || !id.toString().equals(start.registeredStructureId())) return Optional.empty();
                // addExact guards the running total before the piece cap is checked.
                pieceCount = Math.addExact(pieceCount, start.pieces().size());
                if (pieceCount > MAX_STRUCTURE_PIECES) return Optional.empty();
                // Invalid geometry from the native start throws and is caught below, yielding an
                // empty census.
                starts.add(StartFact.fromNative(start));
            }
            var references = new ArrayList<ReferenceFact>(native0.references().size());
            for (var reference : native0.references()) {
                if (!(reference.structureKey() instanceof Structure structure)) return Optional.empty();
                ResourceLocation id = registry.m_7981_(structure);
                if (id == null || registry.m_7745_(id) != structure) return Optional.empty();
                // The reference id is taken from the live registry, so only the structure object
                // itself needs to validate.
                references.add(new ReferenceFact(id.toString(), reference.startChunk()));
            }
            // Goes through the same CensusFacts.create as the live read, so equal content gives
            // equal roots regardless of map order.
            return Optional.of(CensusFacts.create(level, chunk, starts, references));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<CensusFacts> captureLiveCensus(ServerLevel level,
            LevelChunk chunk, ChunkKey chunkKey) {
        try {
            if (!currentFullChunk(level, chunk)) return Optional.empty();
            // Two live maps from the chunk: Structure to StructureStart, and Structure to a set of
            // packed chunk positions.
            var startStorage = chunk.m_6633_();
            var referenceStorage = chunk.m_62769_();
            if (startStorage == null || referenceStorage == null
                    || startStorage.size() > MAX_STRUCTURE_ENTRIES
                    || referenceStorage.size() > MAX_STRUCTURE_ENTRIES) return Optional.empty();
            Registry<Structure> registry = level.m_9598_()
                    .m_6632_(Registries.f_256944_).orElse(null);
            if (registry == null) return Optional.empty();
            // Entries are copied before iteration and re-verified afterwards, so a concurrent
            // change to the storage is detected rather than half-read.
            List<Map.Entry<Structure, StructureStart>> starts = List.copyOf(startStorage.entrySet());
            var starts0 = new ArrayList<StartFact>(starts.size());
            int pieceCount = 0;
            for (var entry : starts) {
                Structure structure = entry.getKey();
                StructureStart start = entry.getValue();
                if (structure == null || start == null) return Optional.empty();
                ResourceLocation id = registry.m_7981_(structure);
                if (id == null || registry.m_7745_(id) != structure
                        || (start != StructureStart.f_73561_ && start.m_226861_() != structure)) {
                    return Optional.empty();
                }
                // The f_73561_ sentinel start is recorded as an explicitly absent start at this
                // chunk, with no bounds or pieces.
                if (start == StructureStart.f_73561_) {
                    starts0.add(StartFact.absent(id.toString(), chunkKey));
                    continue;
                }
                ChunkPos sourceChunk = start.m_163625_();
                BoundingBox box = start.m_73601_();
                List<StructurePiece> pieces = start.m_73602_();
                // A real start must pass m_73603_, have a box and at least one piece, and have
                // started in this very chunk.
                if (!start.m_73603_() || sourceChunk == null || box == null || pieces == null
                        || pieces.isEmpty() || sourceChunk.f_45578_ != chunkKey.x()
                        || sourceChunk.f_45579_ != chunkKey.z()) return Optional.empty();
                pieceCount = Math.addExact(pieceCount, pieces.size());
                if (pieceCount > MAX_STRUCTURE_PIECES) return Optional.empty();
                BoxFact stored = BoxFact.of(box);
                ArrayList<BoxFact> pieceFacts = new ArrayList<>(pieces.size());
                for (StructurePiece piece : pieces) {
                    if (piece == null || piece.m_73547_() == null) return Optional.empty();
                    BoxFact fact = BoxFact.of(piece.m_73547_());
                    // Every piece box must fit inside the start's stored box; one escaping piece
                    // makes the census unavailable.
                    if (!stored.contains(fact)) return Optional.empty();
                    pieceFacts.add(fact);
                }
                starts0.add(StartFact.present(id.toString(),
                        new ChunkKey(sourceChunk.f_45578_, sourceChunk.f_45579_), stored, pieceFacts));
            }
            var references = new ArrayList<ReferenceFact>();
            var expectedReferenceChunks = new IdentityHashMap<Structure, Set<ChunkKey>>();
            int referenceCount = 0;
            List<Map.Entry<Structure, LongSet>> references0 = List.copyOf(referenceStorage.entrySet());
            for (var referenceEntry : references0) {
                Structure structure = referenceEntry.getKey();
                LongSet keys = referenceEntry.getValue();
                if (structure == null || keys == null) return Optional.empty();
                ResourceLocation id = registry.m_7981_(structure);
                if (id == null || registry.m_7745_(id) != structure) return Optional.empty();
                // Written as a subtraction to avoid overflow: with 500 references already counted
                // and 13 more, 500 > 499 rejects the census.
                int source = keys.size();
                if (source < 0 || source > MAX_STRUCTURE_ENTRIES
                        || referenceCount > MAX_STRUCTURE_ENTRIES - source) return Optional.empty();
                referenceCount += source;
                int observed = 0;
                var expected = new HashSet<ChunkKey>();
                LongIterator iterator = keys.iterator();
                while (iterator.hasNext()) {
                    // Each packed long is decoded with ChunkPos helpers; the same chunk twice
                    // under one structure makes the census unavailable.
                    long packed = iterator.nextLong();
                    observed++;
                    ChunkKey relatedChunk = new ChunkKey(
                            ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
                    if (!expected.add(relatedChunk)) return Optional.empty();
                    references.add(new ReferenceFact(id.toString(), relatedChunk));
                }
                // The iterator must yield exactly the reported size, and a structure may appear
                // only once in the reference map.
                if (observed != source || expectedReferenceChunks.put(structure, Set.copyOf(expected)) != null) {
                    return Optional.empty();
                }
            }
            // The storage must not have changed while it was read.
            for (var entry : starts) {
                // Each start must still be the identical object read earlier.
                if (startStorage.get(entry.getKey()) != entry.getValue()) return Optional.empty();
            }
            for (var entry : references0) {
                LongSet current = referenceStorage.get(entry.getKey());
                // Each reference set must be the same object with the same size and the same
                // decoded chunks as before.
                if (current != entry.getValue() || current.size() != entry.getValue().size()) return Optional.empty();
                var currentChunks = new HashSet<ChunkKey>();
                LongIterator iterator = current.iterator();
                while (iterator.hasNext()) {
                    long packed = iterator.nextLong();
                    currentChunks.add(new ChunkKey(
                            ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed)));
                }
                if (!currentChunks.equals(expectedReferenceChunks.get(entry.getKey()))) {
                    return Optional.empty();
                }
            }
            // The map sizes and the full-chunk status are checked again after reading, so entries
            // added or the chunk unloaded mid-read are caught.
            if (startStorage.size() != starts.size() || referenceStorage.size() != references0.size()
                    || references.size() != referenceCount || !currentFullChunk(level, chunk)) {
                return Optional.empty();
            }
            return Optional.of(CensusFacts.create(level, chunkKey, starts0, references));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Each blocking local start gets one envelope covering the whole chunk column, not just its
     * pieces; for chunk (2, -3) that is x 32 to 47 and z -48 to -33, from m_141937_ up to
     * m_151558_() - 2.
     */
    private static List<InfluenceEnvelope> influenceEnvelopes(
            ServerLevel level, ChunkKey chunk, CensusFacts facts,
            CurrentChunkStructureTargetRegistry.Snapshot targets,
            VerifiedStructureResourceSnapshotPair pair, boolean vanillaMineshaftExcavatable) {
        int minX = Math.multiplyExact(chunk.x(), 16), minZ = Math.multiplyExact(chunk.z(), 16);
        int maxX = Math.addExact(minX, 15), maxZ = Math.addExact(minZ, 15);
        int minY = level.m_141937_();
        int maxY = Math.subtractExact(level.m_151558_() - 1, 1);
        var list = new ArrayList<InfluenceEnvelope>(facts.realStartCount());
        for (StartFact start : facts.starts()) {
            if (start.explicitlyAbsent() || roadMayExcavateVanillaMineshaft(
                    vanillaMineshaftExcavatable, start.registeredStructureId())) continue;
            // A footprint matches only with the same id, start chunk, piece geometry root and
            // exact box; matches.size() == 1 implies targets is non-null.
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> matches = targets == null
                    ? List.of() : targets.footprints().stream()
                    .filter(footprint -> footprint.registeredStructureId().equals(
                            start.registeredStructureId()))
                    .filter(footprint -> footprint.startChunk().equals(start.startChunk()))
                    .filter(footprint -> footprint.pieceGeometryRootSha256().equals(
                            start.pieceGeometryRootSha256()))
                    .filter(footprint -> sameBox(footprint.box(), start.bounds())).toList();
            // Exactly one match resolves the start to the target snapshot; zero or several leave
            // it unresolved.
            Optional<String> resolvedRoot = matches.size() == 1
                    ? Optional.of(targets.rootSha256()) : Optional.empty();
            // Without a single match the instance root is synthesized from seed, dimension, id,
            // start chunk, geometry and census root.
            String instanceRoot = matches.size() == 1 ? matches.get(0).instanceIdentityRootSha256()
                    : new CanonicalSha256("dtc-road-network:native-current-chunk-structure-instance:v1")
                            .put(level.m_7328_()).put(level.m_46472_().m_135782_().toString())
                            .put(start.registeredStructureId()).put(start.startChunk().x())
                            .put(start.startChunk().z()).put(start.pieceGeometryRootSha256())
                            .put(facts.rootSha256()).finish();
            String rootSha256 = new CanonicalSha256(
                            "dtc-road-network:current-chunk-conservative-influence:v1")
                    .put(facts.rootSha256()).put(start.registeredStructureId())
                    .put(start.startChunk().x()).put(start.startChunk().z()).put(instanceRoot)
                    .put(start.pieceGeometryRootSha256()).put(pair.reloadRevision())
                    .put(pair.rootSha256())
                    .put(resolvedRoot.orElse("<unresolved-target-profile>"))
                    .put(minX).put(minY).put(minZ).put(maxX).put(maxY).put(maxZ).finish();
            list.add(new InfluenceEnvelope(start.registeredStructureId(), start.startChunk(),
                    instanceRoot, start.pieceGeometryRootSha256(), pair.reloadRevision(),
                    pair.rootSha256(), resolvedRoot, minX, minY, minZ, maxX, maxY, maxZ, rootSha256));
        }
        // Sorted by id, start chunk and instance root so the fingerprint, which hashes envelopes
        // in list order, is deterministic.
        list.sort(Comparator.comparing(InfluenceEnvelope::registeredStructureId)
                .thenComparing(InfluenceEnvelope::startChunk)
                .thenComparing(InfluenceEnvelope::instanceIdentityRootSha256));
        return List.copyOf(list);
    }

    /**
     * Expands each piece of a complete start that lives in another loaded chunk
     * into a conservative envelope (piece box plus bounded margins, reaching
     * down to the world bottom). Returns {@code null} when any reference cannot
     * be resolved; callers keep the conservative disposition then.
     */
    private static List<InfluenceEnvelope> remoteReferencePieceEnvelopes(
            ServerLevel level, ChunkKey chunk, CensusFacts facts,
            VerifiedStructureResourceSnapshotPair pair, boolean vanillaMineshaftExcavatable) {
        try {
            Registry<Structure> registry = level.m_9598_()
                    .m_6632_(Registries.f_256944_).orElse(null);
            if (registry == null) return null;
            var envelopes = new ArrayList<InfluenceEnvelope>();
            TreeSet<ReferenceFact> pending = new TreeSet<>();
            // A reference is pending unless exactly one real local start has its id and start
            // chunk; the TreeSet removes duplicates and fixes the order.
            for (ReferenceFact reference : facts.references()) {
                if (roadMayExcavateVanillaMineshaft(vanillaMineshaftExcavatable,
                        reference.registeredStructureId())) continue;
                boolean locallyResolved = facts.starts().stream()
                        .filter(start -> !start.explicitlyAbsent())
                        .filter(start -> start.registeredStructureId()
                                .equals(reference.registeredStructureId()))
                        .filter(start -> start.startChunk().equals(reference.startChunk()))
                        .count() == 1L;
                if (!locallyResolved) pending.add(reference);
            }
            for (ReferenceFact reference : pending) {
                // A pending reference to this chunk has no local start to resolve it, so the whole
                // resolution fails.
                if (reference.startChunk().equals(chunk)) return null;
                // The start chunk must already be loaded in this level and be a current full
                // chunk; a null lookup or any other state fails resolution.
                LevelChunk remote = level.m_7726_().m_7131_(
                        reference.startChunk().x(), reference.startChunk().z());
                if (remote == null || remote.m_62953_() != level || !currentFullChunk(level, remote)) {
                    return null;
                }
                // The id must round-trip through the registry to the same structure before its
                // start is looked up in the remote chunk.
                ResourceLocation id = ResourceLocation.m_135820_(reference.registeredStructureId());
                Structure structure = id == null ? null : registry.m_7745_(id);
                if (structure == null || !id.equals(registry.m_7981_(structure))) return null;
                StructureStart start = remote.m_6633_().get(structure);
                // The remote start must be a real started instance of that structure whose own
                // start chunk equals the referenced chunk.
                if (start == null || start == StructureStart.f_73561_
                        || !start.m_73603_() || start.m_226861_() != structure
                        || start.m_163625_() == null
                        || start.m_163625_().f_45578_ != reference.startChunk().x()
                        || start.m_163625_().f_45579_ != reference.startChunk().z()) return null;
                List<StructurePiece> pieces = start.m_73602_();
                if (pieces == null || pieces.isEmpty()) return null;
                var boxes = new ArrayList<BoxFact>(pieces.size());
                for (StructurePiece piece : pieces) {
                    if (piece == null || piece.m_73547_() == null) return null;
                    boxes.add(BoxFact.of(piece.m_73547_()));
                }
                // With more than 64 pieces, one box spanning the minimum and maximum of every
                // coordinate replaces them; for example pieces at x 0 to 5 and x 40 to 60 collapse
                // to x 0 to 60.
                if (boxes.size() > MAX_REMOTE_PIECE_ENVELOPES) {
                    // Bounded conservative fallback: one footprint envelope.
                    int minX = boxes.stream().mapToInt(BoxFact::minimumX).min().orElseThrow();
                    int minY = boxes.stream().mapToInt(BoxFact::minimumY).min().orElseThrow();
                    int minZ = boxes.stream().mapToInt(BoxFact::minimumZ).min().orElseThrow();
                    int maxX = boxes.stream().mapToInt(BoxFact::maximumX).max().orElseThrow();
                    int maxY = boxes.stream().mapToInt(BoxFact::maximumY).max().orElseThrow();
                    int maxZ = boxes.stream().mapToInt(BoxFact::maximumZ).max().orElseThrow();
                    boxes = new ArrayList<>(List.of(new BoxFact(
                            minX, minY, minZ, maxX, maxY, maxZ)));
                }
                // Sorting makes the geometry root independent of piece order; it uses the same
                // hash domain as StartFact.present.
                boxes.sort(null);
                CanonicalSha256 geometry = new CanonicalSha256(
                                "dtc-road-network:foreign-structure-piece-geometry:v1")
                        .put(boxes.size());
                boxes.forEach(box -> geometry.put(box.token()));
                String geometryRoot = geometry.finish();
                String instanceRoot = new CanonicalSha256(
                                "dtc-road-network:remote-reference-structure-instance:v1")
                        .put(level.m_7328_()).put(level.m_46472_().m_135782_().toString())
                        .put(reference.registeredStructureId()).put(reference.startChunk().x())
                        .put(reference.startChunk().z()).put(geometryRoot).finish();
                // For a box with x 10 to 20 and top 40, the envelope spans x 9 to 21 and y from
                // m_141937_ up to the smaller of 41 and m_151558_() - 2.
                for (BoxFact box : boxes) {
                    int minX = Math.subtractExact(box.minimumX(), REMOTE_PIECE_HORIZONTAL_MARGIN);
                    int maxX = Math.addExact(box.maximumX(), REMOTE_PIECE_HORIZONTAL_MARGIN);
                    int minZ = Math.subtractExact(box.minimumZ(), REMOTE_PIECE_HORIZONTAL_MARGIN);
                    int maxZ = Math.addExact(box.maximumZ(), REMOTE_PIECE_HORIZONTAL_MARGIN);
                    // The envelope reaches down to the world bottom and a bounded
                    // margin above the piece.
                    int minY = level.m_141937_();
                    int maxY = Math.min(Math.subtractExact(level.m_151558_() - 1, 1),
                            Math.addExact(box.maximumY(), REMOTE_PIECE_UPWARD_MARGIN));
                    String rootSha256 = new CanonicalSha256(
                                    "dtc-road-network:remote-reference-piece-influence:v1")
                            .put(facts.rootSha256()).put(reference.registeredStructureId())
                            .put(reference.startChunk().x()).put(reference.startChunk().z())
                            .put(instanceRoot).put(geometryRoot).put(pair.reloadRevision())
                            .put(pair.rootSha256()).put(minX).put(minY).put(minZ)
                            .put(maxX).put(maxY).put(maxZ).finish();
                    envelopes.add(new InfluenceEnvelope(reference.registeredStructureId(),
                            reference.startChunk(), instanceRoot, geometryRoot,
                            pair.reloadRevision(), pair.rootSha256(), Optional.empty(),
                            minX, minY, minZ, maxX, maxY, maxZ, rootSha256));
                }
            }
            // Sorted by id, start chunk and envelope root so the merged list hashes
            // deterministically.
            envelopes.sort(Comparator.comparing(InfluenceEnvelope::registeredStructureId)
                    .thenComparing(InfluenceEnvelope::startChunk)
                    .thenComparing(InfluenceEnvelope::rootSha256));
            return List.copyOf(envelopes);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean hasUnresolvedReference(CensusFacts facts,
            boolean vanillaMineshaftExcavatable) {
        // A reference counts as resolved only when exactly one real local start matches it; zero
        // or two or more matching starts leave it unresolved.
        for (ReferenceFact reference : facts.references()) {
            if (roadMayExcavateVanillaMineshaft(
                    vanillaMineshaftExcavatable, reference.registeredStructureId())) continue;
            long localStarts = facts.starts().stream()
                    .filter(start -> !start.explicitlyAbsent())
                    .filter(start -> start.registeredStructureId().equals(reference.registeredStructureId()))
                    .filter(start -> start.startChunk().equals(reference.startChunk()))
                    .count();
            if (localStarts != 1L) return true;
        }
        return false;
    }

    /**
     * Vanilla mineshaft starts and references may be excavated only while the
     * registered mineshaft is still exactly the vanilla
     * {@code MineshaftStructure} class.
     */
    static boolean roadMayExcavateVanillaMineshaft(
            boolean vanillaMineshaftExcavatable, String registeredStructureId) {
        // The exact string "minecraft:mineshaft" is required; no other structure is ever excluded.
        return vanillaMineshaftExcavatable
                && "minecraft:mineshaft".equals(registeredStructureId);
    }

    /**
     * Highest upper influence Y over all references, or empty unless every
     * reference starts in another chunk and matches exactly one captured
     * mineshaft footprint.
     */
    static OptionalInt remoteMineshaftReferencesUpperInfluenceY(
            List<ReferenceFact> references, ChunkKey chunk,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints) {
        // An empty reference list yields no bound, so a chunk without references never gets
        // mineshaft-derived ABSENT cells.
        if (references == null || references.isEmpty() || chunk == null || footprints == null) {
            return OptionalInt.empty();
        }
        // Keeps the highest bound; for references bounded at 70 and 95 the result is 95. Any
        // reference starting in this chunk or without a usable footprint voids the whole bound.
        int upperBound = Integer.MIN_VALUE;
        for (ReferenceFact reference : references) {
            if (reference.startChunk().equals(chunk)) return OptionalInt.empty();
            OptionalInt bound = mineshaftReferenceUpperInfluenceY(
                    reference.registeredStructureId(), reference.startChunk(), footprints);
            if (bound.isEmpty()) return OptionalInt.empty();
            upperBound = Math.max(upperBound, bound.getAsInt());
        }
        return OptionalInt.of(upperBound);
    }

    private static boolean vanillaMineshaftClassCurrent(ServerLevel level) {
        try {
            // Requires the exact MineshaftStructure class, so a subclass fails, and a registry
            // round trip to the same id.
            Registry<Structure> registry = level.m_9598_()
                    .m_6632_(Registries.f_256944_).orElse(null);
            ResourceLocation id = ResourceLocation.m_135820_("minecraft:mineshaft");
            if (registry == null || id == null) return false;
            Structure structure = registry.m_7745_(id);
            return structure != null && structure.getClass() == MineshaftStructure.class
                    && id.equals(registry.m_7981_(structure));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Top of the single captured footprint of this mineshaft start plus the
     * upward margin; empty for other structures or without exactly one match.
     */
    static OptionalInt mineshaftReferenceUpperInfluenceY(
            String registeredStructureId, ChunkKey startChunk,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints) {
        // Only mineshaft references qualify, and the start chunk must match exactly one footprint.
        if (!"minecraft:mineshaft".equals(registeredStructureId) || startChunk == null
                || footprints == null) return OptionalInt.empty();
        List<CurrentChunkStructureTargetRegistry.KnownFootprint> matches = footprints.stream()
                .filter(footprint -> registeredStructureId.equals(footprint.registeredStructureId()))
                .filter(footprint -> startChunk.equals(footprint.startChunk())).toList();
        // For a footprint top at y 40 the bound is 104; overflow throws from addExact and ends the
        // capture as invalid input.
        return matches.size() == 1
                ? OptionalInt.of(Math.addExact(matches.get(0).box().maxY(),
                        MINESHAFT_UPWARD_INFLUENCE_MARGIN))
                : OptionalInt.empty();
    }

    /**
     * Whether the cell may hold a mineshaft extension: the checked block, any
     * fence, or a state that cannot be read.
     */
    private static boolean possibleVanillaMineshaftVerticalExtension(
            LevelChunk chunk, Address address) {
        try {
            // A block equal to Blocks.f_50184_ or any FenceBlock counts as a possible extension;
            // an exception counts as possible too.
            BlockState state = chunk.m_8055_(new BlockPos(
                    address.x(), address.y(), address.z()));
            return state.m_60713_(Blocks.f_50184_)
                    || state.m_60734_() instanceof FenceBlock;
        } catch (RuntimeException ignored) {
            return true; // unreadable material stays conservative
        }
    }

    /** Whether a cell lies above the footprint top and outside any possible extension. */
    static boolean remoteMineshaftCellDisjointFromPieces(
            int cellY, int lowerY, int upperY, boolean possibleExtension) {
        // With lowerY 16 and upperY 80: y 90 is disjoint, y 50 is disjoint only without a possible
        // extension, and y 10 is never disjoint.
        return upperY >= lowerY && cellY > lowerY
                && (cellY > upperY || !possibleExtension);
    }

    static CellDisposition classify(
            boolean completeCurrentCensus, boolean cellInsideCurrentChunk,
            int blockingCompleteStarts, boolean unresolvedReference) {
        // A negative blocking count is treated like an incomplete census and yields UNKNOWN on
        // both axes.
        if (!completeCurrentCensus || !cellInsideCurrentChunk || blockingCompleteStarts < 0) {
            return new CellDisposition(Protection.UNKNOWN, ForeignInfluence.UNKNOWN);
        }
        // Blocking starts dominate unresolved references, so a chunk with both still classifies as
        // BLOCKED/PRESENT.
        if (blockingCompleteStarts > 0) {
            return new CellDisposition(Protection.BLOCKED, ForeignInfluence.PRESENT);
        }
        if (unresolvedReference) {
            return new CellDisposition(Protection.UNKNOWN, ForeignInfluence.UNKNOWN);
        }
        return new CellDisposition(Protection.UNKNOWN, ForeignInfluence.ABSENT);
    }

    static boolean exceedsProbeBudget(long demandedCells, long realStarts) {
        // Zero demanded cells is always over budget; zero real starts divides by 1, allowing up to
        // 1,048,576 cells.
        if (demandedCells < 1L || realStarts < 0L) return true;
        return demandedCells > MAX_DEMAND_INFLUENCE_PROBES / Math.max(1L, realStarts);
    }

    private static boolean currentFullChunk(ServerLevel level, LevelChunk chunk) {
        // The chunk must belong to the level, the server's m_18695_ check must pass, and the
        // server must map the level's dimension back to this very level.
        if (level == null || chunk == null || chunk.m_62953_() != level
                || level.m_7654_() == null || !level.m_7654_().m_18695_()
                || level.m_7654_().m_129880_(level.m_46472_()) != level) return false;
        long packed = chunk.m_7697_().m_45588_();
        // The visible and operational holders must be the same object and not loading, hold this
        // chunk at ChunkStatus.f_62326_, the chunk source must return this chunk, and its full
        // status must reach FULL through m_287205_.
        ChunkHolder visible = level.m_7726_().f_8325_.m_140327_(packed);
        ChunkHolder operational = level.m_7726_().f_8325_.m_140174_(packed);
        FullChunkStatus status = chunk.m_287138_();
        return visible != null && visible == operational && visible.currentlyLoading == null
                && SrvPort.getChunkIfPresent(visible, ChunkStatus.f_62326_) == chunk
                && level.m_7726_().m_7131_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_) == chunk
                && status != null && status.m_287205_(FullChunkStatus.FULL);
    }

    /**
     * Compares all six coordinates exactly; a one-block difference on any axis is no match.
     */
    private static boolean sameBox(BlockBox left, BoxFact right) {
        return left.minX() == right.minimumX() && left.minY() == right.minimumY()
                && left.minZ() == right.minimumZ() && left.maxX() == right.maximumX()
                && left.maxY() == right.maximumY() && left.maxZ() == right.maximumZ();
    }

    private record Address(int x, int y, int z) implements Comparable<Address> {
        /**
         * Orders by x, then y, then z; demandAddresses relies on it for sorting and duplicate
         * removal.
         */
        @Override public int compareTo(Address other) {
            int byX = Integer.compare(x, other.x);
            if (byX != 0) return byX;
            int byY = Integer.compare(y, other.y);
            return byY != 0 ? byY : Integer.compare(z, other.z);
        }
    }

    private record BoxFact(int minimumX, int minimumY, int minimumZ,
            int maximumX, int maximumY, int maximumZ) implements Comparable<BoxFact> {
        BoxFact {
            // Inverted boxes throw, so BoxFact.of fails on such a box and callers catch it as an
            // unavailable census or resolution.
            if (minimumX > maximumX || minimumY > maximumY || minimumZ > maximumZ) {
                throw new IllegalArgumentException("INVALID_CENSUS_BOX");
            }
        }

        static BoxFact of(BoundingBox box) {
            return new BoxFact(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                    box.m_162399_(), box.m_162400_(), box.m_162401_());
        }

        static BoxFact of(CurrentChunkOwnershipEvidenceGate.NativeBox box) {
            return new BoxFact(box.minimumX(), box.minimumY(), box.minimumZ(),
                    box.maximumX(), box.maximumY(), box.maximumZ());
        }

        /**
         * Inclusive containment on all axes; an equal box contains itself.
         */
        boolean contains(BoxFact other) {
            return other.minimumX >= minimumX && other.maximumX <= maximumX
                    && other.minimumY >= minimumY && other.maximumY <= maximumY
                    && other.minimumZ >= minimumZ && other.maximumZ <= maximumZ;
        }

        /**
         * For a box from (1, 2, 3) to (4, 5, 6) the token is "1:2:3:4:5:6", the form fed into
         * every geometry hash.
         */
        String token() {
            return minimumX + ":" + minimumY + ":" + minimumZ + ":"
                    + maximumX + ":" + maximumY + ":" + maximumZ;
        }

        /**
         * Lexicographic over minimum x, y, z then maximum x, y, z, giving a total order for
         * deterministic hashing.
         */
        @Override public int compareTo(BoxFact other) {
            int value = Integer.compare(minimumX, other.minimumX);
            if (value != 0) return value;
            value = Integer.compare(minimumY, other.minimumY);
            if (value != 0) return value;
            value = Integer.compare(minimumZ, other.minimumZ);
            if (value != 0) return value;
            value = Integer.compare(maximumX, other.maximumX);
            if (value != 0) return value;
            value = Integer.compare(maximumY, other.maximumY);
            return value != 0 ? value : Integer.compare(maximumZ, other.maximumZ);
        }
    }

    private record StartFact(String registeredStructureId, ChunkKey startChunk,
            boolean explicitlyAbsent, BoxFact bounds, List<BoxFact> pieces,
            String pieceGeometryRootSha256) implements Comparable<StartFact> {
        /**
         * A start is explicitly absent exactly when it has no bounds and no pieces, and every
         * start carries a valid geometry root.
         */
        StartFact {
            ResourceId.of(registeredStructureId);
            startChunk = Objects.requireNonNull(startChunk, "startChunk");
            pieces = List.copyOf(pieces);
            if (explicitlyAbsent != (bounds == null && pieces.isEmpty())
                    || !CanonicalSha256.isSha256(pieceGeometryRootSha256)) {
                throw new IllegalArgumentException("INVALID_CENSUS_START_FACT");
            }
        }

        /**
         * An absent start's geometry root covers only its id and start chunk, since there are no
         * pieces to hash.
         */
        static StartFact absent(String registeredStructureId, ChunkKey startChunk) {
            String root = new CanonicalSha256("dtc-road-network:absent-current-chunk-structure-geometry:v1")
                    .put(registeredStructureId).put(startChunk.x()).put(startChunk.z()).finish();
            return new StartFact(registeredStructureId, startChunk, true, null, List.of(), root);
        }

        /**
         * Pieces are sorted before hashing, so equal piece sets in different orders give the same
         * geometry root; an empty list or a piece outside the bounds throws.
         */
        static StartFact present(String registeredStructureId, ChunkKey startChunk,
                BoxFact bounds, List<BoxFact> pieces) {
            var sorted = new ArrayList<>(pieces);
            sorted.sort(null);
            if (sorted.isEmpty() || sorted.stream().anyMatch(piece -> !bounds.contains(piece))) {
                throw new IllegalArgumentException("INVALID_PRESENT_CENSUS_GEOMETRY");
            }
            CanonicalSha256 geometry = new CanonicalSha256(
                    "dtc-road-network:foreign-structure-piece-geometry:v1").put(sorted.size());
            sorted.forEach(box -> geometry.put(box.token()));
            return new StartFact(registeredStructureId, startChunk, false, bounds, sorted, geometry.finish());
        }

        static StartFact fromNative(CurrentChunkOwnershipEvidenceGate.NativeStart start) {
            if (start.explicitlyAbsent()) return absent(start.registeredStructureId(), start.startChunk());
            return present(start.registeredStructureId(), start.startChunk(),
                    BoxFact.of(start.startBounds()), start.pieces().stream().map(BoxFact::of).toList());
        }

        /**
         * Ordered by id, start chunk, then geometry root, so starts differing only in geometry are
         * still distinct.
         */
        @Override public int compareTo(StartFact other) {
            int value = registeredStructureId.compareTo(other.registeredStructureId);
            if (value != 0) return value;
            value = startChunk.compareTo(other.startChunk);
            return value != 0 ? value : pieceGeometryRootSha256.compareTo(other.pieceGeometryRootSha256);
        }
    }

    record ReferenceFact(String registeredStructureId, ChunkKey startChunk)
            implements Comparable<ReferenceFact> {
        ReferenceFact {
            ResourceId.of(registeredStructureId);
            startChunk = Objects.requireNonNull(startChunk, "startChunk");
        }

        /**
         * Ordered by id then start chunk; remoteReferencePieceEnvelopes relies on it for its
         * pending TreeSet.
         */
        @Override public int compareTo(ReferenceFact other) {
            int value = registeredStructureId.compareTo(other.registeredStructureId);
            return value != 0 ? value : startChunk.compareTo(other.startChunk);
        }
    }

    private record CensusFacts(List<StartFact> starts, List<ReferenceFact> references,
            int realStartCount, String rootSha256) {
        /**
         * The real start count can never exceed the number of starts, and the root must be a valid
         * SHA-256.
         */
        CensusFacts {
            starts = List.copyOf(starts);
            references = List.copyOf(references);
            if (realStartCount < 0 || realStartCount > starts.size()
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_CURRENT_CHUNK_CENSUS_FACTS");
            }
        }

        /**
         * Sorting both lists before hashing makes the root independent of map iteration order,
         * which lets the native snapshot and the live read be compared by root.
         */
        static CensusFacts create(ServerLevel level, ChunkKey chunk,
                List<StartFact> starts, List<ReferenceFact> references) {
            var sortedStarts = new ArrayList<>(starts);
            var sortedReferences = new ArrayList<>(references);
            sortedStarts.sort(null);
            sortedReferences.sort(null);
            // Record equality covers every field, so only fully identical facts are rejected as
            // duplicates.
            if (new HashSet<>(sortedStarts).size() != sortedStarts.size()
                    || new HashSet<>(sortedReferences).size() != sortedReferences.size()) {
                throw new IllegalArgumentException("DUPLICATE_CURRENT_CHUNK_CENSUS_FACT");
            }
            int realStarts = (int) sortedStarts.stream().filter(start -> !start.explicitlyAbsent()).count();
            // The root binds seed, dimension, chunk, the level's m_141937_ and m_151558_() - 1
            // values, and all counts before the per-start and per-reference data.
            CanonicalSha256 builder = new CanonicalSha256("dtc-road-network:complete-current-chunk-structure-census:v1")
                    .put(level.m_7328_()).put(level.m_46472_().m_135782_().toString())
                    .put(chunk.x()).put(chunk.z()).put(level.m_141937_())
                    .put(level.m_151558_() - 1).put(sortedStarts.size())
                    .put(sortedReferences.size()).put(realStarts);
            sortedStarts.forEach(start -> {
                builder.put(start.registeredStructureId()).put(start.startChunk().x())
                        .put(start.startChunk().z()).put(start.explicitlyAbsent())
                        .put(start.pieceGeometryRootSha256())
                        .put(start.bounds() == null ? "<absent>" : start.bounds().token())
                        .put(start.pieces().size());
                start.pieces().forEach(piece -> builder.put(piece.token()));
            });
            sortedReferences.forEach(reference -> builder.put(reference.registeredStructureId())
                    .put(reference.startChunk().x()).put(reference.startChunk().z()));
            return new CensusFacts(sortedStarts, sortedReferences, realStarts, builder.finish());
        }
    }
}
