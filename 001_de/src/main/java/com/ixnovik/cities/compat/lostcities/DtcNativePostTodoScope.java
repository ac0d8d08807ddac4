package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mcjty.lostcities.worldgen.lost.BuildingInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Re-executes Lost Cities' actual POI/LIGHT callbacks inside one authorized real
 * materialization transaction and only over their already-prepared cells.
 */
public final class DtcNativePostTodoScope implements AutoCloseable {
    public static final String CONTRACT = "dtc-cities:native-post-todo-scope:v1";
    /**
     * Process-wide caps on open scopes and on their summed cells. 64L * 62_500L is 4,000,000
     * cells, and the constructor divides it back by 62_500 to cap a scope at 64 floors.
     */
    private static final int MAX_ACTIVE_SCOPES = 256;
    private static final long MAX_ACTIVE_HELPER_CELLS = 64L * 62_500L;
    /**
     * The scope open on this thread. open refuses to nest on it, and close removes it.
     */
    private static final ThreadLocal<DtcNativePostTodoScope> ACTIVE = new ThreadLocal<>();
    /**
     * The three bound maps use identity keys, so each BuildingInfo, world and chunk object can own
     * at most one scope at a time across all threads. This also lets hooks on another thread find
     * the scope and then fail its owner-thread check.
     */
    private static final ConcurrentHashMap<IdentityKey, DtcNativePostTodoScope> BOUND_INFO =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<IdentityKey, DtcNativePostTodoScope> BOUND_WORLD =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<IdentityKey, DtcNativePostTodoScope> BOUND_CHUNK =
            new ConcurrentHashMap<>();
    /**
     * Counters that reserve and release adjust. findInfo and findWorld skip the map lookups while
     * the scope count is zero.
     */
    private static final AtomicInteger ACTIVE_SCOPES = new AtomicInteger();
    private static final AtomicLong ACTIVE_HELPER_CELLS = new AtomicLong();

    /**
     * Phases only move forward: CAPTURING until executeAfterFlush starts, EXECUTING while
     * callbacks run, COMPLETE after all cells pass, and CLOSED once close has run.
     */
    private enum Phase { CAPTURING, EXECUTING, COMPLETE, CLOSED }
    /**
     * Marks a world read or write whose before hook has fired but whose after hook has not, so
     * each before/after pair must match and cannot overlap another.
     */
    private enum PendingOperation { NONE, READ, WRITE }

    /**
     * Captured at construction, so the scope belongs to the thread that called open.
     */
    private final Thread owner = Thread.currentThread();
    private final BuildingInfo info;
    private final Object world;
    private final ChunkAccess chunk;
    private final List<DtcNativePartWriteVerifier.PreparedExpectation> floors;
    private final List<ExpectedCell> cells;
    /**
     * Lookup by position for registrations. Keys are unique because the constructor rejects two
     * floors that name the same cell.
     */
    private final Map<BlockPos, ExpectedCell> cellsByPosition;
    private final Map<BlockPos, Runnable> postTodos;
    /**
     * Callbacks captured during CAPTURING, keyed by cell. close uses it to remove exactly these
     * entries from the queue.
     */
    private final Map<BlockPos, Runnable> registered = new LinkedHashMap<>();
    private final IdentityKey infoKey;
    private final IdentityKey worldKey;
    private final IdentityKey chunkKey;
    /**
     * Amount passed to reserve in open and to release in close, equal to the number of expected
     * cells.
     */
    private final long reservedCells;
    private Phase phase = Phase.CAPTURING;
    /**
     * Cell whose callback is running. It is non-null only inside the execution loop of
     * executeAfterFlush.
     */
    private ExpectedCell current;
    private PendingOperation pending = PendingOperation.NONE;
    /**
     * Either 0 or 1. It counts one chunk lookup opened inside a pending read or write and not yet
     * completed.
     */
    private int pendingRegionChunkAccesses;
    /**
     * Steps finished for the current cell: the read moves it from 0 to 1, and each matched write
     * adds 1.
     */
    private int currentStep;
    private int successfulReads;
    private int successfulWrites;
    /**
     * First recorded failure. guard rethrows it, so one violation blocks every later operation on
     * the scope.
     */
    private IllegalStateException firstFailure;
    private boolean closed;

    /**
     * Validates the prepared floors and builds the cell plan without touching global state. A
     * constructor failure therefore needs no unwinding in open.
     */
    private DtcNativePostTodoScope(
            BuildingInfo info,
            Object world,
            ChunkAccess chunk,
            List<DtcNativePartWriteVerifier.PreparedExpectation> floors) {
        this.info = Objects.requireNonNull(info, "Lost Cities BuildingInfo identity");
        this.world = Objects.requireNonNull(world, "native helper world identity");
        this.chunk = Objects.requireNonNull(chunk, "native helper chunk identity");
        List<DtcNativePartWriteVerifier.PreparedExpectation> copied =
                List.copyOf(Objects.requireNonNull(floors, "prepared native floors"));
        // Accepts 1 to 64 floors. With 65 floors, 65 > 4,000,000 / 62,500 = 64, so it is rejected.
        if (copied.isEmpty() || copied.size() > MAX_ACTIVE_HELPER_CELLS / 62_500L) {
            throw new IllegalArgumentException(
                    "Native post-todo floor resource bound differs");
        }
        // The BuildingInfo's coord must name the same chunk as the chunk object, so that
        // registrations and world access refer to one place.
        if (info.coord == null || info.coord.chunkX() != chunk.m_7697_().f_45578_
                || info.coord.chunkZ() != chunk.m_7697_().f_45579_) {
            throw new IllegalArgumentException(
                    "Native post-todo BuildingInfo/chunk binding differs");
        }
        List<ExpectedCell> expected = new ArrayList<>();
        Map<BlockPos, ExpectedCell> byPosition = new LinkedHashMap<>();
        DtcNativePartWriteVerifier.PreparedExpectation previous = null;
        for (DtcNativePartWriteVerifier.PreparedExpectation floor : copied) {
            Objects.requireNonNull(floor, "prepared native floor");
            requireOrderedFloor(previous, floor, chunk);
            for (DtcNativePartWriteVerifier.PreparedPostTodoCell cell
                    : floor.postTodoCells()) {
                ExpectedCell expectedCell = new ExpectedCell(floor, cell);
                requireSupported(expectedCell);
                // putIfAbsent returns the earlier cell when two floors list the same position, and
                // that case is rejected rather than overwritten.
                if (byPosition.putIfAbsent(expectedCell.position, expectedCell)
                        != null) {
                    throw new IllegalArgumentException(
                            "Two native helpers target the same post-todo cell");
                }
                expected.add(expectedCell);
            }
            previous = floor;
        }
        // At least one POI or LIGHT cell is required, because a scope with nothing to replay has
        // no callback to verify.
        if (expected.isEmpty()) {
            throw new IllegalArgumentException(
                    "Native post-todo scope has no POI/LIGHT cells");
        }
        // Execution runs in this x, then y, then z order, regardless of floor order. For example,
        // (3,70,1) runs before (3,71,0), and (3,71,0) before (4,60,0).
        expected.sort(CELL_ORDER);
        this.floors = copied;
        this.cells = List.copyOf(expected);
        this.cellsByPosition = Map.copyOf(byPosition);
        this.reservedCells = cells.size();
        // The queue must start empty, so every entry that appears later can be traced to a
        // registration this scope captured.
        this.postTodos = Objects.requireNonNull(info.getPostTodo(),
                "Lost Cities post-todo map");
        if (!postTodos.isEmpty()) {
            throw new IllegalStateException(
                    "Native post-todo scope refuses pre-existing or foreign work");
        }
        this.infoKey = new IdentityKey(info);
        this.worldKey = new IdentityKey(world);
        this.chunkKey = new IdentityKey(chunk);
    }

    /**
     * Opens a scope for the current thread while the configured-feature scope is active for this
     * same world. Binding and reservation are undone in reverse order if any step fails, so a
     * refused open leaves no global trace.
     */
    static DtcNativePostTodoScope open(
            BuildingInfo info,
            Object world,
            ChunkAccess chunk,
            List<DtcNativePartWriteVerifier.PreparedExpectation> floors) {
        // One scope per thread, because ACTIVE holds a single scope and findWorld expects one.
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Nested native post-todo scope");
        }
        if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
                || DtcConfiguredFeatureWriteScopeCore.activeWorld() != world) {
            throw new IllegalStateException(
                    "Native post-todo scope lacks its exact configured-feature authority");
        }
        DtcNativePostTodoScope scope =
                new DtcNativePostTodoScope(info, world, chunk, floors);
        // Reservation happens before binding, so every release in the unwinding paths below
        // matches a successful reserve.
        reserve(scope.reservedCells);
        if (BOUND_INFO.putIfAbsent(scope.infoKey, scope) != null) {
            release(scope.reservedCells);
            throw new IllegalStateException(
                    "BuildingInfo already owns a native post-todo scope");
        }
        // The two-argument remove only deletes entries this scope wrote, so a competing scope's
        // binding is left intact.
        if (BOUND_WORLD.putIfAbsent(scope.worldKey, scope) != null) {
            BOUND_INFO.remove(scope.infoKey, scope);
            release(scope.reservedCells);
            throw new IllegalStateException(
                    "World already owns a native post-todo scope");
        }
        if (BOUND_CHUNK.putIfAbsent(scope.chunkKey, scope) != null) {
            BOUND_WORLD.remove(scope.worldKey, scope);
            BOUND_INFO.remove(scope.infoKey, scope);
            release(scope.reservedCells);
            throw new IllegalStateException(
                    "Chunk already owns a native post-todo scope");
        }
        // ACTIVE is set only after all three bindings succeed. close requires ACTIVE to still
        // point to this scope.
        ACTIVE.set(scope);
        return scope;
    }

    /**
     * Hook called when Lost Cities registers a helper callback. It does nothing when no scope is
     * bound to this BuildingInfo.
     */
    public static void captureRegisteredPostTodo(
            BuildingInfo info,
            BlockPos position,
            DtcNativePaletteResolver.Helper helper,
            Runnable runnable) {
        DtcNativePostTodoScope scope = findInfo(info);
        if (scope != null) {
            scope.captureRegistration(position, helper, runnable);
        }
    }

    /**
     * Read hooks for world access. With no scope on this thread and none bound to the world, both
     * are no-ops. Otherwise the read must fall inside a running callback and target its cell.
     */
    public static void beforeWorldRead(Object world, BlockPos position) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.beginRead(position);
        }
    }

    public static void afterWorldRead(
            Object world,
            BlockPos position,
            BlockState observed) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.completeRead(position, observed);
        }
    }

    /**
     * Write hooks. The state must match the prepared closure for the current step, and the flags
     * must equal the cell's flags.
     */
    public static void beforeWorldWrite(
            Object world,
            BlockPos position,
            BlockState state,
            int flags) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.beginWrite(position, state, flags);
        }
    }

    public static void afterWorldWrite(
            Object world,
            BlockPos position,
            BlockState state,
            int flags,
            boolean changed) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.completeWrite(position, state, flags, changed);
        }
    }

    /**
     * Chunk-lookup hooks. They are ignored while capturing and checked only during execution.
     */
    public static void beforeRegionChunkAccess(
            Object world,
            int chunkX,
            int chunkZ) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.beginRegionChunkAccess(world, chunkX, chunkZ);
        }
    }

    public static void afterRegionChunkAccess(
            Object world,
            ChunkAccess access) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.completeRegionChunkAccess(world, access);
        }
    }

    /**
     * Runs the captured callbacks once, after a driver flush receipt that matches these floors.
     * The receipt, the registration set and the queue contents are checked first, and the phase
     * switches to EXECUTING only after those checks pass. The returned Receipt counts the floors,
     * cells, reads and writes, and carries the flush's root hash.
     */
    synchronized Receipt executeAfterFlush(
            DtcNativeDriverObservationScope.Receipt flush) {
        guard(Phase.CAPTURING);
        requireObservation(Objects.requireNonNull(flush,
                "native driver observation receipt"));
        requireCompleteRegistrationSet();
        phase = Phase.EXECUTING;
        // Each owned callback is removed from the live queue before any callback runs. The
        // two-argument remove fails if the entry was swapped for another Runnable.
        for (ExpectedCell cell : cells) {
            Runnable runnable = registered.get(cell.position);
            if (runnable == null
                    || !postTodos.remove(cell.position, runnable)) {
                throw fail("Owned native post-todo changed before consumption");
            }
        }
        // After the owned entries are removed, anything left was queued by something else.
        if (!postTodos.isEmpty()) {
            throw fail("Foreign native post-todo appeared before helper execution");
        }
        // For each cell, the step, pending and lookup trackers are reset, then its callback runs.
        // The world hooks advance currentStep while it runs.
        for (ExpectedCell cell : cells) {
            current = cell;
            currentStep = 0;
            pending = PendingOperation.NONE;
            pendingRegionChunkAccesses = 0;
            Runnable runnable = Objects.requireNonNull(registered.get(cell.position));
            try {
                runnable.run();
            } catch (RuntimeException | Error exception) {
                throw fail("Authentic native post-todo failed", exception);
            }
            // A POI cell needs a read and one write (2 steps). A LIGHT cell needs a read and two
            // writes (3 steps). Stopping early or leaving a lookup open is a failure.
            int required = cell.helper
                    == DtcNativePaletteResolver.Helper.POI_RESTORE ? 2 : 3;
            if (pending != PendingOperation.NONE
                    || pendingRegionChunkAccesses != 0
                    || currentStep != required) {
                throw fail("Authentic native post-todo did not perform its exact state closure");
            }
            if (!postTodos.isEmpty()) {
                throw fail("Native post-todo execution introduced foreign queued work");
            }
        }
        current = null;
        phase = Phase.COMPLETE;
        // Reached only when every cell met its exact step count. successfulReads therefore equals
        // the cell count.
        return new Receipt(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_,
                floors.size(), cells.size(), successfulReads, successfulWrites,
                flush.rootSha256());
    }

    /**
     * Accepts one registration per expected cell, and only during CAPTURING. The callback must
     * already sit in the BuildingInfo queue under that position, and it must be the only new entry
     * there. A POI registration must supply its Runnable, and that Runnable must be the same
     * object as the queued one. For LIGHT, the queued entry is taken as is.
     */
    private synchronized void captureRegistration(
            BlockPos position,
            DtcNativePaletteResolver.Helper helper,
            Runnable runnable) {
        guard(Phase.CAPTURING);
        requireAuthority();
        BlockPos cellPosition = immutable(position,
                "native post-todo registration");
        // The chunk is checked first, so a position in another chunk gets the neighboring-chunk
        // message, not the unexpected-registration one.
        requireSameChunk(cellPosition);
        ExpectedCell expected = cellsByPosition.get(cellPosition);
        if (expected == null || expected.helper != helper) {
            throw fail("Unexpected native post-todo registration at " + cellPosition);
        }
        if (registered.containsKey(cellPosition)) {
            throw fail("Duplicate native post-todo registration at " + cellPosition);
        }
        if (helper == DtcNativePaletteResolver.Helper.POI_RESTORE
                && runnable == null) {
            throw fail("Direct native POI registration omitted its lambda identity");
        }
        if (helper != DtcNativePaletteResolver.Helper.POI_RESTORE
                && helper != DtcNativePaletteResolver.Helper.LIGHT_UPDATE) {
            throw fail("Unsupported native post-todo helper registration");
        }
        // The map must be the same object bound at construction, and the entry must already be
        // queued when the hook fires.
        if (info.getPostTodo() != postTodos
                || !postTodos.containsKey(cellPosition)) {
            throw fail("Genuine BuildingInfo post-todo map or registration identity changed");
        }
        Runnable candidate = postTodos.get(cellPosition);
        if (candidate == null || (runnable != null && candidate != runnable)) {
            throw fail("Registered native post-todo lambda identity differs");
        }
        // Exactly one new queue entry is allowed per registration. For example, with 2 already
        // captured, the queue must hold 3.
        if (postTodos.size() != registered.size() + 1) {
            throw fail("Foreign native post-todo was registered in the exact transaction");
        }
        registered.put(cellPosition, candidate);
    }

    /**
     * Opens the single read that must come first in each callback, so currentStep must still be 0.
     */
    private synchronized void beginRead(BlockPos position) {
        guard(Phase.EXECUTING);
        requireAuthority();
        requireCurrent(position, "read");
        if (pending != PendingOperation.NONE || currentStep != 0) {
            throw fail("Native post-todo performed an unexpected or duplicate read");
        }
        pending = PendingOperation.READ;
    }

    /**
     * The observed state must be the same object as the prepared initial state. An equal but
     * distinct BlockState fails this check.
     */
    private synchronized void completeRead(BlockPos position, BlockState observed) {
        guard(Phase.EXECUTING);
        requireAuthority();
        requireCurrent(position, "read result");
        if (pending != PendingOperation.READ || currentStep != 0
                || pendingRegionChunkAccesses != 0
                || observed != current.initialState) {
            throw fail("Native post-todo read result differs from prepared initial state");
        }
        pending = PendingOperation.NONE;
        currentStep = 1;
        // addExact throws rather than wrapping if the counter ever passes Integer.MAX_VALUE.
        successfulReads = Math.addExact(successfulReads, 1);
    }

    /**
     * Writes may only start when nothing is pending. Because the read moves the step to 1 and
     * expectedWriteState has no step 0 case, a write before the read throws.
     */
    private synchronized void beginWrite(
            BlockPos position,
            BlockState state,
            int flags) {
        guard(Phase.EXECUTING);
        requireAuthority();
        requireCurrent(position, "write");
        if (pending != PendingOperation.NONE || flags != current.flags) {
            throw fail("Native post-todo write flags or operation order differs");
        }
        if (state != expectedWriteState(current, currentStep)) {
            throw fail("Native post-todo write state differs from prepared closure");
        }
        pending = PendingOperation.WRITE;
    }

    /**
     * Closes a pending write. The state and flags must match the begin call again, the write must
     * report a change, and no chunk lookup may still be open.
     */
    private synchronized void completeWrite(
            BlockPos position,
            BlockState state,
            int flags,
            boolean changed) {
        guard(Phase.EXECUTING);
        requireAuthority();
        requireCurrent(position, "write result");
        if (pending != PendingOperation.WRITE || flags != current.flags
                || pendingRegionChunkAccesses != 0
                || state != expectedWriteState(current, currentStep)
                || !changed) {
            throw fail("Native post-todo write did not complete exactly");
        }
        pending = PendingOperation.NONE;
        currentStep = Math.addExact(currentStep, 1);
        successfulWrites = Math.addExact(successfulWrites, 1);
    }

    /**
     * Allows exactly one lookup of the scope's own chunk inside a pending read or write. Lookups
     * with no pending operation, nested lookups and neighboring chunks are all rejected.
     */
    private synchronized void beginRegionChunkAccess(
            Object world,
            int chunkX,
            int chunkZ) {
        if (phase == Phase.CAPTURING) {
            // Chunk lookups are only tracked once helper execution has begun.
            return;
        }
        // Lookups after COMPLETE reach this check and fail, because ACTIVE stays set until close.
        guard(Phase.EXECUTING);
        requireAuthority();
        if (world != this.world || current == null
                || pending == PendingOperation.NONE) {
            throw fail("Native post-todo chunk lookup has no exact read/write owner");
        }
        if (pendingRegionChunkAccesses != 0) {
            throw fail("Native post-todo attempted a nested chunk lookup");
        }
        if (chunkX != chunk.m_7697_().f_45578_
                || chunkZ != chunk.m_7697_().f_45579_) {
            throw fail("Native post-todo attempted a neighboring chunk lookup");
        }
        pendingRegionChunkAccesses = 1;
    }

    /**
     * The returned chunk must be the same object as the bound chunk, and it must pair with a
     * lookup opened by beginRegionChunkAccess.
     */
    private synchronized void completeRegionChunkAccess(
            Object world,
            ChunkAccess access) {
        if (phase == Phase.CAPTURING) {
            return;
        }
        guard(Phase.EXECUTING);
        requireAuthority();
        if (world != this.world || current == null
                || pending == PendingOperation.NONE
                || pendingRegionChunkAccesses != 1 || access != chunk
                || access.m_7697_().f_45578_ != chunk.m_7697_().f_45578_
                || access.m_7697_().f_45579_ != chunk.m_7697_().f_45579_) {
            throw fail("Native post-todo chunk lookup returned a foreign or unpaired chunk");
        }
        pendingRegionChunkAccesses = 0;
    }

    /**
     * Maps a cell and step to the required write state. POI writes only the terminal state at step
     * 1. LIGHT writes Blocks.f_50016_'s default state at step 1, then the terminal state at step
     * 2. Any other step throws.
     */
    private static BlockState expectedWriteState(
            ExpectedCell cell,
            int step) {
        if (cell.helper == DtcNativePaletteResolver.Helper.POI_RESTORE
                && step == 1) {
            return cell.terminalState;
        }
        if (cell.helper == DtcNativePaletteResolver.Helper.LIGHT_UPDATE
                && step == 1) {
            return Blocks.f_50016_.m_49966_();
        }
        if (cell.helper == DtcNativePaletteResolver.Helper.LIGHT_UPDATE
                && step == 2) {
            return cell.terminalState;
        }
        throw new IllegalStateException(
                "Native post-todo attempted an unprepared write step");
    }

    /**
     * The flush must show exactly one flush, no write authority and no world evidence, and its
     * floor and helper counts must equal this scope's. Floor receipts are compared with the
     * prepared floors by list index, so the flush must report floors in the same order.
     */
    private void requireObservation(
            DtcNativeDriverObservationScope.Receipt flush) {
        if (flush.flushCount() != 1 || flush.authorizesWrites()
                || flush.worldEvidence()
                || flush.floorCount() != floors.size()
                || flush.helperRegistrations() != cells.size()) {
            throw fail("Native post-todo receipt differs from the exact flushed transaction");
        }
        List<DtcNativePartWriteVerifier.Receipt> observed =
                flush.floorObservations();
        for (int index = 0; index < floors.size(); index++) {
            DtcNativePartWriteVerifier.PreparedExpectation expected =
                    floors.get(index);
            DtcNativePartWriteVerifier.Receipt receipt =
                    observed.get(index);
            if (!expected.rootSha256().equals(
                    receipt.preparedExpectationRootSha256())
                    || expected.blockWriteCount() != receipt.blockWrites()
                    || expected.blockEntityWriteCount()
                    != receipt.blockEntityWrites()
                    || expected.helperRegistrationCount()
                    != receipt.helperRegistrations()) {
                throw fail("Native post-todo floor receipt differs at index " + index);
            }
        }
    }

    /**
     * Before execution, the set of captured callbacks, the live queue and the expected cells must
     * match one to one, with the same Runnable objects.
     */
    private void requireCompleteRegistrationSet() {
        if (info.getPostTodo() != postTodos
                || registered.size() != cells.size()
                || postTodos.size() != cells.size()) {
            throw fail("Native post-todo registration set is incomplete or foreign");
        }
        for (ExpectedCell cell : cells) {
            Runnable saved = registered.get(cell.position);
            if (saved == null || postTodos.get(cell.position) != saved) {
                throw fail("Native post-todo registration identity changed at "
                        + cell.position);
            }
        }
    }

    /**
     * Used by the read and write hooks. The position must equal the running cell exactly, not just
     * lie in the same chunk.
     */
    private void requireCurrent(BlockPos position, String operation) {
        if (current == null) {
            throw fail("Native post-todo has no current " + operation + " owner");
        }
        BlockPos actual = immutable(position, "native post-todo " + operation);
        requireSameChunk(actual);
        if (!current.position.equals(actual)) {
            throw fail("Native post-todo " + operation + " escaped its exact prepared cell");
        }
    }

    /**
     * floorDiv rounds toward negative infinity, so x = -1 maps to chunk -1. Plain division would
     * give 0.
     */
    private void requireSameChunk(BlockPos position) {
        if (Math.floorDiv(position.m_123341_(), 16)
                != chunk.m_7697_().f_45578_
                || Math.floorDiv(position.m_123343_(), 16)
                != chunk.m_7697_().f_45579_) {
            throw fail("Native post-todo attempted a neighboring chunk access");
        }
    }

    /**
     * Checked on every hook, so the scope fails as soon as the configured-feature scope ends or
     * switches worlds.
     */
    private void requireAuthority() {
        if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
                || DtcConfiguredFeatureWriteScopeCore.activeWorld() != world) {
            throw fail("Native post-todo lost configured-feature authority");
        }
    }

    /**
     * A stored failure is rethrown before the thread and phase checks, so callers always see the
     * first cause.
     */
    private void guard(Phase required) {
        if (firstFailure != null) {
            throw firstFailure;
        }
        if (Thread.currentThread() != owner) {
            throw fail("Native post-todo scope used from a foreign thread");
        }
        if (closed || phase != required) {
            throw fail("Native post-todo scope has wrong lifecycle phase");
        }
    }

    private synchronized IllegalStateException fail(String message) {
        return fail(message, null);
    }

    /**
     * Records only the first failure, with the chunk coordinates added. Later calls return that
     * same exception object, even when given a new message or cause.
     */
    private synchronized IllegalStateException fail(String message, Throwable cause) {
        if (firstFailure == null) {
            firstFailure = new IllegalStateException(message
                    + " [chunk="
                    + chunk.m_7697_().f_45578_ + ","
                    + chunk.m_7697_().f_45579_ + "]", cause);
        }
        return firstFailure;
    }

    /**
     * The first floor must be floor 0 in the scope's chunk. Each later floor must repeat the
     * previous floor's tile identity fields, have floor number one higher, and start one block
     * above the previous floor's maximum Y.
     */
    private static void requireOrderedFloor(
            DtcNativePartWriteVerifier.PreparedExpectation previous,
            DtcNativePartWriteVerifier.PreparedExpectation floor,
            ChunkAccess chunk) {
        if (floor.chunkX() != chunk.m_7697_().f_45578_
                || floor.chunkZ() != chunk.m_7697_().f_45579_) {
            throw new IllegalArgumentException(
                    "Native post-todo floor escaped its exact chunk");
        }
        TerracedNativePartCallPlanV2.PartCallDescriptor descriptor =
                floor.descriptor();
        if (previous == null) {
            if (descriptor.floor() != 0) {
                throw new IllegalArgumentException(
                        "Native post-todo floor sequence must start at zero");
            }
            return;
        }
        TerracedNativePartCallPlanV2.PartCallDescriptor prior =
                previous.descriptor();
        boolean sameTile = prior.payloadPlanRootSha256().equals(
                descriptor.payloadPlanRootSha256())
                && prior.padId().equals(descriptor.padId())
                && prior.buildingId().equals(descriptor.buildingId())
                && prior.nativeBuildingId().equals(
                descriptor.nativeBuildingId())
                && prior.multibuildingId().equals(
                descriptor.multibuildingId())
                && prior.sourceTileX() == descriptor.sourceTileX()
                && prior.sourceTileZ() == descriptor.sourceTileZ()
                && prior.rotation() == descriptor.rotation()
                && prior.hardAirMode() == descriptor.hardAirMode();
        // For example, a previous floor 2 with worldMaximumY 71 admits only floor 3 with
        // worldOffsetY 72.
        if (!sameTile || descriptor.floor() != prior.floor() + 1
                || floor.worldOffsetY() != previous.worldMaximumY() + 1) {
            throw new IllegalArgumentException(
                    "Native post-todo floors are not one ordered exact tile");
        }
    }

    /**
     * POI cells need flags 260 and an initial state that is Blocks.f_50493_'s default state. LIGHT
     * cells need flags 2, an initial state identical to the terminal state, and m_60795_ false on
     * it. Any other helper is refused.
     */
    private static void requireSupported(ExpectedCell cell) {
        if (cell.helper == DtcNativePaletteResolver.Helper.POI_RESTORE) {
            if (cell.flags != 260
                    || cell.initialState
                    != Blocks.f_50493_.m_49966_()) {
                throw new IllegalArgumentException(
                        "Native POI helper contract differs");
            }
            return;
        }
        if (cell.helper == DtcNativePaletteResolver.Helper.LIGHT_UPDATE) {
            if (cell.flags != 2 || cell.initialState != cell.terminalState
                    || cell.initialState.m_60795_()) {
                throw new IllegalArgumentException(
                        "Native LIGHT helper contract differs");
            }
            return;
        }
        throw new IllegalArgumentException(
                "Only exact native POI/LIGHT post-todos are admitted");
    }

    /**
     * When this thread has an open scope, it must belong to this BuildingInfo. Otherwise a scope
     * bound on another thread is returned, and its guard then fails on the owner check.
     */
    private static DtcNativePostTodoScope findInfo(
            Object info) {
        DtcNativePostTodoScope scope = ACTIVE.get();
        if (scope != null) {
            if (scope.info != info) {
                throw scope.fail("Native post-todo registration reached a different BuildingInfo");
            }
            return scope;
        }
        // A null info, or no open scopes at all, means there is nothing to route to.
        return info == null || ACTIVE_SCOPES.get() == 0
                ? null
                : BOUND_INFO.get(new IdentityKey(info));
    }

    private static DtcNativePostTodoScope findWorld(Object world) {
        DtcNativePostTodoScope scope = ACTIVE.get();
        if (scope != null) {
            if (scope.world != world) {
                throw scope.fail("Native post-todo reached a different world identity");
            }
            return scope;
        }
        return world == null || ACTIVE_SCOPES.get() == 0
                ? null
                : BOUND_WORLD.get(new IdentityKey(world));
    }

    /**
     * Two compare-and-set loops: first reserve a scope slot, then add cells. If the cell step
     * overflows or passes the cap, the slot just taken is returned before throwing.
     */
    private static void reserve(long count) {
        while (true) {
            int scopes = ACTIVE_SCOPES.get();
            if (scopes >= MAX_ACTIVE_SCOPES) {
                throw new IllegalStateException(
                        "Native post-todo scope budget exhausted");
            }
            if (ACTIVE_SCOPES.compareAndSet(scopes, scopes + 1)) {
                break;
            }
        }
        while (true) {
            long active = ACTIVE_HELPER_CELLS.get();
            long next;
            try {
                next = Math.addExact(active, count);
            } catch (ArithmeticException exception) {
                ACTIVE_SCOPES.decrementAndGet();
                throw new IllegalStateException(
                        "Native post-todo cell budget overflow", exception);
            }
            if (next > MAX_ACTIVE_HELPER_CELLS) {
                ACTIVE_SCOPES.decrementAndGet();
                throw new IllegalStateException(
                        "Native post-todo cell budget exhausted");
            }
            if (ACTIVE_HELPER_CELLS.compareAndSet(active, next)) {
                return;
            }
        }
    }

    /**
     * Undoes one reserve. A negative result after decrementing is reported as an underflow.
     */
    private static void release(long count) {
        int scopes = ACTIVE_SCOPES.decrementAndGet();
        long cells = ACTIVE_HELPER_CELLS.addAndGet(-count);
        if (scopes < 0 || cells < 0L) {
            throw new IllegalStateException(
                    "Native post-todo resource budget underflow");
        }
    }

    /**
     * Can be called repeatedly: after the first call it returns at once. Owned queue entries are
     * removed and all bindings and budget are released, even on failure, and then the first
     * failure is thrown.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Only the owning thread can close, and only while this scope is its ACTIVE scope.
        if (Thread.currentThread() != owner || ACTIVE.get() != this) {
            throw fail("Native post-todo scope closed by a foreign owner");
        }
        // Closing before COMPLETE records a failure, so a scope that never executed still throws
        // from close.
        if (phase != Phase.COMPLETE && firstFailure == null) {
            fail("Native post-todo scope closed before exact completion");
        }
        IllegalStateException failure = firstFailure;
        try {
            // Only entries still mapped to the captured Runnables are removed. After a successful
            // execution, these were already removed.
            for (Map.Entry<BlockPos, Runnable> entry : registered.entrySet()) {
                postTodos.remove(entry.getKey(), entry.getValue());
            }
            if (!postTodos.isEmpty() && failure == null) {
                failure = fail("Native post-todo scope retained foreign queued work");
            }
        } finally {
            // The cleanup runs in the finally block, so the thread, the identity maps and the
            // budget are freed even if queue cleanup throws.
            registered.clear();
            current = null;
            pending = PendingOperation.NONE;
            pendingRegionChunkAccesses = 0;
            closed = true;
            phase = Phase.CLOSED;
            ACTIVE.remove();
            BOUND_CHUNK.remove(chunkKey, this);
            BOUND_WORLD.remove(worldKey, this);
            BOUND_INFO.remove(infoKey, this);
            release(reservedCells);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Rejects a null position, then returns position.m_7949_(). Map keys and comparisons use the
     * returned value.
     */
    private static BlockPos immutable(BlockPos position, String context) {
        if (position == null) {
            throw new IllegalArgumentException(context + " has no position");
        }
        return position.m_7949_();
    }

    private static final class ExpectedCell {
        private final BlockPos position;
        private final DtcNativePaletteResolver.Helper helper;
        private final BlockState initialState;
        private final BlockState terminalState;
        private final int flags;

        private ExpectedCell(
                DtcNativePartWriteVerifier.PreparedExpectation expectation,
                DtcNativePartWriteVerifier.PreparedPostTodoCell cell) {
            Objects.requireNonNull(expectation,
                    "prepared native helper floor");
            this.position = cell.position();
            this.helper = cell.helper();
            this.initialState = cell.initialState();
            this.terminalState = cell.terminalState();
            this.flags = cell.flags();
        }
    }

    /**
     * Wraps an object so that map lookups use reference identity and System.identityHashCode, not
     * the object's own equals.
     */
    private static final class IdentityKey {
        private final Object value;
        private final int hash;

        private IdentityKey(Object value) {
            this.value = Objects.requireNonNull(value);
            this.hash = System.identityHashCode(value);
        }

        @Override public int hashCode() { return hash; }

        @Override
        public boolean equals(Object other) {
            return other instanceof IdentityKey key && value == key.value;
        }
    }

    private static final Comparator<ExpectedCell> CELL_ORDER =
            Comparator
                    .comparingInt((ExpectedCell cell) -> cell.position
                            .m_123341_())
                    .thenComparingInt(cell -> cell.position.m_123342_())
                    .thenComparingInt(cell -> cell.position.m_123343_());

    /**
     * Summary returned after a complete execution. worldEvidence and authorizesWrites are constant
     * false, so the receipt never grants write authority.
     */
    public static final class Receipt {
        private final int chunkX;
        private final int chunkZ;
        private final int floorCount;
        private final int helperCount;
        private final int readCount;
        private final int writeCount;
        private final String driverObservationRoot;

        private Receipt(
                int chunkX,
                int chunkZ,
                int floorCount,
                int helperCount,
                int readCount,
                int writeCount,
                String driverObservationRoot) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.floorCount = floorCount;
            this.helperCount = helperCount;
            this.readCount = readCount;
            this.writeCount = writeCount;
            this.driverObservationRoot = Objects.requireNonNull(
                    driverObservationRoot);
        }

        public int chunkX() { return chunkX; }
        public int chunkZ() { return chunkZ; }
        public int floorCount() { return floorCount; }
        public int helperCount() { return helperCount; }
        public int readCount() { return readCount; }
        public int writeCount() { return writeCount; }
        public String driverObservationRootSha256() {
            return driverObservationRoot;
        }

        public boolean worldEvidence() {
            return false;
        }

        public boolean authorizesWrites() {
            return false;
        }
    }
}
