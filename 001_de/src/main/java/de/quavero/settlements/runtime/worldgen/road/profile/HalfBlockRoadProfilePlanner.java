/*
 * Turns a start and end height, both in half-block units, into one height per block offset along a
 * road, moving one half-block at a time. plan first checks that the run is long enough for the
 * road class's minimum spacing between steps and the two landings. It then lists the offsets where
 * a step may happen, skipping those inside locked flat ranges. A backward pass finds the latest
 * legal offset for each step, and a forward pass places each step as close as it can to an evenly
 * spaced ideal. Request merges its flat ranges when it is built, and Profile holds the result as
 * copies.
 */
package de.quavero.settlements.runtime.worldgen.road.profile;

import de.calsator.world.port201.J17Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Plans deterministic road elevation profiles in half-block units. */
public final class HalfBlockRoadProfilePlanner {
    private HalfBlockRoadProfilePlanner() {
    }

    /** Builds the complete profile or fails when the locked geometry cannot satisfy it. */
    public static Profile plan(Request request) {
        // A flat request returns early below, so a zero-length run is rejected only when the
        // heights differ.
        Objects.requireNonNull(request, "half-block road profile request");
        // The difference is taken in long, so that endpoints near the int limits cannot overflow
        // before the range check.
        long delta = (long) request.endHalfY() - request.startHalfY();
        long absoluteDelta = Math.abs(delta);
        if (absoluteDelta > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("halfY delta is too large");
        }
        // Each step moves the height by exactly one half-block, so the number of steps equals the
        // absolute difference.
        int stepCount = (int) absoluteDelta;
        if (stepCount == 0) {
            // There is one value for each block offset from 0 to horizontalBlocks inclusive, so
            // the array length is horizontalBlocks + 1.
            int[] values = new int[Math.addExact(request.horizontalBlocks(), 1)];
            java.util.Arrays.fill(values, request.startHalfY());
            return new Profile(request, values, new int[0], false);
        }
        if (request.horizontalBlocks() == 0) {
            throw new IllegalArgumentException("a non-flat profile requires horizontal run");
        }

        // This check rejects early any run that the spacing rules cannot fit, before locked ranges
        // are taken into account; for MAIN, 2 steps with 8-block landings need 2 * 6 + 8 + 8 = 28
        // blocks.
        GradePolicy policy = request.roadClass().policy();
        int minimumRun = minimumHorizontalBlocks(
                stepCount,
                request.roadClass(),
                request.startLandingBlocks(),
                request.endLandingBlocks());
        if (request.horizontalBlocks() < minimumRun) {
            throw new IllegalArgumentException("road grade requires at least " + minimumRun
                    + " horizontal blocks, got " + request.horizontalBlocks());
        }
        // Steps may occur only between the end of the start landing and the start of the end
        // landing, counted as offsets from block 0.
        int startTransition = request.startLandingBlocks();
        int latestTransition = request.horizontalBlocks() - request.endLandingBlocks();
        // The first step must also lie at least one minimum half-step run past the start landing,
        // so the landing is followed by a full-length level stretch.
        int earliestAfterPrevious = Math.addExact(
                startTransition,
                policy.minimumHalfStepRunBlocks());
        int[] allowed = allowedTransitionOffsets(
                earliestAfterPrevious,
                latestTransition,
                request.lockedFlatRanges());
        // The backward pass supplies an upper bound for each step, so a forward choice within its
        // bound always leaves room for the steps after it.
        int[] latest = latestFeasibleOffsets(
                allowed,
                stepCount,
                policy.minimumHalfStepRunBlocks(),
                earliestAfterPrevious);
        // The ideal spacing is measured from startTransition, not from earliestAfterPrevious, so
        // the last ideal offset always equals latestTransition.
        int[] ideal = idealOffsets(startTransition, latestTransition, stepCount);
        int[] offsets = selectOffsets(
                allowed,
                latest,
                ideal,
                policy.minimumHalfStepRunBlocks(),
                earliestAfterPrevious);
        // delta is non-zero here, so the direction is either up or down.
        int direction = delta > 0 ? 1 : -1;

        int[] halfYByBlock = new int[Math.addExact(request.horizontalBlocks(), 1)];
        int currentHalfY = request.startHalfY();
        int offsetIndex = 0;
        halfYByBlock[0] = currentHalfY;
        // Offsets strictly increase, because the minimum run is at least 1, so each offset is
        // matched once as the loop reaches it. The block at a transition offset already carries
        // the new height.
        for (int block = 1; block <= request.horizontalBlocks(); block++) {
            if (offsetIndex < offsets.length && offsets[offsetIndex] == block) {
                currentHalfY = Math.addExact(currentHalfY, direction);
                offsetIndex++;
            }
            halfYByBlock[block] = currentHalfY;
        }
        // This is a final check that every planned step was applied and that the last block
        // reached endHalfY.
        if (offsetIndex != stepCount || currentHalfY != request.endHalfY()) {
            throw new IllegalStateException("half-block profile did not reach its endpoint");
        }
        // Example for MAIN with halfY 128 to 130, 30 blocks and 8-block landings: allowed offsets
        // are 14 to 22, latest offsets are 16 and 22, ideal offsets are 15 and 22. The selection
        // is 15 and 22, and the first gap of 15 - 8 = 7 is below the target of 8, so the
        // hard-grade flag is set.
        boolean usesHardGrade = usesHardGradeException(
                offsets,
                startTransition,
                policy.targetHalfStepRunBlocks());
        return new Profile(request, halfYByBlock, offsets, usesHardGrade);
    }

    /** Returns the shortest run that permits one half-block step every minimum half-step run. */
    public static int minimumHorizontalBlocks(
            int halfStepCount,
            RoadClass roadClass,
            int startLandingBlocks,
            int endLandingBlocks) {
        // Landing lengths are checked here as well, because this public method can be called
        // without a Request.
        if (halfStepCount < 0 || startLandingBlocks < 0 || endLandingBlocks < 0) {
            throw new IllegalArgumentException("delta and landing lengths must be non-negative");
        }
        Objects.requireNonNull(roadClass, "vertical road class");
        // Each step needs minimumHalfStepRunBlocks blocks, plus both landings; the product is
        // computed in long so that the range check can see any overflow.
        long value = (long) halfStepCount * roadClass.policy().minimumHalfStepRunBlocks()
                + startLandingBlocks
                + endLandingBlocks;
        if (value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("required road run exceeds integer range");
        }
        return (int) value;
    }

    /** Returns the run that keeps every half-block step at the target grade, plus the landings. */
    public static int preferredHorizontalBlocks(
            int halfStepCount,
            RoadClass roadClass,
            int startLandingBlocks,
            int endLandingBlocks) {
        if (halfStepCount < 0 || startLandingBlocks < 0 || endLandingBlocks < 0) {
            throw new IllegalArgumentException("delta and landing lengths must be non-negative");
        }
        Objects.requireNonNull(roadClass, "vertical road class");
        // This uses the target half-step run, which is half of targetRunPerFullBlock, in place of
        // the minimum; for MAIN, 3 steps with no landings give 3 * 8 = 24 blocks.
        long value = (long) halfStepCount * roadClass.policy().targetHalfStepRunBlocks()
                + startLandingBlocks
                + endLandingBlocks;
        if (value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("preferred road run exceeds integer range");
        }
        return (int) value;
    }

    /**
     * Returns the unlocked offsets in earliest..latest in ascending order. The binary searches in
     * selectOffsets rely on that order, and the result is empty when the window is inverted.
     */
    private static int[] allowedTransitionOffsets(
            int earliest,
            int latest,
            List<FlatRange> ranges) {
        if (earliest > latest) {
            return new int[0];
        }
        int[] candidates = new int[latest - earliest + 1];
        int count = 0;
        for (int offset = earliest; offset <= latest; offset++) {
            if (!transitionLocked(offset, ranges)) {
                candidates[count++] = offset;
            }
        }
        return Arrays.copyOf(candidates, count);
    }

    private static boolean transitionLocked(int offset, List<FlatRange> ranges) {
        for (FlatRange range : ranges) {
            // A step at offset b changes block b and every block after it. So a step may sit at a
            // range's from block, but not at from+1 through to, which keeps blocks from..to at one
            // height.
            if (offset > range.fromBlockInclusive() && offset <= range.toBlockInclusive()) {
                return true;
            }
            // The ranges are sorted by start, so once a range starts at or beyond the offset, no
            // later range can contain it.
            if (range.fromBlockInclusive() >= offset) {
                return false;
            }
        }
        return false;
    }

    /**
     * Works from the last step back to the first. Each step takes the largest allowed offset that
     * is at most the next step's offset minus minimumRun, and the pass throws if no such offset
     * remains at or after firstEarliest.
     */
    private static int[] latestFeasibleOffsets(
            int[] allowed,
            int stepCount,
            int minimumRun,
            int firstEarliest) {
        int[] result = new int[stepCount];
        int allowedIndex = allowed.length - 1;
        // The last step is bounded only by the largest allowed offset; with no allowed offsets,
        // the loop's first check throws.
        int previousLimit = allowed.length == 0 ? Integer.MIN_VALUE : allowed[allowedIndex];
        for (int step = stepCount - 1; step >= 0; step--) {
            // The index only moves down, because the limits shrink from step to step, so the whole
            // pass is linear in allowed.length.
            while (allowedIndex >= 0 && allowed[allowedIndex] > previousLimit) {
                allowedIndex--;
            }
            if (allowedIndex < 0 || allowed[allowedIndex] < firstEarliest) {
                throw new IllegalArgumentException("locked flat ranges leave no legal half-step schedule");
            }
            result[step] = allowed[allowedIndex];
            // The earlier step must leave at least minimumRun blocks before this one.
            previousLimit = result[step] - minimumRun;
        }
        return result;
    }

    /**
     * Spreads the steps evenly over axisRun, carrying the remainder in an accumulator so that
     * longer segments are interleaved. For axisRun 10 and 3 steps, the segments are 3, 3 and 4,
     * giving offsets start+3, start+6 and start+10.
     */
    private static int[] idealOffsets(int startTransition, int latestTransition, int stepCount) {
        int axisRun = latestTransition - startTransition;
        int segmentLength = axisRun / stepCount;
        int extraBlocks = axisRun % stepCount;
        int[] result = new int[stepCount];
        int ideal = startTransition;
        int fractionalAccumulator = 0;
        for (int step = 0; step < stepCount; step++) {
            int continuousLength = segmentLength;
            // Adding extraBlocks per step and subtracting stepCount on each overflow adds exactly
            // extraBlocks extra blocks over all steps.
            fractionalAccumulator += extraBlocks;
            if (fractionalAccumulator >= stepCount) {
                continuousLength++;
                fractionalAccumulator -= stepCount;
            }
            ideal += continuousLength;
            result[step] = ideal;
        }
        return result;
    }

    /**
     * Chooses each step forward, within the window from the previous step plus minimumRun to that
     * step's latest feasible offset. It picks the allowed offset nearest the ideal, and on a tie
     * it takes the earlier one.
     */
    private static int[] selectOffsets(
            int[] allowed,
            int[] latest,
            int[] ideal,
            int minimumRun,
            int firstEarliest) {
        int[] result = new int[ideal.length];
        // This seed makes the first step's lower bound equal firstEarliest.
        int previousOffset = firstEarliest - minimumRun;
        for (int step = 0; step < ideal.length; step++) {
            int earliest = Math.max(firstEarliest, previousOffset + minimumRun);
            int latestAllowed = latest[step];
            int candidateIndex = lowerBound(allowed, earliest);
            // upperBound minus one is the index of the last allowed offset that is at most
            // latestAllowed.
            int candidateLast = upperBound(allowed, latestAllowed) - 1;
            if (candidateIndex > candidateLast) {
                throw new IllegalArgumentException("locked flat ranges leave no legal half-step schedule");
            }

            int afterOrAtIdeal = lowerBound(allowed, ideal[step]);
            // Clamped into the window, this is the first candidate at or after the ideal, or the
            // last candidate in the window if all of them are smaller.
            int index = Math.max(candidateIndex, Math.min(candidateLast, afterOrAtIdeal));
            // The candidate just before the ideal, clamped the same way; it equals index when the
            // ideal lies outside the window.
            int beforeIdeal = Math.max(candidateIndex, Math.min(candidateLast, afterOrAtIdeal - 1));
            int afterDistance = Math.abs(allowed[index] - ideal[step]);
            int beforeDistance = Math.abs(allowed[beforeIdeal] - ideal[step]);
            // Using <= breaks ties toward the lower offset. With ideal 15 and candidates 14 and
            // 15, the distances 1 and 0 choose 15.
            int selected = beforeDistance <= afterDistance ? allowed[beforeIdeal] : allowed[index];
            result[step] = selected;
            previousOffset = selected;
        }
        return result;
    }

    /**
     * The gaps checked are the one from the start landing to the first step and the ones between
     * steps; the stretch after the last step is not checked.
     */
    private static boolean usesHardGradeException(
            int[] offsets,
            int startTransition,
            int targetRun) {
        int previousOffset = startTransition;
        for (int offset : offsets) {
            if (offset - previousOffset < targetRun) {
                return true;
            }
            previousOffset = offset;
        }
        return false;
    }

    /**
     * Returns the index of the first value not less than subject, or values.length if there is
     * none; values must be sorted ascending.
     */
    private static int lowerBound(int[] values, int subject) {
        int low = 0;
        int high = values.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (values[middle] < subject) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Returns the index of the first value greater than subject, or values.length if there is
     * none; values must be sorted ascending.
     */
    private static int upperBound(int[] values, int subject) {
        int low = 0;
        int high = values.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (values[middle] <= subject) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Rejects null ranges and ranges past the run, sorts them by start and then by end, and merges
     * overlapping ones. The result is an unmodifiable list that transitionLocked can scan with its
     * early exit.
     */
    private static List<FlatRange> canonicalRanges(List<FlatRange> source, int horizontalBlocks) {
        Objects.requireNonNull(source, "locked flat ranges");
        ArrayList<FlatRange> sorted = new ArrayList<>(source.size());
        for (FlatRange range : source) {
            FlatRange checked = Objects.requireNonNull(range, "locked flat range");
            // A range may end at horizontalBlocks itself, which is the final block offset.
            if (checked.toBlockInclusive() > horizontalBlocks) {
                throw new IllegalArgumentException("locked flat range exceeds road run");
            }
            sorted.add(checked);
        }
        sorted.sort(Comparator
                .comparingInt(FlatRange::fromBlockInclusive)
                .thenComparingInt(FlatRange::toBlockInclusive));
        ArrayList<FlatRange> merged = new ArrayList<>(sorted.size());
        for (FlatRange range : sorted) {
            if (merged.isEmpty()) {
                merged.add(range);
                continue;
            }
            FlatRange last = J17Lists.last(merged);
            // Since the list is sorted by start, a range that begins at or before the end of last
            // overlaps it and extends last in place. Touching but disjoint ranges such as 0..3 and
            // 4..6 stay separate.
            if (range.fromBlockInclusive() <= last.toBlockInclusive()) {
                merged.set(
                        merged.size() - 1,
                        new FlatRange(
                                last.fromBlockInclusive(),
                                Math.max(last.toBlockInclusive(), range.toBlockInclusive())));
            } else {
                merged.add(range);
            }
        }
        return List.copyOf(merged);
    }

    /** Target and hard vertical-grade limits, both expressed as horizontal run per full block. */
    public record GradePolicy(
            int targetRunPerFullBlock,
            int hardRunPerFullBlock,
            int minimumHalfStepRunBlocks) {
        /**
         * The hard run may not be longer than the target run, and the minimum half-step run must
         * be exactly half the hard run, rounded down; 12 gives 6 and 10 gives 5.
         */
        public GradePolicy {
            if (targetRunPerFullBlock <= 0
                    || hardRunPerFullBlock <= 0
                    || minimumHalfStepRunBlocks <= 0
                    || targetRunPerFullBlock < hardRunPerFullBlock
                    || hardRunPerFullBlock / 2 != minimumHalfStepRunBlocks) {
                throw new IllegalArgumentException("invalid vertical road grade policy");
            }
        }

        /**
         * Integer half of the target full-block run; for MAIN, 16 gives 8 blocks per half-block
         * step.
         */
        public int targetHalfStepRunBlocks() {
            return targetRunPerFullBlock / 2;
        }
    }

    /**
     * Road classes that list a smaller run per block allow steeper grades; REGIONAL and MAIN share
     * one policy.
     */
    public enum RoadClass {
        REGIONAL(new GradePolicy(16, 12, 6)),
        MAIN(new GradePolicy(16, 12, 6)),
        COLLECTOR(new GradePolicy(12, 10, 5)),
        LOCAL(new GradePolicy(10, 8, 4));

        private final GradePolicy policy;

        RoadClass(GradePolicy policy) {
            this.policy = policy;
        }

        public GradePolicy policy() {
            return policy;
        }
    }

    /**
     * An even halfY maps to a full block and an odd one to a bottom slab; see surfaceKindAt.
     */
    public enum SurfaceKind { FULL_BLOCK, BOTTOM_SLAB }

    /** Inclusive run offsets whose covered blocks must remain at one half-block elevation. */
    public record FlatRange(int fromBlockInclusive, int toBlockInclusive) {
        /**
         * Offsets are block indexes from 0; the upper limit against the run is checked in
         * canonicalRanges, because only the Request knows the run.
         */
        public FlatRange {
            if (fromBlockInclusive < 0 || toBlockInclusive < fromBlockInclusive) {
                throw new IllegalArgumentException("invalid locked flat range");
            }
        }
    }

    /** Endpoint heights and geometry for one pure profile computation. */
    public record Request(
            int startHalfY,
            int endHalfY,
            int horizontalBlocks,
            RoadClass roadClass,
            int startLandingBlocks,
            int endLandingBlocks,
            List<FlatRange> lockedFlatRanges) {
        /**
         * Each landing on its own must fit in the run; their sum is checked later, through the
         * minimum-run check in plan.
         */
        public Request {
            if (horizontalBlocks < 0
                    || startLandingBlocks < 0
                    || endLandingBlocks < 0
                    || startLandingBlocks > horizontalBlocks
                    || endLandingBlocks > horizontalBlocks) {
                throw new IllegalArgumentException("invalid road run or landing length");
            }
            roadClass = Objects.requireNonNull(roadClass, "vertical road class");
            // Replaces the caller's list with a sorted, merged and unmodifiable copy, so that
            // equal requests compare equal however their ranges were given.
            lockedFlatRanges = canonicalRanges(lockedFlatRanges, horizontalBlocks);
        }

        public Request(
                int startHalfY,
                int endHalfY,
                int horizontalBlocks,
                RoadClass roadClass) {
            // A request with no landings and no locked ranges.
            this(startHalfY, endHalfY, horizontalBlocks, roadClass, 0, 0, List.of());
        }
    }

    /** Immutable half-block elevation profile from one start block to one endpoint block. */
    public static final class Profile {
        private final Request request;
        /**
         * There is one entry per block offset, from 0 to horizontalBlocks inclusive.
         */
        private final int[] halfYByBlock;
        /**
         * Holds ascending step offsets, and is empty for a flat profile.
         */
        private final int[] transitionOffsets;
        private final boolean hardGradeException;

        private Profile(
                Request request,
                int[] halfYByBlock,
                int[] transitionOffsets,
                boolean hardGradeException) {
            this.request = request;
            // Copies are taken here and in the copy accessors, so a caller cannot change a
            // profile's arrays.
            this.halfYByBlock = halfYByBlock.clone();
            this.transitionOffsets = transitionOffsets.clone();
            this.hardGradeException = hardGradeException;
        }

        public Request request() {
            return request;
        }

        public int horizontalBlocks() {
            return request.horizontalBlocks();
        }

        public int halfYAt(int horizontalOffset) {
            if (horizontalOffset < 0 || horizontalOffset >= halfYByBlock.length) {
                throw new IndexOutOfBoundsException(horizontalOffset);
            }
            return halfYByBlock[horizontalOffset];
        }

        public SurfaceKind surfaceKindAt(int horizontalOffset) {
            // floorMod keeps negative heights correct; halfY -1 is odd and so maps to a bottom
            // slab.
            return Math.floorMod(halfYAt(horizontalOffset), 2) == 0
                    ? SurfaceKind.FULL_BLOCK
                    : SurfaceKind.BOTTOM_SLAB;
        }

        public int supportingBlockYAt(int horizontalOffset) {
            int halfY = halfYAt(horizontalOffset);
            // An even halfY sits on top of the block below, so halfY 10 gives 4. An odd halfY is a
            // slab inside its own block, so 11 gives 5 and -1 gives -1.
            return Math.floorMod(halfY, 2) == 0 ? Math.floorDiv(halfY, 2) - 1 : Math.floorDiv(halfY, 2);
        }

        /** Number of horizontal offsets at which the half-block elevation changes. */
        public int transitionCount() {
            return transitionOffsets.length;
        }

        /**
         * An ordinal outside 0..transitionCount()-1 throws the array's index exception.
         */
        public int transitionOffset(int ordinal) {
            return transitionOffsets[ordinal];
        }

        /** Copy of the profile values, indexed by block. */
        public int[] copyHalfYByBlock() {
            return halfYByBlock.clone();
        }

        /** Copy of the horizontal offsets of all elevation transitions. */
        public int[] copyTransitionOffsets() {
            return transitionOffsets.clone();
        }

        /** True if any half-block step is spaced closer than the target grade run. */
        public boolean usesHardGradeException() {
            return hardGradeException;
        }

        /** True if every block from the inclusive bounds keeps the same half-block elevation. */
        public boolean isFlat(int fromBlockInclusive, int toBlockInclusive) {
            if (fromBlockInclusive < 0
                    || toBlockInclusive < fromBlockInclusive
                    || toBlockInclusive >= halfYByBlock.length) {
                throw new IllegalArgumentException("invalid profile flat-range query");
            }
            int expected = halfYByBlock[fromBlockInclusive];
            for (int block = fromBlockInclusive + 1; block <= toBlockInclusive; block++) {
                if (halfYByBlock[block] != expected) return false;
            }
            return true;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Profile profile)) return false;
            // The arrays are compared by content; Request is a record and compares its components,
            // including the merged range list.
            return hardGradeException == profile.hardGradeException
                    && request.equals(profile.request)
                    && Arrays.equals(halfYByBlock, profile.halfYByBlock)
                    && Arrays.equals(transitionOffsets, profile.transitionOffsets);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields as equals, with the arrays hashed by content.
            return 31 * (31 * Objects.hash(request, hardGradeException)
                    + Arrays.hashCode(halfYByBlock))
                    + Arrays.hashCode(transitionOffsets);
        }
    }
}
