/*
 * Holds the checked, immutable terrain plan of one city and answers per-column questions during
 * chunk generation. The constructor checks the limits for the chosen terrain mode and copies the
 * regions and cell heights. It then derives the core and affected bounds and builds a
 * chunk-to-region index, and nothing changes after that. columnAt, affects and
 * containsAffectedColumn find nearby regions through that index, while the contains and distance
 * queries scan every region. columnAt blends the natural surface toward the nearest region's
 * target height and clamps the change only in NATURAL mode.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** Immutable, cross-chunk terrain plan for one selected city. */
public final class CityPlan {
  /**
   * Accepts lowercase namespace:path ids such as a_b:c/d; uppercase letters, spaces or a missing
   * colon fail the match.
   */
  private static final Pattern RESOURCE_ID_PATTERN =
      Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

  private final UUID cityId;
  private final long generationSeed;
  private final String dimensionId;
  private final SettlementPlan settlementPlan;
  private final BlockPos worldOrigin;
  /**
   * Never empty, and its positions are the integers stored in regionsByChunk, so its order is
   * fixed once the index is built.
   */
  private final List<TerrainRegion> regions;
  /**
   * Smallest rectangle around all region bounds; affectedBounds is this rectangle grown by
   * blendWidth on each side.
   */
  private final TerrainRegion.Rect coreBounds;
  private final TerrainRegion.Rect affectedBounds;
  private final int blendWidth;
  private final int maximumCutOrFill;
  private final int maximumCityHeightDifference;
  private final TerrainMode terrainMode;
  @org.jetbrains.annotations.Nullable private final String terrainSurfaceBiomeOverride;
  /**
   * First air Y per grid cell; a cell missing here makes firstAirY, topSolidY and surfaceHeight
   * throw.
   */
  private final Map<GridPos, Integer> cellSurfaceHeights;
  /**
   * Keyed by the packed ChunkPos long; each value lists indices into regions whose blend reach
   * touches that chunk.
   */
  private final Map<Long, List<Integer>> regionsByChunk;
  private final Diagnostics diagnostics;

  /**
   * Always NATURAL with no biome override, so blendWidth must be 96 to 128, or 0 together with
   * maximumCutOrFill 30.
   */
  public CityPlan(
      final UUID cityId,
      final long generationSeed,
      final String dimensionId,
      final SettlementPlan settlementPlan,
      final BlockPos worldOrigin,
      final List<TerrainRegion> regions,
      final int blendWidth,
      final int maximumCutOrFill,
      final int maximumCityHeightDifference,
      final Map<GridPos, Integer> cellSurfaceHeights,
      final Diagnostics diagnostics) {
    this(
        cityId,
        generationSeed,
        dimensionId,
        settlementPlan,
        worldOrigin,
        regions,
        blendWidth,
        maximumCutOrFill,
        maximumCityHeightDifference,
        cellSurfaceHeights,
        TerrainMode.NATURAL,
        null,
        diagnostics);
  }

  public CityPlan(
      final UUID cityId,
      final long generationSeed,
      final String dimensionId,
      final SettlementPlan settlementPlan,
      final BlockPos worldOrigin,
      final List<TerrainRegion> regions,
      final int blendWidth,
      final int maximumCutOrFill,
      final int maximumCityHeightDifference,
      final Map<GridPos, Integer> cellSurfaceHeights,
      final TerrainMode terrainMode,
      final Diagnostics diagnostics) {
    this(
        cityId,
        generationSeed,
        dimensionId,
        settlementPlan,
        worldOrigin,
        regions,
        blendWidth,
        maximumCutOrFill,
        maximumCityHeightDifference,
        cellSurfaceHeights,
        terrainMode,
        null,
        diagnostics);
  }

  public CityPlan(
      final UUID cityId,
      final long generationSeed,
      final String dimensionId,
      final SettlementPlan settlementPlan,
      final BlockPos worldOrigin,
      final List<TerrainRegion> regions,
      final int blendWidth,
      final int maximumCutOrFill,
      final int maximumCityHeightDifference,
      final Map<GridPos, Integer> cellSurfaceHeights,
      final TerrainMode terrainMode,
      @org.jetbrains.annotations.Nullable final String terrainSurfaceBiomeOverride,
      final Diagnostics diagnostics) {
    this.cityId = Objects.requireNonNull(cityId, "cityId");
    this.generationSeed = generationSeed;
    this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
    this.settlementPlan = Objects.requireNonNull(settlementPlan, "settlementPlan");
    this.worldOrigin = Objects.requireNonNull(worldOrigin, "worldOrigin");
    // List.copyOf also rejects null elements, and the emptiness check guards the orElseThrow calls
    // further down.
    this.regions = List.copyOf(regions);
    if (this.regions.isEmpty()) {
      throw new IllegalArgumentException("city plan needs terrain regions");
    }
    this.terrainMode = Objects.requireNonNull(terrainMode, "terrainMode");
    // Blank text counts as no override, so NATURAL mode accepts an empty string but rejects any
    // real id.
    this.terrainSurfaceBiomeOverride = terrainSurfaceBiomeOverride == null
        || terrainSurfaceBiomeOverride.isBlank() ? null : terrainSurfaceBiomeOverride;
    if (terrainMode == TerrainMode.NATURAL
        && this.terrainSurfaceBiomeOverride != null) {
      throw new IllegalArgumentException("natural city cannot override its biome");
    }
    if (this.terrainSurfaceBiomeOverride != null
        && !RESOURCE_ID_PATTERN.matcher(this.terrainSurfaceBiomeOverride).matches()) {
      throw new IllegalArgumentException("invalid terrain biome override");
    }
    // Allowed limits per mode: BLUEPRINT_V3 takes only blendWidth 0 with cut 30; NATURAL takes
    // 96..128 or that same 0/30 pair; START_FALLBACK takes 112..384. In every mode
    // maximumCutOrFill must be 5 or 30, and the height difference must lie between 4 and 6, or
    // between 4 and 30 for BLUEPRINT_V3. Example: START_FALLBACK with blend 200, cut 5 and
    // difference 6 passes, but difference 7 fails.
    final boolean naturalLimitsValid = blendWidth >= 96 && blendWidth <= 128;
    final boolean legacyLimitsValid =
        blendWidth == 0 && maximumCutOrFill == 30;
    final boolean validLimits = terrainMode == TerrainMode.BLUEPRINT_V3
        ? legacyLimitsValid
        : terrainMode == TerrainMode.NATURAL
            ? naturalLimitsValid || legacyLimitsValid
        : blendWidth >= 112 && blendWidth <= 384;
    final int limit = terrainMode == TerrainMode.BLUEPRINT_V3 ? 30 : 6;
    if (!validLimits
        || (maximumCutOrFill != 5 && maximumCutOrFill != 30)
        || maximumCityHeightDifference < 4
        || maximumCityHeightDifference > limit) {
      throw new IllegalArgumentException("invalid city terrain limits");
    }
    // Targets of 64 and 69 give a span of 5, which is allowed when maximumCityHeightDifference is
    // at least 5.
    final int minimum = this.regions.stream().mapToInt(TerrainRegion::targetSurfaceY).min().orElseThrow();
    final int maximum = this.regions.stream().mapToInt(TerrainRegion::targetSurfaceY).max().orElseThrow();
    if (maximum - minimum > maximumCityHeightDifference) {
      throw new IllegalArgumentException("planned city height span exceeds limit");
    }
    this.coreBounds =
        TerrainRegion.Rect.enclosing(this.regions.stream().map(TerrainRegion::bounds).toList());
    this.affectedBounds = coreBounds.expanded(blendWidth);
    this.blendWidth = blendWidth;
    this.maximumCutOrFill = maximumCutOrFill;
    this.maximumCityHeightDifference = maximumCityHeightDifference;
    // The LinkedHashMap copy keeps the caller's iteration order and is detached from later changes
    // to the caller's map.
    this.cellSurfaceHeights =
        Collections.unmodifiableMap(new LinkedHashMap<>(cellSurfaceHeights));
    this.regionsByChunk = buildChunkIndex(this.regions, blendWidth);
    this.diagnostics = diagnostics == null ? Diagnostics.empty() : diagnostics;
  }

  public UUID cityId() {
    return cityId;
  }

  public long generationSeed() {
    return generationSeed;
  }

  public String dimensionId() {
    return dimensionId;
  }

  public SettlementPlan settlementPlan() {
    return settlementPlan;
  }

  public BlockPos worldOrigin() {
    return worldOrigin;
  }

  public List<TerrainRegion> regions() {
    return regions;
  }

  public TerrainRegion.Rect coreBounds() {
    return coreBounds;
  }

  public TerrainRegion.Rect affectedBounds() {
    return affectedBounds;
  }

  public int blendWidth() {
    return blendWidth;
  }

  public int maximumCutOrFill() {
    return maximumCutOrFill;
  }

  public int maximumCityHeightDifference() {
    return maximumCityHeightDifference;
  }

  public TerrainMode terrainMode() {
    return terrainMode;
  }

  /** Optional terrain surface biome override; empty when none is set. */
  public Optional<String> terrainSurfaceBiomeOverride() {
    return Optional.ofNullable(terrainSurfaceBiomeOverride);
  }

  public Map<GridPos, Integer> cellSurfaceHeights() {
    return cellSurfaceHeights;
  }

  public Diagnostics diagnostics() {
    return diagnostics;
  }

  /**
   * Throws for cells outside the plan, so callers may pass only planned cells.
   */
  public int firstAirY(final GridPos pos) {
    final Integer height = cellSurfaceHeights.get(pos);
    if (height == null) {
      throw new IllegalArgumentException("cell is not part of city plan: " + pos);
    }
    return height;
  }

  /**
   * One below first air; subtractExact throws instead of wrapping if the height is
   * Integer.MIN_VALUE.
   */
  public int topSolidY(final GridPos pos) {
    return Math.subtractExact(firstAirY(pos), 1);
  }

  /** Alias of {@link #firstAirY}: the first Y above the planned terrain surface. */
  public int surfaceHeight(final GridPos pos) {
    return firstAirY(pos);
  }

  public boolean containsBuiltArea(final int x, final int z) {
    for (final TerrainRegion region : regions) {
      if (region.bounds().contains(x, z)) {
        return true;
      }
    }
    return false;
  }

  /** True inside lot or POI regions; never inside road regions. */
  public boolean containsBuildingOrPoi(final int x, final int z) {
    for (final TerrainRegion region : regions) {
      if (region.kind() != TerrainRegion.Kind.ROAD
          && region.bounds().contains(x, z)) {
        return true;
      }
    }
    return false;
  }

  /** True only inside a road region. */
  public boolean containsRoadSurface(final int x, final int z) {
    for (final TerrainRegion region : regions) {
      if (region.kind() == TerrainRegion.Kind.ROAD
          && region.bounds().contains(x, z)) {
        return true;
      }
    }
    return false;
  }

  /** Euclidean distance to the nearest region; zero inside one. */
  public double distanceFromBuiltEdge(final int x, final int z) {
    if (containsBuiltArea(x, z)) {
      return 0.0D;
    }
    // Reached only outside every region, so the squared distance is positive; gaps of 3 and 4
    // blocks give 5.0.
    return Math.sqrt(squaredDistanceFromBuiltUnion(x, z));
  }

  /** Squared distance to the nearest region of the built-area union. */
  public long squaredDistanceFromBuiltUnion(final int x, final int z) {
    // Returns 0 at the first region that holds the column; otherwise returns the smallest squared
    // distance over all regions.
    long best = Long.MAX_VALUE;
    for (final TerrainRegion region : regions) {
      final long distance = region.bounds().squaredDistance(x, z);
      if (distance == 0L) {
        return 0L;
      }
      best = Math.min(best, distance);
    }
    return best;
  }

  /**
   * Yields at most one point, the official entrance, or an empty list when that cell has no
   * planned height.
   */
  public List<EntryPoint> entryPoints() {
    final int scale = settlementPlan.gridCellSize();
    final GridPos cell = settlementPlan.roadNetwork().officialEntrance();
    final Integer y = cellSurfaceHeights.get(cell);
    if (y == null) {
      return List.of();
    }
    return List.of(
        new EntryPoint(
            new BlockPos(
                worldOrigin.m_123341_() + cell.x() * scale + scale / 2,
                y,
                worldOrigin.m_123343_() + cell.z() * scale + scale / 2),
            settlementPlan.roadNetwork().entranceOutward()));
  }

  /**
   * Coarser than containsAffectedColumn: true when any region's blend reach touches some block of
   * the chunk.
   */
  public boolean affects(final ChunkPos pos) {
    return regionsByChunk.containsKey(pos.m_45588_());
  }

  /**
   * blockX >> 4 floors toward negative infinity, so block -1 lands in chunk -1, as the index
   * expects.
   */
  public boolean containsAffectedColumn(final int blockX, final int blockZ) {
    final List<Integer> indices =
        regionsByChunk.get(ChunkPos.m_45589_(blockX >> 4, blockZ >> 4));
    if (indices == null) {
      return false;
    }
    // Long math keeps blendWidth squared from overflowing; a column exactly blendWidth away still
    // counts.
    final long maximum = (long) blendWidth * blendWidth;
    for (final int index : indices) {
      if (regions.get(index).bounds().squaredDistance(blockX, blockZ) <= maximum) {
        return true;
      }
    }
    return false;
  }

  public int affectedChunkCount() {
    return regionsByChunk.size();
  }

  /** The winning plan for one actual column, or null if the column is outside the city blend. */
  public ColumnPlan columnAt(
      final int blockX, final int blockZ, final int naturalSurfaceY) {
    final List<Integer> candidates =
        regionsByChunk.get(ChunkPos.m_45589_(blockX >> 4, blockZ >> 4));
    if (candidates == null) {
      return null;
    }
    // Keeps the nearest candidate; equal distances go to the higher priority, then to the
    // lexicographically smaller id.
    TerrainRegion winner = null;
    long bestDistance = Long.MAX_VALUE;
    for (final int index : candidates) {
      final TerrainRegion region = regions.get(index);
      final long distance = region.bounds().squaredDistance(blockX, blockZ);
      if (distance < bestDistance
          || (distance == bestDistance
              && winner != null
              && region.priority() > winner.priority())
          || (distance == bestDistance
              && winner != null
              && region.priority() == winner.priority()
              && region.id().compareTo(winner.id()) < 0)) {
        bestDistance = distance;
        winner = region;
      }
    }
    // Beyond blendWidth the column is left alone, so with blendWidth 0 only columns inside a
    // region pass.
    if (winner == null || bestDistance > (long) blendWidth * blendWidth) {
      return null;
    }
    final double weight;
    if (bestDistance == 0L) {
      weight = 1.0D;
    } else if (blendWidth == 0) {
      return null;
    } else {
      // Smootherstep of t = 1 - d/blendWidth, giving weight 1 at the region edge and 0 at the
      // blend limit; blendWidth 100 and distance 50 give t 0.5 and weight 0.5.
      final double distance = Math.sqrt(bestDistance);
      final double t = clamp(1.0D - distance / blendWidth);
      weight = t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }
    // Rounded blended surface minus natural surface: natural 60, target 70 and weight 0.5 give
    // round(65) - 60 = 5.
    final int plannedCutOrFill =
        (int) Math.round(naturalSurfaceY + (winner.targetSurfaceY() - naturalSurfaceY) * weight)
            - naturalSurfaceY;
    // Only NATURAL mode clamps: with maximumCutOrFill 5 a planned +10 becomes +5, while other
    // modes keep the full change.
    final int cutOrFill = terrainMode == TerrainMode.NATURAL
        ? Math.max(-maximumCutOrFill, Math.min(maximumCutOrFill, plannedCutOrFill))
        : plannedCutOrFill;
    return new ColumnPlan(
        bestDistance == 0L
            ? switch (winner.kind()) {
              case LOT -> Zone.LOT;
              case ROAD -> Zone.ROAD;
              case POI -> Zone.POI;
            }
            : Zone.TRANSITION,
        winner.id(),
        naturalSurfaceY,
        winner.targetSurfaceY(),
        naturalSurfaceY + cutOrFill,
        cutOrFill,
        weight);
  }

  private static double clamp(final double value) {
    return Math.max(0.0D, Math.min(1.0D, value));
  }

  /**
   * For each region, scans every chunk in its blend-grown rectangle and keeps the chunks whose
   * nearest block lies within blendWidth, which drops the far corners of that square. floorDiv
   * maps block -1 to chunk -1. The lists are frozen, so the returned map is read-only throughout.
   */
  private static Map<Long, List<Integer>> buildChunkIndex(
      final List<TerrainRegion> regions, final int blendWidth) {
    final Map<Long, List<Integer>> index = new HashMap<>();
    for (int i = 0; i < regions.size(); i++) {
      final TerrainRegion.Rect influence = regions.get(i).bounds().expanded(blendWidth);
      final int minChunkX = Math.floorDiv(influence.minX(), 16);
      final int maxChunkX = Math.floorDiv(influence.maxX(), 16);
      final int minChunkZ = Math.floorDiv(influence.minZ(), 16);
      final int maxChunkZ = Math.floorDiv(influence.maxZ(), 16);
      for (int cx = minChunkX; cx <= maxChunkX; cx++) {
        for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
          if (chunkWithinBlend(regions.get(i).bounds(), cx, cz, blendWidth)) {
            index.computeIfAbsent(
                    ChunkPos.m_45589_(cx, cz),
                    ignored -> new ArrayList<>())
                .add(i);
          }
        }
      }
    }
    index.replaceAll((ignored, indices) -> List.copyOf(indices));
    return Collections.unmodifiableMap(index);
  }

  /**
   * Per-axis gap between the chunk's 16-block span and the region, zero when they overlap; chunk 2
   * covers 32..47, so a region starting at 60 gives dx 13. The test is Euclidean on these gaps.
   */
  private static boolean chunkWithinBlend(
      final TerrainRegion.Rect region, final int chunkX, final int chunkZ, final int range) {
    final int minX = Math.multiplyExact(chunkX, 16);
    final int minZ = Math.multiplyExact(chunkZ, 16);
    final int maxX = Math.addExact(minX, 15);
    final int maxZ = Math.addExact(minZ, 15);
    final long dx = maxX < region.minX()
        ? (long) region.minX() - maxX
        : minX > region.maxX() ? (long) minX - region.maxX() : 0L;
    final long dz = maxZ < region.minZ()
        ? (long) region.minZ() - maxZ
        : minZ > region.maxZ() ? (long) minZ - region.maxZ() : 0L;
    return dx * dx + dz * dz <= (long) range * range;
  }

  /** Kind of area a planned column falls into. */
  public enum Zone { LOT, ROAD, POI, TRANSITION }

  public enum TerrainMode { NATURAL, START_FALLBACK, BLUEPRINT_V3 }

  /**
   * finalSurfaceY is naturalSurfaceY plus cutOrFill, while plannedSurfaceY is the winner's
   * unclamped target.
   */
  public record ColumnPlan(
      Zone zone,
      String regionId,
      int naturalSurfaceY,
      int plannedSurfaceY,
      int finalSurfaceY,
      int cutOrFill,
      double weight) {}

  public record EntryPoint(BlockPos position, CardinalDirection outward) {}

  public record Diagnostics(
      int coarseCandidates,
      int exactCandidates,
      long planningNanos,
      int maximumObservedCutOrFill,
      List<String> notes) {
    /**
     * Null notes become an empty list and other lists are copied, keeping the record read-only.
     */
    public Diagnostics {
      notes = notes == null ? List.of() : List.copyOf(notes);
    }

    public static Diagnostics empty() {
      return new Diagnostics(0, 0, 0L, 0, List.of());
    }
  }
}
