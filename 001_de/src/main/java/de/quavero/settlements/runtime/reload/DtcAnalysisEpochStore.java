/*
 * Tracks DTC reload epochs for each reload ResourceManager and publishes at most one live epoch
 * through a single process-wide store. A reload either marks its manager analysis-only or stages a
 * validated candidate. The stage can be bound to an initial runtime-catalog owner, and is then
 * committed into the live State or discarded. The State snapshot sits in an AtomicReference, while
 * three identity-keyed maps hold stages, owner bindings and analysis-only markers. Every public
 * method holds the store monitor, and starting or ending a server session empties all maps and
 * drops the live epoch.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.worldgen.v9.persistence.V9ReloadCatalogArchiveCapture;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public final class DtcAnalysisEpochStore {
    /**
     * Stored as the detail of the last analysis attempt when a manager is marked analysis-only, so
     * callers reading State can tell that case apart from a validation rejection.
     */
    public static final String ANALYSIS_ONLY_LEGACY_EPOCH_UNAVAILABLE =
            "analysis_only_legacy_epoch_unavailable";

    /**
     * Shared singleton, so every caller of get() sees the same maps and State.
     */
    private static final DtcAnalysisEpochStore INSTANCE = new DtcAnalysisEpochStore();
    /**
     * Holds an immutable State that is replaced whole, never changed in place; it starts with no
     * live epoch and the detail "not_loaded".
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.empty("not_loaded"));
    /**
     * Keyed by object identity rather than equals, so two distinct manager instances that compare
     * equal still get separate entries; each manager has at most one stage.
     */
    private final Map<Object, StagedEpoch> stagedByResourceManager = new IdentityHashMap<>();
    /**
     * Owner identity to stage; mirrors StagedEpoch.initialRuntimeOwnerIdentity, and entries whose
     * stage went stale are pruned lazily when looked up.
     */
    private final Map<Object, StagedEpoch> initialRuntimeStageByOwner = new IdentityHashMap<>();
    /**
     * A manager is never in both this map and stagedByResourceManager, because marking and staging
     * each reject a manager already present in either map.
     */
    private final Map<Object, LegacyEpochUnavailable> unavailableByResourceManager =
            new IdentityHashMap<>();

    public static DtcAnalysisEpochStore get() {
        return INSTANCE;
    }

    /**
     * Returns an immutable snapshot; a later reload replaces the reference rather than altering
     * what the caller holds.
     */
    public synchronized State state() {
        return state.get();
    }

    /**
     * Owner back-references are cleared before the maps, so StagedEpoch handles still held by
     * callers keep no owner and later fail as stale; the live epoch is dropped, so the next
     * publish restarts at sequence 1.
     */
    public synchronized void beginServerSession() {
        clearInitialRuntimeOwners();
        stagedByResourceManager.clear();
        unavailableByResourceManager.clear();
        state.set(State.empty("server_session_not_loaded"));
    }

    /**
     * Same reset as beginServerSession, with a different detail string so State shows why nothing
     * is loaded.
     */
    public synchronized void endServerSession() {
        clearInitialRuntimeOwners();
        stagedByResourceManager.clear();
        unavailableByResourceManager.clear();
        state.set(State.empty("server_session_stopped"));
    }

    /**
     * All argument and uniqueness checks run before any change, so generation 0 or a manager that
     * already has a stage throws with maps and State untouched. On success the last attempt
     * becomes a rejected one, and the live epoch is kept.
     */
    synchronized LegacyEpochUnavailable markLegacyEpochUnavailable(Object resourceManager,
                                                                   long runtimeAssetGeneration,
                                                                   int blockingReasonCount) {
        Objects.requireNonNull(resourceManager, "reload ResourceManager identity");
        if (runtimeAssetGeneration < 1L) {
            throw new IllegalArgumentException("analysis-only runtime asset generation must be positive");
        }
        if (blockingReasonCount < 1) {
            throw new IllegalArgumentException(
                    "analysis-only legacy epoch requires at least one readiness blocker");
        }
        if (stagedByResourceManager.containsKey(resourceManager)
                || unavailableByResourceManager.containsKey(resourceManager)) {
            throw new IllegalStateException(
                    "this reload ResourceManager already has a DTC legacy-epoch disposition");
        }
        LegacyEpochUnavailable unavailable =
                new LegacyEpochUnavailable(runtimeAssetGeneration, blockingReasonCount);
        unavailableByResourceManager.put(resourceManager, unavailable);
        // Only the attempt is replaced; value.liveCandidate() carries the current live epoch over
        // unchanged.
        state.updateAndGet(value -> new State(
                new AnalysisAttempt(null, false,
                        ANALYSIS_ONLY_LEGACY_EPOCH_UNAVAILABLE),
                value.liveCandidate()));
        return unavailable;
    }

    public synchronized Optional<LegacyEpochUnavailable> legacyEpochUnavailable(
            Object resourceManager) {
        // Read-only lookup; unlike consumeLegacyEpochUnavailable, the marker stays and keeps
        // blocking staging for this manager.
        return resourceManager == null
                ? Optional.empty()
                : Optional.ofNullable(unavailableByResourceManager.get(resourceManager));
    }

    /**
     * Removes and returns the legacy-epoch-unavailable marker recorded for this
     * exact reload ResourceManager, if any.
     */
    public synchronized Optional<LegacyEpochUnavailable>
    consumeLegacyEpochUnavailable(Object resourceManager) {
        // Once the marker is removed, stageForPromotion no longer rejects this manager as
        // analysis-only.
        return resourceManager == null
                ? Optional.empty()
                : Optional.ofNullable(unavailableByResourceManager.remove(resourceManager));
    }

    /**
     * Checks run in order: non-null, then no existing stage, then no analysis-only marker, then
     * candidate validation. Only after all of these pass is the stage stored; State changes only
     * when validation rejects the candidate.
     */
    public synchronized StagedEpoch stageForPromotion(Object resourceManager,
                                                      DtcReloadCandidate candidate,
                                                      FaultInjector injector) {
        Objects.requireNonNull(resourceManager, "reload ResourceManager identity");
        Objects.requireNonNull(candidate, "reload candidate");
        if (stagedByResourceManager.containsKey(resourceManager)) {
            throw new IllegalStateException(
                    "this reload ResourceManager already has a staged DTC epoch");
        }
        if (unavailableByResourceManager.containsKey(resourceManager)) {
            throw new IllegalStateException(
                    "this reload ResourceManager is analysis-only and cannot stage a DTC epoch");
        }
        // A validation failure records a rejected attempt in State and rethrows before the stage
        // is put, so the manager can stage again.
        validateCandidate(candidate, injector);
        StagedEpoch staged = new StagedEpoch(resourceManager, candidate);
        stagedByResourceManager.put(resourceManager, staged);
        return staged;
    }

    /**
     * Stages and binds as one step; if binding throws, including the NullPointerException for a
     * null owner, the stage is removed again so no half-bound stage remains.
     */
    public synchronized StagedEpoch stageForPromotionAndBindInitialRuntimeOwner(
            Object resourceManager,
            Object initialRuntimeCatalogOwnerIdentity,
            DtcReloadCandidate candidate,
            FaultInjector injector) {
        StagedEpoch staged = stageForPromotion(resourceManager, candidate, injector);
        try {
            return bindInitialRuntimeOwner(initialRuntimeCatalogOwnerIdentity, staged);
        } catch (RuntimeException | Error failure) {
            // Binding fails before it writes the owner index, so removing the manager entry is
            // enough to roll back.
            stagedByResourceManager.remove(resourceManager);
            throw failure;
        }
    }

    /**
     * Binds a current, uncommitted staged epoch to one initial runtime-catalog
     * owner. Rebinding the same pair is idempotent; binding a second owner or a
     * second stage is rejected. The store state is not changed.
     */
    public synchronized StagedEpoch bindInitialRuntimeOwner(
            Object initialRuntimeCatalogOwnerIdentity,
            StagedEpoch staged) {
        Objects.requireNonNull(initialRuntimeCatalogOwnerIdentity,
                "initial runtime owner identity");
        Objects.requireNonNull(staged, "staged DTC epoch");
        // The handle must still be the stage registered for its manager, compared by identity, and
        // must not be committed; a handle from a discarded, replaced or committed stage is
        // refused.
        if (stagedByResourceManager.get(staged.resourceManagerIdentity()) != staged
                || staged.committed) {
            throw initialRuntimeOwnerFailure(
                    InitialRuntimeOwnerFailure.FOREIGN_OR_STALE_STAGE);
        }
        Object boundOwner = staged.initialRuntimeOwnerIdentity;
        // An already-bound stage is accepted only for the same owner whose index entry still
        // points back at it; that path returns without changes.
        if (boundOwner != null) {
            if (boundOwner != initialRuntimeCatalogOwnerIdentity
                    || initialRuntimeStageByOwner.get(initialRuntimeCatalogOwnerIdentity) != staged) {
                throw initialRuntimeOwnerFailure(InitialRuntimeOwnerFailure.STAGE_REBOUND);
            }
            return staged;
        }
        // A free owner, or one already mapped to this very stage, may be bound; any other stage
        // held by the owner is refused.
        StagedEpoch existing = initialRuntimeStageByOwner.get(initialRuntimeCatalogOwnerIdentity);
        if (existing != null && existing != staged) {
            throw initialRuntimeOwnerFailure(InitialRuntimeOwnerFailure.OWNER_REBOUND);
        }
        // Both sides of the binding are written together so the owner index and the stage's
        // back-reference agree.
        initialRuntimeStageByOwner.put(initialRuntimeCatalogOwnerIdentity, staged);
        staged.initialRuntimeOwnerIdentity = initialRuntimeCatalogOwnerIdentity;
        return staged;
    }

    public synchronized Optional<StagedEpoch> stagedForPromotion(Object resourceManager) {
        return resourceManager == null
                ? Optional.empty()
                : Optional.ofNullable(stagedByResourceManager.get(resourceManager));
    }

    /**
     * Returns the stage only when the owner's binding is still valid and the stage belongs to the
     * given manager. A valid binding for a different manager gives empty without pruning, while a
     * stale binding is pruned first.
     */
    public synchronized Optional<StagedEpoch> stagedForInitialRuntimeOwner(
            Object initialRuntimeCatalogOwnerIdentity,
            Object resourceManager) {
        if (initialRuntimeCatalogOwnerIdentity == null || resourceManager == null) {
            return Optional.empty();
        }
        StagedEpoch staged = initialRuntimeStageByOwner.get(initialRuntimeCatalogOwnerIdentity);
        if (staged == null) {
            return Optional.empty();
        }
        if (stagedByResourceManager.get(staged.resourceManagerIdentity()) != staged
                || staged.committed
                || staged.initialRuntimeOwnerIdentity != initialRuntimeCatalogOwnerIdentity) {
            // A stale or mismatched binding is dropped from the owner index.
            initialRuntimeStageByOwner.remove(initialRuntimeCatalogOwnerIdentity);
            staged.initialRuntimeOwnerIdentity = null;
            return Optional.empty();
        }
        return staged.resourceManagerIdentity() == resourceManager
                ? Optional.of(staged)
                : Optional.empty();
    }

    /**
     * Looks up by manager only and ignores owner bindings; empty for null or unstaged managers.
     */
    public synchronized Optional<DtcRuntimeCatalogBundle> stagedRuntimeBundle(
            Object resourceManager) {
        if (resourceManager == null) {
            return Optional.empty();
        }
        StagedEpoch staged = stagedByResourceManager.get(resourceManager);
        return staged == null
                ? Optional.empty()
                : Optional.of(staged.candidate().bundle());
    }

    /**
     * Throwing form of the owner lookup: UNAVAILABLE when the owner has no binding,
     * FOREIGN_OR_STALE_STAGE after pruning a stale one.
     */
    public synchronized DtcRuntimeCatalogBundle requireRuntimeBundleForInitialOwner(
            Object initialRuntimeCatalogOwnerIdentity) {
        Objects.requireNonNull(initialRuntimeCatalogOwnerIdentity, "initial runtime owner identity");
        StagedEpoch staged = initialRuntimeStageByOwner.get(initialRuntimeCatalogOwnerIdentity);
        if (staged == null) {
            throw initialRuntimeOwnerFailure(InitialRuntimeOwnerFailure.UNAVAILABLE);
        }
        if (stagedByResourceManager.get(staged.resourceManagerIdentity()) != staged
                || staged.committed
                || staged.initialRuntimeOwnerIdentity != initialRuntimeCatalogOwnerIdentity) {
            initialRuntimeStageByOwner.remove(initialRuntimeCatalogOwnerIdentity);
            staged.initialRuntimeOwnerIdentity = null;
            throw initialRuntimeOwnerFailure(InitialRuntimeOwnerFailure.FOREIGN_OR_STALE_STAGE);
        }
        return staged.candidate().bundle();
    }

    /**
     * Returns false for null, or for a handle that is no longer the registered stage, which covers
     * committed stages. State is never changed here.
     */
    public synchronized boolean discardStaged(StagedEpoch staged) {
        if (staged == null) {
            return false;
        }
        // The identity check keeps an old handle from discarding a newer stage for the same
        // manager.
        if (stagedByResourceManager.get(staged.resourceManagerIdentity()) != staged) {
            return false;
        }
        stagedByResourceManager.remove(staged.resourceManagerIdentity());
        removeInitialRuntimeOwner(staged);
        return true;
    }

    /**
     * Publishing runs first, so if it throws (for example, sequence overflow) the stage stays
     * registered and uncommitted. The returned epoch is the existing live one when the hash is
     * unchanged.
     */
    public synchronized DtcAnalysisEpoch commitPromoted(StagedEpoch staged) {
        Objects.requireNonNull(staged, "staged DTC epoch");
        if (stagedByResourceManager.get(staged.resourceManagerIdentity()) != staged || staged.committed) {
            throw new IllegalStateException("DTC epoch stage is stale, foreign or already consumed");
        }
        DtcAnalysisEpoch epoch = publishValidated(staged.candidate());
        staged.committed = true;
        stagedByResourceManager.remove(staged.resourceManagerIdentity());
        removeInitialRuntimeOwner(staged);
        return epoch;
    }

    /**
     * Publishes the staged epoch and runs the external publication under the
     * store monitor. If the external publication throws or returns false, the
     * previous store state is restored and the stage stays in place.
     */
    public synchronized boolean commitPromotedAtomically(StagedEpoch staged,
                                                         BooleanSupplier publicationCommit) {
        Objects.requireNonNull(staged, "staged DTC epoch");
        Objects.requireNonNull(publicationCommit, "exact external publication");
        if (stagedByResourceManager.get(staged.resourceManagerIdentity()) != staged || staged.committed) {
            throw new IllegalStateException("DTC epoch stage is stale, foreign or already consumed");
        }
        // All writers of state hold this monitor, so no other change can land between this
        // snapshot and its restore; restoring also undoes the "published" or "unchanged" attempt.
        State previous = state.get();
        boolean published;
        try {
            publishValidated(staged.candidate());
            // Runs with the monitor held, so other threads calling state() cannot see the new
            // epoch until this returns.
            published = publicationCommit.getAsBoolean();
        } catch (RuntimeException | Error failure) {
            state.set(previous);
            throw failure;
        }
        if (!published) {
            state.set(previous);
            return false;
        }
        // The stage is consumed only after both steps succeed; until then it can be committed
        // again.
        staged.committed = true;
        stagedByResourceManager.remove(staged.resourceManagerIdentity());
        removeInitialRuntimeOwner(staged);
        return true;
    }

    /**
     * Back-references are nulled before the index is cleared, so handles held elsewhere are not
     * left pointing at owners.
     */
    private void clearInitialRuntimeOwners() {
        for (StagedEpoch staged : initialRuntimeStageByOwner.values()) {
            staged.initialRuntimeOwnerIdentity = null;
        }
        initialRuntimeStageByOwner.clear();
    }

    /**
     * The index entry is removed only if it points at this stage, so a different stage bound to
     * the same owner stays bound; the back-reference is cleared either way.
     */
    private void removeInitialRuntimeOwner(StagedEpoch staged) {
        Object owner = staged.initialRuntimeOwnerIdentity;
        if (owner != null && initialRuntimeStageByOwner.get(owner) == staged) {
            initialRuntimeStageByOwner.remove(owner);
        }
        staged.initialRuntimeOwnerIdentity = null;
    }

    private static InitialRuntimeOwnerException initialRuntimeOwnerFailure(
            InitialRuntimeOwnerFailure failure) {
        return new InitialRuntimeOwnerException(failure);
    }

    /**
     * A null injector means no fault hook. Any RuntimeException from readiness, the hook or the
     * archive capture is recorded as a rejected attempt, keeping the live epoch, and then
     * rethrown; Errors pass through without being recorded.
     */
    private void validateCandidate(DtcReloadCandidate candidate, FaultInjector injector) {
        FaultInjector effective = injector == null ? FaultInjector.NONE : injector;
        try {
            candidate.requireWorldgenReady();
            // Fault hook runs once per catalog family, in declaration order.
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                effective.beforeFamilyCommit(family);
            }
            // Capturing the archive validates the candidate; the capture itself is not kept.
            V9ReloadCatalogArchiveCapture.create(
                    candidate.epochHash(),
                    candidate.catalog(),
                    candidate.familySources(),
                    candidate.catalogAuthorityBindings());
        } catch (RuntimeException failure) {
            recordRejected(failure);
            throw failure;
        }
    }

    /**
     * The loop retries the compare-and-set if state changed in between. Callers hold the monitor,
     * so the first attempt normally succeeds.
     */
    private DtcAnalysisEpoch publishValidated(DtcReloadCandidate candidate) {
        String candidateHash = candidate.epochHash();
        while (true) {
            State current = state.get();
            if (current.liveCandidate() != null
                    && current.liveCandidate().epochHash().equals(candidateHash)) {
                // Same hash: keep the live epoch and its sequence.
                State next = new State(
                        new AnalysisAttempt(candidateHash, true, "unchanged"),
                        current.liveCandidate());
                if (state.compareAndSet(current, next)) {
                    return current.liveCandidate();
                }
                continue;
            }
            // Sequences start at 1 and go up by one for each distinct hash; incrementExact throws
            // ArithmeticException rather than wrapping at Long.MAX_VALUE. Example: live sequence 4
            // with hash A and candidate hash B gives epoch 5 "published"; candidate hash A returns
            // the sequence-4 epoch "unchanged".
            long sequence = current.liveCandidate() == null
                    ? 1L
                    : Math.incrementExact(current.liveCandidate().sequence());
            DtcAnalysisEpoch epoch = new DtcAnalysisEpoch(
                    sequence,
                    candidateHash,
                    candidate.catalog(),
                    candidate.bundle(),
                    candidate.familySources(),
                    candidate.catalogAuthorityBindings());
            State next = new State(
                    new AnalysisAttempt(candidateHash, true, "published"),
                    epoch);
            if (state.compareAndSet(current, next)) {
                return epoch;
            }
        }
    }

    /**
     * The detail is the message, or the simple class name when the message is null. For example,
     * the readiness failure gives "compiled catalog is not bound and payload-complete", and a
     * message-less NullPointerException gives "NullPointerException".
     */
    private void recordRejected(RuntimeException failure) {
        String detail = failure.getMessage() == null
                ? failure.getClass().getSimpleName()
                : failure.getMessage();
        state.updateAndGet(value -> new State(
                new AnalysisAttempt(null, false, detail),
                value.liveCandidate()));
    }

    /** Current store state: the last analysis attempt and the live epoch, if any. */
    public record State(AnalysisAttempt lastAnalysisAttempt, DtcAnalysisEpoch liveCandidate) {
        /**
         * Used for the initial and session-reset states: a rejected attempt with no hash and no
         * live epoch.
         */
        private static State empty(String detail) {
            return new State(new AnalysisAttempt(null, false, detail), null);
        }

        public Optional<DtcAnalysisEpoch> candidate() {
            return Optional.ofNullable(liveCandidate);
        }
    }

    /**
     * candidateHash is null for rejections, analysis-only marks and empty states; accepted is true
     * only for attempts written by publishValidated.
     */
    public record AnalysisAttempt(String candidateHash, boolean accepted, String detail) {
    }

    /** Marks a reload ResourceManager as analysis-only; it cannot stage an epoch. */
    public record LegacyEpochUnavailable(long runtimeAssetGeneration, int blockingReasonCount) {
        /**
         * Repeats the range checks of markLegacyEpochUnavailable so the record cannot be built
         * with generation below 1 or no blockers elsewhere.
         */
        public LegacyEpochUnavailable {
            if (runtimeAssetGeneration < 1L || blockingReasonCount < 1) {
                throw new IllegalArgumentException(
                        "invalid analysis-only legacy-epoch-unavailable state");
            }
        }
    }

    /**
     * Each constant's diagnosticCode becomes the message of InitialRuntimeOwnerException.
     */
    public enum InitialRuntimeOwnerFailure {
        UNAVAILABLE("INITIAL_RUNTIME_CATALOG_STAGE_UNAVAILABLE"),
        FOREIGN_OR_STALE_STAGE("INITIAL_RUNTIME_CATALOG_OWNER_FOREIGN_OR_STALE_STAGE"),
        OWNER_REBOUND("INITIAL_RUNTIME_CATALOG_OWNER_REBOUND"),
        STAGE_REBOUND("INITIAL_RUNTIME_CATALOG_STAGE_REBOUND");

        private final String diagnosticCode;

        InitialRuntimeOwnerFailure(String diagnosticCode) {
            this.diagnosticCode = diagnosticCode;
        }

        public String diagnosticCode() {
            return diagnosticCode;
        }
    }

    /** Initial runtime owner failure; the message is the stable diagnostic code. */
    public static final class InitialRuntimeOwnerException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private final InitialRuntimeOwnerFailure failure;

        private InitialRuntimeOwnerException(InitialRuntimeOwnerFailure failure) {
            super(failure.diagnosticCode());
            this.failure = Objects.requireNonNull(failure, "initial runtime owner failure");
        }

        public InitialRuntimeOwnerFailure failure() {
            return failure;
        }
    }

    /**
     * Handle returned to callers; the store compares it by identity against its maps, so only the
     * exact instance it created counts as current.
     */
    public static final class StagedEpoch {
        private final Object resourceManagerIdentity;
        private final DtcReloadCandidate candidate;
        private final String epochHash;
        private final Map<DtcCatalogFamily, String> familyFingerprints;
        /**
         * Changed only under the store monitor, and kept in step with initialRuntimeStageByOwner.
         */
        private Object initialRuntimeOwnerIdentity;
        /**
         * Set to true only after a successful commit and never reset, so a committed handle is
         * refused from then on.
         */
        private boolean committed;

        private StagedEpoch(Object resourceManagerIdentity, DtcReloadCandidate candidate) {
            this.resourceManagerIdentity = Objects.requireNonNull(
                    resourceManagerIdentity,
                    "reload ResourceManager identity");
            this.candidate = Objects.requireNonNull(candidate, "reload candidate");
            // Computed once at staging because DtcReloadCandidate.epochHash() hashes afresh on
            // every call.
            this.epochHash = candidate.epochHash();
            // Map.copyOf gives an unmodifiable copy and throws on null keys or values.
            this.familyFingerprints = Map.copyOf(candidate.familyFingerprints());
        }

        private Object resourceManagerIdentity() {
            return resourceManagerIdentity;
        }

        private DtcReloadCandidate candidate() {
            return candidate;
        }

        public String epochHash() {
            return epochHash;
        }

        /**
         * Unlike epochHash, read through the candidate's catalog on each call.
         */
        public String catalogHash() {
            return candidate.catalog().catalogHash();
        }

        public String sourceCatalogHash() {
            return candidate.catalog().sourceCatalogHash();
        }

        public Map<DtcCatalogFamily, String> familyFingerprints() {
            return familyFingerprints;
        }
    }

    /**
     * Hook called once per family during validation; a RuntimeException thrown from it rejects the
     * candidate exactly like a real validation failure, and NONE does nothing.
     */
    @FunctionalInterface
    public interface FaultInjector {
        FaultInjector NONE = family -> {
        };

        void beforeFamilyCommit(DtcCatalogFamily family);
    }
}
