/*
 * Retries plan assembly at the end of each server tick until the single bound assembler reports
 * success, then replays the chunks that loaded before the plan. Each server gets a Session that
 * counts ticks. When ticks reaches nextAttempt, assemble is called outside the lock on the level
 * taken from the server. A false result or a thrown failure schedules the next attempt with a
 * doubled delay. Sessions live in an identity map guarded by the coordinator's monitor, and revoke
 * removes a session and releases the V4 plan binding.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.mojang.logging.LogUtils;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;

import org.slf4j.Logger;

/**
 * Drives plan assembly on the server tick: until the bound assembler reports a current plan for
 * the overworld it is asked again with a growing delay; once a plan is bound, the chunk loads seen
 * before it are replayed. Per-server state is dropped by {@link #revoke}.
 */
public final class CurrentRoadPlanRuntimeCoordinator {
    public static final CurrentRoadPlanRuntimeCoordinator INSTANCE = new CurrentRoadPlanRuntimeCoordinator();
    private static final Logger LOGGER = LogUtils.getLogger();
    /** First retry after 20 ticks, doubling up to one minute. */
    static final long FIRST_RETRY_TICKS = 20L;
    static final long MAX_RETRY_TICKS = 1_200L;
    /** Failures logged per server before going quiet. */
    static final int MAX_FAILURE_LOGS = 8;

    private CurrentRoadPlanRevisionAssembler assembler;
    private final Map<MinecraftServer, Session> sessions = new IdentityHashMap<>();

    /**
     * nextAttempt starts at 0 and ticks is raised to 1 before the comparison, so the first tick
     * that sees an assembler tries at once.
     */
    private static final class Session {
        long ticks;
        long nextAttempt;
        long delay = FIRST_RETRY_TICKS;
        boolean bound;
        int failuresLogged;
    }

    private CurrentRoadPlanRuntimeCoordinator() {
    }

    /**
     * Binds the assembler once; binding the same assembler again is accepted, another one is
     * refused.
     */
    public synchronized boolean bindAssembler(CurrentRoadPlanRevisionAssembler next) {
        Objects.requireNonNull(next, "assembler");
        if (assembler == null) {
            assembler = next;
            return true;
        }
        // A different assembler gets false and does not replace the first one.
        return assembler == next;
    }

    public static void onServerTickPost(TickEvent.ServerTickEvent event) {
        if (event == null || event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null || !server.m_18695_()) {
            return;
        }
        INSTANCE.tick(server);
    }

    void tick(MinecraftServer server) {
        CurrentRoadPlanRevisionAssembler active;
        Session session;
        synchronized (this) {
            active = assembler;
            if (active == null) {
                return;
            }
            // The session is created on the first tick that has an assembler, and ticks keeps
            // counting on every tick, including those that wait for the next attempt.
            session = sessions.computeIfAbsent(server, ignored -> new Session());
            session.ticks++;
            if (session.bound || session.ticks < session.nextAttempt) {
                return;
            }
        }
        // Assembly runs outside the monitor, so bindAssembler and revoke are not blocked by a slow
        // assemble call.
        ServerLevel level = server.m_129783_();
        if (level == null) {
            return;
        }
        boolean bound;
        try {
            bound = active.assemble(level);
        } catch (RuntimeException failure) {
            synchronized (this) {
                // The post-increment logs while failuresLogged is 0 through 7, which is eight
                // times; the delay it logs is the wait retryLater applies next.
                if (session.failuresLogged++ < MAX_FAILURE_LOGS) {
                    LOGGER.error("DTC Road current plan assembly failed; retrying in {} ticks", session.delay, failure);
                }
                retryLater(session);
            }
            return;
        }
        synchronized (this) {
            // If revoke removed or replaced the session during assembly, the result is dropped, so
            // the revoked server is never marked bound and gets no replay.
            if (sessions.get(server) != session) {
                return;
            }
            if (!bound) {
                retryLater(session);
                return;
            }
            session.bound = true;
        }
        int woken = RoadDeferredCurrentChunkQueue.wakeLoadedBeforePlan(level);
        LOGGER.info("DTC Road current plan bound after {} ticks; {} chunks loaded before the plan scheduled",
                session.ticks, woken);
    }

    /**
     * Example: a failure at tick 1 with delay 20 sets nextAttempt 21 and delay 40, and a failure
     * at 21 gives 61 and 80; the delays run 20, 40, 80, 160, 320, 640, and then 1200 instead of
     * 1280.
     */
    private static void retryLater(Session session) {
        session.nextAttempt = session.ticks + session.delay;
        session.delay = Math.min(MAX_RETRY_TICKS, session.delay * 2L);
    }

    /** Forgets the server and releases its V4 plan binding. */
    public void revoke(MinecraftServer server) {
        if (server == null) {
            return;
        }
        synchronized (this) {
            sessions.remove(server);
        }
        try {
            // This runs outside the monitor; an IllegalStateException is taken to mean the binding
            // belongs to another server and is only logged.
            V4RoadRuntimePlanBinding.INSTANCE.revoke(server);
        } catch (IllegalStateException otherServer) {
            // Another server's binding stays with that server.
            LOGGER.warn("DTC Road plan binding belongs to another server; left in place");
        }
    }
}
