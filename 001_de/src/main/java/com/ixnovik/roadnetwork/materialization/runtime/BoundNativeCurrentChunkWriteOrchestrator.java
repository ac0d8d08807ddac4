/*
 * executeV4 refuses a missing or no-longer-current binding with a REJECTED_LIVE_BINDING result
 * that carries zero counts; otherwise it hands off to CurrentChunkWriteExecutor.applyV4 and
 * reports any outcome other than APPLIED_RECHECK_UNCOMMITTED. Both report methods share one
 * synchronized counter map keyed by kind and category, plus step for failures. Each key logs at
 * most 32 times, the last with a suppression note, and the map holds at most 1024 keys. Details
 * are flattened and cut by boundedFailureDetail before logging.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import org.slf4j.Logger;

/**
 * Runs a bound current-chunk write: the session identity of the binding is checked once here
 * before the writer takes over with its own live rechecks. Also the single, bounded reporting
 * lane for write failures and diagnostics of the runtime writer.
 */
final class BoundNativeCurrentChunkWriteOrchestrator {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Longest detail text put into one log line. */
    static final int MAX_DETAIL_CHARACTERS = 512;
    /** Reports logged per category and step before further ones are only counted. */
    private static final int MAX_REPORTS_PER_KEY = 32;
    /**
     * Entries are only ever added or incremented, so the counts last as long as the class is
     * loaded.
     */
    private static final Map<String, Integer> REPORTS = new HashMap<>();

    private BoundNativeCurrentChunkWriteOrchestrator() {
    }

    /**
     * Writes the authorized V4 columns of one chunk. A binding that no longer belongs to this
     * level's session is refused before the writer is entered.
     */
    static CurrentChunkWriteExecutor.V4Result executeV4(V4RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, List<V4FirstConnectionPlan.RoadColumn> columns,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
        // Computed before the checks, so a refused result still reports how many columns were
        // asked for; a null list counts as zero.
        int requested = columns == null ? 0 : columns.size();
        if (binding == null || level == null || chunk == null || !binding.requireCurrent(level)) {
            CurrentChunkWriteExecutor.V4Result refused = new CurrentChunkWriteExecutor.V4Result(
                    CurrentChunkWriteExecutor.V4Outcome.REJECTED_LIVE_BINDING, 0, requested, 0, 0, List.of());
            // Without a chunk there are no coordinates to report, so the refusal is returned
            // silently.
            if (chunk != null) {
                reportFailure("V4_ORCHESTRATOR", refused.outcome().name(), "session_binding_not_current",
                        "UNAVAILABLE", chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            }
            return refused;
        }
        CurrentChunkWriteExecutor.V4Result result =
                CurrentChunkWriteExecutor.applyV4(binding, level, chunk, columns, marker, witness);
        if (result.outcome() != CurrentChunkWriteExecutor.V4Outcome.APPLIED_RECHECK_UNCOMMITTED) {
            reportFailure("V4_WRITE", result.outcome().name(),
                    "columns=" + requested + ";authorized=" + result.authorizedColumns()
                            + ";writes_attempted=" + result.writesAttempted()
                            + ";foreign_footprints=" + result.foreignFootprints().size(),
                    binding.plan().canonicalRootSha256(), chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        }
        return result;
    }

    /** Logs a refused or failed write step of a chunk; bounded per category and step. */
    static void reportFailure(String category, String step, String detail, String planRootSha256,
            int chunkX, int chunkZ) {
        int count = count("FAILURE:" + category + ":" + step);
        // The first report gets count 1; counts 1 to 32 are logged, the 32nd with the suppression
        // note, and nothing is logged from 33 on.
        if (count > MAX_REPORTS_PER_KEY) return;
        LOGGER.warn("DTC_ROAD_WRITE_FAILURE category={} step={} chunk={},{} plan_root_sha256={} detail={}{}",
                category, step, chunkX, chunkZ, planRootSha256, boundedFailureDetail(detail),
                count == MAX_REPORTS_PER_KEY ? " (further reports of this kind suppressed)" : "");
    }

    /** Logs a diagnostic of the writer; bounded per category (keys carry chunk coordinates). */
    static void reportDiagnostic(String category, String key, String detail, int chunkX, int chunkZ) {
        // Keyed by category alone, so all keys within one category share the same 32 reports.
        int count = count("DIAGNOSTIC:" + category);
        if (count > MAX_REPORTS_PER_KEY) return;
        LOGGER.info("DTC_ROAD_WRITE_DIAGNOSTIC category={} key={} chunk={},{} detail={}{}",
                category, key, chunkX, chunkZ, boundedFailureDetail(detail),
                count == MAX_REPORTS_PER_KEY ? " (further reports of this kind suppressed)" : "");
    }

    /** The detail on one line, control characters replaced, cut to MAX_DETAIL_CHARACTERS. */
    static String boundedFailureDetail(String detail) {
        if (detail == null) return "null";
        // Control characters become '_', which keeps a detail on one log line. The cut counts
        // chars, and a marker gives the full length, e.g. a 600-character detail logs 512
        // characters followed by ...(600).
        StringBuilder text = new StringBuilder(Math.min(detail.length(), MAX_DETAIL_CHARACTERS));
        for (int index = 0; index < detail.length() && text.length() < MAX_DETAIL_CHARACTERS; index++) {
            char c = detail.charAt(index);
            text.append(Character.isISOControl(c) ? '_' : c);
        }
        if (detail.length() > MAX_DETAIL_CHARACTERS) text.append("...(").append(detail.length()).append(')');
        return text.toString();
    }

    private static synchronized int count(String key) {
        // Failure keys hold category and step names; past the bound every new key counts as spent.
        if (!REPORTS.containsKey(key) && REPORTS.size() >= 1024) return MAX_REPORTS_PER_KEY + 1;
        // A new key stores 1; an existing one gains 1 until it reaches 33 and then stays there, so
        // the count cannot overflow.
        return REPORTS.merge(key, 1, (a, b) -> a >= MAX_REPORTS_PER_KEY + 1 ? a : a + b);
    }
}
