/*
 * Holds validated terrain facts for a coverage of columns and Y intervals, tied to a source
 * descriptor and a read-closure root. The public constructor checks that the facts and the
 * coverage name the same columns, that every interval stays within the source's height range, and
 * that each column has one fact per covered cell; it then roots the patch by its content. combine
 * merges partitions that share a source and read closure and cover disjoint columns. It passes a
 * root computed over the partition roots to the private constructor, which runs the same checks
 * but skips the content hash. Coverage is also the shape ExactTerrainReadClosure validates and
 * hashes.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Exact terrain facts of a set of cells: which columns and Y intervals were read (the coverage),
 * and for every covered cell what it is as ground (substrate) and which fluid it holds, bound to
 * the terrain source and the read closure they were captured under. A patch is rooted by its
 * content, or, when combined from partitions, structurally by the roots of its partitions.
 */
public final class ExactTerrainPatch {
    /**
     * Leads the content digest; combine uses a different schema string, so content roots and
     * structural roots come from different input sequences.
     */
    private static final String SCHEMA = "dtc-cities:exact-terrain-patch:v1";

    /** What a cell offers as ground. */
    public enum Substrate {
        /** Nothing there. */
        AIR,
        /** A full block whose top fully supports what stands on it. */
        BEARING,
        /** A solid block without full top support. */
        SOLID,
        /** Fluid, foliage, falling blocks, block entities and everything else not to build on. */
        UNSUITABLE
    }

    /** The fluid of a cell. */
    public enum FluidKind {
        NONE,
        WATER,
        LAVA,
        OTHER
    }

    /** The facts of one cell. */
    public record CellFacts(Substrate substrate, FluidKind fluidKind) {
        public CellFacts {
            Objects.requireNonNull(substrate, "substrate");
            Objects.requireNonNull(fluidKind, "fluid kind");
        }
    }

    /** A block column, ordered by x, then z. */
    public record ColumnPosition(int x, int z) implements Comparable<ColumnPosition> {
        @Override
        public int compareTo(ColumnPosition other) {
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    /** A half-open Y range [minimumY, maximumYExclusive). */
    public record YInterval(int minimumY, int maximumYExclusive) {
        public YInterval {
            // With half-open bounds, [64,65) holds the single cell y = 64, while [64,64) is
            // rejected as empty.
            if (maximumYExclusive <= minimumY) {
                throw new IllegalArgumentException("Empty Y interval " + minimumY + ".." + maximumYExclusive);
            }
        }

        public long cellCount() {
            // Long arithmetic keeps a span across the whole int range from overflowing.
            return (long) maximumYExclusive - minimumY;
        }

        public boolean contains(int y) {
            return y >= minimumY && y < maximumYExclusive;
        }
    }

    /** The covered cells: per column, ascending disjoint Y intervals. */
    public static final class Coverage {
        private final Map<ColumnPosition, List<YInterval>> intervalsByColumn;
        private final long cellCount;

        public Coverage(Map<ColumnPosition, List<YInterval>> intervalsByColumn) {
            // Re-sorting into a TreeMap makes iteration, equality and hashing follow x then z,
            // whatever map the caller passed.
            TreeMap<ColumnPosition, List<YInterval>> sorted = new TreeMap<>();
            long cells = 0;
            for (Map.Entry<ColumnPosition, List<YInterval>> entry : intervalsByColumn.entrySet()) {
                List<YInterval> intervals = List.copyOf(entry.getValue());
                if (intervals.isEmpty()) {
                    throw new IllegalArgumentException("Covered column " + entry.getKey() + " has no interval");
                }
                for (int index = 1; index < intervals.size(); index++) {
                    // Neighbouring intervals must leave a gap: [0,4) then [5,8) passes, but [0,4)
                    // then [4,8) fails, so cells that could form one interval must be given as
                    // one.
                    if (intervals.get(index - 1).maximumYExclusive() >= intervals.get(index).minimumY()) {
                        throw new IllegalArgumentException("Column intervals must be ascending, disjoint and apart: "
                                + entry.getKey());
                    }
                }
                for (YInterval interval : intervals) {
                    // addExact throws ArithmeticException instead of wrapping when the total
                    // exceeds the long range.
                    cells = Math.addExact(cells, interval.cellCount());
                }
                // A null column key fails here, after its intervals were already checked.
                sorted.put(Objects.requireNonNull(entry.getKey(), "column"), intervals);
            }
            this.intervalsByColumn = Collections.unmodifiableMap(sorted);
            this.cellCount = cells;
        }

        public Map<ColumnPosition, List<YInterval>> intervalsByColumn() {
            return intervalsByColumn;
        }

        public List<YInterval> intervalsAt(int x, int z) {
            // An uncovered column yields an empty list, so contains answers false for every y in
            // it.
            return intervalsByColumn.getOrDefault(new ColumnPosition(x, z), List.of());
        }

        public boolean contains(int x, int y, int z) {
            for (YInterval interval : intervalsAt(x, z)) {
                if (interval.contains(y)) {
                    return true;
                }
            }
            return false;
        }

        public int columnCount() {
            return intervalsByColumn.size();
        }

        public long cellCount() {
            return cellCount;
        }

        @Override
        public boolean equals(Object other) {
            // Equality compares only the intervals, because cellCount follows from them.
            return other instanceof Coverage coverage && intervalsByColumn.equals(coverage.intervalsByColumn);
        }

        @Override
        public int hashCode() {
            return intervalsByColumn.hashCode();
        }
    }

    private final ExactTerrainSourceDescriptor sourceDescriptor;
    private final String readClosureRootSha256;
    private final Coverage coverage;
    private final Map<ColumnPosition, List<CellFacts>> factsByColumn;
    private final boolean structurallyRooted;
    private final String rootSha256;

    /**
     * The facts of every covered cell, per column in the order of its intervals; every cell lies
     * within the source's height range.
     */
    public ExactTerrainPatch(ExactTerrainSourceDescriptor sourceDescriptor, String readClosureRootSha256,
                             Coverage coverage, Map<ColumnPosition, List<CellFacts>> factsByColumn) {
        this(sourceDescriptor, readClosureRootSha256, coverage, factsByColumn, null);
    }

    private ExactTerrainPatch(ExactTerrainSourceDescriptor sourceDescriptor, String readClosureRootSha256,
                              Coverage coverage, Map<ColumnPosition, List<CellFacts>> factsByColumn,
                              String structuralRootSha256) {
        this.sourceDescriptor = Objects.requireNonNull(sourceDescriptor, "source descriptor");
        if (readClosureRootSha256 == null || !readClosureRootSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Read-closure root is not a lowercase SHA-256 digest");
        }
        this.readClosureRootSha256 = readClosureRootSha256;
        this.coverage = Objects.requireNonNull(coverage, "coverage");
        // The two key sets must match exactly: a column of facts missing from the coverage, or an
        // extra one, fails before any per-column check.
        if (!factsByColumn.keySet().equals(coverage.intervalsByColumn().keySet())) {
            throw new IllegalArgumentException("Cell facts columns differ from the coverage");
        }
        TreeMap<ColumnPosition, List<CellFacts>> sorted = new TreeMap<>();
        coverage.intervalsByColumn().forEach((column, intervals) -> {
            long cells = 0;
            for (YInterval interval : intervals) {
                // The height range is checked here because a Coverage on its own has no source to
                // check against.
                if (interval.minimumY() < sourceDescriptor.minimumY()
                        || interval.maximumYExclusive() > sourceDescriptor.maximumYExclusive()) {
                    throw new IllegalArgumentException("Covered interval leaves the source height at " + column);
                }
                // Plain addition is enough here, since Coverage already summed the same counts
                // with addExact.
                cells += interval.cellCount();
            }
            List<CellFacts> facts = List.copyOf(factsByColumn.get(column));
            // Facts are laid out per column in interval order. For example, intervals [60,64) and
            // [70,72) need exactly six facts: the first four for y 60 to 63, the last two for y 70
            // and 71.
            if (facts.size() != cells) {
                throw new IllegalArgumentException("Cell facts count differs from the coverage at " + column);
            }
            sorted.put(column, facts);
        });
        this.factsByColumn = Collections.unmodifiableMap(sorted);
        this.structurallyRooted = structuralRootSha256 != null;
        // Only combine supplies a structural root; otherwise the content root is hashed once here,
        // after every field it reads is set.
        this.rootSha256 = structurallyRooted ? structuralRootSha256 : contentRoot();
    }

    /**
     * One patch of disjoint partitions of the same source and read closure, rooted by the
     * partition roots in list order.
     */
    public static ExactTerrainPatch combine(List<ExactTerrainPatch> partitions) {
        if (partitions.isEmpty()) {
            // An empty list has no first partition to take the source and read closure from.
            throw new IllegalArgumentException("No exact terrain partition to combine");
        }
        ExactTerrainPatch first = partitions.get(0);
        TreeMap<ColumnPosition, List<YInterval>> intervals = new TreeMap<>();
        TreeMap<ColumnPosition, List<CellFacts>> facts = new TreeMap<>();
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:partitioned-exact-terrain-patch:v1");
        // The header binds the first partition's source and read closure, and the loop then
        // requires every partition to share them.
        ExactTerrainSourceDescriptor.put(digest, first.sourceDescriptorRootSha256());
        ExactTerrainSourceDescriptor.put(digest, first.readClosureRootSha256);
        ExactTerrainSourceDescriptor.put(digest, partitions.size());
        for (ExactTerrainPatch partition : partitions) {
            if (!partition.sourceDescriptor.equals(first.sourceDescriptor)
                    || !partition.readClosureRootSha256.equals(first.readClosureRootSha256)) {
                throw new IllegalArgumentException("Exact terrain partitions belong to different sources");
            }
            partition.coverage.intervalsByColumn().forEach((column, columnIntervals) -> {
                // Overlap is judged per column: two partitions touching the same column are
                // rejected even when their Y intervals are disjoint.
                if (intervals.putIfAbsent(column, columnIntervals) != null) {
                    throw new IllegalArgumentException("Exact terrain partitions overlap at " + column);
                }
                facts.put(column, partition.factsByColumn.get(column));
            });
            // Partition roots, themselves content or structural, are hashed in list order. The
            // same partitions combined in another order therefore give another root, even though
            // the merged content is identical.
            ExactTerrainSourceDescriptor.put(digest, partition.rootSha256);
        }
        // The merged coverage and facts go through the private constructor's checks again, but no
        // content hash is computed for the result.
        return new ExactTerrainPatch(first.sourceDescriptor, first.readClosureRootSha256, new Coverage(intervals),
                facts, HexFormat.of().formatHex(digest.digest()));
    }

    public ExactTerrainSourceDescriptor sourceDescriptor() {
        return sourceDescriptor;
    }

    public String sourceDescriptorRootSha256() {
        return sourceDescriptor.canonicalRootSha256();
    }

    public String readClosureRootSha256() {
        return readClosureRootSha256;
    }

    public Coverage coverage() {
        return coverage;
    }

    /** True when the root comes from partition roots rather than from the content. */
    public boolean structurallyRooted() {
        return structurallyRooted;
    }

    public String rootSha256() {
        return rootSha256;
    }

    private String contentRoot() {
        // Per column, the digest holds x, z, the interval count, the intervals, then each fact's
        // substrate and fluid names in order. No fact count is written, because the intervals fix
        // it.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, SCHEMA);
        ExactTerrainSourceDescriptor.put(digest, sourceDescriptor.canonicalRootSha256());
        ExactTerrainSourceDescriptor.put(digest, readClosureRootSha256);
        ExactTerrainSourceDescriptor.put(digest, coverage.columnCount());
        for (Map.Entry<ColumnPosition, List<YInterval>> entry : coverage.intervalsByColumn().entrySet()) {
            ExactTerrainSourceDescriptor.put(digest, entry.getKey().x());
            ExactTerrainSourceDescriptor.put(digest, entry.getKey().z());
            ExactTerrainSourceDescriptor.put(digest, entry.getValue().size());
            for (YInterval interval : entry.getValue()) {
                ExactTerrainSourceDescriptor.put(digest, interval.minimumY());
                ExactTerrainSourceDescriptor.put(digest, interval.maximumYExclusive());
            }
            for (CellFacts cell : factsByColumn.get(entry.getKey())) {
                ExactTerrainSourceDescriptor.put(digest, cell.substrate().name());
                ExactTerrainSourceDescriptor.put(digest, cell.fluidKind().name());
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
