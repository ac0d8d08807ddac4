/*
 * Checks that a prepared supplemental plan still matches the live Overworld before
 * supplemental-only road chunks are written during generation. One of two private constructors
 * runs, chosen by the factory used. The certified constructor records a road decision for each V5
 * chunk with no native tile actions. The typed constructor cross-checks a typed decision source
 * and execution directory, by object identity, against the full V5 chunk union. Generation calls
 * requireLive once per chunk: it re-runs the world, scope and decision checks, and it fails once
 * close has run. Neither mode ever reports runtime eligibility or materialization authority.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.MaterializedCityIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetSelection;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Overworld binding between a prepared supplemental plan and the
 * supplemental-only road chunks of a terraced compilation.
 *
 * <p>The binding is backed either by a certified materialization binding or by
 * a typed runtime target binding.  It never reports itself as runtime-eligible
 * and never authorizes materialization.
 */
public final class DtcTerracedSupplementalStructureBinding implements AutoCloseable {

    /**
     * Held as the exact object; requireLive and the typed checks compare plans by reference, not
     * by equality.
     */
    private final DtcTerracedPreparedSupplementalPlan plan;
    private final MinecraftServer server;
    private final ServerLevel level;
    /**
     * Compared only by identity in requireCurrentLifetime, so any new reload epoch object revokes
     * the binding.
     */
    private final Object reloadEpoch;
    private final NaturalCityMaterializationSessions.Binding binding;
    private final WorldCatalogPinResolver.BoundCatalog catalog;
    private final TerracedWorldPinIdentity worldPin;
    /**
     * Road decisions keyed by key(x, z), kept for the later equality check; empty in typed mode.
     */
    private final Map<Long, NaturalCityChunkDecision> targets;
    /**
     * Null in certified mode and non-null in typed mode; requireLive branches on this.
     */
    private final DtcTerracedRuntimeTargetBinding typedBinding;
    private final Map<Long, DtcTerracedTargetDecisionSource.SupplementalDecision> typedTargets;
    private final Map<Long, DtcTerracedSupplementalChunkExecutor.PreparedChunk> typedPreparedTargets;
    /**
     * An atomic flag, so a close on one thread is seen by checks on another.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Certified mode: every server-derived field is filled here, because requireCurrentLifetime
     * dereferences each of them.
     */
    private DtcTerracedSupplementalStructureBinding(
            final DtcTerracedPreparedSupplementalPlan plan,
            final MinecraftServer server,
            final NaturalCityMaterializationSessions.Binding binding) {
        this.plan = Objects.requireNonNull(plan, "exact prepared supplemental plan");
        this.server = Objects.requireNonNull(server, "exact Minecraft server");
        this.binding = Objects.requireNonNull(binding, "current certified materialization binding");
        this.typedBinding = null;
        this.typedTargets = Map.of();
        this.typedPreparedTargets = Map.of();
        // Per its message, this check rejects preparation off the server thread before any world
        // state is read.
        require(server.m_18695_(),
                "Supplemental structure binding must be prepared on the server thread");
        // The compiler pin's root must match both the V5 plan identity root and the
        // functional-block geometry root, so all three describe one world.
        this.worldPin = Objects.requireNonNull(
                plan.compilation().worldPinIdentity(), "original compiler world pin");
        require(worldPin.canonicalRootSha256()
                        .equals(plan.compilation().plan().identity().worldIdentityRootSha256()) &&
                        worldPin.canonicalRootSha256().equals(
                                plan.functionalBlocks().geometry().worldPinIdentityRootSha256()),
                "Supplemental structure binding has a different compiler/geometry world pin");
        this.level = Objects.requireNonNull(server.m_129783_(), "live Overworld");
        this.reloadEpoch = Objects.requireNonNull(server.m_177941_(), "live reload epoch");
        this.catalog = DtcCities.requireBoundWorldCatalog(server);
        // Runs only after server, level, reloadEpoch, catalog, binding and worldPin are assigned,
        // because it reads all of them.
        requireCurrentLifetime();
        final TerracedCityExecutionPlanV5 v5Plan = plan.compilation().plan();
        // The 8192 bound is enforced before the loop, so the map never grows past it.
        require(v5Plan.chunks().size() <= 8192,
                "Supplemental structure target inventory exceeds the V5 directory bound");
        final Map<Long, NaturalCityChunkDecision> map = new HashMap<>();
        for (final TerracedCityExecutionPlanV5.ChunkExecution execution : v5Plan.chunks()) {
            // Chunks with native tile actions belong to the native path and are skipped; only
            // chunks without them become targets here.
            if (!execution.nativeTileActions().isEmpty()) {
                continue;
            }
            final int x = execution.position().x();
            final int z = execution.position().z();
            final DtcTerracedPreparedSupplementalPlan.Slice slice = plan.requireChunk(x, z);
            // The slice must be non-empty and match the V5 chunk exactly; for example, 12 declared
            // recipe cells need a slice with 12 ordered targets and the same canonical root.
            require(execution.declaredRecipeCells() > 0L &&
                            slice.v5ChunkRootSha256().equals(execution.canonicalRootSha256()) &&
                            slice.orderedTargets().size() == execution.declaredRecipeCells(),
                    "Supplemental-only target lacks its exact nonempty V5/source slice");
            // The decision is taken from the certified binding now and vetted as a road;
            // requireLive later compares against this stored value.
            final NaturalCityChunkDecision decision =
                    requireRoadDecision(v5Plan.identity().cityId(), binding.decisionFor(x, z));
            // putIfAbsent returns the earlier value, so a non-null result means two V5 entries had
            // the same coordinates.
            require(map.putIfAbsent(key(x, z), decision) == null,
                    "Duplicate supplemental structure target");
        }
        // A plan whose V5 chunks all carry native actions gives no targets and is rejected.
        require(!map.isEmpty(), "Supplemental structure binding has no supplemental-only road targets");
        this.targets = Map.copyOf(map);
        // A second lifetime check confirms the world, epoch and binding did not change while the
        // loop ran.
        requireCurrentLifetime();
    }

    /**
     * Typed mode: the server, level, epoch, certified binding and catalog fields stay null, so
     * this mode never calls requireCurrentLifetime and leaves liveness to typedBinding.
     */
    private DtcTerracedSupplementalStructureBinding(
            final DtcTerracedPreparedSupplementalPlan plan,
            final DtcTerracedRuntimeTargetBinding binding) {
        this.plan = Objects.requireNonNull(plan, "exact prepared supplemental plan");
        this.typedBinding = Objects.requireNonNull(binding, "actual typed runtime target owner");
        this.server = null;
        this.level = null;
        this.reloadEpoch = null;
        this.binding = null;
        this.catalog = null;
        this.targets = Map.of();
        // requireLive here and again at the end bracket the construction, so a revocation during
        // the cross-checks is caught.
        this.typedBinding.requireLive();
        final DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory = typedBinding.directory();
        final DtcTerracedTargetDecisionSource source = typedBinding.targets();
        this.worldPin = typedBinding.worldPin();
        // Reference comparison: a directory built for an equal but different plan object is
        // refused.
        require(directory.plan() == plan,
                "Typed supplemental directory replaced its exact prepared plan object");
        // The world pin must be the compilation's own object, and its root must still match the V5
        // and geometry roots.
        require(worldPin == plan.compilation().worldPinIdentity() &&
                        worldPin.canonicalRootSha256()
                                .equals(plan.compilation().plan().identity().worldIdentityRootSha256()) &&
                        worldPin.canonicalRootSha256().equals(
                                plan.functionalBlocks().geometry().worldPinIdentityRootSha256()),
                "Typed supplemental binding has a different compiler/geometry world pin");
        final TerracedCityExecutionPlanV5 v5Plan = plan.compilation().plan();
        // The source and the directory must each cover every V5 chunk, not only the supplemental
        // ones.
        require(v5Plan.chunks().size() <= 8192 &&
                        source.decisions().size() == v5Plan.chunks().size() &&
                        directory.chunkCount() == v5Plan.chunks().size(),
                "Typed target source/directory is not the complete bounded V5 union");
        final Map<Long, DtcTerracedTargetDecisionSource.SupplementalDecision> supplementalDecisions =
                new HashMap<>();
        final Map<Long, DtcTerracedSupplementalChunkExecutor.PreparedChunk> preparedChunks = new HashMap<>();
        for (final TerracedCityExecutionPlanV5.ChunkExecution execution : v5Plan.chunks()) {
            final TerracedCityExecutionPlanV5.ChunkPosition position = execution.position();
            final int x = position.x();
            final int z = position.z();
            final DtcTerracedTargetDecisionSource.Decision decision = source.decisionAt(x, z)
                    .orElseThrow(() -> new IllegalStateException(
                            "Typed target source omitted a V5 chunk"));
            // Identity checks make sure the decision in the map, the one from decisionAt, and its
            // V5 chunk are the same certified objects.
            require(source.decisions().get(position) == decision && decision.position().equals(position) &&
                            decision.v5Chunk() == execution,
                    "Typed target source replaced a certified V5 decision object");
            final DtcTerracedPreparedSupplementalPlan.Slice slice = plan.requireChunk(x, z);
            require(slice.v5ChunkRootSha256().equals(execution.canonicalRootSha256()) &&
                            slice.orderedTargets().size() == execution.declaredRecipeCells(),
                    "Typed target source differs from its exact prepared V5 slice");
            // Same split as the certified constructor: no native tile actions means the chunk is
            // supplemental.
            if (execution.nativeTileActions().isEmpty()) {
                require(execution.declaredRecipeCells() > 0L &&
                                decision instanceof DtcTerracedTargetDecisionSource.SupplementalDecision,
                        "Supplemental V5 chunk lacks its typed supplemental decision");
                final DtcTerracedSupplementalChunkExecutor.PreparedChunk chunk =
                        directory.supplementalChunks().get(position);
                // Each position must appear in exactly one of the directory's two maps, with
                // matching coordinates and V5 root.
                require(chunk != null && directory.nativeChunks().get(position) == null &&
                                chunk.chunkX() == x && chunk.chunkZ() == z &&
                                chunk.v5ChunkRootSha256().equals(execution.canonicalRootSha256()),
                        "Typed supplemental directory replaced or omitted its prepared chunk object");
                require(supplementalDecisions.putIfAbsent(key(x, z),
                                (DtcTerracedTargetDecisionSource.SupplementalDecision) decision) == null &&
                                preparedChunks.putIfAbsent(key(x, z), chunk) == null,
                        "Duplicate typed supplemental structure target");
            } else {
                // Native chunks are verified for consistency but not stored, since this binding
                // only serves supplemental targets.
                final DtcTerracedNativeChunkExecutor.PreparedChunk chunk =
                        directory.nativeChunks().get(position);
                require(decision instanceof DtcTerracedTargetDecisionSource.NativeDecision &&
                                chunk != null && directory.supplementalChunks().get(position) == null &&
                                chunk.chunkX() == x && chunk.chunkZ() == z &&
                                chunk.v5ChunkRootSha256().equals(execution.canonicalRootSha256()),
                        "Typed native directory/decision differs inside the complete V5 union");
            }
        }
        // The counts prove the two directory maps are disjoint and together cover the plan; for
        // example, 3 native and 5 supplemental chunks must equal 8 V5 chunks, and addExact throws
        // on overflow rather than wrapping.
        require(!supplementalDecisions.isEmpty() &&
                        supplementalDecisions.size() == directory.supplementalChunks().size() &&
                        preparedChunks.size() == directory.supplementalChunks().size() &&
                        Math.addExact(directory.nativeChunks().size(), supplementalDecisions.size()) ==
                                v5Plan.chunks().size(),
                "Typed supplemental binding is not the exact disjoint prepared target union");
        this.typedTargets = Map.copyOf(supplementalDecisions);
        this.typedPreparedTargets = Map.copyOf(preparedChunks);
        this.typedBinding.requireLive();
    }

    /**
     * Binds the prepared plan to the live server and its certified
     * materialization binding.  The returned binding reports itself as
     * runtime-ineligible.
     */
    public static DtcTerracedSupplementalStructureBinding bind(
            final DtcTerracedPreparedSupplementalPlan plan,
            final MinecraftServer server,
            final NaturalCityMaterializationSessions.Binding binding) {
        // Certified mode; the constructor runs all the construction-time checks.
        return new DtcTerracedSupplementalStructureBinding(plan, server, binding);
    }

    /**
     * Package-private entry point for typed mode.
     */
    static DtcTerracedSupplementalStructureBinding bindTyped(
            final DtcTerracedPreparedSupplementalPlan plan,
            final DtcTerracedRuntimeTargetBinding binding) {
        return new DtcTerracedSupplementalStructureBinding(plan, binding);
    }

    /**
     * Per-chunk gate called during generation; it returns normally only when every check passes,
     * and otherwise throws IllegalStateException.
     */
    public void requireLive(
            final DtcTerracedPreparedSupplementalPlan plan,
            final WorldGenRegion region,
            final ChunkAccess access) {
        // Revocation and plan identity are checked first, the same way in both modes.
        require(!closed.get(), "Supplemental structure binding was revoked");
        require(plan == this.plan,
                "Supplemental structure binding reached another prepared plan");
        if (typedBinding != null) {
            requireTypedLive(region, access);
            return;
        }
        Objects.requireNonNull(region, "active supplemental generation region");
        Objects.requireNonNull(access, "already supplied supplemental chunk");
        // The region must come from the bound level and server, be the Overworld, and match the
        // pin's seed and Y range; for example, a minimum Y of -64 with height 384 must give a
        // pinned exclusive maximum of 320.
        require(region.m_6018_() == level &&
                        region.m_6018_().m_7654_() == server &&
                        Level.f_46428_.equals(region.m_6018_().m_46472_()) &&
                        region.m_7328_() == worldPin.worldSeed() &&
                        region.m_141937_() == worldPin.minimumY() &&
                        Math.addExact(region.m_141937_(), region.m_141928_()) ==
                                worldPin.maximumYExclusive(),
                "Supplemental structure target reached another world/dimension");
        final ChunkPos pos = Objects.requireNonNull(
                access.m_7697_(), "supplied supplemental chunk position");
        // Only the region's center chunk may be written through this binding.
        require(region.m_143488_().equals(pos),
                "Supplemental structure target is not the own center chunk");
        // The active configured-feature scope must be this exact region, with this exact certified
        // binding as its policy identity.
        require(DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive() &&
                        DtcConfiguredFeatureWriteScopeCore.activeWorld() == region &&
                        DtcConfiguredFeatureWriteScopeCore.activePolicyIdentity() == binding,
                "Supplemental structure target lacks exact configured-feature authority");
        requireCurrentLifetime();
        // A null result means the chunk was skipped at construction, for example because it has
        // native actions.
        final NaturalCityChunkDecision decision =
                targets.get(key(pos.f_45578_, pos.f_45579_));
        require(decision != null,
                "Chunk is outside the prepared supplemental-only structure targets");
        // The decision is fetched and vetted again, then compared by equals, so a certified
        // decision that changed after preparation is refused.
        require(decision.equals(requireRoadDecision(
                        this.plan.compilation().plan().identity().cityId(),
                        binding.decisionFor(pos.f_45578_, pos.f_45579_))),
                "Supplemental certified target decision changed after preparation");
        // Checked again at the end, so a lifetime change during the checks above also fails.
        requireCurrentLifetime();
    }

    private void requireTypedLive(final WorldGenRegion region, final ChunkAccess access) {
        // requireGeneration runs before and after the identity checks below, bracketing them like
        // requireCurrentLifetime does in certified mode.
        typedBinding.requireGeneration(Objects.requireNonNull(region,
                "active typed supplemental generation region"),
                Objects.requireNonNull(access, "already supplied typed supplemental chunk"));
        final ChunkPos pos = Objects.requireNonNull(
                access.m_7697_(), "supplied typed supplemental chunk position");
        final long key = key(pos.f_45578_, pos.f_45579_);
        final DtcTerracedTargetDecisionSource.SupplementalDecision decision =
                typedTargets.get(key);
        final DtcTerracedSupplementalChunkExecutor.PreparedChunk chunk =
                typedPreparedTargets.get(key);
        // Both maps were filled together at construction, so a missing key in either means the
        // chunk is not a target.
        require(decision != null && chunk != null,
                "Chunk is outside the prepared typed supplemental-only structure targets");
        // orElseThrow with no supplier throws NoSuchElementException if the source has lost the
        // position.
        final DtcTerracedTargetDecisionSource.Decision sourceDecision =
                typedBinding.decisionAt(pos.f_45578_, pos.f_45579_).orElseThrow();
        final DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory =
                typedBinding.directory();
        final TerracedCityExecutionPlanV5.ChunkExecution execution =
                plan.compilation().plan().requireChunk(pos.f_45578_, pos.f_45579_);
        final TerracedCityExecutionPlanV5.ChunkPosition position = execution.position();
        // Every object seen at attachment must still be the same instance: the decision, its V5
        // chunk, the directory's plan and the prepared chunk.
        require(sourceDecision == decision && sourceDecision.v5Chunk() == execution &&
                        directory.plan() == plan &&
                        directory.supplementalChunks().get(position) == chunk &&
                        directory.nativeChunks().get(position) == null &&
                        chunk.v5ChunkRootSha256().equals(execution.canonicalRootSha256()),
                "Typed supplemental decision/prepared object changed after attachment");
        typedBinding.requireGeneration(region, access);
    }

    /**
     * Certified mode only; it dereferences server, level and binding, which are null in typed
     * mode.
     */
    private void requireCurrentLifetime() {
        require(!closed.get(), "Supplemental structure binding was revoked");
        require(server.m_129783_() == level && server.m_177941_() == reloadEpoch,
                "Supplemental structure world/reload lifetime changed");
        // The dimension key's string form must equal the pinned dimension ID, alongside the seed
        // and Y-range checks.
        require(Level.f_46428_.equals(level.m_46472_()) &&
                        level.m_46472_().m_135782_().toString().equals(worldPin.dimensionId()) &&
                        level.m_7328_() == worldPin.worldSeed() &&
                        level.m_141937_() == worldPin.minimumY() &&
                        Math.addExact(level.m_141937_(), level.m_141928_()) ==
                                worldPin.maximumYExclusive(),
                "Supplemental structure live world differs from the compiler world pin");
        // The session registry must still hold this exact binding object for the server, with the
        // pinned structure-policy root.
        require(NaturalCityMaterializationSessions.INSTANCE.binding(server).orElse(null) == binding &&
                        binding.structurePolicyRootSha256().equals(worldPin.structurePolicyRootSha256()),
                "Supplemental certified binding or structure-policy root changed");
        require(DtcCities.requireBoundWorldCatalog(server) == catalog,
                "Supplemental world catalog lifecycle binding changed");
        requireCatalogPin(worldPin.worldCatalogPin(), catalog.pin());
        // The server must be armed and not marked failed at every check, not just at construction.
        require(NativeLostCitiesFailureState.INSTANCE.isArmed(server) &&
                        !NativeLostCitiesFailureState.INSTANCE.isFailed(server),
                "Supplemental structure server is not armed and live");
    }

    /**
     * Shared road check for both the constructor and requireLive; the short-circuiting && means
     * the materialization Optional is unwrapped only for MATERIALIZE decisions, and an empty
     * identity or assets Optional throws NoSuchElementException.
     */
    static NaturalCityChunkDecision requireRoadDecision(
            final String cityId,
            final NaturalCityChunkDecision decision) {
        Objects.requireNonNull(cityId, "compiler city ID");
        Objects.requireNonNull(decision, "certified supplemental decision");
        require(decision.action() == NaturalCityChunkDecision.Action.MATERIALIZE &&
                        decision.materialization().orElseThrow().usesRoadPart(),
                "Supplemental-only structure target is not a materialized STREET/FOOTPATH");
        require(decision.identity().orElseThrow().id().equals(cityId),
                "Supplemental structure target belongs to another exact city identity");
        // A multibuilding asset selection is rejected even when the chunk is a road.
        require(!decision.assets().orElseThrow().isMultiBuilding(),
                "Supplemental road target cannot substitute for a persisted native multibuilding");
        return decision;
    }

    /**
     * Catalog ID, revision and root hash must all match between the compiler's pinned catalog and
     * the live catalog pin.
     */
    private static void requireCatalogPin(
            final TerracedWorldPinIdentity.WorldCatalogPinBinding binding,
            final WorldCatalogPin pin) {
        Objects.requireNonNull(binding, "compiler world catalog pin");
        Objects.requireNonNull(pin, "existing live world catalog pin");
        require(binding.catalogId().equals(pin.catalogId()) &&
                        binding.revision() == pin.revision() &&
                        binding.rootSha256().equals(pin.rootSha256()),
                "Supplemental live catalog pin differs from the original compiler world pin");
    }

    /**
     * Constant false in both modes.
     */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Constant false in both modes.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    @Override
    public void close() {
        // Calling close again only sets the flag again; the stored maps and references are kept.
        closed.set(true);
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; masking z stops sign extension, so x=1,
     * z=-1 gives 0x1_FFFFFFFF, and each (x, z) pair gets its own key.
     */
    private static long key(final int x, final int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Every failed check in this class throws IllegalStateException with the given message.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
