/*
 * Keeps one corridor binding per running server through the server lifecycle events.
 * About-to-start loads the stored corridor network or plans a new one, binds it as the server's
 * corridor source and plans road signs on a daemon thread. Started launches the feeder planner,
 * stopping halts it with a bounded wait and closes the binding, and stopped removes the binding.
 * Readers get the network, its piece index and its sign plan through one volatile snapshot, which
 * publish replaces only after the next network has been saved.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/** Binds a corridor network and corridor source to each starting server. */
public final class CorridorLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Filled in onServerAboutToStart and emptied in onServerStopped; a server without a planning
     * context never gets an entry, so every later handler returns early for it.
     */
    private static final Map<MinecraftServer, Binding> BOUND = new ConcurrentHashMap<>();
    /** How long server stopping waits for the feeder planner to finish. */
    static final long FEEDER_STOP_WAIT_MS = 3_000L;

    private CorridorLifecycle() {
    }

    /** One corridor network revision with its piece index and lazily planned signs. */
    static final class Snapshot {
        final CorridorNetwork network;
        final CorridorPieceIndex index;
        /** Planned at most once; read without locking once set. */
        private volatile RoadSignPlanner.Plan plan;

        Snapshot(CorridorNetwork network, CorridorPieceIndex index, RoadSignPlanner.Plan plan) {
            this.network = network;
            this.index = index;
            this.plan = plan;
        }

        /**
         * Reads the volatile field without locking, so it never starts planning.
         */
        boolean planned() {
            return plan != null;
        }

        /**
         * If planning throws, the empty plan is stored, so a failed plan is not retried for this
         * snapshot and its roads stay without signs.
         */
        RoadSignPlanner.Plan plan() {
            RoadSignPlanner.Plan ready = plan;
            if (ready != null) {
                return ready;
            }
            synchronized (this) {
                // Checked again under the lock so concurrent callers plan only once.
                if (plan == null) {
                    long started = System.nanoTime();
                    RoadSignPlanner.Plan p;
                    try {
                        p = B7Schild.plan(network, RoadSignPlanner.names(network::settlement));
                    } catch (RuntimeException failure) {
                        LOGGER.error("DTC Road sign planning failed; roads get no signs for this network",
                            failure);
                        p = RoadSignPlanner.Plan.EMPTY;
                    }
                    LOGGER.info("DTC Road signs planned signs={} corridors={} ms={}",
                        p.count(), network.corridors().size(),
                        (System.nanoTime() - started) / 1_000_000L);
                    plan = p;
                }
                return plan;
            }
        }
    }

    static final class Binding implements RoadCorridorContracts.CorridorSource {
        final MinecraftServer server;
        final RoadCorridorContracts.PlanningContext context;
        final CorridorPlanStore store;
        /** Replaced as one unit so readers always see a network together with its index. */
        private volatile Snapshot snapshot;
        private final AtomicLong revision = new AtomicLong();
        volatile FeederPlanner feeders;
        /**
         * Guarded by this binding's monitor, which publish, close and closed all hold.
         */
        private boolean closed;

        Binding(MinecraftServer server, RoadCorridorContracts.PlanningContext context,
                CorridorPlanStore store, CorridorNetwork network) {
            this.server = server;
            this.context = context;
            this.store = store;
            snapshot = new Snapshot(network, new CorridorPieceIndex(network), null);
        }

        CorridorNetwork network() {
            return snapshot.network;
        }

        CorridorPieceIndex index() {
            return snapshot.index;
        }

        Snapshot snapshot() {
            return snapshot;
        }

        /** Durable first, then one atomic reference swap. */
        synchronized boolean publish(CorridorNetwork next, boolean replan) {
            // Because this method and close share the monitor, a publish either runs wholly before
            // the binding closes or returns false here without saving.
            if (closed) {
                LOGGER.info("DTC Road corridor network closed; late extension not saved or published");
                return false;
            }
            // A save failure also returns false and leaves the visible snapshot as it was.
            try {
                store.save(next);
            } catch (IOException failure) {
                LOGGER.error("DTC Road corridor network could not be persisted at {}; extension not published",
                    store.path(), failure);
                return false;
            }
            Snapshot before = snapshot;
            // With replan the signs are planned while this lock is held, so publish blocks for the
            // whole planning time.
            if (replan) {
                // A fresh snapshot plans its signs on the committing thread before it is published.
                Snapshot fresh = new Snapshot(next, new CorridorPieceIndex(next), null);
                fresh.plan();
                // Written before the revision increment, so a source that sees the new revision
                // also sees the new index.
                snapshot = fresh;
                // A new piece index means sources must treat their cached pieces as stale.
                revision.incrementAndGet();
            } else {
                // Without replan the next network keeps the old piece index and plan, and the
                // revision stays the same, so chunk queries still return the previous pieces. If
                // the old plan was not yet ready, the new snapshot plans lazily on first use.
                snapshot = new Snapshot(next, before.index, before.plan);
            }
            return true;
        }

        synchronized void close() {
            closed = true;
        }

        synchronized boolean closed() {
            return closed;
        }

        /**
         * Run by the startup thread. It plans whichever snapshot is current, so it returns at once
         * when a replanning publish already planned that snapshot.
         */
        void prepareSigns() {
            snapshot.plan();
        }

        @Override
        public long worldSeed() {
            return snapshot.network.worldSeed();
        }

        @Override
        public List<RoadCorridorContracts.Piece> piecesForChunk(int chunkX, int chunkZ) {
            return snapshot.index.piecesForChunk(chunkX, chunkZ);
        }

        @Override
        public long revision() {
            return revision.get();
        }
    }

    /**
     * Empty before the binding exists, after the server has stopped, or when corridors are
     * inactive for the world.
     */
    public static Optional<CorridorPieceIndex> boundIndex(MinecraftServer server) {
        Binding binding = BOUND.get(server);
        return binding == null ? Optional.empty() : Optional.of(binding.index());
    }

    static Optional<Snapshot> boundSnapshot(MinecraftServer server) {
        Binding binding = BOUND.get(server);
        return binding == null ? Optional.empty() : Optional.of(binding.snapshot());
    }

    public static Optional<CorridorNetwork> boundNetwork(MinecraftServer server) {
        Binding binding = BOUND.get(server);
        return binding == null ? Optional.empty() : Optional.of(binding.network());
    }

    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        Optional<RoadCorridorContracts.PlanningContext> context;
        try {
            context = RoadCorridorContracts.planningContext(server);
        } catch (RuntimeException failure) {
            LOGGER.warn("DTC Road corridor planning context unavailable; no intercity corridors", failure);
            return;
        }
        // No plan means no binding, so the other handlers and the bound accessors find nothing for
        // this server.
        if (context.isEmpty()) {
            LOGGER.info("DTC Road corridors inactive: no V4 Cities plan is prepared for this world");
            return;
        }
        CorridorPlanStore store = new CorridorPlanStore(Port211.dataPath(server));
        CorridorNetwork network = null;
        try {
            Optional<CorridorNetwork> loaded = store.load();
            if (loaded.isPresent()) {
                network = loaded.orElseThrow();
                if (network.worldSeed() != context.orElseThrow().worldSeed()) {
                    LOGGER.warn(
                        "DTC Road stored corridor network belongs to seed {} not {}; replanning",
                        network.worldSeed(), context.orElseThrow().worldSeed());
                    network = null;
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Any read or parse failure leaves network null, so it is replanned below and startup
            // continues.
            LOGGER.warn("DTC Road stored corridor network unreadable at {}; replanning",
                store.path(), failure);
        }
        if (network == null) {
            network = new CorridorNetworkPlanner(context.orElseThrow()).plan();
            try {
                // If saving fails, the freshly planned network is still bound, but it exists only
                // in memory.
                store.save(network);
            } catch (IOException failure) {
                LOGGER.error("DTC Road corridor network could not be persisted at {}", store.path(),
                    failure);
            }
        }
        Binding binding = new Binding(server, context.orElseThrow(), store, network);
        // The corridor source is bound before the map entry is added. The signage lookup below
        // reads the map on each call, so it follows later publishes and returns empty once the
        // server is removed.
        RoadCorridorContracts.bindCorridorSource(server, binding);
        BOUND.put(server, binding);
        // Signage resolves settlements against whichever network is currently bound.
        CorridorSignage.bindSettlements(s -> {
            Binding present = BOUND.get(server);
            return present == null ? Optional.empty() : present.network().settlement(s);
        });
        // Plan the signs on a background daemon thread so startup does not wait for it.
        Thread thread = new Thread(binding::prepareSigns, "dtc-road-sign-planner");
        // A daemon thread does not keep the JVM running if planning is still in progress at
        // shutdown.
        thread.setDaemon(true);
        thread.start();
        // Feeders are counted as the corridors whose id starts with "feeder:".
        LOGGER.info("DTC Road corridor network bound corridors={} pieces={} feeders={} file={}",
            network.corridors().size(), binding.index().pieceCount(),
            network.corridors().stream().filter(c -> c.id().startsWith("feeder:")).count(),
            store.path());
    }

    public static void onServerStarted(ServerStartedEvent event) {
        Binding binding = BOUND.get(event.getServer());
        if (binding == null) {
            return;
        }
        // Created only once the server has started, and held in the volatile field so the stopping
        // handlers see it.
        binding.feeders = new FeederPlanner(binding);
        binding.feeders.start();
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        Binding binding = BOUND.get(event.getServer());
        if (binding == null) {
            return;
        }
        // Stop the feeder planner, wait a bounded time for it, then refuse further publishes.
        if (binding.feeders != null) {
            binding.feeders.stop();
            // Waits with FEEDER_STOP_WAIT_MS as the limit and then closes the binding anyway, so
            // any publish that arrives afterwards is refused.
            binding.feeders.awaitStop(FEEDER_STOP_WAIT_MS);
        }
        binding.close();
    }

    /** Removes the server's binding and stops its feeder planner. */
    public static void onServerStopped(ServerStoppedEvent event) {
        // The binding stays in the map between stopping and stopped. Here it is removed, the
        // feeders are stopped again and close is repeated, which only sets the flag again.
        Binding binding = BOUND.remove(Objects.requireNonNull(event.getServer(), "server"));
        if (binding == null) {
            return;
        }
        if (binding.feeders != null) {
            binding.feeders.stop();
        }
        binding.close();
    }
}
