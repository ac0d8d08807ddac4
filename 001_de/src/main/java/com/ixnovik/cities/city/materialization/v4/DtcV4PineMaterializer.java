/*
 * Builds the chunk writer for V4 capitals from a catalog plan and a surface plan indexed by biome
 * role. Preparation checks that both plans cover the same roles, city id and ground Y, and that
 * every chunk touched by a catalog building is also indexed by the surface plan. It then loads
 * every placement's building, either from a supplied map or in parallel on the world async pool.
 * Per chunk, writeCurrentChunk writes the planned surface blocks, the chunk's slice of each
 * building, vegetation and litter in that order, over one natural-ground snapshot. writeInfill is
 * a separate entry that only runs the vegetation infill pass.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlan;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.WorldAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.IntBinaryOperator;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/** Loads the V4 capital buildings and writes surface, buildings, vegetation and litter per chunk. */
public final class DtcV4PineMaterializer
    implements DtcV4MaterializationSessions.CurrentChunkWriter {

  private static final Logger LOGGER = LogUtils.getLogger();

  private final DtcV4CapitalCatalogPlanIndex catalogPlan;
  private final V4CapitalSurfacePlanIndex surfacePlan;
  /**
   * Immutable map from placement id to loaded building; its key set equals the catalog's
   * placements.
   */
  private final Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings;

  private DtcV4PineMaterializer(
      DtcV4CapitalCatalogPlanIndex catalogPlan,
      V4CapitalSurfacePlanIndex surfacePlan,
      Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings) {
    this.catalogPlan = Objects.requireNonNull(catalogPlan, "V4 capital catalog plan");
    this.surfacePlan = Objects.requireNonNull(surfacePlan, "V4 capital surface plan");
    // Exact key-set equality means every placement has a loaded building and no extra buildings
    // are carried; later lookups by placement id rely on this.
    this.loadedBuildings = Map.copyOf(Objects.requireNonNull(loadedBuildings, "loaded Pine buildings"));
    if (!this.loadedBuildings.keySet().equals(catalogPlan.buildingsByPlacement().keySet())) {
      throw new IllegalArgumentException(
          "Loaded V4 building closure differs from its persisted placement plan");
    }
  }

  /** Prepares a materializer for a single Pine capital. */
  public static DtcV4PineMaterializer prepare(
      DtcV4PineCatalogPlan.Plan catalogPlan,
      V4PineCitySurfacePlan surfacePlan,
      HolderGetter<Block> blockLookup) {
    // Wraps the single Pine plans into one-entry indexes under PINE_FOREST, so the role checks
    // below pass trivially.
    return prepare(
        DtcV4CapitalCatalogPlanIndex.of(Map.of(
            DtcBiomeRole.PINE_FOREST,
            Objects.requireNonNull(catalogPlan, "Pine catalog plan"))),
        V4CapitalSurfacePlanIndex.of(Map.of(
            DtcBiomeRole.PINE_FOREST,
            Objects.requireNonNull(surfacePlan, "Pine surface plan"))),
        blockLookup);
  }

  public static DtcV4PineMaterializer prepare(
      DtcV4CapitalCatalogPlanIndex catalogPlan,
      V4CapitalSurfacePlanIndex surfacePlan,
      HolderGetter<Block> blockLookup) {
    // A null building map makes the four-argument prepare decode all buildings from the catalog.
    return prepare(catalogPlan, surfacePlan, blockLookup, null);
  }

  /**
   * Verifies that the surface and catalog plans agree, then uses the given preloaded buildings
   * or decodes them from the catalog when none are given.
   */
  public static DtcV4PineMaterializer prepare(
      DtcV4CapitalCatalogPlanIndex catalogPlan,
      V4CapitalSurfacePlanIndex surfacePlan,
      HolderGetter<Block> blockLookup,
      Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> insideReadyBuildings) {
    DtcV4CapitalCatalogPlanIndex catalog = Objects.requireNonNull(catalogPlan, "V4 capital catalog plan");
    V4CapitalSurfacePlanIndex surface = Objects.requireNonNull(surfacePlan, "V4 capital surface plan");
    HolderGetter<Block> lookup = Objects.requireNonNull(blockLookup, "block registry lookup");
    if (!surface.roles().equals(catalog.roles())) {
      throw new IllegalArgumentException("V4 surface and catalog writers cover different capital roles");
    }
    for (DtcBiomeRole role : surface.roles()) {
      V4CapitalSurfacePlan surfaceRole = surface.requireRole(role);
      DtcV4CapitalCatalogPlan catalogRole = catalog.requireRole(role);
      // Each role must point at the same city and ground Y in both plans, otherwise buildings
      // would be written on a different plane than the surface.
      if (!surfaceRole.cityId().equals(catalogRole.cityId())
          || surfaceRole.groundY() != catalogRole.groundY()) {
        throw new IllegalArgumentException(
            "V4 surface and catalog writers are not bound to the same city plane");
      }
    }
    // Surface chunk keys are converted to the catalog's ChunkKey type so set containment compares
    // like with like; a catalog chunk missing from the surface index throws.
    if (!surface.indexedChunks().stream()
        .map(key -> new DtcV4CatalogTemplatePlan.ChunkKey(key.x(), key.z()))
        .collect(Collectors.toUnmodifiableSet())
        .containsAll(catalog.affectedChunks())) {
      throw new IllegalArgumentException(
          "V4 catalog building escaped its capital surface destination index");
    }
    // A supplied map is copied into a LinkedHashMap; whether its keys match the placements is only
    // checked by the constructor.
    LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loaded =
        insideReadyBuildings != null
            ? new LinkedHashMap<>(insideReadyBuildings)
            : decode(catalog, lookup);
    // Each loaded building is registered under its placement id before the constructor runs its
    // key-set check.
    loaded.forEach(DtcV4LoadedBuildingRegistry::register);
    return new DtcV4PineMaterializer(catalog, surface, loaded);
  }

  /** Loads every catalog building in parallel on the world async pool, keyed by placement id. */
  public static LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> decode(
      DtcV4CapitalCatalogPlanIndex catalogPlan,
      HolderGetter<Block> blockLookup) {
    DtcV4CapitalCatalogPlanIndex catalog = Objects.requireNonNull(catalogPlan, "V4 capital catalog plan");
    HolderGetter<Block> lookup = Objects.requireNonNull(blockLookup, "block registry lookup");
    LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loaded =
        new LinkedHashMap<>();
    // Reverse index from placement id to role; if an id appeared under two roles, the role
    // iterated last would win.
    Map<String, DtcBiomeRole> roleByPlacement = new HashMap<>();
    for (DtcBiomeRole role : catalog.roles()) {
      catalog.requireRole(role).buildingsByPlacement().keySet()
          .forEach(placementId -> roleByPlacement.put(placementId, role));
    }
    // Copying the entries into a list fixes one order, so index i refers to the same placement in
    // placements, roles and loads.
    List<Map.Entry<String, DtcV4CatalogTemplatePlan.BuildingSlice>> placements =
        new ArrayList<>(catalog.buildingsByPlacement().entrySet());
    List<DtcBiomeRole> roles = new ArrayList<>(placements.size());
    // Every role is resolved before any async load is submitted, so an unknown placement fails
    // before work starts.
    for (Map.Entry<String, DtcV4CatalogTemplatePlan.BuildingSlice> placement : placements) {
      DtcBiomeRole role = roleByPlacement.get(placement.getKey());
      if (role == null) {
        throw new IllegalArgumentException(
            "V4 building placement has no capital biome role: " + placement.getKey());
      }
      roles.add(role);
    }
    List<CompletableFuture<DtcV4CatalogTemplateWriter.LoadedBuilding>> loads =
        new ArrayList<>(placements.size());
    for (int i = 0; i < placements.size(); i++) {
      DtcV4CatalogTemplatePlan.BuildingSlice slice = placements.get(i).getValue();
      DtcBiomeRole role = roles.get(i);
      // Each load runs on WorldAsync.POOL and gets a ground contract built from its slice's road
      // surface Y and protected template ground cells.
      loads.add(CompletableFuture.supplyAsync(
          () -> DtcV4CatalogTemplateWriter.load(
              slice,
              lookup,
              new DtcV4CatalogTemplateWriter.TemplateGroundContract(
                  slice.worldRoadSurfaceY(),
                  slice.protectedTemplateGroundCells()),
              role),
          WorldAsync.POOL));
    }
    // Joining in list order keeps the result map in catalog placement order, even though loads may
    // finish in any order.
    for (int i = 0; i < placements.size(); i++) {
      DtcV4CatalogTemplateWriter.LoadedBuilding building;
      try {
        building = loads.get(i).join();
      } catch (CompletionException failure) {
        // On the first failure the remaining loads are cancelled without interrupting them; the
        // cause is rethrown directly when it is unchecked, otherwise the CompletionException
        // itself propagates.
        loads.forEach(load -> load.cancel(false));
        if (failure.getCause() instanceof RuntimeException runtime) {
          throw runtime;
        }
        if (failure.getCause() instanceof Error error) {
          throw error;
        }
        throw failure;
      }
      // Keys come from one map's entry set, so a non-null previous value means a placement id
      // repeated; it throws instead of overwriting.
      if (loaded.put(placements.get(i).getKey(), building) != null) {
        throw new IllegalArgumentException("Duplicate V4 building placement while preparing templates");
      }
    }
    return loaded;
  }

  public String bindingIdentity() {
    return catalogPlan.bindingIdentity();
  }

  public int loadedBuildingCount() {
    return loadedBuildings.size();
  }

  public List<String> missionPlacementIds() {
    return catalogPlan.missionPlacementIds();
  }

  /**
   * Gathers the buildings placed in the 3×3 chunks around the destination, deduplicated by
   * placement id because a building spanning several chunks is listed for each of them. Chunks are
   * scanned row by row (dz outer, dx inner), so for destination (4,7) the order starts (3,6),
   * (4,6), (5,6), (3,7), and the first sighting sets each building's position in the list.
   */
  private List<DtcV4CatalogTemplateWriter.LoadedBuilding> neighbourhoodBuildings(
      DtcV4CatalogTemplatePlan.ChunkKey destination) {
    LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> neighbourhood =
        new LinkedHashMap<>();
    for (int dz = -1; dz <= 1; dz++) {
      for (int dx = -1; dx <= 1; dx++) {
        for (DtcV4PineCatalogPlan.PlacementSlice placement : catalogPlan.buildingsFor(
            new DtcV4CatalogTemplatePlan.ChunkKey(destination.x() + dx, destination.z() + dz))) {
          neighbourhood.computeIfAbsent(placement.placementId(), placementId ->
              Objects.requireNonNull(
                  loadedBuildings.get(placementId), "prepared V4 building placement"));
        }
      }
    }
    return List.copyOf(neighbourhood.values());
  }

  /**
   * Writes city infill for the current chunk when it has surface writes, nearby buildings or
   * reserved columns, and a capital biome role can be resolved.
   */
  public boolean writeInfill(DtcV4MaterializationSessions.CurrentChunkContext context) {
    Objects.requireNonNull(context, "current-chunk context");
    int x = context.currentChunkPos().f_45578_;
    int z = context.currentChunkPos().f_45579_;
    DtcV4CatalogTemplatePlan.ChunkKey chunk =
        new DtcV4CatalogTemplatePlan.ChunkKey(x, z);
    List<V4PineCitySurfacePlan.SurfaceWrite> writes =
        surfacePlan.writesForChunk(x, z);
    List<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings =
        neighbourhoodBuildings(chunk);
    // Column reservation test taken from the write level; it also decides whether an otherwise
    // empty chunk still needs infill.
    IntBinaryOperator reserved =
        DtcV4CityInfillRuntime.reservedColumns(context.writeLevel());
    if (writes.isEmpty()
        && buildings.isEmpty()
        && !DtcV4CityInfillRuntime.anyReservedSample(reserved, chunk)) {
      // Nothing planned, no nearby buildings and no reserved sample means no infill work.
      return false;
    }
    // The surface plan's role wins; the level lookup is only a fallback for chunks the plan does
    // not index.
    Optional<DtcBiomeRole> role = surfacePlan.roleForChunk(x, z)
        .or(() -> DtcV4CityInfillRuntime.roleAt(context.writeLevel(), chunk));
    if (role.isEmpty()) {
      return false;
    }
    DtcV4CityVegetation.InfillResult result =
        DtcV4CityVegetation.applyInfill(
        context.writeLevel(),
        chunk,
        role.orElseThrow(),
        writes,
        DtcV4NaturalGroundRuntime.roadCorridorPieces(context),
        buildings,
        reserved);
    // Both the debug log and the return value depend only on the written count, not on the other
    // result fields.
    if (result.written() > 0) {
      LOGGER.debug(
          "DTC_V4_CITY_INFILL chunk={},{} ring={} yard={} trees={} shrubs={} cover={} litter={}",
          x, z, result.ringColumns(), result.yardColumns(), result.trees(),
          result.shrubs(), result.groundCover(), result.litter());
    }
    return result.written() > 0;
  }

  @Override
  public boolean writeCurrentChunk(
      DtcV4MaterializationSessions.CurrentChunkContext context) {
    // Runs with the surface plan on every call, before the context is read.
    B7Freiflaechen.index(surfacePlan);
    Objects.requireNonNull(context, "current-chunk context");
    int x = context.currentChunkPos().f_45578_;
    int z = context.currentChunkPos().f_45579_;
    DtcV4CatalogTemplatePlan.ChunkKey chunk =
        new DtcV4CatalogTemplatePlan.ChunkKey(x, z);
    List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites = surfacePlan.writesForChunk(x, z);
    // Only placements touching this chunk are written here; vegetation and litter below look at
    // the wider 3×3 neighbourhood.
    List<DtcV4PineCatalogPlan.PlacementSlice> placements = catalogPlan.buildingsFor(chunk);
    List<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings = placements.stream()
        .map(placement -> Objects.requireNonNull(
            loadedBuildings.get(placement.placementId()), "prepared V4 building placement"))
        .toList();
    // Captured before any block is written, so preservation and state choices below see the ground
    // as it stood before this pass.
    DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalGround =
        DtcV4NaturalGroundRuntime.capture(context, chunk, surfaceWrites, buildings);

    long surfaceBlocks = 0L;
    long yieldedToNaturalGround = 0L;
    BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
    var roads = DtcV4NaturalGroundRuntime.roadCorridorPieces(context);
    for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
      CityBlockPoint position = write.position();
      // Preserved natural columns are skipped without being counted, unlike road-corridor columns.
      if (naturalGround.preservesSurfaceColumn(position.x(), position.z())) {
        continue;
      }
      if (DtcV4NaturalGroundRuntime.yieldsToRoadCorridor(roads, write)) {
        // A road corridor piece owns this column; count it as yielded instead of writing.
        yieldedToNaturalGround += 1L;
        continue;
      }
      // The mutable position is reused for each write; requireInside is given each target position
      // before any read or write of it.
      BlockPos absolute = context.requireInside(mutable.m_122178_(
          position.x(), position.y(), position.z()));
      BlockState desired = DtcV4NaturalGroundRuntime.stateFor(write, naturalGround);
      // The previous state is read before the write so that the salvage record holds both states;
      // a record is only made when the block actually changed.
      BlockState previous = context.currentChunk().m_8055_(absolute);
      if (DtcV4CatalogTemplateWriter.setBlockIfChanged(context.writeLevel(), absolute, desired)) {
        surfaceBlocks = Math.incrementExact(surfaceBlocks);
        DtcV4SalvageOriginBridge.record(context, absolute, previous, desired);
      }
    }

    long clearanceBlocks = 0L;
    long foundationBlocks = 0L;
    int structureAttempts = 0;
    int structureParts = 0;
    int builtBuildings = 0;
    for (int i = 0; i < placements.size(); i++) {
      // Every building gets the same fixed block state, the natural-ground snapshot and the road
      // pieces for this chunk.
      DtcV4CatalogTemplateWriter.WriteResult result =
          buildings.get(i).writeChunk(context.writeLevel(), chunk, Blocks.f_50069_.m_49966_(),
              naturalGround, roads);
      clearanceBlocks = Math.addExact(clearanceBlocks, result.clearanceWrites());
      foundationBlocks = Math.addExact(foundationBlocks, result.foundationWrites());
      structureAttempts = Math.addExact(structureAttempts, result.attemptedParts());
      structureParts = Math.addExact(structureParts, result.placedParts());
      // Counts every building written into this chunk, whether or not it placed any parts.
      builtBuildings = Math.incrementExact(builtBuildings);
    }
    // Unlike writeInfill, there is no level fallback here: a chunk without a surface-plan role
    // gets no vegetation or litter. The neighbourhood list is rebuilt for each pass.
    DtcV4CityVegetation.Result vegetation = surfacePlan.roleForChunk(x, z)
        .map(role -> DtcV4CityVegetation.apply(
            context.writeLevel(),
            chunk,
            role,
            surfaceWrites,
            naturalGround,
            roads,
            neighbourhoodBuildings(chunk)))
        .orElse(DtcV4CityVegetation.Result.EMPTY);
    DtcV4CityLitter.Result litter = surfacePlan.roleForChunk(x, z)
        .map(role -> DtcV4CityLitter.apply(
            context.writeLevel(),
            chunk,
            role,
            surfaceWrites,
            naturalGround,
            roads,
            neighbourhoodBuildings(chunk),
            surfacePlan.litterFreeColumns(x, z)))
        .orElse(DtcV4CityLitter.Result.EMPTY);
    if (litter.writtenBlocks() > 0) {
      LOGGER.debug(
          "DTC_V4_CITY_LITTER chunk={},{} planned={} corpses={} written={}",
          x,
          z,
          litter.planned(),
          litter.corpses(),
          litter.writtenBlocks());
    }
    // Yielded road columns are left out, so a chunk whose only planned writes were yielded reports
    // no change.
    boolean changed = surfaceBlocks > 0L
        || clearanceBlocks > 0L
        || foundationBlocks > 0L
        || structureParts > 0
        || vegetation.writtenBlocks() > 0
        || litter.writtenBlocks() > 0;
    if (changed) {
      // The log tag shows the Pine form only when PINE_FOREST is the sole role in the surface
      // plan.
      LOGGER.info(
          "{} chunk={},{} surface_blocks={} yielded_to_road={} corridor_pieces={} buildings={}"
              + " clearance_blocks={} foundation_blocks={} structure_parts={}/{}"
              + " vegetation={}/{}/{}/{} binding_sha256={}",
          surfacePlan.roles().equals(Set.of(DtcBiomeRole.PINE_FOREST))
              ? "DTC_RUNTIME_V4_PINE_CHUNK_MATERIALIZED"
              : "DTC_RUNTIME_V4_CAPITAL_CHUNK_MATERIALIZED",
          x, z, surfaceBlocks, yieldedToNaturalGround, roads.size(), builtBuildings,
          clearanceBlocks, foundationBlocks, structureParts, structureAttempts,
          vegetation.trees(), vegetation.shrubs(), vegetation.groundCover(),
          vegetation.writtenBlocks(), bindingIdentity());
    }
    return changed;
  }
}
