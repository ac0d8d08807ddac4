/*
 * Collects every cell a plan needs observed in one dimension, together with the capture limits.
 * Construction normalises the input: cells are sorted by x, z, y, repeated positions are refused,
 * and each cell's purposes are deduplicated into enum order. Because of that, two demands built
 * from the same cells in any order hash to the same root. cellsIn and chunks slice the sorted list
 * per chunk, which DecodedCompleteNativeEvidenceDemand uses to rebuild one chunk's part.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Every cell of a road plan that must be observed in the live world before the plan writes, each
 * with the purposes it is observed for, in one dimension and under one set of capture limits.
 * Cells are kept in (x, z, y) order and each address appears once.
 */
public record CompleteNativeEvidenceDemand(String dimension, NativeCurrentChunkEvidenceLimits limits, List<Cell> cells) {
    /**
     * Sorts by x, then z, then y, so all cells of one column come together with heights ascending;
     * reopen relies on this to build intervals.
     */
    private static final Comparator<Cell> ORDER =
            Comparator.comparingInt(Cell::x).thenComparingInt(Cell::z).thenComparingInt(Cell::y);

    public CompleteNativeEvidenceDemand {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(limits, "limits");
        List<Cell> ordered = new ArrayList<>(Objects.requireNonNull(cells, "cells"));
        ordered.sort(ORDER);
        Set<List<Integer>> seen = new HashSet<>();
        for (Cell cell : ordered) {
            // Keys by position only, so two cells at the same position with different purposes are
            // refused rather than merged.
            if (!seen.add(List.of(cell.x(), cell.y(), cell.z()))) {
                throw new IllegalArgumentException("DUPLICATE_EVIDENCE_DEMAND_CELL");
            }
        }
        // Reassigns the record component to an unmodifiable sorted copy, so the stored order is
        // fixed whatever the input order was.
        cells = List.copyOf(ordered);
    }

    /** The demanded cells inside one chunk, in demand order. */
    public List<Cell> cellsIn(ChunkKey chunk) {
        List<Cell> found = new ArrayList<>();
        for (Cell cell : cells) {
            if (cell.chunk().equals(chunk)) {
                found.add(cell);
            }
        }
        return List.copyOf(found);
    }

    /** The chunks that hold at least one demanded cell, in order. */
    public List<ChunkKey> chunks() {
        // distinct and sorted rely on ChunkKey's equality and natural order; because cells are in
        // x order, chunks still need this explicit sort.
        return cells.stream().map(Cell::chunk).distinct().sorted().toList();
    }

    public String rootSha256() {
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:complete-native-evidence-demand:v1")
                .put(dimension).put(limits.rootSha256()).put(cells.size());
        for (Cell cell : cells) {
            // Writes the purpose count before the purposes, so neighbouring cells' purpose lists
            // cannot run into each other in the hash.
            root.put(cell.x()).put(cell.y()).put(cell.z()).put(cell.purposes().size());
            for (PhysicalEvidencePurpose purpose : cell.purposes()) {
                root.put(purpose);
            }
        }
        return root.finish();
    }

    /** One demanded cell and the purposes it is observed for, in purpose order, each once. */
    public record Cell(int x, int y, int z, List<PhysicalEvidencePurpose> purposes) {
        public Cell {
            Objects.requireNonNull(purposes, "purposes");
            if (purposes.isEmpty()) {
                throw new IllegalArgumentException("EVIDENCE_CELL_WITHOUT_PURPOSE");
            }
            // EnumSet drops repeats and iterates in declaration order, so [PIER_COLUMN,
            // WRITE_STATE, PIER_COLUMN] becomes [WRITE_STATE, PIER_COLUMN].
            EnumSet<PhysicalEvidencePurpose> ordered = EnumSet.noneOf(PhysicalEvidencePurpose.class);
            ordered.addAll(purposes);
            purposes = List.copyOf(ordered);
        }

        public ChunkKey chunk() {
            return ChunkKey.containing(x, z);
        }
    }
}
