/*
 * Rebuilds the four final heightmaps of one chunk for a chosen set of columns. A Prepared is built
 * through prepare, prepareSurface or prepareAllColumns and holds a 256-entry column mask for one
 * chunk; includingSurfaceColumns returns a widened copy. finish checks the chunk's geometry and
 * scans each masked column from the top down. It then re-reads the heightmap handles and writes
 * all four maps back only if nothing has changed since it started. Every check throws
 * IllegalStateException, which leaves the heightmaps unchanged.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Recomputes the four final heightmaps of one chunk for a prepared set of columns, using the
 * chunk's current block states, and writes them back into the chunk's existing heightmaps.
 */
final class DtcNativeHeightmapClosure {
  /**
   * A column index is x + 16 * z within the chunk, so index 17 is x 1, z 1.
   */
  private static final int COLUMNS = 16 * 16;
  /**
   * 4096 sections of 16 blocks caps the chunk height at 65,536.
   */
  private static final int MAX_SECTIONS = 4096;
  /**
   * The order of this array fixes the index used in before, desired, current and the pending bit
   * mask.
   */
  private static final Heightmap.Types[] FINAL_TYPES = {
    Heightmap.Types.MOTION_BLOCKING,
    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
    Heightmap.Types.OCEAN_FLOOR,
    Heightmap.Types.WORLD_SURFACE
  };
  // Upper bound for the size of a chunk's heightmap inventory.
  private static final int NATIVE_HEIGHTMAP_TYPES = Heightmap.Types.values().length;

  private DtcNativeHeightmapClosure() {}

  /**
   * Accepts 1 to 64 expectations that all share the first one's chunk, and ORs each one's written
   * columns into a single mask.
   */
  static Prepared prepare(List<DtcNativePartWriteVerifier.PreparedExpectation> expectations) {
    Objects.requireNonNull(expectations, "prepared native floors");
    int cells = expectations.size();
    require(
        cells > 0 && cells <= 64,
        "Native heightmap floor closure is empty or outside its existing chunk bound");
    DtcNativePartWriteVerifier.PreparedExpectation first =
        Objects.requireNonNull(expectations.get(0), "first prepared native floor");
    int chunkX = first.chunkX();
    int chunkZ = first.chunkZ();
    boolean[] columns = new boolean[COLUMNS];
    int seen = 0;
    // The seen counter detects a list that grows or shrinks while it is being iterated.
    for (DtcNativePartWriteVerifier.PreparedExpectation expectation : expectations) {
      require(
          ++seen <= cells, "Native heightmap floor closure grew during preparation");
      Objects.requireNonNull(expectation, "prepared native floor");
      require(
          expectation.chunkX() == chunkX && expectation.chunkZ() == chunkZ,
          "Native heightmap floors belong to different chunks");
      expectation.includeWrittenColumns(columns);
    }
    require(
        seen == cells, "Native heightmap floor closure shrank during preparation");
    return new Prepared(chunkX, chunkZ, columns);
  }

  /** Prepares a closure covering only the columns of the given supplemental targets. */
  static Prepared prepareSurface(int chunkX, int chunkZ, Collection<BlockPos> targets) {
    // An empty collection is rejected, so the resulting mask always has at least one column.
    Objects.requireNonNull(targets, "prepared supplemental target cells");
    require(!targets.isEmpty(), "Supplemental-only heightmap closure is empty");
    return new Prepared(chunkX, chunkZ, new boolean[COLUMNS]).includingSurfaceColumns(targets);
  }

  /** Prepares a closure covering all 256 columns of the chunk. */
  static Prepared prepareAllColumns(int chunkX, int chunkZ) {
    boolean[] columns = new boolean[COLUMNS];
    Arrays.fill(columns, true);
    return new Prepared(chunkX, chunkZ, columns);
  }

  /**
   * The mask is cloned on construction, and includingSurfaceColumns returns a new instance, so a
   * Prepared never changes after it is built.
   */
  static final class Prepared {
    private final int chunkX;
    private final int chunkZ;
    private final boolean[] touchedColumns;

    private Prepared(int chunkX, int chunkZ, boolean[] columns) {
      require(
          columns != null && columns.length == COLUMNS,
          "Native heightmap column mask differs");
      // The results are discarded; these calls only throw ArithmeticException when the chunk's
      // last block coordinate would overflow an int. For example, chunkX 134217727 gives
      // 2147483647, while 134217728 throws.
      Math.addExact(Math.multiplyExact(chunkX, 16), 15);
      Math.addExact(Math.multiplyExact(chunkZ, 16), 15);
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
      this.touchedColumns = columns.clone();
    }

    Prepared includingSurfaceColumns(Collection<BlockPos> targets) {
      Objects.requireNonNull(targets, "prepared supplemental target cells");
      int limit = targets.size();
      int seen = 0;
      require(
          limit <= 65536,
          "Supplemental heightmap targets exceed the existing chunk event budget");
      boolean[] columns = touchedColumns.clone();
      for (BlockPos target : targets) {
        require(
            ++seen <= limit,
            "Supplemental heightmap input grew during preparation");
        Objects.requireNonNull(target, "supplemental heightmap target");
        // floorDiv and floorMod handle negative coordinates. For example, block x -1, z 17 belongs
        // to chunk (-1, 1) and marks column 15 + 16 * 1 = 31.
        require(
            Math.floorDiv(target.m_123341_(), 16) == chunkX
                && Math.floorDiv(target.m_123343_(), 16) == chunkZ,
            "Supplemental heightmap target belongs to a neighbour chunk");
        columns[Math.floorMod(target.m_123341_(), 16)
            + 16 * Math.floorMod(target.m_123343_(), 16)] = true;
      }
      require(
          seen == limit, "Supplemental heightmap input shrank during preparation");
      return new Prepared(chunkX, chunkZ, columns);
    }

    /**
     * Recomputes the final heights of every prepared column from the chunk's block states and
     * writes all four existing final maps. Returns the number of block states read.
     */
    int finish(ChunkAccess chunk) {
      Objects.requireNonNull(chunk, "exact native heightmap chunk");
      require(
          chunk.m_7697_().f_45578_ == chunkX
              && chunk.m_7697_().f_45579_ == chunkZ,
          "Native heightmap completion received a foreign chunk");
      // For example, minY -64 and height 384 pass, giving 24 sections and an inclusive top of 319.
      // A minY that is not a multiple of 16 fails.
      int minY = chunk.m_141937_();
      int height = chunk.m_141928_();
      require(
          height > 0
              && height % 16 == 0
              && height / 16 <= MAX_SECTIONS
              && Math.floorMod(minY, 16) == 0,
          "Native heightmap chunk height is outside its bounded section domain");
      int inclusiveMaxY = Math.addExact(minY, height - 1);
      require(
          chunk.m_151558_() - 1 == inclusiveMaxY
              && chunk.m_151559_() == height / 16,
          "Native heightmap inclusive height bounds differ");
      LevelChunkSection[] sections = chunk.m_7103_();
      require(
          sections.length == height / 16,
          "Native heightmap actual section count differs");
      // Stays -1 when every section reports m_188008_() as true. The scan below starts at the top
      // of the highest section where it is false, so sections above it are never read.
      int highestSection = -1;
      for (int i = 0; i < sections.length; i++) {
        require(sections[i] != null, "Native heightmap section is missing");
        if (!sections[i].m_188008_()) highestSection = i;
      }
      Heightmap[] before = existingFinalMaps(chunk);
      SimpleBitStorage[] desired = new SimpleBitStorage[FINAL_TYPES.length];
      // Sized from height + 1, the number of possible stored values from 0 through height.
      int bits = Mth.m_14163_(Math.addExact(height, 1));
      for (int i = 0; i < before.length; i++) {
        // Working copies are built from clones of the existing raw data, so a failure before
        // publication leaves the live maps untouched.
        desired[i] = new SimpleBitStorage(bits, COLUMNS, before[i].m_64239_().clone());
        for (int column = 0; column < COLUMNS; column++) {
          require(
              desired[i].m_13514_(column) <= height,
              "Native heightmap contains an out-of-height encoded value");
        }
      }
      int minX = Math.multiplyExact(chunkX, 16);
      int minZ = Math.multiplyExact(chunkZ, 16);
      BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
      int scanned = 0;
      int preparedColumns = 0;
      for (int column = 0; column < COLUMNS; column++) {
        if (!touchedColumns[column]) continue;
        preparedColumns++;
        // 0 is kept when a map finds no accepted block in the column.
        for (SimpleBitStorage storage : desired) storage.m_13524_(column, 0);
        // One bit per final map that has not found its top block yet.
        int pending = (1 << FINAL_TYPES.length) - 1;
        // The stored value y is one above the block it read. For example, with minY -64, a top
        // accepted block at Y 70 stores 135, because -64 + 135 - 1 = 70.
        for (int y = (highestSection + 1) * 16;
            y > 0 && pending != 0;
            y--) {
          cursor.m_122178_(
              minX + (column & 15), Math.addExact(minY, y - 1), minZ + (column >> 4));
          BlockState state = Objects.requireNonNull(
              chunk.m_8055_(cursor),
              "Native heightmap state is unknown");
          scanned++;
          // Each map keeps the first, and so highest, state its predicate accepts. The column scan
          // stops early once all four bits are cleared.
          for (int map = 0; map < FINAL_TYPES.length; map++) {
            int bit = 1 << map;
            if ((pending & bit) == 0
                || !FINAL_TYPES[map].m_64299_().test(state)) continue;
            desired[map].m_13524_(column, y);
            pending &= ~bit;
          }
        }
      }
      // With no prepared columns, no map is written and the chunk is not marked.
      if (preparedColumns == 0) return scanned;
      // The handles and geometry are read again and must match what was read before, so
      // publication never starts after the chunk has changed.
      Heightmap[] current = existingFinalMaps(chunk);
      require(
          chunk.m_7697_().f_45578_ == chunkX
              && chunk.m_7697_().f_45579_ == chunkZ
              && chunk.m_141937_() == minY
              && chunk.m_141928_() == height,
          "Native heightmap chunk identity or height drifted before publication");
      for (int i = 0; i < before.length; i++) {
        require(
            current[i] == before[i]
                && before[i].m_64239_().length == desired[i].m_13513_().length,
            "Native heightmap handle or storage extent drifted before publication");
      }
      // m_158364_ is called for all four maps, and m_8092_(true) runs only after every write.
      for (int i = 0; i < before.length; i++) {
        before[i].m_158364_(chunk, FINAL_TYPES[i], desired[i].m_13513_());
      }
      chunk.m_8092_(true);
      return scanned;
    }
  }

  /**
   * Other heightmap types in the inventory are ignored. Each final type must appear exactly once
   * with a non-null map, and the size must lie between 4 and the number of Heightmap.Types.
   */
  private static Heightmap[] existingFinalMaps(ChunkAccess chunk) {
    Heightmap[] maps = new Heightmap[FINAL_TYPES.length];
    int current = 0;
    Collection<Map.Entry<Heightmap.Types, Heightmap>> values = chunk.m_6890_();
    int size = values.size();
    require(
        size >= FINAL_TYPES.length && size <= NATIVE_HEIGHTMAP_TYPES,
        "Native heightmap inventory omits required maps or exceeds native bounds");
    for (Map.Entry<Heightmap.Types, Heightmap> entry : values) {
      require(
          ++current <= size,
          "Native heightmap inventory grew during traversal");
      Objects.requireNonNull(entry, "native heightmap entry");
      Objects.requireNonNull(entry.getKey(), "native heightmap type");
      for (int i = 0; i < FINAL_TYPES.length; i++) {
        if (entry.getKey() == FINAL_TYPES[i]) {
          require(
              maps[i] == null && entry.getValue() != null,
              "Native heightmap inventory repeats or omits a map handle");
          maps[i] = entry.getValue();
        }
      }
    }
    require(
        current == size, "Native heightmap inventory shrank during traversal");
    for (Heightmap map : maps) {
      require(
          map != null, "Required native FINAL heightmap is absent");
    }
    return maps;
  }

  /**
   * Unlike the snapshot class, failures here are IllegalStateException.
   */
  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalStateException(message);
  }
}
