/*
 * Applies one chunk's supplemental target block states through the Lost Cities ChunkDriver on the
 * chunk already handed to it, with no native building tiles. PreparedChunk.prepare checks a
 * persisted V5 chunk against a prepared supplemental plan. execute then checks the V7 session and
 * live world and points the driver at this region and chunk. It queues each target, flushes once
 * and confirms the chunk holds every target exactly. Any IOException, runtime exception or linkage
 * error goes to NativeLostCitiesFailureState.INSTANCE.fail, whose result is thrown. The returned
 * Receipt accepts only a single flush in which every surface read became a write or was already
 * equal.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.GenerationContext;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Executes a prepared supplemental-only chunk slice through the Lost Cities chunk driver
 * on the chunk it has already supplied.
 */
public final class DtcTerracedSupplementalChunkExecutor {
    private DtcTerracedSupplementalChunkExecutor() {}

    /**
     * The order matters: session, live and block-entity checks run before the driver is touched,
     * and liveness is rechecked after targets are queued, after the flush is observed and after
     * heightmaps are finished.
     */
    static Receipt execute(
            LostCityTerrainFeature feature,
            WorldGenRegion region,
            ChunkAccess access,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
            AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext,
            PreparedChunk prepared,
            DtcTerracedWorkMetrics metrics,
            Object reloadEpoch,
            DtcTerracedSupplementalRuntimeBinding runtimeBinding,
            DtcTerracedSupplementalStructureBinding structureBinding) {
        Objects.requireNonNull(feature, "native feature");
        Objects.requireNonNull(region, "exact generation region");
        Objects.requireNonNull(access, "already supplied own chunk");
        Objects.requireNonNull(session, "exact V7 chunk session");
        Objects.requireNonNull(liveContext, "live V7 context");
        Objects.requireNonNull(prepared, "cold supplemental slice");
        Objects.requireNonNull(metrics, "bound work metrics");
        Objects.requireNonNull(reloadEpoch, "current reload epoch");
        Objects.requireNonNull(runtimeBinding, "published supplemental lifetime");
        Objects.requireNonNull(structureBinding, "certified supplemental target binding");

        // Read before the try so the failure message has coordinates even when the first check
        // throws.
        MinecraftServer server = region.m_6018_().m_7654_();
        int x = access.m_7697_().f_45578_;
        int z = access.m_7697_().f_45579_;
        try {
            prepared.requireSession(session, liveContext);
            prepared.requireLive(feature, region, access, session, liveContext,
                    reloadEpoch, runtimeBinding, structureBinding);
            // Runs over the target positions before any state is queued.
            DtcNativeSupplementalBlockEntityGuard.preflight(
                    access, prepared.slice.targetStates().keySet());
            Receipt receipt;
            try (DtcTerracedWorkMetrics.Scope ignored =
                         metrics.time(DtcTerracedWorkMetrics.Phase.CHUNK_MATERIALIZATION);
                 GenerationContext.Scope generationContext =
                         GenerationContext.open(region, region.m_7328_(),
                                 region.m_6018_().m_46472_(), x, z)) {
                // Point the driver at this region and chunk; the previous ones are restored below.
                ChunkDriver driver = feature.getDriver();
                LevelAccessor previousRegion = driver.getRegion();
                ChunkAccess previousPrimer = driver.getPrimer();
                // The previous region and primer are restored in the finally below, even if apply
                // or the flush throws.
                driver.setPrimer(region, access);
                try (DtcNativeDriverObservationScope observation =
                             DtcNativeDriverObservationScope.openSupplemental(
                                     driver, access, prepared.slice.surfaceInput(), metrics)) {
                    prepared.apply(driver);
                    // Rechecked after queuing and before flushing, so a stale session or epoch
                    // stops execution before the flush.
                    prepared.requireLive(feature, region, access, session, liveContext,
                            reloadEpoch, runtimeBinding, structureBinding);
                    observation.beginFlush();
                    driver.actuallyGenerate(access);
                    prepared.verifyFlushed(access);
                    DtcNativeDriverObservationScope.Receipt observations =
                            observation.finish();
                    observation.close();
                    // A floor or helper registration means the driver did more than the
                    // conditional target writes.
                    require(observations.floorCount() == 0
                                    && observations.helperRegistrations() == 0,
                            "Supplemental-only execution observed an invented native floor/helper");
                    prepared.requireLive(feature, region, access, session, liveContext,
                            reloadEpoch, runtimeBinding, structureBinding);
                    // Finishes the heightmap closure on this chunk and records the number of cells
                    // it read.
                    metrics.recordHeightmapCellReads(prepared.heightmaps.finish(access));
                    prepared.requireLive(feature, region, access, session, liveContext,
                            reloadEpoch, runtimeBinding, structureBinding);
                    metrics.recordBlockWrites(observations.surfaceWriteCount());
                    // The Receipt constructor re-validates the observations and throws
                    // IllegalStateException on a mismatch, which the catch below routes to the
                    // failure state.
                    receipt = new Receipt(x, z, prepared.slice.v5ChunkRootSha256(),
                            prepared.slice.rootSha256(), observations);
                } finally {
                    driver.setPrimer(previousRegion, previousPrimer);
                }
            }
            return receipt;
        } catch (IOException | RuntimeException | LinkageError exception) {
            // The failure state builds the exception that is thrown, with the chunk coordinates in
            // its message.
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Prepared supplemental chunk failed at " + x + "," + z, exception);
        }
    }

    /** A supplemental-only chunk slice checked against its persisted V5 chunk. */
    public static final class PreparedChunk {
        /**
         * The plan, its slice for this chunk and the prepared heightmap closure are fixed at
         * preparation and reused by every check.
         */
        private final DtcTerracedPreparedSupplementalPlan plan;
        private final DtcTerracedPreparedSupplementalPlan.Slice slice;
        private final DtcNativeHeightmapClosure.Prepared heightmaps;

        private PreparedChunk(
                TerracedCityExecutionPlanV5.ChunkExecution v5,
                DtcTerracedPreparedSupplementalPlan plan) {
            Objects.requireNonNull(v5, "exact persisted V5 chunk");
            this.plan = Objects.requireNonNull(plan, "genuine S8/core-agreement plan");
            plan.requirePreparedEnvironment();
            // Refuses chunks with native tile actions and chunks with no recipes.
            require(v5.nativeTileActions().isEmpty() && !v5.recipes().isEmpty(),
                    "Supplemental-only preparation cannot accept a building tile or empty chunk");
            slice = plan.requireChunk(v5.position().x(), v5.position().z());
            // The slice must match the V5 chunk root and have one ordered target per declared
            // recipe cell. Its surface input must use conditional writes and have no native
            // approach initial states.
            require(slice.v5ChunkRootSha256().equals(v5.canonicalRootSha256())
                            && !slice.orderedTargets().isEmpty()
                            && slice.orderedTargets().size() == v5.declaredRecipeCells()
                            && slice.surfaceInput().conditionalWrites()
                            && slice.surfaceInput().nativeApproachInitialStates().isEmpty(),
                    "Supplemental-only source/V5/target closure differs");
            // Heightmap closure is prepared from the target positions only.
            heightmaps = DtcNativeHeightmapClosure.prepareSurface(
                    chunkX(), chunkZ(), slice.targetStates().keySet());
        }

        public static PreparedChunk prepare(
                TerracedCityExecutionPlanV5.ChunkExecution v5,
                DtcTerracedPreparedSupplementalPlan plan) {
            return new PreparedChunk(v5, plan);
        }

        private void requireSession(
                AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
                AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext)
                throws IOException {
            // The whole-plan and native-payload roots published in V7 must equal the plan's.
            AtomicTerracedRuntimeBindingV7Store.Binding published =
                    session.binding(liveContext);
            require(published.v5ExecutionPlanRootSha256()
                            .equals(plan.v5PlanRootSha256())
                            && published.nativePayloadPlanRootSha256()
                            .equals(plan.nativePayloadPlanRootSha256()),
                    "Supplemental-only V7 whole-plan or native-payload root differs");
            TerracedCityExecutionPlanV5.ChunkExecution v5 =
                    session.requireV5Chunk(liveContext, chunkX(), chunkZ());
            // An empty readChunk result means no native calls are stored for this chunk.
            require(v5.canonicalRootSha256().equals(slice.v5ChunkRootSha256())
                            && v5.nativeTileActions().isEmpty()
                            && session.readChunk(liveContext, chunkX(), chunkZ()).isEmpty(),
                    "Supplemental-only V7 slice differs or contains native calls");
        }

        private void requireLive(
                LostCityTerrainFeature feature,
                WorldGenRegion region,
                ChunkAccess access,
                AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
                AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext,
                Object reloadEpoch,
                DtcTerracedSupplementalRuntimeBinding runtimeBinding,
                DtcTerracedSupplementalStructureBinding structureBinding) {
            MinecraftServer server = region.m_6018_().m_7654_();
            // Own chunk only: the supplied chunk must be the prepared chunk and the region's
            // centre.
            require(access.m_7697_().f_45578_ == chunkX()
                            && access.m_7697_().f_45579_ == chunkZ()
                            && region.m_143488_().equals(access.m_7697_()),
                    "Supplemental-only execution cannot use a neighbour chunk");
            runtimeBinding.requireLive(plan, session, liveContext, server, reloadEpoch);
            structureBinding.requireLive(plan, region, access);
            // Identity comparison: the reload epoch must be the very object the server currently
            // returns.
            require(server.m_177941_() == reloadEpoch,
                    "Supplemental-only execution belongs to a stale reload epoch");
            // The provider must wrap this exact region with matching type and dimension, and edit
            // mode must be off.
            require(feature.provider.getWorld() == region
                            && Level.f_46428_.equals(feature.provider.getType())
                            && Level.f_46428_.equals(feature.provider.dimension())
                            && !feature.profile.EDITMODE,
                    "Supplemental-only native feature has a foreign provider or editor side effects");
            AtomicTerracedRuntimeBindingV7Store.Binding binding =
                    session.binding(liveContext);
            // addExact throws on int overflow instead of producing a wrong exclusive top; for
            // example a minimum of -64 and a height of 384 give 320.
            int maximumY = Math.addExact(region.m_141937_(), region.m_141928_());
            require(binding.worldSeed() == region.m_7328_()
                            && binding.dimensionId()
                            .equals(region.m_6018_().m_46472_().m_135782_().toString())
                            && binding.minimumY() == region.m_141937_()
                            && binding.maximumYExclusive() == maximumY
                            && access.m_141937_() == region.m_141937_()
                            && access.m_141928_() == region.m_141928_(),
                    "Supplemental-only V7 world/dimension or own-chunk height differs");
        }

        /**
         * Saves the driver cursor, queues each target in orderedTargets order and restores the
         * cursor in the finally, even if a write throws.
         */
        private void apply(ChunkDriver driver) {
            int x = driver.getX();
            int y = driver.getY();
            int z = driver.getZ();
            try (DtcNativeSurfaceStateScope.Scope ignored =
                         DtcNativeSurfaceStateScope.enter(driver)) {
                for (Map.Entry<BlockPos, BlockState> target : slice.orderedTargets()) {
                    driver.currentAbsolute(target.getKey());
                    // Reference comparison: a cell already holding this state instance is not
                    // written again.
                    if (driver.getBlock() != target.getValue()) {
                        driver.block(target.getValue());
                    }
                }
            } finally {
                driver.current(x, y, z);
            }
        }

        /**
         * After the flush, every target position must hold exactly the target state instance,
         * again compared by reference.
         */
        private void verifyFlushed(ChunkAccess original) {
            for (Map.Entry<BlockPos, BlockState> target : slice.orderedTargets()) {
                if (original.m_8055_(target.getKey()) != target.getValue()) {
                    throw new IllegalStateException(
                            "Native flush differs from the exact supplemental target at "
                                    + target.getKey());
                }
            }
        }

        public int chunkX() {
            return slice.chunkX();
        }
        public int chunkZ() {
            return slice.chunkZ();
        }
        public int targetCellCount() {
            return slice.orderedTargets().size();
        }
        public String v5ChunkRootSha256() {
            return slice.v5ChunkRootSha256();
        }
        /**
         * Constant false, like authorizesWrites below.
         */
        public boolean runtimeEligible() {
            return false;
        }
        public boolean authorizesWrites() {
            return false;
        }
    }

    /**
     * Evidence of one supplemental-only execution; the compact constructor rejects observations
     * that break the conditional cell and flush rules.
     */
    public record Receipt(
            int chunkX,
            int chunkZ,
            String v5ChunkRootSha256,
            String preparedSliceRootSha256,
            DtcNativeDriverObservationScope.Receipt observations) {
        public Receipt {
            Objects.requireNonNull(v5ChunkRootSha256);
            Objects.requireNonNull(preparedSliceRootSha256);
            Objects.requireNonNull(observations);
            // Roots must be 64 lowercase hex characters. Reads must equal writes plus
            // already-equal cells; for example 10 reads with 7 writes and 3 already-equal cells
            // pass.
            require(v5ChunkRootSha256.matches("[0-9a-f]{64}")
                            && preparedSliceRootSha256.matches("[0-9a-f]{64}")
                            && observations.floorCount() == 0
                            && observations.helperRegistrations() == 0
                            && observations.flushCount() == 1
                            && observations.surfaceReadCount() > 0
                            && observations.surfaceReadCount()
                            == observations.surfaceWriteCount()
                            + observations.surfaceAlreadyEqualCount()
                            && !observations.worldEvidence()
                            && !observations.authorizesWrites(),
                    "Supplemental-only receipt differs from its exact conditional cell/flush closure");
        }
        /**
         * Constant false, like authorizesWrites below.
         */
        public boolean worldEvidence() {
            return false;
        }
        public boolean authorizesWrites() {
            return false;
        }
    }

    /**
     * Throws IllegalStateException, unlike the IllegalArgumentException used by the state slice's
     * helper.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
