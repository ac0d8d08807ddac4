/*
 * Decides, for one climate sample, whether the lowest fitness over a fixed parameter list is
 * shared by two or more entries and, if so, which protected entry with that fitness comes first in
 * list order. Each entry is wrapped with its list position and a protected flag, then placed into
 * bounding-box trees: one over all entries, one over protected entries only and one over
 * unprotected entries only. A SearchAccumulator carries the sample coordinates, the running
 * minimum, a capped count of minimisers and the leftmost protected index. Branch nodes skip
 * children whose box bound exceeds the running minimum, and biomeAt maps a returned index back to
 * its biome key.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.datafixers.util.Pair;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;

/**
 * Finds exact fixed-point fitness ties against vanilla's Overworld parameter list without
 * evaluating every entry for every sample. Entries are kept in a bounding-box tree; the
 * per-dimension lower bound lets whole subtrees that cannot reach the current minimum be skipped.
 *
 * <p>The resolver is immutable and only reads vanilla's already-constructed parameter list.
 * It does not modify biome assignment, terrain, or chunk generation paths.
 */
final class DtcExactTieResolver {
    /**
     * Six sample coordinates plus f_186869_ as a seventh, matching the cases handled in parameter.
     */
    private static final int DIMENSIONS = 7;
    /**
     * build stops splitting once a range holds eight or fewer entries.
     */
    private static final int LEAF_SIZE = 8;
    private static final int NO_INDEX = -1;
    /**
     * The probe codes are ordered so that Branch.probe can merge two non-BELOW results with
     * Math.max, with EQUAL outranking ABOVE.
     */
    private static final int PROBE_ABOVE = 0;
    private static final int PROBE_EQUAL = 1;
    private static final int PROBE_BELOW = 2;
    /**
     * Built once at class initialisation from the list that this preset lookup returns, and shared
     * through overworld().
     */
    private static final DtcExactTieResolver OVERWORLD =
            new DtcExactTieResolver(MultiNoiseBiomeSourceParameterList.m_274368_()
                    .get(MultiNoiseBiomeSourceParameterList.Preset.f_273915_).m_186850_());

    /**
     * Kept in list order, so orderedEntries[i].index() equals i and biomeAt can index the array
     * directly.
     */
    private final Entry[] orderedEntries;
    private final Node allEntries;
    /**
     * Each subset tree is null when the list has no entry of that kind, and protectedTieIndex
     * checks for that before using it.
     */
    private final Node protectedSubset;
    private final Node unprotectedSubset;

    private DtcExactTieResolver(List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> entries) {
        // An empty list would produce a tree with no entries and an unbounded box, so it is
        // rejected up front.
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("exact-tie parameter list must not be empty");
        }
        this.orderedEntries = new Entry[entries.size()];
        for (int index = 0; index < entries.size(); index++) {
            var entry = entries.get(index);
            // A null biome key or parameter point fails here with a NullPointerException naming
            // the missing part.
            var biome = Objects.requireNonNull(entry.getSecond(), "biome key");
            this.orderedEntries[index] = new Entry(
                    Objects.requireNonNull(entry.getFirst(), "parameter point"), biome, index,
                    DtcNativeDelegation.preserves(biome));
        }
        // build sorts its array in place, so a clone keeps orderedEntries in list order; the two
        // filtered arrays are already new arrays.
        var allEntries = this.orderedEntries.clone();
        this.allEntries = build(allEntries, 0, allEntries.length);
        var protectedOnly = Arrays.stream(this.orderedEntries).filter(Entry::protectedBiome).toArray(Entry[]::new);
        var unprotectedOnly =
                Arrays.stream(this.orderedEntries).filter(entry -> !entry.protectedBiome()).toArray(Entry[]::new);
        this.protectedSubset =
                protectedOnly.length == 0 ? null : build(protectedOnly, 0, protectedOnly.length);
        this.unprotectedSubset =
                unprotectedOnly.length == 0 ? null : build(unprotectedOnly, 0, unprotectedOnly.length);
    }

    static DtcExactTieResolver overworld() {
        return OVERWORLD;
    }

    /** Returns vanilla's leftmost protected minimiser only when a rival has the same exact fitness. */
    int protectedTieIndex(Climate.TargetPoint sample) {
        var target = Objects.requireNonNull(sample, "target point");
        // The six coordinates are copied once; the seventh dimension is compared against zero in
        // lowerBound and fitness.
        var accumulator = new SearchAccumulator(target.f_187003_(), target.f_187004_(), target.f_187005_(),
                target.f_187006_(), target.f_187007_(), target.f_187008_());
        // Traverse only the protected subset first. Its winning fitness is also the exact
        // pruning threshold for the probe over the unprotected subset. If that probe finds an
        // equal value, the protected minimiser is the tie answer without a full traversal.
        if (protectedSubset == null) {
            return NO_INDEX;
        }

        protectedSubset.search(accumulator);
        // Both minimumFitness and protectedIndex now describe protected entries only.
        long protectedFitness = accumulator.minimumFitness();
        if (unprotectedSubset != null) {
            int unprotectedComparison = unprotectedSubset.probe(accumulator, protectedFitness);
            // BELOW means some unprotected entry beats every protected one, so the overall
            // minimiser is unprotected and nothing is returned.
            if (unprotectedComparison == PROBE_BELOW) {
                return NO_INDEX;
            }
            // EQUAL means an unprotected entry shares the protected minimum, so a tie exists even
            // when only one protected entry reaches it.
            if (unprotectedComparison == PROBE_EQUAL) {
                return accumulator.protectedIndex;
            }
        }
        // Reached on ABOVE or when there are no unprotected entries; the minimum then lies only
        // among protected entries, so a tie needs two of them.
        return accumulator.protectedTieIndex();
    }

    /** Same result as {@link #protectedTieIndex} from a single search over all entries. */
    int singleTraversalProtectedTieIndex(Climate.TargetPoint sample) {
        var accumulator = new SearchAccumulator(sample.f_187003_(), sample.f_187004_(), sample.f_187005_(),
                sample.f_187006_(), sample.f_187007_(), sample.f_187008_());
        // One pass over the full tree records the overall minimum, a count capped at two and the
        // leftmost protected minimiser.
        allEntries.search(accumulator);
        return accumulator.protectedTieIndex();
    }

    ResourceKey<Biome> biomeAt(int index) {
        // Valid indices are list positions, as returned by the two tie methods.
        if (index < 0 || index >= orderedEntries.length) {
            throw new IndexOutOfBoundsException("invalid Overworld parameter-list index " + index);
        }
        return orderedEntries[index].biome();
    }

    /** Builds a resolver over a copy of the given list, for tests. */
    static DtcExactTieResolver forTesting(List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> entries) {
        // List.copyOf throws NullPointerException if any element is null.
        return new DtcExactTieResolver(List.copyOf(entries));
    }

    /**
     * Recursively halves the range after sorting it by entry centre on the widest dimension; for
     * example, 20 entries split into 10 and 10 and then into four leaves of 5, because each half
     * is again above LEAF_SIZE.
     */
    private static Node build(Entry[] entries, int from, int to) {
        int count = to - from;
        if (count <= LEAF_SIZE) {
            return new Leaf(Arrays.copyOfRange(entries, from, to));
        }

        int split = widestCenterDimension(entries, from, to);
        // Ties on the centre fall back to list index, so the split is the same on every run.
        Arrays.sort(entries, from, to,
                Comparator.comparingLong((Entry entry) -> center(entry, split)).thenComparingInt(Entry::index));
        int middle = from + count / 2;
        return new Branch(build(entries, from, middle), build(entries, middle, to));
    }

    /**
     * The strict comparison keeps the lowest dimension on equal spans, and since bestSpan starts
     * at Long.MIN_VALUE, dimension 0 wins when every span is zero.
     */
    private static int widestCenterDimension(Entry[] entries, int from, int to) {
        int bestDimension = 0;
        long bestSpan = Long.MIN_VALUE;
        for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
            long low = Long.MAX_VALUE;
            long high = Long.MIN_VALUE;
            for (int index = from; index < to; index++) {
                long value = center(entries[index], dimension);
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
            long span = high - low;
            if (span > bestSpan) {
                bestSpan = span;
                bestDimension = dimension;
            }
        }
        return bestDimension;
    }

    private static long center(Entry entry, int dimension) {
        var parameter = parameter(entry.point(), dimension);
        // Long division truncates toward zero, so ends of -3 and 0 give a centre of -1.
        return (parameter.f_186813_() + parameter.f_186814_()) / 2L;
    }

    private static Climate.Parameter parameter(Climate.ParameterPoint point, int dimension) {
        return switch (dimension) {
            case 0 -> point.f_186863_();
            case 1 -> point.f_186864_();
            case 2 -> point.f_186865_();
            case 3 -> point.f_186866_();
            case 4 -> point.f_186867_();
            case 5 -> point.f_186868_();
            // f_186869_ is wrapped as a one-value parameter so the centre and box code can treat
            // it like the other six.
            case 6 -> new Climate.Parameter(point.f_186869_(), point.f_186869_());
            default -> throw new IndexOutOfBoundsException("invalid climate dimension " + dimension);
        };
    }

    /**
     * Exact long arithmetic: the squared m_186825_ result for each coordinate plus the square of
     * f_186869_, so equal fitness means truly equal values.
     */
    private static long fitness(Climate.ParameterPoint point, SearchAccumulator target) {
        return square(point.f_186863_().m_186825_(target.temperature))
                + square(point.f_186864_().m_186825_(target.humidity))
                + square(point.f_186865_().m_186825_(target.continentalness))
                + square(point.f_186866_().m_186825_(target.erosion))
                + square(point.f_186867_().m_186825_(target.depth))
                + square(point.f_186868_().m_186825_(target.weirdness))
                + square(point.f_186869_());
    }

    /**
     * Squared distance from value to the interval, zero inside it; with the interval 1 to 3, the
     * value 5 gives 4, the value -2 gives 9 and the value 2 gives 0.
     */
    private static long lowerBoundTerm(long value, long minimum, long maximum) {
        long distance = value > maximum ? value - maximum : Math.max(minimum - value, 0L);
        return square(distance);
    }

    private static long square(long value) {
        return value * value;
    }

    /**
     * index is the entry's position in the constructor list; protectedBiome comes from
     * DtcNativeDelegation.preserves for the biome key.
     */
    private record Entry(Climate.ParameterPoint point, ResourceKey<Biome> biome, int index,
                         boolean protectedBiome) {}

    /**
     * Holds the state of one query and is built fresh for each call, so it is not shared between
     * samples.
     */
    private static final class SearchAccumulator {
        private final long temperature;
        private final long humidity;
        private final long continentalness;
        private final long erosion;
        private final long depth;
        private final long weirdness;
        /**
         * Starts at Long.MAX_VALUE so the first accepted entry sets the minimum and every bound
         * passes the first pruning check.
         */
        private long minimumFitness = Long.MAX_VALUE;
        /**
         * Capped at two, because callers only ask whether the minimum is shared.
         */
        private int minimizerCount;
        private int protectedIndex = NO_INDEX;

        SearchAccumulator(long temperature, long humidity, long continentalness, long erosion, long depth,
                          long weirdness) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.continentalness = continentalness;
            this.erosion = erosion;
            this.depth = depth;
            this.weirdness = weirdness;
        }

        long minimumFitness() {
            return minimumFitness;
        }

        /**
         * For example, unprotected index 4 at fitness 10 sets the count to 1 with no protected
         * index; protected index 7 at 10 raises the count to 2 and records 7; protected index 3 at
         * 10 then replaces 7 with 3.
         */
        void accept(Entry entry) {
            long fitness = DtcExactTieResolver.fitness(entry.point(), this);
            if (fitness < minimumFitness) {
                minimumFitness = fitness;
                minimizerCount = 1;
                // A strictly lower fitness discards earlier minimisers, including any recorded
                // protected index.
                protectedIndex = entry.protectedBiome() ? entry.index() : NO_INDEX;
            } else if (fitness == minimumFitness) {
                minimizerCount = Math.min(2, minimizerCount + 1);
                if (entry.protectedBiome() && (protectedIndex == NO_INDEX || entry.index() < protectedIndex)) {
                    protectedIndex = entry.index();
                }
            }
        }

        int protectedTieIndex() {
            // A lone minimiser, even a protected one, yields NO_INDEX.
            return minimizerCount >= 2 ? protectedIndex : NO_INDEX;
        }
    }

    /**
     * Each node stores a box per dimension: the smallest f_186813_ and the largest f_186814_ over
     * every entry beneath it.
     */
    private abstract static class Node {
        private final long[] minimum = new long[DIMENSIONS];
        private final long[] maximum = new long[DIMENSIONS];

        Node(Entry[] entries) {
            Arrays.fill(minimum, Long.MAX_VALUE);
            Arrays.fill(maximum, Long.MIN_VALUE);
            for (var entry : entries) {
                include(entry);
            }
        }

        /**
         * A branch box is the union of its two children's boxes, which are built first by build.
         */
        Node(Node left, Node right) {
            for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
                minimum[dimension] = Math.min(left.minimum[dimension], right.minimum[dimension]);
                maximum[dimension] = Math.max(left.maximum[dimension], right.maximum[dimension]);
            }
        }

        abstract void search(SearchAccumulator accumulator);

        /** Distinguishes rivals below/equal to {@code limit}; traversal stops once a strictly lower one is found. */
        abstract int probe(SearchAccumulator accumulator, long limit);

        /**
         * Sums lowerBoundTerm over the seven dimensions, with the seventh measured from zero; the
         * sum is zero when the sample lies inside the box.
         */
        final long lowerBound(SearchAccumulator target) {
            return lowerBoundTerm(target.temperature, minimum[0], maximum[0])
                    + lowerBoundTerm(target.humidity, minimum[1], maximum[1])
                    + lowerBoundTerm(target.continentalness, minimum[2], maximum[2])
                    + lowerBoundTerm(target.erosion, minimum[3], maximum[3])
                    + lowerBoundTerm(target.depth, minimum[4], maximum[4])
                    + lowerBoundTerm(target.weirdness, minimum[5], maximum[5])
                    + lowerBoundTerm(0L, minimum[6], maximum[6]);
        }

        private void include(Entry entry) {
            for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
                var parameter = DtcExactTieResolver.parameter(entry.point(), dimension);
                minimum[dimension] = Math.min(minimum[dimension], parameter.f_186813_());
                maximum[dimension] = Math.max(maximum[dimension], parameter.f_186814_());
            }
        }
    }

    private static final class Leaf extends Node {
        private final Entry[] entries;

        Leaf(Entry[] entries) {
            super(entries);
            this.entries = entries;
        }

        @Override
        void search(SearchAccumulator accumulator) {
            for (var entry : entries) {
                accumulator.accept(entry);
            }
        }

        @Override
        int probe(SearchAccumulator accumulator, long limit) {
            int result = PROBE_ABOVE;
            for (var entry : entries) {
                long fitness = fitness(entry.point(), accumulator);
                if (fitness < limit) {
                    return PROBE_BELOW;
                }
                if (fitness == limit) {
                    result = PROBE_EQUAL;
                }
            }
            return result;
        }
    }

    private static final class Branch extends Node {
        private final Node left;
        private final Node right;

        Branch(Node left, Node right) {
            super(left, right);
            this.left = left;
            this.right = right;
        }

        @Override
        void search(SearchAccumulator accumulator) {
            // The child with the smaller bound is searched first, so the minimum drops early and
            // the other child is more often skipped.
            var leftBound = left.lowerBound(accumulator);
            var rightBound = right.lowerBound(accumulator);
            var firstChild = leftBound <= rightBound ? left : right;
            var secondChild = firstChild == left ? right : left;
            var firstBound = firstChild == left ? leftBound : rightBound;
            var secondBound = firstChild == left ? rightBound : leftBound;
            // Equal bounds are still visited: an equal-fitness protected member with a lower
            // index must still be able to replace the recorded protected minimiser.
            if (firstBound <= accumulator.minimumFitness()) {
                firstChild.search(accumulator);
            }
            // This reads the minimum after the first child may have lowered it.
            if (secondBound <= accumulator.minimumFitness()) {
                secondChild.search(accumulator);
            }
        }

        @Override
        int probe(SearchAccumulator accumulator, long limit) {
            var leftBound = left.lowerBound(accumulator);
            var rightBound = right.lowerBound(accumulator);
            var firstChild = leftBound <= rightBound ? left : right;
            var secondChild = firstChild == left ? right : left;
            var firstBound = firstChild == left ? leftBound : rightBound;
            var secondBound = firstChild == left ? rightBound : leftBound;
            int result = PROBE_ABOVE;
            if (firstBound <= limit) {
                result = firstChild.probe(accumulator, limit);
                if (result == PROBE_BELOW) {
                    return PROBE_BELOW;
                }
            }
            // A child whose bound is above the limit cannot hold an entry at or below it, so it
            // counts as ABOVE without being visited.
            if (secondBound <= limit) {
                int secondResult = secondChild.probe(accumulator, limit);
                if (secondResult == PROBE_BELOW) {
                    return PROBE_BELOW;
                }
                result = Math.max(result, secondResult);
            }
            return result;
        }
    }
}
