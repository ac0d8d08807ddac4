/*
 * Builds one sewer writer per town, sorted by city id, and offers each chunk to them in turn.
 * Every writer plans its blocks when it is created, so all planning happens in of(); writing a
 * chunk only asks the writers that reach it.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** The sewers of all V5 towns of a world, one writer per town, written chunk by chunk. */
public final class V5Sewers {
    private final List<V5SewerWriter> writers;

    private V5Sewers(List<V5SewerWriter> writers) {
        this.writers = List.copyOf(writers);
    }

    /** Plans the sewer of every town, in city id order. */
    public static V5Sewers of(Collection<V5SurfacePlan> plans) {
        // Sorting fixes the writer order, so where towns share a chunk, the later city id's blocks
        // are written last.
        List<V5SewerWriter> writers = plans.stream()
                .sorted(Comparator.comparing(plan -> plan.cityId()))
                .map(plan -> new V5SewerWriter(plan.cityId(), plan.originX(), plan.originZ(), plan.groundY(), plan.plan()))
                .toList();
        return new V5Sewers(writers);
    }

    public List<V5SewerWriter> writers() {
        return writers;
    }

    /** Writes every town's sewer blocks in the current chunk; true when any block changed. */
    public boolean writeCurrentChunk(DtcV4MaterializationSessions.CurrentChunkContext context) {
        boolean changed = false;
        int cx = context.currentChunkPos().f_45578_;
        int cz = context.currentChunkPos().f_45579_;
        for (V5SewerWriter writer : writers) {
            // The compound |= still calls every reaching writer after one has already reported a
            // change.
            if (writer.reachesChunk(cx, cz)) changed |= writer.writeCurrentChunk(context);
        }
        return changed;
    }
}
