/*
 * Routes each Forge chunk load on a server level to the road writers in a fixed order:
 * V4RoadConnectionMaterializer first, then RoadRuntimeMaterializer only when V4 reports
 * NOT_APPLICABLE. Outcomes whose work belongs to a later tick go to RoadDeferredCurrentChunkQueue.
 * A load that finds no plan of either kind is remembered for replay, and other failures are
 * logged. Logging is capped per outcome by static counters that every call shares until
 * resetDiagnostics clears them.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;

import org.slf4j.Logger;

/**
 * Entry point for loaded chunks: the V4 first connection is tried first, then the bound plan
 * bundle. Chunks that need their write on a later tick go to the deferred queue; loads seen before
 * any plan exists are remembered and replayed when one is bound.
 */
public final class RoadCurrentChunkLoadCallback {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Rejections logged per outcome until diagnostics are reset. */
    static final int MAX_LOGS_PER_OUTCOME = 16;
    /**
     * Holds one counter per bundle outcome. The static block fills it for every enum constant, so
     * LOGGED.get(outcome) in onChunkLoad never returns null.
     */
    private static final Map<RoadRuntimeMaterializer.Outcome, AtomicInteger> LOGGED =
            new EnumMap<>(RoadRuntimeMaterializer.Outcome.class);
    private static final AtomicInteger V4_REJECTIONS_LOGGED = new AtomicInteger();
    private static final AtomicInteger DROPPED_LOGGED = new AtomicInteger();

    static {
        for (RoadRuntimeMaterializer.Outcome outcome : RoadRuntimeMaterializer.Outcome.values()) {
            LOGGED.put(outcome, new AtomicInteger());
        }
    }

    private RoadCurrentChunkLoadCallback() {
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only a LevelChunk in a ServerLevel reaches the writers; a null event is ignored rather
        // than thrown.
        if (event == null || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        // The load is also dropped when there is no server, when m_18695_ is false, or when the
        // chunk names a level other than the event's.
        if (server == null || !server.m_18695_() || chunk.m_62953_() != level) {
            return;
        }
        V4RoadConnectionMaterializer.IngressOutcome v4 = V4RoadConnectionMaterializer.onChunkLoad(event, level, chunk);
        switch (v4) {
            case STAMPED_PENDING_TO_FULL, DEFERRED_TO_FULL -> {
                enqueue(event, level, chunk, v4.name());
                return;
            }
            case REJECTED_CALLBACK_OR_BINDING -> {
                // Every rejection is counted, but only the first MAX_LOGS_PER_OUTCOME (16) are
                // logged; the 17th and later stay silent until resetDiagnostics.
                if (V4_REJECTIONS_LOGGED.incrementAndGet() <= MAX_LOGS_PER_OUTCOME) {
                    LOGGER.warn("DTC Road V4 chunk {},{} rejected at load", chunk.m_7697_().f_45578_,
                            chunk.m_7697_().f_45579_);
                }
                return;
            }
            case NOT_APPLICABLE -> {
                // Falls through to the plan bundle below.
            }
        }
        RoadRuntimeMaterializer.Outcome outcome = RoadRuntimeMaterializer.INSTANCE.onChunkLoad(event, level, chunk);
        // Deferred outcomes are caught before the switch, so DEFERRED_TO_FULL and
        // APPLIED_RECHECK_NEEDS_RELOAD_PROOF never reach the default logging branch.
        if (needsDeferredRecheck(outcome)) {
            enqueue(event, level, chunk, outcome.name());
            return;
        }
        switch (outcome) {
            case NO_CURRENT_PLAN -> {
                // No plan of either kind yet: the load is replayed once one is bound.
                if (V4RoadRuntimePlanBinding.INSTANCE.currentFor(level).isEmpty()) {
                    RoadDeferredCurrentChunkQueue.rememberLoadedBeforePlan(event, level, chunk);
                }
            }
            case NO_ROAD_SLICE -> {
                // Chunks outside the plan are not road chunks.
            }
            default -> {
                if (LOGGED.get(outcome).incrementAndGet() <= MAX_LOGS_PER_OUTCOME) {
                    LOGGER.warn("DTC Road chunk {},{} not written: {}", chunk.m_7697_().f_45578_,
                            chunk.m_7697_().f_45579_, outcome);
                }
            }
        }
    }

    /** Outcomes whose write or read-back proof happens on a later tick in the deferred queue. */
    static boolean needsDeferredRecheck(RoadRuntimeMaterializer.Outcome outcome) {
        return outcome == RoadRuntimeMaterializer.Outcome.DEFERRED_TO_FULL
                || outcome == RoadRuntimeMaterializer.Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
    }

    /** Clears the log throttles, so a new server session logs again. */
    public static void resetDiagnostics() {
        for (AtomicInteger count : LOGGED.values()) {
            count.set(0);
        }
        V4_REJECTIONS_LOGGED.set(0);
        DROPPED_LOGGED.set(0);
    }

    /**
     * A refused enqueue is logged under its own shared counter, with the outcome name as the
     * reason; the chunk is not offered again from here.
     */
    private static void enqueue(ChunkEvent.Load event, ServerLevel level, LevelChunk chunk, String reason) {
        if (!RoadDeferredCurrentChunkQueue.enqueue(event, level, chunk)
                && DROPPED_LOGGED.incrementAndGet() <= MAX_LOGS_PER_OUTCOME) {
            LOGGER.warn("DTC Road deferred queue refused chunk {},{} ({})", chunk.m_7697_().f_45578_,
                    chunk.m_7697_().f_45579_, reason);
        }
    }
}
