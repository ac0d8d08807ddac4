/*
 * Validates that a requested terrain read is non-empty, within a cell budget and inside the
 * source's height range. Its root hashes the source descriptor's root together with every covered
 * column and interval.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The exact cells a terrain read covers, bound to the source they are read from. The root names
 * the source and every covered column and interval, so captured facts can prove what they read.
 */
public record ExactTerrainReadClosure(ExactTerrainSourceDescriptor sourceDescriptor,
                                      ExactTerrainPatch.Coverage coverage) {
    private static final String SCHEMA = "dtc-cities:exact-terrain-read-closure:v1";
    /** Most cells one read, including a read combined from partitions, may cover. */
    public static final long MAX_PARTITIONED_CELLS = 67_108_864L;

    public ExactTerrainReadClosure {
        Objects.requireNonNull(sourceDescriptor, "exact source descriptor");
        Objects.requireNonNull(coverage, "read coverage");
        // A coverage with no columns counts zero cells and is rejected; the budget bounds the
        // total over all columns, not each column.
        if (coverage.cellCount() < 1 || coverage.cellCount() > MAX_PARTITIONED_CELLS) {
            throw new IllegalArgumentException("Exact read closure is empty or exceeds its cell budget");
        }
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> column
                : coverage.intervalsByColumn().entrySet()) {
            for (ExactTerrainPatch.YInterval interval : column.getValue()) {
                // Bounds follow the descriptor's half-open range: with minimumY 0 and
                // maximumYExclusive 256, an interval [0,256) passes and [-1,10) fails.
                if (interval.minimumY() < sourceDescriptor.minimumY()
                        || interval.maximumYExclusive() > sourceDescriptor.maximumYExclusive()) {
                    throw new IllegalArgumentException("Exact read leaves the source height at " + column.getKey());
                }
            }
        }
    }

    /** Digest over the source root and every column with its intervals, in column order. */
    public String rootSha256() {
        // Recomputed on each call. Unlike a patch's content root it holds no cell facts, so it is
        // fixed before any terrain is read.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, SCHEMA);
        ExactTerrainSourceDescriptor.put(digest, sourceDescriptor.canonicalRootSha256());
        ExactTerrainSourceDescriptor.put(digest, coverage.columnCount());
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> column
                : coverage.intervalsByColumn().entrySet()) {
            ExactTerrainSourceDescriptor.put(digest, column.getKey().x());
            ExactTerrainSourceDescriptor.put(digest, column.getKey().z());
            ExactTerrainSourceDescriptor.put(digest, column.getValue().size());
            for (ExactTerrainPatch.YInterval interval : column.getValue()) {
                ExactTerrainSourceDescriptor.put(digest, interval.minimumY());
                ExactTerrainSourceDescriptor.put(digest, interval.maximumYExclusive());
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public long cellCount() {
        return coverage.cellCount();
    }
}
