/*
 * Watches one Lost Cities chunk driver through a fixed sequence of phases on one thread and turns
 * what it saw into a hashed receipt. A native chunk opens with its prepared floors. It may then
 * enter a surface phase, where the floors' staged state is verified and the supplemental cells are
 * counted. It then begins the flush, which checks the staged targets, and finishes by checking the
 * flushed chunk. A supplemental-only chunk counts its cells at open and goes straight to the
 * flush. The open scope is published in a thread-local so the static region-lookup hooks can
 * reject lookups of other chunks, and the first failure is kept and rethrown by every later phase
 * call.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mcjty.lostcities.worldgen.ChunkDriver;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Observes one Lost Cities chunk driver while DTC runs prepared native floors and supplemental
 * cells through it, on the generating thread. Before the surface phase (or the flush) the
 * driver's staged view of every prepared floor is read back and verified; the surface phase is
 * counted as reads, writes and cells already holding their target; after the flush the chunk must
 * hold every supplemental target. Chunk lookups the driver makes on its own region while the scope
 * is open must stay on the scope's chunk. The receipt is evidence of the observation only: it
 * neither authorizes writes nor stands for world state.
 */
public final class DtcNativeDriverObservationScope implements AutoCloseable {
    /**
     * Prefix of both hash domains: the receipt hashes under it, and surface plans hash under it
     * plus ":surface".
     */
    public static final String SCHEMA = "dtc-cities:native-driver-observation:v1";
    /**
     * Holds this thread's open scope so the static lookup hooks can reach it; open refuses to
     * publish a second one.
     */
    private static final ThreadLocal<DtcNativeDriverObservationScope> ACTIVE = new ThreadLocal<>();

    /**
     * Supplemental-only scopes also use FLOORS as their pre-flush phase. CLOSED can be reached
     * from any phase.
     */
    private enum Phase { FLOORS, SURFACE, FLUSH, FINISHED, CLOSED }

    private final ChunkDriver driver;
    private final ChunkAccess chunk;
    /**
     * Captured from the driver at open. Lookups on any other object are ignored, and guard fails
     * if the driver's region changes.
     */
    private final Object region;
    private final List<DtcNativePartWriteVerifier.PreparedExpectation> floors;
    private final ExactSurfacePlan surface;
    private final boolean supplementalOnly;
    private final Thread owner = Thread.currentThread();
    private final List<DtcNativePartWriteVerifier.Receipt> floorReceipts = new ArrayList<>();
    private Phase phase = Phase.FLOORS;
    private boolean floorsObserved;
    private boolean surfaceCounted;
    /**
     * Only ever 0 or 1: beginFlush moves from FLOORS or SURFACE to FLUSH and neither phase is
     * entered again, so a finished receipt always carries 1.
     */
    private int flushCount;
    private long surfaceReads;
    private long surfaceWrites;
    private long surfaceAlreadyEqual;
    private int regionChunkAccesses;
    /**
     * True between the before and after hooks of one lookup; a second before hook in that gap
     * counts as a nested lookup.
     */
    private boolean pendingRegionAccess;
    /**
     * The first failure raised. Later fail calls return it unchanged and guard rethrows it, so a
     * scope that failed once cannot advance.
     */
    private IllegalStateException failure;

    private DtcNativeDriverObservationScope(ChunkDriver driver, ChunkAccess chunk,
            List<DtcNativePartWriteVerifier.PreparedExpectation> floors, ExactSurfacePlan surface,
            boolean supplementalOnly) {
        this.driver = driver;
        this.chunk = chunk;
        this.region = driver.getRegion();
        // Copied, so later changes to the caller's list do not change what is observed.
        this.floors = List.copyOf(floors);
        this.surface = surface;
        this.supplementalOnly = supplementalOnly;
    }

    /** Opens the observation of a native chunk: its prepared floors and optional supplemental cells. */
    static DtcNativeDriverObservationScope openPrepared(ChunkDriver driver, ChunkAccess chunk,
            List<DtcNativePartWriteVerifier.PreparedExpectation> floors, ExactSurfacePlan surface,
            DtcTerracedWorkMetrics metrics) {
        Objects.requireNonNull(floors, "prepared native floors");
        // For example, an empty list or 65 floors throws before any scope is published.
        require(!floors.isEmpty() && floors.size() <= 64, "Native observation needs 1..64 prepared floors");
        return open(driver, chunk, floors, surface, metrics, false);
    }

    /** Opens the observation of a supplemental-only chunk, which runs no native floor. */
    static DtcNativeDriverObservationScope openSupplemental(ChunkDriver driver, ChunkAccess chunk,
            ExactSurfacePlan surface, DtcTerracedWorkMetrics metrics) {
        Objects.requireNonNull(surface, "supplemental surface input");
        // none() is not conditional and is rejected here, so a supplemental scope always has at
        // least one cell.
        require(surface.conditionalWrites(), "Supplemental observation needs conditional surface input");
        DtcNativeDriverObservationScope scope = open(driver, chunk, List.of(), surface, metrics, true);
        // Nothing is staged yet, so the counts are those of the chunk itself.
        scope.countSurface();
        return scope;
    }

    private static DtcNativeDriverObservationScope open(ChunkDriver driver, ChunkAccess chunk,
            List<DtcNativePartWriteVerifier.PreparedExpectation> floors, ExactSurfacePlan surface,
            DtcTerracedWorkMetrics metrics, boolean supplementalOnly) {
        Objects.requireNonNull(driver, "native chunk driver");
        Objects.requireNonNull(chunk, "native chunk");
        Objects.requireNonNull(surface, "supplemental surface input");
        Objects.requireNonNull(metrics, "bound work metrics");
        // Checked before any state is set, so a failed open leaves ACTIVE untouched.
        require(ACTIVE.get() == null, "Native driver observations cannot nest");
        require(driver.getPrimer() == chunk && driver.getRegion() != null,
                "Native driver is not pointed at the observed chunk");
        // Every prepared floor and every surface cell must belong to this chunk, or open throws
        // before the scope is published.
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;
        for (DtcNativePartWriteVerifier.PreparedExpectation floor : floors) {
            require(floor.chunkX() == chunkX && floor.chunkZ() == chunkZ, "Prepared native floor belongs to another chunk");
        }
        for (BlockPos position : surface.expectedWrites().keySet()) {
            require(Math.floorDiv(position.m_123341_(), 16) == chunkX && Math.floorDiv(position.m_123343_(), 16) == chunkZ,
                    "Supplemental surface cell belongs to another chunk");
        }
        DtcNativeDriverObservationScope scope =
                new DtcNativeDriverObservationScope(driver, chunk, floors, surface, supplementalOnly);
        // Published last, after every check has passed.
        ACTIVE.set(scope);
        return scope;
    }

    /** Called before the region's chunk lookup; a lookup of another chunk by the observed driver fails. */
    public static void beforeRegionChunkAccess(Object world, int chunkX, int chunkZ) {
        DtcNativeDriverObservationScope scope = ACTIVE.get();
        // The hooks do nothing without an open scope on this thread, after close, or on another
        // region. A FINISHED scope still checks lookups.
        if (scope == null || scope.phase == Phase.CLOSED || world != scope.region) {
            return;
        }
        if (scope.pendingRegionAccess) {
            // fail is thrown before the flag is set, so the scope ends up failed but not pending.
            throw scope.fail("Native driver observation saw a nested chunk lookup");
        }
        if (chunkX != scope.chunk.m_7697_().f_45578_ || chunkZ != scope.chunk.m_7697_().f_45579_) {
            // Any lookup of a chunk other than the observed one fails.
            throw scope.fail("Native driver looked up neighbour chunk " + chunkX + "," + chunkZ);
        }
        scope.pendingRegionAccess = true;
    }

    /** Called after the region's chunk lookup with its result, which must be the observed chunk. */
    public static void afterRegionChunkAccess(Object world, ChunkAccess access) {
        DtcNativeDriverObservationScope scope = ACTIVE.get();
        // Without a matching before hook the result is ignored, so an after hook whose before hook
        // threw or returned early has no effect.
        if (scope == null || scope.phase == Phase.CLOSED || world != scope.region || !scope.pendingRegionAccess) {
            return;
        }
        scope.pendingRegionAccess = false;
        if (access != scope.chunk) {
            throw scope.fail("Native driver chunk lookup returned a foreign chunk");
        }
        // addExact throws rather than wrapping past Integer.MAX_VALUE.
        scope.regionChunkAccesses = Math.addExact(scope.regionChunkAccesses, 1);
    }

    /** Every native floor has run; the supplemental cells are written next. */
    void beginSurfacePhase() {
        guard(Phase.FLOORS);
        // Only native scopes with a conditional plan have this phase. Floors are verified first;
        // the cells are then counted against the floors' staged result, before any supplemental
        // write.
        require(!supplementalOnly && surface.conditionalWrites(), "Native observation has no surface phase");
        observeFloors();
        countSurface();
        phase = Phase.SURFACE;
    }

    /** Everything is staged; the driver flushes next. */
    void beginFlush() {
        // Three paths arrive here: a native scope without a surface phase, from FLOORS, whose
        // floors are observed now; a supplemental scope from FLOORS, which has no floors; and a
        // native scope from SURFACE, whose floors were already observed.
        if (phase == Phase.FLOORS) {
            guard(Phase.FLOORS);
            if (!supplementalOnly) {
                // A native scope with a conditional plan must pass through beginSurfacePhase
                // first.
                require(!surface.conditionalWrites(), "Native observation skipped its surface phase");
                observeFloors();
            }
        } else {
            guard(Phase.SURFACE);
        }
        // Every target must now be staged in the driver. With the empty plan from none() there is
        // nothing to check.
        requireStagedSurface();
        flushCount++;
        phase = Phase.FLUSH;
    }

    /** The flush has run: the chunk must hold every supplemental target. */
    Receipt finish() {
        guard(Phase.FLUSH);
        // A lookup whose after hook never ran means the scope is ending in the middle of a lookup,
        // which fails.
        require(!pendingRegionAccess, "Native driver observation ended inside a chunk lookup");
        for (Map.Entry<BlockPos, BlockState> target : surface.expectedWrites().entrySet()) {
            // States are compared by reference, as in the staged checks.
            if (chunk.m_8055_(target.getKey()) != target.getValue()) {
                throw fail("Flushed chunk lacks its supplemental target at " + target.getKey());
            }
        }
        phase = Phase.FINISHED;
        // The surface counts come from countSurface, and the flush count is 1 by this point.
        return new Receipt(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, floorReceipts, flushCount,
                surfaceReads, surfaceWrites, surfaceAlreadyEqual, regionChunkAccesses, surface.rootSha256());
    }

    /** Ends the observation; a second close does nothing. */
    @Override
    public void close() {
        if (phase == Phase.CLOSED) {
            return;
        }
        // Checked before the phase changes, so a close from another thread leaves the scope open
        // and marks it failed.
        if (Thread.currentThread() != owner) {
            throw fail("Native driver observation closed on another thread");
        }
        phase = Phase.CLOSED;
        // ACTIVE is cleared only if it still holds this scope. close does not require finish, so
        // an abandoned observation can still be closed.
        if (ACTIVE.get() == this) {
            ACTIVE.remove();
        }
    }

    private void observeFloors() {
        // Floors are observed exactly once, in list order, each receiving its index.
        require(!floorsObserved, "Native floors were already observed");
        for (int index = 0; index < floors.size(); index++) {
            floorReceipts.add(floors.get(index).observeStaged(driver, chunk, index));
        }
        floorsObserved = true;
    }

    /** Reads the staged state of every supplemental cell, restoring the driver's cursor. */
    private void countSurface() {
        // Reads one cell per target through the driver's cursor, so reads always equal writes plus
        // alreadyEqual. Example: 3 targets of which 1 is already staged give 3/2/1.
        require(!surfaceCounted, "Supplemental cells were already counted");
        // The cursor is saved here and restored in finally, so the driver resumes where it was
        // even if a read throws.
        int x = driver.getX();
        int y = driver.getY();
        int z = driver.getZ();
        try {
            for (Map.Entry<BlockPos, BlockState> target : surface.expectedWrites().entrySet()) {
                driver.currentAbsolute(target.getKey());
                surfaceReads++;
                if (driver.getBlock() == target.getValue()) {
                    surfaceAlreadyEqual++;
                } else {
                    surfaceWrites++;
                }
            }
        } finally {
            driver.current(x, y, z);
        }
        surfaceCounted = true;
    }

    private void requireStagedSurface() {
        int x = driver.getX();
        int y = driver.getY();
        int z = driver.getZ();
        try {
            for (Map.Entry<BlockPos, BlockState> target : surface.expectedWrites().entrySet()) {
                driver.currentAbsolute(target.getKey());
                // Unlike countSurface, this treats any target that is not yet staged as a failure.
                if (driver.getBlock() != target.getValue()) {
                    throw fail("Driver did not stage the supplemental target at " + target.getKey());
                }
            }
        } finally {
            driver.current(x, y, z);
        }
    }

    private void guard(Phase required) {
        // Order matters: a stored failure wins over every other message. The ACTIVE identity check
        // also catches a scope whose thread-local entry was cleared or replaced.
        if (failure != null) {
            throw failure;
        }
        if (Thread.currentThread() != owner) {
            throw fail("Native driver observation used on another thread");
        }
        if (phase != required || ACTIVE.get() != this) {
            throw fail("Native driver observation is in phase " + phase + ", not " + required);
        }
        // The driver must still point at the same primer and the same region object it had at
        // open.
        if (driver.getPrimer() != chunk || driver.getRegion() != region) {
            throw fail("Native driver was re-pointed during its observation");
        }
    }

    private IllegalStateException fail(String message) {
        if (failure == null) {
            // The first message is the one kept, and the chunk suffix is added only once.
            failure = new IllegalStateException(message + " [chunk=" + chunk.m_7697_().f_45578_ + ","
                    + chunk.m_7697_().f_45579_ + "]");
        }
        return failure;
    }

    /**
     * Supplemental cells bound to one chunk: the target of every cell ({@code expectedWrites}, in
     * write order) and, for cells written over a native floor, the state the floor leaves there
     * first ({@code nativeApproachInitialStates}). {@link #none()} is the one plan without cells.
     */
    public static final class ExactSurfacePlan {
        /**
         * The single empty plan: no cells and not conditional, so only native scopes without a
         * surface phase can use it.
         */
        private static final ExactSurfacePlan NONE = new ExactSurfacePlan("", Map.of(), Map.of(), false);

        private final String v5ChunkRootSha256;
        private final Map<BlockPos, BlockState> expectedWrites;
        private final Map<BlockPos, BlockState> nativeApproachInitialStates;
        private final boolean conditional;
        private final String rootSha256;

        private ExactSurfacePlan(String v5ChunkRootSha256, Map<BlockPos, BlockState> expectedWrites,
                Map<BlockPos, BlockState> nativeApproachInitialStates, boolean conditional) {
            this.v5ChunkRootSha256 = v5ChunkRootSha256;
            this.expectedWrites = expectedWrites;
            this.nativeApproachInitialStates = nativeApproachInitialStates;
            this.conditional = conditional;
            // The root covers the V5 root, the conditional flag and both cell maps in their
            // iteration order, so changing any cell or the write order changes the hash input.
            TerraceRoots root = TerraceRoots.of(SCHEMA + ":surface");
            root.text(v5ChunkRootSha256);
            root.number(conditional ? 1 : 0);
            hashCells(root, expectedWrites);
            hashCells(root, nativeApproachInitialStates);
            this.rootSha256 = root.finish();
        }

        /** The plan without supplemental cells. */
        public static ExactSurfacePlan none() {
            return NONE;
        }

        /**
         * Conditional cells of one V5 chunk: at least one target, all in one chunk, with approach
         * states only for target cells.
         */
        public static ExactSurfacePlan conditional(String v5ChunkRootSha256, Map<BlockPos, BlockState> expectedWrites,
                Map<BlockPos, BlockState> nativeApproachInitialStates) {
            // Requires exactly 64 lowercase hex characters.
            require(v5ChunkRootSha256 != null && v5ChunkRootSha256.matches("[0-9a-f]{64}"),
                    "Supplemental surface needs its V5 chunk root");
            Objects.requireNonNull(expectedWrites, "supplemental targets");
            Objects.requireNonNull(nativeApproachInitialStates, "native approach states");
            require(!expectedWrites.isEmpty() && expectedWrites.size() <= 65_536,
                    "Supplemental surface target count is outside 1..65536");
            Map<BlockPos, BlockState> writes = copy(expectedWrites);
            Map<BlockPos, BlockState> approaches = copy(nativeApproachInitialStates);
            // Every approach state needs a target at the same position, but a target may lack an
            // approach state.
            require(writes.keySet().containsAll(approaches.keySet()), "Native approach state without its target");
            BlockPos first = writes.keySet().iterator().next();
            // All targets must fall in the same chunk as the first target in iteration order.
            for (BlockPos position : writes.keySet()) {
                require(Math.floorDiv(position.m_123341_(), 16) == Math.floorDiv(first.m_123341_(), 16)
                                && Math.floorDiv(position.m_123343_(), 16) == Math.floorDiv(first.m_123343_(), 16),
                        "Supplemental surface spans more than one chunk");
            }
            return new ExactSurfacePlan(v5ChunkRootSha256, writes, approaches, true);
        }

        private static Map<BlockPos, BlockState> copy(Map<BlockPos, BlockState> cells) {
            Map<BlockPos, BlockState> copy = new LinkedHashMap<>();
            for (Map.Entry<BlockPos, BlockState> entry : cells.entrySet()) {
                // Keys are stored as returned by m_7949_(). Two input keys that are equal after
                // that are rejected as duplicates, and a null key or state throws.
                require(copy.put(Objects.requireNonNull(entry.getKey(), "surface position").m_7949_(),
                        Objects.requireNonNull(entry.getValue(), "surface state")) == null, "Duplicate surface cell");
            }
            // Insertion-ordered and read-only, so the write order is kept and the plan cannot
            // change afterwards.
            return Collections.unmodifiableMap(copy);
        }

        public boolean conditionalWrites() { return conditional; }
        public Map<BlockPos, BlockState> expectedWrites() { return expectedWrites; }
        public Map<BlockPos, BlockState> nativeApproachInitialStates() { return nativeApproachInitialStates; }
        public String v5ChunkRootSha256() { return v5ChunkRootSha256; }
        public String rootSha256() { return rootSha256; }
    }

    /** What one observation saw. */
    public static final class Receipt {
        private final int chunkX;
        private final int chunkZ;
        private final List<DtcNativePartWriteVerifier.Receipt> floorObservations;
        private final int flushCount;
        private final long surfaceReadCount;
        private final long surfaceWriteCount;
        private final long surfaceAlreadyEqualCount;
        private final int regionChunkAccesses;
        private final int helperRegistrations;
        private final String rootSha256;

        private Receipt(int chunkX, int chunkZ, List<DtcNativePartWriteVerifier.Receipt> floors, int flushCount,
                long surfaceReads, long surfaceWrites, long surfaceAlreadyEqual, int regionChunkAccesses,
                String surfaceRoot) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.floorObservations = List.copyOf(floors);
            this.flushCount = flushCount;
            this.surfaceReadCount = surfaceReads;
            this.surfaceWriteCount = surfaceWrites;
            this.surfaceAlreadyEqualCount = surfaceAlreadyEqual;
            this.regionChunkAccesses = regionChunkAccesses;
            // The helper counts of all floors are summed with addExact. The total itself is not
            // hashed into the root.
            int helpers = 0;
            for (DtcNativePartWriteVerifier.Receipt floor : floorObservations) {
                helpers = Math.addExact(helpers, floor.helperRegistrations());
            }
            this.helperRegistrations = helpers;
            // Hash order: chunk coordinates; the floor count and each floor root; the flush count;
            // the surface root; the three surface counts as one slash-joined text; then the lookup
            // count.
            TerraceRoots root = TerraceRoots.of(SCHEMA);
            root.number(chunkX);
            root.number(chunkZ);
            root.number(floorObservations.size());
            for (DtcNativePartWriteVerifier.Receipt floor : floorObservations) {
                root.text(floor.rootSha256());
            }
            root.number(flushCount);
            root.text(surfaceRoot);
            root.text(surfaceReads + "/" + surfaceWrites + "/" + surfaceAlreadyEqual);
            root.number(regionChunkAccesses);
            this.rootSha256 = root.finish();
        }

        public int chunkX() { return chunkX; }
        public int chunkZ() { return chunkZ; }
        public int floorCount() { return floorObservations.size(); }
        public List<DtcNativePartWriteVerifier.Receipt> floorObservations() { return floorObservations; }
        public int flushCount() { return flushCount; }
        /** Helper cells the driver staged over all floors. */
        public int helperRegistrations() { return helperRegistrations; }
        public long surfaceReadCount() { return surfaceReadCount; }
        public long surfaceWriteCount() { return surfaceWriteCount; }
        public long surfaceAlreadyEqualCount() { return surfaceAlreadyEqualCount; }
        public int regionChunkAccesses() { return regionChunkAccesses; }
        public String rootSha256() { return rootSha256; }
        /** An observation is no world evidence. */
        public boolean worldEvidence() { return false; }
        /** An observation authorizes nothing. */
        public boolean authorizesWrites() { return false; }
    }

    private static void hashCells(TerraceRoots root, Map<BlockPos, BlockState> cells) {
        // The cell count comes first, then each cell's three coordinates and its state's toString
        // text.
        root.number(cells.size());
        for (Map.Entry<BlockPos, BlockState> entry : cells.entrySet()) {
            root.number(entry.getKey().m_123341_());
            root.number(entry.getKey().m_123342_());
            root.number(entry.getKey().m_123343_());
            root.text(entry.getValue().toString());
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
