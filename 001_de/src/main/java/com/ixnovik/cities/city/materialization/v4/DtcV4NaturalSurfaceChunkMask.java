/*
 * Packs the natural-surface columns of one 16×16 chunk at a single Y into 256 bits held in four
 * longs, one bit per column. Cells are numbered row by row as (localZ << 4) | localX, so bits 0–63
 * live in word0, 64–127 in word1, and so on. Masks are built from packed positions, are immutable,
 * and can be merged, tested for containment or membership, and walked back into packed positions.
 * Union and containment only compare masks whose chunk origin and Y plane match.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.Objects;
import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;

/**
 * Bounded 16×16 cell mask for natural-surface positions in one chunk and one Y plane.
 */
final class DtcV4NaturalSurfaceChunkMask {

  /**
   * Side length of the chunk grid; it also sets the 0..15 local range checked by containsColumn.
   */
  private static final int CHUNK_WIDTH = 16;

  /**
   * Chunk origin in block coordinates; local cell offsets are measured from this corner.
   */
  private final int minX;
  private final int minZ;
  private final int y;
  /**
   * Rows of local Z 0–3; bit index within the word is (localZ << 4 | localX) & 63.
   */
  private final long word0;
  private final long word1;
  private final long word2;
  private final long word3;

  private DtcV4NaturalSurfaceChunkMask(
      int minX,
      int minZ,
      int y,
      long word0,
      long word1,
      long word2,
      long word3) {
    this.minX = minX;
    this.minZ = minZ;
    this.y = y;
    this.word0 = word0;
    this.word1 = word1;
    this.word2 = word2;
    this.word3 = word3;
  }

  /**
   * Derives the chunk and Y plane from whichever position iteration yields first; the overload
   * below then rejects any other position outside that chunk or plane, so the choice of element
   * does not change the result. The chunk index uses floorDiv, so block X −1 maps to chunk −1, not
   * 0.
   */
  static DtcV4NaturalSurfaceChunkMask from(Set<Long> naturalSurfacePositions) {
    Set<Long> positions = Objects.requireNonNull(naturalSurfacePositions, "natural-surface positions");
    if (positions.isEmpty()) {
      throw new IllegalArgumentException("Natural-surface chunk mask is empty");
    }
    BlockPos first = BlockPos.m_122022_(Objects.requireNonNull(
        positions.iterator().next(),
        "packed natural-surface position"));
    return from(
        new DtcV4CatalogTemplatePlan.ChunkKey(
            Math.floorDiv(first.m_123341_(), CHUNK_WIDTH),
            Math.floorDiv(first.m_123343_(), CHUNK_WIDTH)),
        first.m_123342_(),
        positions);
  }

  static DtcV4NaturalSurfaceChunkMask from(
      DtcV4CatalogTemplatePlan.ChunkKey chunk,
      int y,
      Set<Long> naturalSurfacePositions) {
    DtcV4CatalogTemplatePlan.ChunkKey destination = Objects.requireNonNull(
        chunk,
        "natural-surface chunk");
    Set<Long> positions = Objects.requireNonNull(
        naturalSurfacePositions,
        "natural-surface positions");
    if (positions.isEmpty()) {
      throw new IllegalArgumentException("Natural-surface chunk mask is empty");
    }

    int minX = destination.minBlockX();
    int minZ = destination.minBlockZ();
    int maxX = destination.maxBlockX();
    int maxZ = destination.maxBlockZ();
    long word0 = 0L;
    long word1 = 0L;
    long word2 = 0L;
    long word3 = 0L;
    for (Long encoded : positions) {
      BlockPos position = BlockPos.m_122022_(Objects.requireNonNull(
          encoded,
          "packed natural-surface position"));
      int x = position.m_123341_();
      int z = position.m_123343_();
      // Every position must lie on the declared Y and within the chunk key's inclusive block
      // bounds, which keeps the local offsets non-negative.
      if (position.m_123342_() != y || x < minX || x > maxX || z < minZ || z > maxZ) {
        throw new IllegalArgumentException(
            "Natural-surface positions must share the declared chunk and Y plane");
      }
      // Example: a column 3 blocks east and 5 blocks south of the origin gives bit 5*16+3 = 83,
      // which is word 1 (83 >>> 6), bit 19 (83 & 63).
      int bit = ((z - minZ) << 4) | (x - minX);
      long mask = 1L << (bit & 63);
      switch (bit >>> 6) {
        case 0 -> word0 |= mask;
        case 1 -> word1 |= mask;
        case 2 -> word2 |= mask;
        case 3 -> word3 |= mask;
        // Unreachable when the chunk bounds span 16 columns, because the largest local bit is then
        // 255.
        default -> throw new AssertionError("Validated chunk-local bit is out of range");
      }
    }
    return new DtcV4NaturalSurfaceChunkMask(minX, minZ, y, word0, word1, word2, word3);
  }

  /**
   * Merges two disjoint masks of the same plane; overlapping cells throw instead of being silently
   * combined.
   */
  DtcV4NaturalSurfaceChunkMask union(DtcV4NaturalSurfaceChunkMask other) {
    DtcV4NaturalSurfaceChunkMask right = Objects.requireNonNull(other, "natural-surface union mask");
    requireSamePlane(right, "Natural-surface mask union spans chunks or Y planes");
    if (((word0 & right.word0)
        | (word1 & right.word1)
        | (word2 & right.word2)
        | (word3 & right.word3)) != 0L) {
      throw new IllegalArgumentException("Natural-surface mask union contains multiply owned cells");
    }
    DtcV4NaturalSurfaceChunkMask merged = new DtcV4NaturalSurfaceChunkMask(
        minX,
        minZ,
        y,
        word0 | right.word0,
        word1 | right.word1,
        word2 | right.word2,
        word3 | right.word3);
    // With the overlap check above, the merged bit count must equal the sum of both counts;
    // addExact throws instead of wrapping.
    if (merged.count() != Math.addExact(count(), right.count())) {
      throw new IllegalArgumentException("Natural-surface mask union lost coverage");
    }
    return merged;
  }

  int count() {
    return Long.bitCount(word0) + Long.bitCount(word1)
        + Long.bitCount(word2) + Long.bitCount(word3);
  }

  /**
   * Returns false rather than throwing when the planes differ, unlike union.
   */
  boolean containsAll(DtcV4NaturalSurfaceChunkMask required) {
    DtcV4NaturalSurfaceChunkMask mask = Objects.requireNonNull(
        required,
        "required natural-surface mask");
    if (!samePlane(mask)) {
      return false;
    }
    return (word0 & mask.word0) == mask.word0
        && (word1 & mask.word1) == mask.word1
        && (word2 & mask.word2) == mask.word2
        && (word3 & mask.word3) == mask.word3;
  }

  /**
   * Emits positions in ascending bit order, meaning local Z row by row and ascending X within a
   * row. The final count check throws if the number of emitted positions differs from the set
   * bits.
   */
  void forEachPacked(LongConsumer consumer) {
    LongConsumer target = Objects.requireNonNull(consumer, "packed-position consumer");
    int visited = 0;
    visited = Math.addExact(visited, emitWord(word0, 0, target));
    visited = Math.addExact(visited, emitWord(word1, 64, target));
    visited = Math.addExact(visited, emitWord(word2, 128, target));
    visited = Math.addExact(visited, emitWord(word3, 192, target));
    if (visited != count()) {
      throw new IllegalStateException("Natural-surface mask iteration lost coverage");
    }
  }

  boolean contains(BlockPos position) {
    Objects.requireNonNull(position, "natural-surface lookup position");
    return position.m_123342_() == y
        && containsColumn(position.m_123341_(), position.m_123343_());
  }

  /**
   * Only X and Z are checked; the Y plane is ignored here, and contains adds the Y test.
   */
  boolean containsColumn(int x, int z) {
    int localX = x - minX;
    int localZ = z - minZ;
    if (localX < 0 || localX >= CHUNK_WIDTH || localZ < 0 || localZ >= CHUNK_WIDTH) {
      return false;
    }
    int bit = (localZ << 4) | localX;
    long word = switch (bit >>> 6) {
      case 0 -> word0;
      case 1 -> word1;
      case 2 -> word2;
      case 3 -> word3;
      default -> throw new AssertionError("Chunk-local bit is out of range");
    };
    return (word & (1L << (bit & 63))) != 0L;
  }

  /**
   * Visits set bits from lowest to highest, and remaining & (remaining − 1) clears the lowest one
   * each pass. For example, word 0b1010 emits bit 1 and then bit 3. Base offsets the bit into the
   * 0..255 cell range before it is split back into X (low four bits) and Z (high bits).
   */
  private int emitWord(long word, int base, LongConsumer consumer) {
    int emitted = 0;
    long remaining = word;
    while (remaining != 0L) {
      int bit = base + Long.numberOfTrailingZeros(remaining);
      int x = Math.addExact(minX, bit & 0xF);
      int z = Math.addExact(minZ, bit >>> 4);
      consumer.accept(BlockPos.m_121882_(x, y, z));
      remaining &= remaining - 1L;
      emitted = Math.incrementExact(emitted);
    }
    return emitted;
  }

  private boolean samePlane(DtcV4NaturalSurfaceChunkMask other) {
    return minX == other.minX && minZ == other.minZ && y == other.y;
  }

  private void requireSamePlane(DtcV4NaturalSurfaceChunkMask other, String message) {
    if (!samePlane(other)) {
      throw new IllegalArgumentException(message);
    }
  }
}
