/*
 * Checks a runtime asset catalog snapshot against fixed SHA-256 digests and rebuilds it in older
 * shapes for legacy layouts. adapt walks the fixed building list in id order and rewrites each
 * current definition into the schema-4 JSON shape through project. It then checks the roads, the
 * single road profile and the worldgen configuration, assembles a new snapshot and checks its
 * catalogHash. The first adapt call that passes every check stores the planner id/cap projection
 * in a static AtomicReference shared by all callers; later adapt calls and
 * requirePlannerProjection are compared against it, so requirePlannerProjection fails until one
 * adapt has succeeded. adaptLegacyC3 is a separate path that rewrites only the primary trader into
 * a schema-6 form and checks the resulting catalog hash.
 */
package de.quavero.settlements.runtime.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reconstructs the released schema-4 City asset profile from the current definitions and verifies
 * every projected definition, road, road profile and the assembled catalog against frozen hashes.
 */
public final class FrozenLegacyCityAssetCatalog {
  /**
   * Expected catalogHash of the snapshot that adapt builds, not of the incoming snapshot; adapt
   * throws and prints the computed hash when they differ.
   */
  public static final String ASSET_CATALOG_HASH =
      "c2a51b6d18946c7c9e4ce0a9706c252af61610207ff24841085820592c7ff3a0";
  /**
   * Expected catalogHash for the output of adaptLegacyC3; an input that already has this hash is
   * returned unchanged after the primary trader's two checks.
   */
  public static final String LEGACY_C3_ASSET_CATALOG_HASH =
      "4b5c65dd9a9ff47cc67c781f7fb3f180443887bd7c1d5b622a6a7fb26aa5c024";
  /**
   * The only building that adaptLegacyC3 rewrites; it is also one of the entries in ASSETS, and
   * projectLegacyC3PrimaryTrader reads that entry's current content hash.
   */
  private static final String PRIMARY_TRADER_ASSET_ID = "b7_settlements:haendler1";
  private static final String LEGACY_C3_PRIMARY_TRADER_CONTENT_HASH =
      "c6488fffe63a9a3d038ea3a02b1cdace01690efbe3dbb4c9075ab536445b8ea5";
  private static final String LEGACY_C3_PRIMARY_TRADER_DEFINITION_DIGEST =
      "043254dbf23dd067c6765ce86ca0b6b2bbbdcfdd803792949994d7a4c8c7254a";

  /**
   * Field order follows LegacyAsset: id, per-settlement cap, legacy content hash, legacy loot
   * hash, the content hash the current source must carry, and the digest of the projected
   * definition. The declaration order does not matter because every consumer either sorts by id or
   * compares maps. plannerProjection sizes its check from ASSETS.size(), and its message states
   * eleven, which is the number of entries here.
   */
  private static final List<LegacyAsset> ASSETS =
      List.of(
          new LegacyAsset(
              "b7_settlements:cabin_01",
              7,
              "587b74d83f951b4bb1034625defa5a07b8d97c4981f6dd82ae6c32e2773a449e",
              "08110d8ea786ad7e2ffc16b4fa93bf8c370227164fda19c33625dfbeac7631aa",
              "561a9ed5919081ee5b864d27acf1fbfa7b2843b897104e30aaa23f40bf66a283",
              "7f74f46aef4ddeb006be174f09c17fbdd16f088f80a263fb5b2721dfcc1c0d14"),
          new LegacyAsset(
              "b7_settlements:cabin_06",
              7,
              "45d29cb0393fc560c431ab70d900ee852e73f7383fb739780f8ee18f8915d1c9",
              "0a63a576f13d84a3acce24fb3ade9cb9e9a29abadb8d40b0f172b7a736dc4dcc",
              "9a05527649717fe94370e696acdb8444495ca6f1ceed05b20088a2a0521200fa",
              "d97de299a9900194da1f9dbe2fe227023313a08ef2cc67b9f05ebc8f3001f126"),
          new LegacyAsset(
              "b7_settlements:coffee_shop_02",
              4,
              "980dc866414354c69dc05247e8844ac0fd86342c94d3e6a2e36aefd82baddd7f",
              "0a7b0c11c816b983b7845c4d33573f3afa122972960c510f4414bb92deb01cf6",
              "665d23280e1f4889acb5ab78c9860bd2f1a2acfbc1af960edc51698fb6e5edaf",
              "da49ab57be01ada402787ff2a3ecc75fe800bf6d5c5cec0d906115c1053d2b83"),
          new LegacyAsset(
              "b7_settlements:diner1",
              4,
              "76b3cebb08dce187198933aab4d85e2a3620a490eb543e60ea75ab7e45ff2140",
              "2003882f94937e47f72d4c40370e5ee487de5bdc3699dba8714b5d815f51078b",
              "6c5cada364a43a93cb6671499bdf2f6b8c179719613e79f6c7b3ff83044dbdac",
              "b319d02062b703a0c3c4a55fe1d0067c99b0d3539638819802ef16ce772fcde7"),
          new LegacyAsset(
              "b7_settlements:friedhof",
              1,
              "4caa23223550ffd43b043f86c1862a056c0c42214f6e4f6e8e459a0d7ed62ebd",
              "0281d0955edd200be146fb893d5c5056165d11b012ae8dfc8b59f5d1ffb57e5c",
              "db0149a9482f923d413dc42a4c1cc47e1d274178f539281ce75df128d2ab6444",
              "447f3d9416a39d9ebcb3f1376122b11ad36b018d687fbef6e868f29f3ec2cb74"),
          new LegacyAsset(
              "b7_settlements:gas_station_01",
              1,
              "63e0ef4faf79e8be06ec11c4ebfd022a28b24743d66808483be646f1afbc2ccd",
              "525834251ac6def3f5126db7967c195d7f6c2d12b32345399da3f385878b8bee",
              "f434558d63621d74455f77dea940e45f297009baff8095e3da0091339e66c259",
              "da836d517cc0a4e6e045e3f1d0dd104241ba11b72a0316f61fc42767e2e004f6"),
          new LegacyAsset(
              PRIMARY_TRADER_ASSET_ID,
              1,
              "bc1076a2103be722d54cc44d1eb2a6cb63ffaceba680d35a2bda7325d7687947",
              "987bfb12be091c64777634f4f43dac957b755f08998339443e0b68b4b33c4cb1",
              "e4e6346c07431c12a30f0d90ec9e0cede959de6e648f1a14a4b4630fba8967d4",
              "58bebd51cebb10dbb1ac533e8b213e4f944ce24d860f1445a1e73df8c11dd1d1"),
          new LegacyAsset(
              "b7_settlements:haus1",
              7,
              "077aa5cc7091172765539cff4b3740e17d7e6690c6ecc27230a7ef309684dfb7",
              "ce04610eae63c987afda7b624597b993962e89a79e9f493b3b6fc3487ef4ed12",
              "c6086c54d9c9872e332cc82aaa62ceb915b77bcbb4c763a782ea74bf6a57544a",
              "b593a4fbe66b4102dabe39d734d0f548e9de475be6661e74e7f653f16be0f89d"),
          new LegacyAsset(
              "b7_settlements:haus2",
              7,
              "76de33ad2528d7eb0595676350c21dc71016a8e1155d13465ec24f9ca6b4bd5c",
              "6c64af1f9e5ff6c6260a493d4472b2f523c8df2b104abcbfa90f2fa052447041",
              "cd251bda3a2806afcff15ac7d5cb06d4fc8b5aa9745af6e29aaad6e967886309",
              "2ab1cb84cda45bb1f722302c6c965097cb58d8c8069b7617c9bc10cceba78c88"),
          new LegacyAsset(
              "b7_settlements:warehouse1",
              2,
              "7c93b6bb9d4a6ad53708738827d6decaa8ad22976f02079d3bbc7841db71cbf4",
              "7214dfb1c24fb9562d511b02c15ec02fda7633fc94b12f15bc1b50e251e26fe2",
              "7d49037898f8f413ae1e322df1812873f129f304da94b8431df2588fcfd7af1f",
              "e5b3cb035359e85a9dab930a6e4cdecddfe2c953f1b1252aabc3579419c58211"),
          new LegacyAsset(
              "b7_settlements:wilderness_filler_16",
              1,
              "d31d44e8d8d283502ae56c39043ee3df16fb9b10c54208a046a5bd824700a1f9",
              "08c21fcfb8a88ce096db6fc54f45664f04393a1b6ba9eb606a61cba76699181b",
              "787700e3684d0e73e517f21bb17a7daaee5567b8e0597d359d99de1cc5ad7f1c",
              "484853c8c2b97399d27b8250af4542a8ff8133aec8105a08d1dbba6bc6da43f8"));

  /**
   * The key set must equal the snapshot's road keys exactly. Each value is the sha256 of the
   * DtcJson bytes of that RoadDefinition as it is, because roads are not rewritten.
   */
  private static final Map<String, String> ROAD_DEFINITION_DIGESTS =
      Map.of(
          "b7_settlements:road_corner",
          "cd8ddcb67998d1918058f3c37dc3c494b761d4e6f193521bcc7c2c18ec7092a2",
          "b7_settlements:road_cross",
          "685668b38e26deefc09ccb1f2aa52df012a495c7ad9662f5fc2ef8f450972d06",
          "b7_settlements:road_end",
          "2b0cb685826ee76eaa445b0c7939bcc8e3bf25274a20511d9e4e7813cd28f09f",
          "b7_settlements:road_straight",
          "433bf9c0b0b5690c37d94a4de7dd8e063f651e4b5e1801b265e098f0d6a4da6a",
          "b7_settlements:road_t_junction",
          "68124d18c976e620f93fd500fbc2163e90bffe3aeb911b571aaaf598e24ed231");
  /**
   * adapt accepts exactly one profile, and it must sit under this key; the adapted snapshot
   * rebuilds its profile map from this key alone.
   */
  private static final String ROAD_PROFILE_ID = "dtc_city_48";
  private static final String ROAD_PROFILE_DIGEST =
      "910464c76489da80a9fe7afffa0e9b66e71d428ce71ebcf6b50cd9af4f719c9e";
  /**
   * Compared with the sha256 of the DtcJson bytes of the snapshot's worldgen configuration, which
   * catalogHash does not cover.
   */
  private static final String WORLDGEN_CONFIGURATION_DIGEST =
      "25231b53375584a322dc202611388da5a777984b613fc44a071c85c53d1a1500";

  // Planner ID/cap projection recorded by the first verified adapt call; later reloads must match.
  private static final AtomicReference<Map<String, RuntimeBuildingAsset>> VERIFIED_PLANNER_PROJECTION =
      new AtomicReference<>();

  private FrozenLegacyCityAssetCatalog() {}

  /**
   * Layout versions 3, 4 and 5 share this frozen catalog; adapt rejects any other value before it
   * reads the snapshot.
   */
  public static boolean supports(int layoutVersion) {
    return layoutVersion == 3
        || layoutVersion == 4
        || layoutVersion == 5;
  }

  /**
   * The check order is buildings, roads, road profile, worldgen, assembled catalog hash, and
   * finally the planner projection. Because the static reference is written last, a snapshot that
   * fails any earlier check never becomes the stored projection. The returned snapshot holds the
   * projected schema-4 buildings, not the caller's definitions.
   */
  public static RuntimeAssetCatalog.Snapshot adapt(
      RuntimeAssetCatalog.Snapshot snapshot, int layoutVersion) {
    if (!supports(layoutVersion)) {
      throw new IllegalArgumentException(
          "frozen legacy asset catalog requires layout version 3, 4 or 5");
    }

    LinkedHashMap<String, BuildingDefinition> buildings = new LinkedHashMap<>();
    ArrayList<RuntimeBuildingAsset> buildingAssets = new ArrayList<>(ASSETS.size());
    ArrayList<String> projectionMismatches = new ArrayList<>();
    // Sorting by id makes the insertion order of buildings and the order of buildingAssets the id
    // order, whatever order ASSETS is declared in.
    for (LegacyAsset expected :
        ASSETS.stream().sorted(Comparator.comparing(LegacyAsset::id)).toList()) {
      BuildingDefinition current = snapshot.buildingDefinitions().get(expected.id());
      if (current == null) {
        throw new IllegalStateException(
            "frozen legacy catalog is missing current source " + expected.id());
      }
      // A changed source fails here, naming its id, before any projection is tried; the frozen
      // digests below only make sense for this exact source.
      if (!current.contentHash().equals(expected.currentContentHash())) {
        throw new IllegalStateException(
            "current building definition drifted from the frozen legacy projection: "
                + expected.id());
      }
      BuildingDefinition projected = project(expected, current);
      String actualDigest = Hashing.sha256(DtcJson.toJsonBytes(projected));
      // Digest mismatches are collected instead of thrown, so that one exception lists every
      // drifted id together with its expected and actual digest.
      if (!actualDigest.equals(expected.legacyDefinitionDigest())) {
        projectionMismatches.add(
            expected.id()
                + ":expected="
                + expected.legacyDefinitionDigest()
                + ":actual="
                + actualDigest);
      }
      buildings.put(expected.id(), projected);
      buildingAssets.add(AssetAdapters.building(projected));
    }
    if (!projectionMismatches.isEmpty()) {
      throw new IllegalStateException(
          "reconstructed schema-4 definitions differ from the frozen release: "
              + String.join(";", projectionMismatches));
    }

    LinkedHashMap<String, RoadDefinition> roads = new LinkedHashMap<>();
    ArrayList<RuntimeRoadAsset> roadAssets = new ArrayList<>();
    // Comparing the key sets rejects both missing and extra roads, and it guarantees that the
    // digest lookup below never returns null.
    if (!snapshot.roadDefinitions().keySet().equals(ROAD_DEFINITION_DIGESTS.keySet())) {
      throw new IllegalStateException("road definitions differ from the frozen legacy authority");
    }
    // Sorting keeps the roads map and the roadAssets list in key order. An exception thrown inside
    // the lambda leaves adapt and discards the partial maps.
    snapshot.roadDefinitions().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry -> {
              String actual = Hashing.sha256(DtcJson.toJsonBytes(entry.getValue()));
              if (!actual.equals(ROAD_DEFINITION_DIGESTS.get(entry.getKey()))) {
                throw new IllegalStateException(
                    "road definition drifted from frozen legacy authority: " + entry.getKey());
              }
              roads.put(entry.getKey(), entry.getValue());
              roadAssets.add(AssetAdapters.road(entry.getValue()));
            });

    // The size check together with the lookup by ROAD_PROFILE_ID means the single profile must be
    // stored under that exact key; a profile under any other key gives null and fails below.
    if (snapshot.roadProfiles().size() != 1) {
      throw new IllegalStateException("frozen legacy planning requires exactly one road profile");
    }
    RoadModels.RoadProfile profile = snapshot.roadProfiles().get(ROAD_PROFILE_ID);
    if (profile == null
        || !ROAD_PROFILE_DIGEST.equals(Hashing.sha256(DtcJson.toJsonBytes(profile)))) {
      throw new IllegalStateException("road profile drifted from the frozen legacy authority");
    }
    String worldgenDigest =
        Hashing.sha256(DtcJson.toJsonBytes(snapshot.worldgenConfiguration()));
    if (!WORLDGEN_CONFIGURATION_DIGEST.equals(worldgenDigest)) {
      throw new IllegalStateException("worldgen configuration drifted from the frozen legacy authority");
    }

    // Worldgen, generation and materialization readiness are carried over from the input, while
    // the profile map is a new one-entry map and the planner lists come from the adapters above.
    RuntimeAssetCatalog.Snapshot adapted =
        new RuntimeAssetCatalog.Snapshot(
            buildings,
            roads,
            Map.of(ROAD_PROFILE_ID, profile),
            buildingAssets,
            roadAssets,
            snapshot.worldgenConfiguration(),
            snapshot.generation(),
            snapshot.materializationReadiness());
    // catalogHash covers only content hashes and profiles. The projected content hashes here are
    // the legacy ones that project wrote, so this hash checks the rewritten catalog.
    String catalogHash = catalogHash(adapted);
    if (!ASSET_CATALOG_HASH.equals(catalogHash)) {
      throw new IllegalStateException("frozen legacy asset catalog hash drifted: " + catalogHash);
    }
    Map<String, RuntimeBuildingAsset> projection =
        plannerProjection(adapted.plannerBuildings());
    // compareAndExchange returns null when this call installs the projection, and the value
    // already stored otherwise. The first verified projection therefore stays fixed for the rest
    // of the class's lifetime, and each later call must produce an equal map.
    Map<String, RuntimeBuildingAsset> previous =
        VERIFIED_PLANNER_PROJECTION.compareAndExchange(null, projection);
    // The maps are compared by value, so the check depends on RuntimeBuildingAsset equality
    // covering the fields the planner uses.
    if (previous != null && !previous.equals(projection)) {
      throw new IllegalStateException(
          "frozen legacy planner projection changed between verified reloads");
    }
    return adapted;
  }

  /**
   * Reconstructs the C3 catalog by projecting the primary-trader definition. A catalog that already
   * has the C3 hash is returned after its primary-trader content hash and definition digest are
   * checked.
   */
  public static RuntimeAssetCatalog.Snapshot adaptLegacyC3(
      RuntimeAssetCatalog.Snapshot snapshot) {
    if (snapshot == null) {
      throw new IllegalArgumentException("current asset catalog is required");
    }
    // Fast path: an input whose catalog hash already matches the C3 hash is returned as the same
    // instance, but only after the stored trader's content hash and its full definition digest
    // both match.
    if (LEGACY_C3_ASSET_CATALOG_HASH.equals(catalogHash(snapshot))) {
      BuildingDefinition primary = snapshot.buildingDefinitions().get(PRIMARY_TRADER_ASSET_ID);
      if (primary == null
          || !LEGACY_C3_PRIMARY_TRADER_CONTENT_HASH.equals(primary.contentHash())
          || !LEGACY_C3_PRIMARY_TRADER_DEFINITION_DIGEST.equals(
              Hashing.sha256(DtcJson.toJsonBytes(primary)))) {
        throw new IllegalStateException(
            "frozen C3 primary-trader authority is internally inconsistent");
      }
      return snapshot;
    }
    // Every other building passes through unchanged in key order. Roads, profiles and the planner
    // lists are taken from the input as they are, so the planner buildings are not rebuilt from
    // the rewritten trader.
    LinkedHashMap<String, BuildingDefinition> buildings = new LinkedHashMap<>();
    snapshot.buildingDefinitions().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry ->
                buildings.put(
                    entry.getKey(),
                    PRIMARY_TRADER_ASSET_ID.equals(entry.getKey())
                        ? projectLegacyC3PrimaryTrader(entry.getValue())
                        : entry.getValue()));
    // Checked after the stream, because projectLegacyC3PrimaryTrader only runs when the key is
    // present; without that key nothing would be rewritten.
    if (!buildings.containsKey(PRIMARY_TRADER_ASSET_ID)) {
      throw new IllegalStateException("frozen C3 catalog is missing its primary-trader source");
    }
    RuntimeAssetCatalog.Snapshot adapted =
        new RuntimeAssetCatalog.Snapshot(
            buildings,
            snapshot.roadDefinitions(),
            snapshot.roadProfiles(),
            snapshot.plannerBuildings(),
            snapshot.plannerRoads(),
            snapshot.worldgenConfiguration(),
            snapshot.generation(),
            snapshot.materializationReadiness());
    String adaptedHash = catalogHash(adapted);
    if (!LEGACY_C3_ASSET_CATALOG_HASH.equals(adaptedHash)) {
      throw new IllegalStateException("frozen C3 asset catalog hash drifted: " + adaptedHash);
    }
    return adapted;
  }

  /** Verifies that the planner assets match the projection verified by the catalog adapter. */
  public static void requirePlannerProjection(List<RuntimeBuildingAsset> plannerBuildings) {
    // Reads the reference that adapt fills; the shown code never clears it, so once one adapt
    // succeeds this check keeps working against that first projection.
    Map<String, RuntimeBuildingAsset> verified = VERIFIED_PLANNER_PROJECTION.get();
    if (verified == null) {
      throw new IllegalStateException(
          "frozen legacy planner projection was not verified by the catalog adapter");
    }
    if (!plannerProjection(plannerBuildings).equals(verified)) {
      throw new IllegalStateException(
          "planner assets differ from the complete frozen legacy projection");
    }
  }

  /**
   * The validation runs in three stages: the count must equal ASSETS.size(), then the id-to-cap
   * map must equal the frozen caps, then a map from id to asset is returned. For example, with
   * eleven entries where cabin_01 appears twice, the second put returns 7 and the duplicate error
   * is thrown. If the eleven ids are right but diner1 has a cap of 5 instead of 4, the maps differ
   * and the ID/cap error is thrown.
   */
  private static Map<String, RuntimeBuildingAsset> plannerProjection(
      List<RuntimeBuildingAsset> plannerBuildings) {
    if (plannerBuildings == null || plannerBuildings.size() != ASSETS.size()) {
      throw new IllegalStateException("frozen legacy planning requires exactly 11 building assets");
    }
    LinkedHashMap<String, Integer> expected = new LinkedHashMap<>();
    for (LegacyAsset asset : ASSETS) {
      expected.put(asset.id(), asset.maximumUses());
    }
    LinkedHashMap<String, Integer> actual = new LinkedHashMap<>();
    for (RuntimeBuildingAsset asset :
        plannerBuildings.stream().sorted(Comparator.comparing(RuntimeBuildingAsset::id)).toList()) {
      // put returns the previous value for the key, so a non-null result means the id occurred
      // earlier in the list.
      if (actual.put(asset.id(), asset.maxPerSettlement()) != null) {
        throw new IllegalStateException("duplicate frozen legacy planner asset " + asset.id());
      }
    }
    // Map equality ignores insertion order, so only the id set and each cap must match.
    if (!actual.equals(expected)) {
      throw new IllegalStateException(
          "planner assets differ from the frozen legacy ID/cap authority");
    }
    LinkedHashMap<String, RuntimeBuildingAsset> byId = new LinkedHashMap<>();
    for (RuntimeBuildingAsset asset :
        plannerBuildings.stream().sorted(Comparator.comparing(RuntimeBuildingAsset::id)).toList()) {
      byId.put(asset.id(), asset);
    }
    // Map.copyOf returns an unmodifiable map, which is then stored in the shared reference and
    // compared by value.
    return Map.copyOf(byId);
  }

  /**
   * Linear scan over the frozen list; for example "b7_settlements:diner1" returns 4. Any id
   * outside the list throws instead of returning a default cap.
   */
  public static int maximumUses(String assetId) {
    for (LegacyAsset asset : ASSETS) {
      if (asset.id().equals(assetId)) {
        return asset.maximumUses();
      }
    }
    throw new IllegalStateException("building is absent from the frozen legacy catalog: " + assetId);
  }

  /**
   * Works on the JSON tree rather than the record: it encodes the current definition, edits fields
   * by name and decodes the result back. The frozen digest in adapt then checks the exact decoded
   * result.
   */
  private static BuildingDefinition project(LegacyAsset expected, BuildingDefinition current) {
    JsonObject root = JsonParser.parseString(DtcJson.encodeAssetDefinition(current)).getAsJsonObject();
    // Rewrite the current definition into the frozen schema-4 shape: legacy hashes and cap, a single
    // "front" frontage, and no multi-frontage or catalog-policy fields.
    root.addProperty("schema_version", 4);
    root.addProperty("max_per_settlement", expected.maximumUses());
    root.addProperty("content_hash", expected.legacyContentHash());

    // Only a current definition whose primary frontage is named "front_1" can be mapped onto the
    // single legacy "front" connector; any other primary frontage stops the projection for that
    // id.
    JsonObject frontage = root.getAsJsonObject("road_frontage");
    if (frontage == null || !"front_1".equals(frontage.get("connector_id").getAsString())) {
      throw new IllegalStateException(
          "current primary frontage cannot be projected for " + expected.id());
    }
    frontage.addProperty("connector_id", "front");
    frontage.remove("connection_category");
    frontage.remove("connector_width");
    root.remove("road_frontages");
    root.remove("catalog_policy");
    // Entrances that name a frontage are pointed at "front", because after road_frontages is
    // removed that is the only frontage left. Entrances without the field are left alone.
    JsonArray entrances = root.getAsJsonArray("entrances");
    if (entrances != null) {
      entrances.forEach(
          element -> {
            JsonObject entrance = element.getAsJsonObject();
            if (entrance.has("road_frontage_id")) {
              entrance.addProperty("road_frontage_id", "front");
            }
          });
    }
    // A loot scan is required. Both the scan's own content hash and every node audit's
    // building_content_hash receive the legacy loot hash, so the two stay consistent in the
    // projected definition.
    JsonObject loot = root.getAsJsonObject("loot_scan");
    if (loot == null) {
      throw new IllegalStateException("current building has no frozen loot audit " + expected.id());
    }
    loot.addProperty("content_hash", expected.legacyLootHash());
    JsonArray lootNodes = root.getAsJsonArray("loot_nodes");
    if (lootNodes != null) {
      lootNodes.forEach(
          node -> {
            JsonObject audit = node.getAsJsonObject().getAsJsonObject("audit");
            if (audit != null) {
              audit.addProperty("building_content_hash", expected.legacyLootHash());
            }
          });
    }
    // The cast assumes the edited JSON still decodes as a building definition.
    BuildingDefinition projected =
        (BuildingDefinition) DtcJson.decodeAssetDefinition(root.toString());
    // Confirms that decoding kept the three rewritten fields; a decoder that changed or dropped
    // them would fail here, before the digest comparison in adapt.
    if (projected.schemaVersion() != 4
        || projected.maxPerSettlement() != expected.maximumUses()
        || !projected.contentHash().equals(expected.legacyContentHash())) {
      throw new IllegalStateException("invalid frozen legacy projection for " + expected.id());
    }
    return projected;
  }

  /**
   * The source must still carry the current content hash from the trader's ASSETS entry;
   * orElseThrow cannot fire while that entry exists. The schema version is not rewritten, and the
   * check below requires it to be 6. allowed_location_roles is replaced outright by exactly
   * CAPITAL and TRADER_TOWN, whatever the current policy listed.
   */
  private static BuildingDefinition projectLegacyC3PrimaryTrader(BuildingDefinition current) {
    LegacyAsset expected =
        ASSETS.stream()
            .filter(asset -> PRIMARY_TRADER_ASSET_ID.equals(asset.id()))
            .findFirst()
            .orElseThrow();
    if (!current.contentHash().equals(expected.currentContentHash())) {
      throw new IllegalStateException(
          "current primary-trader definition drifted from the frozen C3 projection");
    }
    JsonObject root =
        JsonParser.parseString(DtcJson.encodeAssetDefinition(current)).getAsJsonObject();
    root.addProperty("content_hash", LEGACY_C3_PRIMARY_TRADER_CONTENT_HASH);
    JsonObject policy = root.getAsJsonObject("catalog_policy");
    if (policy == null) {
      throw new IllegalStateException("current primary-trader definition has no schema-6 catalog policy");
    }
    JsonArray roles = new JsonArray();
    roles.add("CAPITAL");
    roles.add("TRADER_TOWN");
    policy.add("allowed_location_roles", roles);
    BuildingDefinition projected =
        (BuildingDefinition) DtcJson.decodeAssetDefinition(root.toString());
    // The full definition digest is checked before the schema and content-hash checks, so drift in
    // any field reports the computed digest.
    String digest = Hashing.sha256(DtcJson.toJsonBytes(projected));
    if (!LEGACY_C3_PRIMARY_TRADER_DEFINITION_DIGEST.equals(digest)) {
      throw new IllegalStateException("frozen C3 primary-trader definition drifted: " + digest);
    }
    if (projected.schemaVersion() != 6
        || !LEGACY_C3_PRIMARY_TRADER_CONTENT_HASH.equals(projected.contentHash())) {
      throw new IllegalStateException("invalid frozen C3 primary-trader projection");
    }
    return projected;
  }

  private static String catalogHash(RuntimeAssetCatalog.Snapshot snapshot) {
    // Covers only building and road content hashes and the road profiles, each sorted by key.
    StringBuilder text = new StringBuilder(8_192);
    // Each section produces lines such as "B|b7_settlements:diner1|<content hash>" ending in a
    // newline, written in the order B, R, P and sorted by key within each section. Because the map
    // order does not matter, two snapshots with the same contents always hash the same.
    snapshot.buildingDefinitions().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry ->
                text.append("B|")
                    .append(entry.getKey())
                    .append('|')
                    .append(entry.getValue().contentHash())
                    .append('\n'));
    snapshot.roadDefinitions().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry ->
                text.append("R|")
                    .append(entry.getKey())
                    .append('|')
                    .append(entry.getValue().contentHash())
                    .append('\n'));
    // Profiles contribute their string form rather than a content hash, so the hash depends on the
    // profile's toString output.
    snapshot.roadProfiles().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry ->
                text.append("P|")
                    .append(entry.getKey())
                    .append('|')
                    .append(entry.getValue())
                    .append('\n'));
    return Hashing.sha256(text.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * currentContentHash is what the present source must carry before projection.
   * legacyDefinitionDigest is the sha256 of the DtcJson bytes of project's output.
   * legacyContentHash and legacyLootHash are the values that project writes into that output.
   */
  private record LegacyAsset(
      String id,
      int maximumUses,
      String legacyContentHash,
      String legacyLootHash,
      String currentContentHash,
      String legacyDefinitionDigest) {}
}
