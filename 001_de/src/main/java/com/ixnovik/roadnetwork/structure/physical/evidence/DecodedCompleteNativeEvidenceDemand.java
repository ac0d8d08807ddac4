/*
 * Wraps a CompleteNativeEvidenceDemand once its recomputed root matches the expected one; only
 * verify can create an instance. reopen turns the demand's cells in one chunk into a
 * ReopenedNativeCurrentChunkDemand. It groups heights per (x, z) column, merges consecutive
 * heights into half-open intervals and builds the PhysicalEvidenceChunk slice from those columns.
 * It then passes the cells, the slice, the limits and the verified root on together.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A complete evidence demand decoded from a plan's evidence bundle and checked against the root it
 * was stored under. Each chunk's part can be reopened as a current-chunk demand; cells of a column
 * at consecutive heights become one interval.
 */
public final class DecodedCompleteNativeEvidenceDemand {
    private final CompleteNativeEvidenceDemand demand;
    private final String rootSha256;

    private DecodedCompleteNativeEvidenceDemand(CompleteNativeEvidenceDemand demand, String rootSha256) {
        this.demand = demand;
        this.rootSha256 = rootSha256;
    }

    /** Accepts the demand only when it hashes to the expected root. */
    public static DecodedCompleteNativeEvidenceDemand verify(CompleteNativeEvidenceDemand demand,
            String expectedRootSha256) {
        Objects.requireNonNull(demand, "demand");
        // Recomputes the root from the demand's contents, so any change to them fails the
        // comparison; a null expected root also ends in the mismatch exception, not a null-pointer
        // error.
        String root = demand.rootSha256();
        if (!root.equals(expectedRootSha256)) {
            throw new IllegalArgumentException("COMPLETE_EVIDENCE_DEMAND_ROOT_MISMATCH");
        }
        return new DecodedCompleteNativeEvidenceDemand(demand, root);
    }

    public CompleteNativeEvidenceDemand demand() {
        return demand;
    }

    public String dimension() {
        return demand.dimension();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /** The chunk's part of the demand, or empty when nothing must be observed there. */
    public Optional<ReopenedNativeCurrentChunkDemand> reopen(ChunkKey chunk) {
        // A null chunk fails here, before any lookup.
        List<CompleteNativeEvidenceDemand.Cell> cells = demand.cellsIn(Objects.requireNonNull(chunk, "chunk"));
        if (cells.isEmpty()) {
            return Optional.empty();
        }
        // Cells arrive in (x, z, y) order, so each column's heights ascend.
        Map<List<Integer>, List<Integer>> heights = new TreeMap<>((a, b) -> {
            int byX = Integer.compare(a.get(0), b.get(0));
            return byX != 0 ? byX : Integer.compare(a.get(1), b.get(1));
        });
        for (CompleteNativeEvidenceDemand.Cell cell : cells) {
            heights.computeIfAbsent(List.of(cell.x(), cell.z()), key -> new ArrayList<>()).add(cell.y());
        }
        List<PhysicalEvidenceColumn> columns = new ArrayList<>(heights.size());
        for (Map.Entry<List<Integer>, List<Integer>> column : heights.entrySet()) {
            List<PhysicalEvidenceInterval> intervals = new ArrayList<>();
            // Intervals are half-open, so a single height y starts as [y, y + 1); long arithmetic
            // keeps y + 1 from overflowing at the int maximum.
            long start = column.getValue().get(0);
            long end = start + 1L;
            for (int i = 1; i < column.getValue().size(); i++) {
                long y = column.getValue().get(i);
                // Extends the run while the next height equals the current end; heights 4, 5, 6, 9
                // give [4, 7) and then [9, 10).
                if (y == end) {
                    end++;
                } else {
                    intervals.add(new PhysicalEvidenceInterval(start, end));
                    start = y;
                    end = y + 1L;
                }
            }
            // Closes the last open run, which the loop never adds; a column's list is created only
            // when a height is added, so get(0) above always exists.
            intervals.add(new PhysicalEvidenceInterval(start, end));
            columns.add(new PhysicalEvidenceColumn(demand.dimension(), column.getKey().get(0), column.getKey().get(1),
                    intervals));
        }
        // Positions are distinct, so the slice's unique cell count equals the number of cells
        // passed alongside it, which the reopened demand checks.
        PhysicalEvidenceChunk slice = new PhysicalEvidenceChunk(demand.dimension(), chunk, columns);
        return Optional.of(new ReopenedNativeCurrentChunkDemand(demand.dimension(), chunk, cells, slice,
                demand.limits(), rootSha256));
    }
}
