/*
 * Tracks one server session's reload attempts and turns an accepted attempt into a numbered load
 * generation. createReloadListener opens an attempt and retains its listener by owner resources.
 * stage and observeTagsApplied feed that listener, and the finish methods run promote, which
 * checks the listener's results and commits only inside DtcAnalysisEpochStore's atomic swap. Once
 * a generation is committed, claim, validateCurrent and acquireDimensionPublicationLease hand out
 * per-dimension capabilities and leases. The next commit or the end of the session clears all of
 * them.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.logging.LogUtils;

import de.calsator.world.port211.ServerDataLoad;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * Server-session state machine of runtime load generations.
 *
 * <p>Every reload attempt gets a retained listener bound to its exact resources. The listener
 * stages the compiled selected-pack manifest; the tag update records the frozen registries. At
 * the apply tail the coordinator promotes the attempt: registry snapshot, pack lock, then the
 * staged DTC catalog epoch and the new load generation in one atomic commit. Dimensions claim the
 * committed generation and publish under a lease; any later generation makes their capability
 * stale. All public operations synchronize on the coordinator.
 */
public final class V9RuntimeLoadGenerationCoordinator {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Domain and version head the canonical text that generationRoot hashes.
     */
    private static final String GENERATION_DOMAIN = "DTC-V9-LOAD-GENERATION";
    private static final int GENERATION_FORMAT_VERSION = 1;

    /** Read reflectively by the server-stop cleanup of another part; keep the name. */
    static final V9RuntimeLoadGenerationCoordinator INSTANCE = new V9RuntimeLoadGenerationCoordinator();

    /**
     * Listener of each reload attempt, by the exact owner resources. The server-stop cleanup of
     * another part clears this map reflectively; keep the name and the Map type.
     */
    private final Map<ReloadableServerResources, V9RuntimeLoadGenerationReloadListener> retainedListeners =
            new IdentityHashMap<>();
    /**
     * Holds one capability per dimension for the committed generation. It is cleared on every
     * commit and at session end, so a dimension can claim again once a new generation exists.
     */
    private final Map<ResourceKey<Level>, DimensionClaimCapability> claims = new HashMap<>();
    /**
     * Keyed by capability identity and holding at most the latest lease for each capability.
     */
    private final Map<DimensionClaimCapability, DimensionPublicationLease> leases = new IdentityHashMap<>();

    /**
     * False before beginServerSession and after endServerSession; nearly every operation refuses
     * or returns early while it is false.
     */
    private boolean sessionActive;
    /**
     * Never reset, so attempts and capabilities from an earlier session keep an older ordinal and
     * are recognized as stale.
     */
    private long sessionOrdinal;
    /**
     * Reset to zero for each session, so the first attempt of a session gets ordinal 1.
     */
    private long reloadAttemptOrdinal;
    /**
     * Null until the session's first promotion; every later promotion must come from a newer
     * attempt.
     */
    private LoadGenerationReceipt committed;
    /** Attempt whose apply tail was invalidated; it can no longer be promoted. */
    private ReloadAttempt invalidatedAttempt;
    /**
     * The most recently opened attempt, which invalidateSuccessfulTail targets.
     */
    private ReloadAttempt latestAttempt;

    private V9RuntimeLoadGenerationCoordinator() {
    }

    public static V9RuntimeLoadGenerationCoordinator get() {
        return INSTANCE;
    }

    /**
     * A second start is refused. Leftover state is cleared before the ordinal is bumped, so
     * nothing from a prior session carries into the new one.
     */
    synchronized void beginServerSession() {
        if (sessionActive) {
            throw new IllegalStateException("runtime load-generation session was already active");
        }
        clearSessionState();
        sessionOrdinal++;
        sessionActive = true;
    }

    /** Idempotent; also used to roll back a session that failed to open. */
    synchronized void endServerSession() {
        sessionActive = false;
        clearSessionState();
    }

    /**
     * Leases are marked closed before the map is dropped, so holders still keeping them fail
     * binds. sessionOrdinal is not touched here.
     */
    private void clearSessionState() {
        retainedListeners.clear();
        claims.clear();
        for (DimensionPublicationLease lease : leases.values()) {
            lease.closed = true;
        }
        leases.clear();
        reloadAttemptOrdinal = 0L;
        committed = null;
        invalidatedAttempt = null;
        latestAttempt = null;
    }

    /** Opens the next reload attempt of the session and retains its listener. */
    synchronized PreparableReloadListener createReloadListener(ReloadableServerResources ownerResources) {
        Objects.requireNonNull(ownerResources, "reloadable server resources owner");
        if (!sessionActive) {
            throw new IllegalStateException("runtime load-generation reload outside a server session");
        }
        // incrementExact throws rather than wrapping, and the new ordinal is stored only after the
        // attempt was built. A second attempt with the same owner resources replaces the retained
        // listener, and the earlier listener then fails foreignAttempt.
        final ReloadAttempt attempt = new ReloadAttempt(
                sessionOrdinal, Math.incrementExact(reloadAttemptOrdinal), ownerResources);
        reloadAttemptOrdinal = attempt.reloadAttemptOrdinal();
        final V9RuntimeLoadGenerationReloadListener listener =
                new V9RuntimeLoadGenerationReloadListener(this, ownerResources, attempt);
        retainedListeners.put(ownerResources, listener);
        latestAttempt = attempt;
        return listener;
    }

    /**
     * Accepts the manifest only from the listener still retained for its attempt's resources in
     * the live session. Otherwise, or when the manifest did not compile, the result is INVALID and
     * carries the reason. The result goes back to the caller; promote later reads the listener's
     * applied stage.
     */
    synchronized StageResult stage(
            ReloadAttempt attempt,
            V9RuntimeLoadGenerationReloadListener listener,
            ResourceManager resourceManager,
            V9SelectedPackManifestCompiler.Result manifestResult) {
        Objects.requireNonNull(manifestResult, "manifest result");
        final String foreign = foreignAttempt(attempt, listener);
        if (foreign != null) {
            return new StageResult(StageStatus.INVALID, attempt, listener, resourceManager,
                    Optional.empty(), foreign);
        }
        if (!manifestResult.compiled()) {
            return new StageResult(StageStatus.INVALID, attempt, listener, resourceManager,
                    Optional.empty(), manifestResult.detail());
        }
        return new StageResult(StageStatus.APPLIED, attempt, listener, resourceManager,
                manifestResult.manifest(), "selected-pack manifest staged");
    }

    /**
     * Unlike stage, this runs no ownership check and always yields INVALID with the caller's
     * reason.
     */
    synchronized StageResult invalidStage(
            ReloadAttempt attempt,
            V9RuntimeLoadGenerationReloadListener listener,
            ResourceManager resourceManager,
            String detail) {
        return new StageResult(StageStatus.INVALID, attempt, listener, resourceManager,
                Optional.empty(), Objects.requireNonNull(detail, "detail"));
    }

    /**
     * Result for a listener whose apply stage has not run. Its null resource manager makes
     * invalidateSuccessfulTail skip discarding an epoch.
     */
    StageResult notAppliedStage(
            ReloadAttempt attempt,
            V9RuntimeLoadGenerationReloadListener listener) {
        return new StageResult(StageStatus.NOT_APPLIED, attempt, listener, null,
                Optional.empty(), "the reload apply stage has not run");
    }

    /**
     * Returns a reason when the attempt does not belong to the live session and its retained
     * listener, or null when it does.
     */
    private String foreignAttempt(ReloadAttempt attempt, V9RuntimeLoadGenerationReloadListener listener) {
        if (!sessionActive) {
            return "no active server session";
        }
        if (attempt == null || listener == null || attempt.sessionOrdinal() != sessionOrdinal) {
            return "the reload attempt belongs to another server session";
        }
        if (retainedListeners.get(attempt.ownerResources()) != listener) {
            return "the reload listener is not the one retained for its resources";
        }
        return null;
    }

    /** Records the frozen registries of a completed server data load on its retained listener. */
    synchronized void observeTagsApplied(ServerDataLoad load) {
        // Returns quietly for loads outside a session, loads without resources or registries, and
        // resources with no retained listener, so unrelated data loads leave no trace.
        if (!sessionActive || load == null || load.getServerResources() == null
                || load.getRegistries() == null) {
            return;
        }
        final V9RuntimeLoadGenerationReloadListener listener =
                retainedListeners.get(load.getServerResources());
        if (listener == null) {
            return;
        }
        final RegistryAccess registries = load.getRegistries();
        // An already-frozen access is passed on as the same instance; any other access is frozen
        // first.
        final RegistryAccess.Frozen frozen = registries instanceof RegistryAccess.Frozen exact
                ? exact : registries.freeze();
        listener.observeTagsApplied(frozen);
    }

    /**
     * Makes the latest reload attempt unpromotable and drops the DTC epoch it staged, so a tail
     * that failed its checks can never be committed later.
     */
    synchronized void invalidateSuccessfulTail() {
        // Does nothing before any attempt exists or when the latest attempt is the committed one,
        // so a committed generation is never marked invalid.
        final ReloadAttempt attempt = latestAttempt;
        if (attempt == null || (committed != null
                && committed.reloadAttemptOrdinal() == attempt.reloadAttemptOrdinal())) {
            return;
        }
        // Only one attempt is remembered as invalidated; marking this one replaces any earlier
        // mark.
        invalidatedAttempt = attempt;
        final V9RuntimeLoadGenerationReloadListener listener =
                retainedListeners.get(attempt.ownerResources());
        if (listener != null) {
            final StageResult stage = listener.appliedStage();
            // The staged epoch is dropped only when the applied stage recorded a resource manager
            // to look it up by.
            if (stage.resourceManager() != null) {
                DtcAnalysisEpochStore store = DtcAnalysisEpochStore.get();
                store.stagedForPromotion(stage.resourceManager()).ifPresent(store::discardStaged);
            }
        }
    }

    /**
     * Diagnostics only: reports the identities and flags of what the initial tail would use, with
     * NONE or 0 for missing parts, and changes no state.
     */
    synchronized InitialPromotionObservation inspectInitialPromotion(
            ReloadableServerResources managers,
            ResourceManager resourceManager) {
        final V9RuntimeLoadGenerationReloadListener listener =
                managers == null ? null : retainedListeners.get(managers);
        final V9RuntimeLoadGenerationReloadListener.TagsObservation tags =
                listener == null ? null : listener.tagsObservation();
        return new InitialPromotionObservation(
                sessionActive ? sessionOrdinal : 0L,
                listener == null ? 0L : listener.attempt().reloadAttemptOrdinal(),
                identity(listener),
                identity(listener == null ? null : listener.ownerResources()),
                identity(resourceManager),
                identity(managers),
                tags != null,
                identity(tags == null ? null : tags.registries()),
                listener == null ? "NONE" : listener.appliedStage().status().name(),
                resourceManager != null
                        && DtcAnalysisEpochStore.get().stagedForPromotion(resourceManager).isPresent());
    }

    /** Promotes the first load generation of the session at the initial modifier tail. */
    synchronized CommitResult finishObservedReload(
            ReloadableServerResources managers,
            ResourceManager resourceManager) {
        // Only the session's first promotion gets past this check; outside a session, promote
        // reports NO_ACTIVE_SESSION instead.
        if (sessionActive && committed != null) {
            return CommitResult.rejected(CommitPhase.PRECONDITION, CommitRejection.ALREADY_COMMITTED,
                    "load generation " + committed.loadGeneration() + " was already committed");
        }
        return promote(managers, resourceManager);
    }

    /** Promotes the next load generation after a successful live reload. */
    synchronized CommitResult finishObservedSubsequentReload(
            ReloadableServerResources managers,
            ResourceManager resourceManager) {
        final CommitResult result;
        // A live reload needs a committed initial generation to build on.
        if (sessionActive && committed == null) {
            result = CommitResult.rejected(CommitPhase.PRECONDITION, CommitRejection.NO_INITIAL_GENERATION,
                    "a subsequent reload cannot promote before the initial generation");
        } else {
            result = promote(managers, resourceManager);
        }
        // One-line marker in which carriage returns and newlines in the detail become spaces, so
        // the log entry cannot split. Committed results log at info and all others at error.
        final String marker = "V9_SUBSEQUENT_RELOAD_PROMOTION_RESULT status=" + result.status()
                + " phase=" + result.phase()
                + " rejection=" + result.rejection().map(Enum::name).orElse("NONE")
                + " unknownReason=" + result.unknownReason().map(Enum::name).orElse("NONE")
                + " detail=" + result.detail().replace('\r', ' ').replace('\n', ' ')
                + " loadGeneration=" + result.receipt().map(r -> Long.toString(r.loadGeneration())).orElse("NONE")
                + " generationRoot=" + result.receipt().map(LoadGenerationReceipt::generationRoot).orElse("NONE");
        if (result.status() == CommitStatus.COMMITTED) {
            LOGGER.info(marker);
        } else {
            LOGGER.error(marker);
        }
        return result;
    }

    /**
     * Runs its checks in CommitPhase order and returns at the first failure. State changes only at
     * the atomic commit and in the cleanup after it. UNKNOWN means an exception escaped snapshot
     * capture or the store swap; REJECTED means a check refused the commit.
     */
    private CommitResult promote(ReloadableServerResources managers, ResourceManager resourceManager) {
        if (!sessionActive) {
            return CommitResult.rejected(CommitPhase.PRECONDITION, CommitRejection.NO_ACTIVE_SESSION,
                    "no active server session");
        }
        if (managers == null || resourceManager == null) {
            return CommitResult.rejected(CommitPhase.PRECONDITION, CommitRejection.MALFORMED_EVENT,
                    "the reload tail exposes no exact resources");
        }
        final V9RuntimeLoadGenerationReloadListener listener = retainedListeners.get(managers);
        if (listener == null) {
            return CommitResult.rejected(CommitPhase.PRECONDITION, CommitRejection.NO_RETAINED_LISTENER,
                    "no reload listener was retained for these resources");
        }
        final ReloadAttempt attempt = listener.attempt();
        // An attempt from an earlier session, or the one invalidateSuccessfulTail marked, is
        // refused.
        if (attempt.sessionOrdinal() != sessionOrdinal || attempt == invalidatedAttempt) {
            return CommitResult.rejected(CommitPhase.PRECONDITION, CommitRejection.STALE_ATTEMPT,
                    "reload attempt " + attempt.reloadAttemptOrdinal() + " is stale or invalidated");
        }
        // Ordinals only grow within a session. With attempt 4 committed, attempts 1 to 4 are stale
        // and attempt 5 may promote.
        if (committed != null && attempt.reloadAttemptOrdinal() <= committed.reloadAttemptOrdinal()) {
            return CommitResult.rejected(CommitPhase.PRECONDITION, CommitRejection.STALE_ATTEMPT,
                    "reload attempt " + attempt.reloadAttemptOrdinal() + " is not newer than the committed one");
        }
        final StageResult stage = listener.appliedStage();
        if (stage.status() != StageStatus.APPLIED) {
            return CommitResult.rejected(CommitPhase.APPLIED_STAGE, CommitRejection.STAGE_NOT_APPLIED,
                    stage.status() + ": " + stage.detail());
        }
        // The tail must present the same ResourceManager instance the listener's stage was applied
        // with.
        if (stage.resourceManager() != resourceManager) {
            return CommitResult.rejected(CommitPhase.APPLIED_STAGE, CommitRejection.FOREIGN_RESOURCES,
                    "the applied stage saw another ResourceManager");
        }
        final V9SelectedPackManifestCompiler.Manifest manifest = stage.manifest().orElseThrow();
        final V9RuntimeLoadGenerationReloadListener.TagsObservation tags = listener.tagsObservation();
        if (tags == null) {
            return CommitResult.rejected(CommitPhase.TAGS_OBSERVATION, CommitRejection.TAGS_NOT_OBSERVED,
                    "no server data load tag update was observed for this attempt");
        }
        // The tags observation keeps the stage result it saw. A different instance means the tags
        // arrived before this stage was applied.
        if (tags.stageResult() != stage) {
            return CommitResult.rejected(CommitPhase.TAGS_OBSERVATION, CommitRejection.TAGS_NOT_OBSERVED,
                    "the tag update was observed before the stage was applied");
        }
        // The staged epoch is looked up by the same ResourceManager the stage used.
        final Optional<DtcAnalysisEpochStore.StagedEpoch> staged =
                DtcAnalysisEpochStore.get().stagedForPromotion(resourceManager);
        if (staged.isEmpty()) {
            return CommitResult.rejected(CommitPhase.CATALOG_EPOCH, CommitRejection.CATALOG_EPOCH_UNAVAILABLE,
                    "no complete DTC catalog epoch was staged for this reload");
        }
        final V9EffectiveWorldgenRegistrySnapshotCompiler.PromotionResult snapshot;
        try {
            snapshot = V9EffectiveWorldgenRegistrySnapshotCompiler.captureForPromotion(tags.registries());
        } catch (RuntimeException exception) {
            return CommitResult.unknown(CommitPhase.REGISTRY_SNAPSHOT_PROMOTION,
                    UnknownReason.REGISTRY_SNAPSHOT_FAILED, message(exception));
        }
        if (snapshot == null || !snapshot.ready()) {
            return CommitResult.rejected(CommitPhase.REGISTRY_SNAPSHOT_PROMOTION,
                    CommitRejection.REGISTRY_SNAPSHOT_REJECTED,
                    snapshot == null ? "no registry snapshot" : snapshot.detail());
        }
        // The snapshot must come from the very frozen access the tags observation recorded,
        // compared by identity.
        if (snapshot.snapshot().orElseThrow().registries() != tags.registries()) {
            return CommitResult.rejected(CommitPhase.REGISTRY_SNAPSHOT_PROMOTION,
                    CommitRejection.REGISTRY_SNAPSHOT_REJECTED,
                    "the registry snapshot was captured from other registries");
        }
        final V9DtcPackLockCompiler.DtcPackLock lock;
        try {
            lock = V9DtcPackLockCompiler.compile(manifest, snapshot.snapshot().orElseThrow(), staged.get());
        } catch (RuntimeException exception) {
            return CommitResult.rejected(CommitPhase.PACK_LOCK_PROMOTION, CommitRejection.PACK_LOCK_REJECTED,
                    message(exception));
        }
        // The first generation of a session is 1 and each later one adds 1; overflow throws.
        final long generation = committed == null ? 1L : Math.incrementExact(committed.loadGeneration());
        // The only place in this class that builds a port, always with productionIssued set to
        // true.
        final RegistryCapturePort port = new RegistryCapturePort(
                attempt.reloadAttemptOrdinal(), tags.registries(), snapshot.snapshot().orElseThrow(),
                manifest, lock, true);
        final LoadGenerationReceipt receipt = new LoadGenerationReceipt(
                generation,
                sessionOrdinal,
                attempt.reloadAttemptOrdinal(),
                generationRoot(generation, attempt, manifest, port, lock),
                staged.get().epochHash(),
                port);
        // previous is the value the swap compares against. The callback commits only when
        // committed still equals it, the session is still active and the attempt belongs to the
        // current session.
        final LoadGenerationReceipt previous = committed;
        final boolean published;
        try {
            // The coordinator's generation moves inside the store monitor, together with the
            // epoch; a refused swap restores the previous store state.
            published = DtcAnalysisEpochStore.get().commitPromotedAtomically(staged.get(), () -> {
                if (committed != previous || !sessionActive || attempt.sessionOrdinal() != sessionOrdinal) {
                    return false;
                }
                committed = receipt;
                return true;
            });
        } catch (RuntimeException exception) {
            // Puts committed back in case the callback had already replaced it before the store
            // threw.
            committed = previous;
            return CommitResult.unknown(CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT,
                    UnknownReason.EPOCH_PUBLICATION_FAILED, message(exception));
        }
        if (!published) {
            // committed is put back because the callback may have set it before the store refused
            // the swap.
            committed = previous;
            return CommitResult.rejected(CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT,
                    CommitRejection.COORDINATOR_CAS_LOST,
                    "the load generation changed during the atomic commit");
        }
        // Claims and leases of the previous generation are stale now; older listeners are no longer needed.
        claims.clear();
        for (DimensionPublicationLease lease : leases.values()) {
            lease.closed = true;
        }
        leases.clear();
        // Keeps only the promoted attempt's listener and drops every other one, so a later
        // promotion must come from a newly created listener.
        final Iterator<Map.Entry<ReloadableServerResources, V9RuntimeLoadGenerationReloadListener>> iterator =
                retainedListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() != listener) {
                iterator.remove();
            }
        }
        // On success the phase is the last one, and both the receipt and its port are returned.
        return new CommitResult(CommitStatus.COMMITTED, CommitPhase.COMMITTED_RECEIPT_VALIDATION,
                Optional.empty(), Optional.empty(), "load generation " + generation + " committed",
                Optional.of(receipt), Optional.of(port));
    }

    /**
     * Binds the session ordinal, generation number and attempt ordinal to the manifest, snapshot,
     * pack-lock and epoch hashes. The same inputs promoted in another session, or as another
     * generation, therefore get a different root. It reads sessionOrdinal from the coordinator, so
     * it has to run while the promoting session is current.
     */
    private String generationRoot(
            long generation,
            ReloadAttempt attempt,
            V9SelectedPackManifestCompiler.Manifest manifest,
            RegistryCapturePort port,
            V9DtcPackLockCompiler.DtcPackLock lock) {
        final StringBuilder canonical = new StringBuilder(512);
        V9SelectedPackManifestCompiler.append(canonical, GENERATION_DOMAIN);
        canonical.append(GENERATION_FORMAT_VERSION).append('\n');
        canonical.append(sessionOrdinal).append('\n');
        canonical.append(generation).append('\n');
        canonical.append(attempt.reloadAttemptOrdinal()).append('\n');
        V9SelectedPackManifestCompiler.append(canonical, manifest.manifestRoot());
        V9SelectedPackManifestCompiler.append(canonical, port.registrySnapshot().snapshotRoot());
        V9SelectedPackManifestCompiler.append(canonical, lock.packLockRoot());
        V9SelectedPackManifestCompiler.append(canonical, lock.epochHash());
        return Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Claims the level's dimension for the committed load generation. */
    synchronized ClaimResult claim(ServerLevel level) {
        // A level for which m_7654_ returns null is refused as malformed.
        if (level == null || level.m_7654_() == null) {
            return ClaimResult.rejected(ClaimRejection.MALFORMED_REQUEST, "a registered ServerLevel is required");
        }
        // REJECTED marks a bad request; UNAVAILABLE marks a state that may change later, such as
        // no session or no committed generation yet.
        if (!sessionActive) {
            return ClaimResult.unavailable(ClaimRejection.NO_ACTIVE_SESSION, "no active server session");
        }
        if (committed == null) {
            return ClaimResult.unavailable(ClaimRejection.NO_COMMITTED_GENERATION,
                    "no load generation is committed yet");
        }
        final ResourceKey<Level> dimension = level.m_46472_();
        // Each dimension may claim once per generation, because the claims map is cleared only on
        // the next commit or at session end.
        if (claims.containsKey(dimension)) {
            return ClaimResult.rejected(ClaimRejection.ALREADY_CLAIMED,
                    dimension.m_135782_() + " is already claimed in load generation "
                            + committed.loadGeneration());
        }
        // The capability copies the generation's number and root and shares that generation's
        // registry capture port.
        final DimensionClaimCapability capability = new DimensionClaimCapability(
                sessionOrdinal, committed.loadGeneration(), committed.generationRoot(),
                level.m_7654_(), dimension, committed.registryCapturePort());
        claims.put(dimension, capability);
        return new ClaimResult(ClaimStatus.CLAIMED, Optional.of(capability), Optional.empty(),
                "claimed " + dimension.m_135782_() + " for load generation " + committed.loadGeneration());
    }

    /**
     * Checks in order: session, arguments, then generation, where the session ordinal, generation
     * number and root must all match the committed receipt. Last, the capability must be the very
     * object claimed for its dimension, and the level's server and dimension must match it.
     */
    synchronized ValidationResult validateCurrent(DimensionClaimCapability capability, ServerLevel level) {
        if (!sessionActive) {
            return ValidationResult.of(ValidationStatus.NO_ACTIVE_SESSION, "no active server session");
        }
        if (capability == null || level == null) {
            return ValidationResult.of(ValidationStatus.FOREIGN_CAPABILITY, "capability and level are required");
        }
        if (capability.sessionOrdinal() != sessionOrdinal || committed == null
                || capability.loadGeneration() != committed.loadGeneration()
                || !capability.generationRoot().equals(committed.generationRoot())) {
            return ValidationResult.of(ValidationStatus.STALE_GENERATION,
                    "the capability belongs to an older load generation");
        }
        if (claims.get(capability.dimension()) != capability
                || capability.server() != level.m_7654_()
                || !capability.dimension().equals(level.m_46472_())) {
            return ValidationResult.of(ValidationStatus.FOREIGN_CAPABILITY,
                    "the capability is not the claim of this level");
        }
        return new ValidationResult(ValidationStatus.CURRENT, Optional.of(capability), "current");
    }

    /** One open lease per capability; empty unless the capability is current for the level. */
    synchronized Optional<DimensionPublicationLease> acquireDimensionPublicationLease(
            DimensionClaimCapability capability,
            ServerLevel level) {
        // validateCurrent takes the lock already held here; synchronized methods are reentrant.
        if (validateCurrent(capability, level).status() != ValidationStatus.CURRENT) {
            return Optional.empty();
        }
        final DimensionPublicationLease open = leases.get(capability);
        // At most one open lease per capability; a closed or released lease may be replaced by a
        // new one.
        if (open != null && !open.closed) {
            return Optional.empty();
        }
        final DimensionPublicationLease lease = new DimensionPublicationLease(this, capability);
        leases.put(capability, lease);
        return Optional.of(lease);
    }

    /**
     * Marks the lease closed even when it is no longer mapped. The map entry is removed only while
     * it still points to this lease, so releasing an old lease leaves a newer one in place.
     */
    private synchronized void release(DimensionPublicationLease lease) {
        lease.closed = true;
        if (leases.get(lease.capability) == lease) {
            leases.remove(lease.capability);
        }
    }

    /**
     * A lease is current while it is open and still the one mapped for its capability; commits and
     * session end close and drop every lease.
     */
    private synchronized boolean leaseCurrent(DimensionPublicationLease lease) {
        return !lease.closed && leases.get(lease.capability) == lease;
    }

    /**
     * Renders an object as its simple class name, "@" and its identity hash in hex, or "NONE" for
     * null; used only in diagnostics.
     */
    private static String identity(Object value) {
        return value == null ? "NONE"
                : value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value));
    }

    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private static String message(RuntimeException exception) {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }

    /** One reload of one server session, bound to the exact resources it loads. */
    record ReloadAttempt(long sessionOrdinal, long reloadAttemptOrdinal, ReloadableServerResources ownerResources) {
        ReloadAttempt {
            Objects.requireNonNull(ownerResources, "owner resources");
        }
    }

    /**
     * APPLIED is the only status promote accepts.
     */
    enum StageStatus {
        APPLIED,
        INVALID,
        NOT_APPLIED
    }

    /** Outcome of one listener's apply stage. */
    record StageResult(
            StageStatus status,
            ReloadAttempt attempt,
            V9RuntimeLoadGenerationReloadListener listener,
            ResourceManager resourceManager,
            Optional<V9SelectedPackManifestCompiler.Manifest> manifest,
            String detail) {
        StageResult {
            Objects.requireNonNull(status, "stage status");
            Objects.requireNonNull(manifest, "manifest");
            Objects.requireNonNull(detail, "detail");
        }
    }

    /** What the initial modifier tail saw, before anything is committed. */
    record InitialPromotionObservation(
            long sessionOrdinal,
            long reloadAttemptOrdinal,
            String retainedListenerIdentity,
            String reloadableResourcesIdentity,
            String resourceManagerIdentity,
            String managersIdentity,
            boolean tagsObserved,
            String frozenRegistriesIdentity,
            String appliedStageStatus,
            boolean stagedCatalogEpochPresent) {
    }

    /**
     * REJECTED means a check refused the commit; UNKNOWN means an exception escaped snapshot
     * capture or the atomic store commit.
     */
    enum CommitStatus {
        COMMITTED,
        REJECTED,
        UNKNOWN
    }

    /** Declaration order is the promotion order; the lifecycle markers rely on it. */
    enum CommitPhase {
        PRECONDITION,
        APPLIED_STAGE,
        TAGS_OBSERVATION,
        CATALOG_EPOCH,
        REGISTRY_SNAPSHOT_PROMOTION,
        PACK_LOCK_PROMOTION,
        ATOMIC_EPOCH_AND_GENERATION_COMMIT,
        COMMITTED_RECEIPT_VALIDATION
    }

    enum CommitRejection {
        NO_ACTIVE_SESSION,
        MALFORMED_EVENT,
        ALREADY_COMMITTED,
        NO_INITIAL_GENERATION,
        NO_RETAINED_LISTENER,
        STALE_ATTEMPT,
        STAGE_NOT_APPLIED,
        FOREIGN_RESOURCES,
        TAGS_NOT_OBSERVED,
        CATALOG_EPOCH_UNAVAILABLE,
        REGISTRY_SNAPSHOT_REJECTED,
        PACK_LOCK_REJECTED,
        COORDINATOR_CAS_LOST,
        MALFORMED_COMMITTED_RECEIPT
    }

    enum UnknownReason {
        REGISTRY_SNAPSHOT_FAILED,
        EPOCH_PUBLICATION_FAILED
    }

    record CommitResult(
            CommitStatus status,
            CommitPhase phase,
            Optional<UnknownReason> unknownReason,
            Optional<CommitRejection> rejection,
            String detail,
            Optional<LoadGenerationReceipt> receipt,
            Optional<RegistryCapturePort> registryCapturePort) {
        /**
         * The factories fill exactly one of rejection and unknownReason, and a committed result
         * fills neither.
         */
        CommitResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(detail, "detail");
        }

        static CommitResult rejected(CommitPhase phase, CommitRejection rejection, String detail) {
            return new CommitResult(CommitStatus.REJECTED, phase, Optional.empty(), Optional.of(rejection),
                    detail, Optional.empty(), Optional.empty());
        }

        static CommitResult unknown(CommitPhase phase, UnknownReason reason, String detail) {
            return new CommitResult(CommitStatus.UNKNOWN, phase, Optional.of(reason), Optional.empty(),
                    detail, Optional.empty(), Optional.empty());
        }
    }

    /** The committed generation: its ordinals, root, promoted epoch and registry capture. */
    record LoadGenerationReceipt(
            long loadGeneration,
            long sessionOrdinal,
            long reloadAttemptOrdinal,
            String generationRoot,
            String epochHash,
            RegistryCapturePort registryCapturePort) {
    }

    /** The registries, manifest and pack lock one generation was promoted from. */
    static final class RegistryCapturePort {
        private final long reloadAttemptOrdinal;
        private final RegistryAccess.Frozen registries;
        private final V9EffectiveWorldgenRegistrySnapshotCompiler.Snapshot registrySnapshot;
        private final V9SelectedPackManifestCompiler.Manifest manifest;
        private final V9DtcPackLockCompiler.DtcPackLock packLock;
        private final boolean productionIssued;

        private RegistryCapturePort(
                long reloadAttemptOrdinal,
                RegistryAccess.Frozen registries,
                V9EffectiveWorldgenRegistrySnapshotCompiler.Snapshot registrySnapshot,
                V9SelectedPackManifestCompiler.Manifest manifest,
                V9DtcPackLockCompiler.DtcPackLock packLock,
                boolean productionIssued) {
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.registries = registries;
            this.registrySnapshot = registrySnapshot;
            this.manifest = manifest;
            this.packLock = packLock;
            this.productionIssued = productionIssued;
        }

        long reloadAttemptOrdinal() {
            return reloadAttemptOrdinal;
        }

        RegistryAccess.Frozen registries() {
            return registries;
        }

        V9EffectiveWorldgenRegistrySnapshotCompiler.Snapshot registrySnapshot() {
            return registrySnapshot;
        }

        V9SelectedPackManifestCompiler.Manifest manifest() {
            return manifest;
        }

        V9DtcPackLockCompiler.DtcPackLock packLock() {
            return packLock;
        }

        /** True only for ports the coordinator issued while promoting a generation. */
        boolean productionIssued() {
            return productionIssued;
        }
    }

    enum ClaimStatus {
        CLAIMED,
        REJECTED,
        UNAVAILABLE
    }

    enum ClaimRejection {
        MALFORMED_REQUEST,
        NO_ACTIVE_SESSION,
        NO_COMMITTED_GENERATION,
        ALREADY_CLAIMED
    }

    record ClaimResult(
            ClaimStatus status,
            Optional<DimensionClaimCapability> capability,
            Optional<ClaimRejection> rejection,
            String detail) {
        static ClaimResult rejected(ClaimRejection rejection, String detail) {
            return new ClaimResult(ClaimStatus.REJECTED, Optional.empty(), Optional.of(rejection), detail);
        }

        static ClaimResult unavailable(ClaimRejection rejection, String detail) {
            return new ClaimResult(ClaimStatus.UNAVAILABLE, Optional.empty(), Optional.of(rejection), detail);
        }
    }

    /** A dimension's claim on one load generation; compared by identity. */
    static final class DimensionClaimCapability {
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final String generationRoot;
        private final MinecraftServer server;
        private final ResourceKey<Level> dimension;
        private final RegistryCapturePort registryCapturePort;

        private DimensionClaimCapability(
                long sessionOrdinal,
                long loadGeneration,
                String generationRoot,
                MinecraftServer server,
                ResourceKey<Level> dimension,
                RegistryCapturePort registryCapturePort) {
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.generationRoot = generationRoot;
            this.server = server;
            this.dimension = dimension;
            this.registryCapturePort = registryCapturePort;
        }

        long sessionOrdinal() {
            return sessionOrdinal;
        }

        long loadGeneration() {
            return loadGeneration;
        }

        String generationRoot() {
            return generationRoot;
        }

        MinecraftServer server() {
            return server;
        }

        ResourceKey<Level> dimension() {
            return dimension;
        }

        RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }
    }

    enum ValidationStatus {
        CURRENT,
        STALE_GENERATION,
        FOREIGN_CAPABILITY,
        NO_ACTIVE_SESSION
    }

    /**
     * Only a CURRENT result carries the capability.
     */
    record ValidationResult(ValidationStatus status, Optional<DimensionClaimCapability> capability, String detail) {
        static ValidationResult of(ValidationStatus status, String detail) {
            return new ValidationResult(status, Optional.empty(), detail);
        }
    }

    /** Exclusive right to publish for one claimed dimension until closed. */
    static final class DimensionPublicationLease implements AutoCloseable {
        private final V9RuntimeLoadGenerationCoordinator coordinator;
        private final DimensionClaimCapability capability;
        /**
         * Written by the coordinator under its lock, and read under that same lock in leaseCurrent
         * and acquireDimensionPublicationLease.
         */
        private boolean closed;

        private DimensionPublicationLease(
                V9RuntimeLoadGenerationCoordinator coordinator,
                DimensionClaimCapability capability) {
            this.coordinator = coordinator;
            this.capability = capability;
        }

        /**
         * True only when the candidate is this very capability object, the server and dimension
         * match it, and the coordinator still holds this lease open; that last check takes the
         * coordinator's lock.
         */
        boolean binds(DimensionClaimCapability candidate, MinecraftServer server, ResourceKey<Level> dimension) {
            return candidate == capability
                    && server == capability.server()
                    && capability.dimension().equals(dimension)
                    && coordinator.leaseCurrent(this);
        }

        /**
         * Closing twice is harmless: the second call marks the lease closed again and leaves other
         * leases alone.
         */
        @Override
        public void close() {
            coordinator.release(this);
        }
    }
}
