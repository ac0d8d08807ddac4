/*
 * Connects Forge server events to the load-generation coordinator and V10PilotRegionAuthority for
 * each server session. The first AddReloadListenerEvent of a session opens it. Every such event
 * registers a coordinator reload listener, and tag updates are forwarded while a session is
 * active. The initial modifier tail binds the server, validates the server/resources identity and
 * commits generation 1, throwing before level creation on any failure. Reload apply tails are
 * forwarded only after that tail and only for the bound server's current resources.
 * ServerStoppedEvent resets the three per-session fields and closes the session.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.logging.LogUtils;

import de.calsator.world.port211.ServerDataLoad;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Forge boundary for load-generation promotion.
 *
 * <p>Opens a server session on the first reload-listener registration, forwards
 * tag updates and reload apply tails to the coordinator, promotes the initial
 * load generation at the initial modifier tail and closes the session when the
 * server stops.
 */
public final class V9RuntimeLoadGenerationLifecycle {
    /**
     * Receives the result markers, which are single-line key=value strings.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One shared instance backs both the event listeners and the static tail entry points, so all
     * of them see the same session state.
     */
    private static final V9RuntimeLoadGenerationLifecycle INSTANCE =
            new V9RuntimeLoadGenerationLifecycle();
    /**
     * Read and written only inside the synchronized install method.
     */
    private static boolean installed;

    /**
     * Taken from the coordinator's get() when the class initializes, and used for the whole
     * lifetime of the process.
     */
    private final V9RuntimeLoadGenerationCoordinator coordinator = V9RuntimeLoadGenerationCoordinator.get();
    /**
     * True from the first reload-listener registration of a session until the server stops.
     */
    private final AtomicBoolean sessionActive = new AtomicBoolean();
    /**
     * Set once the initial modifier tail has passed its identity checks. Until then, apply tails
     * are ignored.
     */
    private final AtomicBoolean initialModifierTailReached = new AtomicBoolean();
    /**
     * The server bound by the initial modifier tail. Apply tails compare against it.
     */
    private final AtomicReference<MinecraftServer> currentServer = new AtomicReference<>();

    private V9RuntimeLoadGenerationLifecycle() {
    }

    /**
     * Idempotent: repeated calls return without registering the listeners a second time.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::addReloadListeners);
        ServerDataLoad.install();
        // Tag events for which ServerDataLoad.of returns null are ignored.
        MinecraftForge.EVENT_BUS.addListener((final TagsUpdatedEvent event) -> {
            final ServerDataLoad load = ServerDataLoad.of(event);
            if (load != null) {
                INSTANCE.observeSuccessfulTags(load);
            }
        });
        MinecraftForge.EVENT_BUS.addListener(INSTANCE::endServerSession);
        installed = true;
    }

    /**
     * Entry point for the reload apply tail; delegates to the shared instance.
     */
    static void onReloadApplyTail(final ReloadableServerResources resources) {
        INSTANCE.finishReloadApplyTail(resources);
    }

    /**
     * Entry point for the initial modifier tail; delegates to the shared instance.
     */
    static void onInitialModifierTail(final MinecraftServer server) {
        INSTANCE.finishInitialModifierTail(server);
    }

    /**
     * Only the event that flips sessionActive opens a session, but every event still gets a new
     * reload listener for its own server resources.
     */
    private void addReloadListeners(final AddReloadListenerEvent event) {
        if (sessionActive.compareAndSet(false, true)) {
            try {
                coordinator.beginServerSession();
                V10PilotRegionAuthority.beginServerSession();
                // A new session starts before the initial modifier tail and without a known server.
                initialModifierTailReached.set(false);
                currentServer.set(null);
            } catch (final RuntimeException exception) {
                // Roll back this session boundary before surfacing the original error.
                V10PilotRegionAuthority.endServerSession();
                coordinator.endServerSession();
                sessionActive.set(false);
                throw exception;
            }
        }
        event.addListener(coordinator.createReloadListener(event.getServerResources()));
    }

    /**
     * Tags reported outside an active session are dropped without notifying the coordinator.
     */
    private void observeSuccessfulTags(final ServerDataLoad load) {
        if (sessionActive.get()) {
            coordinator.observeTagsApplied(load);
        }
    }

    /**
     * Promotes a later reload, but only for the exact resources currently installed on the bound
     * server. A mismatch in that identity invalidates the last successful tail instead.
     */
    private void finishReloadApplyTail(final ReloadableServerResources resources) {
        if (!sessionActive.get() || resources == null) {
            coordinator.invalidateSuccessfulTail();
            return;
        }
        // This early return leaves the successful tail untouched, unlike the inactive-session case
        // above.
        if (!initialModifierTailReached.get()) {
            // Apply tails before the initial modifier tail are left to that tail.
            return;
        }
        final MinecraftServer server = currentServer.get();
        final MinecraftServer.ReloadableResources currentResources = server == null
                ? null : server.getServerResources();
        // The reference comparison (!=) rejects apply tails for any resources object other than
        // the one held by the server's current resources.
        if (server == null || !server.m_18695_()
                || currentResources == null
                || currentResources.f_206585_() != resources) {
            coordinator.invalidateSuccessfulTail();
            return;
        }
        // Runs before the legacy-epoch check, so it sees every tail that passed the identity
        // checks.
        V10PilotRegionAuthority.rejectUnexpectedReloadTail(server, resources);
        final Optional<DtcAnalysisEpochStore.LegacyEpochUnavailable> unavailable =
                DtcAnalysisEpochStore.get()
                        .consumeLegacyEpochUnavailable(currentResources.f_206584_());
        // When the legacy epoch is unavailable, the reload is only logged as bypassed and no
        // promotion is attempted.
        if (unavailable.isPresent()) {
            coordinator.invalidateSuccessfulTail();
            LOGGER.warn(subsequentAnalysisOnlyBypassMarker(unavailable.orElseThrow()));
            return;
        }
        coordinator.finishObservedSubsequentReload(resources, currentResources.f_206584_());
    }

    /**
     * Runs the initial promotion. Failures before the commit invalidate the successful tail and
     * throw, except for a repeated call, which throws without invalidating.
     */
    private void finishInitialModifierTail(final MinecraftServer server) {
        if (!sessionActive.get()) {
            coordinator.invalidateSuccessfulTail();
            throw initialPreconditionFailure(
                    V9RuntimeLoadGenerationCoordinator.CommitRejection.NO_ACTIVE_SESSION,
                    "the initial modifier tail has no active server session",
                    coordinator.inspectInitialPromotion(null, null));
        }
        if (server == null || !server.m_18695_()) {
            coordinator.invalidateSuccessfulTail();
            throw initialPreconditionFailure(
                    V9RuntimeLoadGenerationCoordinator.CommitRejection.MALFORMED_EVENT,
                    "the initial modifier tail requires the concrete server thread",
                    coordinator.inspectInitialPromotion(null, null));
        }
        // The observation is taken before the server is bound or anything is committed. The
        // receipt is later checked against its session and attempt ordinals.
        final MinecraftServer.ReloadableResources serverResources =
                server.getServerResources();
        final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation =
                coordinator.inspectInitialPromotion(
                        serverResources == null ? null : serverResources.f_206585_(),
                        serverResources == null ? null : serverResources.f_206584_());
        // Bind the server only if none is bound yet; a different server is rejected below.
        final MinecraftServer existing =
                currentServer.compareAndExchange(null, server);
        // The binding above happens before these checks, so a call with missing resources can
        // still leave this server bound.
        if (serverResources == null
                || serverResources.f_206585_() == null
                || serverResources.f_206584_() == null
                || (existing != null && existing != server)) {
            coordinator.invalidateSuccessfulTail();
            throw initialPreconditionFailure(
                    V9RuntimeLoadGenerationCoordinator.CommitRejection.MALFORMED_EVENT,
                    "the initial modifier tail does not expose one exact server/resources identity",
                    observation);
        }
        // This is checked only after the identity checks, so a malformed call does not mark the
        // tail as reached. A second well-formed call within the same session fails here.
        if (!initialModifierTailReached.compareAndSet(false, true)) {
            throw initialPreconditionFailure(
                    V9RuntimeLoadGenerationCoordinator.CommitRejection.ALREADY_COMMITTED,
                    "the initial modifier tail was invoked more than once",
                    observation);
        }
        final Optional<DtcAnalysisEpochStore.LegacyEpochUnavailable> unavailable =
                DtcAnalysisEpochStore.get()
                        .consumeLegacyEpochUnavailable(serverResources.f_206584_());
        // The tail already counts as reached at this point, so later apply tails are still
        // forwarded after a bypass.
        if (unavailable.isPresent()) {
            coordinator.invalidateSuccessfulTail();
            LOGGER.warn(initialAnalysisOnlyBypassMarker(unavailable.orElseThrow(), observation));
            return;
        }
        final V9RuntimeLoadGenerationCoordinator.CommitResult result =
                coordinator.finishObservedReload(
                        serverResources.f_206585_(), serverResources.f_206584_());
        if (result.status() == V9RuntimeLoadGenerationCoordinator.CommitStatus.COMMITTED) {
            try {
                // Checked before the status marker is built. A committed result with a bad receipt
                // is logged with its own marker and wrapped in an exception whose cause is the
                // validation error.
                validateCommittedInitialReceipt(result, observation);
            } catch (final RuntimeException exception) {
                final String marker = initialReceiptInvariantMarker(
                        result, observation, exception.getMessage());
                LOGGER.error(marker);
                throw new IllegalStateException(
                        "V9 initial G1 receipt invariant failed before level creation: "
                                + marker,
                        exception);
            }
        }
        final String promotionMarker = initialPromotionMarker(result, observation);
        // Any status other than COMMITTED is logged at error level and then thrown. Level creation
        // is therefore never reached without a committed generation 1.
        if (result.status() != V9RuntimeLoadGenerationCoordinator.CommitStatus.COMMITTED) {
            LOGGER.error(promotionMarker);
            throw initialPromotionFailure(result, observation);
        }
        LOGGER.info(promotionMarker);
        // Runs only after the initial promotion has committed.
        V10PilotRegionAuthority.captureInitialWorlds(server);
    }

    /**
     * Requires generation 1 and the observed session and attempt ordinals. It also requires the
     * result's registry capture port to be the same reference as the receipt's; an absent port
     * matches only a null receipt port.
     */
    private static void validateCommittedInitialReceipt(
            final V9RuntimeLoadGenerationCoordinator.CommitResult result,
            final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation) {
        final V9RuntimeLoadGenerationCoordinator.LoadGenerationReceipt receipt = result
                .receipt()
                .orElseThrow(() -> new IllegalStateException(
                        "committed initial load promotion has no generation receipt"));
        if (receipt.loadGeneration() != 1L
                || receipt.sessionOrdinal() != observation.sessionOrdinal()
                || receipt.reloadAttemptOrdinal() != observation.reloadAttemptOrdinal()
                || result.registryCapturePort().orElse(null) != receipt.registryCapturePort()) {
            throw new IllegalStateException(
                    "committed initial load promotion receipt is not exactly bound to G1");
        }
    }

    private static IllegalStateException initialPromotionFailure(
            final V9RuntimeLoadGenerationCoordinator.CommitResult result,
            final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation) {
        return new IllegalStateException(
                "V9 initial load promotion failed before level creation: "
                        + initialPromotionMarker(result, observation));
    }

    /**
     * Logs the marker and returns the exception; every caller throws it.
     */
    private static IllegalStateException initialPreconditionFailure(
            final V9RuntimeLoadGenerationCoordinator.CommitRejection rejection,
            final String detail,
            final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation) {
        final String marker = initialPreconditionMarker(rejection, detail, observation);
        LOGGER.error(marker);
        return new IllegalStateException(
                "V9 initial load promotion failed before level creation: " + marker);
    }

    /**
     * Precondition failures happen before any commit phase, so every phase field is fixed to
     * NOT_REACHED and the generation to NONE.
     */
    static String initialPreconditionMarker(
            final V9RuntimeLoadGenerationCoordinator.CommitRejection rejection,
            final String detail,
            final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation) {
        return "V9_INITIAL_LOAD_PROMOTION_RESULT"
                + " status=REJECTED"
                + " phase=PRECONDITION"
                + " unknownReason=NONE"
                + " rejection=" + rejection
                + " detail=" + sanitize(detail)
                + initialObservationFields(observation)
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED dtcEpoch=NOT_REACHED"
                + " coordinatorCas=NOT_REACHED loadGeneration=NONE generationRoot=NONE";
    }

    /**
     * The validated receipt belongs to a committed result, so every phase is reported as READY. A
     * null exception message is replaced with fixed text because sanitize would fail on null.
     */
    private static String initialReceiptInvariantMarker(
            final V9RuntimeLoadGenerationCoordinator.CommitResult result,
            final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation,
            final String detail) {
        final V9RuntimeLoadGenerationCoordinator.LoadGenerationReceipt receipt =
                result.receipt().orElse(null);
        return "V9_INITIAL_LOAD_PROMOTION_RESULT"
                + " status=REJECTED"
                + " phase="
                + V9RuntimeLoadGenerationCoordinator.CommitPhase.COMMITTED_RECEIPT_VALIDATION
                + " unknownReason=NONE"
                + " rejection="
                + V9RuntimeLoadGenerationCoordinator.CommitRejection.MALFORMED_COMMITTED_RECEIPT
                + " detail=" + sanitize(detail == null ? "unknown receipt invariant" : detail)
                + initialObservationFields(observation)
                + " registrySnapshot=READY packLock=READY dtcEpoch=READY coordinatorCas=READY"
                + " loadGeneration="
                + (receipt == null ? "NONE" : receipt.loadGeneration())
                + " generationRoot=" + (receipt == null ? "NONE" : receipt.generationRoot());
    }

    /**
     * Reports the outcome of each commit phase through phaseOutcome. The dtcEpoch and
     * coordinatorCas fields derive from the same phase and therefore always print the same value.
     */
    static String initialPromotionMarker(
            final V9RuntimeLoadGenerationCoordinator.CommitResult result,
            final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation) {
        final V9RuntimeLoadGenerationCoordinator.LoadGenerationReceipt receipt =
                result.receipt().orElse(null);
        return "V9_INITIAL_LOAD_PROMOTION_RESULT"
                + " status=" + result.status()
                + " phase=" + result.phase()
                + " unknownReason="
                + result.unknownReason().map(Enum::name).orElse("NONE")
                + " rejection="
                + result.rejection().map(Enum::name).orElse("NONE")
                + " detail=" + sanitize(result.detail())
                + initialObservationFields(observation)
                + " registrySnapshot=" + phaseOutcome(
                V9RuntimeLoadGenerationCoordinator.CommitPhase.REGISTRY_SNAPSHOT_PROMOTION,
                result)
                + " packLock=" + phaseOutcome(
                V9RuntimeLoadGenerationCoordinator.CommitPhase.PACK_LOCK_PROMOTION,
                result)
                + " dtcEpoch=" + phaseOutcome(
                V9RuntimeLoadGenerationCoordinator.CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT,
                result)
                + " coordinatorCas=" + phaseOutcome(
                V9RuntimeLoadGenerationCoordinator.CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT,
                result)
                + " loadGeneration="
                + (receipt == null ? "NONE" : receipt.loadGeneration())
                + " generationRoot="
                + (receipt == null ? "NONE" : receipt.generationRoot());
    }

    /**
     * A bypass stops before any commit phase, and the epoch is reported as NOT_ISSUED rather than
     * NOT_REACHED.
     */
    static String initialAnalysisOnlyBypassMarker(
            final DtcAnalysisEpochStore.LegacyEpochUnavailable unavailable,
            final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation) {
        return "V9_INITIAL_LOAD_PROMOTION_RESULT"
                + " status=BYPASSED_ANALYSIS_ONLY"
                + " phase=CATALOG_EPOCH"
                + " unknownReason=NONE"
                + " rejection=NONE"
                + " detail=legacy_epoch_unavailable_for_analysis_only_runtime_assets"
                + initialObservationFields(observation)
                + " runtimeAssetGeneration=" + unavailable.runtimeAssetGeneration()
                + " readinessBlockers=" + unavailable.blockingReasonCount()
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED"
                + " dtcEpoch=NOT_ISSUED coordinatorCas=NOT_REACHED"
                + " loadGeneration=NONE generationRoot=NONE";
    }

    /**
     * Same as the initial bypass marker, but without observation fields, which only the initial
     * tail collects.
     */
    static String subsequentAnalysisOnlyBypassMarker(
            final DtcAnalysisEpochStore.LegacyEpochUnavailable unavailable) {
        return "V9_SUBSEQUENT_RELOAD_PROMOTION_RESULT"
                + " status=BYPASSED_ANALYSIS_ONLY"
                + " phase=CATALOG_EPOCH"
                + " unknownReason=NONE"
                + " rejection=NONE"
                + " detail=legacy_epoch_unavailable_for_analysis_only_runtime_assets"
                + " runtimeAssetGeneration=" + unavailable.runtimeAssetGeneration()
                + " readinessBlockers=" + unavailable.blockingReasonCount()
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED"
                + " dtcEpoch=NOT_ISSUED coordinatorCas=NOT_REACHED"
                + " loadGeneration=NONE generationRoot=NONE";
    }

    private static String initialObservationFields(
            final V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation observation) {
        return " session=" + observation.sessionOrdinal()
                + " reloadAttempt=" + observation.reloadAttemptOrdinal()
                + " retainedListener=" + observation.retainedListenerIdentity()
                + " reloadableResources=" + observation.reloadableResourcesIdentity()
                + " resourceManager=" + observation.resourceManagerIdentity()
                + " managers=" + observation.managersIdentity()
                + " tagsObserved=" + observation.tagsObserved()
                + " frozenRegistries=" + observation.frozenRegistriesIdentity()
                + " appliedStage=" + observation.appliedStageStatus()
                + " stagedCatalogEpoch=" + observation.stagedCatalogEpochPresent();
    }

    /**
     * A committed result makes every phase READY. Otherwise, phases declared before the result's
     * phase are READY, the result's own phase shows its status, and later phases show NOT_REACHED.
     * For example, a result stopped at PACK_LOCK_PROMOTION with status S prints S for packLock.
     */
    private static String phaseOutcome(
            final V9RuntimeLoadGenerationCoordinator.CommitPhase phase,
            final V9RuntimeLoadGenerationCoordinator.CommitResult result) {
        if (result.status() == V9RuntimeLoadGenerationCoordinator.CommitStatus.COMMITTED
                || result.phase().ordinal() > phase.ordinal()) {
            return "READY";
        }
        return result.phase() == phase ? result.status().name() : "NOT_REACHED";
    }

    /**
     * Replacing CR and LF with spaces keeps each marker on one log line; value must not be null.
     */
    private static String sanitize(final String value) {
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Only the call that flips sessionActive closes the session, so repeated stop events do
     * nothing. Closing resets the binding and the tail flag, so the next session starts fresh.
     */
    private void endServerSession(final ServerStoppedEvent event) {
        if (sessionActive.compareAndSet(true, false)) {
            currentServer.set(null);
            initialModifierTailReached.set(false);
            V10PilotRegionAuthority.endServerSession();
            coordinator.endServerSession();
        }
    }
}
