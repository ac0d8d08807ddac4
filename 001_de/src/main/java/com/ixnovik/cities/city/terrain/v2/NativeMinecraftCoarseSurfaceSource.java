/*
 * Adapts the server's noise-based surface sampler to CoarseSurfaceSurveyor.Source so that a
 * planned coarse survey can run against it. A Context is built on the server thread. It captures
 * the level, reload state, resource owner, generator, random state, biome source, classifier
 * snapshot and structure probe, and from them a SourceDescriptor; every later call rechecks all of
 * them by identity and fails once anything has changed. openSurvey plans the request, scans the
 * chunk rectangle that covers every planned point for structure protection, and hands out at most
 * one active source at a time. That source accepts sample calls only in the plan's point order and
 * adds a protection flag to each observed noise fact. Any failure makes the source unusable for
 * good, and closing either the source or the context releases it.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.runtime.NaturalBiomeWorldgenRoot;

import java.util.Iterator;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Coarse surface source backed by Minecraft's noise surface sampler.
 * Results are noise estimates; the source is never runtime eligible and never authorizes materialization.
 */
public final class NativeMinecraftCoarseSurfaceSource implements CoarseSurfaceSurveyor.Source, AutoCloseable {
    private final Context context;
    private final CoarseSurfaceSurveyor.Request request;
    private final CoarseSurfaceSurveyor.Plan plan;
    private final PotentialStructureConflictProbe.Scan protection;
    /**
     * Walks the plan's points in their navigable key order; each sample call consumes exactly one
     * point, so the caller must follow that same order.
     */
    private final Iterator<SurfaceMesh.Point> remaining;
    private final MinecraftCapitalTerrainSampler.CoarseSurveySampler sampler;
    /**
     * Volatile because Context.close can set it directly on the active source.
     */
    private volatile boolean closed;
    /**
     * Set by the first exception in sample; afterwards requireLive rejects every call.
     */
    private boolean failed;

    private NativeMinecraftCoarseSurfaceSource(Context context, CoarseSurfaceSurveyor.Request request,
                                               CoarseSurfaceSurveyor.Plan plan,
                                               PotentialStructureConflictProbe.Scan protection) {
        this.context = context;
        this.request = request;
        this.plan = plan;
        this.protection = protection;
        this.remaining = plan.refinementLevelByPoint().navigableKeySet().iterator();
        // The tile count is zero unless the plan is a complete, chunk-aligned inventory of
        // four-sample tiles.
        this.sampler = context.sampler.openCoarseSurvey(completeEightBlockTileCount(plan));
    }

    public static Context prepareContext(MinecraftServer server,
                                         NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
                                         PotentialStructureConflictProbe structureProbe) {
        return new Context(server, classifier, structureProbe);
    }

    @Override
    public SourceDescriptor descriptor() {
        requireLive();
        return context.descriptor;
    }

    @Override
    public SurfaceFacts sample(int x, int z) {
        try {
            requireLive();
            // Samples must arrive in exactly the planned order.
            require(remaining.hasNext(), "Coarse survey has exhausted its planned samples");
            SurfaceMesh.Point point = remaining.next();
            require(point.x() == x && point.z() == z,
                    "Coarse sample is outside the next exact planned coordinate");
            // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1,
            // whereas x / 16 would give 0.
            int chunkX = Math.floorDiv(x, 16);
            int chunkZ = Math.floorDiv(z, 16);
            // The protection flag is only meaningful if the scan actually included this chunk, so
            // an uncovered chunk is a failure rather than an assumed CLEAR.
            require(protection.requestedChunks()
                            .contains(new PotentialStructureConflictProbe.Chunk(chunkX, chunkZ)),
                    "Coarse protection does not cover the sampled chunk");
            SurfaceFacts facts = facts(sampler.sampleObserved(x, z),
                    protection.blocks(chunkX, chunkZ) ? SurfaceFacts.Protection.PROTECTED
                            : SurfaceFacts.Protection.CLEAR);
            SurfaceMesh.validateFacts(context.descriptor, facts);
            // Liveness is checked again after sampling, so facts are not returned if the context
            // or world changed during the sampler call.
            requireLive();
            return facts;
        } catch (RuntimeException | Error e) {
            failed = true;
            throw e;
        }
    }

    public CoarseSurfaceSurveyor.Result survey() {
        requireLive();
        // CoarseSurfaceSurveyor.survey receives this source; sample enforces that its calls follow
        // the plan's point order.
        return CoarseSurfaceSurveyor.survey(request, this);
    }

    public int plannedSampleCount() {
        requireLive();
        return plan.totalSampleCount();
    }

    /**
     * This is a constant false whatever the state, matching the class contract that noise
     * estimates are never eligible.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    private void requireLive() {
        context.requireLive();
        // A source whose context has moved on, released it or closed it is dead even if close was
        // never called on the source itself.
        require(!closed && !failed && context.active == this,
                "Coarse survey is closed, failed or no longer owned by its context");
    }

    @Override
    public void close() {
        // The source is marked closed before it is released; release clears the context slot only
        // if this source still holds it.
        closed = true;
        context.release(this);
    }

    public static final class Context implements AutoCloseable {
        /**
         * Recorded at construction; requireThread compares every later call against this thread.
         */
        private final Thread thread = Thread.currentThread();
        private final MinecraftServer server;
        private final ServerLevel level;
        private final ResourceManager reload;
        private final ReloadableServerResources reloadable;
        private final ChunkGenerator generator;
        private final RandomState randomState;
        private final BiomeSource biomeSource;
        private final NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier;
        private final PotentialStructureConflictProbe structureProbe;
        private final String classifierBindingRoot;
        private final String structurePolicyRoot;
        private final SourceDescriptor descriptor;
        private final String materializationRootSha256;
        private final MinecraftCapitalTerrainSampler sampler;
        /**
         * Written under the synchronized openSurvey, release and close methods, and read without a
         * lock in requireLive, hence volatile.
         */
        private volatile NativeMinecraftCoarseSurfaceSource active;
        private volatile boolean closed;

        private Context(MinecraftServer server,
                        NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
                        PotentialStructureConflictProbe structureProbe) {
            this.server = Objects.requireNonNull(server, "actual coarse server");
            // The thread is checked before any further server state is read, so a context cannot
            // be prepared off-thread.
            requireThread();
            this.level = Objects.requireNonNull(server.m_129783_(), "actual coarse Overworld");
            this.reload = Objects.requireNonNull(server.m_177941_(), "actual coarse reload epoch");
            this.reloadable = Objects.requireNonNull(
                    server.getServerResources().f_206585_(), "actual coarse server-data owner");
            this.generator = level.m_7726_().m_8481_();
            this.randomState = level.m_7726_().m_214994_();
            this.biomeSource = generator.m_62218_();
            this.classifier = Objects.requireNonNull(classifier, "actual live classifier snapshot");
            this.structureProbe = Objects.requireNonNull(structureProbe, "actual ordinary structure probe");
            // The probe and classifier are validated against this server before their root hashes
            // are captured, so the stored roots belong to live objects.
            DtcCities.requireActiveStructureProbe(server, structureProbe);
            classifier.requireSource(server, reloadable);
            require(!structureProbe.isCapitalPlanningOnly(),
                    "Provisional capital protection cannot provide a coarse survey source");
            this.classifierBindingRoot = classifier.bindingRootSha256();
            this.structurePolicyRoot = structureProbe.structurePolicyRootSha256();
            NaturalBiomeWorldgenRoot.Capture materialization =
                    NaturalBiomeWorldgenRoot.capture(server);
            // The same captured root hash fills both identity slots of the descriptor.
            String identity = materialization.rootSha256();
            this.materializationRootSha256 = materialization.materializationRootSha256();
            // The exclusive top is the minimum Y plus the height; for example, -64 and 384 give
            // 320. addExact throws ArithmeticException instead of wrapping on overflow.
            this.descriptor = new SourceDescriptor(
                    level.m_7328_(), level.m_46472_().m_135782_().toString(), level.m_141937_(),
                    Math.addExact(level.m_141937_(), level.m_141928_()), identity, identity,
                    classifier.rootSha256(), SourceDescriptor.Stage.NOISE_ESTIMATE);
            this.sampler = new MinecraftCapitalTerrainSampler(server);
            // The freshly built context must already pass the full consistency check that every
            // later call repeats.
            requireLive();
        }

        public SourceDescriptor descriptor() {
            requireLive();
            return descriptor;
        }

        public void requireSource(
                MinecraftServer expectedServer,
                NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot expectedClassifier) {
            // Identity comparison: an equal but distinct server or snapshot object is rejected.
            require(server == expectedServer && classifier == expectedClassifier,
                    "Coarse context belongs to a different server or classifier snapshot");
            requireLive();
        }

        public String materializationRootSha256() {
            requireLive();
            return materializationRootSha256;
        }

        public String structurePolicyRootSha256() {
            requireLive();
            return structurePolicyRoot;
        }

        public synchronized NativeMinecraftCoarseSurfaceSource openSurvey(
                CoarseSurfaceSurveyor.Request request) {
            // Planning runs first, so an invalid request throws before any scan or change to the
            // active slot.
            CoarseSurfaceSurveyor.Plan plan = CoarseSurfaceSurveyor.plan(request);
            requireLive();
            // Only one survey may own the context; the previous one must close, fail through
            // context close, or be released first.
            require(active == null, "A coarse survey is already active in this context");
            PotentialStructureConflictProbe.Rectangle sampleChunks = sampleChunks(plan);
            PotentialStructureConflictProbe.Scan protection =
                    requireScan(plan, structurePolicyRoot, structureProbe.scan(sampleChunks));
            // The structure scan may take time, so liveness is checked again before the new source
            // is published.
            requireLive();
            active = new NativeMinecraftCoarseSurfaceSource(this, request, plan, protection);
            return active;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        private void requireThread() {
            require(Thread.currentThread() == thread && server.m_18695_(),
                    "Coarse source must remain on its preparing server thread");
        }

        private void requireLive() {
            requireThread();
            // A same-named but replaced Overworld or relevant service must not inherit an older descriptor.
            require(!closed && !server.m_129918_(), "Coarse context is closed or its server has stopped");
            DtcCities.requireActiveStructureProbe(server, structureProbe);
            classifier.requireSource(server, server.getServerResources().f_206585_());
            // Every captured object is compared with its current server-side counterpart by
            // identity, and the descriptor fields are recomputed and compared. Any replacement
            // therefore fails here instead of letting the descriptor stay in use.
            require(!closed
                            && server.m_129783_() == level
                            && level.m_7654_() == server
                            && server.m_177941_() == reload
                            && server.getServerResources().f_206585_() == reloadable
                            && level.m_7726_().m_8481_() == generator
                            && level.m_7726_().m_214994_() == randomState
                            && generator.m_62218_() == biomeSource
                            && level.m_7328_() == descriptor.worldSeed()
                            && level.m_46472_().m_135782_().toString().equals(descriptor.dimensionId())
                            && level.m_141937_() == descriptor.minimumY()
                            && Math.addExact(level.m_141937_(), level.m_141928_())
                            == descriptor.maximumYExclusive()
                            && classifier.bindingRootSha256().equals(classifierBindingRoot)
                            && classifier.rootSha256().equals(descriptor.classifierRootSha256())
                            && !structureProbe.isCapitalPlanningOnly()
                            && structureProbe.structurePolicyRootSha256().equals(structurePolicyRoot),
                    "Coarse world, reload, classifier or structure-policy epoch changed");
        }

        private synchronized void release(NativeMinecraftCoarseSurfaceSource source) {
            // A stale source closing late cannot clear the slot of a newer active survey.
            if (active == source) {
                active = null;
            }
        }

        @Override
        public synchronized void close() {
            // The active source is marked closed directly, so its next call fails even though its
            // own close never ran.
            closed = true;
            if (active != null) {
                active.closed = true;
                active = null;
            }
        }
    }

    /**
     * Returns how many complete four-sample tiles the coarse plan forms, or 0 when it is not such
     * an inventory. A plan qualifies only with no refinement-only samples, coverage bounds on the
     * 16-block chunk grid, even column counts in both axes and a coarse sample count divisible by
     * four. For example, an aligned plan of 64 coarse samples yields 16 tiles.
     */
    static int completeEightBlockTileCount(CoarseSurfaceSurveyor.Plan plan) {
        Objects.requireNonNull(plan, "coarse sample plan");
        if (plan.refinementOnlySampleCount() != 0) {
            return 0;
        }
        CoarseSurfaceSurveyor.Coverage coverage = plan.coverage();
        if (Math.floorMod(coverage.minX(), 16) != 0
                || Math.floorMod(coverage.minZ(), 16) != 0
                || Math.floorMod(coverage.maxXExclusive(), 16) != 0
                || Math.floorMod(coverage.maxZExclusive(), 16) != 0
                || Math.floorMod(plan.coarseColumnsX(), 2) != 0
                || Math.floorMod(plan.coarseColumnsZ(), 2) != 0
                || Math.floorMod(plan.coarseSampleCount(), 4) != 0) {
            return 0; // Not a complete tile inventory.
        }
        int tiles = plan.coarseSampleCount() / 4;
        // A qualifying plan with zero coarse samples passes the checks above but throws here
        // instead of returning 0.
        require(tiles > 0 && tiles <= 4096,
                "Complete coarse tile inventory exceeds the existing sample budget");
        return tiles;
    }

    static PotentialStructureConflictProbe.Rectangle sampleChunks(CoarseSurfaceSurveyor.Plan plan) {
        Objects.requireNonNull(plan, "coarse sample plan");
        // An empty plan would leave the bounds at their MAX_VALUE and MIN_VALUE starting values,
        // so it is rejected first.
        require(plan.totalSampleCount() > 0 && plan.totalSampleCount() <= 16384,
                "Coarse sample inventory is empty or exceeds its budget");
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        // For example, points at x = -1 and x = 31 give chunk columns -1 and 1, so the rectangle
        // spans chunk X -1 through 1 inclusive.
        for (SurfaceMesh.Point point : plan.refinementLevelByPoint().keySet()) {
            int chunkX = Math.floorDiv(point.x(), 16);
            int chunkZ = Math.floorDiv(point.z(), 16);
            minChunkX = Math.min(minChunkX, chunkX);
            minChunkZ = Math.min(minChunkZ, chunkZ);
            maxChunkX = Math.max(maxChunkX, chunkX);
            maxChunkZ = Math.max(maxChunkZ, chunkZ);
        }
        // Smallest chunk rectangle containing every planned sample.
        PotentialStructureConflictProbe.Rectangle rectangle =
                new PotentialStructureConflictProbe.Rectangle(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
        // The chunk count is compared as a long, so a very wide rectangle cannot overflow past the
        // cap of 16384.
        require(rectangle.chunkCount() <= 16384L,
                "Coarse protection scan exceeds the existing sample budget");
        return rectangle;
    }

    static PotentialStructureConflictProbe.Scan requireScan(
            CoarseSurfaceSurveyor.Plan plan,
            String expectedStructurePolicyRoot,
            PotentialStructureConflictProbe.Scan scan) {
        Objects.requireNonNull(scan, "actual complete coarse structure scan");
        // The rectangle is recomputed from the plan instead of trusting the scan, so a scan of
        // different bounds fails.
        PotentialStructureConflictProbe.Rectangle expected = sampleChunks(plan);
        require(expected.equals(scan.requestedChunks())
                        && scan.structurePolicyRootSha256().equals(expectedStructurePolicyRoot),
                "Coarse protection scan differs from exact sample bounds or policy root");
        return scan;
    }

    static SurfaceFacts facts(MinecraftCapitalTerrainSampler.SurfaceObservation observation,
                              SurfaceFacts.Protection protection) {
        Objects.requireNonNull(observation, "actual noise surface observation");
        CapitalTerrainSample terrain =
                Objects.requireNonNull(observation.terrain(), "actual noise terrain facts");
        // Hydrology is mapped by constant name; any name outside these five throws
        // IllegalStateException instead of being guessed.
        SurfaceFacts.Hydrology hydrology = switch (terrain.hydrology().name()) {
            case "DRY" -> SurfaceFacts.Hydrology.DRY;
            case "OCEAN" -> SurfaceFacts.Hydrology.OCEAN;
            case "RIVER" -> SurfaceFacts.Hydrology.RIVER;
            case "BEACH" -> SurfaceFacts.Hydrology.BEACH;
            case "LAKE" -> SurfaceFacts.Hydrology.LAKE;
            default -> throw new IllegalStateException("Unsupported native coarse hydrology");
        };
        return new SurfaceFacts(
                SurfaceFacts.Fact.known(terrain.surfaceY()),
                SurfaceFacts.Fact.known(terrain.oceanFloorY()),
                observation.biomeId().map(SurfaceFacts.Fact::known).orElseGet(SurfaceFacts.Fact::unknown),
                SurfaceFacts.Fact.known(hydrology),
                SurfaceFacts.Fact.known(protection));
    }

    /**
     * Every consistency failure in this class surfaces as IllegalStateException with the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
