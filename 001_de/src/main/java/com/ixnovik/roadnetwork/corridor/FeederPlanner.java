/*
 * Runs one daemon thread that repeatedly asks candidateCells for unscanned cells near the network,
 * orders them by distance from spawn and scans them one at a time with a pause between. scanCell
 * fetches the cell's additional Cities settlements on the server thread and routes one feeder per
 * new settlement through feeder(). It then publishes an extended network that marks the cell
 * scanned, so later rounds skip it. Every world read goes through onServerThread, which waits at
 * most SERVER_WAIT_MS and turns timeouts and failures into null. stop() sets the flag, wakes
 * pause() and interrupts the thread, and awaitStop() then joins it.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Adds feeder roads while the server runs. A background thread scans cells of
 * {@link #CELL_BLOCKS} blocks along the network; for each additional Cities settlement whose centre
 * lies in a scanned cell it routes a feeder from the settlement's best exit to the nearest point of
 * an existing corridor and publishes the extended network through the binding.
 */
final class FeederPlanner implements Runnable {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** City id prefix of a corridor that ends on another corridor. */
    static final String JUNCTION_PREFIX = "junction:";
    /**
     * Cell edge length: cell (cx, cz) covers blocks cx*512 to cx*512+511, and by floorDiv block x
     * -1 lies in cell -1.
     */
    static final int CELL_BLOCKS = 512;
    /** Cells around the network that are scanned. */
    static final int SCAN_RADIUS = 2;
    /** Cells handed out per round. */
    static final int MAX_CELLS = 64;
    /**
     * Half width, in blocks, given to every feeder corridor this planner builds.
     */
    static final double FEEDER_HALF_WIDTH = 4.5;
    /** Longest feeder, in blocks from the exit to the junction. */
    static final double FEEDER_RANGE = 1_024.0;
    /** Wait between cells, and between rounds with nothing left to scan. */
    static final long CELL_PAUSE_MS = 250L;
    /**
     * Used when candidateCells returns nothing, so a fully scanned network is checked again only
     * every 30 seconds.
     */
    static final long IDLE_PAUSE_MS = 30_000L;
    /** Longest wait for the server thread to answer a settlement query. */
    static final long SERVER_WAIT_MS = 10_000L;

    /**
     * Supplies the server, the current network and the publish step, and closed() ends the loop.
     */
    private final CorridorLifecycle.Binding binding;
    /**
     * The loop sleeps on this monitor, so stop() can wake it at once instead of waiting out a
     * pause.
     */
    private final Object pause = new Object();
    /**
     * Set by stop() or by an interrupted server query, and checked by every loop and before
     * publishing.
     */
    private volatile boolean stopped;
    private volatile double spawnX;
    private volatile double spawnZ;
    /**
     * Guarded by this object's monitor. start() leaves it set and stop() never clears it, so a
     * planner runs at most one thread and cannot be restarted.
     */
    private Thread thread;

    FeederPlanner(CorridorLifecycle.Binding binding) {
        this.binding = binding;
    }

    synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this, "dtc-road-feeder-planner");
        // Daemon, so the planner never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        stopped = true;
        // notifyAll under the monitor ends a pause() that is already waiting, and a pause()
        // entered later sees stopped and does not wait.
        synchronized (pause) {
            pause.notifyAll();
        }
        Thread running;
        synchronized (this) {
            running = thread;
        }
        // Breaks a wait for the server thread; a save cut short leaves the previous file in place.
        if (running != null && running != Thread.currentThread()) {
            // Skipped when stop() runs on the planner thread itself, which would otherwise set its
            // own interrupt flag.
            running.interrupt();
        }
    }

    /** Waits at most {@code millis} for the planner thread; whether it has ended. */
    boolean awaitStop(long millis) {
        Thread running;
        synchronized (this) {
            running = thread;
        }
        if (running == null) {
            return true;
        }
        try {
            // Math.max keeps the join at least 1 ms, because join(0) would wait forever.
            running.join(Math.max(1L, millis));
        } catch (InterruptedException interrupted) {
            // Restores the caller's interrupt flag, and the result still reports whether the
            // thread has ended.
            Thread.currentThread().interrupt();
        }
        return !running.isAlive();
    }

    @Override
    public void run() {
        try {
            // Each round re-reads the network from the binding, so cells published in the last
            // round are no longer candidates.
            while (!stopped && !binding.closed()) {
                ServerLevel level = binding.server.m_129783_();
                // With no level yet, the loop retries after a short pause instead of ending the
                // thread.
                if (level == null) {
                    pause(CELL_PAUSE_MS);
                    continue;
                }
                // The spawn position is read through m_220360_ on the server thread, and null
                // means no answer in time.
                BlockPos spawn = onServerThread(level::m_220360_);
                if (spawn == null) {
                    pause(CELL_PAUSE_MS);
                    continue;
                }
                spawnX = spawn.m_123341_() + 0.5;
                spawnZ = spawn.m_123343_() + 0.5;
                List<long[]> cells = new ArrayList<>(candidateCells(binding.network(), SCAN_RADIUS, MAX_CELLS));
                // Copied into locals because the sort lambda needs effectively final values.
                double sx = spawnX;
                double sz = spawnZ;
                // Orders cells by the distance from each cell centre to spawn, where cell (0, 0)
                // has its centre at (256, 256).
                cells.sort(Comparator.comparingDouble(cell -> Math.hypot(
                        (cell[0] + 0.5) * CELL_BLOCKS - sx, (cell[1] + 0.5) * CELL_BLOCKS - sz)));
                if (cells.isEmpty()) {
                    pause(IDLE_PAUSE_MS);
                    continue;
                }
                for (long[] cell : cells) {
                    if (stopped || binding.closed()) {
                        return;
                    }
                    scanCell(level, cell);
                    pause(CELL_PAUSE_MS);
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException failure) {
            // A RuntimeException ends the planner for good: it is logged and not retried.
            LOGGER.error("DTC Road feeder planner stopped after a failure", failure);
        }
    }

    /**
     * The stopped check and the wait share the monitor with stop(), so a wake-up cannot be lost
     * between them. A spurious wake-up only shortens the pause.
     */
    private void pause(long millis) throws InterruptedException {
        synchronized (pause) {
            if (!stopped) {
                pause.wait(millis);
            }
        }
    }

    /**
     * Unscanned cells within {@code scanRadius} cells of a corridor sample or settlement, nearest
     * to the network first, at most {@code maxCells}.
     */
    static List<long[]> candidateCells(CorridorNetwork network, int scanRadius, int maxCells) {
        // Collects every cell that holds a corridor sample or a settlement centre. Flooring before
        // floorDiv puts negative coordinates in the right cell, so x = -0.5 goes to cell -1.
        Set<Long> touched = new HashSet<>();
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            for (CorridorNetwork.Sample sample : corridor.samples()) {
                touched.add(CorridorNetwork.cellKey(Math.floorDiv((long) Math.floor(sample.x()), CELL_BLOCKS),
                        Math.floorDiv((long) Math.floor(sample.z()), CELL_BLOCKS)));
            }
        }
        for (CorridorNetwork.Settlement settlement : network.settlements()) {
            touched.add(CorridorNetwork.cellKey(Math.floorDiv(settlement.x(), CELL_BLOCKS),
                    Math.floorDiv(settlement.z(), CELL_BLOCKS)));
        }
        List<long[]> result = new ArrayList<>();
        Set<Long> listed = new HashSet<>();
        // Ring r holds cells at Chebyshev distance r from some touched cell, and stopping at
        // maxCells means inner rings always fill first.
        for (int ring = 0; ring <= scanRadius && result.size() < maxCells; ring++) {
            List<long[]> ringCells = new ArrayList<>();
            for (long key : touched) {
                long cx = CorridorNetwork.cellX(key);
                long cz = CorridorNetwork.cellZ(key);
                for (long dx = -ring; dx <= ring; dx++) {
                    for (long dz = -ring; dz <= ring; dz++) {
                        // Skips the interior that earlier rings already covered, so ring 1 yields
                        // 8 cells per touched cell and ring 2 yields 16.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }
                        long x = cx + dx;
                        long z = cz + dz;
                        // listed drops a cell reached from several touched cells, and cells
                        // already scanned are never offered.
                        if (!network.cellScanned(x, z) && listed.add(CorridorNetwork.cellKey(x, z))) {
                            ringCells.add(new long[]{x, z});
                        }
                    }
                }
            }
            // Sorting by x and then z makes the cut at maxCells repeatable even though touched is
            // a hash set.
            ringCells.sort(Comparator.<long[]>comparingLong(c -> c[0]).thenComparingLong(c -> c[1]));
            for (long[] cell : ringCells) {
                if (result.size() >= maxCells) {
                    break;
                }
                result.add(cell);
            }
        }
        return result;
    }

    /** Plans the feeders of one cell and publishes the network with the cell marked scanned. */
    void scanCell(ServerLevel level, long[] cell) {
        CorridorNetwork network = binding.network();
        // Re-checked against the current network, because an earlier scan may already have marked
        // this cell.
        if (network.cellScanned(cell[0], cell[1])) {
            return;
        }
        // Inclusive block bounds of the cell, so cell (-1, 2) spans x -512..-1 and z 1024..1535.
        int minX = (int) (cell[0] * CELL_BLOCKS);
        int minZ = (int) (cell[1] * CELL_BLOCKS);
        int maxX = minX + CELL_BLOCKS - 1;
        int maxZ = minZ + CELL_BLOCKS - 1;
        List<RoadCorridorContracts.Settlement> found = onServerThread(
                () -> RoadCorridorContracts.additionalCitiesIntersecting(level, minX, minZ, maxX, maxZ));
        // When the server does not answer, nothing is published, so the cell stays unscanned and
        // is tried again next round.
        if (found == null) {
            return;
        }
        List<CorridorNetwork.Corridor> feeders = new ArrayList<>();
        List<CorridorNetwork.Settlement> settlements = new ArrayList<>();
        RoadCorridorContracts.Terrain terrain = binding.context.terrain();
        for (RoadCorridorContracts.Settlement settlement : found) {
            // A settlement belongs to the cell holding its centre, so neighbouring cells never
            // plan it twice.
            if (Math.floorDiv(settlement.centerX(), CELL_BLOCKS) != cell[0]
                    || Math.floorDiv(settlement.centerZ(), CELL_BLOCKS) != cell[1]
                    || network.settlement(settlement.cityId()).isPresent()) {
                continue;
            }
            // The settlement is passed to extend even when no feeder reaches the network.
            settlements.add(new CorridorNetwork.Settlement(settlement.cityId(), settlement.biomeRole(),
                    settlement.centerX(), settlement.centerZ(), settlement.groundY()));
            // Terrain that cannot take concurrent queries is routed on the server thread, and a
            // null there from a timeout counts as no feeder.
            CorridorNetwork.Corridor feeder = terrain.supportsConcurrentQueries()
                    ? feeder(network, terrain, settlement)
                    : onServerThread(() -> feeder(network, terrain, settlement));
            if (feeder != null) {
                feeders.add(feeder);
            }
        }
        // A stop during the scan drops the results rather than publishing a partial cell.
        if (stopped) {
            return;
        }
        // The cell is marked scanned even with no feeders, so an empty cell is not scanned again.
        CorridorNetwork next = network.extend(feeders, settlements, cell[0], cell[1]);
        // Passes whether any feeders were added, and only an accepted publish with feeders is
        // logged.
        if (binding.publish(next, !feeders.isEmpty()) && !feeders.isEmpty()) {
            LOGGER.info("DTC Road feeders added cell={},{} feeders={} corridors={}", cell[0], cell[1],
                    feeders.size(), next.corridors().size());
        }
    }

    /** A feeder from the settlement exit nearest to the network, or null if none is in range. */
    private static CorridorNetwork.Corridor feeder(CorridorNetwork network, RoadCorridorContracts.Terrain terrain,
                                                   RoadCorridorContracts.Settlement settlement) {
        RoadCorridorContracts.Exit bestExit = null;
        double[] bestJoin = null;
        // Each exit's lead point is projected onto existing corridors within FEEDER_RANGE,
        // skipping points where terrain.cityOwned is true. The exit whose projection has the
        // lowest join[3] is kept.
        for (RoadCorridorContracts.Exit exit : settlement.exits()) {
            double[] lead = CorridorNetworkPlanner.lead(exit);
            double[] join = CorridorNetworkPlanner.existingProjection(network.corridors(), lead[0], lead[1],
                    FEEDER_RANGE, (px, pz) -> !terrain.cityOwned((int) Math.floor(px), (int) Math.floor(pz)));
            if (join != null && (bestJoin == null || join[3] < bestJoin[3])) {
                bestJoin = join;
                bestExit = exit;
            }
        }
        if (bestExit == null) {
            return null;
        }
        // Index 6 of the projection holds the index of the corridor reached, and that corridor's
        // id names the junction end.
        String joined = network.corridors().get((int) bestJoin[6]).id();
        // The feeder's path runs from the exit block centre, through the exit's lead point, to the
        // join point.
        List<double[]> line = List.of(
                new double[]{bestExit.x() + 0.5, bestExit.z() + 0.5},
                CorridorNetworkPlanner.lead(bestExit),
                new double[]{bestJoin[0], bestJoin[1]});
        // Routed as a SHARED corridor from the exit's height to join[2], rounded to a whole
        // number.
        List<CorridorNetwork.Sample> samples = CorridorNetworkPlanner.route(terrain, line, bestExit.y(),
                (int) Math.round(bestJoin[2]), CorridorNetwork.Kind.SHARED, 0, 0);
        // The id is built from the city id, so each settlement has one feeder id, and the far end
        // is JUNCTION_PREFIX plus the joined corridor id.
        return new CorridorNetwork.Corridor(CorridorNetwork.FEEDER_PREFIX + settlement.cityId(),
                settlement.cityId(), JUNCTION_PREFIX + joined, FEEDER_HALF_WIDTH, samples);
    }

    /** Runs the query on the server thread; null when the server does not answer in time. */
    private <T> T onServerThread(Supplier<T> query) {
        MinecraftServer server = binding.server;
        // When m_18695_ is true, the query runs inline rather than being scheduled through
        // server::execute.
        if (server.m_18695_()) {
            return query.get();
        }
        try {
            // Queued with server::execute and awaited for at most SERVER_WAIT_MS.
            return CompletableFuture.supplyAsync(query, server::execute).get(SERVER_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // An interrupt also sets stopped, so the planner's loops end.
            stopped = true;
            return null;
        } catch (ExecutionException failure) {
            // A query that threw is logged and treated like no answer.
            LOGGER.warn("DTC Road feeder query failed", failure.getCause());
            return null;
        } catch (TimeoutException late) {
            return null;
        }
    }
}
