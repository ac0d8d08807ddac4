/*
 * Coordinates one server's terraced production state through a fixed order of synchronized calls.
 * captureInitial stores a classifier lifecycle built from the completed initial data load.
 * bindServer checks that the starting server carries those exact resources and pins a generation
 * snapshot. start hands that snapshot to DtcTerracedProductionLifecycle and maps the disposition
 * it returns to a coordinator phase, bindFreshSpawn finishes fresh worlds, and
 * resourceReloadStarted and serverStopped tear the state down. The Phase field enforces this
 * order, so calls out of order throw IllegalStateException; a stop whose cleanup throws blocks
 * every later server in the process.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainCellClassifier;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainClassifierLifecycle;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import de.calsator.world.port211.ServerDataLoad;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraftforge.event.level.LevelEvent;

/** Holds one actual server's terraced owner from initial capture through a handled stop. */
final class DtcTerracedProductionCoordinator {
    /**
     * Every public method checks this before acting. It starts at NEW and returns to NEW only
     * through CLOSED or by discarding an abandoned capture.
     */
    private Phase phase = Phase.NEW;
    /**
     * Set only by serverStopped when cleanup throws, and never cleared, so captureInitial and
     * bindServer throw from then on.
     */
    private Throwable terminalCleanupFailure;
    /**
     * Identity object created per capture and passed back to the classifier lifecycle to bind or
     * discard that same capture; bindServer nulls it once binding succeeds.
     */
    private Object initialAttemptToken;
    /**
     * bindServer compares this by reference with the starting server's resources, then reuses it
     * for binding and pinning.
     */
    private ReloadableServerResources initialResources;
    private NativeMinecraftExactTerrainClassifierLifecycle<MinecraftServer, ReloadableServerResources> classifiers;
    private NativeMinecraftExactTerrainClassifierLifecycle.EpochToken classifierEpoch;
    /**
     * Non-null means the coordinator still owns the snapshot and must close it;
     * transferGenerationSnapshot nulls it when the production lifecycle takes it.
     */
    private NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot generationSnapshot;
    private MinecraftServer server;
    private DtcTerracedProductionLifecycle lifecycle;
    /**
     * Lets serverStopped skip lifecycle.serverStopped for a server that was bound but never
     * reached start.
     */
    private boolean lifecycleEntered;

    /** Captures the completed initial server-data load before the server starts. */
    synchronized void captureInitial(ServerDataLoad load) {
        Objects.requireNonNull(load, "completed initial server-data load");
        require(terminalCleanupFailure == null,
                "A failed terraced cleanup forbids another server in this process");
        // After a clean stop, a new server in the same process may capture again.
        if (phase == Phase.CLOSED) {
            resetClosed();
        }
        // A capture that never reached bindServer is discarded and its classifier lifecycle closed
        // before it is replaced.
        if (phase == Phase.INITIAL_CAPTURED) {
            discardAbandonedInitialCapture();
        }
        // Any other phase means a server is still bound, failed or stopping.
        require(phase == Phase.NEW,
                "Initial terraced classifier capture arrived with an active server");
        Object attemptToken = new Object();
        ReloadableServerResources initialResources = Objects.requireNonNull(
                load.getServerResources(), "initial server-data resources");
        NativeMinecraftExactTerrainCellClassifier classifier =
                NativeMinecraftExactTerrainCellClassifier.captureInitial(load);
        var lifecycle = new NativeMinecraftExactTerrainClassifierLifecycle<
                MinecraftServer, ReloadableServerResources>();
        // Fields are assigned only after every capture step returns, so a throw here leaves the
        // phase at NEW with nothing stored.
        lifecycle.captureInitialServerDataLoad(attemptToken, initialResources, classifier);
        this.initialAttemptToken = attemptToken;
        this.initialResources = initialResources;
        this.classifiers = lifecycle;
        this.phase = Phase.INITIAL_CAPTURED;
    }

    /** Publishes the same-attempt classifier epoch while the real server is starting. */
    synchronized void bindServer(MinecraftServer server) {
        MinecraftServer exactServer = Objects.requireNonNull(server, "actual terraced server");
        require(terminalCleanupFailure == null,
                "A failed terraced cleanup forbids another server in this process");
        // Requires a completed captureInitial that no server has bound yet.
        require(phase == Phase.INITIAL_CAPTURED && classifiers != null
                        && initialAttemptToken != null && initialResources != null,
                "ServerAboutToStart has no exact initial classifier capture");
        // Needs m_18695_() true and m_129918_() false on the given server.
        require(exactServer.m_18695_() && !exactServer.m_129918_(),
                "Terraced classifier binding requires the live server thread");
        // A reference comparison: the resources must be the very object captured, not merely an
        // equal one.
        require(exactServer.getServerResources().f_206585_() == initialResources,
                "ServerAboutToStart resources differ from the initial classifier capture");
        // Stored before binding, so that after a failure below, serverStopped still matches this
        // server and routes cleanup through classifiers.serverStopped.
        this.server = exactServer;
        try {
            this.classifierEpoch = classifiers.bindServerAboutToStart(
                    exactServer, initialAttemptToken, initialResources);
            this.generationSnapshot =
                    classifiers.pinForGeneration(exactServer, initialResources, classifierEpoch);
            lifecycle = new DtcTerracedProductionLifecycle();
            initialAttemptToken = null;
            phase = Phase.SERVER_BOUND;
        } catch (RuntimeException | Error failure) {
            phase = Phase.FAILED;
            throw failure;
        }
    }

    /** Starts exactly one terraced production lifecycle for this actual generation. */
    synchronized LostCitiesCompatibility.TerracedStartDisposition start(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            PotentialStructureConflictProbe conflicts) {
        requireExactServer(server);
        require(phase == Phase.SERVER_BOUND && lifecycle != null && generationSnapshot != null,
                "Terraced production start was duplicated or out of order");
        // Set before the call, so serverStopped notifies the lifecycle even if overworldLoaded
        // throws.
        lifecycleEntered = true;
        try {
            // The lifecycle may take the snapshot through the supplier; each branch below checks
            // whether generationSnapshot is now null to see whether it did.
            var disposition = lifecycle.overworldLoaded(server,
                    Objects.requireNonNull(layout, "persisted capital settlement layout"),
                    Objects.requireNonNull(conflicts, "active structure conflict probe"),
                    this::transferGenerationSnapshot);
            // A legacy world must leave the snapshot untaken, so the coordinator closes it itself.
            if (disposition
                    == DtcTerracedProductionLifecycle.StartDisposition.LEGACY_EXISTING_WORLD) {
                require(generationSnapshot != null,
                        "Legacy world evaluated the fresh classifier supplier");
                generationSnapshot.close();
                generationSnapshot = null;
                phase = Phase.LEGACY;
                return LostCitiesCompatibility.TerracedStartDisposition.LEGACY_EXISTING_WORLD;
            }
            // A flat primary world also leaves the snapshot untaken, and the lifecycle must report
            // the FLAT_PRIMARY phase.
            if (disposition
                    == DtcTerracedProductionLifecycle.StartDisposition.FRESH_WORLD_FLAT_PRIMARY) {
                require(generationSnapshot != null
                                && lifecycle.phase()
                                == DtcTerracedProductionLifecycle.Phase.FLAT_PRIMARY,
                        "Flat primary evaluated the terraced classifier supplier or lost its mode");
                generationSnapshot.close();
                generationSnapshot = null;
                phase = Phase.LEGACY;
                return LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_PRIMARY;
            }
            // A flat fallback took the snapshot and revoked it itself, so nothing is left here to
            // close.
            if (disposition
                    == DtcTerracedProductionLifecycle.StartDisposition.FRESH_WORLD_FLAT_FALLBACK) {
                require(generationSnapshot == null
                                && lifecycle.phase()
                                == DtcTerracedProductionLifecycle.Phase.FLAT_FALLBACK,
                        "Flat fallback did not revoke its exact terraced owner");
                phase = Phase.LEGACY;
                return LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_FALLBACK;
            }
            // A reopened world consumed the snapshot and must already pass requireReady.
            if (disposition
                    == DtcTerracedProductionLifecycle.StartDisposition.REOPENED_TERRACED_READY) {
                require(generationSnapshot == null,
                        "Reopened terraced world did not transfer its exact classifier snapshot");
                lifecycle.requireReady(server);
                phase = Phase.READY;
                return LostCitiesCompatibility.TerracedStartDisposition.REOPENED_TERRACED_READY;
            }
            // Any disposition not handled above throws here and reaches the catch, which closes an
            // untaken snapshot and marks FAILED.
            require(disposition
                            == DtcTerracedProductionLifecycle.StartDisposition.FRESH_WORLD_PREPARING
                            && generationSnapshot == null,
                    "Fresh world did not transfer its exact classifier snapshot");
            phase = Phase.FRESH;
            return LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_PREPARING;
        } catch (RuntimeException | Error failure) {
            // Close failures are attached as suppressed to the start failure, so the start failure
            // stays the one thrown.
            Throwable bounded = closeUntransferredSnapshot(failure);
            phase = Phase.FAILED;
            rethrow(bounded);
            // rethrow never returns normally; this throw only gives the method a terminating
            // statement.
            throw new AssertionError("unreachable");
        }
    }

    /** Binds the already complete fresh build to the exact actual spawn event. */
    synchronized Optional<LostCitiesCompatibility.TerracedSpawnReceipt> bindFreshSpawn(
            MinecraftServer server,
            LevelEvent.CreateSpawnPosition event,
            int playerSurfaceY) {
        requireExactServer(server);
        require(phase == Phase.FRESH,
                "Terraced fresh spawn was requested outside a fresh production start");
        try {
            // An empty result is allowed only when the lifecycle has switched to FLAT_FALLBACK,
            // which then counts as LEGACY.
            var pending = lifecycle.awaitFreshSpawn(server, playerSurfaceY);
            if (pending.isEmpty()) {
                require(lifecycle.phase() == DtcTerracedProductionLifecycle.Phase.FLAT_FALLBACK,
                        "Missing terraced spawn without an explicit safe flat fallback");
                phase = Phase.LEGACY;
                return Optional.empty();
            }
            // The receipt copies the ready result's fields, with timing reduced to totalNanos.
            var ready = lifecycle.bindFreshSpawn(server, pending.orElseThrow(),
                    Objects.requireNonNull(event, "actual fresh-world spawn event"));
            phase = Phase.READY;
            return Optional.of(new LostCitiesCompatibility.TerracedSpawnReceipt(
                    ready.capitalId(), ready.spawnX(), ready.spawnY(), ready.spawnZ(),
                    ready.spawnYaw(), ready.spawnLandingPlane(),
                    ready.publicExitGeometryRootSha256(),
                    ready.landingGeometryRootSha256(), ready.respawnRadiusBlocks(),
                    ready.timings().totalNanos()));
        } catch (RuntimeException | Error failure) {
            phase = Phase.FAILED;
            throw failure;
        }
    }

    /** Notifies the production lifecycle of a live reload and begins the classifier reload. */
    synchronized void resourceReloadStarted(MinecraftServer server, Object reloadAttemptToken) {
        requireExactServer(server);
        Objects.requireNonNull(reloadAttemptToken, "live reload attempt token");
        // LEGACY has no terraced work, and RELOAD_STOPPING means a reload already began, so
        // repeated notifications return quietly.
        if (phase == Phase.LEGACY || phase == Phase.RELOAD_STOPPING) {
            return;
        }
        // FAILED is accepted so that a failed start still reaches the classifier reload.
        require(phase == Phase.FRESH || phase == Phase.READY || phase == Phase.FAILED,
                "Terraced live reload arrived outside a decided production lifecycle");
        // Both steps run even if the first throws; a second failure is added as suppressed to the
        // first.
        Throwable failure = null;
        try {
            lifecycle.resourceReloadStarted(server);
        } catch (RuntimeException | Error error) {
            failure = error;
        }
        try {
            classifiers.beginLiveReload(server, server.getServerResources().f_206585_(),
                    reloadAttemptToken);
        } catch (RuntimeException | Error error) {
            failure = appendFailure(failure, error);
        }
        // The phase advances even on failure, after which start and bindFreshSpawn refuse and
        // later reloads return early.
        phase = Phase.RELOAD_STOPPING;
        if (failure != null) {
            rethrow(failure);
        }
    }

    /** Settles one stop and permanently refuses another server unless cleanup succeeds. */
    synchronized void serverStopped(MinecraftServer server) {
        MinecraftServer stoppedServer =
                Objects.requireNonNull(server, "stopped Minecraft server");
        // Nothing was captured, or the last stop already cleaned up.
        if (phase == Phase.NEW || phase == Phase.CLOSED) {
            return;
        }
        // server is null when the stop comes after captureInitial but before bindServer set it.
        if (this.server != null) {
            require(this.server == stoppedServer,
                    "Terraced stop belongs to another server");
        }
        Throwable failure = null;
        // Each cleanup step runs even if an earlier one threw, so one failure cannot leave later
        // resources open.
        if (lifecycleEntered && lifecycle != null) {
            try {
                lifecycle.serverStopped(stoppedServer);
            } catch (RuntimeException | Error error) {
                failure = error;
            }
        }
        if (generationSnapshot != null) {
            try {
                generationSnapshot.close();
                generationSnapshot = null;
            } catch (RuntimeException | Error error) {
                failure = appendFailure(failure, error);
            }
        }
        if (classifiers != null) {
            try {
                // With no bound server the initial capture is discarded, if its token remains, and
                // the classifier lifecycle is closed; a bound server goes through
                // classifiers.serverStopped.
                if (this.server == null) {
                    if (initialAttemptToken != null) {
                        classifiers.discardInitialServerDataLoad(initialAttemptToken);
                    }
                    classifiers.close();
                } else {
                    classifiers.serverStopped(stoppedServer);
                }
            } catch (RuntimeException | Error error) {
                failure = appendFailure(failure, error);
            }
        }
        // Only a fully clean stop clears the fields, letting the next captureInitial reset from
        // CLOSED.
        if (failure == null) {
            clearAfterStop();
            phase = Phase.CLOSED;
            return;
        }
        // STOP_FAILED is neither NEW nor CLOSED, so a repeated serverStopped runs cleanup again on
        // whatever fields remain.
        terminalCleanupFailure = failure;
        phase = Phase.STOP_FAILED;
        rethrow(failure);
    }

    /**
     * Supplier passed to overworldLoaded. Ownership passes by nulling the field, so a second call
     * throws and the coordinator never closes a snapshot it gave away.
     */
    private NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot
            transferGenerationSnapshot() {
        require(generationSnapshot != null,
                "Terraced classifier snapshot was already transferred");
        var snapshot = generationSnapshot;
        generationSnapshot = null;
        return snapshot;
    }

    /**
     * Called only from captureInitial in INITIAL_CAPTURED, where classifiers and
     * initialAttemptToken are both set.
     */
    private void discardAbandonedInitialCapture() {
        classifiers.discardInitialServerDataLoad(initialAttemptToken);
        classifiers.close();
        clearAfterStop();
        phase = Phase.NEW;
    }

    /**
     * Returns the original failure, with any close failure attached to it as suppressed.
     */
    private Throwable closeUntransferredSnapshot(Throwable failure) {
        Throwable bounded = Objects.requireNonNull(failure, "terraced start failure");
        if (generationSnapshot != null) {
            try {
                generationSnapshot.close();
                generationSnapshot = null;
            } catch (RuntimeException | Error error) {
                bounded = appendFailure(bounded, error);
            }
        }
        return bounded;
    }

    /**
     * The same server object as bound, called on that server's thread according to m_18695_().
     */
    private void requireExactServer(MinecraftServer actualServer) {
        require(server != null
                        && server == Objects.requireNonNull(actualServer, "actual terraced server")
                        && server.m_18695_(),
                "Terraced coordinator belongs to another server or thread");
    }

    private void resetClosed() {
        clearAfterStop();
        phase = Phase.NEW;
    }

    /**
     * Leaves phase and terminalCleanupFailure untouched; callers set the phase themselves.
     */
    private void clearAfterStop() {
        initialAttemptToken = null;
        initialResources = null;
        classifiers = null;
        classifierEpoch = null;
        generationSnapshot = null;
        server = null;
        lifecycle = null;
        lifecycleEntered = false;
    }

    /**
     * With A then B it returns A carrying B as suppressed; with null then B it returns B. The same
     * object twice is returned as is, since Throwable.addSuppressed rejects self-suppression.
     */
    private static Throwable appendFailure(Throwable first, Throwable second) {
        if (first == null) {
            return second;
        }
        if (first != second) {
            first.addSuppressed(second);
        }
        return first;
    }

    /**
     * Every caller here passes a RuntimeException or an Error, so the wrapping branch is only a
     * fallback for other throwables.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        throw new IllegalStateException("Terraced coordinator failed", failure);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** Lifecycle phases owned by the coordinator. */
    private enum Phase {
        NEW,
        INITIAL_CAPTURED,
        SERVER_BOUND,
        /**
         * Used for legacy worlds, both flat outcomes and a missing fresh spawn; reload
         * notifications are ignored in this phase.
         */
        LEGACY,
        FRESH,
        READY,
        /**
         * Reached when binding, start or fresh spawn throws; only resourceReloadStarted and
         * serverStopped still accept this phase.
         */
        FAILED,
        RELOAD_STOPPING,
        /**
         * Left after cleanup throws, together with terminalCleanupFailure.
         */
        STOP_FAILED,
        CLOSED
    }
}
