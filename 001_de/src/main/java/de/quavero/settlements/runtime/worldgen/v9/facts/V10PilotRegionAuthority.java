/*
 * Keeps one published V10 worldgen generation per server session and freezes it so chunk
 * generation reads one immutable policy. After beginServerSession opens a BOOTSTRAP session,
 * captureInitialWorlds or publishRegisteredLevel claim the dimension through the load coordinator,
 * issue a policy, wrap it in an Epoch, publish it into an EpochCell and freeze the
 * SessionFreezeCell with a FrozenSession and hashed receipt. Worldgen hot paths pin that epoch
 * inside closeable access objects; a retired epoch cleans up only after its last pin is released.
 * Reload hooks reject reloads while frozen and poison the session on identity drift, disabling hot
 * paths until the next session.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.v10.CityWorldV10Versions;
import de.quavero.settlements.runtime.worldgen.v10.V10LiveReloadRejectedException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotPolicyUnavailableException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotRegionPolicy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Server-lifetime generation holder for the single real V10 pilot overworld.
 */
public final class V10PilotRegionAuthority {
    /**
     * Upper bound of one V10 dimension per server; captureInitialWorlds enforces the same limit by
     * comparing the size of its selected list with 1.
     */
    static final int HARD_MAX_V10_DIMENSIONS = 1;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds the single current epoch for the session; clearing it at session start and end retires
     * the previous epoch, so its cleanup runs once its pins drain.
     */
    private static final EpochCell<ActiveGeneration> GENERATIONS = new EpochCell<>();
    /**
     * Session lifecycle plus poison flag; the frozen value is the FrozenSession whose epoch must
     * be the very object GENERATIONS holds before any hot path proceeds.
     */
    private static final SessionFreezeCell<FrozenSession> SESSION = new SessionFreezeCell<>();
    /**
     * Monotonic counter shared by publications and protected consumers; a consumer's number must
     * exceed its epoch's publication number. Only beginServerSession resets it to zero.
     */
    private static final AtomicLong ORDER = new AtomicLong();
    /**
     * First server that passes validateServerRequest in a session; a later request from a
     * different server instance is INVALID with WRONG_SERVER.
     */
    private static MinecraftServer serverIdentity;
    /**
     * Last summary passed through remember; some early returns, such as deferred or non-overworld
     * results and validation failures, are not recorded here.
     */
    private static CaptureSummary latestSummary;

    private V10PilotRegionAuthority() {
    }

    /**
     * Opens the server-start bootstrap session. Nothing is frozen until the
     * concrete levels and generation policy have been observed.
     */
    static synchronized void beginServerSession() {
        // Clearing first retires any epoch left from an earlier session before the BOOTSTRAP frame
        // is installed; begin fails unless the cell is STOPPED, so a second call without
        // endServerSession throws after the clear has already happened.
        GENERATIONS.clear();
        if (!SESSION.begin()) {
            throw new IllegalStateException("V10 bootstrap session was already active");
        }
        // Resetting the server identity and the counter lets the next server pass
        // validateServerRequest and gives its first publication order 1.
        serverIdentity = null;
        latestSummary = null;
        ORDER.set(0L);
    }

    static synchronized void endServerSession() {
        // Retires the current epoch, then returns the session to STOPPED and drops the poison
        // detail; unlike begin this never throws, so it can run from any state.
        GENERATIONS.clear();
        SESSION.stop();
        serverIdentity = null;
        latestSummary = null;
    }

    /**
     * Captures the exact V10 generation for the current server thread.
     */
    static synchronized CaptureSummary captureInitialWorlds(MinecraftServer server) {
        // A non-null summary means the request failed the null, session, poison, thread or
        // server-identity checks; those results are returned without being remembered.
        CaptureSummary requestProblem = validateServerRequest(server);
        if (requestProblem != null) {
            return requestProblem;
        }
        final List<ServerLevel> v10Levels;
        final boolean populated;
        try {
            // The level set is copied inside the try so a failure while iterating, or inside
            // collectV10Levels, maps to SOURCE_FAILURE instead of escaping to the caller.
            List<ServerLevel> captured = new ArrayList<>();
            for (ServerLevel level : server.m_129785_()) {
                captured.add(level);
            }
            populated = !captured.isEmpty();
            v10Levels = collectV10Levels(captured);
        } catch (RuntimeException e) {
            return remember(CaptureSummary.resourceUnknown(
                    Reason.SOURCE_FAILURE,
                    "the server level set could not be read"
            ));
        }
        // No levels yet means the call came too early; the deferred summary is not remembered, and
        // a later call can still publish.
        if (!populated) {
            return CaptureSummary.deferred(
                    "the committed loader generation is waiting for registered levels"
            );
        }
        if (v10Levels.isEmpty()) {
            return remember(CaptureSummary.notApplicable(
                    "the registered levels select no V10 generator"
            ));
        }
        // Example: two levels with V10 generators give size 2 and DIMENSION_LIMIT, and nothing is
        // claimed or published.
        if (v10Levels.size() != 1) {
            return remember(CaptureSummary.invalid(
                    Reason.DIMENSION_LIMIT,
                    "Gate 0A permits exactly one V10 dimension"
            ));
        }
        // Exactly one V10 level remains; publishGeneration performs the claim, issuance,
        // publication and freeze.
        return publishGeneration(v10Levels.get(0));
    }

    /**
     * Publishes the V10 generation for one registered overworld level;
     * identical generations republish idempotently.
     */
    static synchronized CaptureSummary publishRegisteredLevel(ServerLevel level) {
        // Unlike captureInitialWorlds this handles a single level as it is registered, so a
        // session can be published before every level exists.
        if (level == null) {
            return CaptureSummary.invalid(
                    Reason.MALFORMED_REQUEST,
                    "a concrete registered ServerLevel is required"
            );
        }
        MinecraftServer server = level.m_7654_();
        CaptureSummary requestProblem = validateServerRequest(server);
        if (requestProblem != null) {
            return requestProblem;
        }
        // The level must be the very instance the server maps its own key to; a different object
        // under that key is rejected by reference comparison.
        if (server.m_129880_(level.m_46472_()) != level) {
            return CaptureSummary.invalid(
                    Reason.WRONG_LEVEL_REGISTRATION,
                    "the level-load seam does not expose the exact registered level"
            );
        }
        // Only the level keyed Level.f_46428_ is eligible; other keys return NOT_APPLICABLE
        // without touching the session or the summary.
        if (!Level.f_46428_.equals(level.m_46472_())) {
            return CaptureSummary.notApplicable("non-overworld levels are outside Gate 0A");
        }
        // publishGeneration casts the generator without checking, so this instanceof test is its
        // precondition.
        if (!(level.m_7726_().m_8481_() instanceof DtcCityWorldV10ChunkGenerator)) {
            return remember(CaptureSummary.notApplicable(
                    "the real registered overworld does not select the V10 generator"
            ));
        }
        return publishGeneration(level);
    }

    /** Rejects a live reload while a V10 session is frozen, poisoning it on identity drift. */
    static Optional<V10LiveReloadRejectedException> rejectLiveReloadIfFrozen(MinecraftServer server) {
        // Not synchronized; it reads only the atomic cells. Outside a frozen session the reload
        // proceeds, signalled by an empty result, while every frozen case returns a rejection that
        // either reports drift or asks for a restart.
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN) {
            return Optional.empty();
        }
        if (SESSION.poisoned()) {
            return Optional.of(V10LiveReloadRejectedException.sessionDrift(
                    "the frozen V10 session was already poisoned"
            ));
        }
        // isCurrent compares server, resources, pack list, level, generator, policy, receipt and
        // coordinator state; any mismatch poisons the session, which also disables the worldgen
        // hot paths.
        FrozenSession frozen = SESSION.frozenValue();
        if (frozen == null || !frozen.isCurrent(server, GENERATIONS.current())) {
            SESSION.poison("active loader, pack, generator, policy, or generation identity drifted");
            return Optional.of(V10LiveReloadRejectedException.sessionDrift(
                    "active loader, pack, generator, policy, or generation identity drifted"
            ));
        }
        // All identities still match, so the session is intact but immutable; the caller gets a
        // restart-required rejection instead of a drift report.
        return Optional.of(V10LiveReloadRejectedException.restartRequired());
    }

    // A frozen session must never reach the reload apply tail; poison it and throw.
    static void rejectUnexpectedReloadTail(
            MinecraftServer server,
            ReloadableServerResources resources
    ) {
        // Only a frozen session is guarded; in BOOTSTRAP or STOPPED the apply tail runs normally.
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN) {
            return;
        }
        FrozenSession frozen = SESSION.frozenValue();
        String detail;
        // registryAccessIdentity is compared by reference with the resources argument only to pick
        // the detail text; both branches poison and throw.
        if (frozen == null
                || frozen.server != server
                || frozen.registryAccessIdentity != resources) {
            detail = "the reload apply tail exposed foreign V10 session identities";
        } else {
            detail = "a frozen V10 session reached the forbidden reload apply tail";
        }
        // Poison is set before throwing, so later hot-path calls fail with SESSION_DRIFT even when
        // the caller catches this exception.
        SESSION.poison(detail);
        throw V10LiveReloadRejectedException.sessionDrift(detail);
    }

    static void requireReadyAtPrepareLevels(MinecraftServer server) {
        // m_18695_ must report true, the same thread test validateServerRequest applies to
        // publication.
        if (server == null || !server.m_18695_()) {
            throw new IllegalStateException(
                    "V10 prepare-level guard requires the exact server thread"
            );
        }
        ServerLevel level = server.m_129880_(Level.f_46428_);
        if (level == null) {
            throw new IllegalStateException(
                    "prepareLevels started without a registered overworld"
            );
        }
        // A server whose Level.f_46428_ level uses another generator passes with no further
        // checks; the pattern variable generator is reused below for the epoch binding.
        if (!(level.m_7726_().m_8481_() instanceof DtcCityWorldV10ChunkGenerator
                generator)) {
            return;
        }
        FrozenSession frozen = SESSION.frozenValue();
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN
                || SESSION.poisoned()
                || frozen == null) {
            throw new IllegalStateException(
                    "V10 prepareLevels started without its frozen bootstrap session"
            );
        }
        // The epoch must match this generator instance, the dimension id string and the level's
        // m_7328_ value, the same triple publishGeneration stored.
        Epoch<ActiveGeneration> epoch = GENERATIONS.current();
        if (epoch == null || !epoch.binds(
                generator,
                level.m_46472_().m_135782_().toString(),
                level.m_7328_()
        )) {
            throw new IllegalStateException(
                    "V10 prepareLevels started without its exact published policy"
            );
        }
        // Drift found here poisons the session, so every later worldgen call fails too, not just
        // this startup step.
        if (!frozen.isCurrent(server, epoch)) {
            SESSION.poison("prepareLevels observed V10 bootstrap identity drift");
            throw new IllegalStateException(
                    "V10 prepareLevels session is stale against its bootstrap receipt"
            );
        }
        // A direct coordinator check on top of isCurrent: the result must be CURRENT and return
        // the identical capability object the epoch was built with.
        ActiveGeneration active = epoch.value();
        V9RuntimeLoadGenerationCoordinator.ValidationResult live =
                active.coordinator.validateCurrent(active.capability, level);
        if (live.status() != V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                || live.capability().orElse(null) != active.capability) {
            throw new IllegalStateException(
                    "V10 prepareLevels policy is stale against the current load generation"
            );
        }
        LOGGER.info(
                "V10_PREPARE_LEVELS_GUARD_READY loadGeneration={} policyRoot={} order={}",
                epoch.loadGeneration(),
                active.policy().policyRoot(),
                epoch.publicationOrder()
        );
    }

    /** Returns the one policy bound to {@code generator}, if this session has one. */
    public static Optional<V10PilotRegionPolicy.Ready> boundPilotPolicy(
            DtcCityWorldV10ChunkGenerator generator
    ) {
        // Returns empty instead of throwing on any missing, poisoned, unfrozen or
        // foreign-generator state, so callers can treat absence as an ordinary answer.
        FrozenSession frozen = SESSION.frozenValue();
        if (generator == null || SESSION.poisoned()
                || SESSION.state() != SessionState.V10_ACTIVE_FROZEN
                || frozen == null
                || frozen.generator != generator) {
            return Optional.empty();
        }
        // The loop retries when tryPin fails because the epoch changed or was retired between the
        // read and the pin; it exits with empty once the current epoch is gone or belongs to
        // another generator.
        while (true) {
            Epoch<ActiveGeneration> epoch = GENERATIONS.current();
            if (epoch == null || epoch.generatorIdentity() != generator) {
                return Optional.empty();
            }
            EpochPin<ActiveGeneration> pin = GENERATIONS.tryPin(epoch);
            if (pin == null) {
                continue;
            }
            // The pin only keeps cleanup from clearing the policy while it is read; the returned
            // policy reference stays usable after the pin is closed.
            try {
                return Optional.of(pin.value().policy());
            } finally {
                pin.close();
            }
        }
    }

    /** Reports, without pinning, whether the frozen session has published a policy for {@code generator}. */
    public static boolean hasPublishedPolicy(DtcCityWorldV10ChunkGenerator generator) {
        // Unlike boundPilotPolicy nothing is pinned, so the answer can be outdated by the time the
        // caller acts; the epoch must be the same object the frozen session recorded.
        FrozenSession frozen = SESSION.frozenValue();
        Epoch<ActiveGeneration> epoch = GENERATIONS.current();
        return generator != null && !SESSION.poisoned()
                && SESSION.state() == SessionState.V10_ACTIVE_FROZEN
                && frozen != null
                && epoch == frozen.epoch
                && epoch.generatorIdentity() == generator;
    }

    /**
     * On success the returned DecorationAccess owns the epoch pin and the caller must close it; on
     * any exception the pin is closed here.
     */
    public static DecorationAccess openDecorationSource(
            DtcCityWorldV10ChunkGenerator generator,
            Object decorationRoot,
            ChunkAccess primaryChunk
    ) {
        // Fails fast with SESSION_DRIFT or MISSING_POLICY before any argument is examined;
        // pinCurrent repeats the same check.
        requireFrozenSessionForHotpath("FEATURES");
        if (!(decorationRoot instanceof WorldGenRegion region) || primaryChunk == null) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.SOURCE_REGION_MISMATCH,
                    "V10 FEATURES requires the exact engine-owned WorldGenRegion and source chunk");
        }
        // Compares the region's m_143488_ with the chunk's m_7697_ using equals, so distinct but
        // equal position objects pass.
        if (!region.m_143488_().equals(primaryChunk.m_7697_())) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.CENTER_MISMATCH,
                    "V10 FEATURES source and WorldGenRegion center differ");
        }
        // Dimension and seed come from the region's m_6018_ level, so a region from another level
        // fails the dimension or seed check inside pinCurrent.
        EpochPin<ActiveGeneration> pin = pinCurrent(
                generator,
                region.m_6018_().m_46472_(),
                region.m_6018_().m_7328_()
        );
        // Set only after the access object exists; until then the finally block closes the pin, so
        // a throw from binds, markProtectedConsumer or the geometry call cannot leave a pin open
        // and block cleanup.
        boolean transferred = false;
        try {
            ActiveGeneration active = pin.value();
            V10PilotRegionPolicy.Ready policy = active.policy();
            if (!active.binds(policy)) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the V10 policy is not bound to this immutable epoch");
            }
            // May throw GENERATION_STALE; the pin is still closed by the finally block.
            markProtectedConsumer(pin, "FEATURES", primaryChunk.m_7697_());
            // The suppression answer is computed once here and stored, so the access object needs
            // no later policy lookup.
            boolean suppresses = policy.geometry().suppressesFeaturesAt(
                    primaryChunk.m_7697_().f_45578_,
                    primaryChunk.m_7697_().f_45579_
            );
            DecorationAccess access = new DecorationAccess(pin, suppresses);
            transferred = true;
            return access;
        } finally {
            if (!transferred) {
                pin.close();
            }
        }
    }

    public static StructureAccess openStructureSource(
            DtcCityWorldV10ChunkGenerator generator,
            ResourceKey<Level> dimension,
            long structureSeed,
            ChunkAccess sourceChunk
    ) {
        // Same pin-transfer pattern as openDecorationSource, but the dimension and seed come from
        // the caller instead of a region.
        requireFrozenSessionForHotpath("STRUCTURE_STARTS");
        if (dimension == null || sourceChunk == null) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 STRUCTURE_STARTS requires a dimension and source chunk");
        }
        EpochPin<ActiveGeneration> pin = pinCurrent(generator, dimension, structureSeed);
        boolean transferred = false;
        try {
            ActiveGeneration active = pin.value();
            V10PilotRegionPolicy.Ready policy = active.policy();
            if (!active.binds(policy)) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the V10 policy is not bound to this immutable epoch");
            }
            markProtectedConsumer(pin, "STRUCTURE_STARTS", sourceChunk.m_7697_());
            // The geometry is kept rather than a single answer because structure checks later ask
            // about arbitrary bounding boxes.
            StructureAccess access = new StructureAccess(pin, policy.geometry());
            transferred = true;
            return access;
        } finally {
            if (!transferred) {
                pin.close();
            }
        }
    }

    /**
     * Runs under the class lock, from captureInitialWorlds or publishRegisteredLevel, with a level
     * already known to use the V10 generator. It first tries an idempotent return for an identical
     * published epoch, then refuses any replacement once frozen, and otherwise claims, issues,
     * publishes and freezes in one pass; non-ready results retire any candidate epoch built on the
     * way.
     */
    private static CaptureSummary publishGeneration(ServerLevel level) {
        DtcCityWorldV10ChunkGenerator generator =
                (DtcCityWorldV10ChunkGenerator) level.m_7726_().m_8481_();
        V9RuntimeLoadGenerationCoordinator coordinator =
                V9RuntimeLoadGenerationCoordinator.get();
        Epoch<ActiveGeneration> existing = GENERATIONS.current();
        // Republication with the same generator, dimension and seed returns READY without a new
        // claim only if the coordinator still calls the capability CURRENT and the frozen session
        // still matches; any other outcome falls through.
        if (existing != null && existing.binds(
                generator,
                level.m_46472_().m_135782_().toString(),
                level.m_7328_()
        )) {
            ActiveGeneration active = existing.value();
            FrozenSession frozen = SESSION.frozenValue();
            V9RuntimeLoadGenerationCoordinator.ValidationResult current =
                    coordinator.validateCurrent(active.capability, level);
            if (current.status() == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                    && current.capability().orElse(null) == active.capability
                    && frozen != null
                    && frozen.isCurrent(level.m_7654_(), existing)) {
                return remember(CaptureSummary.ready(
                        active.policy(),
                        "identical generation publication is idempotent"
                ));
            }
        }
        // Reaching here while frozen means an identity changed or a different generation was
        // offered, so the session is poisoned and the hot paths shut down.
        if (SESSION.state() == SessionState.V10_ACTIVE_FROZEN) {
            SESSION.poison("a second V10 publication attempted to replace the frozen bootstrap");
            return remember(CaptureSummary.resourceUnknown(
                    Reason.SESSION_FROZEN,
                    "the V10 bootstrap policy is immutable for this server session"
            ));
        }
        // Only an unpoisoned BOOTSTRAP session may issue a new policy.
        if (SESSION.state() != SessionState.BOOTSTRAP || SESSION.poisoned()) {
            return remember(CaptureSummary.resourceUnknown(
                    Reason.SESSION_DRIFT,
                    "the V10 bootstrap session cannot issue a policy"
            ));
        }
        V9RuntimeLoadGenerationCoordinator.ClaimResult claim;
        try {
            // A throwing claim becomes SOURCE_FAILURE; nothing has been created yet, so nothing
            // needs retiring.
            claim = coordinator.claim(level);
        } catch (RuntimeException e) {
            return CaptureSummary.resourceUnknown(
                    Reason.SOURCE_FAILURE,
                    "the loader-owned V10 dimension claim failed"
            );
        }
        // A CLAIMED status without a capability skips this block and reaches the claim-outcome
        // mapping at the end of the method.
        if (claim.status() == V9RuntimeLoadGenerationCoordinator.ClaimStatus.CLAIMED
                && !claim.capability().isEmpty()) {
            V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability =
                    claim.capability().orElseThrow();
            Optional<V9RuntimeLoadGenerationCoordinator.DimensionPublicationLease> lease =
                    coordinator.acquireDimensionPublicationLease(capability, level);
            // An empty lease is reported as GENERATION_DRIFT before any epoch is built.
            if (lease.isEmpty()) {
                return CaptureSummary.resourceUnknown(
                        Reason.GENERATION_DRIFT,
                        "the exact V10 dimension generation changed before publication"
                );
            }
            // candidate and handedOff drive the finally block: a built epoch that is not current
            // and was not frozen gets retired so its cleanup runs.
            Epoch<ActiveGeneration> candidate = null;
            boolean handedOff = false;
            // try-with-resources closes the lease on every exit, including the early returns, and
            // closes it before the catch block runs.
            try (V9RuntimeLoadGenerationCoordinator.DimensionPublicationLease leased = lease.orElseThrow()) {
                if (!leased.binds(capability, level.m_7654_(), level.m_46472_())) {
                    return CaptureSummary.invalid(
                            Reason.FOREIGN_LEASE,
                            "the publication lease does not bind the exact V10 level"
                    );
                }
                // The generator must already carry the level's m_7328_ seed and a zone layout
                // snapshot; the Optional seed is compared by its unboxed value.
                if (generator.boundWorldSeed().isEmpty()
                        || generator.boundWorldSeed().orElseThrow() != level.m_7328_()
                        || generator.boundZoneLayoutSnapshot().isEmpty()) {
                    return CaptureSummary.resourceUnknown(
                            Reason.GENERATOR_BINDING_INCOMPLETE,
                            "the V10 generator seed and macro layout are not bound"
                    );
                }
                DtcCityWorldV10ChunkGenerator.SemanticDescriptor descriptor =
                        generator.semanticDescriptor();
                if (!CityWorldV10Versions.isCurrentGeneratorIdentity(
                        descriptor.generatorVersion(),
                        descriptor.generatorId(),
                        descriptor.presetId(),
                        descriptor.semanticRoot()
                )) {
                    return CaptureSummary.invalid(
                            Reason.WRONG_GENERATOR,
                            "the concrete generator does not carry the V10 identity"
                    );
                }
                // Only a pack lock the capture port marks as production-issued is accepted.
                V9RuntimeLoadGenerationCoordinator.RegistryCapturePort capturePort =
                        capability.registryCapturePort();
                V9DtcPackLockCompiler.DtcPackLock lock = capturePort.packLock();
                if (lock == null || !capturePort.productionIssued()) {
                    return CaptureSummary.resourceUnknown(
                            Reason.PACK_LOCK_UNAVAILABLE,
                            "the V10 generation has no production-issued PackLock"
                    );
                }
                // The ActiveGeneration is created before the policy because the policy records it,
                // and bindPolicy then refuses a policy that names any other holder.
                ActiveGeneration active = new ActiveGeneration(
                        generator,
                        level.m_46472_(),
                        level.m_7328_(),
                        capability,
                        coordinator
                );
                // The one-shot Issuance lets V10PilotRegionPolicy.issue consume these values
                // exactly once; a second consume throws.
                V10PilotRegionPolicy.Ready policy = V10PilotRegionPolicy.issue(
                        new Issuance(new IssuanceValues(
                                level.m_7328_(),
                                level.m_46472_().m_135782_().toString(),
                                descriptor.descriptorRoot(),
                                capability.loadGeneration(),
                                capturePort.reloadAttemptOrdinal(),
                                capability.generationRoot(),
                                lock.packLockRoot(),
                                active
                        ))
                );
                active.bindPolicy(policy);
                // The publication number is drawn before publishing; protected consumers later
                // draw larger numbers from the same counter.
                long order = ORDER.incrementAndGet();
                // The policy root becomes the epoch's semantic root, and active::cleanup runs once
                // the epoch is retired and unpinned, clearing the bound policy, capability and
                // coordinator.
                candidate = Epoch.production(
                        level.m_7654_(),
                        generator,
                        level.m_46472_().m_135782_().toString(),
                        level.m_7328_(),
                        capability.loadGeneration(),
                        capturePort.reloadAttemptOrdinal(),
                        capability.generationRoot(),
                        policy.policyRoot(),
                        order,
                        active,
                        active::cleanup
                );
                // The receipt is built before publication, so a capture failure throws into the
                // catch block while the candidate is unpublished and the finally block can retire
                // it.
                FrozenSession candidateSession = FrozenSession.capture(
                        level,
                        generator,
                        candidate,
                        active,
                        policy,
                        lock
                );
                Publication publication = new Publication(generator, candidate);
                // publish retires the candidate itself on every non-PUBLISHED result; the later
                // retire in finally is harmless because clean runs at most once.
                PublishStatus status = publication.publishFor(generator);
                if (status == PublishStatus.STALE) {
                    return CaptureSummary.invalid(
                            Reason.STALE_GENERATION,
                            "an out-of-order V10 generation cannot replace the current policy"
                    );
                }
                if (status == PublishStatus.CONFLICT) {
                    return CaptureSummary.invalid(
                            Reason.POLICY_CONFLICT,
                            "the V10 generation conflicts with the current publication"
                    );
                }
                if (status == PublishStatus.FROZEN) {
                    return CaptureSummary.resourceUnknown(
                            Reason.SESSION_FROZEN,
                            "the V10 session rejected a generation replacement"
                    );
                }
                // The cell is re-read instead of trusting candidate; after an IDEMPOTENT result
                // the current epoch is the earlier one and the candidate has been retired.
                Epoch<ActiveGeneration> current = GENERATIONS.current();
                if (current == null) {
                    return CaptureSummary.resourceUnknown(
                            Reason.SOURCE_FAILURE,
                            "the V10 publication cell became empty during commit"
                    );
                }
                if (status == PublishStatus.PUBLISHED && current == candidate) {
                    // Freezing must succeed for the publication to stand; otherwise the session is
                    // poisoned and the epoch cleared, so no hot path can use a published but
                    // unfrozen generation.
                    if (SESSION.freeze(
                            candidateSession,
                            candidateSession.receipt.receiptRoot
                    ) != FreezeStatus.FROZEN) {
                        SESSION.poison("V10 policy publication could not freeze its session receipt");
                        GENERATIONS.clear();
                        return CaptureSummary.resourceUnknown(
                                Reason.SESSION_DRIFT,
                                "V10 policy publication could not freeze its session receipt"
                        );
                    }
                    // handedOff stops the finally block from retiring the epoch that is now
                    // current and frozen.
                    handedOff = true;
                } else if (status == PublishStatus.IDEMPOTENT) {
                    // Example: a second identical candidate with the same load generation and
                    // roots gets IDEMPOTENT and is retired, and the existing frozen session must
                    // point at the current epoch.
                    FrozenSession frozen = SESSION.frozenValue();
                    if (frozen == null || frozen.epoch != current) {
                        SESSION.poison(
                                "idempotent V10 publication lacked its exact frozen receipt"
                        );
                        return CaptureSummary.resourceUnknown(
                                Reason.SESSION_DRIFT,
                                "idempotent V10 publication lacked its exact frozen receipt"
                        );
                    }
                }
                // Logged and returned values come from the current epoch's policy; the three
                // counts are the sizes of the pilot target, feature source and effect envelope
                // lists.
                V10PilotRegionPolicy.Ready publishedPolicy =
                        current.value().policy();
                FrozenSession frozen = SESSION.frozenValue();
                LOGGER.info(
                        "V10_PILOT_POLICY_PUBLISHED generator={} dimension={} seed={} "
                                + "loadGeneration={} reloadAttempt={} generatorDescriptorRoot={} "
                                + "policyRoot={} P={} S={} E={} sessionReceipt={} sessionState={} "
                                + "publicationOrder={}",
                        "b7_settlements:city_world_v10_noise_v1",
                        publishedPolicy.dimensionId(),
                        publishedPolicy.worldSeed(),
                        publishedPolicy.loadGeneration(),
                        publishedPolicy.reloadAttemptOrdinal(),
                        publishedPolicy.generatorDescriptorRoot(),
                        publishedPolicy.policyRoot(),
                        publishedPolicy.pilotTargets().size(),
                        publishedPolicy.featureSources().size(),
                        publishedPolicy.effectEnvelope().size(),
                        frozen == null ? "missing" : frozen.receipt.receiptRoot,
                        SESSION.state(),
                        current.publicationOrder()
                );
                return remember(CaptureSummary.ready(
                        publishedPolicy,
                        status == PublishStatus.IDEMPOTENT
                                ? "identical generation publication is idempotent"
                                : "one complete V10 generation was atomically published"
                ));
            } catch (RuntimeException e) {
                // Any runtime failure from validation, issuance, epoch construction or capture
                // lands here after the lease is closed; the finally block then retires an
                // unpublished candidate.
                return CaptureSummary.resourceUnknown(
                        Reason.SOURCE_FAILURE,
                        "V10 policy issuance failed before atomic publication"
                );
            } finally {
                // Retires only a candidate that exists, was not frozen and is not current; the
                // current epoch stays for the session to manage.
                if (candidate != null && !handedOff
                        && GENERATIONS.current() != candidate) {
                    candidate.retire();
                }
            }
        }
        // For an unsuccessful claim, an ALREADY_CLAIMED rejection is still READY when the current
        // epoch binds the same generator, dimension and seed and the coordinator calls its
        // capability CURRENT.
        Epoch<ActiveGeneration> winner = GENERATIONS.current();
        if (claim.rejection().orElse(null)
                == V9RuntimeLoadGenerationCoordinator.ClaimRejection.ALREADY_CLAIMED
                && winner != null
                && winner.binds(generator, level.m_46472_().m_135782_().toString(), level.m_7328_())
                && coordinator.validateCurrent(winner.value().capability, level).status()
                == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT) {
            return remember(CaptureSummary.ready(
                    winner.value().policy(),
                    "concurrent identical publication is idempotent"
            ));
        }
        // Every other outcome maps REJECTED to INVALID and any remaining status, including CLAIMED
        // without a capability, to RESOURCE_UNKNOWN, both carrying the coordinator's detail.
        return claim.status() == V9RuntimeLoadGenerationCoordinator.ClaimStatus.REJECTED
                ? CaptureSummary.invalid(Reason.DIMENSION_CLAIM_REJECTED, claim.detail())
                : CaptureSummary.resourceUnknown(
                        Reason.DIMENSION_CLAIM_UNAVAILABLE,
                        claim.detail()
                );
    }

    /**
     * Pins the current epoch for a hot path after checking, in order, the session, the arguments,
     * presence, frozen-session epoch identity, generator instance, dimension id and seed; each
     * failure throws V10PilotPolicyUnavailableException, and only the epoch mismatch also poisons
     * the session.
     */
    private static EpochPin<ActiveGeneration> pinCurrent(
            DtcCityWorldV10ChunkGenerator generator,
            ResourceKey<Level> dimension,
            long seed
    ) {
        requireFrozenSessionForHotpath("worldgen");
        if (generator == null || dimension == null) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 worldgen requires exact generator and dimension identities");
        }
        String dimensionId = dimension.m_135782_().toString();
        // tryPin returns null when the epoch was replaced or retired between the read and the pin;
        // the loop re-reads and re-checks everything instead of pinning a stale epoch.
        while (true) {
            Epoch<ActiveGeneration> current = GENERATIONS.current();
            FrozenSession frozen = SESSION.frozenValue();
            if (current == null) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                        "V10 worldgen has no active generation");
            }
            if (frozen == null || frozen.epoch != current) {
                SESSION.poison("the V10 hotpath epoch differs from its frozen session receipt");
                throw unavailable(V10PilotPolicyUnavailableException.Reason.SESSION_DRIFT,
                        "the V10 hotpath epoch differs from its frozen session receipt");
            }
            if (current.generatorIdentity() != generator) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the V10 policy belongs to another generator instance");
            }
            if (!current.dimensionId().equals(dimensionId)) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.WRONG_DIMENSION,
                        "the V10 policy belongs to another dimension");
            }
            // Seeds compare as raw longs; for example, an epoch stored with seed 42 rejects a
            // request for 43 with SEED_MISMATCH.
            if (current.worldSeed() != seed) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.SEED_MISMATCH,
                        "the V10 policy belongs to another world seed");
            }
            EpochPin<ActiveGeneration> pin = GENERATIONS.tryPin(current);
            if (pin != null) {
                return pin;
            }
        }
    }

    /**
     * Poison is checked before state, so a poisoned frozen session reports SESSION_DRIFT rather
     * than MISSING_POLICY; stage only feeds the message.
     */
    private static void requireFrozenSessionForHotpath(String stage) {
        if (SESSION.poisoned()) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.SESSION_DRIFT,
                    "V10 " + stage + " is disabled after session identity drift");
        }
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN
                || SESSION.frozenValue() == null) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                    "V10 " + stage + " has no frozen bootstrap policy");
        }
    }

    /**
     * Example: publication drew order 1, so the first consumer draws 2 and passes because 2 is
     * greater than 1; a consumer whose number is not above its epoch's order fails with
     * GENERATION_STALE. Each call uses up a number even when it throws.
     */
    private static void markProtectedConsumer(
            EpochPin<ActiveGeneration> pin,
            String stage,
            ChunkPos chunk
    ) {
        long consumerOrder = ORDER.incrementAndGet();
        if (consumerOrder <= pin.publicationOrder()) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.GENERATION_STALE,
                    "a protected V10 consumer preceded policy publication");
        }
        // markFirstConsumer succeeds once per ActiveGeneration, so only the first protected
        // consumer of a generation is logged.
        if (pin.value().markFirstConsumer()) {
            LOGGER.info(
                    "V10_PROTECTED_CONSUMER_STARTED stage={} chunk={} loadGeneration={} "
                            + "policyRoot={} publicationOrder={} consumerOrder={}",
                    stage,
                    chunk,
                    pin.loadGeneration(),
                    pin.semanticRoot(),
                    pin.publicationOrder(),
                    consumerOrder
            );
        }
    }

    /**
     * Returns null when the request is acceptable, else the failing summary; checks run in the
     * order null server, STOPPED, poisoned, server thread, server identity.
     */
    private static CaptureSummary validateServerRequest(MinecraftServer server) {
        if (server == null) {
            return CaptureSummary.invalid(
                    Reason.MALFORMED_REQUEST,
                    "a concrete MinecraftServer is required"
            );
        }
        if (SESSION.state() == SessionState.STOPPED) {
            return CaptureSummary.resourceUnknown(
                    Reason.NO_ACTIVE_SESSION,
                    "V10 pilot publication has no active loader session"
            );
        }
        if (SESSION.poisoned()) {
            return CaptureSummary.resourceUnknown(
                    Reason.SESSION_DRIFT,
                    "V10 pilot publication is poisoned by session identity drift"
            );
        }
        if (!server.m_18695_()) {
            return CaptureSummary.resourceUnknown(
                    Reason.WRONG_CAPTURE_THREAD,
                    "V10 pilot publication must run on the server thread"
            );
        }
        // The first passing server is recorded as a side effect, binding the session to it until
        // begin or end clears it.
        if (serverIdentity == null) {
            serverIdentity = server;
        } else if (serverIdentity != server) {
            return CaptureSummary.invalid(
                    Reason.WRONG_SERVER,
                    "a different server attempted to reuse the V10 publication session"
            );
        }
        return null;
    }

    /**
     * Sorting by the dimension id string makes the result independent of the server's iteration
     * order, and the copy is unmodifiable.
     */
    private static List<ServerLevel> collectV10Levels(List<ServerLevel> levels) {
        List<ServerLevel> selected = new ArrayList<>();
        for (ServerLevel level : levels) {
            if (level.m_7726_().m_8481_() instanceof DtcCityWorldV10ChunkGenerator) {
                selected.add(level);
            }
        }
        selected.sort((left, right) -> left.m_46472_().m_135782_().toString()
                .compareTo(right.m_46472_().m_135782_().toString()));
        return List.copyOf(selected);
    }

    /**
     * Records the summary as the latest outcome and returns it unchanged, so callers can wrap
     * return expressions directly.
     */
    private static CaptureSummary remember(CaptureSummary summary) {
        latestSummary = summary;
        return summary;
    }

    /**
     * No registered levels gives DEFERRED_WAITING_FOR_LEVELS, registered levels selecting V10 give
     * RESOURCE_UNKNOWN, and otherwise NOT_APPLICABLE; READY and INVALID never come from here.
     */
    static Status classifyLevelAvailabilityForContract(boolean levelsRegistered, boolean v10Selected) {
        if (!levelsRegistered) {
            return Status.DEFERRED_WAITING_FOR_LEVELS;
        }
        return v10Selected ? Status.RESOURCE_UNKNOWN : Status.NOT_APPLICABLE;
    }

    /**
     * Outcome categories for CaptureSummary; only READY carries a policy.
     */
    enum Status {
        READY,
        DEFERRED_WAITING_FOR_LEVELS,
        NOT_APPLICABLE,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * Why a capture was not READY; NONE accompanies READY, DEFERRED_WAITING_FOR_LEVELS and
     * NOT_APPLICABLE summaries.
     */
    enum Reason {
        NONE,
        MALFORMED_REQUEST,
        NO_ACTIVE_SESSION,
        WRONG_CAPTURE_THREAD,
        WRONG_SERVER,
        DIMENSION_LIMIT,
        WRONG_LEVEL_REGISTRATION,
        SOURCE_FAILURE,
        DIMENSION_CLAIM_REJECTED,
        DIMENSION_CLAIM_UNAVAILABLE,
        GENERATION_DRIFT,
        STALE_GENERATION,
        FOREIGN_LEASE,
        GENERATOR_BINDING_INCOMPLETE,
        WRONG_GENERATOR,
        PACK_LOCK_UNAVAILABLE,
        SESSION_FROZEN,
        SESSION_DRIFT,
        POLICY_CONFLICT
    }

    /** Immutable outcome returned to the server bootstrap caller. */
    record CaptureSummary(
            Status status,
            Reason reason,
            String detail,
            Optional<V10PilotRegionPolicy.Ready> policy
    ) {
        /**
         * Each factory fixes the status for one outcome, so status, reason and policy presence
         * always agree; ready is the only factory with a present policy.
         */
        private static CaptureSummary ready(
                V10PilotRegionPolicy.Ready policy,
                String detail
        ) {
            return new CaptureSummary(
                    Status.READY,
                    Reason.NONE,
                    detail,
                    Optional.of(policy)
            );
        }

        private static CaptureSummary deferred(String detail) {
            return new CaptureSummary(
                    Status.DEFERRED_WAITING_FOR_LEVELS,
                    Reason.NONE,
                    detail,
                    Optional.empty()
            );
        }

        private static CaptureSummary notApplicable(String detail) {
            return new CaptureSummary(
                    Status.NOT_APPLICABLE,
                    Reason.NONE,
                    detail,
                    Optional.empty()
            );
        }

        private static CaptureSummary resourceUnknown(Reason reason, String detail) {
            return new CaptureSummary(
                    Status.RESOURCE_UNKNOWN,
                    reason,
                    detail,
                    Optional.empty()
            );
        }

        private static CaptureSummary invalid(Reason reason, String detail) {
            return new CaptureSummary(
                    Status.INVALID,
                    reason,
                    detail,
                    Optional.empty()
            );
        }
    }

    /**
     * One-shot permit allowing one policy to be derived from its issuance values.
     */
    public static final class Issuance {
        /**
         * consumed flips atomically, so even concurrent callers see exactly one success and every
         * later call throws IllegalStateException.
         */
        private final IssuanceValues values;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Issuance(IssuanceValues values) {
            this.values = Objects.requireNonNull(values, "issuance values");
        }

        public IssuanceValues consumeForPolicy() {
            if (!consumed.compareAndSet(false, true)) {
                throw new IllegalStateException("V10 policy issuance permit was already consumed");
            }
            return values;
        }
    }

    /** Immutable policy construction input. It is not a permit. */
    public record IssuanceValues(
            long worldSeed,
            String dimensionId,
            String generatorDescriptorRoot,
            long loadGeneration,
            long reloadAttemptOrdinal,
            String generationRoot,
            String packLockRoot,
            ActiveGeneration activeGeneration
    ) {
        /**
         * Only references are checked here; the positive load generation and reload ordinal are
         * enforced when the Epoch is built from the same values.
         */
        public IssuanceValues {
            Objects.requireNonNull(dimensionId, "dimension id");
            Objects.requireNonNull(generatorDescriptorRoot, "generator descriptor root");
            Objects.requireNonNull(generationRoot, "generation root");
            Objects.requireNonNull(packLockRoot, "pack-lock root");
            Objects.requireNonNull(activeGeneration, "active generation");
        }
    }

    /**
     * One-shot authority for publishing one candidate epoch on behalf of its generator.
     */
    public static final class Publication {
        /**
         * Bound to one generator and candidate; publishFor throws WRONG_GENERATOR for a different
         * generator instance or a second call, so the candidate is offered to the cell at most
         * once through it.
         */
        private final DtcCityWorldV10ChunkGenerator generator;
        private final Epoch<ActiveGeneration> candidate;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Publication(
                DtcCityWorldV10ChunkGenerator generator,
                Epoch<ActiveGeneration> candidate
        ) {
            this.generator = Objects.requireNonNull(generator, "publication generator");
            this.candidate = Objects.requireNonNull(candidate, "publication candidate");
        }

        private PublishStatus publishFor(DtcCityWorldV10ChunkGenerator generator) {
            if (generator != this.generator || !consumed.compareAndSet(false, true)) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "foreign or replayed V10 publication");
            }
            return GENERATIONS.publish(candidate);
        }
    }

    /**
     * Generator-bound holder for one immutable V10 generation. Retiring an
     * epoch clears it only after every borrowed pin has closed.
     */
    public static final class ActiveGeneration {
        /**
         * Generator, dimension and seed are fixed; capability and coordinator are not final
         * because cleanup clears them together with the bound policy once the epoch is retired and
         * unpinned.
         */
        private final DtcCityWorldV10ChunkGenerator generator;
        private final ResourceKey<Level> dimension;
        private final long worldSeed;
        private V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability;
        private V9RuntimeLoadGenerationCoordinator coordinator;
        /**
         * Set once by bindPolicy and reset to null by cleanup; policy() turns that null into
         * GENERATION_STALE.
         */
        private final AtomicReference<V10PilotRegionPolicy.Ready> boundPolicy =
                new AtomicReference<>();
        /**
         * Flips on the first protected consumer and stays set.
         */
        private final AtomicBoolean firstConsumer = new AtomicBoolean();

        private ActiveGeneration(
                DtcCityWorldV10ChunkGenerator generator,
                ResourceKey<Level> dimension,
                long worldSeed,
                V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability,
                V9RuntimeLoadGenerationCoordinator coordinator
        ) {
            this.generator = Objects.requireNonNull(generator, "V10 generator");
            this.dimension = Objects.requireNonNull(dimension, "V10 dimension");
            this.worldSeed = worldSeed;
            this.capability = Objects.requireNonNull(capability, "dimension capability");
            this.coordinator = Objects.requireNonNull(coordinator, "load coordinator");
        }

        private void bindPolicy(V10PilotRegionPolicy.Ready ready) {
            // Accepts only a policy that names this holder as its active generation, and only
            // while nothing is bound; a second bind, even of the same policy, throws.
            if (ready == null || ready.activeGeneration() != this
                    || !boundPolicy.compareAndSet(null, ready)) {
                throw new IllegalStateException(
                        "V10 active generation accepts exactly one issued policy"
                );
            }
        }

        /**
         * Throws instead of returning null after cleanup, so a reader without a pin sees
         * GENERATION_STALE.
         */
        private V10PilotRegionPolicy.Ready policy() {
            V10PilotRegionPolicy.Ready ready = boundPolicy.get();
            if (ready == null) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.GENERATION_STALE,
                        "the V10 generation payload was already cleaned");
            }
            return ready;
        }

        /**
         * Requires the identical bound object, not an equal one, and that it points back to this
         * holder.
         */
        private boolean binds(V10PilotRegionPolicy.Ready ready) {
            return ready != null && ready == boundPolicy.get()
                    && ready.activeGeneration() == this;
        }

        private boolean markFirstConsumer() {
            return firstConsumer.compareAndSet(false, true);
        }

        /**
         * Invoked through the epoch's cleanup Runnable; afterwards policy() throws and binds
         * returns false for every policy.
         */
        private void cleanup() {
            boundPolicy.set(null);
            capability = null;
            coordinator = null;
        }
    }

    /** Canonical receipt proving exactly what one server session froze. */
    static final class SessionReceipt {
        /**
         * Receipt fields mirror the frozen policy plus hashed coordinate lists and the selected
         * pack ids; receiptRoot is a SHA-256 over a canonical text that starts with DOMAIN and
         * FORMAT_VERSION.
         */
        private static final int FORMAT_VERSION = 1;
        private static final String DOMAIN = "DTC-V10-SESSION-IMMUTABLE-WORLDGEN";

        private final long worldSeed;
        private final String dimensionId;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String packLockRoot;
        private final String generatorDescriptorRoot;
        private final String policyRoot;
        private final String pilotTargetsRoot;
        private final String featureSourcesRoot;
        private final String effectEnvelopeRoot;
        private final List<String> selectedPackIds;
        private final String receiptRoot;

        private SessionReceipt(
                long worldSeed,
                String dimensionId,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String packLockRoot,
                String generatorDescriptorRoot,
                String policyRoot,
                String pilotTargetsRoot,
                String featureSourcesRoot,
                String effectEnvelopeRoot,
                List<String> selectedPackIds,
                String receiptRoot
        ) {
            // Every root must be 64 lowercase hex characters; the pack id list is copied, so later
            // changes to the caller's list cannot affect binds.
            this.worldSeed = worldSeed;
            this.dimensionId = Objects.requireNonNull(dimensionId, "dimension id");
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.generationRoot = requireHash(generationRoot, "generation root");
            this.packLockRoot = requireHash(packLockRoot, "pack-lock root");
            this.generatorDescriptorRoot =
                    requireHash(generatorDescriptorRoot, "generator descriptor root");
            this.policyRoot = requireHash(policyRoot, "policy root");
            this.pilotTargetsRoot = requireHash(pilotTargetsRoot, "pilot root");
            this.featureSourcesRoot = requireHash(featureSourcesRoot, "feature root");
            this.effectEnvelopeRoot = requireHash(effectEnvelopeRoot, "envelope root");
            this.selectedPackIds = List.copyOf(selectedPackIds);
            this.receiptRoot = requireHash(receiptRoot, "session receipt root");
        }

        private static SessionReceipt issue(
                V10PilotRegionPolicy.Ready policy,
                List<String> selectedPackIds
        ) {
            Objects.requireNonNull(policy, "V10 bootstrap policy");
            // Each coordinate list is reduced to its own hash under a distinct domain letter, so
            // equal lists in different roles still hash differently.
            List<String> selected = List.copyOf(selectedPackIds);
            String pilotRoot = coordinateRoot("P", policy.pilotTargets());
            String featureRoot = coordinateRoot("S", policy.featureSources());
            String envelopeRoot = coordinateRoot("E", policy.effectEnvelope());
            // Strings are written as length, colon, text and newline, and numbers end with a
            // newline, so different field sequences cannot produce the same text; for example,
            // appending abc writes 3:abc followed by a newline.
            StringBuilder canonical =
                    new StringBuilder(1024);
            append(canonical, DOMAIN);
            canonical.append(FORMAT_VERSION).append('\n');
            canonical.append(policy.worldSeed()).append('\n');
            append(canonical, policy.dimensionId());
            canonical.append(policy.loadGeneration()).append('\n');
            canonical.append(policy.reloadAttemptOrdinal()).append('\n');
            append(canonical, policy.generationRoot());
            append(canonical, policy.packLockRoot());
            append(canonical, policy.generatorDescriptorRoot());
            append(canonical, policy.policyRoot());
            append(canonical, pilotRoot);
            append(canonical, featureRoot);
            append(canonical, envelopeRoot);
            // The pack count precedes the ids so the list boundary is unambiguous; ids are hashed
            // in list order, so reordering changes the root.
            canonical.append(selected.size()).append('\n');
            for (String packId : selected) {
                append(canonical, packId);
            }
            String receiptRoot =
                    Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return new SessionReceipt(
                    policy.worldSeed(),
                    policy.dimensionId(),
                    policy.loadGeneration(),
                    policy.reloadAttemptOrdinal(),
                    policy.generationRoot(),
                    policy.packLockRoot(),
                    policy.generatorDescriptorRoot(),
                    policy.policyRoot(),
                    pilotRoot,
                    featureRoot,
                    envelopeRoot,
                    selected,
                    receiptRoot
            );
        }

        /**
         * Recomputes the three coordinate roots from the policy on each call, so a policy whose
         * lists changed since issuance fails; pack ids must match in the same order.
         */
        private boolean binds(
                V10PilotRegionPolicy.Ready policy,
                List<String> selectedPacks
        ) {
            return policy != null
                    && worldSeed == policy.worldSeed()
                    && dimensionId.equals(policy.dimensionId())
                    && loadGeneration == policy.loadGeneration()
                    && reloadAttemptOrdinal == policy.reloadAttemptOrdinal()
                    && generationRoot.equals(policy.generationRoot())
                    && packLockRoot.equals(policy.packLockRoot())
                    && generatorDescriptorRoot.equals(policy.generatorDescriptorRoot())
                    && policyRoot.equals(policy.policyRoot())
                    && pilotTargetsRoot.equals(coordinateRoot("P", policy.pilotTargets()))
                    && featureSourcesRoot.equals(coordinateRoot("S", policy.featureSources()))
                    && effectEnvelopeRoot.equals(coordinateRoot("E", policy.effectEnvelope()))
                    && selectedPackIds.equals(selectedPacks);
        }

        private static String coordinateRoot(
                String domain,
                List<V10PilotRegionPolicy.ChunkCoordinate> coordinates
        ) {
            // The capacity is only a starting size. Example: the single coordinate (3, -2) under
            // domain P produces 17:DTC-V10-SESSION-P, then 1, then 3,-2, each ended by a newline.
            StringBuilder canonical =
                    new StringBuilder(32 + coordinates.size() * 24);
            append(canonical, "DTC-V10-SESSION-" + domain);
            canonical.append(coordinates.size()).append('\n');
            for (V10PilotRegionPolicy.ChunkCoordinate coordinate : coordinates) {
                canonical.append(coordinate.x()).append(',')
                        .append(coordinate.z()).append('\n');
            }
            return Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
        }

        private static void append(StringBuilder builder, String value) {
            // Null is rejected rather than written, since the canonical text has no encoding for
            // an absent value.
            Objects.requireNonNull(value, "canonical text");
            builder.append(value.length()).append(':')
                    .append(value).append('\n');
        }

        /**
         * Same rule as Epoch.requireHash: uppercase hex or any length other than 64 throws
         * IllegalArgumentException.
         */
        private static String requireHash(String value, String name) {
            Objects.requireNonNull(value, name);
            if (!value.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(name + " must be lowercase sha256");
            }
            return value;
        }
    }

    /** Immutable bootstrap publication plus the exact loader and policy roots it froze. */
    private static final class FrozenSession {
        /**
         * Fields hold the exact objects seen at freeze time; isCurrent compares nearly all of them
         * by reference, so replacing resources, registry access, resource manager or pack
         * repository counts as drift even with equal contents.
         */
        private final MinecraftServer server;
        private final ServerLevel level;
        private final DtcCityWorldV10ChunkGenerator generator;
        private final MinecraftServer.ReloadableResources reloadableResources;
        private final Object reloadableResourcesIdentity;
        private final Object registryAccessIdentity;
        private final Object resourceManagerIdentity;
        private final PackRepository packRepository;
        private final List<String> selectedPackIds;
        private final Epoch<ActiveGeneration> epoch;
        private final ActiveGeneration active;
        private final V10PilotRegionPolicy.Ready policy;
        private final SessionReceipt receipt;

        private FrozenSession(
                MinecraftServer server,
                ServerLevel level,
                DtcCityWorldV10ChunkGenerator generator,
                MinecraftServer.ReloadableResources reloadableResources,
                PackRepository packRepository,
                List<String> selectedPackIds,
                Epoch<ActiveGeneration> epoch,
                ActiveGeneration active,
                V10PilotRegionPolicy.Ready policy,
                SessionReceipt receipt
        ) {
            this.server = server;
            this.level = level;
            this.generator = generator;
            this.reloadableResources = reloadableResources;
            // The same resources object is kept twice, typed and as an identity marker; registry
            // access and resource manager are captured now so a replacement inside the resources
            // object is detected later.
            this.reloadableResourcesIdentity = reloadableResources;
            this.registryAccessIdentity = reloadableResources.f_206585_();
            this.resourceManagerIdentity = reloadableResources.f_206584_();
            this.packRepository = packRepository;
            this.selectedPackIds = List.copyOf(selectedPackIds);
            this.epoch = epoch;
            this.active = active;
            this.policy = policy;
            this.receipt = receipt;
        }

        private static FrozenSession capture(
                ServerLevel level,
                DtcCityWorldV10ChunkGenerator generator,
                Epoch<ActiveGeneration> epoch,
                ActiveGeneration active,
                V10PilotRegionPolicy.Ready policy,
                V9DtcPackLockCompiler.DtcPackLock lock
        ) {
            MinecraftServer server = level.m_7654_();
            // Every identity is checked again right before the receipt is issued; a mismatch
            // throws, which publishGeneration turns into SOURCE_FAILURE with a retired candidate.
            MinecraftServer.ReloadableResources resources = server.getServerResources();
            PackRepository packRepository = server.m_129891_();
            if (resources == null || resources.f_206585_() == null
                    || resources.f_206584_() == null || packRepository == null
                    || level.m_7726_().m_8481_() != generator
                    || active.policy() != policy
                    || !policy.packLockRoot().equals(lock.packLockRoot())) {
                throw new IllegalStateException(
                        "V10 bootstrap identities changed before session freeze"
                );
            }
            // The selected pack ids are copied once and used both for the receipt hash and for the
            // later equality check.
            List<String> packIds = List.copyOf(packRepository.m_10523_());
            SessionReceipt receipt = SessionReceipt.issue(policy, packIds);
            return new FrozenSession(
                    server,
                    level,
                    generator,
                    resources,
                    packRepository,
                    packIds,
                    epoch,
                    active,
                    policy,
                    receipt
            );
        }

        private boolean isCurrent(
                MinecraftServer candidateServer,
                Epoch<ActiveGeneration> candidateEpoch
        ) {
            // Reference checks come before the coordinator call; any RuntimeException counts as
            // not current, and every caller treats false as drift.
            try {
                if (candidateServer == null || candidateServer != server
                        || candidateEpoch == null || candidateEpoch != epoch
                        || candidateEpoch.value() != active
                        || candidateServer.getServerResources()
                        != reloadableResourcesIdentity
                        || candidateServer.getServerResources() != reloadableResources
                        || reloadableResources.f_206585_() != registryAccessIdentity
                        || reloadableResources.f_206584_() != resourceManagerIdentity
                        || candidateServer.m_129891_() != packRepository
                        || !List.copyOf(packRepository.m_10523_())
                        .equals(selectedPackIds)
                        || candidateServer.m_129880_(level.m_46472_()) != level
                        || level.m_7726_().m_8481_() != generator
                        || !active.binds(policy)
                        || !receipt.binds(policy, selectedPackIds)) {
                    return false;
                }
                // Last, the coordinator must still report CURRENT with the same capability
                // instance.
                V9RuntimeLoadGenerationCoordinator.ValidationResult current =
                        active.coordinator.validateCurrent(active.capability, level);
                return current.status()
                        == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                        && current.capability().orElse(null) == active.capability;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    /**
     * STOPPED between sessions, BOOTSTRAP until the first successful freeze, V10_ACTIVE_FROZEN
     * afterwards; poison is tracked separately and can accompany any state.
     */
    enum SessionState {
        BOOTSTRAP,
        V10_ACTIVE_FROZEN,
        STOPPED
    }

    /**
     * Results of SessionFreezeCell.freeze.
     */
    enum FreezeStatus {
        FROZEN,
        IDEMPOTENT,
        CONFLICT
    }

    /**
     * Results of SessionFreezeCell.guard: ALLOW outside a frozen session, REJECT_RESTART_REQUIRED
     * for a matching frozen value, DRIFT otherwise.
     */
    enum ReloadGuardStatus {
        ALLOW,
        REJECT_RESTART_REQUIRED,
        DRIFT
    }

    /**
     * State and value live in one immutable SessionFrame swapped by compare-and-set, so a reader
     * never sees a state paired with another frame's value; poison is a separate first-writer-wins
     * detail.
     */
    static final class SessionFreezeCell<T> {
        private final AtomicReference<SessionFrame<T>> frame =
                new AtomicReference<>(SessionFrame.stopped());
        private final AtomicReference<String> poison = new AtomicReference<>();

        /**
         * Moves STOPPED to BOOTSTRAP and clears poison; from any other state it returns false and
         * changes nothing.
         */
        boolean begin() {
            while (true) {
                SessionFrame<T> current = frame.get();
                if (current.state != SessionState.STOPPED) {
                    return false;
                }
                if (frame.compareAndSet(current, SessionFrame.bootstrap())) {
                    poison.set(null);
                    return true;
                }
            }
        }

        /**
         * Freezing is allowed only from an unpoisoned BOOTSTRAP. If already frozen, the same value
         * instance with an equal receipt root gives IDEMPOTENT and anything else CONFLICT; a lost
         * compare-and-set race loops and re-evaluates.
         */
        FreezeStatus freeze(T value, String receiptRoot) {
            Objects.requireNonNull(value, "frozen V10 value");
            // Uses Epoch's format rule, so a non-hash receipt root throws before any state is
            // read.
            Epoch.requireHash(receiptRoot, "session receipt root");
            while (true) {
                SessionFrame<T> current = frame.get();
                if (current.state == SessionState.V10_ACTIVE_FROZEN) {
                    return current.value == value
                            && current.receiptRoot.equals(receiptRoot)
                            ? FreezeStatus.IDEMPOTENT
                            : FreezeStatus.CONFLICT;
                }
                if (current.state != SessionState.BOOTSTRAP
                        || poison.get() != null) {
                    return FreezeStatus.CONFLICT;
                }
                SessionFrame<T> frozen =
                        SessionFrame.frozen(value, receiptRoot);
                if (frame.compareAndSet(current, frozen)) {
                    return FreezeStatus.FROZEN;
                }
            }
        }

        /**
         * Poison wins over every state, so even a STOPPED or BOOTSTRAP cell reports DRIFT once
         * poisoned; a mismatched frozen value poisons the cell as a side effect.
         */
        ReloadGuardStatus guard(T value, String receiptRoot) {
            SessionFrame<T> current = frame.get();
            if (poison.get() != null) {
                return ReloadGuardStatus.DRIFT;
            }
            if (current.state != SessionState.V10_ACTIVE_FROZEN) {
                return ReloadGuardStatus.ALLOW;
            }
            if (current.value == value
                    && current.receiptRoot.equals(receiptRoot)) {
                return ReloadGuardStatus.REJECT_RESTART_REQUIRED;
            }
            poison("frozen session identity mismatch");
            return ReloadGuardStatus.DRIFT;
        }

        /**
         * Only the first detail is kept; later poison calls leave it unchanged.
         */
        void poison(String detail) {
            poison.compareAndSet(null, Objects.requireNonNull(detail, "poison detail"));
        }

        boolean poisoned() {
            return poison.get() != null;
        }

        SessionState state() {
            return frame.get().state;
        }

        /**
         * Null in STOPPED and BOOTSTRAP; because state() and this method read the frame
         * separately, callers null-check the value even after seeing a frozen state.
         */
        T frozenValue() {
            return frame.get().value;
        }

        String receiptRoot() {
            return frame.get().receiptRoot;
        }

        /**
         * Unconditional reset that drops any frozen value and clears poison; the epoch itself is
         * retired separately through GENERATIONS.clear.
         */
        void stop() {
            frame.set(SessionFrame.stopped());
            poison.set(null);
        }
    }

    /**
     * Immutable triple replaced as a whole; STOPPED and BOOTSTRAP frames carry a null value and
     * receipt root.
     */
    private static final class SessionFrame<T> {
        private final SessionState state;
        private final T value;
        private final String receiptRoot;

        private SessionFrame(SessionState state, T value, String receiptRoot) {
            this.state = state;
            this.value = value;
            this.receiptRoot = receiptRoot;
        }

        private static <T> SessionFrame<T> stopped() {
            return new SessionFrame<>(SessionState.STOPPED, null, null);
        }

        private static <T> SessionFrame<T> bootstrap() {
            return new SessionFrame<>(SessionState.BOOTSTRAP, null, null);
        }

        private static <T> SessionFrame<T> frozen(T value, String receiptRoot) {
            return new SessionFrame<>(
                    SessionState.V10_ACTIVE_FROZEN,
                    value,
                    receiptRoot
            );
        }
    }

    /** Closeable decoration capability holding one epoch pin. */
    public static final class DecorationAccess implements AutoCloseable {
        /**
         * The pin is closed at most once however often close is called; the feature decision was
         * fixed when the access was opened.
         */
        private final EpochPin<ActiveGeneration> pin;
        private final boolean suppressesFeatures;
        private final AtomicBoolean closed = new AtomicBoolean();

        private DecorationAccess(
                EpochPin<ActiveGeneration> pin,
                boolean suppressesFeatures
        ) {
            this.pin = pin;
            this.suppressesFeatures = suppressesFeatures;
        }

        public boolean suppressesFeatures() {
            return suppressesFeatures;
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                pin.close();
            }
        }
    }

    /** Closeable structure-start capability holding one epoch pin. */
    public static final class StructureAccess implements AutoCloseable {
        /**
         * Holds the pin for its whole lifetime, so the epoch behind the geometry cannot be cleaned
         * while structure checks run.
         */
        private final EpochPin<ActiveGeneration> pin;
        private final V10PilotRegionPolicy.Geometry geometry;
        private final AtomicBoolean closed = new AtomicBoolean();

        private StructureAccess(
                EpochPin<ActiveGeneration> pin,
                V10PilotRegionPolicy.Geometry geometry
        ) {
            this.pin = pin;
            this.geometry = geometry;
        }

        public boolean intersectsEffectEnvelope(BoundingBox boundingBox) {
            // The six values returned by m_162395_ through m_162401_ are passed to the geometry in
            // the order shown; a null box throws before any lookup.
            Objects.requireNonNull(boundingBox, "structure bounding box");
            return geometry.intersectsEffectEnvelopeBlocks(
                    boundingBox.m_162395_(),
                    boundingBox.m_162396_(),
                    boundingBox.m_162398_(),
                    boundingBox.m_162399_(),
                    boundingBox.m_162400_(),
                    boundingBox.m_162401_()
            );
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                pin.close();
            }
        }
    }

    /**
     * Outcomes of EpochCell.publish; only PUBLISHED installs the candidate.
     */
    enum PublishStatus {
        PUBLISHED, IDEMPOTENT, STALE, FROZEN, CONFLICT
    }

    /**
     * Single-slot holder; publish installs only into an empty slot, so an epoch is replaced only
     * after clear empties it.
     */
    static final class EpochCell<T> {
        private final AtomicReference<Epoch<T>> current = new AtomicReference<>();

        PublishStatus publish(Epoch<T> candidate) {
            Objects.requireNonNull(candidate, "epoch candidate");
            // For a filled slot: a different owner gives CONFLICT, a lower load generation STALE,
            // an equal one IDEMPOTENT or CONFLICT by equivalence, a higher one FROZEN. Example:
            // with active generation 3, candidate 2 gives STALE and candidate 4 gives FROZEN.
            // Every unpublished candidate is retired here.
            while (true) {
                Epoch<T> active = current.get();
                if (active == null) {
                    if (current.compareAndSet(null, candidate)) {
                        return PublishStatus.PUBLISHED;
                    }
                    // Another thread filled the empty slot first; the loop compares against that
                    // epoch instead.
                    continue;
                }
                if (!active.sameOwner(candidate)) {
                    candidate.retire();
                    return PublishStatus.CONFLICT;
                }
                if (candidate.loadGeneration() < active.loadGeneration()) {
                    candidate.retire();
                    return PublishStatus.STALE;
                }
                if (candidate.loadGeneration() == active.loadGeneration()) {
                    PublishStatus status = active.equivalent(candidate)
                            ? PublishStatus.IDEMPOTENT
                            : PublishStatus.CONFLICT;
                    candidate.retire();
                    return status;
                }
                candidate.retire();
                return PublishStatus.FROZEN;
            }
        }

        /**
         * Throwing variant that reports IllegalStateException on an empty or mismatched slot; it
         * retries only while tryPin loses a race.
         */
        EpochPin<T> pin(Object generatorIdentity, String dimensionId, long worldSeed) {
            while (true) {
                Epoch<T> active = current.get();
                if (active == null) {
                    throw new IllegalStateException("no active epoch");
                }
                if (!active.binds(generatorIdentity, dimensionId, worldSeed)) {
                    throw new IllegalStateException("epoch identity mismatch");
                }
                EpochPin<T> pin = tryPin(active);
                if (pin != null) {
                    return pin;
                }
            }
        }

        /**
         * Reads the slot, pins, then reads again: if the slot changed in between, the pin is
         * released, which may run cleanup for a retired epoch, and null tells the caller to retry.
         */
        EpochPin<T> tryPin(Epoch<T> expected) {
            if (expected == null || current.get() != expected) {
                return null;
            }
            if (!expected.tryPin()) {
                return null;
            }
            if (current.get() != expected) {
                expected.release();
                return null;
            }
            return new EpochPin<>(expected);
        }

        Epoch<T> current() {
            return current.get();
        }

        boolean hasCurrent() {
            return current.get() != null;
        }

        /**
         * getAndSet empties the slot atomically before retiring, so new tryPin calls fail while
         * existing pins still delay cleanup.
         */
        void clear() {
            Epoch<T> previous = current.getAndSet(null);
            if (previous != null) {
                previous.retire();
            }
        }
    }

    /**
     * Immutable identity of one generation plus a pin count; retire marks it, and cleanup runs
     * exactly once, when it is retired and no pins remain.
     */
    static final class Epoch<T> {
        private final Object sessionIdentity;
        private final Object generatorIdentity;
        private final String dimensionId;
        private final long worldSeed;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String semanticRoot;
        private final long publicationOrder;
        private final T value;
        private final Runnable cleanup;
        private final AtomicInteger pins = new AtomicInteger();
        private final AtomicBoolean retired = new AtomicBoolean();
        private final AtomicBoolean cleaned = new AtomicBoolean();

        private Epoch(
                Object sessionIdentity,
                Object generatorIdentity,
                String dimensionId,
                long worldSeed,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String semanticRoot,
                long publicationOrder,
                T value,
                Runnable cleanup
        ) {
            this.sessionIdentity =
                    Objects.requireNonNull(sessionIdentity, "epoch session identity");
            this.generatorIdentity =
                    Objects.requireNonNull(generatorIdentity, "epoch generator identity");
            this.dimensionId = Objects.requireNonNull(dimensionId, "epoch dimension");
            // Zero or negative generation or reload ordinal is rejected, so every epoch has both
            // at least 1.
            if (loadGeneration <= 0L || reloadAttemptOrdinal <= 0L) {
                throw new IllegalArgumentException(
                        "epoch generation and reload attempt must be positive"
                );
            }
            this.worldSeed = worldSeed;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.generationRoot = requireHash(generationRoot, "generation root");
            this.semanticRoot = requireHash(semanticRoot, "semantic root");
            this.publicationOrder = publicationOrder;
            this.value = Objects.requireNonNull(value, "epoch value");
            this.cleanup = Objects.requireNonNull(cleanup, "epoch cleanup");
        }

        private static <T> Epoch<T> production(
                Object sessionIdentity,
                Object generatorIdentity,
                String dimensionId,
                long worldSeed,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String semanticRoot,
                long publicationOrder,
                T value,
                Runnable cleanup
        ) {
            return new Epoch<>(sessionIdentity, generatorIdentity, dimensionId, worldSeed,
                    loadGeneration, reloadAttemptOrdinal, generationRoot, semanticRoot,
                    publicationOrder, value, cleanup);
        }

        /**
         * Builds an epoch whose publication order equals its load generation and whose cleanup
         * does nothing.
         */
        static <T> Epoch<T> forContract(
                Object sessionIdentity,
                Object generatorIdentity,
                String dimensionId,
                long worldSeed,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String semanticRoot,
                T value
        ) {
            return production(sessionIdentity, generatorIdentity, dimensionId, worldSeed,
                    loadGeneration, reloadAttemptOrdinal, generationRoot, semanticRoot,
                    loadGeneration, value, () -> {});
        }

        /**
         * Same owner means identical session and generator instances plus equal dimension id and
         * seed.
         */
        private boolean sameOwner(Epoch<?> other) {
            return sessionIdentity == other.sessionIdentity
                    && generatorIdentity == other.generatorIdentity
                    && dimensionId.equals(other.dimensionId)
                    && worldSeed == other.worldSeed;
        }

        /**
         * Adds equal load generation, reload ordinal and both roots to sameOwner; publish uses it
         * to choose IDEMPOTENT over CONFLICT.
         */
        private boolean equivalent(Epoch<?> other) {
            return sameOwner(other)
                    && loadGeneration == other.loadGeneration
                    && reloadAttemptOrdinal == other.reloadAttemptOrdinal
                    && generationRoot.equals(other.generationRoot)
                    && semanticRoot.equals(other.semanticRoot);
        }

        /**
         * The generator is compared by reference, so an equal but distinct generator object does
         * not bind.
         */
        private boolean binds(Object generator, String dimension, long seed) {
            return generatorIdentity == generator
                    && dimensionId.equals(dimension)
                    && worldSeed == seed;
        }

        /**
         * The second retired check after incrementing covers a retire that ran between the first
         * check and the increment: the pin is withdrawn, and release runs cleanup if it was the
         * last one.
         */
        private boolean tryPin() {
            if (retired.get()) {
                return false;
            }
            pins.incrementAndGet();
            if (retired.get()) {
                release();
                return false;
            }
            return true;
        }

        /**
         * A count below zero means more releases than pins and throws; reaching zero on a retired
         * epoch triggers cleanup.
         */
        private void release() {
            int remaining = pins.decrementAndGet();
            if (remaining < 0) {
                throw new IllegalStateException("V10 epoch pin underflow");
            }
            if (remaining == 0 && retired.get()) {
                clean();
            }
        }

        /**
         * If pins remain, cleanup waits for the last release; both paths go through clean, which
         * runs the Runnable once.
         */
        private void retire() {
            retired.set(true);
            if (pins.get() == 0) {
                clean();
            }
        }

        private void clean() {
            if (cleaned.compareAndSet(false, true)) {
                cleanup.run();
            }
        }

        private static String requireHash(String value, String name) {
            Objects.requireNonNull(value, name);
            if (!value.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(name + " must be lowercase sha256");
            }
            return value;
        }

        Object generatorIdentity() { return generatorIdentity; }
        String dimensionId() { return dimensionId; }
        long worldSeed() { return worldSeed; }
        long loadGeneration() { return loadGeneration; }
        long reloadAttemptOrdinal() { return reloadAttemptOrdinal; }
        String semanticRoot() { return semanticRoot; }
        long publicationOrder() { return publicationOrder; }
        T value() { return value; }
        boolean cleanedForContract() { return cleaned.get(); }
    }

    /**
     * Only the first close decrements the epoch's pin count, so closing twice cannot underflow it.
     */
    static final class EpochPin<T> implements AutoCloseable {
        private final Epoch<T> epoch;
        private final AtomicBoolean closed = new AtomicBoolean();

        private EpochPin(Epoch<T> epoch) {
            this.epoch = Objects.requireNonNull(epoch, "pinned epoch");
        }

        T value() { return epoch.value(); }
        long loadGeneration() { return epoch.loadGeneration(); }
        String semanticRoot() { return epoch.semanticRoot(); }
        long publicationOrder() { return epoch.publicationOrder(); }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                epoch.release();
            }
        }
    }

    /**
     * Builds the hot-path exception without throwing it, so each failure site reads as a single
     * throw unavailable(...) statement.
     */
    private static V10PilotPolicyUnavailableException unavailable(
            V10PilotPolicyUnavailableException.Reason reason,
            String detail
    ) {
        return new V10PilotPolicyUnavailableException(reason, detail);
    }
}
