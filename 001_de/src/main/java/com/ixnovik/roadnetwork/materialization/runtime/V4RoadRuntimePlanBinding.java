/*
 * Binds at most one V4 road connection plan per server to a level and hands out a handle that
 * later writers must re-check before using it. bindIfAvailable first requires bound V4 terrain and
 * a resolved gateway set. It then turns the Cities regional plan into an early road request,
 * selects the Pine capital's EAST gateway and derives a nine-column terminal from it. That
 * terminal is checked against the Cities write capability, and foreign structure starts near the
 * corridor are scanned into footprints, resolved targets and open target ids. The planner runs on
 * all of this, and the result is verified and published as a Binding. The singleton's server and
 * current fields are read and written under its own monitor. Binding accessors compare themselves
 * with current before returning data, and revoke by the owning server clears both fields.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.city.terrain.v4.DtcV4GatewayRoadWriteCapability;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.foreign.CapturedForeignStructureStart;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartLimits;
import com.ixnovik.roadnetwork.foreign.ForeignStructureWorldScope;
import com.ixnovik.roadnetwork.foreign.MinecraftStructureStartAdapter;
import com.ixnovik.roadnetwork.foreign.ReusableStructureConnectionTemplate;
import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateIdentity;
import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateRegistry;
import com.ixnovik.roadnetwork.foreign.StructurePlacementTransform;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.v4.ExpectedV4EarlyPlanBinding;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyCapitalPlanConsumer;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyPlanConsumptionResult;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlanner;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairResult;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;

import de.calsator.world.port201.J17Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.slf4j.Logger;

/**
 * Singleton owning the bound-plan state; in the code shown, server and current are set together
 * after every check passes and cleared together by revoke, so they are either both null or both
 * set.
 */
public final class V4RoadRuntimePlanBinding {
  public static final V4RoadRuntimePlanBinding INSTANCE = new V4RoadRuntimePlanBinding();
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Exact exception message from the planner that is turned into a soft "not bound" result instead
   * of a failure; any other message is rethrown.
   */
  private static final String NO_SAFE_ROUTE_REJECTION = "V4_FIRST_CONNECTION_REJECTED_NO_SAFE_ROUTE";
  /**
   * Server that owns the current binding; revoke and the Binding currency checks compare it by
   * identity.
   */
  private MinecraftServer server;
  /**
   * Published binding handle, or null while unbound.
   */
  private Binding current;

  /**
   * Private so that INSTANCE is the only owner object whose monitor guards server and current.
   */
  private V4RoadRuntimePlanBinding() {}

  /**
   * Returns empty when the level has no bound V4 terrain, the gateway set is not ready, or no
   * route is found; returns the existing binding when it still matches; otherwise throws.
   * Synchronized so the checks and the publication of server and current happen as one step.
   */
  public synchronized Optional<Binding> bindIfAvailable(ServerLevel level) {
    Objects.requireNonNull(level, "level");
    MinecraftServer serverInstance = Objects.requireNonNull(level.m_7654_(), "server");
    // Must be called on the server thread; every other thread gets an exception before any state
    // is read.
    if (!serverInstance.m_18695_()) {
      throw new IllegalStateException("V4 Road plan binding must run on the server thread");
    }
    DtcV4TerrainView terrain = DtcCities.findBoundV4Terrain(level).orElse(null);
    if (terrain == null) {
      // Levels without bound V4 Cities terrain never acquire Road state.
      return Optional.empty();
    }
    // Until the Cities gateway set resolves, nothing is scanned or planned and the caller may
    // simply try again later.
    if (CurrentCityGatewaySet.resolve(level).isEmpty()) {
      LOGGER.warn("DTC_ROAD_V4_PLAN_NOT_BOUND reason=cities_gateway_generation_not_ready structure_scan=false route_planning=false writer_active=false world_start_aborted=false");
      return Optional.empty();
    }
    // Repeated calls for the same level return the same handle; a binding that no longer matches
    // throws rather than being replaced, so revoke must run before a new plan can be bound.
    if (current != null) {
      if (current.matchesCurrent(level)) {
        return Optional.of(current);
      }
      throw new IllegalStateException("A different V4 Road plan is already bound");
    }
    // Guards the pairing of server and current, so the owner cannot hold a server without a
    // binding.
    if (server != null) {
      throw new IllegalStateException("V4 Road plan owner has no current binding");
    }
    MandatoryCapitalRegionsV4 regional = terrain.regionalPlan();
    // The level's seed and dimension must equal those recorded in the regional plan, or binding
    // stops here.
    requireLevelIdentity(level, regional);
    // Expectations come straight from the regional plan: seed, dimension, macro layout root and
    // revision, with the last three fields set to zero.
    ExpectedV4EarlyPlanBinding expected = new ExpectedV4EarlyPlanBinding(
        regional.worldSeed(),
        regional.dimensionId(),
        regional.macroLayoutRootSha256(),
        regional.revision(),
        0,
        0,
        0);
    // The consumer returns either a request or a failure with detail; a missing request becomes an
    // exception carrying both.
    V4EarlyPlanConsumptionResult consumed =
        new V4EarlyCapitalPlanConsumer().consume(regional, expected);
    V4EarlyRoadPlanRequest request = consumed.request().orElseThrow(() ->
        new IllegalStateException("V4 Road rejected the bound Cities plan: "
            + consumed.failure() + ": " + consumed.detail()));
    // Only the Pine capital's EAST gateway is bound here.
    V4EarlyRoadPlanRequest.CapitalRoomRequirement pine = request.capitalRooms().stream()
        .filter(room -> room.role() == V4EarlyRoadPlanRequest.CapitalRole.PINE_FOREST)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("Bound V4 plan has no Pine capital"));
    // findFirst means that if several EAST gateways existed, only the first in list order would be
    // used.
    V4EarlyRoadPlanRequest.GatewayRequirement east = pine.gateways().stream()
        .filter(gateway -> gateway.direction() == GatewayDirection.EAST)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("Bound V4 Pine capital has no EAST gateway"));
    // The terminal covers the outermost nine columns of the EAST gateway.
    V4EarlyRoadPlanRequest.Bounds terminalBounds =
        new V4EarlyRoadPlanRequest.Bounds(
            Math.subtractExact(east.bounds().maxX(), 8),
            east.bounds().minZ(),
            east.bounds().maxX(),
            east.bounds().maxZ());
    // The write capability is looked up for the same Pine city stable id and the EAST direction;
    // without one the whole bind fails.
    DtcV4GatewayRoadWriteCapability capability = DtcCities.findBoundV4GatewayRoadWriteCapability(
            level, pine.stableId(), MandatoryCapitalRegionsV4.Direction.EAST)
        .orElseThrow(() -> new IllegalStateException(
            "Bound V4 Pine/EAST gateway has no Road terminal capability"));
    // Three roots must agree: the regional plan's canonical root, the root the capability was
    // issued for, and the root the request was built from.
    if (!regional.canonicalRootSha256().equals(capability.planRootSha256())
        || !regional.canonicalRootSha256().equals(request.sourcePlanRootSha256())) {
      throw new IllegalStateException("V4 Road planning and gateway capability refer to different plans");
    }
    // Example: a gateway with maxX 100 and Z 40..52 gives a terminal of X 92..100 and Z 40..52,
    // and the capability's bounds must be exactly that box.
    if (!terminalBounds.equals(roadBounds(capability.bounds()))) {
      throw new IllegalStateException("V4 early-plan terminal differs from Cities write capability");
    }
    // The scan runs before planning because the planner takes its footprints, resolved targets and
    // open target ids as inputs.
    ForeignStartScan foreignScan =
        scanForeignStructurePieces(level, request, terminalBounds);
    LOGGER.info(
        "DTC_ROAD_V4_FOREIGN_START_SCAN chunk_window={} candidate_chunks={} registered_structures={} placements={} placement_checks={} presence_checks={} structure_start_chunks={} actual_starts={} actual_pieces={} external_footprints={} resolved_targets={} open_targets={} resource_pair={} candidates={} footprints={}",
        foreignScan.chunkWindow(),
        foreignScan.candidateChunkCount(),
        foreignScan.registeredStructures(),
        foreignScan.placements(),
        foreignScan.placementChecks(),
        foreignScan.presenceChecks(),
        foreignScan.structureStartChunks(),
        foreignScan.actualStarts(),
        foreignScan.actualPieces(),
        foreignScan.footprints().size(),
        foreignScan.targets().size(),
        foreignScan.openTargetIds(),
        foreignScan.resourcePairStatus(),
        foreignScan.candidates(),
        foreignScan.footprintEvidence());

    V4FirstConnectionPlan plan;
    try {
      // The terrain's planned ground height function is passed in, so the planner reads heights
      // from the Cities plan rather than from generated blocks.
      plan = new V4FirstConnectionPlanner().plan(
          request,
          terminalBounds,
          terrain::plannedGroundY,
          foreignScan.footprints(),
          foreignScan.targets(),
          foreignScan.openTargetIds());
    } catch (IllegalStateException rejected) {
      // Nothing has been assigned to server or current yet, so returning empty here leaves the
      // owner unbound and a later call can retry.
      if (!NO_SAFE_ROUTE_REJECTION.equals(rejected.getMessage())) {
        throw rejected;
      }
      LOGGER.warn(
          "DTC_ROAD_V4_PLAN_NOT_BOUND reason=no_safe_route route_published=false writer_active=false world_start_aborted=false");
      return Optional.empty();
    }
    // Reads the first and last centerline stations, so this step relies on the planner returning a
    // non-empty centerline.
    LOGGER.info(
        "DTC_ROAD_V4_ROUTE variant={} main_start={},{},{} main_end={},{},{} turn_points={} connected_targets={} open_targets={}",
        plan.corridorVariant(),
        plan.centerline().get(0).blockX(),
        plan.centerline().get(0).roadY(),
        plan.centerline().get(0).blockZ(),
        J17Lists.last(plan.centerline()).blockX(),
        J17Lists.last(plan.centerline()).roadY(),
        J17Lists.last(plan.centerline()).blockZ(),
        turnPoints(plan),
        plan.connectedTargets(),
        plan.openTargets());
    // Middle row of the gateway using floor division; Z 40..52 gives 46 and Z -5..-2 gives
    // floorDiv(-7, 2) = -4.
    int probeZ = Math.floorDiv(
        Math.addExact(east.bounds().minZ(), east.bounds().maxZ()), 2);
    // sourceX is the gateway's last column and firstX the first column outside it; together with
    // the heights read here they feed only the bound log.
    int sourceX = east.bounds().maxX();
    int sourceRaw = terrain.plannedGroundY(sourceX, probeZ);
    int firstX = Math.addExact(east.bounds().maxX(), 1);
    int firstRaw = terrain.plannedGroundY(firstX, probeZ);
    // Throws unless the centerline has a station exactly at the first outside column on the middle
    // row. The maximum cut-or-fill that follows is computed in long so the subtraction cannot
    // overflow, and an empty column list makes orElseThrow fail.
    int firstRoadY = plan.centerline().stream()
        .filter(station -> station.blockX() == firstX && station.blockZ() == probeZ)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException(
            "V4 Road plan omitted its first external centerline column"))
        .roadY();
    // Largest absolute terrain-to-road delta across all planned columns.
    long maxConnectionCut = plan.columns().stream()
        .mapToLong(column -> Math.abs((long) column.roadY() - column.naturalGroundY()))
        .max()
        .orElseThrow();

    // Ownership is verified before publication; an exception here propagates and leaves the owner
    // unbound.
    requireStaticOwnership(request, terminalBounds, capability, plan);
    // The Binding constructor precomputes the chunk markers, so every marker exists before the
    // handle becomes visible.
    Binding binding = new Binding(
        this, level, terrain, capability, regional, request, terminalBounds, plan);
    server = serverInstance;
    current = binding;
    // The free Y values are the planned ground plus one, computed with addExact; the profile and
    // width figures in this message are fixed text.
    LOGGER.info(
        "DTC_ROAD_V4_PLAN_BOUND world_seed={} dimension={} regional_root_sha256={} request_root_sha256={} connection_root_sha256={} city={} direction={} terminal={}..{} profile=3-3-1-3-3 usable_width=13 carriageway_width=7 terminal_depth=9 chunks={} cached_chunk_markers={} city_surface_y={} terminal_final_xz={},{} terminal_final_ground_y={} terminal_first_free_y={} first_external_xz={},{} first_external_final_ground_y={} first_external_first_free_y={} first_external_road_y={} max_connection_cut_fill={}",
        regional.worldSeed(),
        regional.dimensionId(),
        regional.canonicalRootSha256(),
        request.canonicalRootSha256(),
        plan.canonicalRootSha256(),
        plan.cityId(),
        plan.direction(),
        terminalBounds.minX() + "," + terminalBounds.minZ(),
        terminalBounds.maxX() + "," + terminalBounds.maxZ(),
        plan.chunks(),
        binding.cachedMarkerCount(),
        pine.groundY(),
        sourceX,
        probeZ,
        sourceRaw,
        Math.addExact(sourceRaw, 1),
        firstX,
        probeZ,
        firstRaw,
        Math.addExact(firstRaw, 1),
        firstRoadY,
        maxConnectionCut);
    return Optional.of(binding);
  }

  /**
   * Unlike bindIfAvailable, any RuntimeException from matchesCurrent, such as a level identity
   * mismatch, is reported here as empty rather than propagated.
   */
  public synchronized Optional<Binding> currentFor(ServerLevel level) {
    Binding currentBinding = current;
    if (currentBinding == null || level == null) {
      return Optional.empty();
    }
    try {
      return currentBinding.matchesCurrent(level) ? Optional.of(currentBinding) : Optional.empty();
    } catch (RuntimeException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Does nothing when unbound; a different server object throws; otherwise both fields are
   * cleared, which makes every existing handle stale.
   */
  public synchronized void revoke(MinecraftServer expected) {
    if (server == null) {
      return;
    }
    // Compared by identity, so only the exact server instance that bound the plan can revoke it.
    if (server != expected) {
      throw new IllegalStateException("Cannot revoke another server's V4 Road plan");
    }
    current = null;
    server = null;
  }

  /**
   * Compares the level's seed with the plan's world seed, and the level's dimension string with
   * the plan's dimension id.
   */
  private static void requireLevelIdentity(ServerLevel level, MandatoryCapitalRegionsV4 regional) {
    if (level.m_7328_() != regional.worldSeed()
        || !level.m_46472_().m_135782_().toString().equals(regional.dimensionId())) {
      throw new IllegalStateException("Bound V4 Cities plan does not identify this Road level");
    }
  }

  /**
   * Field-by-field copy into the request's Bounds type, so terminal and capability bounds can be
   * compared with equals.
   */
  private static V4EarlyRoadPlanRequest.Bounds roadBounds(MandatoryCapitalRegionsV4.Bounds cities) {
    return new V4EarlyRoadPlanRequest.Bounds(cities.minX(), cities.minZ(), cities.maxX(), cities.maxZ());
  }

  /**
   * Lists the interior centerline stations at which the route changes direction;
   * stations on straight runs are excluded.
   */
  private static List<String> turnPoints(V4FirstConnectionPlan plan) {
    ArrayList<String> turns = new ArrayList<>();
    for (int index = 1; index + 1 < plan.centerline().size(); ++index) {
      V4FirstConnectionPlan.CenterlineStation previous = plan.centerline().get(index - 1);
      V4FirstConnectionPlan.CenterlineStation current = plan.centerline().get(index);
      V4FirstConnectionPlan.CenterlineStation next = plan.centerline().get(index + 1);
      // Steps are compared only by the sign of each axis. Example: for stations (0,0), (1,0),
      // (2,0), (2,1), index 1 has before (1,0) and after (1,0), so no turn; index 2 has before
      // (1,0) and after (0,1), so (2,y,0) is listed.
      int beforeX = Integer.compare(current.blockX(), previous.blockX());
      int beforeZ = Integer.compare(current.blockZ(), previous.blockZ());
      int afterX = Integer.compare(next.blockX(), current.blockX());
      int afterZ = Integer.compare(next.blockZ(), current.blockZ());
      if (beforeX != afterX || beforeZ != afterZ) {
        turns.add(current.blockX() + "," + current.roadY() + "," + current.blockZ());
      }
    }
    // Returned as an unmodifiable list for the log message.
    return List.copyOf(turns);
  }

  /**
   * Ordered by x and then z, so iterating the candidate TreeMap visits chunks in a deterministic
   * order.
   */
  private record CandidateChunk(int x, int z) implements Comparable<CandidateChunk> {
    @Override
    public int compareTo(CandidateChunk other) {
      int byX = Integer.compare(x, other.x);
      return byX == 0 ? Integer.compare(z, other.z) : byX;
    }
  }

  /**
   * Builds a chunk window east of the terminal and keeps the chunks where some registered
   * structure may start. It then loads each of those chunks, records every piece of every valid
   * start as a footprint, and resolves each start into either a target with an entry point or an
   * open target id.
   */
  private static ForeignStartScan scanForeignStructurePieces(
      ServerLevel level,
      V4EarlyRoadPlanRequest request,
      V4EarlyRoadPlanRequest.Bounds terminalBounds) {
    // Example: terminal X 92..100 and Z 40..52 gives centerZ 46, a window of X 92..196 and Z
    // 10..82, chunk X 5..12 and Z 0..5, so 8 × 6 = 48 candidate chunks.
    int centerZ = Math.floorDiv(
        Math.addExact(terminalBounds.minZ(), terminalBounds.maxZ()), 2);
    int minX = terminalBounds.minX();
    int maxX = Math.addExact(terminalBounds.maxX(), 96);
    // max(22, 36) is always 36, so the corridor reaches 36 blocks on each side of centerZ.
    int corridorRadius = Math.max(Math.addExact(16, 6), 36);
    int minZ = Math.subtractExact(centerZ, corridorRadius);
    int maxZ = Math.addExact(centerZ, corridorRadius);
    int minChunkX = Math.floorDiv(minX, 16);
    int maxChunkX = Math.floorDiv(maxX, 16);
    int minChunkZ = Math.floorDiv(minZ, 16);
    int maxChunkZ = Math.floorDiv(maxZ, 16);
    int candidateChunkCount = Math.multiplyExact(
        Math.addExact(Math.subtractExact(maxChunkX, minChunkX), 1),
        Math.addExact(Math.subtractExact(maxChunkZ, minChunkZ), 1));
    StructureManager structures = level.m_215010_();
    ChunkGeneratorStructureState generatorState = level.m_7726_().m_255415_();
    Registry<Structure> registry = level.m_9598_()
        .m_175515_(Registries.f_256944_);
    // Sorted by the same id string later used as structureId, so loop order and every counter are
    // reproducible whatever order the registry iterates in.
    List<Holder.Reference<Structure>> registeredStructures =
        registry.m_203611_()
            .sorted(Comparator.comparing(holder -> holder.m_205785_().m_135782_().toString()))
            .toList();
    int placementCount = 0;
    long placementChecks = 0L;
    long presenceChecks = 0L;
    TreeMap<CandidateChunk, TreeSet<String>> candidates = new TreeMap<>();
    // Cost is structures × placements × window chunks; placementChecks counts every such triple,
    // while presenceChecks counts only chunks the placement accepts.
    for (Holder.Reference<Structure> holder : registeredStructures) {
      List<StructurePlacement> placements =
          generatorState.m_255260_(holder);
      placementCount = Math.addExact(placementCount, placements.size());
      String structureId = holder.m_205785_().m_135782_().toString();
      for (StructurePlacement placement : placements) {
        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
          for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
            ++placementChecks;
            if (!placement.m_255071_(generatorState, chunkX, chunkZ)) {
              continue;
            }
            ++presenceChecks;
            StructureCheckResult result = structures.m_220473_(
                new ChunkPos(chunkX, chunkZ), holder.m_203334_(), false);
            // Any result other than START_NOT_PRESENT, including uncertain ones, keeps the chunk
            // as a candidate with evidence such as "id=RESULT".
            if (result != StructureCheckResult.START_NOT_PRESENT) {
              candidates.computeIfAbsent(new CandidateChunk(chunkX, chunkZ), chunk -> new TreeSet<>())
                  .add(structureId + "=" + result.name());
            }
          }
        }
      }
    }
    StructureResourceSnapshotPairResult snapshots = DtcRoadNetwork.structureResourceSnapshots();
    // With no snapshot pair the template registry stays null, and every start found later becomes
    // an open target.
    ReusableStructureTemplateRegistry templateRegistry = snapshots.pair()
        .map(pair -> pair.reusableTemplates().registry())
        .orElse(null);
    String resourcePairStatus = snapshots.failure().name();
    ForeignStructureWorldScope scope = new ForeignStructureWorldScope(
        level.m_7328_(), request.sourcePlanRootSha256());
    MinecraftStructureStartAdapter adapter = new MinecraftStructureStartAdapter();
    // Keyed by id string so the output lists come out sorted; a second piece with the same
    // structure id and identical box replaces the first.
    TreeMap<String, V4FirstConnectionPlanner.ForeignFootprint> footprints = new TreeMap<>();
    TreeMap<String, String> footprintEvidence = new TreeMap<>();
    TreeMap<String, V4FirstConnectionPlanner.ForeignTarget> targets = new TreeMap<>();
    TreeSet<String> openTargets = new TreeSet<>();
    int actualStarts = 0;
    int actualPieces = 0;

    // Only candidate chunks are requested; a null chunk or one that fails the status check aborts
    // the whole scan, and that exception propagates out of bindIfAvailable.
    for (Map.Entry<CandidateChunk, TreeSet<String>> candidate : candidates.entrySet()) {
      CandidateChunk key = candidate.getKey();
      ChunkAccess chunk = level.m_7726_().m_7587_(
          key.x(), key.z(), ChunkStatus.f_62315_, true);
      if (chunk == null || !chunk.m_284331_().m_62427_(ChunkStatus.f_62315_)) {
        throw new IllegalStateException("V4_ROAD_STRUCTURE_STARTS_UNAVAILABLE");
      }
      Map<Structure, StructureStart> starts = chunk.m_6633_();
      if (starts == null) {
        throw new IllegalStateException("V4_ROAD_NULL_STRUCTURE_STARTS");
      }
      for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
        Structure structure = entry.getKey();
        StructureStart start = entry.getValue();
        if (structure == null || start == null) {
          throw new IllegalStateException("V4_ROAD_INVALID_STRUCTURE_START");
        }
        // The shared StructureStart.f_73561_ instance is skipped without being counted; starts
        // failing m_73603_ or whose own structure differs from the map key are logged and skipped.
        if (start == StructureStart.f_73561_) {
          continue;
        }
        if (!start.m_73603_()) {
          LOGGER.debug(
              "DTC_ROAD_V4_IGNORED_INVALID_STRUCTURE_START candidate_chunk={},{}",
              key.x(),
              key.z());
          continue;
        }
        if (start.m_226861_() != structure) {
          LOGGER.warn(
              "DTC_ROAD_V4_IGNORED_UNSTABLE_STRUCTURE_START candidate_chunk={},{} world_start_aborted=false",
              key.x(),
              key.z());
          continue;
        }
        // Counts only starts that passed all three checks above.
        ++actualStarts;
        // Every structure missing from the registry shares the fixed placeholder id.
        String structureId =
            registry.m_7981_(structure) == null
                ? "unregistered:structure"
                : registry.m_7981_(structure).toString();
        List<StructurePiece> pieces = start.m_73602_();
        if (pieces == null) {
          throw new IllegalStateException("V4_ROAD_NULL_STRUCTURE_PIECES");
        }
        // The instance id hashes the structure id, start chunk, piece count, each piece's six box
        // values, and finally the capture root or a placeholder. The same start with the same
        // pieces therefore always yields the same id.
        CanonicalSha256 targetIdentity = new CanonicalSha256(
                "dtc-road-network:v4-foreign-target-instance:v1")
            .put(structureId)
            .put(key.x())
            .put(key.z())
            .put(pieces.size());
        // Every piece becomes a footprint the planner must avoid; overlap with a city or the
        // terminal only decides whether the start can become a routable target.
        boolean overlapsCityTerrain = false;
        for (StructurePiece piece : pieces) {
          ++actualPieces;
          if (piece == null || piece.m_73547_() == null) {
            throw new IllegalStateException("V4_ROAD_NULL_STRUCTURE_PIECE");
          }
          BoundingBox pieceBox = piece.m_73547_();
          targetIdentity
              .put(pieceBox.m_162395_())
              .put(pieceBox.m_162396_())
              .put(pieceBox.m_162398_())
              .put(pieceBox.m_162399_())
              .put(pieceBox.m_162400_())
              .put(pieceBox.m_162401_());
          TreeSet<String> reservedOwners =
              reservedOwners(request, pieceBox);
          boolean terminalOverlap = intersects(
              terminalBounds, pieceBox);
          if (!reservedOwners.isEmpty() || terminalOverlap) {
            overlapsCityTerrain = true;
            String footprint = structureId
                + " start=" + key.x() + "," + key.z()
                + " piece=" + pieceBox.m_162395_() + "," + pieceBox.m_162396_()
                + "," + pieceBox.m_162398_()
                + ".." + pieceBox.m_162399_() + "," + pieceBox.m_162400_()
                + "," + pieceBox.m_162401_()
                + " city_owners=" + reservedOwners
                + " terminal=" + terminalOverlap;
            LOGGER.warn(
                "DTC_ROAD_V4_PROTECTED_FOREIGN_FOOTPRINT {} preventive_owner=b7_cities/dtc_biomes_structure_generation action=OPEN_NO_WRITE world_start_aborted=false",
                footprint);
          }
          String footprintId =
              structureId + "@" + pieceBox.m_162395_() + ","
                  + pieceBox.m_162396_() + "," + pieceBox.m_162398_()
                  + ".." + pieceBox.m_162399_() + ","
                  + pieceBox.m_162400_() + "," + pieceBox.m_162401_();
          // Only the X and Z extents go into the footprint; these are the same box values that
          // reservedOwners and intersects compare as X and Z.
          footprints.put(footprintId, new V4FirstConnectionPlanner.ForeignFootprint(
              structureId,
              pieceBox.m_162395_(),
              pieceBox.m_162398_(),
              pieceBox.m_162399_(),
              pieceBox.m_162401_()));
          footprintEvidence.put(
              footprintId,
              footprintId
                  + ":reserved_overlap=" + (!reservedOwners.isEmpty())
                  + ":terminal_overlap=" + terminalOverlap);
        }
        // captured stays null when capture throws, which sends the start to the open-target branch
        // below.
        CapturedForeignStructureStart captured = null;
        try {
          captured = adapter.captureEnumerated(
              structure,
              start,
              level.m_9598_(),
              level.m_46472_(),
              new ChunkKey(key.x(), key.z()),
              scope,
              ForeignStructureStartLimits.hardLimits());
          targetIdentity.put(captured.instanceIdentityRootSha256());
        } catch (RuntimeException captureIgnored) {
          // The piece footprints above are kept even when the capture fails; the target
          // itself becomes an open target below.
          targetIdentity.put("<unstable-capture>");
        }
        String instanceId = targetIdentity.finish();
        // A start touching city terrain, the terminal, a missing template registry or a failed
        // capture is never routed to and is listed only as open.
        if (overlapsCityTerrain || templateRegistry == null || captured == null) {
          openTargets.add(instanceId);
          continue;
        }
        // phase names the last step reached, so the catch block's log shows where resolution
        // stopped.
        String phase = "canonical_identity";
        try {
          ReusableStructureTemplateIdentity actualIdentity =
              ReusableStructureTemplateIdentity.from(captured);
          phase = "template_lookup";
          // An unknown template yields an open target; the log shows the actual identity and at
          // most four registered ones.
          ReusableStructureConnectionTemplate template = templateRegistry.lookup(actualIdentity)
              .orElse(null);
          if (template == null) {
            openTargets.add(instanceId);
            LOGGER.warn(
                "DTC_ROAD_V4_OPEN_TARGET target_id={} structure={} start_chunk={},{} stage={} reason=UNKNOWN_TEMPLATE detail=canonical_identity_not_registered actual_identity={} registered_identities={}",
                instanceId,
                structureId,
                key.x(),
                key.z(),
                phase,
                reusableIdentityFields(actualIdentity),
                registeredIdentityEvidence(templateRegistry));
            continue;
          }
          phase = "entry_transform";
          // A missing bounding box or transform throws here and is caught below with phase
          // entry_transform.
          BlockBox box = captured.observation().boundingBox().orElseThrow();
          StructurePlacementTransform transform = captured.placementTransform().orElseThrow();
          EntryPoint entryPoint = template.entry().translateTo(box, actualIdentity.footprint(), transform);
          phase = "target_model";
          // The target's footprint is the captured whole bounding box rather than the individual
          // pieces recorded above.
          V4FirstConnectionPlanner.ForeignFootprint boundingFootprint =
              new V4FirstConnectionPlanner.ForeignFootprint(
                  structureId,
                  box.minX(),
                  box.minZ(),
                  box.maxX(),
                  box.maxZ());
          // Targets are keyed by instance id; the entry point is translated from the template's
          // entry using the box, the footprint and the placement transform.
          targets.put(instanceId, new V4FirstConnectionPlanner.ForeignTarget(
              instanceId,
              structureId,
              template.rootSha256(),
              template.explicitRoadClass(),
              template.role(),
              template.vehicle(),
              key.x(),
              key.z(),
              boundingFootprint,
              entryPoint.x(),
              entryPoint.y(),
              entryPoint.z(),
              entryPoint.orientation(),
              entryPoint.width()));
          phase = "resolved_log";
          LOGGER.info(
              "DTC_ROAD_V4_RESOLVED_TARGET target_id={} structure={} start_chunk={},{} rotation={} mirror={} canonical_template={} entry={},{},{} orientation={} width={} piece_box={},{},{}..{},{},{} identity={}",
              instanceId,
              structureId,
              key.x(),
              key.z(),
              transform.rotation(),
              transform.mirror(),
              actualIdentity.rootSha256(),
              entryPoint.x(),
              entryPoint.y(),
              entryPoint.z(),
              entryPoint.orientation(),
              entryPoint.width(),
              box.minX(),
              box.minY(),
              box.minZ(),
              box.maxX(),
              box.maxY(),
              box.maxZ(),
              reusableIdentityFields(actualIdentity));
        } catch (RuntimeException unresolvedTarget) {
          // A captured but unresolved start becomes an open target; its piece
          // footprints were already recorded above.
          openTargets.add(instanceId);
          LOGGER.warn(
              "DTC_ROAD_V4_OPEN_TARGET target_id={} structure={} start_chunk={},{} stage={} reason={} detail={}",
              instanceId,
              structureId,
              key.x(),
              key.z(),
              phase,
              unresolvedTarget.getClass().getSimpleName(),
              boundedLogDetail(unresolvedTarget.getMessage()));
        }
      }
    }
    // One evidence string per candidate chunk, in chunk order, such as "5,0=[id=RESULT]".
    ArrayList<String> candidateEvidence = new ArrayList<>();
    candidates.forEach(
        (chunk, evidence) ->
            candidateEvidence.add(chunk.x() + "," + chunk.z() + "=" + evidence));
    // All collections are copied into unmodifiable lists, each in its TreeMap or TreeSet key
    // order.
    return new ForeignStartScan(
        minChunkX + "," + minChunkZ + ".." + maxChunkX + "," + maxChunkZ,
        candidateChunkCount,
        registeredStructures.size(),
        placementCount,
        placementChecks,
        presenceChecks,
        candidates.size(),
        actualStarts,
        actualPieces,
        List.copyOf(footprints.values()),
        List.copyOf(targets.values()),
        List.copyOf(openTargets),
        resourcePairStatus,
        List.copyOf(candidateEvidence),
        List.copyOf(footprintEvidence.values()));
  }

  /**
   * Returns the stable city ids of protection zones whose row spans overlap the box in X and Z.
   * Zones whose bounds miss the box are rejected first. The early break relies on rowSpans being
   * ordered by ascending z: for a box with Z 15..18, rows below 15 are skipped and the first row
   * above 18 ends the scan.
   */
  private static TreeSet<String> reservedOwners(
      V4EarlyRoadPlanRequest request, BoundingBox box) {
    TreeSet<String> owners = new TreeSet<>();
    for (V4EarlyRoadPlanRequest.ProtectionZoneRequirement zone : request.protectionZones()) {
      V4EarlyRoadPlanRequest.Bounds bounds = zone.footprint().bounds();
      if (bounds.maxX() < box.m_162395_() || bounds.minX() > box.m_162399_()
          || bounds.maxZ() < box.m_162398_() || bounds.minZ() > box.m_162401_()) {
        continue;
      }
      for (V4EarlyRoadPlanRequest.RowSpan span : zone.footprint().rowSpans()) {
        if (span.z() < box.m_162398_()) {
          continue;
        }
        if (span.z() > box.m_162401_()) {
          break;
        }
        // One overlapping row is enough to add the owner, so the rest of that zone's rows are not
        // checked.
        if (span.maxX() >= box.m_162395_() && span.minX() <= box.m_162399_()) {
          owners.add(zone.stableCityId());
          break;
        }
      }
    }
    return owners;
  }

  /**
   * Inclusive on all sides; terminal maxX 100 and piece minX 100 share a column and count as
   * overlapping.
   */
  private static boolean intersects(V4EarlyRoadPlanRequest.Bounds bounds, BoundingBox box) {
    return bounds.maxX() >= box.m_162395_() && bounds.minX() <= box.m_162399_()
        && bounds.maxZ() >= box.m_162398_() && bounds.minZ() <= box.m_162401_();
  }

  /**
   * Caps the detail at 192 code points; a longer message is cut off without a marker.
   */
  private static String boundedLogDetail(String detail) {
    if (detail == null || detail.isBlank()) {
      return "<no-message>";
    }
    // ISO control characters, including newlines, are replaced with '_'.
    StringBuilder bounded = new StringBuilder(Math.min(detail.length(), 192));
    detail.codePoints().limit(192L).forEach(codePoint ->
        bounded.appendCodePoint(Character.isISOControl(codePoint) ? '_' : codePoint));
    return bounded.toString();
  }

  /**
   * Pipe-separated identity fields used only in log messages.
   */
  private static String reusableIdentityFields(ReusableStructureTemplateIdentity identity) {
    return identity.structureId()
        + "|" + identity.dimension()
        + "|" + identity.footprint().width()
        + "x" + identity.footprint().height()
        + "x" + identity.footprint().depth()
        + "|pieces=" + identity.pieceCount()
        + "|geometry=" + identity.normalizedPieceGeometryRootSha256();
  }

  /**
   * Lists the first four registered identities and then a count of the rest; six templates give
   * four entries plus "<2 more>", while exactly four give no suffix.
   */
  private static List<String> registeredIdentityEvidence(ReusableStructureTemplateRegistry registry) {
    ArrayList<String> evidence = new ArrayList<>();
    int included = 0;
    for (ReusableStructureConnectionTemplate template : registry.templates()) {
      if (included == 4) {
        evidence.add("<" + (registry.templates().size() - included) + " more>");
        break;
      }
      evidence.add(reusableIdentityFields(template.identity()));
      ++included;
    }
    return List.copyOf(evidence);
  }

  /**
   * Counters, evidence and planner inputs produced by one scan; bindIfAvailable logs the counters
   * and evidence and passes the three planner lists on.
   */
  private record ForeignStartScan(
      String chunkWindow,
      int candidateChunkCount,
      int registeredStructures,
      int placements,
      long placementChecks,
      long presenceChecks,
      int structureStartChunks,
      int actualStarts,
      int actualPieces,
      List<V4FirstConnectionPlanner.ForeignFootprint> footprints,
      List<V4FirstConnectionPlanner.ForeignTarget> targets,
      List<String> openTargetIds,
      String resourcePairStatus,
      List<String> candidates,
      List<String> footprintEvidence) {}

  /**
   * The terminal corner must be authorized by the capability, every gateway column must lie inside
   * the terminal, and no other column may be a reserved city column. The gateway column count must
   * equal width × height; the message names 9x13, which is 117 columns.
   */
  private static void requireStaticOwnership(
      V4EarlyRoadPlanRequest request,
      V4EarlyRoadPlanRequest.Bounds terminalBounds,
      DtcV4GatewayRoadWriteCapability gatewayCapability,
      V4FirstConnectionPlan plan) {
    if (!gatewayCapability.authorizesColumn(
        terminalBounds.minX(), terminalBounds.minZ())) {
      throw new IllegalStateException("V4 Road terminal capability rejected its own corner");
    }
    int terminalColumns = 0;
    for (V4FirstConnectionPlan.RoadColumn column : plan.columns()) {
      if (column.citiesGatewayColumn()) {
        ++terminalColumns;
        if (!contains(terminalBounds, column.blockX(), column.blockZ())) {
          throw new IllegalStateException("V4 Road terminal column lacks Cities write authority");
        }
        continue;
      }
      if (request.isReservedColumn(column.blockX(), column.blockZ())) {
        throw new IllegalStateException("V4 external Road column overlaps an actual city reservation");
      }
    }
    // The product is taken in long, so it cannot overflow the int count it is compared with.
    if (terminalColumns != Math.multiplyExact((long) terminalBounds.width(), (long) terminalBounds.height())) {
      throw new IllegalStateException("V4 Road plan does not cover the complete 9x13 Cities terminal");
    }
  }

  /**
   * Inclusive on both ends of each axis.
   */
  private static boolean contains(V4EarlyRoadPlanRequest.Bounds bounds, int x, int z) {
    return x >= bounds.minX() && x <= bounds.maxX()
        && z >= bounds.minZ() && z <= bounds.maxZ();
  }

  /**
   * Handle to one bound plan. The plan data never changes after construction; only appliedColumns
   * grows during the server session. Every public accessor first checks that the owner still
   * publishes this instance.
   */
  public static final class Binding {
    private final V4RoadRuntimePlanBinding owner;
    private final ServerLevel level;
    private final DtcV4TerrainView terrain;
    private final DtcV4GatewayRoadWriteCapability gatewayCapability;
    private final MandatoryCapitalRegionsV4 regional;
    private final V4EarlyRoadPlanRequest request;
    private final V4EarlyRoadPlanRequest.Bounds terminalBounds;
    private final V4FirstConnectionPlan plan;
    /**
     * One marker per plan chunk, built once in the constructor and never modified.
     */
    private final Map<ChunkKey, DeferredCurrentChunkMarkerCodec.Marker> markers;
    /**
     * Guarded by the owner's monitor; the first recorded column list for a chunk is kept for the
     * rest of the session.
     */
    private final Map<ChunkKey, List<V4FirstConnectionPlan.RoadColumn>> appliedColumns =
        new LinkedHashMap<>();

    private Binding(
        V4RoadRuntimePlanBinding owner,
        ServerLevel level,
        DtcV4TerrainView terrain,
        DtcV4GatewayRoadWriteCapability gatewayCapability,
        MandatoryCapitalRegionsV4 regional,
        V4EarlyRoadPlanRequest request,
        V4EarlyRoadPlanRequest.Bounds terminalBounds,
        V4FirstConnectionPlan plan) {
      this.owner = Objects.requireNonNull(owner, "owner");
      this.level = Objects.requireNonNull(level, "level");
      this.terrain = Objects.requireNonNull(terrain, "terrain");
      this.gatewayCapability =
          Objects.requireNonNull(gatewayCapability, "gateway capability");
      this.regional = Objects.requireNonNull(regional, "regional plan");
      this.request = Objects.requireNonNull(request, "early request");
      this.terminalBounds = Objects.requireNonNull(terminalBounds, "terminal bounds");
      this.plan = Objects.requireNonNull(plan, "connection plan");
      // Markers are derived from the constructor arguments alone, so a Binding that throws here is
      // never published.
      this.markers = createMarkers(request, regional, plan);
    }

    /**
     * Goes through currentFor, which runs the full matchesCurrent check including the
     * server-thread test, whereas plan() only checks identity.
     */
    public V4EarlyRoadPlanRequest request() {
      if (!requireCurrent(level)) {
        throw new IllegalStateException("V4 Road plan handle is stale");
      }
      return request;
    }

    /**
     * Lighter check: only that the owner still publishes this handle, with no thread or level
     * test.
     */
    public V4FirstConnectionPlan plan() {
      synchronized (owner) {
        if (owner.current != this) {
          throw new IllegalStateException("V4 Road plan handle is stale");
        }
        return plan;
      }
    }

    public DtcV4TerrainView terrain() {
      if (!requireCurrent(level)) {
        throw new IllegalStateException("V4 Road terrain handle is stale");
      }
      return terrain;
    }

    /**
     * Null, another level or any mismatch, including one that throws inside matchesCurrent, all
     * give false.
     */
    public boolean requireCurrent(ServerLevel sessionLevel) {
      return sessionLevel != null && owner.currentFor(sessionLevel).orElse(null) == this;
    }

    /**
     * Re-checks that this binding is still the current one for the given level, its
     * server and the server thread.
     */
    boolean sessionStillBound(ServerLevel sessionLevel) {
      synchronized (owner) {
        // Unlike matchesCurrent, this also requires the server's level for this dimension key to
        // be this very level, and it does not re-read the regional plan.
        return sessionLevel != null
            && sessionLevel == level
            && sessionLevel.m_7654_() != null
            && sessionLevel.m_7654_() == owner.server
            && owner.current == this
            && sessionLevel.m_7654_().m_18695_()
            && sessionLevel.m_7654_().m_129880_(sessionLevel.m_46472_())
                == sessionLevel;
      }
    }

    /**
     * The copy is taken before the session check, so null columns fail even when stale. A chunk
     * outside the plan, or a column list that differs in content or order, returns false.
     */
    public boolean authorizesColumns(ChunkKey key, Collection<V4FirstConnectionPlan.RoadColumn> columns) {
      Objects.requireNonNull(key, "chunk");
      List<V4FirstConnectionPlan.RoadColumn> toMaterialize =
          List.copyOf(Objects.requireNonNull(columns, "columns"));
      if (!sessionStillBound(level)) {
        return false;
      }
      List<V4FirstConnectionPlan.RoadColumn> chunkPlan = plan().columnsIn(key).orElse(null);
      return chunkPlan != null && chunkPlan.equals(toMaterialize);
    }

    /**
     * The plan() call is made for its stale check, which throws before any marker is handed out.
     */
    DeferredCurrentChunkMarkerCodec.Marker markerFor(ChunkKey key) {
      Objects.requireNonNull(key, "chunk");
      plan();
      DeferredCurrentChunkMarkerCodec.Marker marker = markers.get(key);
      if (marker == null) {
        throw new IllegalArgumentException("V4 chunk is not part of the bound connection");
      }
      return marker;
    }

    int cachedMarkerCount() {
      return markers.size();
    }

    /**
     * Throws if the plan lists a chunk without columns. Map.copyOf does not keep insertion order,
     * so the map is used only for lookups by key.
     */
    private static Map<ChunkKey, DeferredCurrentChunkMarkerCodec.Marker> createMarkers(
        V4EarlyRoadPlanRequest request,
        MandatoryCapitalRegionsV4 regional,
        V4FirstConnectionPlan plan) {
      LinkedHashMap<ChunkKey, DeferredCurrentChunkMarkerCodec.Marker> result = new LinkedHashMap<>();
      for (ChunkKey key : plan.chunks()) {
        List<V4FirstConnectionPlan.RoadColumn> columns = plan.columnsIn(key).orElseThrow();
        result.put(key, new DeferredCurrentChunkMarkerCodec.Marker(
            request.dimensionId(),
            key.x(),
            key.z(),
            regional.canonicalRootSha256(),
            request.canonicalRootSha256(),
            plan.canonicalRootSha256(),
            chunkWorkRoot(plan, key, columns)));
      }
      return Map.copyOf(result);
    }

    /**
     * Hashes the plan root, chunk coordinates, column count and every column's position, heights,
     * surface kind, palette material and gateway flag, so a change to any column changes the
     * chunk's work root.
     */
    private static String chunkWorkRoot(
        V4FirstConnectionPlan plan,
        ChunkKey key,
        List<V4FirstConnectionPlan.RoadColumn> columns) {
      CanonicalSha256 identity = new CanonicalSha256(
              "dtc-road-network:v4-live-chunk-work:weathered-vanilla-v3")
          .put(plan.canonicalRootSha256())
          .put(key.x())
          .put(key.z())
          .put(columns.size());
      for (V4FirstConnectionPlan.RoadColumn column : columns) {
        identity.put(column.blockX())
            .put(column.blockZ())
            .put(column.naturalGroundY())
            .put(column.roadY())
            .put(column.surfaceKind().name())
            .put(V4RoadSurfacePalette.materialFor(column).name())
            .put(column.citiesGatewayColumn());
      }
      return identity.finish();
    }

    /**
     * Records a chunk's columns after a write. It throws if the handle is stale, if the columns
     * differ from the plan, or if the chunk was already recorded with different columns; an
     * identical repeat is accepted.
     */
    public void recordMaterialized(
        ChunkKey key, Collection<V4FirstConnectionPlan.RoadColumn> columns) {
      Objects.requireNonNull(key, "chunk");
      // Copied before taking the lock, so later changes to the caller's collection cannot alter
      // what is compared or stored.
      List<V4FirstConnectionPlan.RoadColumn> materialized = List.copyOf(columns);
      synchronized (owner) {
        if (owner.current != this) {
          throw new IllegalStateException("V4 Road binding became stale after write");
        }
        List<V4FirstConnectionPlan.RoadColumn> planned = plan.columnsIn(key).orElseThrow(() ->
            new IllegalStateException("Materialized V4 chunk left the current route"));
        if (!planned.equals(materialized)) {
          throw new IllegalStateException("Materialized V4 columns differ from the current route");
        }
        List<V4FirstConnectionPlan.RoadColumn> previous = appliedColumns.putIfAbsent(key, materialized);
        if (previous != null && !previous.equals(materialized)) {
          throw new IllegalStateException("V4 materialized chunk changed within one server session");
        }
      }
    }

    /**
     * Cheap identity checks run first, then the thread test, then the regional plan is read again.
     * requireLevelIdentity may throw here instead of returning false.
     */
    private boolean matchesCurrent(ServerLevel sessionLevel) {
      if (sessionLevel != level
          || sessionLevel.m_7654_() != owner.server
          || owner.current != this) {
        return false;
      }
      if (sessionLevel.m_7654_() == null || !sessionLevel.m_7654_().m_18695_()) {
        return false;
      }
      MandatoryCapitalRegionsV4 newRegional = terrain.regionalPlan();
      requireLevelIdentity(sessionLevel, newRegional);
      MandatoryCapitalRegionsV4.Bounds authority = gatewayCapability.bounds();
      // The regional plan is compared by identity, so a newly published plan object fails even if
      // its content is equal; the remaining checks tie the request and plan to that regional root,
      // seed and dimension.
      return newRegional == regional
          && terminalBounds.equals(roadBounds(authority))
          && request.sourcePlanRootSha256().equals(regional.canonicalRootSha256())
          && request.worldSeed() == regional.worldSeed()
          && request.dimensionId().equals(regional.dimensionId())
          && plan.sourceRequestRootSha256().equals(request.canonicalRootSha256());
    }
  }
}
