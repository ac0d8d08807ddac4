/*
 * Holds one place's claimed ground as row spans and builds three derived views from them, all in
 * the constructor: the inclusive bounding box, a merged per-row geometry kept in parallel arrays,
 * and a SHA-256 hash of a canonical text of the sorted spans. Categories feed only the hash and
 * rowSpans(). Dilation and gap queries read only the merged geometry, so categories never change
 * their answers. hasMinimumGapAt compares two envelopes under independent offsets, and placedAt
 * pairs this same instance with a translation instead of copying it. Every field is final and set
 * before the constructor returns.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.common.crypto.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * The ground one local place claims, relative to its anchor: horizontal row spans, each tagged
 * with the categories of use it carries. Its geometry (the union of all spans, merged per row)
 * answers gap and dilation queries.
 */
public final class LocalPlaceEnvelope {
    /**
     * Written into the canonical text with its length in front, so changing this string changes
     * every canonical hash.
     */
    private static final String DOMAIN = "DTC-C3-LOCAL-PLACE-ENVELOPE-V1";

    private final List<RowSpan> rowSpans;
    private final Bounds bounds;
    /**
     * Row i of the merged geometry has z geometryRowZ[i]. Its intervals are
     * geometryMinimumX[i][k]..geometryMaximumX[i][k], and the two inner arrays of a row always
     * have the same length.
     */
    private final int[] geometryRowZ;
    private final int[][] geometryMinimumX;
    private final int[][] geometryMaximumX;
    private final String canonicalHash;

    public LocalPlaceEnvelope(List<RowSpan> rowSpans) {
        // A null list is treated as empty and then rejected below, and a null element throws
        // NullPointerException. Stream sorting is stable, so spans equal in z, minX and maxX keep
        // their input order, and that order reaches the canonical hash.
        List<RowSpan> spans = rowSpans == null ? List.of() : rowSpans.stream()
                .map(span -> Objects.requireNonNull(span, "envelope row span"))
                .sorted(Comparator.comparingInt(RowSpan::z).thenComparingInt(RowSpan::minX)
                        .thenComparingInt(RowSpan::maxX))
                .toList();
        if (spans.isEmpty()) {
            throw new IllegalArgumentException("a local-place envelope needs at least one span");
        }
        this.rowSpans = spans;
        // Sentinel extremes; the non-empty check above guarantees that each one is replaced.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // TreeMap iterates keys in increasing z, which gives the geometry rows their strictly
        // increasing order. Spans of one z are collected into one row.
        TreeMap<Integer, List<XInterval>> rows = new TreeMap<>();
        for (RowSpan span : spans) {
            minX = Math.min(minX, span.minX());
            maxX = Math.max(maxX, span.maxX());
            minZ = Math.min(minZ, span.z());
            maxZ = Math.max(maxZ, span.z());
            rows.computeIfAbsent(span.z(), ignored -> new ArrayList<>()).add(new XInterval(span.minX(), span.maxX()));
        }
        this.bounds = new Bounds(minX, minZ, maxX, maxZ);
        this.geometryRowZ = new int[rows.size()];
        this.geometryMinimumX = new int[rows.size()][];
        this.geometryMaximumX = new int[rows.size()][];
        int row = 0;
        for (var entry : rows.entrySet()) {
            // Overlapping or touching spans of a row collapse here: spans 0..3, 2..5 and 6..8 at
            // the same z become the single interval 0..8.
            List<XInterval> merged = merge(entry.getValue());
            geometryRowZ[row] = entry.getKey();
            geometryMinimumX[row] = merged.stream().mapToInt(XInterval::minX).toArray();
            geometryMaximumX[row] = merged.stream().mapToInt(XInterval::maxX).toArray();
            row++;
        }
        // Canonical text: domain length and domain, then the span count, then one line per sorted
        // span written as z,minX,maxX followed by its categories.
        StringBuilder canonical = new StringBuilder(64 + spans.size() * 32);
        canonical.append(DOMAIN.length()).append(':').append(DOMAIN).append('\n');
        canonical.append(spans.size()).append('\n');
        for (RowSpan span : spans) {
            canonical.append(span.z()).append(',').append(span.minX()).append(',').append(span.maxX());
            // Categories are written in enum declaration order, not set iteration order, so equal
            // sets always give equal text; renaming or reordering Category constants changes every
            // hash.
            for (Category category : Category.values()) {
                if (span.hasCategory(category)) {
                    canonical.append(',').append(category.name());
                }
            }
            canonical.append('\n');
        }
        this.canonicalHash = Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    public List<RowSpan> rowSpans() {
        return rowSpans;
    }

    public Bounds bounds() {
        return bounds;
    }

    public String canonicalHash() {
        return canonicalHash;
    }

    /** Rows of the merged geometry, in strictly increasing z. */
    public int geometryRowCount() {
        return geometryRowZ.length;
    }

    /**
     * Valid rows run from 0 to geometryRowCount() - 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public int geometryRowZ(int row) {
        return geometryRowZ[row];
    }

    /** Disjoint, non-touching intervals of one geometry row, in increasing x. */
    public int geometryIntervalCount(int row) {
        return geometryMinimumX[row].length;
    }

    public int geometryIntervalMinimum(int row, int interval) {
        return geometryMinimumX[row][interval];
    }

    public int geometryIntervalMaximum(int row, int interval) {
        return geometryMaximumX[row][interval];
    }

    /**
     * The columns of row {@code z} within Euclidean distance {@code haloBlocks} of the geometry,
     * merged and in increasing x.
     */
    public List<XInterval> dilatedIntervalsAtZ(int z, int haloBlocks) {
        if (haloBlocks < 0) {
            throw new IllegalArgumentException("negative envelope halo");
        }
        // Comparing squared longs keeps the distance test exact and avoids int overflow.
        long haloSquared = (long) haloBlocks * haloBlocks;
        List<XInterval> intervals = new ArrayList<>();
        for (int row = 0; row < geometryRowZ.length; row++) {
            long dz = (long) z - geometryRowZ[row];
            // Rows farther in z than the halo contribute nothing, and if no row qualifies the
            // result is an empty list.
            if (dz * dz > haloSquared) {
                continue;
            }
            // reach is the widest x offset still inside the halo at this z distance: halo 5 and dz
            // 3 give floorSqrt(25 - 9) = 4, so interval 10..12 widens to 6..16. With halo 0 only
            // the row at exactly z contributes, unwidened.
            int reach = floorSqrt(haloSquared - dz * dz);
            for (int index = 0; index < geometryMinimumX[row].length; index++) {
                // The exact operations throw ArithmeticException instead of wrapping near the int
                // limits.
                intervals.add(new XInterval(
                        Math.subtractExact(geometryMinimumX[row][index], reach),
                        Math.addExact(geometryMaximumX[row][index], reach)));
            }
        }
        // Intervals widened from different rows can overlap, so they are merged once more.
        return merge(intervals);
    }

    /**
     * True when every column of this envelope placed at the first offset is at least
     * {@code minimumGap} blocks (Euclidean) from every column of the other placed at the second.
     * Every compared interval pair is charged to the work budget under {@code phase}.
     */
    public boolean hasMinimumGapAt(
            int offsetX,
            int offsetZ,
            LocalPlaceEnvelope other,
            int otherOffsetX,
            int otherOffsetZ,
            int minimumGap,
            DynamicRegionalPlanner.FineCspWorkCharger charger,
            String phase) {
        Objects.requireNonNull(other, "other envelope");
        if (minimumGap < 0) {
            throw new IllegalArgumentException("negative minimum gap");
        }
        // With a gap of 0 every row pair is skipped by the dz test, so the result is true and
        // nothing is charged.
        long gapSquared = (long) minimumGap * minimumGap;
        for (int row = 0; row < geometryRowZ.length; row++) {
            long z = (long) geometryRowZ[row] + offsetZ;
            for (int otherRow = 0; otherRow < other.geometryRowZ.length; otherRow++) {
                // Offsets are added in long arithmetic. A row pair whose z distance alone reaches
                // the gap cannot break it, so it is skipped before any interval work or charge.
                long dz = Math.abs(z - ((long) other.geometryRowZ[otherRow] + otherOffsetZ));
                if (dz * dz >= gapSquared) {
                    continue;
                }
                for (int index = 0; index < geometryMinimumX[row].length; index++) {
                    long minX = (long) geometryMinimumX[row][index] + offsetX;
                    long maxX = (long) geometryMaximumX[row][index] + offsetX;
                    for (int otherIndex = 0; otherIndex < other.geometryMinimumX[otherRow].length; otherIndex++) {
                        if (charger != null) {
                            // The charge comes before the comparison, so the pair that fails is
                            // paid for too. A null charger means nothing is counted.
                            charger.reserve(1L, phase);
                        }
                        long otherMinX = (long) other.geometryMinimumX[otherRow][otherIndex] + otherOffsetX;
                        long otherMaxX = (long) other.geometryMaximumX[otherRow][otherIndex] + otherOffsetX;
                        // dx is the column gap between the two intervals, 0 when they overlap.
                        // With gap 4, dz 2 and intervals 0..3 and 6..9, dx is 3, and 9 + 4 = 13 <
                        // 16 means the envelopes are too close.
                        long dx = Math.max(0L, Math.max(otherMinX - maxX, minX - otherMaxX));
                        if (dx * dx + dz * dz < gapSquared) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** This envelope moved by a translation. */
    public PlacedEnvelope placedAt(int deltaX, int deltaZ) {
        return new PlacedEnvelope(this, new Translation(deltaX, deltaZ));
    }

    /**
     * Sorts a copy by minX then maxX and folds each interval into the last kept one when the two
     * overlap or touch. It returns an unmodifiable list, which is empty for empty input.
     */
    private static List<XInterval> merge(List<XInterval> intervals) {
        List<XInterval> sorted = new ArrayList<>(intervals);
        sorted.sort(Comparator.comparingInt(XInterval::minX).thenComparingInt(XInterval::maxX));
        List<XInterval> merged = new ArrayList<>();
        for (XInterval interval : sorted) {
            if (!merged.isEmpty()) {
                XInterval last = merged.get(merged.size() - 1);
                // Touching intervals join: 0..3 and 4..6 become 0..6.
                if ((long) interval.minX() <= (long) last.maxX() + 1L) {
                    // The long comparison above stops a last.maxX() of Integer.MAX_VALUE from
                    // wrapping. Math.max keeps the wider end when one interval contains the next.
                    merged.set(merged.size() - 1, new XInterval(last.minX(), Math.max(last.maxX(), interval.maxX())));
                    continue;
                }
            }
            merged.add(interval);
        }
        return List.copyOf(merged);
    }

    /**
     * Exact integer square root. The double estimate can miss by one for large values, so the
     * loops adjust it until candidate² ≤ value < (candidate + 1)²; for example, 24 gives 4.
     */
    private static int floorSqrt(long value) {
        int candidate = (int) Math.sqrt((double) value);
        while ((long) (candidate + 1) * (candidate + 1) <= value) {
            candidate++;
        }
        while ((long) candidate * candidate > value) {
            candidate--;
        }
        return candidate;
    }

    /** Uses of envelope ground. */
    public enum Category {
        BUILT_CORE,
        DRY_CORE,
        FUTURE_RESERVATION,
        LOCAL_BRIDGE_CHANNEL,
        ABUTMENT,
        TRANSITION
    }

    /** Inclusive columns {@code minX..maxX} of row {@code z}, with their categories. */
    public record RowSpan(int z, int minX, int maxX, Set<Category> categories) {
        public RowSpan {
            if (minX > maxX) {
                throw new IllegalArgumentException("invalid envelope row span");
            }
            // EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence the empty
            // check, and it throws on a null element. The stored set is an immutable copy, so
            // later changes to the caller's set never reach the span.
            categories = categories == null || categories.isEmpty()
                    ? Set.of() : Set.copyOf(EnumSet.copyOf(categories));
        }

        public boolean hasCategory(Category category) {
            return categories.contains(category);
        }
    }

    /** Inclusive columns of one row. */
    public record XInterval(int minX, int maxX) {
        public XInterval {
            if (minX > maxX) {
                throw new IllegalArgumentException("invalid envelope interval");
            }
        }
    }

    /** Inclusive horizontal bounds. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid envelope bounds");
            }
        }

        /**
         * Throws ArithmeticException when a shifted edge leaves the int range.
         */
        public Bounds translated(int deltaX, int deltaZ) {
            return new Bounds(Math.addExact(minX, deltaX), Math.addExact(minZ, deltaZ),
                    Math.addExact(maxX, deltaX), Math.addExact(maxZ, deltaZ));
        }
    }

    public record Translation(int deltaX, int deltaZ) {
    }

    /** An envelope together with where it was moved to. */
    public record PlacedEnvelope(LocalPlaceEnvelope envelope, Translation translation) {
        public PlacedEnvelope {
            Objects.requireNonNull(envelope, "placed envelope");
            Objects.requireNonNull(translation, "placement translation");
        }

        public Bounds bounds() {
            // Recomputed on each call from the shared envelope's bounds. Every placement of one
            // envelope reuses its geometry and hash.
            return envelope.bounds().translated(translation.deltaX(), translation.deltaZ());
        }
    }
}
