/*
 * Turns one live, fully loaded server chunk into per-cell evidence for a demanded slice, and later
 * hands that evidence to a consumer only after rereading the same cells in the same server tick.
 * Each public entry point wraps the level, chunk and publication in a
 * MinecraftLoadedChunkObservation. The private capture then validates the runtime, binds the epoch
 * to the first server, checks budgets in preflightDemand, reads every demanded cell in readPass
 * and rechecks the runtime before issuing a PendingNativeChunkEvidence. revalidateAndUse claims
 * that pending value, repeats the checks and the read, requires identical observations and root,
 * and runs the consumer under a lease, checking everything once more afterwards. Failures inside
 * these steps are caught and reported as a failure code plus a receipt built from the per-call
 * Attempt, whose work, text and palette counters enforce the limits.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkOwnershipEvidenceGate;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanBinding;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceChunk;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceColumn;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceExactState;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceInterval;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Converts one current loaded chunk into the physical-evidence kernel's typed exact
 * observation facts and issues a scoped revalidation capability.
 *
 * <p>The supplied chunk is only read. Capture and revalidation are both same-epoch,
 * server-thread-only operations. The captor's epoch binds to the first server it captures on
 * and ends permanently at {@link #close()}. Block or fluid states that fail the registry
 * round trip are rejected.</p>
 */
public final class NativeCurrentChunkEvidenceCaptor implements AutoCloseable {
  /**
   * Fixed work charged once per preflight, on top of one unit per column and per interval; with 3
   * columns and 5 intervals preflight charges 32 + 3 + 5 = 40 units.
   */
  private static final int BASE_WORK = 32;
  /**
   * Work charged for every cell before its adapter read, in addition to whatever the read itself
   * charges for state text and properties.
   */
  private static final int CELL_BASE_WORK = 8;

  /** Capture-only proof for issuing pending evidence. */
  static final class CaptureIssueProof implements PendingNativeChunkEvidence.IssueProof {
    /**
     * Private constructor: only this class can create the single instance held in CAPTURE_ISSUE.
     */
    private CaptureIssueProof() {}
  }

  /** Package-confined capability to issue the fail-closed callback view. */
  static final class UseIssueProof implements ScopedVerifiedNativeChunkEvidence.IssueProof {
    /**
     * Private constructor: only this class can create the single instance held in USE_ISSUE.
     */
    private UseIssueProof() {}
  }

  /** Proof for issuing capture and use results. */
  static final class ResultIssueProof implements NativeCurrentChunkEvidenceCaptureResult.IssueProof,
      NativeCurrentChunkEvidenceUseResult.IssueProof {
    /**
     * Private constructor: only this class can create the single instance held in RESULT_ISSUE,
     * used for both capture and use results.
     */
    private ResultIssueProof() {}
  }

  /**
   * One adapter-read cell: canonical block and fluid text plus four classified facts, which
   * readPass later combines with protection and foreign-structure facts from safety evidence.
   */
  record NativeCellSample(
      PhysicalEvidenceExactState exactState,
      PhysicalEvidenceCellFacts.Substrate substrate,
      PhysicalEvidenceCellFacts.Fluid fluid,
      PhysicalEvidenceCellFacts.Collision collision,
      PhysicalEvidenceCellFacts.Presence blockEntity) {
    NativeCellSample {
      Objects.requireNonNull(exactState, "exactState");
      Objects.requireNonNull(substrate, "substrate");
      Objects.requireNonNull(fluid, "fluid");
      Objects.requireNonNull(collision, "collision");
      Objects.requireNonNull(blockEntity, "blockEntity");
      // BEARING is rejected along with UNKNOWN, so neither can come out of an adapter read; AIR
      // must have no collision and SOLID a full cube, which matches what substrateFact derives.
      if (substrate == PhysicalEvidenceCellFacts.Substrate.UNKNOWN
          || substrate == PhysicalEvidenceCellFacts.Substrate.BEARING
          || substrate == PhysicalEvidenceCellFacts.Substrate.AIR
              && collision != PhysicalEvidenceCellFacts.Collision.NONE
          || substrate == PhysicalEvidenceCellFacts.Substrate.SOLID
              && collision != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
          || fluid == PhysicalEvidenceCellFacts.Fluid.UNKNOWN
          || collision == PhysicalEvidenceCellFacts.Collision.UNKNOWN
          || blockEntity == PhysicalEvidenceCellFacts.Presence.UNKNOWN) {
        // A captured current cell must be fully classified and internally consistent.
        throw new IllegalArgumentException("UNKNOWN_NATIVE_CELL_SAMPLE");
      }
    }
  }

  /**
   * Runtime view queried by capture and revalidation; only the adapter in this class returns
   * NATIVE_CAPTURE_PROOF, which validateRuntime and validateStableBoundary require by reference.
   */
  interface LoadedChunkObservation {
    /** Non-forgeable proof that an adapter implementation originated this observation. */
    Object nativeCaptureProof();

    boolean serverThread();

    boolean serverRunning();

    boolean serverStopped();

    boolean sameLevelInstance();

    /** Whether the supplied level is still the active server's level for its dimension key. */
    boolean serverOwnsLevel();

    /** Whether the supplied chunk has completed the full use-ready lifecycle. */
    boolean chunkUseReady();

    /** Whether the productive authority was resolved for this exact live world session. */
    boolean runtimeWorldIdentityVerified();

    Object serverIdentity();

    Object levelIdentity();

    Object chunkIdentity();

    /**
     * The chunk the level currently holds at this position, or null when none; validation requires
     * it to be the very object returned by chunkIdentity.
     */
    Object installedChunkIdentity();

    /** Adapter-owned source identity for the productive world authority. */
    Object worldAuthorityIdentity();

    /** Runtime seed read from the live level. */
    long worldSeed();

    /** Canonical seed from the productive authority. */
    long authorityWorldSeed();

    String dimension();

    /** Canonical dimension from the productive authority. */
    String authorityDimension();

    /**
     * Both authority roots must pass CanonicalSha256.isSha256 in validateRuntime, or the authority
     * is reported unavailable.
     */
    String authorityWorldIdentityRootSha256();

    String authorityContractRootSha256();

    ChunkKey chunk();

    /**
     * Inclusive bounds that preflightDemand checks every interval against before any cell is read.
     */
    int minimumBuildY();

    int maximumBuildYInclusive();

    /**
     * Server tick counter; capture records it and every later check, including revalidation,
     * requires it unchanged.
     */
    int tick();

    /**
     * Reads one cell, charging its extra work through the supplied charger so adapter-side
     * canonicalization counts toward the captor's budget.
     */
    NativeCellSample readCell(
        int x,
        int y,
        int z,
        NativeCurrentChunkEvidenceLimits limits,
        WorkCharger work);
  }

  @FunctionalInterface
  interface WorkCharger {
    /** Rejects immediately when cumulative work would exceed the captor-owned budget. */
    void charge(long units);
  }

  /**
   * Single instances of the private-constructor proofs, passed to the issue factories of pending
   * evidence, scoped views and results.
   */
  private static final CaptureIssueProof CAPTURE_ISSUE = new CaptureIssueProof();
  private static final UseIssueProof USE_ISSUE = new UseIssueProof();
  private static final ResultIssueProof RESULT_ISSUE = new ResultIssueProof();
  /**
   * Identity token that only MinecraftLoadedChunkObservation returns; observations built elsewhere
   * fail with NATIVE_SOURCE_UNAUTHENTICATED.
   */
  private static final Object NATIVE_CAPTURE_PROOF = new Object();

  /**
   * Caller-chosen, non-negative number copied into every receipt and every pending value.
   */
  private final long epochOrdinal;
  /**
   * Distinguishes this captor's epoch by object identity; pending evidence and leases carry it,
   * and revalidation rejects a pending value whose epoch object differs.
   */
  private final Object epochIdentity = new Object();
  /**
   * Key this captor passes to the pending value's internal accessors, claimForUse and finishUse.
   */
  private final Object pendingAccessIdentity = new Object();
  /**
   * Epoch state guarded by this object's monitor: open drops once in close, and serverBound with
   * boundServer record the first server to pass capture validation. The weak reference does not
   * keep that server alive; once it is collected, get returns null and no server can match again.
   */
  private boolean open = true;
  private boolean serverBound;
  private WeakReference<Object> boundServer = new WeakReference<>(null);

  /**
   * Negative ordinals are rejected; zero is accepted.
   */
  public NativeCurrentChunkEvidenceCaptor(long epochOrdinal) {
    if (epochOrdinal < 0L) throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_EPOCH");
    this.epochOrdinal = epochOrdinal;
  }

  /**
   * Captures the complete demanded slice from the current loaded chunk, or returns no pending
   * value.
   */
  public NativeCurrentChunkEvidenceCaptureResult captureCurrent(
      ServerLevel level,
      LevelChunk chunk,
      VerifiedGatewayPublication worldAuthority,
      PreparedPhysicalEvidenceDemand demand,
      PhysicalEvidenceChunk evidenceSlice,
      NativeCurrentChunkEvidenceLimits limits) {
    // Null core inputs are rejected without binding a demand; if limits is also null, Attempt
    // substitutes default limits so the receipt still has a limits root.
    if (level == null || chunk == null || demand == null || evidenceSlice == null || limits == null) {
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "native capture argument is null",
          new Attempt(limits));
    }
    // A missing authority gets its own code, and the demand is bound first so the receipt carries
    // its dimension, chunk and roots.
    if (worldAuthority == null) {
      Attempt attempt = new Attempt(limits);
      attempt.bindDemand(demand, evidenceSlice);
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
          "productive world authority is unavailable",
          attempt);
    }
    // The observation here carries no READY capability, so runtimeWorldIdentityVerified is false
    // and this overload is never accepted: at the latest, validateRuntime rejects it with
    // RUNTIME_WORLD_IDENTITY_UNVERIFIED.
    final MinecraftLoadedChunkObservation observation;
    try {
      observation = new MinecraftLoadedChunkObservation(level, chunk, worldAuthority);
    } catch (RuntimeException exception) {
      // A constructor failure, such as a level whose server is null, is reported as unreadable
      // runtime metadata.
      Attempt attempt = new Attempt(limits);
      attempt.bindDemand(demand, evidenceSlice);
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "native runtime metadata is unreadable",
          attempt);
    }
    return capture(observation, demand, evidenceSlice, limits);
  }

  /** Captures for a reopened demand under the Cities runtime READY capability. */
  public NativeCurrentChunkEvidenceCaptureResult captureCurrent(
      ServerLevel level,
      LevelChunk chunk,
      VerifiedGatewayPublication worldAuthority,
      GatewayPublicationRuntimeReady.Capability runtimeCapability,
      ReopenedNativeCurrentChunkDemand demand) {
    // Limits come from the reopened demand itself; defaults only fill the receipt when the demand
    // is null.
    NativeCurrentChunkEvidenceLimits limits =
        demand == null ? NativeCurrentChunkEvidenceLimits.defaults() : demand.limits();
    if (runtimeCapability == null
        || level == null
        || chunk == null
        || worldAuthority == null
        || demand == null) {
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "reopened native capture argument is null",
          new Attempt(limits));
    }
    final MinecraftLoadedChunkObservation observation;
    try {
      observation =
          new MinecraftLoadedChunkObservation(level, chunk, worldAuthority, runtimeCapability);
    } catch (RuntimeException exception) {
      Attempt attempt = new Attempt(limits);
      attempt.bindDemand(NativeCurrentChunkDemandBinding.reopened(demand));
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "native runtime metadata is unreadable",
          attempt);
    }
    // No safety evidence is passed, so requireSafetyCurrent checks nothing and readPass records
    // UNKNOWN protection and foreign-structure facts for every cell.
    return capture(observation, NativeCurrentChunkDemandBinding.reopened(demand), limits, null);
  }

  /**
   * Captures exact-cell facts only when the complementary safety evidence was issued for the
   * same runtime binding, level, chunk, capability and reopened demand.
   */
  public NativeCurrentChunkEvidenceCaptureResult captureCurrent(
      RoadRuntimePlanBinding.Binding planBinding,
      ServerLevel level,
      LevelChunk chunk,
      VerifiedGatewayPublication worldAuthority,
      GatewayPublicationRuntimeReady.Capability runtimeCapability,
      ReopenedNativeCurrentChunkDemand demand,
      CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
    NativeCurrentChunkEvidenceLimits limits =
        demand == null ? NativeCurrentChunkEvidenceLimits.defaults() : demand.limits();
    // safetyEvidence is left out of the null check, so a missing one is reported as
    // REVALIDATION_CHANGED below rather than as an invalid argument.
    if (planBinding == null
        || runtimeCapability == null
        || level == null
        || chunk == null
        || worldAuthority == null
        || demand == null) {
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "reopened native capture argument is null",
          new Attempt(limits));
    }
    final MinecraftLoadedChunkObservation observation;
    try {
      // issuedFor runs inside the try, so an exception from it is reported as PUBLIC_API_FAILURE
      // like an unreadable observation.
      if (safetyEvidence == null
          || !safetyEvidence.issuedFor(planBinding, level, chunk, runtimeCapability, demand)) {
        Attempt attempt = new Attempt(limits);
        attempt.bindDemand(NativeCurrentChunkDemandBinding.reopened(demand));
        return rejectedCapture(
            NativeCurrentChunkEvidenceFailure.REVALIDATION_CHANGED,
            "complementary safety evidence has a different runtime binding",
            attempt);
      }
      observation =
          new MinecraftLoadedChunkObservation(level, chunk, worldAuthority, runtimeCapability);
    } catch (RuntimeException exception) {
      Attempt attempt = new Attempt(limits);
      attempt.bindDemand(NativeCurrentChunkDemandBinding.reopened(demand));
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "native runtime metadata is unreadable",
          attempt);
    }
    // This safety evidence is rechecked before and after the read, and its protection and
    // foreign-structure answers go into every cell.
    return capture(observation, NativeCurrentChunkDemandBinding.reopened(demand), limits, safetyEvidence);
  }

  /** Prepared-demand overload requiring the READY capability. */
  public NativeCurrentChunkEvidenceCaptureResult captureCurrent(
      ServerLevel level,
      LevelChunk chunk,
      VerifiedGatewayPublication worldAuthority,
      GatewayPublicationRuntimeReady.Capability runtimeCapability,
      PreparedPhysicalEvidenceDemand demand,
      PhysicalEvidenceChunk evidenceSlice,
      NativeCurrentChunkEvidenceLimits limits) {
    // The capability is checked before the other nulls so its absence reports
    // WORLD_AUTHORITY_UNAVAILABLE; the demand is bound only when both demand and slice exist.
    if (runtimeCapability == null) {
      Attempt attempt = new Attempt(limits);
      if (demand != null && evidenceSlice != null) attempt.bindDemand(demand, evidenceSlice);
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
          "Cities runtime READY capability is unavailable",
          attempt);
    }
    if (level == null
        || chunk == null
        || worldAuthority == null
        || demand == null
        || evidenceSlice == null
        || limits == null) {
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "native capture argument is null",
          new Attempt(limits));
    }
    final MinecraftLoadedChunkObservation observation;
    try {
      observation = new MinecraftLoadedChunkObservation(level, chunk, worldAuthority, runtimeCapability);
    } catch (RuntimeException exception) {
      Attempt attempt = new Attempt(limits);
      attempt.bindDemand(demand, evidenceSlice);
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "native runtime metadata is unreadable",
          attempt);
    }
    return capture(observation, demand, evidenceSlice, limits);
  }

  /**
   * Entry for prepared demands with any LoadedChunkObservation; a null source or null limits is
   * rejected by the private capture.
   */
  NativeCurrentChunkEvidenceCaptureResult capture(
      LoadedChunkObservation source,
      PreparedPhysicalEvidenceDemand demand,
      PhysicalEvidenceChunk evidenceSlice,
      NativeCurrentChunkEvidenceLimits limits) {
    if (demand == null || evidenceSlice == null) {
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "native capture argument is null",
          new Attempt(limits));
    }
    final NativeCurrentChunkDemandBinding binding;
    try {
      // prepared throws IllegalArgumentException when the demand does not own the supplied slice
      // object, which becomes DEMAND_IDENTITY_MISMATCH with no demand bound.
      binding = NativeCurrentChunkDemandBinding.prepared(demand, evidenceSlice);
    } catch (IllegalArgumentException exception) {
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
          "native demand does not own the supplied slice object",
          new Attempt(limits));
    }
    return capture(source, binding, limits, null);
  }

  /**
   * The order of steps matters: the runtime is validated before the epoch binds, so a rejected
   * call never binds a server; budgets are checked before any cell is read; and boundary, safety
   * and epoch are rechecked after the read, so facts are issued only if nothing changed in
   * between.
   */
  private NativeCurrentChunkEvidenceCaptureResult capture(
      LoadedChunkObservation source,
      NativeCurrentChunkDemandBinding binding,
      NativeCurrentChunkEvidenceLimits limits,
      CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
    Attempt attempt = new Attempt(limits);
    if (source == null || binding == null || limits == null) {
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "native capture argument is null",
          attempt);
    }
    PhysicalEvidenceChunk evidenceSlice = binding.slice();
    // Binding before validation means every later failure returns a receipt naming the demanded
    // dimension, chunk and roots.
    attempt.bindDemand(binding);
    try {
      validateRuntime(source, binding, attempt, false);
      bindEpochServer(source.serverIdentity());
      attempt.captureTick = source.tick();
      // A negative tick is rejected because -1 marks a missing tick in Attempt and in receipts.
      if (attempt.captureTick < 0) {
        throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE, "negative server tick");
      }
      // Reject an over-budget request before visiting native state even once.
      preflightDemand(source, binding, limits, attempt);
      requireSafetyCurrent(binding, safetyEvidence);

      Pass pass = readPass(source, evidenceSlice, limits, attempt, safetyEvidence);
      validateStableBoundary(source, attempt.captureTick);
      requireSafetyCurrent(binding, safetyEvidence);
      ensureEpochStillOpen(source.serverIdentity());

      // Both roots come from the single read at capture; they only differ in revalidation
      // receipts.
      attempt.captureFactsRoot = pass.rootSha256();
      attempt.observedFactsRoot = pass.rootSha256();
      // The pending root is unavailable here because the pending value is only created after this
      // receipt.
      NativeCurrentChunkEvidenceReceipt receipt = receipt(
          NativeCurrentChunkEvidenceReceipt.Phase.CAPTURE,
          attempt,
          NativeCurrentChunkEvidenceFailure.NONE,
          NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT);
      // Prepared and reopened demands use different issue factories; only the reopened one stores
      // safety evidence for revalidation.
      PendingNativeChunkEvidence pending =
          binding.reopenedOrNull() == null
              ? PendingNativeChunkEvidence.issue(
                  CAPTURE_ISSUE,
                  pendingAccessIdentity,
                  this,
                  epochIdentity,
                  epochOrdinal,
                  source.serverIdentity(),
                  source.levelIdentity(),
                  source.chunkIdentity(),
                  source.worldAuthorityIdentity(),
                  attempt.captureTick,
                  binding.preparedOrNull(),
                  evidenceSlice,
                  limits,
                  pass.observations(),
                  pass.rootSha256(),
                  receipt,
                  null)
              : PendingNativeChunkEvidence.issueReopened(
                  CAPTURE_ISSUE,
                  pendingAccessIdentity,
                  this,
                  epochIdentity,
                  epochOrdinal,
                  source.serverIdentity(),
                  source.levelIdentity(),
                  source.chunkIdentity(),
                  source.worldAuthorityIdentity(),
                  attempt.captureTick,
                  binding.reopenedOrNull(),
                  limits,
                  pass.observations(),
                  pass.rootSha256(),
                  receipt,
                  safetyEvidence);
      return NativeCurrentChunkEvidenceCaptureResult.issue(
          RESULT_ISSUE,
          Optional.of(pending),
          NativeCurrentChunkEvidenceFailure.NONE,
          "accepted",
          receipt);
    } catch (Abort abort) {
      // Aborts keep their specific code and bounded message; any other runtime exception, such as
      // an arithmetic overflow, collapses to a fixed PUBLIC_API_FAILURE text.
      return rejectedCapture(abort.failure, abort.getMessage(), attempt);
    } catch (RuntimeException exception) {
      return rejectedCapture(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "native capture public API failed",
          attempt);
    }
  }

  /** Same-epoch server-thread revalidation over the same demand-owned slice object. */
  public NativeCurrentChunkEvidenceUseResult revalidateAndUse(
      PendingNativeChunkEvidence pending,
      ServerLevel level,
      LevelChunk chunk,
      VerifiedGatewayPublication worldAuthority,
      NativeCurrentChunkEvidenceConsumer consumer) {
    if (pending == null || level == null || chunk == null || worldAuthority == null) {
      return rejectedUse(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "native revalidation argument is null",
          Attempt.forUse(pending, null, pendingAccessIdentity));
    }
    // Without a capability this path is never accepted: at the latest, validateRuntime rejects it
    // with RUNTIME_WORLD_IDENTITY_UNVERIFIED after the claim.
    final MinecraftLoadedChunkObservation observation;
    try {
      observation = new MinecraftLoadedChunkObservation(level, chunk, worldAuthority);
    } catch (RuntimeException exception) {
      return rejectedUse(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "native runtime metadata is unreadable",
          Attempt.forUse(pending, null, pendingAccessIdentity));
    }
    return revalidateAndUse(pending, observation, consumer);
  }

  public NativeCurrentChunkEvidenceUseResult revalidateAndUse(
      PendingNativeChunkEvidence pending,
      ServerLevel level,
      LevelChunk chunk,
      VerifiedGatewayPublication worldAuthority,
      GatewayPublicationRuntimeReady.Capability runtimeCapability,
      NativeCurrentChunkEvidenceConsumer consumer) {
    if (pending == null
        || level == null
        || chunk == null
        || worldAuthority == null
        || runtimeCapability == null) {
      return rejectedUse(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "native revalidation argument is null",
          Attempt.forUse(pending, null, pendingAccessIdentity));
    }
    final MinecraftLoadedChunkObservation observation;
    try {
      // With a capability, the observation's world-authority identity is the capability object,
      // which must be the same instance used at capture.
      observation = new MinecraftLoadedChunkObservation(level, chunk, worldAuthority, runtimeCapability);
    } catch (RuntimeException exception) {
      return rejectedUse(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "native runtime metadata is unreadable",
          Attempt.forUse(pending, null, pendingAccessIdentity));
    }
    return revalidateAndUse(pending, observation, consumer);
  }

  NativeCurrentChunkEvidenceUseResult revalidateAndUse(
      PendingNativeChunkEvidence pending,
      LoadedChunkObservation source,
      NativeCurrentChunkEvidenceConsumer consumer) {
    // The attempt is prefilled from the pending value before any check, so even argument
    // rejections report its capture tick, counts and roots.
    Attempt attempt = Attempt.forUse(pending, source, pendingAccessIdentity);
    if (pending == null || source == null) {
      return rejectedUse(
          NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
          "native revalidation argument is null",
          attempt);
    }
    if (consumer == null) {
      return rejectedUse(
          NativeCurrentChunkEvidenceFailure.INVALID_CALLBACK,
          "native evidence callback is null",
          attempt);
    }
    // A failed claim returns before the try, so finishUse is only reached for a pending value this
    // call actually claimed.
    NativeCurrentChunkEvidenceFailure claim =
        pending.claimForUse(pendingAccessIdentity, this, epochIdentity);
    if (claim != NativeCurrentChunkEvidenceFailure.NONE) {
      return rejectedUse(claim, "native evidence capability cannot be claimed", attempt);
    }
    ScopedVerifiedNativeChunkEvidence.Lease lease = null;
    try {
      // Requires the stored limits to still hash to the root in the capture receipt, then takes
      // the demanded counts from the stored slice.
      attempt.bindPendingInternals(pending, pendingAccessIdentity);
      if (!isEpochOpen()) {
        throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_CLOSED, "native evidence epoch is closed");
      }
      // Pending evidence issued under another captor carries a different epoch object and is
      // refused even when both captors are open.
      if (pending.epochIdentity(pendingAccessIdentity) != epochIdentity) {
        throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_CHANGED, "native evidence epoch changed");
      }
      NativeCurrentChunkDemandBinding binding =
          pending.demandBinding(pendingAccessIdentity);

      // requirePendingBinding is true here, so a pending value without demand or slice roots
      // cannot pass.
      validateRuntime(source, binding, attempt, true);
      // Server, level, chunk and authority objects must be the very instances seen at capture.
      validatePendingIdentities(pending, source);
      validatePendingAuthorityBinding(pending, attempt);
      // Use is only possible during the capture tick; one tick later this aborts with
      // CAPTURE_EXPIRED.
      if (source.tick() != pending.captureTick()) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.CAPTURE_EXPIRED,
            "native evidence capture is not from this server tick");
      }
      attempt.useTick = source.tick();
      // Preflight reruns with the stored limits; its final root comparison is against the pending
      // value's demand and slice roots, so a demand changed since capture aborts here.
      preflightDemand(source, binding, pending.limits(pendingAccessIdentity), attempt);
      CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence =
          pending.safetyEvidence(pendingAccessIdentity);
      requireSafetyCurrent(binding, safetyEvidence);

      // The slice is reread in full and must give an equal observation list and facts root, so any
      // cell that changed since capture aborts as REVALIDATION_CHANGED.
      Pass pass =
          readPass(source, pending.slice(pendingAccessIdentity), pending.limits(pendingAccessIdentity), attempt, safetyEvidence);
      validateStableBoundary(source, pending.captureTick());
      requireSafetyCurrent(binding, safetyEvidence);
      ensureEpochStillOpen(source.serverIdentity());
      attempt.observedFactsRoot = pass.rootSha256();
      if (!pending.internalObservations(pendingAccessIdentity).equals(pass.observations())
          || !pending.factsRootSha256().equals(pass.rootSha256())) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.REVALIDATION_CHANGED,
            "native current-chunk facts changed before use");
      }

      // The lease ties the scoped view to this thread, this captor and this epoch; it is
      // invalidated in finally whatever the callback did.
      lease = new ScopedVerifiedNativeChunkEvidence.Lease(
          Thread.currentThread(), this, epochIdentity);
      ScopedVerifiedNativeChunkEvidence scoped =
          ScopedVerifiedNativeChunkEvidence.issue(USE_ISSUE, pending, lease, pendingAccessIdentity);
      // callbackEntered is set before the call and callbackCompleted only after a normal return,
      // so receipts show whether the consumer ran to its end.
      attempt.callbackEntered = true;
      try {
        consumer.accept(scoped);
        attempt.callbackCompleted = true;
      } catch (RuntimeException exception) {
        // Callback failure is reduced to a bounded code so its message can never leak facts.
        throw abort(
            NativeCurrentChunkEvidenceFailure.CALLBACK_FAILURE,
            "native evidence callback failed");
      }

      // Everything is checked again after the callback, which runs inside this tick; a failure
      // here is reported with callbackCompleted already true.
      validateRuntime(source, binding, attempt, true);
      validatePendingIdentities(pending, source);
      validatePendingAuthorityBinding(pending, attempt);
      requireSafetyCurrent(binding, safetyEvidence);
      validateStableBoundary(source, pending.captureTick());
      ensureEpochStillOpen(source.serverIdentity());
      // The receipt carries the pending value's root next to the freshly observed facts root.
      NativeCurrentChunkEvidenceReceipt receipt = receipt(
          NativeCurrentChunkEvidenceReceipt.Phase.REVALIDATION,
          attempt,
          NativeCurrentChunkEvidenceFailure.NONE,
          pending.rootSha256());
      return NativeCurrentChunkEvidenceUseResult.issue(
          RESULT_ISSUE,
          NativeCurrentChunkEvidenceFailure.NONE,
          "accepted",
          receipt);
    } catch (Abort abort) {
      return rejectedUse(abort.failure, abort.getMessage(), attempt);
    } catch (RuntimeException exception) {
      return rejectedUse(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "native revalidation public API failed",
          attempt);
    } finally {
      // Runs on every path after a successful claim, including aborts and callback failures.
      if (lease != null) lease.invalidate();
      pending.finishUse(pendingAccessIdentity);
    }
  }

  public long epochOrdinal() {
    return epochOrdinal;
  }

  public synchronized boolean epochOpen() {
    return open;
  }

  /**
   * True only while open and when the given object is this captor's own epoch identity; read under
   * the same monitor as close.
   */
  synchronized boolean scopeEpochActive(Object epochIdentity) {
    return open && this.epochIdentity == epochIdentity;
  }

  /** Ends capture and all reuse of this captor. No runtime code can reverse this transition. */
  @Override
  public synchronized void close() {
    open = false;
  }

  /** Package-private deterministic helper for exact state-canonicalization tests. */
  static PhysicalEvidenceExactState canonicalExactStateForTest(
      BlockState blockState,
      FluidState fluidState,
      NativeCurrentChunkEvidenceLimits limits) {
    // Uses a charger that ignores all work.
    return canonicalExactStateForTest(blockState, fluidState, limits, work -> { });
  }

  /**
   * Canonicalizes through the built-in registries without the round-trip check readCell performs;
   * states missing from them fail with IllegalArgumentException.
   */
  static PhysicalEvidenceExactState canonicalExactStateForTest(
      BlockState blockState,
      FluidState fluidState,
      NativeCurrentChunkEvidenceLimits limits,
      WorkCharger work) {
    Objects.requireNonNull(work, "work");
    ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(blockState.m_60734_());
    ResourceLocation fluidId = BuiltInRegistries.f_257020_.m_7981_(fluidState.m_76152_());
    if (blockId == null || fluidId == null) throw new IllegalArgumentException("UNREGISTERED_TEST_STATE");
    return new PhysicalEvidenceExactState(
        canonicalState(blockId.toString(), blockState, limits, work),
        canonicalState(fluidId.toString(), fluidState, limits, work));
  }

  /**
   * Checks adapter proof, thread, server, level, chunk and authority bindings before any native
   * cell is read.
   */
  private void validateRuntime(
      LoadedChunkObservation source,
      NativeCurrentChunkDemandBinding binding,
      Attempt attempt,
      boolean requirePendingBinding) {
    Objects.requireNonNull(source, "observation");
    Objects.requireNonNull(binding, "demand");
    PhysicalEvidenceChunk evidenceSlice = binding.slice();
    // Reference comparison with the private token rejects any observation not built by
    // MinecraftLoadedChunkObservation.
    if (source.nativeCaptureProof() != NATIVE_CAPTURE_PROOF) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.NATIVE_SOURCE_UNAUTHENTICATED,
          "native observation was not issued by the Minecraft adapter");
    }
    // A null identity fails as PUBLIC_API_FAILURE before any state check.
    Object serverIdentity = requireIdentity(source.serverIdentity());
    requireIdentity(source.levelIdentity());
    Object chunkIdentity = requireIdentity(source.chunkIdentity());
    requireIdentity(source.worldAuthorityIdentity());
    if (!source.serverThread()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.NOT_SERVER_THREAD,
          "native evidence capture is off the server thread");
    }
    if (!source.serverRunning() || source.serverStopped()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.SERVER_STOPPED,
          "native evidence server is not running");
    }
    if (!source.sameLevelInstance()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.LEVEL_IDENTITY_MISMATCH,
          "chunk and level instances differ");
    }
    if (!source.serverOwnsLevel()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.LEVEL_IDENTITY_MISMATCH,
          "server does not own the supplied active level instance");
    }
    if (!source.chunkUseReady()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.CHUNK_NOT_USE_READY,
          "current chunk is not FULL/use-ready");
    }
    // Null means nothing is loaded at this position; another object means the supplied chunk was
    // replaced.
    Object installed = source.installedChunkIdentity();
    if (installed == null) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_NOT_LOADED,
          "current chunk is not already loaded");
    }
    if (installed != chunkIdentity) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_IDENTITY_MISMATCH,
          "supplied chunk is not the current loaded chunk");
    }
    // Both dimensions must be well formed before they are compared; the authority roots must be
    // SHA-256 text.
    String dimension = requireDimension(source.dimension());
    String authorityDimension = requireDimension(source.authorityDimension());
    String authorityWorldRoot = source.authorityWorldIdentityRootSha256();
    String authorityContractRoot = source.authorityContractRootSha256();
    if (!CanonicalSha256.isSha256(authorityWorldRoot)
        || !CanonicalSha256.isSha256(authorityContractRoot)) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
          "world authority binding is invalid");
    }
    if (!source.runtimeWorldIdentityVerified()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.RUNTIME_WORLD_IDENTITY_UNVERIFIED,
          "productive publication is not bound to this live world session");
    }
    long runtimeSeed = source.worldSeed();
    long authoritySeed = source.authorityWorldSeed();
    // Dimension, chunk and authority root are recorded before the seed and dimension comparisons,
    // so mismatch receipts still carry them.
    attempt.dimension = dimension;
    ChunkKey evidenceChunk = Objects.requireNonNull(source.chunk(), "chunk");
    attempt.chunk = evidenceChunk;
    // The root hashes the authority's own seed and dimension rather than the runtime ones, so
    // capture and use compute the same value for the same authority.
    attempt.worldAuthorityRoot =
        worldAuthorityRoot(authoritySeed, authorityWorldRoot, authorityDimension, authorityContractRoot);
    if (runtimeSeed != authoritySeed) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.WORLD_SEED_MISMATCH,
          "runtime seed differs from productive world authority");
    }
    if (!dimension.equals(authorityDimension)) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.DIMENSION_MISMATCH,
          "runtime dimension differs from productive world authority");
    }
    // The slice must address exactly this dimension and chunk; a slice for chunk (1, 2) fails
    // against a live chunk at (1, 3).
    if (!dimension.equals(evidenceSlice.dimension())
        || !evidenceChunk.equals(evidenceSlice.chunk())) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.DEMAND_CHUNK_MISMATCH,
          "evidence slice does not address the current chunk");
    }
    // Matching coordinates are not enough: the slice must be the demand-owned object itself.
    if (!binding.owns(evidenceSlice)) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
          "evidence slice is not the exact demand-owned object");
    }
    // Only revalidation requires real demand and slice roots, which Attempt.forUse copies from the
    // pending value.
    if (requirePendingBinding
        && (NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT.equals(attempt.demandRoot)
            || NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT.equals(attempt.sliceRoot))) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
          "pending evidence demand binding is unavailable");
    }
    if (serverIdentity == null) {
      throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE, "server identity is absent");
    }
  }

  /**
   * Checks reported counts against limits, charges base work, then walks every column and interval
   * to confirm heights, totals and roots still match what the attempt recorded.
   */
  private static void preflightDemand(
      LoadedChunkObservation source,
      NativeCurrentChunkDemandBinding binding,
      NativeCurrentChunkEvidenceLimits limits,
      Attempt attempt) {
    PhysicalEvidenceChunk evidenceSlice = binding.slice();
    int columns = evidenceSlice.columns().size();
    int intervals = evidenceSlice.intervals();
    int cells = evidenceSlice.uniqueCells();
    // The reported counts are checked first so an oversized slice is rejected before its columns
    // are walked.
    if (columns > limits.maxColumns()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.COLUMN_BUDGET_EXCEEDED,
          "current-chunk evidence columns exceed the bound");
    }
    if (intervals > limits.maxIntervals()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.INTERVAL_BUDGET_EXCEEDED,
          "current-chunk evidence intervals exceed the bound");
    }
    if (cells > limits.maxCells()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.CELL_BUDGET_EXCEEDED,
          "current-chunk evidence cells exceed the bound");
    }
    attempt.columnsDemanded = columns;
    attempt.intervalsDemanded = intervals;
    attempt.cellsDemanded = cells;
    // Work so far is BASE_WORK plus one unit per column and per interval.
    attempt.addWork(Math.addExact(BASE_WORK, Math.addExact(columns, intervals)), limits);
    int intervalScan = 0;
    int cellScan = 0;
    for (PhysicalEvidenceColumn column : evidenceSlice.columns()) {
      // Every column must carry the slice's own dimension and chunk.
      if (!evidenceSlice.dimension().equals(column.dimension())
          || !evidenceSlice.chunk().equals(column.chunk())) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.DEMAND_CHUNK_MISMATCH,
            "current-chunk evidence column escaped its slice");
      }
      for (PhysicalEvidenceInterval interval : column.intervals()) {
        intervalScan = plusOne(intervalScan, NativeCurrentChunkEvidenceFailure.INTERVAL_BUDGET_EXCEEDED);
        if (intervalScan > limits.maxIntervals()) {
          throw abort(
              NativeCurrentChunkEvidenceFailure.INTERVAL_BUDGET_EXCEEDED,
              "current-chunk evidence intervals exceed the bound");
        }
        // The top is compared in long arithmetic; with minimum -64 and height 384 the inclusive
        // top is 319, so an interval ending at 320 exclusive passes and one ending at 321 fails.
        if (interval.minYInclusive() < source.minimumBuildY()
            || interval.maxYExclusive() - 1L > source.maximumBuildYInclusive()) {
          throw abort(
              NativeCurrentChunkEvidenceFailure.OUTSIDE_BUILD_HEIGHT,
              "current-chunk evidence cell is outside build height");
        }
        try {
          // Each cellCount is converted and summed exactly; a count beyond int range becomes
          // CELL_BUDGET_EXCEEDED rather than wrapping.
          cellScan = Math.addExact(cellScan, Math.toIntExact(interval.cellCount()));
        } catch (ArithmeticException exception) {
          throw abort(
              NativeCurrentChunkEvidenceFailure.CELL_BUDGET_EXCEEDED,
              "current-chunk evidence cell count overflowed");
        }
        if (cellScan > limits.maxCells()) {
          throw abort(
              NativeCurrentChunkEvidenceFailure.CELL_BUDGET_EXCEEDED,
              "current-chunk evidence cells exceed the bound");
        }
      }
    }
    // The walked totals must equal the counts reported at the start, so a slice whose contents
    // disagree with its summary is rejected.
    if (cellScan != evidenceSlice.uniqueCells()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
          "current-chunk evidence cell count changed");
    }
    if (intervalScan != intervals) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
          "current-chunk evidence interval count changed");
    }
    // In capture these roots were recorded from the same binding moments earlier; in revalidation
    // they come from the pending value, so a demand or slice whose root changed since capture
    // fails here.
    if (!binding.rootSha256().equals(attempt.demandRoot)
        || !evidenceSlice.rootSha256().equals(attempt.sliceRoot)) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
          "current-chunk evidence demand changed");
    }
  }

  /** Reads the complete slice in canonical slice order and binds adapter facts to the slice. */
  private static Pass readPass(
      LoadedChunkObservation source,
      PhysicalEvidenceChunk evidenceSlice,
      NativeCurrentChunkEvidenceLimits limits,
      Attempt attempt,
      CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
    // Cells are read by column, then interval, then rising y, so two reads of an unchanged slice
    // give equal lists.
    ArrayList<PhysicalEvidenceObservation> observations = new ArrayList<>(attempt.cellsDemanded);
    TreeSet<String> blockStates = new TreeSet<>();
    TreeSet<String> fluidStates = new TreeSet<>();
    for (PhysicalEvidenceColumn column : evidenceSlice.columns()) {
      for (PhysicalEvidenceInterval interval : column.intervals()) {
        for (long yLong = interval.minYInclusive();
            yLong < interval.maxYExclusive();
            yLong++) {
          // Each cell costs CELL_BASE_WORK plus what readCell charges; a cell with a 15-character
          // block id, a 13-character fluid id and no properties costs 8 + 15 + 13 = 36 units.
          attempt.addWork(CELL_BASE_WORK, limits);
          NativeCellSample sample;
          try {
            sample = source.readCell(
                column.x(),
                Math.toIntExact(yLong),
                column.z(),
                limits,
                units -> attempt.addWork(units, limits));
          } catch (Abort abort) {
            throw abort;
          } catch (RuntimeException exception) {
            throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE, "native cell read failed");
          }
          if (sample == null) {
            throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE, "native cell read returned null");
          }
          String block = sample.exactState().blockState();
          String fluid = sample.exactState().fluidState();
          // Checked here as well as in canonicalState, so the bound holds whatever built the
          // sample.
          if (block.length() > limits.maxStateCharacters()
              || fluid.length() > limits.maxStateCharacters()) {
            throw abort(
                NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
                "native exact state exceeds the text bound");
          }
          // Palettes count distinct strings within this pass only; a repeated state costs no
          // palette budget but still adds to aggregate text.
          boolean newBlock = blockStates.add(block);
          boolean newFluid = fluidStates.add(fluid);
          if (newBlock) attempt.uniqueBlockStates = blockStates.size();
          if (newFluid) attempt.uniqueFluidStates = fluidStates.size();
          if (newBlock && blockStates.size() > limits.maxUniqueBlockStates()
              || newFluid && fluidStates.size() > limits.maxUniqueFluidStates()) {
            throw abort(
                NativeCurrentChunkEvidenceFailure.STATE_PALETTE_BUDGET_EXCEEDED,
                "native state palette exceeds the bound");
          }
          attempt.addStateCharacters(
              Math.addExact(block.length(), fluid.length()), limits);
          // Without safety evidence both facts stay UNKNOWN; with it they come from the evidence's
          // per-position answers.
          PhysicalEvidenceCellFacts.Protection protection =
              safetyEvidence == null
                  ? PhysicalEvidenceCellFacts.Protection.UNKNOWN
                  : safetyEvidence.protectionAt(column.x(), Math.toIntExact(yLong), column.z());
          PhysicalEvidenceCellFacts.Presence foreignStructure =
              safetyEvidence == null
                  ? PhysicalEvidenceCellFacts.Presence.UNKNOWN
                  : safetyEvidence.foreignStructureAt(column.x(), Math.toIntExact(yLong), column.z());
          PhysicalEvidenceCellFacts facts =
              new PhysicalEvidenceCellFacts(
                  sample.substrate(),
                  sample.fluid(),
                  sample.collision(),
                  sample.blockEntity(),
                  protection,
                  foreignStructure);
          observations.add(
              new PhysicalEvidenceObservation(
                  column.dimension(),
                  column.x(),
                  Math.toIntExact(yLong),
                  column.z(),
                  sample.exactState(),
                  facts));
          attempt.cellsObserved++;
        }
      }
    }
    // The number of observations must equal the demanded cell count recorded in preflight or from
    // the pending slice.
    if (observations.size() != attempt.cellsDemanded) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
          "native current-chunk capture is incomplete");
    }
    // The observations are copied into an unmodifiable list before hashing, so the root describes
    // exactly the list returned.
    List<PhysicalEvidenceObservation> copied = List.copyOf(observations);
    return new Pass(copied, PendingNativeChunkEvidence.factsRoot(copied));
  }

  /** Complementary safety evidence must be issued for the reopened demand and still current. */
  private static void requireSafetyCurrent(
      NativeCurrentChunkDemandBinding binding,
      CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
    // No evidence means nothing to check; evidence paired with a prepared demand, bound to another
    // reopened demand or no longer current is rejected.
    ReopenedNativeCurrentChunkDemand reopened = binding.reopenedOrNull();
    if (safetyEvidence == null) return;
    if (reopened == null
        || !safetyEvidence.issuedFor(reopened)
        || !safetyEvidence.current()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.REVALIDATION_CHANGED,
          "complementary current-chunk evidence is stale or misbound");
    }
  }

  /** Checks that thread, server, level, tick and chunk are unchanged since capture. */
  private static void validateStableBoundary(LoadedChunkObservation source, int captureTick) {
    if (!source.serverThread()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.NOT_SERVER_THREAD,
          "server thread changed during native capture");
    }
    if (!source.serverRunning() || source.serverStopped()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.SERVER_STOPPED,
          "server is no longer running during native capture");
    }
    if (source.nativeCaptureProof() != NATIVE_CAPTURE_PROOF) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.NATIVE_SOURCE_UNAUTHENTICATED,
          "native observation source changed during capture");
    }
    if (!source.runtimeWorldIdentityVerified()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.RUNTIME_WORLD_IDENTITY_UNVERIFIED,
          "live world-session binding expired during native capture");
    }
    if (!source.sameLevelInstance() || !source.serverOwnsLevel()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.LEVEL_IDENTITY_MISMATCH,
          "active level identity changed during native capture");
    }
    if (!source.chunkUseReady()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.CHUNK_NOT_USE_READY,
          "chunk left the completed FULL lifecycle during native capture");
    }
    // The tick compared is the capture tick even during use, so an entire use must fall within the
    // tick of capture.
    if (source.tick() != captureTick) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.CAPTURE_EXPIRED,
          "server tick changed during native capture");
    }
    Object installed = source.installedChunkIdentity();
    if (installed == null) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_NOT_LOADED,
          "chunk unloaded during native capture");
    }
    if (installed != source.chunkIdentity()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_IDENTITY_MISMATCH,
          "chunk was replaced during native capture");
    }
  }

  /**
   * The first server to reach this point binds the epoch; later captures must present the same
   * server object.
   */
  private synchronized void bindEpochServer(Object serverIdentity) {
    if (!open) {
      throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_CLOSED, "native evidence epoch is closed");
    }
    Objects.requireNonNull(serverIdentity, "serverIdentity");
    if (!serverBound) {
      serverBound = true;
      boundServer = new WeakReference<>(serverIdentity);
      return;
    }
    if (boundServer.get() != serverIdentity) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.EPOCH_SERVER_MISMATCH,
          "native evidence epoch belongs to another server");
    }
  }

  /**
   * Closing during a capture reports EPOCH_CHANGED, unlike EPOCH_CLOSED for an epoch already
   * closed at the start.
   */
  private synchronized void ensureEpochStillOpen(Object serverIdentity) {
    if (!open) {
      throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_CHANGED, "native evidence epoch closed during capture");
    }
    if (!serverBound || boundServer.get() != serverIdentity) {
      throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_SERVER_MISMATCH, "native evidence epoch server changed");
    }
  }

  private synchronized boolean isEpochOpen() {
    return open;
  }

  /**
   * Compares by reference; a null stored identity never matches, even against a null observation.
   */
  private static void ensureSameIdentity(
      Object pendingIdentity,
      Object observedIdentity,
      NativeCurrentChunkEvidenceFailure failure,
      String reason) {
    if (pendingIdentity == null || pendingIdentity != observedIdentity) {
      throw abort(failure, reason);
    }
  }

  private void validatePendingIdentities(
      PendingNativeChunkEvidence pending,
      LoadedChunkObservation source) {
    ensureSameIdentity(
        pending.serverIdentityOrNull(pendingAccessIdentity),
        source.serverIdentity(),
        NativeCurrentChunkEvidenceFailure.EPOCH_SERVER_MISMATCH,
        "server identity changed");
    ensureSameIdentity(
        pending.levelIdentityOrNull(pendingAccessIdentity),
        source.levelIdentity(),
        NativeCurrentChunkEvidenceFailure.LEVEL_IDENTITY_MISMATCH,
        "level identity changed");
    ensureSameIdentity(
        pending.chunkIdentityOrNull(pendingAccessIdentity),
        source.chunkIdentity(),
        NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_IDENTITY_MISMATCH,
        "chunk identity changed");
    ensureSameIdentity(
        pending.worldAuthorityIdentityOrNull(pendingAccessIdentity),
        source.worldAuthorityIdentity(),
        NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
        "world authority identity changed");
  }

  /**
   * The pending receipt's authority root must equal the root validateRuntime just recomputed, so
   * any change in the authority's seed, dimension, identity root or contract root is refused.
   */
  private static void validatePendingAuthorityBinding(
      PendingNativeChunkEvidence pending,
      Attempt attempt) {
    if (!pending.receipt().worldAuthorityRootSha256().equals(attempt.worldAuthorityRoot)) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
          "world authority binding changed");
    }
  }

  /**
   * Domain-separated hash over the seed, world identity root, dimension and contract root, in that
   * order.
   */
  private static String worldAuthorityRoot(
      long worldSeed,
      String worldIdentityRoot,
      String dimension,
      String contractRoot) {
    return new CanonicalSha256("dtc-road-network:native-current-chunk-world-authority:v1")
        .put(worldSeed)
        .put(worldIdentityRoot)
        .put(dimension)
        .put(contractRoot)
        .finish();
  }

  private static Object requireIdentity(Object identity) {
    if (identity == null) {
      throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE, "native runtime identity is absent");
    }
    return identity;
  }

  /**
   * Accepts lowercase namespace:path text of at most 256 characters, such as minecraft:overworld;
   * anything else, including uppercase, is a DIMENSION_MISMATCH.
   */
  private static String requireDimension(String dimension) {
    if (dimension == null
        || dimension.length() > 256
        || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw abort(NativeCurrentChunkEvidenceFailure.DIMENSION_MISMATCH, "native runtime dimension is invalid");
    }
    return dimension;
  }

  /**
   * A counter overflow is reported with the caller's budget code.
   */
  private static int plusOne(int value, NativeCurrentChunkEvidenceFailure overflowFailure) {
    try {
      return Math.addExact(value, 1);
    } catch (ArithmeticException exception) {
      throw abort(overflowFailure, "native evidence count overflowed");
    }
  }

  /**
   * Rejected captures never carry a pending value, and their receipt has no pending root.
   */
  private NativeCurrentChunkEvidenceCaptureResult rejectedCapture(
      NativeCurrentChunkEvidenceFailure failure,
      String reason,
      Attempt attempt) {
    NativeCurrentChunkEvidenceReceipt receipt =
        receipt(
            NativeCurrentChunkEvidenceReceipt.Phase.CAPTURE,
            attempt,
            failure,
            NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT);
    return NativeCurrentChunkEvidenceCaptureResult.issue(
        RESULT_ISSUE,
        Optional.empty(),
        failure,
        reason,
        receipt);
  }

  /**
   * The receipt uses the pending value's root whenever one was passed, even when the claim failed.
   */
  private NativeCurrentChunkEvidenceUseResult rejectedUse(
      NativeCurrentChunkEvidenceFailure failure,
      String reason,
      Attempt attempt) {
    String root = attempt.pending == null
        ? NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT
        : attempt.pending.rootSha256();
    NativeCurrentChunkEvidenceReceipt receipt =
        receipt(NativeCurrentChunkEvidenceReceipt.Phase.REVALIDATION, attempt, failure, root);
    return NativeCurrentChunkEvidenceUseResult.issue(RESULT_ISSUE, failure, reason, receipt);
  }

  /**
   * The use tick is written as -1 for capture receipts whatever the attempt holds.
   */
  private NativeCurrentChunkEvidenceReceipt receipt(
      NativeCurrentChunkEvidenceReceipt.Phase phase,
      Attempt attempt,
      NativeCurrentChunkEvidenceFailure failure,
      String pendingRootSha256) {
    return NativeCurrentChunkEvidenceReceipt.create(
        phase,
        epochOrdinal,
        attempt.captureTick,
        phase == NativeCurrentChunkEvidenceReceipt.Phase.CAPTURE ? -1 : attempt.useTick,
        attempt.columnsDemanded,
        attempt.intervalsDemanded,
        attempt.cellsDemanded,
        attempt.cellsObserved,
        attempt.uniqueBlockStates,
        attempt.uniqueFluidStates,
        attempt.stateCharacters,
        attempt.workUnits,
        attempt.callbackEntered,
        attempt.callbackCompleted,
        failure,
        attempt.dimension,
        attempt.chunk,
        attempt.worldAuthorityRoot,
        attempt.demandRoot,
        attempt.sliceRoot,
        attempt.captureFactsRoot,
        attempt.observedFactsRoot,
        pendingRootSha256,
        attempt.limitsRoot);
  }

  private static String canonicalState(
      String registryId,
      StateHolder<?, ?> state,
      NativeCurrentChunkEvidenceLimits limits) {
    // Charges no work.
    return canonicalState(registryId, state, limits, work -> { });
  }

  /**
   * Builds namespace:path[name=value,...] with properties sorted by name, charging the id, the
   * property count, sorting and each pair; id ns:block with b=1 and a=x yields ns:block[a=x,b=1]
   * and charges 8 + 2 + 8 + 4 + 4 + 1 = 27 units.
   */
  private static String canonicalState(
      String registryId,
      StateHolder<?, ?> state,
      NativeCurrentChunkEvidenceLimits limits,
      WorkCharger work) {
    Objects.requireNonNull(state, "state");
    Objects.requireNonNull(limits, "limits");
    Objects.requireNonNull(work, "work");
    // The id length is charged before the pattern check, so even a rejected id costs work.
    if (registryId != null) work.charge(registryId.length());
    if (registryId == null || !registryId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE, "registered state identifier is invalid");
    }
    StringBuilder builder = new StringBuilder(registryId);
    final int expectedProperties;
    final ArrayList<Property.Value<?>> propertyValues;
    try {
      expectedProperties = state.m_61147_().size();
      work.charge(expectedProperties);
      propertyValues = new ArrayList<>(
          Math.min(expectedProperties, limits.maxPropertiesPerState()));
      // The loop aborts once it sees more values than the state declared or than the limit, so an
      // unstable or oversized iteration stops early.
      for (Property.Value<?> propertyValue : Port211.values(state)) {
        if (propertyValues.size() >= expectedProperties
            || propertyValues.size() >= limits.maxPropertiesPerState()) {
          throw abort(
              NativeCurrentChunkEvidenceFailure.STATE_PROPERTY_BUDGET_EXCEEDED,
              "registered state properties are unstable");
        }
        if (propertyValue == null
            || propertyValue.f_61712_() == null
            || propertyValue.f_61712_().m_61708_() == null
            || Port211.valueName(propertyValue) == null) {
          throw abort(
              NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
              "registered state property is null");
        }
        propertyValues.add(propertyValue);
      }
      // Charge an upper bound for sorting by property name before the sort runs.
      work.charge(propertySortWork(propertyValues));
      propertyValues.sort(Comparator.comparing(value -> value.f_61712_().m_61708_()));
    } catch (RuntimeException exception) {
      // Budget aborts pass through unchanged; other exceptions from the property API become
      // PUBLIC_API_FAILURE.
      if (exception instanceof Abort abort) throw abort;
      throw abort(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "registered state properties are unreadable");
    }
    // Checked after iteration, so a declared count above the limit fails with the budget code even
    // if iteration yielded fewer values.
    if (expectedProperties < 0
        || expectedProperties > limits.maxPropertiesPerState()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.STATE_PROPERTY_BUDGET_EXCEEDED,
          "registered state properties exceed the bound");
    }
    // Iteration must yield exactly the declared number of values.
    if (propertyValues.size() != expectedProperties) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
          "registered state property count changed");
    }
    int index = 0;
    String previousName = "";
    for (Property.Value<?> propertyValue : propertyValues) {
      String name = propertyValue.f_61712_().m_61708_();
      String value = Port211.valueName(propertyValue);
      work.charge(Math.addExact(2L, Math.addExact((long) name.length(), (long) value.length())));
      // Names must strictly increase after sorting, which rejects duplicate property names.
      if (name.compareTo(previousName) <= 0) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
            "registered state properties are non-canonical");
      }
      builder.append(index == 0 ? '[' : ',')
          .append(name)
          .append('=')
          .append(value);
      // The + 1 keeps room for the closing bracket added after the loop.
      if (builder.length() + 1 > limits.maxStateCharacters()) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
            "canonical registered state exceeds the text bound");
      }
      previousName = name;
      index++;
    }
    // States without properties get no brackets at all.
    if (index != 0) {
      work.charge(1L);
      builder.append(']');
    }
    if (builder.length() > limits.maxStateCharacters()) {
      throw abort(
          NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
          "canonical registered state exceeds the text bound");
    }
    return builder.toString();
  }

  /**
   * Upper bound n × (ceil(log2 n) + 1) × (longest name + 1); for 5 properties with names up to 6
   * characters, n - 1 = 4 has 29 leading zeros, so rounds + 1 = 4 and the charge is 5 × 4 × 7 =
   * 140.
   */
  private static long propertySortWork(List<Property.Value<?>> values) {
    int n = values.size();
    // Zero or one property needs no sort and costs nothing.
    if (n < 2) return 0L;
    int maxNameLength = 0;
    for (Property.Value<?> value : values) {
      maxNameLength = Math.max(maxNameLength, value.f_61712_().m_61708_().length());
    }
    long roundsPlusOne = 33 - Integer.numberOfLeadingZeros(n - 1);
    return Math.multiplyExact(
        Math.multiplyExact((long) n, roundsPlusOne),
        Math.addExact(maxNameLength, 1L));
  }

  /**
   * When the state's own first test holds the fact is NONE; otherwise the canonical id, cut at the
   * first '[', gives WATER for the two water ids, LAVA for the two lava ids and OTHER for anything
   * else.
   */
  private static PhysicalEvidenceCellFacts.Fluid fluidFact(
      FluidState state,
      String canonicalFluidState) {
    if (state.m_76178_()) return PhysicalEvidenceCellFacts.Fluid.NONE;
    int property = canonicalFluidState.indexOf('[');
    String id = property < 0 ? canonicalFluidState : canonicalFluidState.substring(0, property);
    return switch (id) {
      case "minecraft:water", "minecraft:flowing_water" ->
          PhysicalEvidenceCellFacts.Fluid.WATER;
      case "minecraft:lava", "minecraft:flowing_lava" ->
          PhysicalEvidenceCellFacts.Fluid.LAVA;
      default -> PhysicalEvidenceCellFacts.Fluid.OTHER;
    };
  }

  /**
   * Tested in order: the block's own flag gives DYNAMIC, then an empty collision shape gives NONE,
   * then the full-cube test splits FULL_CUBE from PARTIAL; shapes are taken against
   * EmptyBlockGetter, so neighbouring blocks play no part.
   */
  private static PhysicalEvidenceCellFacts.Collision collisionFact(BlockState state) {
    if (state.m_60734_().m_49967_()) return PhysicalEvidenceCellFacts.Collision.DYNAMIC;
    if (state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_()) {
      return PhysicalEvidenceCellFacts.Collision.NONE;
    }
    return state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)
        ? PhysicalEvidenceCellFacts.Collision.FULL_CUBE
        : PhysicalEvidenceCellFacts.Collision.PARTIAL;
  }

  /** Derives substrate from the block kind and its collision fact. */
  static PhysicalEvidenceCellFacts.Substrate substrateFact(
      BlockState state,
      PhysicalEvidenceCellFacts.Collision collision) {
    Objects.requireNonNull(state, "state");
    Objects.requireNonNull(collision, "collision");
    if (collision == PhysicalEvidenceCellFacts.Collision.UNKNOWN) {
      throw new IllegalArgumentException("UNKNOWN_NATIVE_COLLISION");
    }
    // Falling blocks are classified before any collision-based rule.
    if (state.m_60734_() instanceof FallingBlock) return PhysicalEvidenceCellFacts.Substrate.FALLING;
    // The state's first test and the two listed blocks give AIR only without collision and
    // UNSUITABLE otherwise; every other block is SOLID only with a full cube.
    if (state.m_60795_()
        || state.m_60734_() == Blocks.f_49990_
        || state.m_60734_() == Blocks.f_49991_) {
      return collision == PhysicalEvidenceCellFacts.Collision.NONE
          ? PhysicalEvidenceCellFacts.Substrate.AIR
          : PhysicalEvidenceCellFacts.Substrate.UNSUITABLE;
    }
    return collision == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
        ? PhysicalEvidenceCellFacts.Substrate.SOLID
        : PhysicalEvidenceCellFacts.Substrate.UNSUITABLE;
  }

  /**
   * Only builds the exception; callers throw it.
   */
  private static Abort abort(NativeCurrentChunkEvidenceFailure failure, String reason) {
    return new Abort(failure, reason);
  }

  /**
   * Result of one full read: the unmodifiable observation list and its facts root.
   */
  private record Pass(List<PhysicalEvidenceObservation> observations, String rootSha256) {}

  /**
   * Mutable per-call record that collects counters, roots and flags for the receipt; fields keep
   * their defaults when a step fails before filling them, so captureTick stays -1 and roots stay
   * UNAVAILABLE_ROOT.
   */
  private static final class Attempt {
    private NativeCurrentChunkEvidenceLimits limits;
    private String limitsRoot;
    private PendingNativeChunkEvidence pending;

    private int captureTick = -1;
    private int useTick = -1;
    private int columnsDemanded;
    private int intervalsDemanded;
    private int cellsDemanded;
    private int cellsObserved;
    private int uniqueBlockStates;
    private int uniqueFluidStates;
    private long stateCharacters;
    private long workUnits;
    private boolean callbackEntered;
    private boolean callbackCompleted;
    /**
     * Placeholder dimension and chunk reported when no demand was bound.
     */
    private String dimension = "b7_roads:unknown";
    private ChunkKey chunk = new ChunkKey(0, 0);
    private String worldAuthorityRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;
    private String demandRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;
    private String sliceRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;
    private String captureFactsRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;
    private String observedFactsRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;

    /**
     * Null limits fall back to defaults so even argument rejections produce a receipt with a
     * limits root.
     */
    private Attempt(NativeCurrentChunkEvidenceLimits limits) {
      this.limits = limits == null ? NativeCurrentChunkEvidenceLimits.defaults() : limits;
      this.limitsRoot = this.limits.rootSha256();
    }

    /**
     * Prefills from the pending value's public summaries without its access key; the use tick is
     * taken from the source when it reads as non-negative, and a throwing read leaves -1.
     */
    private static Attempt forUse(
        PendingNativeChunkEvidence pending,
        LoadedChunkObservation source,
        Object internalAccessIdentity) {
      Attempt attempt = new Attempt(null);
      attempt.pending = pending;
      if (pending != null) {
        attempt.captureTick = pending.captureTick();
        attempt.columnsDemanded = pending.receipt().columnsDemanded();
        attempt.intervalsDemanded = pending.receipt().intervalsDemanded();
        attempt.cellsDemanded = pending.cellCount();
        attempt.dimension = pending.dimension();
        attempt.chunk = pending.chunk();
        attempt.worldAuthorityRoot = pending.receipt().worldAuthorityRootSha256();
        attempt.demandRoot = pending.demandRootSha256();
        attempt.sliceRoot = pending.sliceRootSha256();
        attempt.captureFactsRoot = pending.factsRootSha256();
        // This limits root comes from the capture receipt and is later compared with the stored
        // limits by bindPendingInternals.
        attempt.limitsRoot = pending.receipt().limitsRootSha256();
      }
      if (source != null) {
        try {
          int tick = source.tick();
          if (tick >= 0) attempt.useTick = tick;
        } catch (RuntimeException exception) {
          attempt.useTick = -1;
        }
      }
      return attempt;
    }

    private void bindPendingInternals(
        PendingNativeChunkEvidence pending,
        Object internalAccessIdentity) {
      NativeCurrentChunkEvidenceLimits pendingLimits = pending.limits(internalAccessIdentity);
      if (!pendingLimits.rootSha256().equals(limitsRoot)) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
            "pending native evidence limits changed");
      }
      limits = pendingLimits;
      PhysicalEvidenceChunk slice = pending.slice(internalAccessIdentity);
      columnsDemanded = slice.columns().size();
      intervalsDemanded = slice.intervals();
      cellsDemanded = slice.uniqueCells();
    }

    private void bindDemand(PreparedPhysicalEvidenceDemand demand, PhysicalEvidenceChunk slice) {
      // Skips binding when either part is missing.
      if (demand == null || slice == null) return;
      bindDemand(NativeCurrentChunkDemandBinding.prepared(demand, slice));
    }

    private void bindDemand(NativeCurrentChunkDemandBinding binding) {
      if (binding == null) return;
      PhysicalEvidenceChunk slice = binding.slice();
      this.demandRoot = binding.rootSha256();
      this.sliceRoot = slice.rootSha256();
      this.dimension = slice.dimension();
      this.chunk = slice.chunk();
      this.columnsDemanded = slice.columns().size();
      this.intervalsDemanded = slice.intervals();
      this.cellsDemanded = slice.uniqueCells();
    }

    /**
     * Aggregate text is summed over every cell of a pass, repeats included; both overflow and the
     * limit give STATE_TEXT_BUDGET_EXCEEDED.
     */
    private void addStateCharacters(long amount, NativeCurrentChunkEvidenceLimits limits) {
      try {
        this.stateCharacters = Math.addExact(this.stateCharacters, amount);
      } catch (ArithmeticException exception) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
            "aggregate native state text overflowed");
      }
      if (this.stateCharacters > limits.maxAggregateStateCharacters()) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
            "aggregate native state text exceeds the bound");
      }
    }

    /**
     * Shared by preflight, per-cell charges and adapter charges, so one budget covers the whole
     * call; a 40-unit preflight and ten 36-unit cells total 400 units.
     */
    private void addWork(long amount, NativeCurrentChunkEvidenceLimits limits) {
      if (amount < 0L) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.WORK_BUDGET_EXCEEDED,
            "native evidence work amount is negative");
      }
      try {
        this.workUnits = Math.addExact(this.workUnits, amount);
      } catch (ArithmeticException exception) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.WORK_BUDGET_EXCEEDED,
            "native evidence work overflowed");
      }
      if (this.workUnits > limits.maxWorkUnits()) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.WORK_BUDGET_EXCEEDED,
            "native evidence work exceeds the bound");
      }
    }
  }

  /**
   * Adapter over live server objects; each query reads current state, so repeating a check later
   * in the same call sees any change in between. Registries are looked up on the first cell read
   * and then reused.
   */
  private static final class MinecraftLoadedChunkObservation
      implements LoadedChunkObservation {
    private final ServerLevel level;
    private final LevelChunk chunk;
    private final VerifiedGatewayPublication authority;
    private final GatewayPublicationRuntimeReady.Capability runtimeCapability;
    private final MinecraftServer server;
    private Registry<Block> blocks;
    private Registry<Fluid> fluids;

    private MinecraftLoadedChunkObservation(
        ServerLevel level,
        LevelChunk chunk,
        VerifiedGatewayPublication authority) {
      this(level, chunk, authority, null);
    }

    private MinecraftLoadedChunkObservation(
        ServerLevel level,
        LevelChunk chunk,
        VerifiedGatewayPublication authority,
        GatewayPublicationRuntimeReady.Capability runtimeCapability) {
      this.level = Objects.requireNonNull(level, "level");
      this.chunk = Objects.requireNonNull(chunk, "chunk");
      this.authority = Objects.requireNonNull(authority, "authority");
      this.runtimeCapability = runtimeCapability;
      // The server is read from the level once and must be non-null; otherwise the constructor
      // throws, which callers report as unreadable metadata.
      this.server = Objects.requireNonNull(level.m_7654_(), "server");
    }

    @Override public Object nativeCaptureProof() { return NATIVE_CAPTURE_PROOF; }
    @Override public boolean serverThread() { return server.m_18695_(); }
    @Override public boolean serverRunning() { return server.m_130010_(); }
    @Override public boolean serverStopped() { return server.m_129918_(); }
    @Override public boolean sameLevelInstance() { return chunk.m_62953_() == level; }
    @Override public boolean serverOwnsLevel() {
      return server.m_129880_(level.m_46472_()) == level;
    }

    /**
     * Ready only when both holder lookups for the packed position return the same holder with
     * nothing loading, that holder's present chunk and the chunk source's chunk at these
     * coordinates are this object, and the chunk's status passes the FULL test.
     */
    @Override public boolean chunkUseReady() {
      long packedChunk = chunk.m_7697_().m_45588_();
      ChunkHolder visibleHolder = level.m_7726_().f_8325_.m_140327_(packedChunk);
      ChunkHolder updatingHolder = level.m_7726_().f_8325_.m_140174_(packedChunk);
      FullChunkStatus status = chunk.m_287138_();
      return visibleHolder != null
          && visibleHolder == updatingHolder
          && visibleHolder.currentlyLoading == null
          && SrvPort.getChunkIfPresent(visibleHolder, ChunkStatus.f_62326_) == chunk
          && level.m_7726_().m_7131_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_) == chunk
          && status != null
          && status.m_287205_(FullChunkStatus.FULL);
    }

    @Override public boolean runtimeWorldIdentityVerified() {
      // Without a READY capability the live world session cannot be verified.
      return runtimeCapability != null && readyMatchesCurrentPublication();
    }

    @Override public Object serverIdentity() { return server; }
    @Override public Object levelIdentity() { return level; }
    @Override public Object chunkIdentity() { return chunk; }

    @Override public Object installedChunkIdentity() {
      return level.m_7726_().m_7131_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
    }

    /**
     * With a capability the capability object is the identity, so revalidation must present the
     * same capability instance as capture.
     */
    @Override public Object worldAuthorityIdentity() {
      return runtimeCapability == null ? authority : runtimeCapability;
    }
    @Override public long worldSeed() { return level.m_7328_(); }
    @Override public long authorityWorldSeed() { return authority.worldSeed(); }
    @Override public String dimension() { return level.m_46472_().m_135782_().toString(); }
    @Override public String authorityDimension() { return authority.dimension(); }
    @Override public String authorityWorldIdentityRootSha256() {
      return authority.worldIdentityRootSha256();
    }
    @Override public String authorityContractRootSha256() {
      return authority.contractRootSha256();
    }
    @Override public ChunkKey chunk() {
      return new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
    }
    @Override public int minimumBuildY() { return level.m_141937_(); }

    /**
     * Inclusive top is minimum + height - 1, e.g. -64 + 384 - 1 = 319; a non-positive height
     * aborts.
     */
    @Override public int maximumBuildYInclusive() {
      int height = level.m_141928_();
      if (height <= 0) {
        throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE, "native build height is not positive");
      }
      return Math.addExact(level.m_141937_(), height - 1);
    }

    @Override public int tick() { return server.m_129921_(); }

    @Override
    public NativeCellSample readCell(
        int x,
        int y,
        int z,
        NativeCurrentChunkEvidenceLimits limits,
        WorkCharger work) {
      BlockPos position = new BlockPos(x, y, z);
      BlockState blockState = Objects.requireNonNull(chunk.m_8055_(position), "blockState");
      FluidState fluidState = Objects.requireNonNull(chunk.m_6425_(position), "fluidState");
      // The fluid state carried by the block state must equal the chunk's fluid state at this
      // position.
      if (!blockState.m_60819_().equals(fluidState)) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.BLOCK_FLUID_STATE_MISMATCH,
            "chunk block and fluid states disagree");
      }
      ensureRegistries();
      // The block's registry id must map back to the same block, which is the round trip the class
      // requires; the fluid is checked the same way.
      ResourceLocation blockId = blocks.m_7981_(blockState.m_60734_());
      if (blockId == null || blocks.m_7745_(blockId) != blockState.m_60734_()) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.UNREGISTERED_BLOCK_STATE,
            "chunk block state is not registered");
      }
      ResourceLocation fluidId = fluids.m_7981_(fluidState.m_76152_());
      if (fluidId == null || fluids.m_7745_(fluidId) != fluidState.m_76152_()) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.UNREGISTERED_FLUID_STATE,
            "chunk fluid state is not registered");
      }
      // Canonicalization charges through the captor's work charger, so property work done here
      // counts toward the same budget.
      String blockSnapshot = canonicalState(blockId.toString(), blockState, limits, work);
      String fluidSnapshot = canonicalState(fluidId.toString(), fluidState, limits, work);
      Map<BlockPos, BlockEntity> storedBlockEntities =
          Objects.requireNonNull(chunk.m_62954_(), "blockEntities");
      // Storage is inconsistent when the map holds a null entry, when both the map and the
      // position lookup report an entity, or when either reports one for a state failing
      // blockState.m_155947_(); otherwise either report gives PRESENT.
      boolean hasBlockEntity = storedBlockEntities.containsKey(position);
      BlockEntity blockEntity = storedBlockEntities.get(position);
      boolean stateOwner = chunk.m_8049_(position) != null;
      if (hasBlockEntity && blockEntity == null
          || hasBlockEntity && stateOwner
          || (hasBlockEntity || stateOwner) && !blockState.m_155947_()) {
        throw abort(
            NativeCurrentChunkEvidenceFailure.BLOCK_ENTITY_STORAGE_INCONSISTENT,
            "chunk block-entity storage is inconsistent");
      }

      PhysicalEvidenceCellFacts.Collision collision = collisionFact(blockState);
      return new NativeCellSample(
          new PhysicalEvidenceExactState(blockSnapshot, fluidSnapshot),
          substrateFact(blockState, collision),
          fluidFact(fluidState, fluidSnapshot),
          collision,
          hasBlockEntity || stateOwner
              ? PhysicalEvidenceCellFacts.Presence.PRESENT
              : PhysicalEvidenceCellFacts.Presence.ABSENT);
    }

    /**
     * Resolved from the level's registry access on first need; a missing registry throws, which
     * readPass reports as a failed cell read.
     */
    private void ensureRegistries() {
      if (blocks != null && fluids != null) return;
      RegistryAccess access = Objects.requireNonNull(level.m_9598_(), "registryAccess");
      blocks = access.m_6632_(Registries.f_256747_).orElseThrow();
      fluids = access.m_6632_(Registries.f_256808_).orElseThrow();
    }

    /**
     * Any exception, including one from requireCurrent, yields false, which validateRuntime
     * reports as RUNTIME_WORLD_IDENTITY_UNVERIFIED.
     */
    private boolean readyMatchesCurrentPublication() {
      try {
        GatewayPublicationIndexV1 index = runtimeCapability.index();
        if (index == null) {
          return false;
        }
        runtimeCapability.requireCurrent(
            server, Port211.dataPath(server), index);
        // The capability must be the exact object currently registered for this server, not merely
        // an equal one.
        if (GatewayPublicationRuntimeReady.INSTANCE.current(server).orElse(null)
            != runtimeCapability) {
          return false;
        }
        // The published world identity must agree with both the live level and the authority, and
        // some listed city must carry the authority's city id and contract root.
        CityRoadGatewayContractV1.WorldIdentity identity = index.generation().world();
        return identity.worldSeed() == level.m_7328_()
            && identity.worldSeed() == authority.worldSeed()
            && identity.dimensionId().equals(level.m_46472_().m_135782_().toString())
            && identity.dimensionId().equals(authority.dimension())
            && identity.minimumY() == level.m_141937_()
            // Flat capital publications declare the level's exclusive top, V4 capital publications
            // one below it.
            && (identity.maximumYExclusive() == level.m_151558_()
                || identity.maximumYExclusive() == level.m_151558_() - 1)
            && identity.worldIdentityRootSha256().equals(authority.worldIdentityRootSha256())
            && index.cities().stream()
                .anyMatch(entry -> entry.cityId().equals(authority.cityId())
                    && entry.contractRootSha256().equals(authority.contractRootSha256()));
      } catch (RuntimeException exception) {
        return false;
      }
    }
  }

  /**
   * Carries a failure code; the message passes through boundedDetail, and suppression and stack
   * traces are disabled, so no stack trace is recorded.
   */
  private static final class Abort extends RuntimeException {
    private final NativeCurrentChunkEvidenceFailure failure;

    private Abort(NativeCurrentChunkEvidenceFailure failure, String reason) {
      super(NativeCurrentChunkEvidenceCaptureResult.boundedDetail(reason), null, false, false);
      this.failure = Objects.requireNonNull(failure, "failure");
    }
  }
}
