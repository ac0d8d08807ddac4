/*
 * Precomputes, for each ordered pair of up to 15 place envelopes and a minimum gap, a bitset of
 * lattice offset deltas at which the second envelope would come closer than the gap to the first,
 * and answers separation queries from it. preparePair builds a pair on demand. It sweeps the
 * first-minus-second difference set of the two envelopes' geometry rows and dilates each merged
 * run by the gap's Euclidean radius into a Z-major scratch bitset. It then transposes that scratch
 * into X-major words of Z bits. Memory is modeled rather than measured: metadata is counted up
 * front, and each built pair adds its stored words to retainedModeledBytes under a fixed cap;
 * pairs that overflow or exceed the cap are marked for permanent exact fallback. Lookups,
 * iteration and accessors all read the shared per-pair arrays, and the accessors throw unless the
 * pair is READY for the same gap.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

/**
 * Forbidden-delta table over the 16-block lattice. Lattice deltas inside a prepared pair
 * rectangle are answered from its bits; every other delta falls back to the exact
 * envelope gap check.
 */
final class FineForbiddenDeltaTable {

    /**
     * A delta is served from a table only when both its X and Z are multiples of this step, and
     * table coordinates are the delta divided by it.
     */
    static final int LATTICE_STEP_BLOCKS = 16;
    /**
     * Upper bound, 4 MiB, for the per-instance modeled byte budget; the constructor rejects larger
     * budgets.
     */
    static final long MAXIMUM_MODELED_BYTES = 4L * 1024L * 1024L;

    /**
     * UNPREPARED is the array default. READY means the pair's arrays hold a table for
     * minimumGaps[pair]. EXACT_FALLBACK never changes back, so every later prepare of that pair
     * fails whatever gap is asked.
     */
    private static final byte UNPREPARED = 0;
    private static final byte READY = 1;
    private static final byte EXACT_FALLBACK = 2;
    /**
     * Fixed base added first in modeledMetadataBytes.
     */
    private static final long MODELED_BASE_BYTES = 2048L;
    /**
     * Header size assumed by primitiveArrayBytes before rounding to 8 bytes.
     */
    private static final long PRIMITIVE_ARRAY_HEADER_BYTES = 16L;
    /**
     * Shared storage for READY pairs whose rectangle is empty; with width 0 every lookup stops at
     * the range check before indexing it.
     */
    private static final long[] EMPTY_WORDS = new long[0];

    /**
     * Indexed by ordinal; checked non-null entry by entry in the constructor.
     */
    private final LocalPlaceEnvelope[] envelopes;
    private final int ordinalCount;
    private final long maximumModeledBytes;
    /**
     * Every per-pair array is indexed by pairIndex, so (a,b) and (b,a) are separate entries.
     * Stored layout: each X unit owns wordsPerX(pair) longs, and bit k of word w is Z unit w*64+k
     * counted from minimumDeltaZUnits.
     */
    private final long[][] forbiddenWords;
    /**
     * Lowest lattice delta of each pair's rectangle, in 16-block units; widths and heights count
     * the X and Z units it spans.
     */
    private final int[] minimumDeltaXUnits;
    private final int[] minimumDeltaZUnits;
    private final int[] widths;
    private final int[] heights;
    private final int[] minimumGaps;
    private final byte[] states;
    /**
     * Metadata plus the stored words of every built pair; it only grows, and scratch and event
     * arrays count against the budget only while a build is checked.
     */
    private long retainedModeledBytes;
    /**
     * Number of queries answered by LocalPlaceEnvelope.hasMinimumGapAt instead of a table bit.
     */
    private long exactFallbackQueries;

    FineForbiddenDeltaTable(LocalPlaceEnvelope[] envelopes) {
        this(envelopes, MAXIMUM_MODELED_BYTES);
    }

    FineForbiddenDeltaTable(LocalPlaceEnvelope[] envelopes, long maximumModeledBytes) {
        if (envelopes == null || envelopes.length < 1 || envelopes.length > 15) {
            throw new IllegalArgumentException("invalid fine forbidden-delta envelope authority");
        }
        if (maximumModeledBytes < 1L
            || maximumModeledBytes > MAXIMUM_MODELED_BYTES) {
            throw new IllegalArgumentException("fine forbidden-delta byte authority must be in [1,4 MiB]");
        }
        int modeledOrdinals = envelopes.length;
        // Example: 15 ordinals model 8848 bytes and 1 ordinal models 2240, so a smaller budget
        // throws here.
        long metadataBytes = modeledMetadataBytes(modeledOrdinals);
        if (metadataBytes > maximumModeledBytes) {
            throw new IllegalArgumentException("fine forbidden-delta byte authority cannot hold metadata");
        }
        // Null checks run on the copy, so the checked array is the one stored.
        this.envelopes = Arrays.copyOf(envelopes, modeledOrdinals);
        for (LocalPlaceEnvelope envelope : this.envelopes) {
            Objects.requireNonNull(envelope, "fine forbidden-delta frozen envelope");
        }
        this.ordinalCount = modeledOrdinals;
        this.maximumModeledBytes = maximumModeledBytes;
        // One slot per ordered pair; 15 ordinals give 225, far from overflow.
        int pairs = Math.multiplyExact(ordinalCount, ordinalCount);
        this.forbiddenWords = new long[pairs][];
        this.minimumDeltaXUnits = new int[pairs];
        this.minimumDeltaZUnits = new int[pairs];
        this.widths = new int[pairs];
        this.heights = new int[pairs];
        this.minimumGaps = new int[pairs];
        this.states = new byte[pairs];
        // Metadata is retained from the start, so pair builds share only maximumModeledBytes minus
        // it.
        this.retainedModeledBytes = metadataBytes;
    }

    /**
     * Builds one pair table. False means the pair cannot be prepared for this gap (overflow,
     * byte budget, or already prepared for another gap); {@link #separatedAtLeast} then uses
     * the exact envelope gap check.
     */
    boolean preparePair(int firstOrdinal, int secondOrdinal, int minimumGap,
        DynamicRegionalPlanner.FineCspWorkCharger charger,
        String phase) {
        Objects.requireNonNull(charger, "fine forbidden-delta work authority");
        requireWorkPhase(phase);
        requireMinimumGap(minimumGap);
        int pair = pairIndex(firstOrdinal, secondOrdinal);
        byte state = states[pair];
        // A READY pair is never rebuilt: the same gap reuses it, and any other gap gets false so
        // callers use the exact check.
        if (state == READY) {
            return minimumGaps[pair] == minimumGap;
        }
        if (state == EXACT_FALLBACK) {
            return false;
        }
        LocalPlaceEnvelope first = envelopes[firstOrdinal];
        LocalPlaceEnvelope second = envelopes[secondOrdinal];
        PreparedRange range;
        try {
            // Overflow while sizing the rectangle sends the pair to fallback instead of
            // propagating.
            range = preparedRange(first.bounds(), second.bounds(), minimumGap);
        } catch (ArithmeticException exception) {
            states[pair] = EXACT_FALLBACK;
            return false;
        }
        // Zero words means gap 0 or an empty lattice rectangle; the pair becomes READY with no
        // storage and adds no retained bytes.
        if (range.wordCount() == 0) {
            minimumDeltaXUnits[pair] = range.minimumDeltaXUnits();
            minimumDeltaZUnits[pair] = range.minimumDeltaZUnits();
            widths[pair] = range.width();
            heights[pair] = range.height();
            minimumGaps[pair] = minimumGap;
            forbiddenWords[pair] = EMPTY_WORDS;
            states[pair] = READY;
            return true;
        }

        int wordsPerX;
        int scratchWords;
        DifferenceRange differenceRange;
        long differenceWidthCount;
        long storedPairBytes;
        long requiredBytes;
        try {
            // Scratch rows are one per Z unit with ceil(width/64) words of X bits. This is the
            // transpose of the stored layout, whose words per X column come from
            // range.wordsPerX(). Width 5 gives one word.
            wordsPerX = Math.toIntExact(Math.addExact(range.width(), 63L) >>> 6);
            scratchWords = Math.multiplyExact(range.height(), wordsPerX);
            differenceRange = differenceRange(first.bounds(), second.bounds());
            if (differenceRange.height() == Integer.MAX_VALUE) {
                throw new ArithmeticException("fine difference-sweep epoch overflow");
            }
            differenceWidthCount = Math.multiplyExact(2L, differenceRange.width());
            storedPairBytes = primitiveArrayBytes(range.wordCount(), Long.BYTES);
            // Budget for the build: stored words, the scratch array and the two int event arrays.
            // Example: 32x32 boxes at gap 8 give 56 + 56 + 2*272 = 656 bytes, of which only 56
            // stay retained.
            requiredBytes = Math.addExact(storedPairBytes,
                Math.addExact(primitiveArrayBytes(scratchWords, Long.BYTES),
                    Math.multiplyExact(2L, primitiveArrayBytes(differenceRange.width(), Integer.BYTES))));
        } catch (ArithmeticException exception) {
            states[pair] = EXACT_FALLBACK;
            return false;
        }
        // Written as a subtraction so the comparison cannot overflow. Because retained bytes never
        // shrink, a pair that misses the budget is marked fallback for good.
        if (requiredBytes > maximumModeledBytes - retainedModeledBytes) {
            states[pair] = EXACT_FALLBACK;
            return false;
        }

        // One reservation covering the array elements about to be allocated, charged before any
        // allocation.
        long exactBuildUnits = Math.addExact(
            Math.addExact((long) range.wordCount(), (long) scratchWords), differenceWidthCount);
        charger.reserve(exactBuildUnits, "forbidden_delta_allocation");
        int[] events = new int[differenceRange.width()];
        int[] eventEpoch = new int[differenceRange.width()];
        long[] scratch = new long[scratchWords];
        long[] pairWords = new long[range.wordCount()];
        // A difference within squared distance gap²−1 of a delta is closer than the gap; gap 8
        // gives 63.
        long limit = Math.subtractExact(Math.multiplyExact((long) minimumGap, minimumGap), 1L);

        // Each Z difference of the bounding difference range is handled in turn: its X-difference
        // intervals are collected as events, merged into runs and dilated into scratch.
        for (int differenceZIndex = 0; differenceZIndex < differenceRange.height(); differenceZIndex++) {
            charger.reserve(1L, "forbidden_delta_base_z_cursor");
            long differenceRowZ = Math.addExact(differenceRange.minimumZ(), differenceZIndex);
            // The epoch tags event slots with the current row. It is 1-based because fresh arrays
            // hold 0, so the event arrays need no clearing between rows.
            int epoch = Math.addExact(differenceZIndex, 1);
            int firstRow = 0;
            int secondRow = 0;
            // Two-pointer walk for row pairs with firstZ − secondZ equal to differenceRowZ: a
            // smaller difference advances first, a larger one advances second. It finds every such
            // pair only when each envelope's rows ascend strictly in Z.
            while (firstRow < first.geometryRowCount()
                && secondRow < second.geometryRowCount()) {
                            charger.reserve(1L, "forbidden_delta_base_row_cursor");
                long firstZ = first.geometryRowZ(firstRow);
                long secondZ = second.geometryRowZ(secondRow);
                long deltaZ = Math.subtractExact(firstZ, secondZ);
                if (deltaZ < differenceRowZ) {
                    firstRow++;
                    continue;
                }
                if (deltaZ > differenceRowZ) {
                    secondRow++;
                    continue;
                }
                // Interval [a1,a2] of first and [b1,b2] of second yield X differences [a1−b2,
                // a2−b1]; for example [0,3] and [10,12] give [−12,−7]. Indices are offset by
                // differenceRange.minimumX().
                for (int firstIndex = 0; firstIndex < first.geometryIntervalCount(firstRow); firstIndex++) {
                    for (int secondIndex = 0; secondIndex < second.geometryIntervalCount(secondRow); secondIndex++) {
                                        charger.reserve(1L, "forbidden_delta_base_interval_pair");
                        int startIndex = Math.toIntExact(Math.subtractExact(Math.subtractExact(
                            (long) first.geometryIntervalMinimum(firstRow, firstIndex),
                            (long) second.geometryIntervalMaximum(secondRow, secondIndex)),
                            differenceRange.minimumX()));
                        int endIndex = Math.toIntExact(Math.subtractExact(Math.subtractExact(
                            (long) first.geometryIntervalMaximum(firstRow, firstIndex),
                            (long) second.geometryIntervalMinimum(secondRow, secondIndex)),
                            differenceRange.minimumX()));
                        charger.reserve(1L, "forbidden_delta_base_event");
                        // Only the largest end per start slot is kept, since intervals sharing a
                        // start are nested in the largest one.
                        if (eventEpoch[startIndex] != epoch) {
                            eventEpoch[startIndex] = epoch;
                            events[startIndex] = endIndex;
                        } else if (endIndex > events[startIndex]) {
                            events[startIndex] = endIndex;
                        }
                    }
                }
                // After a match both cursors advance, as each Z value appears at most once per
                // envelope in an ascending walk.
                firstRow++;
                secondRow++;
            }

            // The left-to-right sweep unions the intervals. A start at or before activeEnd+1
            // extends the current run, so touching intervals merge. Any later start flushes the
            // run to dilateDifferenceRun and opens a new one.
            int activeStart = -1;
            int activeEnd = -1;
            for (int differenceXIndex = 0; differenceXIndex < differenceRange.width();
                 differenceXIndex++) {
                charger.reserve(1L, "forbidden_delta_base_x_cursor");
                if (eventEpoch[differenceXIndex] != epoch) {
                    continue;
                }
                int end = events[differenceXIndex];
                if (activeStart < 0) {
                    activeStart = differenceXIndex;
                    activeEnd = end;
                    continue;
                }
                // The long literal keeps activeEnd+1 from overflowing int.
                if (differenceXIndex <= activeEnd + 1L) {
                    if (end > activeEnd) {
                        activeEnd = end;
                    }
                } else {
                    charger.reserve(1L, "forbidden_delta_base_run");
                    dilateDifferenceRun(differenceRowZ,
                        Math.addExact(differenceRange.minimumX(), activeStart),
                        Math.addExact(differenceRange.minimumX(), activeEnd),
                        minimumGap, limit, range, scratch, wordsPerX, charger);
                    activeStart = differenceXIndex;
                    activeEnd = end;
                }
            }
            // Flushes the last run of the row; activeStart still −1 means the row had no events.
            if (activeStart >= 0) {
                charger.reserve(1L, "forbidden_delta_base_run");
                dilateDifferenceRun(differenceRowZ,
                    Math.addExact(differenceRange.minimumX(), activeStart),
                    Math.addExact(differenceRange.minimumX(), activeEnd), minimumGap, limit, range, scratch,
                    wordsPerX, charger);
            }
        }

        // The transpose scatters each scratch row, one Z unit with X bits, into the stored layout,
        // where each X unit owns pairWordsPerX words of Z bits. The loop variable named
        // differenceXIndex indexes scratch rows here.
        int pairWordsPerX = range.wordsPerX();
        for (int differenceXIndex = 0; differenceXIndex < range.height(); differenceXIndex++) {
            int rowWordOffset = Math.multiplyExact(differenceXIndex, wordsPerX);
            for (int word = 0; word < wordsPerX; word++) {
                            charger.reserve(1L, "forbidden_delta_transpose_word");
                long bits = scratch[rowWordOffset + word];
                // Visits set bits lowest first; bits &= bits − 1 clears the lowest one.
                while (bits != 0L) {
                    int column = Math.addExact(
                        Math.multiplyExact(word, 64), Long.numberOfTrailingZeros(bits));
                    // Bits past width in a row's last word must stay clear; dilateDifferenceRun
                    // clips to the width, and this guards the stored words.
                    if (column >= range.width()) {
                        throw new IllegalStateException("fine forbidden-delta scratch padding bit was set");
                    }
                    int pairWordIndex = Math.addExact(
                        Math.multiplyExact(column, pairWordsPerX), differenceXIndex >>> 6);
                    charger.reserve(1L, "forbidden_delta_transpose_bit");
                    pairWords[pairWordIndex] |= 1L << (differenceXIndex & 63);
                    bits &= bits - 1L;
                }
            }
        }
        minimumDeltaXUnits[pair] = range.minimumDeltaXUnits();
        minimumDeltaZUnits[pair] = range.minimumDeltaZUnits();
        widths[pair] = range.width();
        heights[pair] = range.height();
        minimumGaps[pair] = minimumGap;
        forbiddenWords[pair] = pairWords;
        // Only the stored words are added; scratch and event arrays are dropped when the method
        // returns.
        retainedModeledBytes = Math.addExact(retainedModeledBytes, storedPairBytes);
        states[pair] = READY;
        return true;
    }

    /**
     * Separation check for two placed envelopes. Lattice deltas inside a prepared pair
     * rectangle use the table; non-lattice, unprepared or out-of-table deltas use the exact
     * envelope gap check.
     */
    boolean separatedAtLeast(int firstOrdinal, int firstOffsetX, int firstOffsetZ,
        int secondOrdinal, int secondOffsetX, int secondOffsetZ, int minimumGap,
        DynamicRegionalPlanner.FineCspWorkCharger charger,
        String phase) {
        Objects.requireNonNull(charger, "fine forbidden-delta query work authority");
        requireWorkPhase(phase);
        requireMinimumGap(minimumGap);
        int pair = pairIndex(firstOrdinal, secondOrdinal);
        LocalPlaceEnvelope first = envelopes[firstOrdinal];
        LocalPlaceEnvelope second = envelopes[secondOrdinal];
        // Throws ArithmeticException if either placed box would leave int range.
        validatePlacedBounds(first.bounds(), firstOffsetX, firstOffsetZ);
        validatePlacedBounds(second.bounds(), secondOffsetX, secondOffsetZ);
        charger.reserve(1L, "forbidden_delta_lookup");
        // Gap 0 is always separated. Otherwise a bounding-box test may settle the query without
        // touching the table.
        if (minimumGap == 0 || boundsProveSeparated(first.bounds(), firstOffsetX, firstOffsetZ,
            second.bounds(), secondOffsetX, secondOffsetZ, minimumGap)) {
            return true;
        }
        // The delta is second minus first, matching the first-minus-second difference set: cells
        // collide exactly when this delta equals some difference.
        long deltaX = (long) secondOffsetX - firstOffsetX;
        long deltaZ = (long) secondOffsetZ - firstOffsetZ;
        // Only lattice deltas have a bit; any other delta goes straight to the exact check.
        if (Math.floorMod(deltaX, LATTICE_STEP_BLOCKS) != 0L
            || Math.floorMod(deltaZ, LATTICE_STEP_BLOCKS) != 0L) {
            return exactFallback(first, firstOffsetX, firstOffsetZ,
                second, secondOffsetX, secondOffsetZ, minimumGap, charger, phase);
        }
        // May build the table now, charging its build work to this query.
        if (!preparePair(firstOrdinal, secondOrdinal, minimumGap, charger, phase)
            || minimumGaps[pair] != minimumGap) {
            return exactFallback(first, firstOffsetX, firstOffsetZ,
                second, secondOffsetX, secondOffsetZ, minimumGap, charger, phase);
        }
        // deltaX is divisible by 16 here, so plain division is exact. Example: deltaX −32 with
        // minimumDeltaXUnits −2 gives unitX 0.
        long unitX = deltaX / LATTICE_STEP_BLOCKS - minimumDeltaXUnits[pair];
        long unitZ = deltaZ / LATTICE_STEP_BLOCKS - minimumDeltaZUnits[pair];
        if (unitX < 0L || unitX >= widths[pair] || unitZ < 0L || unitZ >= heights[pair]) {
            return exactFallback(first, firstOffsetX, firstOffsetZ,
                second, secondOffsetX, secondOffsetZ, minimumGap, charger, phase);
        }
        int wordsPerX = wordsPerX(pair);
        int wordIndex = Math.addExact(
            Math.multiplyExact(Math.toIntExact(unitX), wordsPerX),
            Math.toIntExact(unitZ) >>> 6);
        // A clear bit means no difference lies within the gap, so true means separated.
        return (forbiddenWords[pair][wordIndex] & (1L << (Math.toIntExact(unitZ) & 63))) == 0L;
    }

    /** Returns one word of the prepared Z bits at the given X index of a prepared pair. */
    long forbiddenWord(int firstOrdinal, int secondOrdinal, int minimumGap,
        int differenceXIndex, int word, DynamicRegionalPlanner.FineCspWorkCharger charger) {
        Objects.requireNonNull(charger, "fine forbidden-delta word work authority");
        int pair = requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap);
        int wordsPerX = wordsPerX(pair);
        // word counts within one X column, from 0 to wordsPerX−1, and selects Z units word*64
        // through word*64+63.
        if (differenceXIndex < 0 || differenceXIndex >= widths[pair]
            || word < 0 || word >= wordsPerX) {
            throw new IllegalArgumentException("fine forbidden-delta word escaped its prepared rectangle");
        }
        charger.reserve(1L, "forbidden_delta_word");
        return forbiddenWords[pair][Math.addExact(Math.multiplyExact(differenceXIndex, wordsPerX), word)];
    }

    /** Whether a lattice delta is forbidden for a prepared pair; deltas outside the table are not. */
    boolean forbiddenAtPreparedDeltaUnits(int firstOrdinal, int secondOrdinal, int minimumGap,
        int differenceXUnits, int differenceZUnits, DynamicRegionalPlanner.FineCspWorkCharger charger) {
        Objects.requireNonNull(charger, "fine forbidden-delta candidate lookup work authority");
        int pair = requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap);
        charger.reserve(1L, "forbidden_delta_candidate_lookup");
        long unitX = (long) differenceXUnits - minimumDeltaXUnits[pair];
        long unitZ = (long) differenceZUnits - minimumDeltaZUnits[pair];
        // Outside the rectangle the X or Z distance to the difference box alone is at least the
        // gap, so such deltas are never forbidden. The int casts below are safe after this check.
        if (unitX < 0L || unitX >= widths[pair] || unitZ < 0L || unitZ >= heights[pair]) {
            return false;
        }
        int wordsPerX = wordsPerX(pair);
        int wordIndex = Math.addExact(
            Math.multiplyExact((int) unitX, wordsPerX), (int) unitZ >>> 6);
        return (forbiddenWords[pair][wordIndex] & (1L << ((int) unitZ & 63))) != 0L;
    }

    /**
     * Emits every forbidden lattice delta of the pair once. False means the pair could not
     * be prepared for this gap.
     */
    boolean forEachForbiddenDelta(int firstOrdinal, int secondOrdinal, int minimumGap,
        DynamicRegionalPlanner.FineCspWorkCharger charger,
        ForbiddenDeltaConsumer consumer) {
        Objects.requireNonNull(charger, "fine forbidden-delta iteration work authority");
        Objects.requireNonNull(consumer, "fine forbidden-delta consumer");
        // Builds on demand under the phase "pair_gap". It returns false for fallback pairs and for
        // pairs already READY for another gap.
        if (!preparePair(firstOrdinal, secondOrdinal, minimumGap, charger, "pair_gap")) {
            return false;
        }
        int pair = requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap);
        int wordsPerX = wordsPerX(pair);
        // Emission order is X ascending, then Z ascending within each X. Each word is read through
        // forbiddenWord, which checks bounds and charges one unit.
        for (int differenceXIndex = 0; differenceXIndex < widths[pair]; differenceXIndex++) {
            for (int word = 0; word < wordsPerX; word++) {
                long bits = forbiddenWord(firstOrdinal, secondOrdinal, minimumGap,
                    differenceXIndex, word, charger);
                while (bits != 0L) {
                    charger.reserve(1L, "forbidden_delta_emit");
                    int differenceZIndex = Math.addExact(
                        Math.multiplyExact(word, 64), Long.numberOfTrailingZeros(bits));
                    if (differenceZIndex >= heights[pair]) {
                        throw new IllegalStateException("fine forbidden-delta padding bit was published");
                    }
                    // Deltas are emitted in lattice units, not blocks.
                    consumer.accept(
                        Math.addExact(minimumDeltaXUnits[pair], differenceXIndex),
                        Math.addExact(minimumDeltaZUnits[pair], differenceZIndex));
                    bits &= bits - 1L;
                }
            }
        }
        return true;
    }

    /**
     * This accessor and the next four throw IllegalStateException unless the pair is READY for
     * exactly this gap.
     */
    int minimumDeltaXUnits(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return minimumDeltaXUnits[requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap)];
    }

    int minimumDeltaZUnits(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return minimumDeltaZUnits[requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap)];
    }

    int width(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return widths[requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap)];
    }

    int height(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return heights[requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap)];
    }

    int wordsPerX(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return wordsPerX(requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap));
    }

    /**
     * Unlike the accessors, this never throws for an unprepared pair or a different gap.
     */
    boolean prepared(int firstOrdinal, int secondOrdinal, int minimumGap) {
        int pair = pairIndex(firstOrdinal, secondOrdinal);
        return states[pair] == READY && minimumGaps[pair] == minimumGap;
    }

    /**
     * True once any prepare of this pair failed, whatever gap was asked.
     */
    boolean exactFallback(int firstOrdinal, int secondOrdinal) {
        return states[pairIndex(firstOrdinal, secondOrdinal)] == EXACT_FALLBACK;
    }

    long retainedModeledBytes() {
        return retainedModeledBytes;
    }

    long maximumModeledBytes() {
        return maximumModeledBytes;
    }

    long exactFallbackQueries() {
        return exactFallbackQueries;
    }

    /**
     * Counts READY pairs whatever their gap, including empty ones that hold no words.
     */
    int preparedPairCount() {
        int result = 0;
        for (byte state : states) {
            if (state == READY) {
                result++;
            }
        }
        return result;
    }

    private boolean exactFallback(LocalPlaceEnvelope first, int firstOffsetX, int firstOffsetZ,
        LocalPlaceEnvelope second, int secondOffsetX, int secondOffsetZ, int minimumGap,
        DynamicRegionalPlanner.FineCspWorkCharger charger,
        String phase) {
        // The only place the fallback counter grows; every exact-check route in separatedAtLeast
        // passes through here.
        exactFallbackQueries = Math.addExact(exactFallbackQueries, 1L);
        return first.hasMinimumGapAt(firstOffsetX, firstOffsetZ, second, secondOffsetX, secondOffsetZ,
            minimumGap, charger, phase);
    }

    private int requirePreparedPair(int firstOrdinal, int secondOrdinal, int minimumGap) {
        requireMinimumGap(minimumGap);
        int pair = pairIndex(firstOrdinal, secondOrdinal);
        if (states[pair] != READY || minimumGaps[pair] != minimumGap) {
            throw new IllegalStateException("fine forbidden-delta pair is not prepared for this gap");
        }
        return pair;
    }

    /**
     * Row-major ordered index; with 15 ordinals, pair (1,2) is 17.
     */
    private int pairIndex(int firstOrdinal, int secondOrdinal) {
        if (firstOrdinal < 0 || firstOrdinal >= ordinalCount
            || secondOrdinal < 0 || secondOrdinal >= ordinalCount) {
            throw new IllegalArgumentException("fine forbidden-delta ordinal escaped its frozen authority");
        }
        return Math.addExact(Math.multiplyExact(firstOrdinal, ordinalCount), secondOrdinal);
    }

    /**
     * Stored words per X column, ceil(height/64); 0 when the rectangle is empty.
     */
    private int wordsPerX(int pair) {
        return Math.toIntExact(Math.addExact(heights[pair], 63L) >>> 6);
    }

    private static PreparedRange preparedRange(LocalPlaceEnvelope.Bounds first,
        LocalPlaceEnvelope.Bounds second, int minimumGap) {
        if (minimumGap == 0) {
            return new PreparedRange(0, 0, 0, 0, 0, 0);
        }
        // Widens the difference box by the gap on each side. A delta at or beyond these raw bounds
        // is at least the gap away along that axis alone.
        long rawMinimumX = Math.subtractExact(
            Math.subtractExact((long) first.minX(), (long) second.maxX()), minimumGap);
        long rawMaximumX = Math.addExact(
            Math.subtractExact((long) first.maxX(), (long) second.minX()), minimumGap);
        long rawMinimumZ = Math.subtractExact(
            Math.subtractExact((long) first.minZ(), (long) second.maxZ()), minimumGap);
        long rawMaximumZ = Math.addExact(
            Math.subtractExact((long) first.maxZ(), (long) second.minZ()), minimumGap);
        // Keeps lattice units strictly inside (raw minimum, raw maximum) via floorDiv(raw,16)+1
        // and floorDiv(raw−1,16). Example: boxes 0..31 at gap 8 give raw −39 and 39, so units
        // −2..2 and width 5.
        int minimumXUnits = Math.toIntExact(Math.floorDiv(rawMinimumX, LATTICE_STEP_BLOCKS) + 1L);
        int maximumXUnits = Math.toIntExact(
            Math.floorDiv(rawMaximumX - 1L, LATTICE_STEP_BLOCKS));
        int minimumZUnits = Math.toIntExact(Math.floorDiv(rawMinimumZ, LATTICE_STEP_BLOCKS) + 1L);
        int maximumZUnits = Math.toIntExact(
            Math.floorDiv(rawMaximumZ - 1L, LATTICE_STEP_BLOCKS));
        // An empty rectangle keeps its minimum units but has zero size and no words.
        if (minimumXUnits > maximumXUnits || minimumZUnits > maximumZUnits) {
            return new PreparedRange(minimumXUnits, minimumZUnits, 0, 0, 0, 0);
        }
        int width = Math.addExact(Math.subtractExact(maximumXUnits, minimumXUnits), 1);
        int height = Math.addExact(Math.subtractExact(maximumZUnits, minimumZUnits), 1);
        int wordsPerX = Math.toIntExact(Math.addExact(height, 63L) >>> 6);
        int wordCount = Math.multiplyExact(width, wordsPerX);
        // The four sums below are discarded. They make an int overflow of second's bounds shifted
        // by an extreme delta throw here, which preparePair turns into fallback.
        int firstMinimumX = Math.multiplyExact(minimumXUnits, LATTICE_STEP_BLOCKS);
        int firstMaximumX = Math.multiplyExact(maximumXUnits, LATTICE_STEP_BLOCKS);
        int firstMinimumZ = Math.multiplyExact(minimumZUnits, LATTICE_STEP_BLOCKS);
        int firstMaximumZ = Math.multiplyExact(maximumZUnits, LATTICE_STEP_BLOCKS);
        Math.addExact(second.minX(), firstMinimumX);
        Math.addExact(second.maxX(), firstMaximumX);
        Math.addExact(second.minZ(), firstMinimumZ);
        Math.addExact(second.maxZ(), firstMaximumZ);
        return new PreparedRange(minimumXUnits, minimumZUnits, width, height, wordsPerX, wordCount);
    }

    private static boolean boundsProveSeparated(
        LocalPlaceEnvelope.Bounds first, int firstOffsetX, int firstOffsetZ,
        LocalPlaceEnvelope.Bounds second, int secondOffsetX, int secondOffsetZ, int minimumGap) {
        // Gaps between the placed bounding boxes on each axis; boxes are never closer than their
        // contents, so true proves separation and false only leaves the query open.
        long xGap = intervalDistance(
            (long) first.minX() + firstOffsetX, (long) first.maxX() + firstOffsetX,
            (long) second.minX() + secondOffsetX, (long) second.maxX() + secondOffsetX);
        long zGap = intervalDistance(
            (long) first.minZ() + firstOffsetZ, (long) first.maxZ() + firstOffsetZ,
            (long) second.minZ() + secondOffsetZ, (long) second.maxZ() + secondOffsetZ);
        // Either axis alone reaching the gap suffices. Otherwise xGap² + zGap² ≥ gap² is tested,
        // e.g. xGap 3 and zGap 4 at gap 5 pass because 9 ≥ 25 − 16.
        if (xGap >= minimumGap || zGap >= minimumGap) {
            return true;
        }
        return xGap * xGap >= (long) minimumGap * minimumGap - zGap * zGap;
    }

    private static long intervalDistance(long firstMinimum, long firstMaximum,
        long secondMinimum, long secondMaximum) {
        // Distance between the closer ends, 0 when the intervals share any cell; [0,5] and [7,9]
        // give 2.
        if (firstMaximum < secondMinimum) {
            return secondMinimum - firstMaximum;
        }
        return secondMaximum < firstMinimum ? firstMinimum - secondMaximum : 0L;
    }

    private static DifferenceRange differenceRange(LocalPlaceEnvelope.Bounds first,
        LocalPlaceEnvelope.Bounds second) {
        // Covers every first-minus-second coordinate difference of the boxes, with inclusive
        // counts; two 0..31 boxes give −31..31 and width 63.
        long minimumX = Math.subtractExact((long) first.minX(), second.maxX());
        long maximumX = Math.subtractExact((long) first.maxX(), second.minX());
        long minimumZ = Math.subtractExact((long) first.minZ(), second.maxZ());
        long maximumZ = Math.subtractExact((long) first.maxZ(), second.minZ());
        int width = Math.toIntExact(Math.addExact(Math.subtractExact(maximumX, minimumX), 1L));
        int height = Math.toIntExact(Math.addExact(Math.subtractExact(maximumZ, minimumZ), 1L));
        return new DifferenceRange(minimumX, minimumZ, width, height);
    }

    private static void dilateDifferenceRun(long rowDifferenceZ, long rowMinimumX, long rowMaximumX,
        int minimumGap, long limit, PreparedRange range, long[] scratch, int wordsPerX,
        DynamicRegionalPlanner.FineCspWorkCharger charger) {
        // Marks in scratch every lattice delta whose squared distance to some point of the run (Z
        // = rowDifferenceZ, X in [rowMinimumX, rowMaximumX]) is at most limit, clipped to the
        // rectangle. Z can differ by at most gap−1, since a Z distance of gap already exceeds
        // limit.
        long reach = minimumGap - 1L;
        long lowerZDelta = Math.subtractExact(rowDifferenceZ, reach);
        long upperZDelta = Math.addExact(rowDifferenceZ, reach);
        long minimumZUnits = Math.max(
            range.minimumDeltaZUnits(), ceilDiv(lowerZDelta, LATTICE_STEP_BLOCKS));
        long maximumZUnits = Math.min(
            Math.addExact(range.minimumDeltaZUnits(), (long) range.height() - 1L),
            Math.floorDiv(upperZDelta, LATTICE_STEP_BLOCKS));
        for (long deltaZUnits = minimumZUnits; deltaZUnits <= maximumZUnits; deltaZUnits++) {
                    charger.reserve(1L, "forbidden_delta_z_cursor");
            long deltaZ = Math.multiplyExact(deltaZUnits, (long) LATTICE_STEP_BLOCKS);
            long zDistance = Math.subtractExact(deltaZ, rowDifferenceZ);
            // Squared X reach left after the Z distance; a negative value means this lattice row
            // is out of reach.
            long radiusSquared = Math.subtractExact(limit, Math.multiplyExact(zDistance, zDistance));
            if (radiusSquared < 0L) {
                continue;
            }
            // Example: gap 8, rowZ 5, run X 10..20. At deltaZUnits 0, zDistance is −5 and 63−25
            // leaves 38, so the radius is 6. X then spans 4..26, which holds only unit 1.
            long radius = floorSquareRoot(radiusSquared);
            long rawMinimumX = Math.subtractExact(rowMinimumX, radius);
            long rawMaximumX = Math.addExact(rowMaximumX, radius);
            long minimumXUnits = Math.max(
                range.minimumDeltaXUnits(), ceilDiv(rawMinimumX, LATTICE_STEP_BLOCKS));
            long maximumXUnits = Math.min(
                Math.addExact(range.minimumDeltaXUnits(), (long) range.width() - 1L),
                Math.floorDiv(rawMaximumX, LATTICE_STEP_BLOCKS));
            if (minimumXUnits > maximumXUnits) {
                continue;
            }
            // Bits are X offsets inside scratch row deltaZUnits − minimumDeltaZUnits.
            charger.reserve(1L, "forbidden_delta_range");
            setWordRange(scratch, wordsPerX,
                Math.toIntExact(Math.subtractExact(deltaZUnits, range.minimumDeltaZUnits())),
                Math.toIntExact(Math.subtractExact(minimumXUnits, range.minimumDeltaXUnits())),
                Math.toIntExact(Math.subtractExact(maximumXUnits, range.minimumDeltaXUnits())),
                charger,
                "forbidden_delta_range_word");
        }
    }

    private static void setWordRange(long[] words, int wordsPerRow, int row, int startBit, int endBit,
        DynamicRegionalPlanner.FineCspWorkCharger charger,
        String phase) {
        // Sets bits startBit..endBit inclusive within a single row; a range reaching past the
        // row's last word throws instead of spilling into the next row.
        if (row < 0 || startBit < 0 || endBit < startBit) {
            throw new IllegalArgumentException("invalid fine forbidden-delta scratch range");
        }
        int firstWord = startBit >>> 6;
        int lastWord = endBit >>> 6;
        if (lastWord >= wordsPerRow) {
            throw new IllegalArgumentException("fine forbidden-delta scratch range escaped its row");
        }
        int rowOffset = Math.multiplyExact(row, wordsPerRow);
        for (int word = firstWord; word <= lastWord; word++) {
            charger.reserve(1L, phase);
            long start = word == firstWord ? startBit & 63 : 0;
            long end = word == lastWord ? endBit & 63 : 63;
            // The mask keeps bits start through end of this word; start 3 and end 5 give 0b111000.
            long mask = (-1L << start) & (-1L >>> (63 - end));
            int index = Math.addExact(rowOffset, word);
            long existing = words[index];
            long updated = existing | mask;
            // The store is skipped when the word already holds every bit of the mask.
            if (updated != existing) {
                words[index] = updated;
            }
        }
    }

    private static long ceilDiv(long value, int divisor) {
        long floor = Math.floorDiv(value, divisor);
        // Rounds toward positive infinity for any sign: ceilDiv(−2,16) is 0, ceilDiv(4,16) is 1,
        // ceilDiv(16,16) is 1.
        return Math.floorMod(value, divisor) == 0L ? floor : Math.addExact(floor, 1L);
    }

    private static long floorSquareRoot(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("negative fine forbidden-delta squared radius");
        }
        if (value == 0L) {
            return 0L;
        }
        // Largest r with r² ≤ value. The double estimate is corrected both ways, and comparing
        // against value/root avoids overflowing r²; 38 gives 6.
        long root = (long) Math.sqrt(value);
        while (root > value / root) {
            root--;
        }
        while (root < Integer.MAX_VALUE && root + 1L <= value / (root + 1L)) {
            root++;
        }
        return root;
    }

    private static void validatePlacedBounds(LocalPlaceEnvelope.Bounds bounds, int offsetX, int offsetZ) {
        // The results are discarded; the calls only throw ArithmeticException on int overflow.
        Math.addExact(bounds.minX(), offsetX);
        Math.addExact(bounds.maxX(), offsetX);
        Math.addExact(bounds.minZ(), offsetZ);
        Math.addExact(bounds.maxZ(), offsetZ);
    }

    private static void requireMinimumGap(int minimumGap) {
        if (minimumGap < 0) {
            throw new IllegalArgumentException("fine forbidden-delta minimum gap is negative");
        }
    }

    private static void requireWorkPhase(String phase) {
        // The phase is passed on to hasMinimumGapAt, so it must be non-blank even when only the
        // table is read.
        if (phase == null || phase.isBlank()) {
            throw new IllegalArgumentException("fine forbidden-delta exact work phase is blank");
        }
    }

    /**
     * Models the constructor's arrays: the envelope copy at 8 bytes a slot, the per-pair word
     * references, five per-pair int arrays and the state bytes. Fifteen ordinals give
     * 2048+136+1816+4600+248 = 8848.
     */
    static long modeledMetadataBytes(int modeledOrdinals) {
        if (modeledOrdinals < 1 || modeledOrdinals > 15) {
            throw new IllegalArgumentException("invalid fine forbidden-delta ordinal count");
        }
        int pairs = Math.multiplyExact(modeledOrdinals, modeledOrdinals);
        long metadata = Math.addExact(MODELED_BASE_BYTES,
            primitiveArrayBytes(modeledOrdinals, Long.BYTES));
        metadata = Math.addExact(metadata, primitiveArrayBytes(pairs, Long.BYTES));
        metadata = Math.addExact(metadata,
            Math.multiplyExact(5L, primitiveArrayBytes(pairs, Integer.BYTES)));
        return Math.addExact(metadata, primitiveArrayBytes(pairs, Byte.BYTES));
    }

    static long primitiveArrayBytes(int length, int elementBytes) {
        if (length < 0 || elementBytes < 1) {
            throw new IllegalArgumentException("invalid fine forbidden-delta primitive array");
        }
        // A 16-byte header plus the payload, rounded up to a multiple of 8: 5 longs give 56, 225
        // ints give 920.
        long payload = Math.addExact(
            PRIMITIVE_ARRAY_HEADER_BYTES, Math.multiplyExact((long) length, elementBytes));
        return Math.addExact(payload, 7L) & ~7L;
    }

    /**
     * Receives each forbidden delta in lattice units.
     */
    @FunctionalInterface
    interface ForbiddenDeltaConsumer {

        void accept(int deltaXUnits, int deltaZUnits);
    }

    /**
     * Lattice rectangle of candidate deltas for one pair and the word layout of its stored bits.
     */
    private record PreparedRange(
        int minimumDeltaXUnits,
        int minimumDeltaZUnits,
        int width,
        int height,
        int wordsPerX,
        int wordCount) {

        private PreparedRange(
            int minimumDeltaXUnits,
            int minimumDeltaZUnits,
            int width,
            int height,
            int wordsPerX,
            int wordCount) {
            // wordCount must equal width*wordsPerX, so a zero-width rectangle carries no words.
            if (width < 0 || height < 0 || wordsPerX < 0 || wordCount < 0
                || wordCount != Math.multiplyExact(width, wordsPerX)) {
                throw new IllegalArgumentException("invalid fine forbidden-delta prepared range");
            }
            this.minimumDeltaXUnits = minimumDeltaXUnits;
            this.minimumDeltaZUnits = minimumDeltaZUnits;
            this.width = width;
            this.height = height;
            this.wordsPerX = wordsPerX;
            this.wordCount = wordCount;
        }
    }

    /**
     * Box of first-minus-second coordinate differences in blocks; width and height are inclusive
     * counts of at least 1.
     */
    private record DifferenceRange(long minimumX, long minimumZ, int width, int height) {

        private DifferenceRange(long minimumX, long minimumZ, int width, int height) {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("invalid fine forbidden-delta difference range");
            }
            this.minimumX = minimumX;
            this.minimumZ = minimumZ;
            this.width = width;
            this.height = height;
        }
    }
}
