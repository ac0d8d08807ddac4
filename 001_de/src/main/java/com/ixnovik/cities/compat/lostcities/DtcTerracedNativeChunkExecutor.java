package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import de.calsator.world.port201.J17Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.GenerationContext;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Exact persisted one-chunk executor enclosing only supplied native lifecycle side effects. */
public final class DtcTerracedNativeChunkExecutor {
    /**
     * Static-only holder; no instances are created.
     */
    private DtcTerracedNativeChunkExecutor() {
    }

    /**
     * Binds the DtcNativeStructureDecisionScope pin with no supplemental runtime binding. A null
     * structurePin fails the exactly-one-owner check in executeBound. A chunk prepared with
     * terraced input fails requireSupplementalLifetime here because its binding is null.
     */
    static Receipt execute(LostCityTerrainFeature feature, WorldGenRegion v7Region, ChunkAccess alreadySupplied,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session, AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext,
            DtcNativePreparedFloorArena arena, PreparedChunk intent, DtcTerracedWorkMetrics metrics,
            Object currentReloadEpochIdentity, DtcNativeStructureDecisionScope.PreparedPin structurePin) {
        return executeBound(feature, v7Region, alreadySupplied, session, liveContext, arena, intent, metrics,
                currentReloadEpochIdentity, structurePin, null, null);
    }

    /** Entry point bound to a typed terraced structure owner and its supplemental runtime binding. */
    static Receipt executeTerraced(LostCityTerrainFeature feature, WorldGenRegion v7Region, ChunkAccess alreadySupplied,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session, AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext,
            DtcNativePreparedFloorArena arena, PreparedChunk intent, DtcTerracedWorkMetrics metrics,
            Object currentReloadEpochIdentity, DtcTerracedNativeStructureDecisionScope.PreparedPin structurePin,
            DtcTerracedSupplementalRuntimeBinding supplementalBinding) {
        // Passing null for the legacy pin and a required non-null terraced pin selects the
        // terraced structure decision scope in executeBound.
        return executeBound(feature, v7Region, alreadySupplied, session, liveContext, arena, intent, metrics,
                currentReloadEpochIdentity, null, supplementalBinding, Objects.requireNonNull(structurePin));
    }

    /** Shared fail-closed call body; exactly one structure-state owner remains in scope. */
    static Receipt executeBound(LostCityTerrainFeature feature, WorldGenRegion v7Region, ChunkAccess alreadySupplied,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session, AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext,
            DtcNativePreparedFloorArena arena, PreparedChunk intent, DtcTerracedWorkMetrics metrics,
            Object currentReloadEpochIdentity, DtcNativeStructureDecisionScope.PreparedPin legacyStructurePin,
            DtcTerracedSupplementalRuntimeBinding supplementalBinding,
            DtcTerracedNativeStructureDecisionScope.PreparedPin terracedStructurePin) {
        // These null checks run before the try block, so a null argument surfaces as a plain
        // NullPointerException and does not reach the failure latch.
        Objects.requireNonNull(feature, "native feature");
        Objects.requireNonNull(v7Region, "native generation region");
        Objects.requireNonNull(alreadySupplied, "already supplied native chunk");
        Objects.requireNonNull(session, "exact V7 session");
        Objects.requireNonNull(liveContext, "live V7 context");
        Objects.requireNonNull(arena, "prepared native floor arena");
        Objects.requireNonNull(intent, "prepared chunk");
        Objects.requireNonNull(metrics, "bound work metrics");
        Objects.requireNonNull(currentReloadEpochIdentity, "current reload epoch identity");
        // Exclusive-or: both pins null or both set is rejected, and whichever one is non-null
        // decides which decision scope opens below.
        require((legacyStructurePin == null) != (terracedStructurePin == null),
                "Native execution requires exactly one actual legacy or typed structure owner");
        // The server and chunk coordinates are read before the try so that the catch clause can
        // name the failing chunk; an exception thrown on these lines is not routed through the
        // latch.
        MinecraftServer server = v7Region.m_6018_().m_7654_();
        int chunkX = alreadySupplied.m_7697_().f_45578_;
        int chunkZ = alreadySupplied.m_7697_().f_45579_;
        try {
            // Write authority comes from DtcConfiguredFeatureWriteScopeCore: native parts must be
            // allowed, and its active world must be this very region object (compared by
            // reference).
            require(DtcConfiguredFeatureWriteScopeCore.nativePartsAllowed()
                            && DtcConfiguredFeatureWriteScopeCore.activeWorld() == v7Region,
                    "Prepared native execution has no existing configured-feature write authority");
            require(Level.f_46428_.equals(v7Region.m_6018_().m_46472_()), "Prepared native execution escaped the Overworld");
            // The region's m_143488_ coordinates must equal the supplied chunk's, and the next
            // check ties the prepared intent to the same chunk, so region, chunk and intent all
            // name one tile.
            require(v7Region.m_143488_().f_45578_ == chunkX && v7Region.m_143488_().f_45579_ == chunkZ,
                    "Prepared execution cannot target a neighbour chunk");
            require(intent.chunkX == chunkX && intent.chunkZ == chunkZ, "Prepared tile belongs to another chunk");
            intent.requireSession(session, liveContext);
            intent.requireSupplementalLifetime(server, currentReloadEpochIdentity, session, liveContext, supplementalBinding);
            AtomicTerracedRuntimeBindingV7Store.Binding binding = session.binding(liveContext);
            // The binding must be live for this server and epoch and must agree with the region on
            // seed, dimension id, minimum Y and exclusive maximum Y. For example, m_141937_ of -64
            // plus m_141928_ of 384 gives 320, so m_151558_ must also be 320. addExact and
            // subtractExact turn overflow into an ArithmeticException that the catch routes to the
            // latch.
            require(liveContext.isLiveFor(binding.worldKey(), server, currentReloadEpochIdentity)
                            && binding.worldSeed() == v7Region.m_7328_()
                            && binding.dimensionId().equals(v7Region.m_6018_().m_46472_().m_135782_().toString())
                            && binding.minimumY() == v7Region.m_141937_()
                            && binding.maximumYExclusive() == Math.addExact(v7Region.m_141937_(), v7Region.m_141928_())
                            && v7Region.m_151558_() - 1 == Math.subtractExact(binding.maximumYExclusive(), 1),
                    "V7 prepared tile belongs to another live server, epoch or dimension");
            // The arena's payload root must equal the root taken from the first V6 descriptor, so
            // every lease below comes from the same payload plan.
            require(arena.payloadPlanRootSha256().equals(intent.payloadRoot), "Prepared floor arena belongs to another payload plan");
            // The failure latch must be armed for this server before any world write is attempted.
            require(NativeLostCitiesFailureState.INSTANCE.isArmed(server),
                    "Prepared native execution has no armed failure latch");

            // Materialization time covers the whole generation. The GenerationContext is opened
            // with the same m_7328_ value that was compared against the binding seed, and stays
            // open until the chunk is done.
            try (DtcTerracedWorkMetrics.Scope materialized = metrics.time(DtcTerracedWorkMetrics.Phase.CHUNK_MATERIALIZATION);
                 GenerationContext.Scope context = GenerationContext.open(v7Region, v7Region.m_7328_(),
                         v7Region.m_6018_().m_46472_(), chunkX, chunkZ)) {
                ChunkDriver driver = feature.getDriver();
                // The driver belongs to the feature, so its previous region and primer are saved
                // here and restored in the finally block, including when generation fails.
                LevelAccessor previousRegion = driver.getRegion();
                ChunkAccess previousPrimer = driver.getPrimer();
                driver.setPrimer(v7Region, alreadySupplied);
                // The observation scope watches the driver for the prepared floors and surface
                // plan. Its finish() receipt later supplies the helper registrations and the
                // surface write count.
                try (DtcNativeDriverObservationScope observation = DtcNativeDriverObservationScope.openPrepared(
                        driver, alreadySupplied, intent.floors, intent.surface, metrics)) {
                    BuildingInfo info;
                    // Only one decision scope is opened, chosen by which pin is non-null;
                    // try-with-resources skips closing a null resource. Both scopes receive the
                    // first V6 descriptor and the floor count.
                    try (DtcNativeStructureDecisionScope.Scope structureDecision = terracedStructurePin == null ? DtcNativeStructureDecisionScope.open(v7Region,
                        alreadySupplied, feature.provider, legacyStructurePin, metrics, intent.descriptors.get(0),
                        intent.floors.size()) : null;
                         DtcTerracedNativeStructureDecisionScope.Scope terracedStructureDecision = legacyStructurePin == null ? DtcTerracedNativeStructureDecisionScope.open(v7Region,
                        alreadySupplied, feature.provider, terracedStructurePin, metrics, intent.descriptors.get(0),
                        intent.floors.size()) : null) {
                        // BuildingInfo is fetched while the decision scope is open, and its
                        // completeness is checked before that scope closes.
                        info = BuildingInfo.getBuildingInfo(new ChunkCoord(v7Region.m_6018_().m_46472_(), chunkX, chunkZ), feature.provider);
                        if (structureDecision != null) {
                            structureDecision.requireBuildingInfoComplete();
                        } else {
                            terracedStructureDecision.requireBuildingInfoComplete(info);
                        }
                    }
                    // Edit mode on either the building's profile or the feature's profile is
                    // refused.
                    require(!info.profile.EDITMODE && !feature.profile.EDITMODE,
                            "Editor side effects are not a prepared native contract");
                    // All floors share one environment object (enforced by the PreparedChunk
                    // constructor), so checking it once covers every floor.
                    intent.requireLiveEnvironment(feature, info);
                    if (intent.postTodoHelperCount == 0) {
                        require(Objects.requireNonNull(info.getPostTodo(), "native post-todo map").isEmpty(),
                                "Helper-free native execution refuses pre-existing post-todos");
                    }
                    try (DtcNativePostTodoScope todoScope = intent.postTodoHelperCount == 0 ? null
                            : DtcNativePostTodoScope.open(info, v7Region, alreadySupplied, intent.floors)) {
                        // Floors run in list order, which the constructor ties to descriptor floor
                        // indices 0, 1, 2 and so on.
                        for (DtcNativePartWriteVerifier.PreparedExpectation prepared : intent.floors) {
                            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = prepared.descriptor();
                            // Each floor's part comes from an arena lease that is released once
                            // its generatePart call finishes.
                            try (DtcNativePreparedFloorArena.NativeFloorLease lease = arena.acquire(descriptor)) {
                                IBuildingPart part = lease.part();
                                LostCitiesImcBridge.requireExactDtcPartContext(feature, driver, info, part);
                                // The part state scope and native execution scope wrap exactly one
                                // generatePart call and close in reverse order before the lease is
                                // released.
                                try (DtcNativePartStateScope.Scope ignored = DtcNativePartStateScope.enter(descriptor.partId(), driver);
                                     DtcTerracedNativeExecutionScope.Scope native_ = DtcTerracedNativeExecutionScope.enter(
                                             lease, descriptor, feature, info, driver)) {
                                    // Rotation and hard-air mode are mapped to Lost Cities enums
                                    // by constant name, so a name with no match throws
                                    // IllegalArgumentException. Only the Y offset is non-zero.
                                    int nextOffset = feature.generatePart(info, part,
                                            Transform.valueOf(descriptor.rotation().name()), 0, descriptor.worldOffsetY(), 0,
                                            LostCityTerrainFeature.HardAirSetting.valueOf(descriptor.hardAirMode().name()));
                                    // generatePart must return one past the floor's top: a floor
                                    // whose worldMaximumY is 71 must return 72.
                                    require(nextOffset == Math.addExact(descriptor.worldMaximumY(), 1),
                                            "Native generatePart returned a different floor boundary");
                                }
                            }
                        }
                        // Supplemental cells are written into the driver after all floors and
                        // before the flush, with the supplemental lifetime checked just before the
                        // writes.
                        if (intent.includesSupplementalSurfaces()) {
                            intent.requireSupplementalLifetime(server, currentReloadEpochIdentity, session, liveContext, supplementalBinding);
                            observation.beginSurfacePhase();
                            intent.applySurface(driver);
                        }
                        // Before the flush, the session roots, open arena, live environment and
                        // supplemental owner are all checked again, so the flush proceeds only if
                        // they still hold after the part calls.
                        intent.requireSession(session, liveContext);
                        require(!arena.isClosed(), "Prepared arena was revoked before native flush");
                        intent.requireLiveEnvironment(feature, info);
                        intent.requireSupplementalLifetime(server, currentReloadEpochIdentity, session, liveContext, supplementalBinding);
                        observation.beginFlush();
                        driver.actuallyGenerate(alreadySupplied);
                        // After actuallyGenerate, each flush floor must verify exactly its
                        // prepared block write count of cells, and then every supplemental cell is
                        // compared against the chunk.
                        for (DtcNativePartWriteVerifier.PreparedFlushExpectation flush : intent.flushFloors) {
                            require(flush.verifyFlushedStates(alreadySupplied) == flush.initialExpectation().blockWriteCount(),
                                    "Native flush verification omitted prepared source/final cells");
                        }
                        intent.verifyFlushedSurface(alreadySupplied);
                        DtcNativeDriverObservationScope.Receipt flushReceipt = observation.finish();
                        observation.close();
                        // The helper registrations observed during generation must equal the sum
                        // of the per-floor prepared helper counts.
                        require(flushReceipt.helperRegistrations() == intent.postTodoHelperCount,
                                "Native helper observations differ from once-prepared demand");
                        if (todoScope == null) {
                            require(Objects.requireNonNull(info.getPostTodo(), "native post-todo map").isEmpty(),
                                    "Helper-free native execution produced foreign post-todos");
                        }
                        // Zero receipts without a scope, otherwise the single receipt from
                        // executeAfterFlush; this matches the zero-or-one rule in Receipt.
                        List<DtcNativePostTodoScope.Receipt> postTodoReceipts = todoScope == null ? List.of()
                                : List.of(todoScope.executeAfterFlush(flushReceipt));
                        intent.requireSession(session, liveContext);
                        require(liveContext.isLiveFor(binding.worldKey(), server, currentReloadEpochIdentity) && !arena.isClosed(),
                                "Prepared lifetime was revoked during native post-todos");
                        intent.requireLiveEnvironment(feature, info);
                        intent.requireSupplementalLifetime(server, currentReloadEpochIdentity, session, liveContext, supplementalBinding);
                        if (todoScope != null) {
                            todoScope.close();
                        }
                        // Heightmaps are finished against the supplied chunk, and the number of
                        // cells read is recorded.
                        metrics.recordHeightmapCellReads(intent.heightmaps.finish(alreadySupplied));
                        intent.requireSession(session, liveContext);
                        // Recorded block writes are native writes plus helper writes plus surface
                        // writes. For example, 1200, 4 and 30 record 1234, and addExact fails on
                        // overflow.
                        long helperWrites = postTodoReceipts.isEmpty() ? 0L : postTodoReceipts.get(0).writeCount();
                        metrics.recordBlockWrites(Math.addExact(Math.addExact(intent.blockWrites, helperWrites),
                                flushReceipt.surfaceWriteCount()));
                        metrics.recordNbtWrites(intent.nbtWrites);
                        return new Receipt(chunkX, chunkZ, intent.v5ChunkRoot, intent.floors.size(), flushReceipt, postTodoReceipts);
                    }
                } finally {
                    // Restores the driver's saved region and primer on both normal return and
                    // failure.
                    driver.setPrimer(previousRegion, previousPrimer);
                }
            }
        } catch (IOException | RuntimeException | LinkageError failure) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Prepared native tile failed at " + chunkX + "," + chunkZ, failure);
        }
    }

    /** Immutable opaque one-chunk native execution intent derived from complete V5. */
    public static final class PreparedChunk {
        /**
         * Chunk position comes from the V5 execution and is checked against the V6 calls and every
         * floor expectation.
         */
        private final int chunkX;
        private final int chunkZ;
        /**
         * v5ChunkRoot is the V5 chunk's canonical root. payloadRoot is taken from the first
         * descriptor and must be the same on every floor.
         */
        private final String v5ChunkRoot;
        private final String payloadRoot;
        /**
         * floors holds per-floor expectations in floor order. flushFloors holds the same floors,
         * each overlaid with the supplemental approach cells in its Y range, for checking after
         * the flush.
         */
        private final List<DtcNativePartWriteVerifier.PreparedExpectation> floors;
        private final List<DtcNativePartWriteVerifier.PreparedFlushExpectation> flushFloors;
        /**
         * descriptors equals the V6 calls list and is compared again with the session's stored
         * calls in requireSession.
         */
        private final List<TerracedNativePartCallPlanV2.PartCallDescriptor> descriptors;
        /**
         * Totals over all floors, summed with addExact.
         */
        private final long blockWrites;
        private final long nbtWrites;
        private final int postTodoHelperCount;
        private final DtcNativeHeightmapClosure.Prepared heightmaps;
        private final DtcNativeDriverObservationScope.ExactSurfacePlan surface;
        /**
         * Supplemental cells in write order: either the terraced slice's ordered targets, or the
         * plan's expected writes sorted by Y, then X, then Z.
         */
        private final List<Map.Entry<BlockPos, BlockState>> surfaceCells;
        /**
         * At most one of surfaceOwner and terracedSurfaces is non-null; both null means the chunk
         * is native-only.
         */
        private final CitySurfaceRuntime.Binding surfaceOwner;
        private final DtcTerracedPreparedSupplementalPlan terracedSurfaces;

        /**
         * Delegates with no terraced plan.
         */
        private PreparedChunk(TerracedCityExecutionPlanV5.ChunkExecution intent, TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> expectations,
                DtcNativeDriverObservationScope.ExactSurfacePlan surfacePlan,
                int minimumY, int maximumYExclusive, CitySurfaceRuntime.Binding surfaceOwner) {
            this(intent, calls, expectations, surfacePlan, minimumY, maximumYExclusive, surfaceOwner, null);
        }

        /**
         * Cross-checks the V5 tile, the V6 calls, the floor expectations and the surface input,
         * then derives totals, ordered surface cells, flush overlays and the heightmap closure.
         * Any mismatch throws IllegalStateException.
         */
        private PreparedChunk(TerracedCityExecutionPlanV5.ChunkExecution intent, TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> expectations,
                DtcNativeDriverObservationScope.ExactSurfacePlan surfacePlan,
                int minimumY, int maximumYExclusive, CitySurfaceRuntime.Binding surfaceOwner,
                DtcTerracedPreparedSupplementalPlan terracedSurfaces) {
            Objects.requireNonNull(intent, "exact persisted V5 chunk");
            Objects.requireNonNull(calls, "exact persisted V6 calls");
            // V5 recipes are accepted only together with a terraced supplemental plan; a C69 owner
            // alone does not satisfy this.
            require(intent.recipes().isEmpty() || terracedSurfaces != null,
                    "Native-only executor cannot ignore supplemental V5 recipes");
            require(intent.nativeTileActions().size() == 1, "Native executor requires exactly one V5 tile action");
            chunkX = intent.position().x();
            chunkZ = intent.position().z();
            require(calls.position().x() == chunkX && calls.position().z() == chunkZ, "V5/V6 chunk positions differ");
            floors = List.copyOf(Objects.requireNonNull(expectations, "prepared expectations"));
            // Between 1 and 64 floors, with exactly one per V6 call.
            require(!floors.isEmpty() && floors.size() <= 64 && floors.size() == calls.calls().size(),
                    "Prepared native floor inventory differs from V6");
            // The descriptors taken from the floors must equal the V6 calls, element by element
            // and in order.
            descriptors = floors.stream().map(DtcNativePartWriteVerifier.PreparedExpectation::descriptor).toList();
            require(descriptors.equals(calls.calls()), "Prepared floors differ from exact V6 descriptors");
            TerracedCityExecutionPlan.NativeTileAction tile = intent.nativeTileActions().get(0);
            payloadRoot = descriptors.get(0).payloadPlanRootSha256();
            long writes = 0L;
            long nbtWrites = 0L;
            int helpers = 0;
            for (int floor = 0; floor < floors.size(); floor++) {
                DtcNativePartWriteVerifier.PreparedExpectation expectation = floors.get(floor);
                // Reference comparison: every floor must share the first floor's environment
                // object.
                require(expectation.environment() == floors.get(0).environment(),
                        "Prepared floors mix native environment lifetimes");
                TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = descriptors.get(floor);
                // descriptor.floor() must equal the list index, so the V6 list is in floor order
                // with no gaps or repeats.
                require(expectation.chunkX() == chunkX && expectation.chunkZ() == chunkZ && descriptor.floor() == floor
                                && descriptor.payloadPlanRootSha256().equals(payloadRoot),
                        "Prepared floor position/order/root differs");
                require(tile.padId().equals(descriptor.padId()) && tile.nativeBuildingId().equals(descriptor.nativeBuildingId())
                                && tile.multibuildingId().equals(descriptor.multibuildingId())
                                && tile.sourceTileX() == descriptor.sourceTileX()
                                && tile.sourceTileZ() == descriptor.sourceTileZ()
                                && tile.transform().name().equals(descriptor.rotation().name()),
                        "V5 native tile identity differs from V6 floor");
                // Floors are stacked 6 blocks apart. With nativeBaseY 60 and delta 4, floor 2 has
                // an unaligned offset of 72 and a world offset of 76.
                require(descriptor.nativeUnalignedOffsetY() == Math.addExact(tile.nativeBaseY(), floor * 6)
                                && descriptor.worldOffsetY() == Math.addExact(descriptor.nativeUnalignedOffsetY(),
                                tile.nativePartOffsetDeltaY()),
                        "V5/V6 native vertical placement differs");
                writes = Math.addExact(writes, expectation.blockWriteCount());
                nbtWrites = Math.addExact(nbtWrites, expectation.blockEntityWriteCount());
                require(expectation.helperRegistrationCount() == expectation.postTodoCells().size(),
                        "Prepared native helper count differs from its projected post-todo cells");
                helpers = Math.addExact(helpers, expectation.helperRegistrationCount());
            }
            v5ChunkRoot = intent.canonicalRootSha256();
            blockWrites = writes;
            this.nbtWrites = nbtWrites;
            postTodoHelperCount = helpers;
            this.surface = Objects.requireNonNull(surfacePlan, "exact bound supplemental input");
            this.surfaceOwner = surfaceOwner;
            this.terracedSurfaces = terracedSurfaces;
            // Owner rules: both owners may not be set at once, and conditional writes must be
            // present exactly when an owner exists. A plan without conditional writes must also be
            // the none() instance itself, so prepare works only while none() reports no
            // conditional writes.
            require(surfaceOwner == null || terracedSurfaces == null, "C69 and terraced supplemental owners cannot be mixed");
            require(surfacePlan.conditionalWrites() == (surfaceOwner != null || terracedSurfaces != null),
                    "Supplemental input lacks its exact C69 or terraced owner");
            require(surfacePlan == DtcNativeDriverObservationScope.ExactSurfacePlan.none()
                            || surfacePlan.conditionalWrites(),
                    "Prepared executor accepts only explicitly bound conditional supplemental input");
            if (terracedSurfaces != null) {
                // For terraced input, the floors' environment must be the plan's prepared
                // environment, and this chunk's slice must carry this very surface plan, this V5
                // chunk root and this payload root.
                require(floors.get(0).environment() == terracedSurfaces.requirePreparedEnvironment(),
                        "Native chunk environment differs from its exact supplemental agreement");
                DtcTerracedPreparedSupplementalPlan.Slice slice = terracedSurfaces.requireChunk(chunkX, chunkZ);
                require(slice.surfaceInput() == surfacePlan
                                && slice.v5ChunkRootSha256().equals(v5ChunkRoot)
                                && terracedSurfaces.nativePayloadPlanRootSha256().equals(payloadRoot),
                        "Terraced supplemental/native/V5 roots or exact slice owner differ");
            }
            // A fixed order makes the driver writes and the later checks repeatable; Map.entry
            // stores each pair in an immutable entry.
            this.surfaceCells = terracedSurfaces != null
                    ? terracedSurfaces.requireChunk(chunkX, chunkZ).orderedTargets()
                    : surfacePlan.expectedWrites().entrySet().stream()
                    .sorted(Comparator.<Map.Entry<BlockPos, BlockState>>comparingInt(entry -> entry.getKey().m_123342_())
                            .thenComparingInt(entry -> entry.getKey().m_123341_())
                            .thenComparingInt(entry -> entry.getKey().m_123343_()))
                    .map(entry -> Map.entry(entry.getKey(), entry.getValue()))
                    .toList();
            // Every target is checked against the chunk, the Y range and the floor cells; none()
            // skips the check, so prepare's 0,0 range is never read.
            requireSupplementalOwnership(floors, surfacePlan, minimumY, maximumYExclusive);
            // For each floor, approach states whose Y lies within worldOffsetY..worldMaximumY are
            // paired with their expected target and overlaid on that floor. LinkedHashMap keeps
            // the plan's iteration order.
            flushFloors = floors.stream().map(floor -> {
                Map<BlockPos, BlockState> initial = new LinkedHashMap<>();
                Map<BlockPos, BlockState> expected = new LinkedHashMap<>();
                for (Map.Entry<BlockPos, BlockState> surfaceEntry : surfacePlan.nativeApproachInitialStates().entrySet()) {
                    if (surfaceEntry.getKey().m_123342_() >= floor.worldOffsetY()
                            && surfaceEntry.getKey().m_123342_() <= floor.worldMaximumY()) {
                        initial.put(surfaceEntry.getKey(), surfaceEntry.getValue());
                        expected.put(surfaceEntry.getKey(), surfacePlan.expectedWrites().get(surfaceEntry.getKey()));
                    }
                }
                return floor.withTerminalSurfaceOverlay(initial, expected);
            }).toList();
            // The heightmap closure built from the floors is extended with every supplemental
            // target position.
            heightmaps = DtcNativeHeightmapClosure.prepare(floors).includingSurfaceColumns(surfacePlan.expectedWrites().keySet());
        }

        public static PreparedChunk prepare(TerracedCityExecutionPlanV5.ChunkExecution intent,
                TerracedNativePartCallPlanV2.ChunkCalls calls, List<DtcNativePartWriteVerifier.PreparedExpectation> expectations) {
            // Native-only: the none() surface plan, no owner, and a 0,0 Y range that
            // requireSupplementalOwnership never reads.
            return new PreparedChunk(intent, calls, expectations, DtcNativeDriverObservationScope.ExactSurfacePlan.none(), 0, 0, null);
        }

        /** Bind only an exact conditional C69 supplemental plan for this chunk. */
        public static PreparedChunk prepareWithSupplementalInput(TerracedCityExecutionPlanV5.ChunkExecution intent,
                TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> expectations,
                DtcNativeDriverObservationScope.ExactSurfacePlan surfacePlan,
                int minimumY, int maximumYExclusive, CitySurfaceRuntime.Binding surfaceOwner) {
            // Requires a plan with conditional writes and a non-null C69 owner, so this path
            // cannot produce a native-only chunk.
            require(Objects.requireNonNull(surfacePlan).conditionalWrites(),
                    "Supplemental preparation cannot accept native-only or unconditional input");
            return new PreparedChunk(intent, calls, expectations, surfacePlan, minimumY, maximumYExclusive,
                    Objects.requireNonNull(surfaceOwner, "genuine C69 supplemental owner"));
        }

        /** Bind the terraced supplemental slice prepared for this chunk. */
        public static PreparedChunk prepareWithTerracedInput(TerracedCityExecutionPlanV5.ChunkExecution intent,
                TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> expectations,
                DtcTerracedPreparedSupplementalPlan terracedSurfaces) {
            Objects.requireNonNull(terracedSurfaces, "exact terraced supplemental preparation");
            // The surface plan and Y range come from the terraced plan and its slice for this
            // chunk; the constructor looks the slice up again to cross-check it.
            DtcTerracedPreparedSupplementalPlan.Slice slice = terracedSurfaces.requireChunk(
                    intent.position().x(), intent.position().z());
            return new PreparedChunk(intent, calls, expectations, slice.surfaceInput(), terracedSurfaces.minimumY(),
                    terracedSurfaces.maximumYExclusive(), null, terracedSurfaces);
        }

        /**
         * Terraced input needs a runtime binding that is live for this plan, session and epoch,
         * and the server's m_177941_ must be that same epoch object. C69 input needs the same
         * epoch identity and needs the current CitySurfaceRuntime binding to be this exact owner.
         * A native-only chunk passes with no checks.
         */
        private void requireSupplementalLifetime(MinecraftServer server, Object epoch,
                AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
                AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext,
                DtcTerracedSupplementalRuntimeBinding supplementalBinding) {
            if (terracedSurfaces != null) {
                require(supplementalBinding != null,
                        "Cold terraced targets have no published runtime owner");
                supplementalBinding.requireLive(terracedSurfaces, session, liveContext, server, epoch);
                require(server.m_177941_() == epoch,
                        "Prepared terraced supplemental plan belongs to another reload epoch");
            }
            if (surfaceOwner == null) {
                return;
            }
            require(server.m_177941_() == epoch
                            && CitySurfaceRuntime.INSTANCE.binding(server).orElse(null) == surfaceOwner,
                    "Prepared supplemental plan was revoked or belongs to another live surface binding");
        }
        /**
         * Saves the driver's cursor, moves it to each supplemental cell and writes the target only
         * when the current state differs by reference, then restores the cursor even on failure.
         * The surface state scope wraps the whole loop.
         */
        private void applySurface(ChunkDriver driver) {
            int x = driver.getX();
            int y = driver.getY();
            int z = driver.getZ();
            try (DtcNativeSurfaceStateScope.Scope ignored = DtcNativeSurfaceStateScope.enter(driver)) {
                for (Map.Entry<BlockPos, BlockState> entry : surfaceCells) {
                    driver.currentAbsolute(entry.getKey());
                    if (driver.getBlock() != entry.getValue()) {
                        driver.block(entry.getValue());
                    }
                }
            } finally {
                driver.current(x, y, z);
            }
        }

        /**
         * Reads each supplemental cell back from the chunk with m_8055_ and throws at the first
         * position whose state is not the same object as its target.
         */
        private void verifyFlushedSurface(ChunkAccess access) {
            for (Map.Entry<BlockPos, BlockState> entry : surfaceCells) {
                if (access.m_8055_(entry.getKey()) != entry.getValue()) {
                    throw new IllegalStateException("Native flush differs from its exact supplemental target at "
                            + entry.getKey());
                }
            }
        }
        /**
         * The V7 session must hold this chunk's exact plan: the terraced V5 plan root when
         * terraced, the native payload root, the V5 chunk root, and V6 calls equal to the prepared
         * descriptors. A missing V6 chunk throws from orElseThrow.
         */
        private void requireSession(AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
                AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext) throws IOException {
            var binding = session.binding(liveContext);
            if (terracedSurfaces != null) {
                require(binding.v5ExecutionPlanRootSha256().equals(terracedSurfaces.v5PlanRootSha256()),
                        "V7 session contains a different complete terraced V5 plan");
            }
            require(binding.nativePayloadPlanRootSha256().equals(payloadRoot), "V7 runtime roots differ from prepared native chunk");
            require(session.requireV5Chunk(liveContext, chunkX, chunkZ).canonicalRootSha256().equals(v5ChunkRoot),
                    "V7 session contains another V5 chunk");
            require(session.readChunk(liveContext, chunkX, chunkZ).orElseThrow().calls().equals(descriptors),
                    "V7 session contains another V6 floor closure");
        }

        public int chunkX() { return chunkX; }
        /**
         * Checks only the first floor, whose environment is shared by every floor.
         */
        private void requireLiveEnvironment(LostCityTerrainFeature feature, BuildingInfo info) {
            floors.get(0).requireLiveEnvironment(feature, info);
        }

        public int chunkZ() { return chunkZ; }
        public int floorCount() { return floors.size(); }
        DtcPreparedNativeEnvironment environment() { return floors.get(0).environment(); }
        public long blockWriteCount() { return blockWrites; }
        public long nbtWriteCount() { return nbtWrites; }
        public int postTodoHelperCount() { return postTodoHelperCount; }
        public String v5ChunkRootSha256() { return v5ChunkRoot; }
        public DtcNativeDriverObservationScope.ExactSurfacePlan supplementalInput() { return surface; }
        public boolean includesSupplementalSurfaces() { return surface.conditionalWrites(); }
        public int supplementalCellCount() { return surfaceCells.size(); }

        /** Bit-exact provenance ownership check without granting executor authority. */
        boolean ownsSupplementalInput(CitySurfaceRuntime.Binding owner, String expectedChunkRootSha256,
                Map<BlockPos, BlockState> exactTargets, Map<BlockPos, BlockState> exactApproaches) {
            // True only for a chunk with supplemental surfaces whose owner is this same object and
            // whose plan's V5 root, targets and approach states equal the given ones. This check
            // grants nothing, since authorizesWrites stays false.
            return includesSupplementalSurfaces() && surfaceOwner == owner
                    && surface.v5ChunkRootSha256().equals(expectedChunkRootSha256)
                    && surface.expectedWrites().equals(exactTargets)
                    && surface.nativeApproachInitialStates().equals(exactApproaches);
        }
        public boolean authorizesWrites() { return false; }
    }

    /** Supplemental targets must stay in the chunk and dimension and only touch ordinary native floor cells. */
    static void requireSupplementalOwnership(List<DtcNativePartWriteVerifier.PreparedExpectation> floors,
            DtcNativeDriverObservationScope.ExactSurfacePlan plan, int minimumY, int maximumYExclusive) {
        // The none() plan has no targets, so the Y range and floors are not consulted.
        if (plan == DtcNativeDriverObservationScope.ExactSurfacePlan.none()) {
            return;
        }
        // Any other plan must be conditional, must have a non-empty Y range, and must have at
        // least one floor.
        require(plan.conditionalWrites() && minimumY < maximumYExclusive && !floors.isEmpty(),
                "Invalid supplemental conditional/dimension input");
        DtcNativePartWriteVerifier.PreparedExpectation actualFloor = floors.get(0);
        // The floors span first to top inclusive and are stacked 6 apart by the constructor, so a
        // Y in that span maps to floor index (y - first) / 6. For example, first 64 and y 77 give
        // floor 2, and if that floor starts at 76 the level is 1.
        int first = actualFloor.worldOffsetY();
        int top = J17Lists.last(floors).worldMaximumY();
        for (Map.Entry<BlockPos, BlockState> entry : plan.expectedWrites().entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState target = entry.getValue();
            // floorDiv keeps negative coordinates in the right chunk: x = -3 falls in chunk -1,
            // not 0.
            require(Math.floorDiv(pos.m_123341_(), 16) == actualFloor.chunkX()
                            && Math.floorDiv(pos.m_123343_(), 16) == actualFloor.chunkZ()
                            && pos.m_123342_() >= minimumY && pos.m_123342_() < maximumYExclusive,
                    "Supplemental target escaped its selected chunk/dimension");
            // Each target must have m_155947_ false, m_60819_().m_76178_() true and m_60791_()
            // equal to zero.
            require(!target.m_155947_() && target.m_60819_().m_76178_() && target.m_60791_() == 0,
                    "Supplemental target is not dry, unpowered and blockentity-free");
            if (pos.m_123342_() >= first && pos.m_123342_() <= top) {
                DtcNativePartWriteVerifier.PreparedExpectation actual = floors.get((pos.m_123342_() - first) / 6);
                int level = pos.m_123342_() - actual.worldOffsetY();
                // The cell index packs level, local Z and local X as level*256 + z*16 + x, and
                // floorMod keeps local values in 0..15 (x = -3 gives 13). Level 1, z 2, x 13 gives
                // 301.
                int cell = (level << 8) | (Math.floorMod(pos.m_123343_(), 16) << 4) | Math.floorMod(pos.m_123341_(), 16);
                BlockState nativeApproach = plan.nativeApproachInitialStates().get(pos);
                // Without an approach override, the cell must be an ordinary skip in that floor;
                // with one, the floor's plain initial state there must match the override.
                require(level >= 0 && level < 6 && (nativeApproach == null
                                ? actual.isOrdinarySkip(cell)
                                : actual.matchesPlainInitialState(cell, nativeApproach)),
                        "Supplemental target overlaps an authored native/VOID/helper cell");
            } else {
                // Outside the floor span there is no floor to match, so only plain targets with no
                // approach override may lie there.
                require(!plan.nativeApproachInitialStates().containsKey(pos),
                        "Native approach override has no exact native source floor");
            }
        }
    }

    /**
     * Validated on construction: the root must be 64 lowercase hex digits, there must be at least
     * one part call, the observed floor count must equal the calls, and there must be exactly one
     * flush.
     */
    public record Receipt(int chunkX, int chunkZ, String v5ChunkRootSha256, int nativePartCalls,
                          DtcNativeDriverObservationScope.Receipt observations,
                          List<DtcNativePostTodoScope.Receipt> postTodoReceipts) {
        public Receipt {
            Objects.requireNonNull(v5ChunkRootSha256);
            Objects.requireNonNull(observations);
            postTodoReceipts = List.copyOf(Objects.requireNonNull(postTodoReceipts, "native post-todo receipts"));
            require(v5ChunkRootSha256.matches("[0-9a-f]{64}") && nativePartCalls > 0
                            && observations.floorCount() == nativePartCalls && observations.flushCount() == 1
                            && !observations.authorizesWrites() && !observations.worldEvidence(),
                    "Native call receipt differs from its exact completed observation");
            int helperCount = observations.helperRegistrations();
            require(postTodoReceipts.size() == (helperCount == 0 ? 0 : 1),
                    "Native receipt lacks its exact zero-or-one post-todo completion");
            if (!postTodoReceipts.isEmpty()) {
                DtcNativePostTodoScope.Receipt todo = postTodoReceipts.get(0);
                require(todo.chunkX() == chunkX && todo.chunkZ() == chunkZ
                                && todo.floorCount() == nativePartCalls && todo.helperCount() == helperCount
                                && todo.driverObservationRootSha256().equals(observations.rootSha256())
                                && todo.readCount() == helperCount
                                && todo.writeCount() >= helperCount && todo.writeCount() <= Math.multiplyExact(helperCount, 2)
                                && !todo.authorizesWrites() && !todo.worldEvidence(),
                        "Native post-todo receipt differs from its chunk/floor/helper/observation closure");
            }
        }

        public boolean worldEvidence() { return false; }
        public boolean authorizesWrites() { return false; }
    }

    /**
     * Each failed check throws IllegalStateException; inside executeBound's try, these are routed
     * to the failure latch.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
