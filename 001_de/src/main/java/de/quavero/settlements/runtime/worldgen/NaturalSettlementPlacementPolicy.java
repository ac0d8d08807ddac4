/*
 * Decides, from the world seed alone, whether a chunk hosts a natural settlement and which size it
 * gets. The world is tiled into placement cells made of whole 16-chunk base cells. Each placement
 * cell yields one candidate chunk: DeterministicRandom picks one of its base cells, an LCG jitters
 * the chunk inside that base cell, and a fallback pick replaces it when it lands too far into the
 * cell. evaluate maps a chunk to its owning cell and recomputes that cell's candidate, accepting
 * only an exact match. It then settles the size by a weighted draw and a city-priority scan of
 * neighbouring cells, keeping no state between calls.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.DeterministicRandom;

import java.util.Objects;
import java.util.Optional;

/**
 * Stateless policy that combines a spaced candidate chunk per configured
 * placement cell with deterministic weighted rarity. Candidates are separated
 * along both axes by at least the configured separation distance.
 */
public final class NaturalSettlementPlacementPolicy {
    /**
     * Width in chunks of one base cell; chunk-to-base-cell mapping and every effective spacing are
     * multiples of it.
     */
    public static final int STRUCTURE_SET_SPACING_CHUNKS = 16;
    /**
     * Used only to derive the jitter bound, so candidates fall within the first 16 - 6 = 10 chunks
     * of a base cell on each axis.
     */
    public static final int STRUCTURE_SET_SEPARATION_CHUNKS = 6;
    /**
     * Salt of the structure-set candidate grid.
     */
    public static final long STRUCTURE_SET_SALT = 10387313L;
    /**
     * Exclusive per-axis jitter bound of 10, so a base-cell candidate lies 0 to 9 chunks past that
     * base cell's first chunk.
     */
    private static final int STRUCTURE_SET_JITTER_BOUND = STRUCTURE_SET_SPACING_CHUNKS
            - STRUCTURE_SET_SEPARATION_CHUNKS;
    /**
     * Separate salts give the X pick, the Z pick, the two fallback picks and the city-priority
     * hash independent streams, although they share the same seed inputs.
     */
    private static final long X_SELECTION_SALT = 2611923443488327891L;
    private static final long Z_SELECTION_SALT = 1376283091369227076L;
    private static final long X_FALLBACK_SALT = 589684135938649225L;
    private static final long Z_FALLBACK_SALT = 4983270260364809079L;
    private static final long CITY_PRIORITY_SALT = -6626703657320631856L;

    /**
     * Returns the placement whose candidate chunk is the given chunk. A city
     * candidate that loses priority to a nearby city candidate becomes a town.
     */
    public Optional<Placement> evaluate(
            long worldSeed,
            int chunkX,
            int chunkZ,
            RuntimeWorldgenConfiguration.FrequencyRule frequency) {
        Objects.requireNonNull(frequency, "frequency");
        Geometry geometry = geometry(frequency);
        // floorDiv keeps negative coordinates in the right cell: chunk -1 falls in base cell -1,
        // not 0, and with two base cells per placement cell base cell -1 falls in placement cell
        // -1.
        int chunkRegionX = Math.floorDiv(chunkX, STRUCTURE_SET_SPACING_CHUNKS);
        int chunkRegionZ = Math.floorDiv(chunkZ, STRUCTURE_SET_SPACING_CHUNKS);
        int ownerCellX = Math.floorDiv(chunkRegionX, geometry.baseCellsPerPlacementCell());
        int ownerCellZ = Math.floorDiv(chunkRegionZ, geometry.baseCellsPerPlacementCell());
        // Only the owning cell needs recomputing because a cell's candidate always lies inside
        // that cell's own chunk range: at most (baseCells - 1) * 16 + 9 chunks past its first
        // chunk.
        PotentialCandidate ownerCandidate = candidateForCell(
                worldSeed,
                ownerCellX,
                ownerCellZ,
                frequency,
                geometry);
        // Every chunk other than the chosen candidate yields no settlement, so a placement cell
        // produces at most one placement however many of its chunks are evaluated.
        if (ownerCandidate.chunkX() != chunkX || ownerCandidate.chunkZ() != chunkZ) {
            return Optional.empty();
        }

        SettlementSize effectiveSize = ownerCandidate.requestedSize();
        // Priority is only checked for requested cities. A losing city becomes a TOWN, which is
        // exactly the case in which Placement's downgrade flag is true.
        if (effectiveSize == SettlementSize.CITY
                && !winsCityPriority(worldSeed, ownerCandidate, frequency, geometry)) {
            effectiveSize = SettlementSize.TOWN;
        }
        return Optional.of(new Placement(
                ownerCandidate.generationSeed(),
                ownerCandidate.requestedSize(),
                effectiveSize,
                effectiveSize != ownerCandidate.requestedSize()));
    }

    /**
     * Builds the geometry afresh on every call and delegates; winsCityPriority instead reuses one
     * geometry for all its neighbour lookups through the private overload.
     */
    public PotentialCandidate candidateForCell(
            long worldSeed,
            int placementCellX,
            int placementCellZ,
            RuntimeWorldgenConfiguration.FrequencyRule frequency) {
        Objects.requireNonNull(frequency, "frequency");
        return candidateForCell(worldSeed, placementCellX, placementCellZ, frequency, geometry(frequency));
    }

    /**
     * Required spacing is the larger of the configured spacing and separation plus the 10-chunk
     * jitter span, rounded up to whole base cells. Example: spacing 32 and separation 8 give
     * required 32, 2 base cells, effective 32, fallback cells (32 - 8 - 10) / 16 + 1 = 1, maximum
     * offset 32 - 8 - 1 = 23 and guaranteed separation 32 - 23 = 9, which always equals separation
     * + 1.
     */
    public Geometry geometry(RuntimeWorldgenConfiguration.FrequencyRule frequency) {
        Objects.requireNonNull(frequency, "frequency");
        long requiredSpacing = Math.max(
                frequency.spacingChunks(),
                frequency.separationChunks() + (long) STRUCTURE_SET_JITTER_BOUND);
        long baseCells = ceilDiv(requiredSpacing, STRUCTURE_SET_SPACING_CHUNKS);
        long effectiveSpacing = baseCells * STRUCTURE_SET_SPACING_CHUNKS;
        // Checked in long before narrowing, so an oversized configured spacing fails with this
        // message instead of overflowing.
        if (baseCells > Integer.MAX_VALUE || effectiveSpacing > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("frequency spacing is outside the supported chunk range");
        }
        // Largest count n of leading base cells for which every jitter stays within the maximum
        // offset, since (n - 1) * 16 + 9 <= effective - separation - 1 holds exactly up to this n.
        // A fallback pick therefore never exceeds the limit.
        int fallbackBaseCells = Math.toIntExact(
                (effectiveSpacing - frequency.separationChunks() - STRUCTURE_SET_JITTER_BOUND)
                        / STRUCTURE_SET_SPACING_CHUNKS + 1L);
        // Furthest a candidate may lie past its cell's first chunk on each axis. The next cell
        // starts effectiveSpacing further on, which leaves at least separation + 1 chunks between
        // candidates of cells adjacent on that axis.
        int maximumOffset = Math.toIntExact(
                effectiveSpacing - frequency.separationChunks() - 1L);
        int guaranteedAxisSeparation = Math.toIntExact(effectiveSpacing) - maximumOffset;
        // The record constructor rejects, among other cases, a configured spacing below 2 or a
        // separation below 1 with IllegalArgumentException.
        return new Geometry(
                frequency.spacingChunks(),
                frequency.separationChunks(),
                Math.toIntExact(effectiveSpacing),
                Math.toIntExact(baseCells),
                fallbackBaseCells,
                maximumOffset,
                guaranteedAxisSeparation);
    }

    /**
     * Linear random-spread candidate chunk of one structure-set base cell, in
     * the manner of Minecraft's {@code RandomSpreadPlacement} with
     * {@code RandomSpreadType.LINEAR}.
     */
    static CandidateChunk structureSetCandidate(long worldSeed, int baseCellX, int baseCellZ) {
        // The seed mixes the base-cell coordinates with fixed multipliers, the world seed and the
        // grid salt. The same base cell therefore gets the same jitter whatever the frequency rule
        // or settlement salt.
        LegacyLcg random = new LegacyLcg(
                (long) baseCellX * 341873128712L
                        + (long) baseCellZ * 132897987541L
                        + worldSeed
                        + STRUCTURE_SET_SALT);
        // X is drawn before Z from one generator; swapping the two calls would move every
        // candidate.
        int jitterX = random.nextInt(STRUCTURE_SET_JITTER_BOUND);
        int jitterZ = random.nextInt(STRUCTURE_SET_JITTER_BOUND);
        // Computed in long, so only a final chunk coordinate outside int range fails, with
        // ArithmeticException.
        return new CandidateChunk(
                Math.toIntExact(baseCellX * (long) STRUCTURE_SET_SPACING_CHUNKS + jitterX),
                Math.toIntExact(baseCellZ * (long) STRUCTURE_SET_SPACING_CHUNKS + jitterZ));
    }

    /**
     * Euclidean distance test in chunks, which a non-positive minimum disables. The per-axis check
     * rejects far pairs early, and squaring in long cannot overflow. Example: deltas 3 and 4 give
     * 25, closer than a minimum of 6 (36) but not of 5, since 25 is not below 25.
     */
    static boolean isCloserThanMinimum(
            CandidateChunk candidate,
            CandidateChunk other,
            int minimumDistanceChunks) {
        if (minimumDistanceChunks <= 0) {
            return false;
        }
        long deltaX = Math.abs((long) candidate.x() - other.x());
        long deltaZ = Math.abs((long) candidate.z() - other.z());
        if (deltaX >= minimumDistanceChunks || deltaZ >= minimumDistanceChunks) {
            return false;
        }
        return deltaX * deltaX + deltaZ * deltaZ
                < (long) minimumDistanceChunks * minimumDistanceChunks;
    }

    /**
     * Picks a base cell per axis and takes that base cell's jittered chunk. If the chunk lies
     * beyond the maximum offset on either axis, both axes are redrawn with the fallback salts
     * among the safe leading base cells. Example: with 2 base cells, maximum offset 23 and the
     * second base cell picked, a jitter of 8 or 9 gives offset 24 or 25 and falls back to base
     * cell 0.
     */
    private PotentialCandidate candidateForCell(
            long worldSeed,
            int placementCellX,
            int placementCellZ,
            RuntimeWorldgenConfiguration.FrequencyRule frequency,
            Geometry geometry) {
        int primaryOffsetX = selectedBaseCellOffset(
                worldSeed,
                placementCellX,
                placementCellZ,
                frequency.settlementSalt(),
                X_SELECTION_SALT,
                geometry.baseCellsPerPlacementCell());
        int primaryOffsetZ = selectedBaseCellOffset(
                worldSeed,
                placementCellX,
                placementCellZ,
                frequency.settlementSalt(),
                Z_SELECTION_SALT,
                geometry.baseCellsPerPlacementCell());
        CandidateChunk candidateChunk = candidateAtBaseOffset(
                worldSeed,
                placementCellX,
                placementCellZ,
                primaryOffsetX,
                primaryOffsetZ,
                geometry);

        // The cell's first chunk is computed in long so the offset subtraction cannot overflow
        // near the int limits.
        long minimumChunkX = (long) placementCellX * geometry.effectiveSpacingChunks();
        long minimumChunkZ = (long) placementCellZ * geometry.effectiveSpacingChunks();
        if (candidateChunk.x() - minimumChunkX > geometry.maximumCandidateOffsetChunks()
                || candidateChunk.z() - minimumChunkZ > geometry.maximumCandidateOffsetChunks()) {
            int fallbackOffsetX = selectedBaseCellOffset(
                    worldSeed,
                    placementCellX,
                    placementCellZ,
                    frequency.settlementSalt(),
                    X_FALLBACK_SALT,
                    geometry.safeFallbackBaseCellsPerAxis());
            int fallbackOffsetZ = selectedBaseCellOffset(
                    worldSeed,
                    placementCellX,
                    placementCellZ,
                    frequency.settlementSalt(),
                    Z_FALLBACK_SALT,
                    geometry.safeFallbackBaseCellsPerAxis());
            candidateChunk = candidateAtBaseOffset(
                    worldSeed,
                    placementCellX,
                    placementCellZ,
                    fallbackOffsetX,
                    fallbackOffsetZ,
                    geometry);
        }

        // The seed depends only on the final chunk and the settlement salt, so the size draw is
        // the same whichever pick produced the chunk.
        long candidateSeed = generationSeed(
                worldSeed,
                candidateChunk.x(),
                candidateChunk.z(),
                frequency.settlementSalt());
        return new PotentialCandidate(
                placementCellX,
                placementCellZ,
                candidateChunk.x(),
                candidateChunk.z(),
                candidateSeed,
                selectSize(candidateSeed, frequency));
    }

    /**
     * Converts a placement cell plus an offset inside it to absolute base-cell indices. toIntExact
     * throws ArithmeticException at the edge of the int range, which winsCityPriority catches.
     */
    private static CandidateChunk candidateAtBaseOffset(
            long worldSeed,
            int placementCellX,
            int placementCellZ,
            int offsetX,
            int offsetZ,
            Geometry geometry) {
        int baseCellX = Math.toIntExact(
                (long) placementCellX * geometry.baseCellsPerPlacementCell() + offsetX);
        int baseCellZ = Math.toIntExact(
                (long) placementCellZ * geometry.baseCellsPerPlacementCell() + offsetZ);
        return structureSetCandidate(worldSeed, baseCellX, baseCellZ);
    }

    /**
     * Scans a square of placement cells wide enough to hold any candidate within the city
     * separation. Example: separation 40, maximum offset 23 and spacing 32 give radius ceil(63 /
     * 32) + 1 = 3, so 48 neighbours are checked. Neighbours are matched by requested size, so a
     * neighbour that is itself downgraded still counts.
     */
    private boolean winsCityPriority(
            long worldSeed,
            PotentialCandidate candidate,
            RuntimeWorldgenConfiguration.FrequencyRule frequency,
            Geometry geometry) {
        int separation = frequency.minimumDistanceBetweenCities();
        if (separation <= 0) {
            return true;
        }
        long cellRadius = ceilDiv(
                (long) separation + geometry.maximumCandidateOffsetChunks(),
                geometry.effectiveSpacingChunks()) + 1;
        CandidateChunk candidateChunk = candidate.chunk();
        for (long cellX = candidate.placementCellX() - cellRadius;
                cellX <= candidate.placementCellX() + cellRadius;
                cellX++) {
            // Cells outside int range are skipped rather than cast, so coordinates near the limit
            // never wrap onto distant cells.
            if (cellX < Integer.MIN_VALUE || cellX > Integer.MAX_VALUE) {
                continue;
            }
            for (long cellZ = candidate.placementCellZ() - cellRadius;
                    cellZ <= candidate.placementCellZ() + cellRadius;
                    cellZ++) {
                // The candidate's own cell is skipped so it is never compared with itself.
                if (cellZ < Integer.MIN_VALUE || cellZ > Integer.MAX_VALUE
                        || cellX == candidate.placementCellX()
                        && cellZ == candidate.placementCellZ()) {
                    continue;
                }
                PotentialCandidate neighbor;
                // Neighbours whose base cells leave int range throw ArithmeticException and are
                // treated as absent.
                try {
                    neighbor = candidateForCell(
                            worldSeed,
                            (int) cellX,
                            (int) cellZ,
                            frequency,
                            geometry);
                } catch (ArithmeticException exception) {
                    continue;
                }
                if (neighbor.requestedSize() == SettlementSize.CITY
                        && isCloserThanMinimum(candidateChunk, neighbor.chunk(), separation)
                        && precedes(neighbor, candidate)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Strict order: first the unsigned value of a salted hash of each generation seed, then chunk
     * X, then chunk Z. Position decides only when the hashes are equal, and two candidates at
     * different chunks can never both precede each other.
     */
    private static boolean precedes(PotentialCandidate left, PotentialCandidate right) {
        int seedOrder = Long.compareUnsigned(
                DeterministicRandom.derive(left.generationSeed(), CITY_PRIORITY_SALT),
                DeterministicRandom.derive(right.generationSeed(), CITY_PRIORITY_SALT));
        if (seedOrder != 0) {
            return seedOrder < 0;
        }
        int xOrder = Integer.compare(left.chunkX(), right.chunkX());
        return xOrder < 0 || xOrder == 0 && left.chunkZ() < right.chunkZ();
    }

    /**
     * Returns an index in [0, count) from a stream keyed by world seed, settlement salt, packed
     * cell and axis salt. Packing puts X in the low 32 bits and Z in the high 32 bits, so every
     * int pair gets a distinct key.
     */
    private static int selectedBaseCellOffset(
            long worldSeed,
            int placementCellX,
            int placementCellZ,
            long settlementSalt,
            long axisSalt,
            int count) {
        long packedCell = (Integer.toUnsignedLong(placementCellX) & 0xFFFF_FFFFL)
                | (Integer.toUnsignedLong(placementCellZ) << 32);
        long domainSeed = DeterministicRandom.derive(worldSeed ^ settlementSalt, packedCell ^ axisSalt);
        return new DeterministicRandom(domainSeed).nextInt(count);
    }

    /**
     * Packs the chunk coordinates as in selectedBaseCellOffset, but folds the settlement salt into
     * the key instead of the seed.
     */
    private static long generationSeed(
            long worldSeed,
            int chunkX,
            int chunkZ,
            long settlementSalt) {
        long chunkKey = (Integer.toUnsignedLong(chunkX) & 0xFFFF_FFFFL)
                | (Integer.toUnsignedLong(chunkZ) << 32);
        return DeterministicRandom.derive(worldSeed, chunkKey ^ settlementSalt);
    }

    /**
     * Weighted draw that subtracts the weights in order. Example: weights 5, 3 and 2 give a draw
     * from 0 to 9, where 0 to 4 is OUTPOST, 5 to 7 TOWN and 8 to 9 CITY.
     */
    private static SettlementSize selectSize(
            long generationSeed,
            RuntimeWorldgenConfiguration.FrequencyRule frequency) {
        int totalWeight = frequency.outpostWeight() + frequency.townWeight() + frequency.cityWeight();
        int selectedWeight = new DeterministicRandom(generationSeed).nextInt(totalWeight);
        selectedWeight -= frequency.outpostWeight();
        if (selectedWeight < 0) {
            return SettlementSize.OUTPOST;
        }
        selectedWeight -= frequency.townWeight();
        if (selectedWeight < 0) {
            return SettlementSize.TOWN;
        }
        return SettlementSize.CITY;
    }

    /**
     * Ceiling division for a positive divisor via floorDiv: 33 and 16 give floorDiv(32, 16) + 1 =
     * 3, 32 gives 2 and 0 gives 0.
     */
    private static long ceilDiv(long value, long divisor) {
        return Math.floorDiv(value - 1, divisor) + 1;
    }

    /**
     * Result of evaluate; the constructor requires cityDowngraded to be true exactly when a
     * requested CITY became a TOWN.
     */
    public record Placement(
            long generationSeed,
            SettlementSize requestedSize,
            SettlementSize effectiveSize,
            boolean cityDowngraded) {
        public Placement {
            Objects.requireNonNull(requestedSize, "requestedSize");
            Objects.requireNonNull(effectiveSize, "effectiveSize");
            if (cityDowngraded != (requestedSize == SettlementSize.CITY
                    && effectiveSize == SettlementSize.TOWN)) {
                throw new IllegalArgumentException(
                        "cityDowngraded must describe a CITY to TOWN transition");
            }
        }
    }

    /**
     * View of the unique candidate selected for one placement-geometry cell
     * before city-priority filtering.
     */
    public record PotentialCandidate(
            int placementCellX,
            int placementCellZ,
            int chunkX,
            int chunkZ,
            long generationSeed,
            SettlementSize requestedSize) {
        public PotentialCandidate {
            Objects.requireNonNull(requestedSize, "requestedSize");
        }

        /**
         * Builds a new CandidateChunk on each call, for the distance test in isCloserThanMinimum.
         */
        CandidateChunk chunk() {
            return new CandidateChunk(chunkX, chunkZ);
        }
    }

    /**
     * Effective placement geometry derived from the configured independent
     * spacing and separation distances.
     */
    public record Geometry(
            int configuredSpacingChunks,
            int configuredSeparationChunks,
            int effectiveSpacingChunks,
            int baseCellsPerPlacementCell,
            int safeFallbackBaseCellsPerAxis,
            int maximumCandidateOffsetChunks,
            int guaranteedAxisSeparationChunks) {
        /**
         * These checks hold for any geometry() result built from valid values: the fallback range
         * is non-empty and within the placement cell, and axis-adjacent candidates lie more than
         * the separation apart.
         */
        public Geometry {
            if (configuredSpacingChunks < 2
                    || configuredSeparationChunks < 1
                    || effectiveSpacingChunks < configuredSpacingChunks
                    || baseCellsPerPlacementCell < 1
                    || safeFallbackBaseCellsPerAxis < 1
                    || safeFallbackBaseCellsPerAxis > baseCellsPerPlacementCell
                    || guaranteedAxisSeparationChunks <= configuredSeparationChunks) {
                throw new IllegalArgumentException("invalid placement geometry");
            }
        }
    }

    record CandidateChunk(int x, int z) {}

    /**
     * Local copy of the {@code java.util.Random} linear congruential generator
     * used to pick structure-set candidate chunks.
     */
    private static final class LegacyLcg {
        private static final long MULTIPLIER = 0x5DEECE66DL;
        private static final long INCREMENT = 11L;
        private static final long MASK = (1L << 48) - 1L;

        private long seed;

        private LegacyLcg(long seed) {
            // Seeding XORs with the multiplier and keeps the low 48 bits, as java.util.Random
            // does.
            this.seed = (seed ^ MULTIPLIER) & MASK;
        }

        private int next(int bits) {
            // Advances the 48-bit state and returns its highest bits; the low bits of such a
            // generator have short periods.
            seed = (seed * MULTIPLIER + INCREMENT) & MASK;
            return (int) (seed >>> (48 - bits));
        }

        private int nextInt(int bound) {
            if (bound <= 0) {
                throw new IllegalArgumentException("bound must be positive");
            }
            // Power-of-two bounds scale the top bits instead of taking a modulo, which would
            // expose the weak low bits.
            if ((bound & -bound) == bound) {
                return (int) ((long) bound * next(31) >> 31);
            }
            int bits;
            int value;
            // Redraws when the value falls in the final incomplete block of size bound, so every
            // result is equally likely. The loop detects that block by int overflow of bits -
            // value + bound - 1.
            do {
                bits = next(31);
                value = bits % bound;
            } while (bits - value + bound - 1 < 0);
            return value;
        }
    }
}
