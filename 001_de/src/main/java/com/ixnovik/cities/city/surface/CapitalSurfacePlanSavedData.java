package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Saved capital surface plan, stored as canonical NBT guarded by a SHA-256 root digest. */
public final class CapitalSurfacePlanSavedData extends Port211.CodecSavedData {
  public static final String SCHEMA = "dtc-cities-capital-surface-plan-v1";
  public static final ResourceLocation ID =
      ResourceLocation.fromNamespaceAndPath("b7_cities", "capital_surface_plan");

  private static final Set<String> ROOT_FIELDS =
      Set.of("schema", "identity", "policy", "connections", "plan_root_sha256");
  private static final Set<String> CONNECTION_FIELDS = Set.of("placement_id", "building_id",
      "entrance_anchor_id", "authored_entrance", "entrance_direction", "frontage_id",
      "authored_frontage", "frontage_direction", "road_profile_id", "width_blocks",
      "native_vertical_offset", "road_access_chunk_x", "road_access_chunk_z",
      "road_access_position", "centerline", "surface_cells");

  public static final Codec<CapitalSurfacePlanSavedData> CODEC =
      CompoundTag.f_128325_.flatXmap(CapitalSurfacePlanSavedData::decode,
      CapitalSurfacePlanSavedData::encode);

  public static final Port211.SavedType<CapitalSurfacePlanSavedData> TYPE = new Port211.SavedType<>(ID, () -> {
    throw new IllegalStateException("Surface plans require explicit new-world authorization");
  }, CODEC);

  private final CapitalSurfacePlan plan;

  private CapitalSurfacePlanSavedData(CapitalSurfacePlan plan) {
    this.plan = Objects.requireNonNull(plan, "capital surface plan");
  }

  public static CapitalSurfacePlanSavedData from(CapitalSurfacePlan plan) {
    return new CapitalSurfacePlanSavedData(plan);
  }

  public CapitalSurfacePlan plan() {
    return plan;
  }

  public String rootSha256() {
    return digest(body(plan));
  }

  private static DataResult<CompoundTag> encode(CapitalSurfacePlanSavedData data) {
    CompoundTag tag = body(data.plan);
    tag.m_128359_("plan_root_sha256", digest(tag));
    return DataResult.success(tag);
  }

  private static DataResult<CapitalSurfacePlanSavedData> decode(CompoundTag tag) {
    try {
      fields(tag, ROOT_FIELDS);
      if (!SCHEMA.equals(string(tag, "schema"))) {
        throw new IllegalArgumentException("Unsupported capital surface schema");
      }
      String rootSha = CapitalSurfacePlan.requireSha256(
          string(tag, "plan_root_sha256"), "surface plan root");
      CompoundTag rootCopy = tag.m_6426_();
      rootCopy.m_128473_("plan_root_sha256");
      if (!rootSha.equals(digest(rootCopy))) {
        throw new IllegalArgumentException("Capital surface plan digest differs");
      }

      CompoundTag identityTag = compound(tag, "identity");
      fields(identityTag, Set.of("world_seed", "layout_root_sha256", "catalog_root_sha256",
          "native_asset_root_sha256"));
      if (!(identityTag.m_128423_("world_seed") instanceof LongTag)) {
        throw new IllegalArgumentException("Surface world seed is not a LongTag");
      }
      CompoundTag policyTag = compound(tag, "policy");
      fields(policyTag, Set.of("id", "root_sha256"));

      ListTag connectionList = list(tag, "connections", 4096);
      Map<String, BuildingRoadConnectionPlanner.ConnectionPlan> connections = new TreeMap<>();
      for (Tag element : connectionList) {
        if (!(element instanceof CompoundTag connectionTag)) {
          throw new IllegalArgumentException("Surface connection is not a CompoundTag");
        }
        BuildingRoadConnectionPlanner.ConnectionPlan connection = decodeConnection(connectionTag);
        if (connections.put(connection.placementId(), connection) != null) {
          throw new IllegalArgumentException("Duplicate persisted surface connection");
        }
      }
      CapitalSurfacePlan plan = new CapitalSurfacePlan(
          new CapitalSurfacePlan.Identity(
              Port211.getLong(identityTag, "world_seed").orElseThrow(),
              string(identityTag, "layout_root_sha256"),
              string(identityTag, "catalog_root_sha256"),
              string(identityTag, "native_asset_root_sha256")),
          new CapitalSurfacePlan.SurfacePolicyIdentity(
              string(policyTag, "id"), string(policyTag, "root_sha256")),
          connections);
      // Re-encoding must reproduce the stored tag exactly, so only canonical data is accepted.
      if (!body(plan).equals(rootCopy)) {
        throw new IllegalArgumentException("Surface list/write ordering or canonical encoding differs");
      }
      return DataResult.success(from(plan));
    } catch (RuntimeException exception) {
      return DataResult.error(() -> "Invalid capital surface plan: " + exception.getMessage());
    }
  }

  private static CompoundTag body(CapitalSurfacePlan plan) {
    CompoundTag result = new CompoundTag();
    result.m_128359_("schema", SCHEMA);

    CompoundTag identityTag = new CompoundTag();
    identityTag.m_128356_("world_seed", plan.identity().worldSeed());
    identityTag.m_128359_("layout_root_sha256", plan.identity().layoutRootSha256());
    identityTag.m_128359_("catalog_root_sha256", plan.identity().catalogRootSha256());
    identityTag.m_128359_("native_asset_root_sha256", plan.identity().nativeAssetRootSha256());
    result.m_128365_("identity", identityTag);

    CompoundTag policyTag = new CompoundTag();
    policyTag.m_128359_("id", plan.policy().id());
    policyTag.m_128359_("root_sha256", plan.policy().rootSha256());
    result.m_128365_("policy", policyTag);

    ListTag connectionList = new ListTag();
    plan.connections().values().forEach(connection -> connectionList.add(encodeConnection(connection)));
    result.m_128365_("connections", connectionList);
    return result;
  }

  private static CompoundTag encodeConnection(BuildingRoadConnectionPlanner.ConnectionPlan plan) {
    CompoundTag connection = new CompoundTag();
    connection.m_128359_("placement_id", plan.placementId());
    connection.m_128359_("building_id", plan.buildingId());
    connection.m_128359_("entrance_anchor_id", plan.entranceAnchorId());
    connection.m_128365_("authored_entrance", point(plan.authoredEntrance()));
    connection.m_128359_("entrance_direction", plan.entranceDirection().name());
    connection.m_128359_("frontage_id", plan.frontageId());
    connection.m_128365_("authored_frontage", point(plan.authoredFrontage()));
    connection.m_128359_("frontage_direction", plan.frontageDirection().name());
    connection.m_128359_("road_profile_id", plan.roadProfileId());
    connection.m_128405_("width_blocks", plan.widthBlocks());
    connection.m_128405_("native_vertical_offset", plan.nativeVerticalOffset());
    connection.m_128405_("road_access_chunk_x", plan.roadAccessChunk().x());
    connection.m_128405_("road_access_chunk_z", plan.roadAccessChunk().z());
    connection.m_128365_("road_access_position", point(plan.roadAccessPosition()));

    ListTag centerlineList = new ListTag();
    for (BuildingRoadConnectionPlanner.CorridorStep step : plan.centerline()) {
      CompoundTag stepTag = new CompoundTag();
      stepTag.m_128365_("position", point(step.traversalPosition()));
      stepTag.m_128405_("authored_template", step.authoredTemplate() ? 1 : 0);
      stepTag.m_128405_("descending_step", step.descendingStep() ? 1 : 0);
      centerlineList.add(stepTag);
    }
    connection.m_128365_("centerline", centerlineList);

    ListTag surfaceCellList = new ListTag();
    for (BuildingRoadConnectionPlanner.SurfaceCell cell : plan.generatedSurfaceCells()) {
      CompoundTag cellTag = new CompoundTag();
      cellTag.m_128365_("position", point(cell.position()));
      cellTag.m_128359_("kind", cell.kind().name());
      cellTag.m_128359_("stair_ascending_direction", cell.stairAscendingDirection()
          .map(Enum::name).orElse(""));
      cellTag.m_128405_("clearance_blocks", cell.clearanceBlocks());
      surfaceCellList.add(cellTag);
    }
    connection.m_128365_("surface_cells", surfaceCellList);
    return connection;
  }

  private static BuildingRoadConnectionPlanner.ConnectionPlan decodeConnection(CompoundTag tag) {
    fields(tag, CONNECTION_FIELDS);
    List<BuildingRoadConnectionPlanner.CorridorStep> centerline = new ArrayList<>();
    for (Tag element : list(tag, "centerline", 2048)) {
      if (!(element instanceof CompoundTag stepTag)) {
        throw new IllegalArgumentException("Surface centerline step is not a compound");
      }
      fields(stepTag, Set.of("position", "authored_template", "descending_step"));
      centerline.add(new BuildingRoadConnectionPlanner.CorridorStep(
          point(stepTag, "position"), bool(stepTag, "authored_template"),
          bool(stepTag, "descending_step")));
    }

    List<BuildingRoadConnectionPlanner.SurfaceCell> surfaceCells = new ArrayList<>();
    for (Tag element : list(tag, "surface_cells", 262144)) {
      if (!(element instanceof CompoundTag cellTag)) {
        throw new IllegalArgumentException("Surface support cell is not a compound");
      }
      fields(cellTag, Set.of("position", "kind", "stair_ascending_direction", "clearance_blocks"));
      String direction = string(cellTag, "stair_ascending_direction");
      surfaceCells.add(new BuildingRoadConnectionPlanner.SurfaceCell(
          point(cellTag, "position"),
          BuildingRoadConnectionPlanner.SurfaceKind.valueOf(string(cellTag, "kind")),
          direction.isEmpty() ? Optional.empty() : Optional.of(PrimaryTraderSite.Direction.valueOf(direction)),
          integer(cellTag, "clearance_blocks")));
    }
    return new BuildingRoadConnectionPlanner.ConnectionPlan(
        string(tag, "placement_id"), string(tag, "building_id"),
        string(tag, "entrance_anchor_id"), point(tag, "authored_entrance"),
        PrimaryTraderSite.Direction.valueOf(string(tag, "entrance_direction")),
        string(tag, "frontage_id"), point(tag, "authored_frontage"),
        PrimaryTraderSite.Direction.valueOf(string(tag, "frontage_direction")),
        string(tag, "road_profile_id"), integer(tag, "width_blocks"),
        integer(tag, "native_vertical_offset"),
        new CityChunk(integer(tag, "road_access_chunk_x"), integer(tag, "road_access_chunk_z")),
        point(tag, "road_access_position"), centerline, surfaceCells);
  }

  private static IntArrayTag point(CityBlockPoint point) {
    return new IntArrayTag(new int[] {point.x(), point.y(), point.z()});
  }

  private static CityBlockPoint point(CompoundTag tag, String key) {
    if (!(tag.m_128423_(key) instanceof IntArrayTag intArray) || intArray.m_128648_().length != 3) {
      throw new IllegalArgumentException(key + " is not a three-int point");
    }
    int[] coords = intArray.m_128648_();
    return new CityBlockPoint(coords[0], coords[1], coords[2]);
  }

  private static void fields(CompoundTag tag, Set<String> expectedFields) {
    if (!tag.m_128431_().equals(expectedFields)) {
      throw new IllegalArgumentException("Surface NBT field set differs: " + tag.m_128431_());
    }
  }

  private static CompoundTag compound(CompoundTag tag, String key) {
    if (!(tag.m_128423_(key) instanceof CompoundTag compound)) {
      throw new IllegalArgumentException(key + " is not a CompoundTag");
    }
    return compound;
  }

  private static ListTag list(CompoundTag tag, String key, int maxSize) {
    if (!(tag.m_128423_(key) instanceof ListTag listTag) || listTag.size() > maxSize) {
      throw new IllegalArgumentException(key + " is not a bounded ListTag");
    }
    return listTag;
  }

  private static String string(CompoundTag tag, String key) {
    if (!(tag.m_128423_(key) instanceof StringTag stringTag)) {
      throw new IllegalArgumentException(key + " is not a StringTag");
    }
    return stringTag.m_7916_();
  }

  private static int integer(CompoundTag tag, String key) {
    if (!(tag.m_128423_(key) instanceof IntTag)) {
      throw new IllegalArgumentException(key + " is not an IntTag");
    }
    return Port211.getInt(tag, key).orElseThrow();
  }

  private static boolean bool(CompoundTag tag, String key) {
    int value = integer(tag, key);
    if (value != 0 && value != 1) {
      throw new IllegalArgumentException(key + " is not a canonical zero/one boolean");
    }
    return value == 1;
  }

  public static String digest(Tag tag) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      update(sha, "dtc-cities:canonical-surface-nbt:v1\u0000");
      update(sha, tag);
      return HexFormat.of().formatHex(sha.digest());
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("JVM has no SHA-256", exception);
    }
  }

  private static void update(MessageDigest digest, Tag tag) {
    digest.update(tag.m_7060_());
    if (tag instanceof CompoundTag compoundTag) {
      digest.update(ByteBuffer.allocate(4).putInt(compoundTag.m_128440_()).array());
      compoundTag.m_128431_().stream().sorted().forEach(key -> {
        update(digest, key);
        update(digest, Objects.requireNonNull(compoundTag.m_128423_(key)));
      });
    } else if (tag instanceof ListTag listTag) {
      digest.update(ByteBuffer.allocate(4).putInt(listTag.size()).array());
      listTag.forEach(element -> update(digest, element));
    } else {
      update(digest, tag.toString());
    }
  }

  private static void update(MessageDigest digest, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
    digest.update(bytes);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof CapitalSurfacePlanSavedData data && plan.equals(data.plan);
  }

  @Override
  public int hashCode() {
    return plan.hashCode();
  }
}
