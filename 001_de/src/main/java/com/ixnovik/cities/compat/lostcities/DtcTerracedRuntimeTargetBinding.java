/*
 * Binds one MinecraftServer to a prepared terraced city plan and exactly one durable runtime
 * owner, either an exact opened binding or a reviewed palette-migration binding. The constructor
 * checks that the plan, the target decisions, the world pin, the structure-policy owner and the
 * world catalog all agree, then opens a LiveContext and native characteristics, closing whichever
 * opened if the other fails. attach and attachOwned record the binding in a static per-server map
 * and register a server-stopped listener, undoing both if the live check fails. Every accessor
 * first calls requireLive, which re-runs the input checks and confirms the map still points at
 * this instance. Teardown happens through close or the ServerStoppedEvent listener, which also
 * clears the map entry.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.materialization.SemanticPaletteMigrationLiveCertification;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;

/** Live terraced server authority bound to one durable runtime binding and its prepared city plan. */
final class DtcTerracedRuntimeTargetBinding implements AutoCloseable {
    /**
     * attach checks size() < MAX_BOUND_SERVERS under the map lock, so with 8 entries present a
     * ninth server's attach throws until one entry is removed.
     */
    static final int MAX_BOUND_SERVERS = 8;
    /**
     * Keys are compared by identity, and every read or write synchronizes on this map; entries are
     * removed only with remove(server, binding), so one binding never evicts another registered
     * for the same server.
     */
    private static final Map<MinecraftServer, DtcTerracedRuntimeTargetBinding> ACTIVE = new IdentityHashMap<>();

    private final MinecraftServer server;
    private final ServerLevel level;
    /**
     * Captured once from the server; requireCurrentInputs compares it by reference, and it is
     * passed to the LiveContext and to session issuing, so a replaced epoch object makes every
     * later requireLive throw.
     */
    private final Object reloadEpoch;
    private final WorldCatalogPinResolver.BoundCatalog catalog;
    private final NaturalCityMaterializationSessions.Binding structurePolicyOwner;
    private final TerracedWorldPinIdentity worldPin;
    /**
     * Exactly one of opened and reviewedOpened is non-null, enforced in the constructor; that
     * choice selects the identity, session and accessor paths below.
     */
    private final AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened;
    private final AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedOpened;
    private final AtomicTerracedRuntimeBindingV7Store.Binding durable;
    private final AtomicTerracedRuntimeBindingV7Store.LiveContext context;
    private final AtomicTerracedCityExecutionPlanV5Storage.WorldKey liveWorldKey;
    /**
     * Non-null only on the exact path, while reviewedLiveIdentity is non-null only on the reviewed
     * path.
     */
    private final AtomicTerracedRuntimeBindingV7Store.LiveSessionIdentity exactLiveIdentity;
    private final AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteLiveSessionIdentity reviewedLiveIdentity;
    private final DtcTerracedTargetDecisionSource targets;
    private final DtcTerracedNativeCharacteristics.Prepared characteristics;
    private final DtcNativePreparedFloorArena arena;
    private final DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory;
    /**
     * Set by the first close call; requireCurrentInputs rejects every later use once it is true.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Held as one field so the same listener instance is passed to addListener and later to
     * unregister.
     */
    private final Consumer<ServerStoppedEvent> stoppedListener = this::serverStopped;
    /**
     * contextClosed and characteristicsClosed record which resources closed successfully, so a
     * repeated close retries only the ones whose close threw.
     */
    private boolean listenerAttached;
    private boolean contextClosed;
    private boolean characteristicsClosed;

    /**
     * Exact-binding overload; passes null for the reviewed owner so the full constructor takes the
     * exact path.
     */
    private DtcTerracedRuntimeTargetBinding(
        final MinecraftServer server,
        final DtcTerracedCityNativePreparation.Prepared prepared,
        final AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened,
        final DtcTerracedTargetDecisionSource targets
    ) {
        this(server, prepared, opened, null, targets);
    }

    /**
     * Reviewed-binding overload; passes null for the exact owner so the full constructor takes the
     * reviewed path.
     */
    private DtcTerracedRuntimeTargetBinding(
        final MinecraftServer server,
        final DtcTerracedCityNativePreparation.Prepared prepared,
        final AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedOpened,
        final DtcTerracedTargetDecisionSource targets
    ) {
        this(server, prepared, null, reviewedOpened, targets);
    }

    private DtcTerracedRuntimeTargetBinding(
        final MinecraftServer server,
        final DtcTerracedCityNativePreparation.Prepared prepared,
        final AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened,
        final AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedOpened,
        final DtcTerracedTargetDecisionSource targets
    ) {
        this.server = Objects.requireNonNull(server, "actual terraced server");
        require(server.m_18695_(), "Terraced target attachment requires its server thread");
        Objects.requireNonNull(prepared, "genuine prepared city").requireSource(server);
        // The XOR is true only when one owner is null and the other is not; both null or both set
        // throws.
        require(opened == null ^ reviewedOpened == null,
                "Terraced target attachment requires exactly one durable owner kind");
        this.opened = opened;
        this.reviewedOpened = reviewedOpened;
        this.targets = Objects.requireNonNull(targets, "once-captured durable target source");
        // requireOwners is overloaded per owner kind, so the branch picks the check matching the
        // owner actually supplied.
        if (opened != null) {
            this.targets.requireOwners(prepared, opened);
        } else {
            this.targets.requireOwners(prepared, reviewedOpened);
        }
        durable = this.targets.durableBinding();
        worldPin = prepared.compilation().worldPinIdentity();
        arena = prepared.arena();
        directory = prepared.directory();
        // Three counts must match: directory chunks equal the number of target decisions, and
        // native chunks and native calls equal the durable binding's v6 counts; a directory of 40
        // chunks against 39 decisions throws.
        require(
            directory.chunkCount() == this.targets.decisions().size()
                && directory.nativeChunks().size() == durable.v6ChunkCount()
                && directory.nativeCallCount() == durable.v6CallCount(),
            "Terraced execution directory differs from its exact durable target union"
        );
        // The level, epoch, catalog and policy owner captured here are later compared by
        // reference, so an equal but newly created object still counts as a change.
        level = Objects.requireNonNull(server.m_129783_(), "actual terraced Overworld");
        reloadEpoch = Objects.requireNonNull(server.m_177941_(), "actual resource epoch");
        catalog = DtcCities.requireBoundWorldCatalog(server);
        // orElseThrow fails construction when no materialization-session binding exists for this
        // server.
        structurePolicyOwner = NaturalCityMaterializationSessions.INSTANCE.binding(server).orElseThrow();
        // The structure-policy root hash recorded in the compiled world pin must equal the current
        // owner's hash.
        require(
            structurePolicyOwner.structurePolicyRootSha256().equals(worldPin.structurePolicyRootSha256()),
            "Terraced source and current structure-policy owner differ"
        );
        final TerracedWorldPinIdentity.WorldCatalogPinBinding catalogPin = worldPin.worldCatalogPin();
        // The pin's catalog id, revision and root hash must each match the bound catalog's pin.
        require(
            catalogPin.catalogId().equals(catalog.pin().catalogId())
                && catalogPin.revision() == catalog.pin().revision()
                && catalogPin.rootSha256().equals(catalog.pin().rootSha256()),
            "Terraced source and actual world catalog pin differ"
        );
        // Runs the same checks as requireLive minus the context and map checks, which cannot pass
        // yet because neither exists at this point.
        requireCurrentInputs();
        // Checks the prepared plan's source against the server again, now after the pin, policy
        // and catalog comparisons.
        prepared.requireSource(server);
        // Derived from the compiler's world pin and the durable city id, so it reflects the
        // current world rather than what was persisted.
        liveWorldKey = AtomicTerracedCityExecutionPlanV5Storage.WorldKey.from(worldPin, durable.cityId());
        // On the exact path the derived key must equal the key persisted in the durable binding.
        if (reviewedOpened == null) {
            require(
                liveWorldKey.equals(durable.worldKey()),
                "Exact terraced runtime binding differs from its current world key"
            );
            exactLiveIdentity = new AtomicTerracedRuntimeBindingV7Store.LiveSessionIdentity(
                liveWorldKey,
                prepared.exactRuntimeRoots(),
                durable.canonicalRootSha256()
            );
            reviewedLiveIdentity = null;
        } else {
            // On the reviewed path the current and persisted keys may differ; the certification
            // must name both, and both go into the reviewed identity.
            final SemanticPaletteMigrationLiveCertification certification = reviewedOpened.certification();
            require(
                liveWorldKey.equals(certification.currentWorldKey())
                    && durable.worldKey().equals(certification.persistedWorldKey()),
                "Reviewed terraced runtime keys differ from the certified projection"
            );
            exactLiveIdentity = null;
            reviewedLiveIdentity = new AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteLiveSessionIdentity(
                liveWorldKey,
                durable.worldKey(),
                prepared.exactRuntimeRoots(),
                durable.canonicalRootSha256(),
                certification.canonicalRootSha256(),
                reviewedOpened.migrationReservationRootSha256()
            );
        }
        // Both start null so the catch can tell which resource opened; if prepare throws, the
        // opened context is closed and the null characteristics are skipped.
        AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext = null;
        DtcTerracedNativeCharacteristics.Prepared nativeCharacteristics = null;
        try {
            liveContext = AtomicTerracedRuntimeBindingV7Store.LiveContext.open(liveWorldKey, server, reloadEpoch);
            nativeCharacteristics = DtcTerracedNativeCharacteristics.prepare(level, this.targets);
        } catch (final RuntimeException | Error failure) {
            if (nativeCharacteristics != null) {
                try {
                    nativeCharacteristics.close();
                } catch (final RuntimeException | Error cleanup) {
                    // The identity guard keeps addSuppressed from being called with the failure
                    // itself, which Throwable rejects.
                    if (cleanup != failure) failure.addSuppressed(cleanup);
                }
            }
            if (liveContext != null) {
                try {
                    liveContext.close();
                } catch (final RuntimeException | Error cleanup) {
                    if (cleanup != failure) failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
        // Final fields are assigned only after both resources opened, so a constructed instance
        // always holds both.
        context = liveContext;
        characteristics = nativeCharacteristics;
    }

    static DtcTerracedRuntimeTargetBinding attach(
        final MinecraftServer server,
        final DtcTerracedCityNativePreparation.Prepared prepared,
        final AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened,
        final DtcTerracedTargetDecisionSource targets
    ) {
        // If construction throws, nothing has been registered yet, so no rollback is needed here.
        final DtcTerracedRuntimeTargetBinding binding = new DtcTerracedRuntimeTargetBinding(
            server,
            prepared,
            opened,
            targets
        );
        try {
            // The limit check, duplicate check and put share one lock, so two concurrent attaches
            // for a server cannot both pass.
            synchronized (ACTIVE) {
                require(ACTIVE.size() < MAX_BOUND_SERVERS, "Terraced bound-server limit exceeded");
                require(!ACTIVE.containsKey(server), "A terraced target owner is already attached to this server");
                ACTIVE.put(server, binding);
            }
            // Set before addListener so that if addListener throws, the rollback still attempts
            // unregister.
            binding.listenerAttached = true;
            MinecraftForge.EVENT_BUS.addListener(binding.stoppedListener);
            // Confirms the context is live and that the map now points at this binding before it
            // is returned.
            binding.requireLive();
            return binding;
        } catch (final RuntimeException | Error failure) {
            // Rollback closes the resources, removes only this binding's map entry, leaving an
            // already attached owner in place, and unregisters the listener, attaching cleanup
            // failures as suppressed to the original.
            try {
                binding.close();
            } catch (final RuntimeException | Error cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            synchronized (ACTIVE) {
                ACTIVE.remove(server, binding);
            }
            if (binding.listenerAttached) {
                try {
                    MinecraftForge.EVENT_BUS.unregister(binding.stoppedListener);
                } catch (final RuntimeException | Error cleanup) {
                    if (cleanup != failure) failure.addSuppressed(cleanup);
                } finally {
                    binding.listenerAttached = false;
                }
            }
            throw failure;
        }
    }

    /**
     * Builds a reviewed-path binding and registers it through attachOwned, with the same limit,
     * duplicate and rollback rules as attach.
     */
    static DtcTerracedRuntimeTargetBinding attachReviewedSemanticPaletteMigration(
        final MinecraftServer server,
        final DtcTerracedCityNativePreparation.Prepared prepared,
        final AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding opened,
        final DtcTerracedTargetDecisionSource targets
    ) {
        return attachOwned(
            server,
            new DtcTerracedRuntimeTargetBinding(server, prepared, opened, targets)
        );
    }

    /**
     * Registers an already constructed binding: records it in the map, adds the listener and
     * checks liveness, undoing all three if any step throws.
     */
    private static DtcTerracedRuntimeTargetBinding attachOwned(
        final MinecraftServer server,
        final DtcTerracedRuntimeTargetBinding binding
    ) {
        try {
            synchronized (ACTIVE) {
                require(ACTIVE.size() < MAX_BOUND_SERVERS, "Terraced bound-server limit exceeded");
                require(!ACTIVE.containsKey(server), "A terraced target owner is already attached to this server");
                ACTIVE.put(server, binding);
            }
            binding.listenerAttached = true;
            MinecraftForge.EVENT_BUS.addListener(binding.stoppedListener);
            binding.requireLive();
            return binding;
        } catch (final RuntimeException | Error failure) {
            try {
                binding.close();
            } catch (final RuntimeException | Error cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            synchronized (ACTIVE) {
                ACTIVE.remove(server, binding);
            }
            if (binding.listenerAttached) {
                try {
                    MinecraftForge.EVENT_BUS.unregister(binding.stoppedListener);
                } catch (final RuntimeException | Error cleanup) {
                    if (cleanup != failure) failure.addSuppressed(cleanup);
                } finally {
                    binding.listenerAttached = false;
                }
            }
            throw failure;
        }
    }

    /**
     * Returns empty when no binding is registered; a null server throws NullPointerException
     * before the lookup.
     */
    static Optional<DtcTerracedRuntimeTargetBinding> current(final MinecraftServer server) {
        synchronized (ACTIVE) {
            return Optional.ofNullable(ACTIVE.get(Objects.requireNonNull(server)));
        }
    }

    /**
     * Every accessor below calls this first, so each call re-proves the inputs, the context and
     * this instance's registration.
     */
    void requireLive() {
        requireCurrentInputs();
        require(
            context.isLiveFor(liveWorldKey, server, reloadEpoch),
            "Terraced V7 context was revoked"
        );
        synchronized (ACTIVE) {
            // Fails after the entry was removed by serverStopped, even if the other checks pass.
            require(ACTIVE.get(server) == this, "Terraced target attachment identity changed");
        }
    }

    private void requireCurrentInputs() {
        require(
            !closed.get() && durableOwnerLive() && !arena.isClosed(),
            "Terraced target or borrowed durable/native owner was revoked"
        );
        require(
            server.m_129783_() == level && server.m_177941_() == reloadEpoch,
            "Terraced world or resource epoch identity changed"
        );
        // The top bound is minimum Y plus height, so a level with minimum -64 and height 384 must
        // match a pinned exclusive maximum of 320; addExact throws ArithmeticException on int
        // overflow.
        require(
            Level.f_46428_.equals(level.m_46472_())
                && level.m_7328_() == worldPin.worldSeed()
                && level.m_141937_() == worldPin.minimumY()
                && Math.addExact(level.m_141937_(), level.m_141928_()) == worldPin.maximumYExclusive(),
            "Terraced live dimension differs from its compiler world pin"
        );
        require(
            NaturalCityMaterializationSessions.INSTANCE.binding(server).orElse(null) == structurePolicyOwner
                && DtcCities.requireBoundWorldCatalog(server) == catalog,
            "Terraced policy or catalog lifetime changed"
        );
        // The server must be marked armed and not failed in NativeLostCitiesFailureState.
        require(
            NativeLostCitiesFailureState.INSTANCE.isArmed(server)
                && !NativeLostCitiesFailureState.INSTANCE.isFailed(server),
            "Terraced server is not armed and live"
        );
        directory.plan().requirePreparedEnvironment();
    }

    /**
     * Maps a chunk to OUTSIDE when it has no decision, NATIVE_TILE for a NativeDecision, and
     * SUPPLEMENTAL_ONLY for any other decision type.
     */
    DtcConfiguredFeatureWriteScopeCore.TerracedDisposition dispositionFor(
        final int chunkX,
        final int chunkZ
    ) {
        final DtcTerracedTargetDecisionSource.Decision decision = decisionAt(chunkX, chunkZ).orElse(null);
        if (decision == null) {
            return DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.OUTSIDE;
        }
        return decision instanceof DtcTerracedTargetDecisionSource.NativeDecision
            ? DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.NATIVE_TILE
            : DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.SUPPLEMENTAL_ONLY;
    }

    /**
     * Revalidates on every lookup before reading the decision source.
     */
    Optional<DtcTerracedTargetDecisionSource.Decision> decisionAt(final int chunkX, final int chunkZ) {
        requireLive();
        return targets.decisionAt(chunkX, chunkZ);
    }

    /**
     * Composes the region check with chunk checks; requireRegion already ran requireLive, so the
     * decision lookup below reads targets directly.
     */
    void requireGeneration(final WorldGenRegion region, final ChunkAccess access) {
        requireRegion(region);
        // The region's center position must equal the chunk's own position, and the chunk's Y
        // range must match the pinned range.
        require(
            region.m_143488_().equals(Objects.requireNonNull(access).m_7697_())
                && access.m_141937_() == worldPin.minimumY()
                && Math.addExact(access.m_141937_(), access.m_141928_()) == worldPin.maximumYExclusive(),
            "Terraced generation requires its already supplied own center chunk"
        );
        require(
            targets.decisionAt(access.m_7697_().f_45578_, access.m_7697_().f_45579_).isPresent(),
            "Terraced generation reached an orphan target"
        );
        // The configured-feature scope must be active for this exact region with this binding as
        // its policy identity, compared by reference.
        require(
            DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
                && DtcConfiguredFeatureWriteScopeCore.activeWorld() == region
                && DtcConfiguredFeatureWriteScopeCore.activePolicyIdentity() == this,
            "Terraced generation lacks the exact configured-feature target authority"
        );
    }

    /**
     * Requires the region's level to be the captured level of this server, with the pinned seed
     * and Y range.
     */
    void requireRegion(final WorldGenRegion region) {
        requireLive();
        require(
            Objects.requireNonNull(region).m_6018_() == level
                && region.m_6018_().m_7654_() == server
                && region.m_7328_() == worldPin.worldSeed()
                && region.m_141937_() == worldPin.minimumY()
                && Math.addExact(region.m_141937_(), region.m_141928_()) == worldPin.maximumYExclusive(),
            "Terraced generation reached another actual world"
        );
    }

    /**
     * Level metadata queries are accepted only for the captured level instance.
     */
    void requireLevel(final ServerLevel queriedLevel) {
        requireLive();
        require(queriedLevel == level, "Terraced metadata query reached another actual level");
    }

    DtcTerracedTargetDecisionSource targets() {
        requireLive();
        return targets;
    }

    DtcTerracedNativeCharacteristics.Prepared characteristics() {
        requireLive();
        return characteristics;
    }

    DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory() {
        requireLive();
        return directory;
    }

    DtcNativePreparedFloorArena arena() {
        requireLive();
        return arena;
    }

    /**
     * Throws on the reviewed path, where only reviewedOpened is set.
     */
    AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened() {
        requireLive();
        require(opened != null, "Terraced runtime does not own an exact binding");
        return opened;
    }

    /**
     * Throws on the exact path, where only opened is set.
     */
    AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedOpened() {
        requireLive();
        require(reviewedOpened != null, "Terraced runtime does not own a reviewed binding");
        return reviewedOpened;
    }

    AtomicTerracedRuntimeBindingV7Store.Binding durableBinding() {
        requireLive();
        return durable;
    }

    boolean reviewedPaletteMigration() {
        requireLive();
        return reviewedOpened != null;
    }

    /**
     * Issues a capability through the store method matching the owner kind, passing both tickets
     * through unchanged, then activates the session on that same owner with the same context.
     */
    AtomicTerracedRuntimeBindingV7Store.RuntimeSession openSession(
        final int nativeModeTicket,
        final int parityTicket
    ) {
        requireLive();
        if (reviewedOpened == null) {
            final AtomicTerracedRuntimeBindingV7Store.EphemeralSessionCapability capability =
                AtomicTerracedRuntimeBindingV7Store.EphemeralSessionCapability
                    .issueAfterExactLiveValidation(
                        opened,
                        context,
                        server,
                        reloadEpoch,
                        exactLiveIdentity,
                        nativeModeTicket,
                        parityTicket
                    );
            return opened.activate(capability, context);
        }
        final AtomicTerracedRuntimeBindingV7Store.EphemeralSessionCapability capability =
            AtomicTerracedRuntimeBindingV7Store.EphemeralSessionCapability
                .issueAfterReviewedPaletteMigration(
                    reviewedOpened,
                    context,
                    server,
                    reloadEpoch,
                    reviewedLiveIdentity,
                    nativeModeTicket,
                    parityTicket
                );
        return reviewedOpened.activate(capability, context);
    }

    AtomicTerracedRuntimeBindingV7Store.LiveContext context() {
        requireLive();
        return context;
    }

    Object reloadEpoch() {
        requireLive();
        return reloadEpoch;
    }

    TerracedWorldPinIdentity worldPin() {
        requireLive();
        return worldPin;
    }

    /**
     * Compares by reference: the owner must be open and still return the durable binding captured
     * at construction.
     */
    private boolean durableOwnerLive() {
        return reviewedOpened == null
            ? opened != null && !opened.isClosed() && opened.binding() == durable
            : !reviewedOpened.isClosed() && reviewedOpened.binding() == durable;
    }

    /**
     * Synchronized so concurrent closes do not interleave; it does not touch the map, which
     * serverStopped or attach rollback clears.
     */
    @Override
    public synchronized void close() {
        // The first call always proceeds; later calls return early only when both resources
        // closed, so a previous close failure is retried.
        if (!closed.compareAndSet(false, true) && contextClosed && characteristicsClosed) return;
        Throwable failure = null;
        // Characteristics are closed in the finally block, so they still close when closing the
        // context throws; both failures are merged.
        if (!contextClosed) {
            try {
                context.close();
                contextClosed = true;
            } catch (final Throwable contextFailure) {
                failure = contextFailure;
            } finally {
                if (!characteristicsClosed) {
                    try {
                        characteristics.close();
                        characteristicsClosed = true;
                    } catch (final Throwable characteristicsFailure) {
                        failure = appendFailure(failure, characteristicsFailure);
                    }
                }
            }
        } else if (!characteristicsClosed) {
            try {
                characteristics.close();
                characteristicsClosed = true;
            } catch (final Throwable characteristicsFailure) {
                failure = characteristicsFailure;
            }
        }
        // Throws only after both resources were attempted, with the first failure primary.
        if (failure != null) rethrow(failure);
    }

    /**
     * Ignores events for other servers; otherwise closes, removes this map entry and unregisters
     * itself, running every step even if an earlier one throws.
     */
    private void serverStopped(final ServerStoppedEvent event) {
        if (event.getServer() != server) return;
        Throwable failure = null;
        try {
            close();
        } catch (final Throwable closeFailure) {
            failure = closeFailure;
        }
        synchronized (ACTIVE) {
            ACTIVE.remove(server, this);
        }
        if (listenerAttached) {
            try {
                MinecraftForge.EVENT_BUS.unregister(stoppedListener);
            } catch (final Throwable listenerFailure) {
                failure = appendFailure(failure, listenerFailure);
            } finally {
                listenerAttached = false;
            }
        }
        if (failure != null) rethrow(failure);
    }

    /**
     * Every validation failure surfaces as IllegalStateException with the given message.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Keeps the first failure as primary and attaches later ones as suppressed, skipping the same
     * object.
     */
    private static Throwable appendFailure(final Throwable current, final Throwable added) {
        if (current == null) return added;
        if (added != current) current.addSuppressed(added);
        return current;
    }

    /**
     * Rethrows unchecked throwables as they are and wraps checked ones in IllegalStateException.
     */
    private static void rethrow(final Throwable failure) {
        if (failure instanceof RuntimeException runtime) throw runtime;
        if (failure instanceof Error error) throw error;
        throw new IllegalStateException("Terraced target-binding teardown failed", failure);
    }
}
