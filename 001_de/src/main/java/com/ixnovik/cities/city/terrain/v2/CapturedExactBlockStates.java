/*
 * Validates and holds the captured block and fluid state of every covered cell, tied to one exact
 * terrain facts patch through its descriptor, coverage, read-closure root and facts root.
 * Construction checks that the columns match the coverage exactly and gathers a sorted global
 * palette of the states the columns actually use. It then takes a SHA-256 root from the content,
 * unless an explicit structural root is passed. query turns a world coordinate into a column-local
 * cell index by walking that column's Y intervals. combine merges disjoint partitions, project
 * narrows the snapshot to a smaller coverage and records the origin root, and
 * requireVerifiedProjectionOf later checks that lineage.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/** Immutable per-cell source-state snapshot; it is evidence, never output authority. */
public final class CapturedExactBlockStates {
    /**
     * Hashed first into every content root, so changing it changes each root calculateRoot
     * produces.
     */
    public static final String SCHEMA = "dtc-cities:captured-exact-block-states:v1";
    /**
     * Budget on distinct states across all columns together, enforced while the constructor merges
     * each column's used states.
     */
    public static final int MAX_PALETTE_ENTRIES = 65_536;
    /**
     * Length cap for each block or fluid state string, enforced by canonicalState.
     */
    public static final int MAX_STATE_CHARACTERS = 2_048;

    private final ExactTerrainSourceDescriptor descriptor;
    private final ExactTerrainPatch.Coverage coverage;
    private final String closureRoot;
    private final String factsRoot;
    /**
     * Either the content hash from calculateRoot or an explicit structural root passed in by
     * combine or project.
     */
    private final String root;
    /**
     * Null unless this snapshot came from project; it then holds the root of the first snapshot
     * that was not a projection.
     */
    private final String projectionOriginRootSha256;
    /**
     * Holds only states that some column index references, so unused entries of the local palettes
     * never reach it.
     */
    private final List<StatePair> palette;
    /**
     * Unmodifiable view of a TreeMap, so iteration follows key order; calculateRoot relies on that
     * order for a repeatable hash.
     */
    private final Map<ExactTerrainPatch.ColumnPosition, ColumnData> columns;

    /**
     * Content-rooted snapshot with no projection origin; the root is computed from the validated
     * data.
     */
    CapturedExactBlockStates(
            ExactTerrainPatch facts,
            Map<ExactTerrainPatch.ColumnPosition, ColumnData> columns) {
        this(facts, columns, null, null);
    }

    private CapturedExactBlockStates(
            ExactTerrainPatch facts,
            Map<ExactTerrainPatch.ColumnPosition, ColumnData> columns,
            String explicitRoot,
            String projectionOriginRootSha256) {
        Objects.requireNonNull(facts, "exact facts patch");
        Objects.requireNonNull(columns, "captured state columns");
        this.descriptor = facts.sourceDescriptor();
        this.coverage = facts.coverage();
        this.closureRoot = facts.readClosureRootSha256();
        this.factsRoot = facts.rootSha256();
        this.projectionOriginRootSha256 = projectionOriginRootSha256 == null
                ? null : requireRoot(projectionOriginRootSha256, "captured state projection origin");
        // Rejects the snapshot before any per-column work when the coverage exceeds the
        // partitioned cell budget.
        require(coverage.cellCount() <= ExactTerrainReadClosure.MAX_PARTITIONED_CELLS,
                "State snapshot exceeds the exact cell budget");
        // The column set must equal the coverage's column set exactly, with no extra or missing
        // positions.
        require(columns.size() == coverage.columnCount()
                        && columns.keySet().equals(coverage.intervalsByColumn().keySet()),
                "State columns differ from exact facts coverage");
        HashSet<StatePair> usedStates = new HashSet<>();
        TreeMap<ExactTerrainPatch.ColumnPosition, ColumnData> ordered = new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, ColumnData> entry : columns.entrySet()) {
            // Copies into a TreeMap and rejects null keys or values, and any key that the ordering
            // treats as already present.
            require(ordered.putIfAbsent(
                            Objects.requireNonNull(entry.getKey(), "captured state position"),
                            Objects.requireNonNull(entry.getValue(), "captured state column"))
                            == null,
                    "Duplicate captured state column");
        }
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>>
                expected
                : coverage.intervalsByColumn().entrySet()) {
            ColumnData data = Objects.requireNonNull(ordered.get(expected.getKey()),
                    "captured state column");
            // For intervals [0,4) and [10,12) this gives 6, so that column's index array must hold
            // exactly 6 entries.
            long expectedCells = expected.getValue().stream()
                    .mapToLong(ExactTerrainPatch.YInterval::cellCount).sum();
            require(data.indices.length == expectedCells,
                    "State column length differs from exact coverage");
            usedStates.addAll(data.usedStates);
            // Checked after each column, so the budget fails as soon as the running union grows
            // past it.
            require(usedStates.size() <= MAX_PALETTE_ENTRIES,
                    "Captured state palette budget exceeded");
        }
        // The TreeSet sorts by StatePair.compareTo, making palette order independent of HashSet
        // iteration and therefore stable for hashing.
        this.palette = List.copyOf(new TreeSet<>(usedStates));
        this.columns = Collections.unmodifiableMap(ordered);
        this.root = explicitRoot == null
                ? calculateRoot()
                : requireRoot(explicitRoot, "structural captured state");
    }

    /**
     * The index counts covered cells below y in this column: with intervals [0,4) and [10,12) and
     * y 11, the first interval adds 4 and the second adds 11-10, giving 5. Returns empty outside
     * coverage.
     */
    public Optional<StatePair> query(int x, int y, int z) {
        if (!coverage.contains(x, y, z)) return Optional.empty();
        int index = 0;
        for (ExactTerrainPatch.YInterval interval : coverage.intervalsAt(x, z)) {
            if (interval.contains(y)) {
                index = Math.addExact(index, Math.subtractExact(y, interval.minimumY()));
                return Optional.of(columns.get(new ExactTerrainPatch.ColumnPosition(x, z))
                        .stateAt(index));
            }
            index = Math.addExact(index, Math.toIntExact(interval.cellCount()));
        }
        // Reached only if contains accepts the point but no interval from intervalsAt holds y.
        throw new IllegalStateException("Captured state coverage/index mismatch");
    }

    /**
     * All four values must equal the expected ones, otherwise IllegalArgumentException; a caller
     * uses this to confirm the snapshot belongs to the facts it holds.
     */
    public void requireBinding(ExactTerrainSourceDescriptor expectedDescriptor,
            String expectedClosureRoot, ExactTerrainPatch.Coverage expectedCoverage,
            String expectedFactsRoot) {
        require(descriptor.equals(expectedDescriptor) && closureRoot.equals(expectedClosureRoot)
                        && coverage.equals(expectedCoverage) && factsRoot.equals(expectedFactsRoot),
                "Concrete state snapshot differs from the bound terrain facts/source");
    }

    public ExactTerrainSourceDescriptor descriptor() {
        return descriptor;
    }

    public String sourceDescriptorRootSha256() {
        return descriptor.canonicalRootSha256();
    }

    public String readClosureRootSha256() {
        return closureRoot;
    }

    public String factsRootSha256() {
        return factsRoot;
    }

    public ExactTerrainPatch.Coverage coverage() {
        return coverage;
    }

    public long cellCount() {
        return coverage.cellCount();
    }

    public int paletteSize() {
        return palette.size();
    }

    public List<StatePair> palette() {
        return palette;
    }

    public String rootSha256() {
        return root;
    }

    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Passes at once for the same instance or an equal root. Otherwise this must be a projection
     * whose recorded origin is the source's root, with the same descriptor, no more cells,
     * coverage nested inside the source's and a palette drawn from it. Since the origin is the
     * first unprojected root, an intermediate projection is accepted as source only when the roots
     * are equal.
     */
    public void requireVerifiedProjectionOf(CapturedExactBlockStates original) {
        CapturedExactBlockStates source = Objects.requireNonNull(original,
                "original captured state evidence");
        if (this == source || root.equals(source.root)) return;
        require(projectionOriginRootSha256 != null
                        && projectionOriginRootSha256.equals(source.root)
                        && descriptor.equals(source.descriptor)
                        && coverage.cellCount() <= source.coverage.cellCount(),
                "Captured states are not a verified projection of the original evidence");
        requireSubset(coverage, source.coverage);
        require(source.palette.containsAll(palette),
                "Projected captured palette exceeds the original evidence");
    }

    /**
     * Merges up to 16 partitions that share the combined facts' descriptor and hold disjoint
     * columns whose union is exactly the combined coverage. A single partition is returned
     * unchanged with its own root. Otherwise the constructor validates the merged columns again
     * against the combined facts and uses partitionedRoot as the root.
     */
    static CapturedExactBlockStates combine(ExactTerrainPatch combinedFacts,
            List<CapturedExactBlockStates> partitions) {
        Objects.requireNonNull(combinedFacts, "combined exact terrain facts");
        Objects.requireNonNull(partitions, "captured state partitions");
        require(!partitions.isEmpty()
                        && partitions.size() <= 16,
                "Captured state partition count is outside budget");
        TreeMap<ExactTerrainPatch.ColumnPosition, ColumnData> columns = new TreeMap<>();
        for (CapturedExactBlockStates partition : partitions) {
            CapturedExactBlockStates value = Objects.requireNonNull(partition,
                    "captured state partition");
            require(value.descriptor.equals(combinedFacts.sourceDescriptor()),
                    "Captured state partition source differs");
            for (Map.Entry<ExactTerrainPatch.ColumnPosition, ColumnData> entry
                    : value.columns.entrySet()) {
                require(columns.putIfAbsent(entry.getKey(), entry.getValue()) == null,
                        "Captured state partitions overlap");
            }
        }
        require(columns.keySet().equals(combinedFacts.coverage().intervalsByColumn().keySet()),
                "Captured state partitions do not cover the combined facts");
        // Any other partition count gets a root that depends on partition order, because
        // partitionedRoot hashes each index.
        if (partitions.size() == 1) return partitions.get(0);
        return new CapturedExactBlockStates(combinedFacts, columns,
                partitionedRoot(combinedFacts, partitions), null);
    }

    /**
     * Narrows the states to the coverage of the given facts, which must share this descriptor and
     * only name columns present here. A column whose intervals are unchanged reuses its
     * ColumnData; any other column is rebuilt cell by cell through query.
     */
    CapturedExactBlockStates project(ExactTerrainPatch facts) {
        Objects.requireNonNull(facts, "projected exact terrain facts");
        require(descriptor.equals(facts.sourceDescriptor()),
                "Projected state source descriptor differs");
        TreeMap<ExactTerrainPatch.ColumnPosition, ColumnData> projected = new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>>
                target
                : facts.coverage().intervalsByColumn().entrySet()) {
            ExactTerrainPatch.ColumnPosition column = target.getKey();
            ColumnData source = Objects.requireNonNull(columns.get(column),
                    "projected captured state column");
            // Identical interval lists mean identical cell order, so the existing index array
            // stays valid.
            if (coverage.intervalsAt(column.x(), column.z()).equals(target.getValue())) {
                projected.put(column, source);
                continue;
            }
            int targetCells = Math.toIntExact(target.getValue().stream()
                    .mapToLong(ExactTerrainPatch.YInterval::cellCount).sum());
            ArrayList<StatePair> localPalette = new ArrayList<>();
            HashMap<StatePair, Integer> lookup = new HashMap<>();
            int[] localIndices = new int[targetCells];
            int index = 0;
            for (ExactTerrainPatch.YInterval interval : target.getValue()) {
                for (int y = interval.minimumY(); y < interval.maximumYExclusive(); y++) {
                    // A target Y outside this snapshot's coverage returns empty here and becomes
                    // an IllegalArgumentException.
                    StatePair state = query(column.x(), y, column.z()).orElseThrow(() ->
                            new IllegalArgumentException("Projected states exceed captured coverage"));
                    // Builds the local palette in order of first appearance: states A, B, A give
                    // palette [A, B] and indices [0, 1, 0].
                    Integer localIndex = lookup.get(state);
                    if (localIndex == null) {
                        localIndex = localPalette.size();
                        localPalette.add(state);
                        lookup.put(state, localIndex);
                    }
                    localIndices[index++] = localIndex;
                }
            }
            projected.put(column, new ColumnData(localPalette, localIndices));
        }
        // Chained projections keep the earliest origin instead of pointing at the intermediate
        // snapshot.
        String origin = projectionOriginRootSha256 == null ? root : projectionOriginRootSha256;
        // Structurally rooted facts get a root derived from this root and the new facts' roots;
        // otherwise the constructor hashes the projected content.
        String structuralRoot = facts.structurallyRooted()
                ? projectionRoot(root, facts) : null;
        return new CapturedExactBlockStates(facts, projected, structuralRoot, origin);
    }

    /**
     * Both strings are validated in the compact constructor. Ordering compares blockState and then
     * fluidState, which matches record equality and gives the sorted palettes their order.
     */
    public record StatePair(String blockState, String fluidState)
            implements Comparable<StatePair> {
        public StatePair {
            canonicalState(blockState);
            canonicalState(fluidState);
        }

        @Override
        public int compareTo(StatePair other) {
            int comparison = blockState.compareTo(other.blockState);
            return comparison == 0
                    ? fluidState.compareTo(other.fluidState)
                    : comparison;
        }
    }

    /**
     * A column's local palette plus one palette index per covered cell, in the column's interval
     * order. It allows 1 to 65,536 palette entries and 1 to 8,388,608 cells, copies both inputs,
     * and rejects any index outside the palette.
     */
    static final class ColumnData {
        private final List<StatePair> palette;
        private final int[] indices;
        /**
         * Sorted distinct states that the indices actually reference; the constructor merges these
         * into the global palette.
         */
        private final List<StatePair> usedStates;

        ColumnData(List<StatePair> palette, int[] indices) {
            Objects.requireNonNull(palette, "local state palette");
            Objects.requireNonNull(indices, "local state indices");
            require(!palette.isEmpty()
                            && palette.size() <= 65_536,
                    "Local state palette is empty or oversized");
            require(indices.length >= 1
                            && indices.length <= 8_388_608,
                    "Local state index budget exceeded");
            this.palette = List.copyOf(palette);
            this.indices = indices.clone();
            TreeSet<StatePair> used = new TreeSet<>();
            for (int index : this.indices) {
                require(index >= 0 && index < this.palette.size(),
                        "Invalid local state index");
                used.add(this.palette.get(index));
            }
            this.usedStates = List.copyOf(used);
        }

        /**
         * The argument is the cell position within the column, not a palette index.
         */
        private StatePair stateAt(int index) {
            return palette.get(indices[index]);
        }
    }

    /**
     * Hashes the schema, the bound roots, the global palette and then each column in key order:
     * its position, its intervals and each cell's global palette index. Texts are length-prefixed
     * and integers fixed-width, so field boundaries stay unambiguous. Mapping cells to global
     * indices makes the hash independent of how each local palette is ordered.
     */
    private String calculateRoot() {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        text(digest, SCHEMA);
        text(digest, descriptor.canonicalRootSha256());
        text(digest, closureRoot);
        text(digest, factsRoot);
        integer(digest, palette.size());
        for (StatePair state : palette) {
            text(digest, state.blockState());
            text(digest, state.fluidState());
        }
        // Maps each state to its position in the sorted global palette.
        HashMap<StatePair, Integer> lookup = new HashMap<>();
        for (int i = 0; i < palette.size(); i++) lookup.put(palette.get(i), i);
        integer(digest, columns.size());
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, ColumnData> entry : columns.entrySet()) {
            integer(digest, entry.getKey().x());
            integer(digest, entry.getKey().z());
            List<ExactTerrainPatch.YInterval> intervals =
                    coverage.intervalsAt(entry.getKey().x(), entry.getKey().z());
            integer(digest, intervals.size());
            for (ExactTerrainPatch.YInterval interval : intervals) {
                integer(digest, interval.minimumY());
                integer(digest, interval.maximumYExclusive());
            }
            ColumnData column = entry.getValue();
            integer(digest, column.indices.length);
            for (int i = 0; i < column.indices.length; i++) {
                integer(digest, lookup.get(column.stateAt(i)));
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Uses its own domain string so it cannot collide with a content root. It binds the combined
     * facts' roots and, for each partition in list order, its index, closure root and root.
     */
    private static String partitionedRoot(ExactTerrainPatch facts,
            List<CapturedExactBlockStates> partitions) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        text(digest, "dtc-cities:partitioned-captured-exact-block-states:v1");
        text(digest, facts.sourceDescriptorRootSha256());
        text(digest, facts.readClosureRootSha256());
        text(digest, facts.rootSha256());
        integer(digest, partitions.size());
        for (int i = 0; i < partitions.size(); i++) {
            CapturedExactBlockStates partition = partitions.get(i);
            integer(digest, i);
            text(digest, partition.readClosureRootSha256());
            text(digest, partition.rootSha256());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Derives a projection's root from the parent root plus the new facts' closure and facts
     * roots, without hashing cell content.
     */
    private static String projectionRoot(String parentRoot, ExactTerrainPatch facts) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        text(digest, "dtc-cities:partitioned-captured-exact-block-states-projection:v1");
        text(digest, parentRoot);
        text(digest, facts.readClosureRootSha256());
        text(digest, facts.rootSha256());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each subset interval must fit inside a single superset interval; the scan only moves
     * forward, so both lists must be in ascending Y order. With superset [0,4),[4,8) and subset
     * [2,6), the scan stops at [0,4), whose end 4 is below 6, so the check fails even though the
     * union covers it.
     */
    private static void requireSubset(ExactTerrainPatch.Coverage subset,
            ExactTerrainPatch.Coverage superset) {
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>>
                entry
                : subset.intervalsByColumn().entrySet()) {
            List<ExactTerrainPatch.YInterval> supersetIntervals =
                    superset.intervalsAt(entry.getKey().x(), entry.getKey().z());
            int scan = 0;
            for (ExactTerrainPatch.YInterval interval : entry.getValue()) {
                while (scan < supersetIntervals.size()
                        && supersetIntervals.get(scan).maximumYExclusive()
                        <= interval.minimumY()) {
                    scan++;
                }
                require(scan < supersetIntervals.size()
                                && supersetIntervals.get(scan).minimumY() <= interval.minimumY()
                                && supersetIntervals.get(scan).maximumYExclusive()
                                >= interval.maximumYExclusive(),
                        "Projected captured states exceed original coverage");
            }
        }
    }

    /**
     * Accepts exactly 64 lowercase hexadecimal characters and returns the value unchanged.
     */
    private static String requireRoot(String value, String label) {
        require(value != null && value.matches("[0-9a-f]{64}"),
                label + " root is not canonical SHA-256");
        return value;
    }

    /**
     * Accepts "namespace:path", optionally followed by one bracketed list of name=value pairs
     * whose names rise strictly, as in "ns:block[axis=y,lit=false]". That rule rejects both
     * duplicate and unsorted names.
     */
    private static void canonicalState(String value) {
        require(value != null && !value.isEmpty()
                        && value.length() <= MAX_STATE_CHARACTERS,
                "Missing or oversized canonical captured state");
        // The -1 limit keeps trailing empty parts, so "ns:block[" yields an empty second part and
        // fails the bracket check; a second '[' yields three parts and is rejected.
        String[] body = value.split("\\[", -1);
        require(body.length <= 2
                        && body[0].matches("[a-z0-9_.-]+:[a-z0-9_./-]+"),
                "Captured state has no canonical identifier");
        if (body.length == 1) return;
        require(body[1].endsWith("]") && body[1].length() > 2,
                "Captured state properties are malformed");
        // The empty string sorts before any non-empty name, so the first property always passes
        // the ordering check.
        String previous = "";
        for (String property : body[1].substring(0, body[1].length() - 1).split(",", -1)) {
            require(property.matches("[a-z0-9_]+=[a-z0-9_.-]+"),
                    "Captured state property is malformed");
            String name = property.substring(0, property.indexOf('='));
            require(name.compareTo(previous) > 0,
                    "Captured state properties are duplicated or unsorted");
            previous = name;
        }
    }

    /**
     * The byte-length prefix keeps adjacent strings from hashing alike when their boundary shifts.
     */
    private static void text(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        integer(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Writes the value as four big-endian bytes, so negative coordinates hash in two's-complement
     * form.
     */
    private static void integer(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /**
     * All validation failures in this class are IllegalArgumentException with the given message.
     */
    private static void require(boolean valid, String error) {
        if (!valid) throw new IllegalArgumentException(error);
    }
}
