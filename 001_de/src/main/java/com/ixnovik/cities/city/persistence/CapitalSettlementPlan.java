/*
 * Stores a capital-city settlement plan as world saved data and converts it to and from NBT
 * through CODEC, whose decode side accepts only tags in exact canonical form. A plan wraps a
 * CapitalSettlementLayout. Only when the planner revision is exactly 14 does it also carry a halo
 * ownership selection and five height atlases, whose SHA-256 bundle root the constructor computes
 * once. The planner revision decides which keys both encode and decode use: road exits from
 * revision 9, a per-city ground height from 15 and a border contract from 16. Decoding checks each
 * compound's exact key set and tag types before it reads any value, and chunk sets and rotation
 * lists must arrive in the sorted order that the encoders write.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.model.PrimaryTraderSite.Direction;
import com.ixnovik.cities.city.model.TraderRoadConnection;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnershipCodecV1;
import com.ixnovik.cities.city.surface.FlatCapitalHeightAtlas;
import com.ixnovik.cities.city.surface.FlatCapitalHeightAtlasCodecV1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Immutable holder: every field is final and the atlas list is copied on construction, so a plan
 * can be shared once built.
 */
public final class CapitalSettlementPlan extends Port211.CodecSavedData {
    /**
     * Written into every encoded tag; decode rejects any tag whose schema string differs.
     */
    public static final String SCHEMA = "dtc-cities-capital-settlement-plan-v2";
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "capital_settlement_plan");
    /**
     * Top-level key set for plans without a halo; decode compares it for exact equality, so a
     * missing or an extra key both fail.
     */
    private static final Set<String> FIELDS = Set.of("schema", "planner_revision", "world_seed", "catalog_root_sha256", "capital_anchor_root_sha256", "city_policy_root_sha256", "native_asset_root_sha256", "structure_policy_root_sha256", "capitals");
    /**
     * Revision-14 top-level key set: FIELDS plus the halo compound, the atlas byte-array list and
     * the stored bundle root string.
     */
    private static final Set<String> HALO_FIELDS = withField(withField(withField(FIELDS, "flat_capital_halo"), "flat_capital_height_atlases"), "flat_capital_height_root_sha256");
    /**
     * Per-capital keys for revisions below 9; each following set adds one key, so revision 9 to 14
     * uses CURRENT, 15 adds city_ground_y and 16 or later adds flat_border_contract.
     */
    private static final Set<String> LEGACY_CAPITAL_FIELDS = Set.of("id", "biome_role", "center_chunk_x", "center_chunk_z", "surface_y", "size_class", "width_chunks", "depth_chunks", "shape", "streets", "footpaths", "parking", "plazas", "parks", "buildings", "primary_trader");
    private static final Set<String> CURRENT_CAPITAL_FIELDS = withField(LEGACY_CAPITAL_FIELDS, "road_exit");
    private static final Set<String> PER_CITY_GROUND_CAPITAL_FIELDS = withField(CURRENT_CAPITAL_FIELDS, "city_ground_y");
    private static final Set<String> BORDER_CONTRACT_CAPITAL_FIELDS = withField(PER_CITY_GROUND_CAPITAL_FIELDS, "flat_border_contract");
    private static final Set<String> ROAD_EXIT_FIELDS = Set.of("street_x", "street_z", "outward_direction");
    private static final Set<String> BUILDING_FIELDS = Set.of("placement_id", "building_id", "multibuilding_id", "category", "top_left_x", "top_left_z", "width_chunks", "depth_chunks", "tile_buildings");
    private static final Set<String> TRADER_FIELDS = Set.of("id", "capital_id", "biome_role", "placement_id", "building_id", "trader_anchor_id", "trader_x", "trader_y", "trader_z", "entrance_anchor_id", "entrance_x", "entrance_y", "entrance_z", "entrance_direction", "frontage_id", "frontage_direction", "road_access_x", "road_access_z", "road_connection", "inside_capital", "distance_from_border_blocks");
    private static final Set<String> ROAD_CONNECTION_FIELDS = Set.of("access_anchor_id", "required_road_profile_id", "frontage_position", "connection_category", "connector_width", "required_lot_width", "distance_to_road_edge", "local_road_surface_y", "allowed_rotations", "applied_rotation", "road_edge_position", "road_access_position", "traversal_path");
    private static final Set<String> BLOCK_POINT_FIELDS = Set.of("x", "y", "z");

    /**
     * Works on a whole CompoundTag; both directions return DataResult, so a decode failure reaches
     * the caller as an error value instead of an exception.
     */
    public static final Codec<CapitalSettlementPlan> CODEC = CompoundTag.f_128325_
        .flatXmap(CapitalSettlementPlan::decode, CapitalSettlementPlan::encode);

    /**
     * The default supplier handed to SavedType always throws, so the only ways to get a plan here
     * are decoding through CODEC or the from factories.
     */
    public static final Port211.SavedType<CapitalSettlementPlan> TYPE =
        new Port211.SavedType<>(ID, () -> {
            throw new CapitalSettlementPlanBindingException("Capital settlement plans require a validated deterministic layout");
        }, CODEC);

    private final CapitalSettlementLayout layout;
    private final Optional<FlatCapitalHaloOwnership.Selection> haloSelection;
    private final List<FlatCapitalHeightAtlas> heightAtlases;
    private final Optional<String> heightAtlasRootSha256;

    private CapitalSettlementPlan(
        CapitalSettlementLayout layout,
        Optional<FlatCapitalHaloOwnership.Selection> haloSelection,
        List<FlatCapitalHeightAtlas> heightAtlases) {
        // Null checks run before the revision test, so a null argument fails with a named message
        // rather than later in the consistency checks.
        this.layout = Objects.requireNonNull(layout, "capital settlement layout");
        this.haloSelection = Objects.requireNonNull(haloSelection, "capital halo selection");
        this.heightAtlases = List.copyOf(Objects.requireNonNull(heightAtlases, "capital height atlases"));
        // Only revision 14 carries halo data; every other revision, lower or higher, must carry
        // none.
        boolean revision14 = layout.plannerRevision() == 14;
        // Each line rejects one mismatch. Revision 14 with four atlases gives (4 == 5) false !=
        // true and throws; revision 9 with no halo and an empty list passes all three tests.
        if (haloSelection.isPresent() != revision14
            || heightAtlases.size() == 5 != revision14
            || !revision14 && !heightAtlases.isEmpty()) {
            throw new IllegalArgumentException(revision14
                ? "Revision-14 capital plan needs halo and all five height atlases"
                : "Legacy capital plan cannot acquire halo or height atlases");
        }
        haloSelection.ifPresent(selection -> {
            // The halo must describe exactly the layout's capitals, checked against the halo's own
            // root digest.
            selection.requireExactLayoutGeometry(layout, selection.rootSha256());
            // The halo's ground Y must be 71, so one block above it is 72; the legacy default for
            // city_ground_y in decodeCapital is the same 71.
            if (selection.cityGroundY() + 1 != 72) {
                throw new IllegalArgumentException("Halo ground and atlas city plane differ");
            }
            // Atlas i is paired with halo city i, so list order is significant: shape, center
            // chunk and radius must all agree index by index.
            for (int index = 0; index < heightAtlases.size(); index++) {
                FlatCapitalHaloOwnership.City city = selection.cities().get(index);
                FlatCapitalHeightAtlas atlas = heightAtlases.get(index);
                if (!city.shape().equals(atlas.shape()) || city.centerChunkX() != atlas.centerChunkX()
                    || city.centerChunkZ() != atlas.centerChunkZ()
                    || city.radiusBlocks() != atlas.budget().radiusBlocks()) {
                    throw new IllegalArgumentException("Height atlas differs from capital halo geometry at " + index);
                }
            }
        });
        // Computed once here so that encode, equals and hashCode reuse the digest; it stays empty
        // whenever there is no halo.
        this.heightAtlasRootSha256 = haloSelection.map(selection -> bundleRootSha256(selection, heightAtlases));
    }

    /**
     * Factory for plans without a halo; the constructor throws if the layout's revision is 14.
     */
    public static CapitalSettlementPlan from(CapitalSettlementLayout layout) {
        return new CapitalSettlementPlan(layout, Optional.empty(), List.of());
    }

    /**
     * Factory for revision-14 plans; a null halo fails here, and a layout of any other revision
     * fails in the constructor.
     */
    public static CapitalSettlementPlan from(CapitalSettlementLayout layout,
                                             FlatCapitalHaloOwnership.Selection haloSelection,
                                             List<FlatCapitalHeightAtlas> heightAtlases) {
        return new CapitalSettlementPlan(layout, Optional.of(Objects.requireNonNull(haloSelection, "explicit capital halo selection")), heightAtlases);
    }

    public CapitalSettlementLayout layout() {
        return layout;
    }

    public Optional<FlatCapitalHaloOwnership.Selection> haloSelection() {
        return haloSelection;
    }

    /**
     * Returns the immutable copy made in the constructor, so callers cannot change the plan
     * through it.
     */
    public List<FlatCapitalHeightAtlas> heightAtlases() {
        return heightAtlases;
    }

    public Optional<String> heightAtlasRootSha256() {
        return heightAtlasRootSha256;
    }

    private static DataResult<CapitalSettlementPlan> decode(CompoundTag tag) {
        // Revision 14 is detected before the key-set check because it decides which key set is
        // expected; a planner_revision that is not an int counts as not 14 and then fails the type
        // check below.
        boolean revision14 = tag.m_128423_("planner_revision") instanceof IntTag
            && Port211.getInt(tag, "planner_revision").orElse(0) == 14;
        Set<String> expectedFields = revision14 ? HALO_FIELDS : FIELDS;
        // Exact key-set equality: for example a revision-9 tag that also has flat_capital_halo is
        // rejected here.
        if (!tag.m_128431_().equals(expectedFields)) {
            return DataResult.error(() -> "Capital settlement fields differ; expected=" + expectedFields + ", actual=" + tag.m_128431_());
        }
        // Checks every top-level tag type before any cast or read; the pattern also binds the
        // capitals list used in the loop.
        if (!(tag.m_128423_("schema") instanceof StringTag)
            || !(tag.m_128423_("planner_revision") instanceof IntTag)
            || !(tag.m_128423_("world_seed") instanceof LongTag)
            || !(tag.m_128423_("catalog_root_sha256") instanceof StringTag)
            || !(tag.m_128423_("capital_anchor_root_sha256") instanceof StringTag)
            || !(tag.m_128423_("city_policy_root_sha256") instanceof StringTag)
            || !(tag.m_128423_("native_asset_root_sha256") instanceof StringTag)
            || !(tag.m_128423_("structure_policy_root_sha256") instanceof StringTag)
            || !(tag.m_128423_("capitals") instanceof ListTag capitals)) {
            return DataResult.error(() -> "Capital settlement plan uses incorrect NBT types");
        }
        // Only SCHEMA is accepted; any other schema string ends decoding here.
        if (!SCHEMA.equals(Port211.getString(tag, "schema").orElse(""))) {
            return DataResult.error(() -> "Unsupported capital settlement plan schema");
        }
        try {
            // The same revision thresholds as encode, so a plan written at some revision is read
            // back with the same per-capital key set.
            int revision = requiredInt(tag, "planner_revision");
            boolean includeRoadExits = revision >= 9;
            boolean includePerCityGround = revision >= 15;
            boolean includeBorderContract = revision >= 16;
            List<CapitalCity> decodedCapitals = new ArrayList<>(capitals.size());
            // Each capital entry must be a compound; any failure inside decodeCapital throws and
            // is turned into an error result by the catch below.
            for (int index = 0; index < capitals.size(); index++) {
                if (!(capitals.get(index) instanceof CompoundTag nested)) {
                    throw new IllegalArgumentException("Capital entry is not a CompoundTag");
                }
                decodedCapitals.add(decodeCapital(nested, includeRoadExits, includePerCityGround, includeBorderContract));
            }
            // The layout constructor receives the decoded capitals in list order.
            CapitalSettlementLayout decodedLayout = new CapitalSettlementLayout(
                revision,
                Port211.getLong(tag, "world_seed").orElseThrow(),
                requiredString(tag, "catalog_root_sha256"),
                requiredString(tag, "capital_anchor_root_sha256"),
                requiredString(tag, "city_policy_root_sha256"),
                requiredString(tag, "native_asset_root_sha256"),
                requiredString(tag, "structure_policy_root_sha256"),
                decodedCapitals);
            if (revision14) {
                // The halo compound is read only for revision 14, whose key set already guarantees
                // the three halo keys exist.
                if (!(tag.m_128423_("flat_capital_halo") instanceof CompoundTag nestedHalo)) {
                    throw new IllegalArgumentException("Capital halo is not a compound");
                }
                // Requires exactly five atlases, matching the count the constructor demands.
                if (!(tag.m_128423_("flat_capital_height_atlases") instanceof ListTag atlases)
                    || !(tag.m_128423_("flat_capital_height_root_sha256") instanceof StringTag)
                    || atlases.size() != 5) {
                    throw new IllegalArgumentException("Capital height atlas bundle is incomplete");
                }
                // The halo is decoded first because each atlas decode needs the geometry of the
                // city at the same index.
                FlatCapitalHaloOwnership.Selection halo = FlatCapitalHaloOwnershipCodecV1.decode(nestedHalo);
                List<FlatCapitalHeightAtlas> decodedAtlases = new ArrayList<>(atlases.size());
                for (int index = 0; index < atlases.size(); index++) {
                    if (!(atlases.get(index) instanceof ByteArrayTag nestedAtlas)) {
                        throw new IllegalArgumentException("Capital height atlas is not a byte array");
                    }
                    FlatCapitalHaloOwnership.City city = halo.cities().get(index);
                    // Each atlas is decoded against its city's shape, center and radius, so an
                    // atlas built for another city fails while decoding.
                    decodedAtlases.add(FlatCapitalHeightAtlasCodecV1.decodeBoundToRadius(
                        nestedAtlas.m_128227_(), city.shape(), city.centerChunkX(), city.centerChunkZ(), city.radiusBlocks()));
                }
                // Going through from() runs every constructor check again and recomputes the
                // bundle root from the decoded atlases.
                CapitalSettlementPlan decodedPlan = CapitalSettlementPlan.from(decodedLayout, halo, decodedAtlases);
                // The stored root must equal the recomputed one, so a changed atlas byte or a
                // changed halo root is caught even when each part decodes on its own.
                if (!decodedPlan.heightAtlasRootSha256().orElseThrow().equals(requiredString(tag, "flat_capital_height_root_sha256"))) {
                    throw new IllegalArgumentException("Capital height atlas bundle root differs");
                }
                return DataResult.success(decodedPlan);
            }
            return DataResult.success(CapitalSettlementPlan.from(decodedLayout));
        } catch (IllegalArgumentException | NullPointerException exception) {
            return DataResult.error(exception::getMessage);
        }
    }

    private static CapitalCity decodeCapital(CompoundTag tag,
                                             boolean includeRoadExit,
                                             boolean includePerCityGround,
                                             boolean includeBorderContract) {
        // Picks the key set from the revision flags; for example revision 15 expects road_exit and
        // city_ground_y but no flat_border_contract, and revision 8 expects the legacy set.
        requireFields(tag, includeBorderContract ? BORDER_CONTRACT_CAPITAL_FIELDS
            : includePerCityGround ? PER_CITY_GROUND_CAPITAL_FIELDS
            : includeRoadExit ? CURRENT_CAPITAL_FIELDS : LEGACY_CAPITAL_FIELDS, "capital");
        // Type groups in order are string, int, long array, list and compound; checking them first
        // keeps the casts below from failing.
        requireTypes(tag, Set.of("id", "biome_role", "size_class"),
            includePerCityGround
                ? Set.of("center_chunk_x", "center_chunk_z", "surface_y", "city_ground_y", "width_chunks", "depth_chunks")
                : Set.of("center_chunk_x", "center_chunk_z", "surface_y", "width_chunks", "depth_chunks"),
            Set.of("shape", "streets", "footpaths", "parking", "plazas", "parks"),
            Set.of("buildings"),
            includeBorderContract ? Set.of("primary_trader", "road_exit", "flat_border_contract")
                : includeRoadExit ? Set.of("primary_trader", "road_exit") : Set.of("primary_trader"));
        // The role identifier must match a known DtcBiomeRole, or decoding throws.
        DtcBiomeRole capitalRole = role(requiredString(tag, "biome_role"));

        // The shape chunk set goes through the same canonical-order and size checks as the street
        // and park sets.
        CityShape shape = new CityShape(
            CitySizeClass.fromSerializedName(requiredString(tag, "size_class")),
            requiredInt(tag, "width_chunks"),
            requiredInt(tag, "depth_chunks"),
            decodeChunks((LongArrayTag) tag.m_128423_("shape"), "shape"));

        ListTag buildingTags = (ListTag) tag.m_128423_("buildings");
        List<CityBuildingPlacement> buildings = new ArrayList<>(buildingTags.size());
        for (Tag entry : buildingTags) {
            if (!(entry instanceof CompoundTag buildingTag)) {
                throw new IllegalArgumentException("Capital building is not a CompoundTag");
            }
            buildings.add(decodeBuilding(buildingTag));
        }

        return new CapitalCity(
            requiredString(tag, "id"),
            capitalRole,
            requiredInt(tag, "center_chunk_x"),
            requiredInt(tag, "center_chunk_z"),
            requiredInt(tag, "surface_y"),
            includePerCityGround ? requiredInt(tag, "city_ground_y") : 71,
            shape,
            decodeChunks((LongArrayTag) tag.m_128423_("streets"), "streets"),
            decodeChunks((LongArrayTag) tag.m_128423_("footpaths"), "footpaths"),
            decodeChunks((LongArrayTag) tag.m_128423_("parking"), "parking"),
            decodeChunks((LongArrayTag) tag.m_128423_("plazas"), "plazas"),
            decodeChunks((LongArrayTag) tag.m_128423_("parks"), "parks"),
            buildings,
            decodeTrader((CompoundTag) tag.m_128423_("primary_trader")),
            includeRoadExit ? Optional.of(decodeRoadExit((CompoundTag) tag.m_128423_("road_exit"))) : Optional.empty(),
            includeBorderContract ? Optional.of(FlatCapitalBorderContractCodecV1.decode((CompoundTag) tag.m_128423_("flat_border_contract"))) : Optional.empty());
    }

    private static CapitalCity.RoadExit decodeRoadExit(CompoundTag tag) {
        requireFields(tag, ROAD_EXIT_FIELDS, "capital road exit");
        // Direction.valueOf throws IllegalArgumentException for an unknown name, which decode
        // turns into an error result.
        requireTypes(tag, Set.of("outward_direction"), Set.of("street_x", "street_z"), Set.of(), Set.of(), Set.of());
        return new CapitalCity.RoadExit(new CityChunk(requiredInt(tag, "street_x"), requiredInt(tag, "street_z")), Direction.valueOf(requiredString(tag, "outward_direction")));
    }

    private static CityBuildingPlacement decodeBuilding(CompoundTag tag) {
        requireFields(tag, BUILDING_FIELDS, "capital building");
        requireTypes(tag, Set.of("placement_id", "building_id", "multibuilding_id", "category"), Set.of("top_left_x", "top_left_z", "width_chunks", "depth_chunks"), Set.of(), Set.of("tile_buildings"), Set.of());
        int width = requiredInt(tag, "width_chunks");
        int depth = requiredInt(tag, "depth_chunks");
        ListTag tileTags = (ListTag) tag.m_128423_("tile_buildings");
        // Tiles are stored flattened, so the count must equal width times depth; multiplyExact
        // throws instead of wrapping on overflow.
        if (tileTags.size() != Math.multiplyExact(width, depth)) {
            throw new IllegalArgumentException("Capital building flattened tile count differs");
        }
        // Rebuilds width rows of depth entries each from the flat list. With width 2 and depth 3
        // there are 6 entries, and entry 4 becomes row 1, column 1.
        List<List<String>> tileBuildings = new ArrayList<>(width);
        int offset = 0;
        for (int row = 0; row < width; row++) {
            List<String> rowValues = new ArrayList<>(depth);
            for (int column = 0; column < depth; column++) {
                if (!(tileTags.get(offset++) instanceof StringTag entry)) {
                    throw new IllegalArgumentException("Capital building tile is not a StringTag");
                }
                rowValues.add(entry.m_7916_());
            }
            // Each row is copied into an immutable list before it is stored.
            tileBuildings.add(List.copyOf(rowValues));
        }
        return new CityBuildingPlacement(
            requiredString(tag, "placement_id"),
            requiredString(tag, "building_id"),
            requiredString(tag, "multibuilding_id"),
            requiredString(tag, "category"),
            new CityChunk(requiredInt(tag, "top_left_x"), requiredInt(tag, "top_left_z")),
            width,
            depth,
            tileBuildings);
    }

    private static PrimaryTraderSite decodeTrader(CompoundTag tag) {
        requireFields(tag, TRADER_FIELDS, "primary trader");
        requireTypes(tag, Set.of("id", "capital_id", "biome_role", "placement_id", "building_id", "trader_anchor_id", "entrance_anchor_id", "entrance_direction", "frontage_id", "frontage_direction"), Set.of("trader_x", "trader_y", "trader_z", "entrance_x", "entrance_y", "entrance_z", "road_access_x", "road_access_z", "inside_capital", "distance_from_border_blocks"), Set.of(), Set.of(), Set.of("road_connection"));
        // The boolean is stored as an int, and only 0 or 1 is accepted, so a value such as 2 is
        // rejected rather than read as true.
        int insideFlag = requiredInt(tag, "inside_capital");
        if (insideFlag != 0 && insideFlag != 1) {
            throw new IllegalArgumentException("Primary trader inside flag is not 0/1");
        }
        return new PrimaryTraderSite(
            requiredString(tag, "id"),
            requiredString(tag, "capital_id"),
            role(requiredString(tag, "biome_role")),
            requiredString(tag, "placement_id"),
            requiredString(tag, "building_id"),
            requiredString(tag, "trader_anchor_id"),
            new CityBlockPoint(requiredInt(tag, "trader_x"), requiredInt(tag, "trader_y"), requiredInt(tag, "trader_z")),
            requiredString(tag, "entrance_anchor_id"),
            new CityBlockPoint(requiredInt(tag, "entrance_x"), requiredInt(tag, "entrance_y"), requiredInt(tag, "entrance_z")),
            Direction.valueOf(requiredString(tag, "entrance_direction")),
            requiredString(tag, "frontage_id"),
            Direction.valueOf(requiredString(tag, "frontage_direction")),
            new CityChunk(requiredInt(tag, "road_access_x"), requiredInt(tag, "road_access_z")),
            decodeRoadConnection((CompoundTag) tag.m_128423_("road_connection")),
            insideFlag == 1,
            requiredInt(tag, "distance_from_border_blocks"));
    }

    private static TraderRoadConnection decodeRoadConnection(CompoundTag tag) {
        requireFields(tag, ROAD_CONNECTION_FIELDS, "trader road connection");
        requireTypes(tag, Set.of("access_anchor_id", "required_road_profile_id", "connection_category", "applied_rotation"),
            Set.of("connector_width", "required_lot_width", "distance_to_road_edge", "local_road_surface_y"),
            Set.of(), Set.of("allowed_rotations", "traversal_path"),
            Set.of("frontage_position", "road_edge_position", "road_access_position"));
        // Rotations must be in canonical order; see decodeDirections.
        Set<Direction> allowedRotations = decodeDirections((ListTag) tag.m_128423_("allowed_rotations"));
        ListTag pathTag = (ListTag) tag.m_128423_("traversal_path");
        // A path must hold between 2 and 256 points inclusive; a single-point or empty path is
        // rejected.
        if (pathTag.size() < 2 || pathTag.size() > 256) {
            throw new IllegalArgumentException("Trader traversal path has invalid cardinality");
        }
        List<CityBlockPoint> path = new ArrayList<>(pathTag.size());
        for (Tag entry : pathTag) {
            if (!(entry instanceof CompoundTag point)) {
                throw new IllegalArgumentException("Trader traversal path entry is not a CompoundTag");
            }
            path.add(decodeBlockPoint(point, "trader traversal path point"));
        }
        return new TraderRoadConnection(
            requiredString(tag, "access_anchor_id"),
            requiredString(tag, "required_road_profile_id"),
            decodeBlockPoint((CompoundTag) tag.m_128423_("frontage_position"), "frontage position"),
            requiredString(tag, "connection_category"),
            requiredInt(tag, "connector_width"),
            requiredInt(tag, "required_lot_width"),
            requiredInt(tag, "distance_to_road_edge"),
            requiredInt(tag, "local_road_surface_y"),
            allowedRotations,
            Direction.valueOf(requiredString(tag, "applied_rotation")),
            decodeBlockPoint((CompoundTag) tag.m_128423_("road_edge_position"), "road-edge position"),
            decodeBlockPoint((CompoundTag) tag.m_128423_("road_access_position"), "road-access position"),
            path);
    }

    private static Set<Direction> decodeDirections(ListTag tag) {
        // Builds the set in list order while checking that the order is strictly increasing.
        Set<Direction> result = new LinkedHashSet<>();
        int previousOrdinal = -1;
        for (Tag entry : tag) {
            if (!(entry instanceof StringTag stringTag)) {
                throw new IllegalArgumentException("Allowed rotation is not a StringTag");
            }
            Direction direction = Direction.valueOf(stringTag.m_7916_());
            // Each ordinal must be above the previous one, which rejects both duplicates and
            // out-of-order names; encodeRoadConnection writes names in this order.
            if (direction.ordinal() <= previousOrdinal || !result.add(direction)) {
                throw new IllegalArgumentException("Allowed rotations are not canonical");
            }
            previousOrdinal = direction.ordinal();
        }
        // The returned set is immutable.
        return Set.copyOf(result);
    }

    private static CityBlockPoint decodeBlockPoint(CompoundTag tag, String label) {
        // A point compound must hold exactly x, y and z, all ints.
        requireFields(tag, BLOCK_POINT_FIELDS, label);
        requireTypes(tag, Set.of(), Set.of("x", "y", "z"), Set.of(), Set.of(), Set.of());
        return new CityBlockPoint(requiredInt(tag, "x"), requiredInt(tag, "y"), requiredInt(tag, "z"));
    }

    /**
     * Writes keys in the same shape decode expects, including halo keys only when a halo is
     * present.
     */
    private static DataResult<CompoundTag> encode(CapitalSettlementPlan plan) {
        CompoundTag tag = new CompoundTag();
        CapitalSettlementLayout layout = plan.layout;
        tag.m_128359_("schema", SCHEMA);
        tag.m_128405_("planner_revision", layout.plannerRevision());
        tag.m_128356_("world_seed", layout.worldSeed());
        tag.m_128359_("catalog_root_sha256", layout.catalogRootSha256());
        tag.m_128359_("capital_anchor_root_sha256", layout.capitalAnchorRootSha256());
        tag.m_128359_("city_policy_root_sha256", layout.cityPolicyRootSha256());
        tag.m_128359_("native_asset_root_sha256", layout.nativeAssetRootSha256());
        tag.m_128359_("structure_policy_root_sha256", layout.structurePolicyRootSha256());
        ListTag capitals = new ListTag();
        // Same revision thresholds as decode, so the written per-capital key set matches what
        // decodeCapital will require.
        boolean includeRoadExits = layout.plannerRevision() >= 9;
        boolean includePerCityGround = layout.plannerRevision() >= 15;
        boolean includeBorderContract = layout.plannerRevision() >= 16;
        for (CapitalCity city : layout.capitals()) {
            capitals.add(encodeCapital(city, includeRoadExits, includePerCityGround, includeBorderContract));
        }
        tag.m_128365_("capitals", capitals);
        // Only revision-14 plans have a halo, so only they gain the three extra top-level keys,
        // matching HALO_FIELDS.
        plan.haloSelection.ifPresent(halo -> {
            tag.m_128365_("flat_capital_halo", FlatCapitalHaloOwnershipCodecV1.encode(halo));
            ListTag atlases = new ListTag();
            for (FlatCapitalHeightAtlas atlas : plan.heightAtlases) {
                atlases.add(new ByteArrayTag(FlatCapitalHeightAtlasCodecV1.encode(atlas)));
            }
            tag.m_128365_("flat_capital_height_atlases", atlases);
            // Writes the root cached by the constructor; decode recomputes it and compares.
            tag.m_128359_("flat_capital_height_root_sha256", plan.heightAtlasRootSha256().orElseThrow());
        });
        return DataResult.success(tag);
    }

    /**
     * Digest over the halo and the atlases in list order, so swapping two atlases changes the
     * root.
     */
    private static String bundleRootSha256(FlatCapitalHaloOwnership.Selection halo,
                                           List<FlatCapitalHeightAtlas> atlases) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A fixed label is hashed first so this digest differs from digests over the same
            // bytes used for other purposes.
            digest.update("dtc-cities-flat-capital-height-bundle-v1".getBytes(StandardCharsets.UTF_8));
            // The halo root is hashed as raw bytes parsed from its hex form; a string that is not
            // valid hex makes parseHex throw IllegalArgumentException.
            digest.update(HexFormat.of().parseHex(halo.rootSha256()));
            for (FlatCapitalHeightAtlas atlas : atlases) {
                byte[] encoded = FlatCapitalHeightAtlasCodecV1.encode(atlas);
                // Each atlas is prefixed with its encoded length as four big-endian bytes, so the
                // split between atlases cannot shift; a 300-byte atlas gets the prefix 00 00 01
                // 2C.
                digest.update(ByteBuffer.allocate(4).putInt(encoded.length).array());
                digest.update(encoded);
            }
            // The result is the 64-character lowercase hex form of the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static CompoundTag encodeCapital(CapitalCity city,
                                             boolean includeRoadExit,
                                             boolean includePerCityGround,
                                             boolean includeBorderContract) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", city.id());
        tag.m_128359_("biome_role", city.biomeRole().identifier().toString());
        tag.m_128405_("center_chunk_x", city.centerChunkX());
        tag.m_128405_("center_chunk_z", city.centerChunkZ());
        tag.m_128405_("surface_y", city.surfaceY());
        // city_ground_y is written only from revision 15, matching the key set decode will
        // require.
        if (includePerCityGround) {
            tag.m_128405_("city_ground_y", city.cityGroundY());
        }
        tag.m_128359_("size_class", city.shape().sizeClass().serializedName());
        tag.m_128405_("width_chunks", city.shape().widthChunks());
        tag.m_128405_("depth_chunks", city.shape().depthChunks());
        tag.m_128365_("shape", encodeChunks(city.shape().chunks()));
        tag.m_128365_("streets", encodeChunks(city.streets()));
        tag.m_128365_("footpaths", encodeChunks(city.footpaths()));
        tag.m_128365_("parking", encodeChunks(city.parking()));
        tag.m_128365_("plazas", encodeChunks(city.plazas()));
        tag.m_128365_("parks", encodeChunks(city.parks()));

        ListTag buildings = new ListTag();
        for (CityBuildingPlacement placement : city.buildings()) {
            buildings.add(encodeBuilding(placement));
        }
        tag.m_128365_("buildings", buildings);
        tag.m_128365_("primary_trader", encodeTrader(city.primaryTrader()));
        // From revision 9 on, every capital must have a road exit, or encoding throws here.
        if (includeRoadExit) {
            tag.m_128365_("road_exit", encodeRoadExit(city.roadExit().orElseThrow()));
        }
        if (includeBorderContract) {
            // A contract must be present from revision 16 and must match its own city before it is
            // written.
            FlatCapitalBorderContract contract = city.borderContract().orElseThrow();
            contract.requireExactCity(city);
            tag.m_128365_("flat_border_contract", FlatCapitalBorderContractCodecV1.encode(contract));
        }
        return tag;
    }

    private static CompoundTag encodeRoadExit(CapitalCity.RoadExit roadExit) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("street_x", roadExit.streetChunk().x());
        tag.m_128405_("street_z", roadExit.streetChunk().z());
        tag.m_128359_("outward_direction", roadExit.outwardDirection().name());
        return tag;
    }

    /**
     * Tiles are flattened with rows by width on the outside and columns by depth on the inside,
     * the same order decodeBuilding reads back.
     */
    private static CompoundTag encodeBuilding(CityBuildingPlacement placement) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("placement_id", placement.placementId());
        tag.m_128359_("building_id", placement.buildingId());
        tag.m_128359_("multibuilding_id", placement.multibuildingId());
        tag.m_128359_("category", placement.category());
        tag.m_128405_("top_left_x", placement.topLeft().x());
        tag.m_128405_("top_left_z", placement.topLeft().z());
        tag.m_128405_("width_chunks", placement.widthChunks());
        tag.m_128405_("depth_chunks", placement.depthChunks());
        ListTag tileTags = new ListTag();
        for (int row = 0; row < placement.widthChunks(); row++) {
            for (int column = 0; column < placement.depthChunks(); column++) {
                tileTags.add(StringTag.m_129297_(placement.tileBuildings().get(row).get(column)));
            }
        }
        tag.m_128365_("tile_buildings", tileTags);
        return tag;
    }

    private static CompoundTag encodeTrader(PrimaryTraderSite trader) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", trader.id());
        tag.m_128359_("capital_id", trader.capitalId());
        tag.m_128359_("biome_role", trader.biomeRole().identifier().toString());
        tag.m_128359_("placement_id", trader.placementId());
        tag.m_128359_("building_id", trader.buildingId());
        tag.m_128359_("trader_anchor_id", trader.traderAnchorId());
        tag.m_128405_("trader_x", trader.traderPosition().x());
        tag.m_128405_("trader_y", trader.traderPosition().y());
        tag.m_128405_("trader_z", trader.traderPosition().z());
        tag.m_128359_("entrance_anchor_id", trader.entranceAnchorId());
        tag.m_128405_("entrance_x", trader.entrancePosition().x());
        tag.m_128405_("entrance_y", trader.entrancePosition().y());
        tag.m_128405_("entrance_z", trader.entrancePosition().z());
        tag.m_128359_("entrance_direction", trader.entranceDirection().name());
        tag.m_128359_("frontage_id", trader.frontageId());
        tag.m_128359_("frontage_direction", trader.frontageDirection().name());
        tag.m_128405_("road_access_x", trader.roadAccessChunk().x());
        tag.m_128405_("road_access_z", trader.roadAccessChunk().z());
        tag.m_128365_("road_connection", encodeRoadConnection(trader.roadConnection()));
        // Stored as 1 or 0, the only two values decodeTrader accepts.
        tag.m_128405_("inside_capital", trader.insideCapital() ? 1 : 0);
        tag.m_128405_("distance_from_border_blocks", trader.distanceFromBorderBlocks());
        return tag;
    }

    private static CompoundTag encodeRoadConnection(TraderRoadConnection connection) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("access_anchor_id", connection.accessAnchorId());
        tag.m_128359_("required_road_profile_id", connection.requiredRoadProfileId());
        tag.m_128365_("frontage_position", encodeBlockPoint(connection.frontagePosition()));
        tag.m_128359_("connection_category", connection.connectionCategory());
        tag.m_128405_("connector_width", connection.connectorWidth());
        tag.m_128405_("required_lot_width", connection.requiredLotWidth());
        tag.m_128405_("distance_to_road_edge", connection.distanceToRoadEdge());
        tag.m_128405_("local_road_surface_y", connection.localRoadSurfaceY());
        ListTag allowedRotations = new ListTag();
        // Walking Direction.values() writes the allowed set in ordinal order, the canonical order
        // decodeDirections demands.
        for (Direction direction : Direction.values()) {
            if (connection.allowedRotations().contains(direction)) {
                allowedRotations.add(StringTag.m_129297_(direction.name()));
            }
        }
        tag.m_128365_("allowed_rotations", allowedRotations);
        tag.m_128359_("applied_rotation", connection.appliedRotation().name());
        tag.m_128365_("road_edge_position", encodeBlockPoint(connection.roadEdgePosition()));
        tag.m_128365_("road_access_position", encodeBlockPoint(connection.roadAccessPosition()));
        ListTag traversalPath = new ListTag();
        // Path points keep their order; decode accepts 2 to 256 of them.
        for (CityBlockPoint point : connection.traversalPath()) {
            traversalPath.add(encodeBlockPoint(point));
        }
        tag.m_128365_("traversal_path", traversalPath);
        return tag;
    }

    private static CompoundTag encodeBlockPoint(CityBlockPoint point) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("x", point.x());
        tag.m_128405_("y", point.y());
        tag.m_128405_("z", point.z());
        return tag;
    }

    private static LongArrayTag encodeChunks(Set<CityChunk> chunks) {
        // Sorting by CityChunk's natural order gives the strictly increasing sequence decodeChunks
        // requires, whatever the set's iteration order.
        long[] packed = chunks.stream()
            .sorted()
            .mapToLong(CapitalSettlementPlan::pack)
            .toArray();
        return new LongArrayTag(packed);
    }

    private static Set<CityChunk> decodeChunks(LongArrayTag tag, String label) {
        long[] packed = tag.m_128851_();
        // A chunk set must hold from 1 to 4,096 entries; an empty array is rejected.
        if (packed.length == 0 || packed.length > 4_096) {
            throw new IllegalArgumentException("Capital " + label + " has invalid cardinality");
        }
        Set<CityChunk> result = new LinkedHashSet<>();
        CityChunk previous = null;
        for (long value : packed) {
            CityChunk chunk = unpack(value);
            // Each chunk must compare strictly greater than the one before it, so duplicates and
            // unsorted arrays both fail.
            if (previous != null && previous.compareTo(chunk) >= 0) {
                throw new IllegalArgumentException("Capital " + label + " is not canonical");
            }
            result.add(chunk);
            previous = chunk;
        }
        return Set.copyOf(result);
    }

    private static long pack(CityChunk chunk) {
        // x goes in the high 32 bits and z in the low 32. Masking z keeps a negative z from
        // sign-extending over x; x = -1, z = 2 packs to 0xFFFFFFFF00000002.
        return ((long) chunk.x() << 32) | (chunk.z() & 0xFFFF_FFFFL);
    }

    private static CityChunk unpack(long packed) {
        // The arithmetic shift restores a signed x and the int cast keeps the low 32 bits as z, so
        // 0xFFFFFFFF00000002 unpacks to x = -1, z = 2.
        return new CityChunk((int) (packed >> 32), (int) packed);
    }

    /**
     * Builds the derived key sets at class load; a name already present throws, so no derived set
     * silently equals its base.
     */
    private static Set<String> withField(Set<String> fields, String additionalField) {
        Set<String> result = new LinkedHashSet<>(fields);
        if (!result.add(additionalField)) {
            throw new IllegalArgumentException("Duplicate capital-plan field " + additionalField);
        }
        return Set.copyOf(result);
    }

    /**
     * Compares the whole key set, so both missing and unexpected keys fail and the message lists
     * both sets.
     */
    private static void requireFields(CompoundTag tag, Set<String> expected, String label) {
        if (!tag.m_128431_().equals(expected)) {
            throw new IllegalArgumentException(label + " fields differ; expected="
                + expected + ", actual=" + tag.m_128431_());
        }
    }

    /**
     * Each named key must hold the given tag type; a missing key also fails because it is not an
     * instance of any tag type.
     */
    private static void requireTypes(CompoundTag tag,
                                     Set<String> stringFields,
                                     Set<String> intFields,
                                     Set<String> longArrayFields,
                                     Set<String> listFields,
                                     Set<String> compoundFields) {
        for (String field : stringFields) {
            if (!(tag.m_128423_(field) instanceof StringTag)) throw new IllegalArgumentException(field + " is not a StringTag");
        }
        for (String field : intFields) {
            if (!(tag.m_128423_(field) instanceof IntTag)) throw new IllegalArgumentException(field + " is not an IntTag");
        }
        for (String field : longArrayFields) {
            if (!(tag.m_128423_(field) instanceof LongArrayTag)) throw new IllegalArgumentException(field + " is not a LongArrayTag");
        }
        for (String field : listFields) {
            if (!(tag.m_128423_(field) instanceof ListTag)) throw new IllegalArgumentException(field + " is not a ListTag");
        }
        for (String field : compoundFields) {
            if (!(tag.m_128423_(field) instanceof CompoundTag)) throw new IllegalArgumentException(field + " is not a CompoundTag");
        }
    }

    /**
     * Linear search over the known roles, matching the identifier string that encode writes with
     * identifier().toString().
     */
    private static DtcBiomeRole role(String identifier) {
        return DtcBiomeRole.ordered().stream()
            .filter(role -> role.identifier().toString().equals(identifier))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown DTC biome role " + identifier));
    }

    private static String requiredString(CompoundTag tag, String field) {
        // Callers run a type check on the field first, so the value is present when read here.
        return Port211.getString(tag, field).orElseThrow();
    }

    private static int requiredInt(CompoundTag tag, String field) {
        return Port211.getInt(tag, field).orElseThrow();
    }

    @Override
    public boolean equals(Object other) {
        // Atlases are compared through their bundle root digest, which covers every atlas's
        // encoded bytes, instead of through the atlas objects.
        return other instanceof CapitalSettlementPlan plan
            && layout.equals(plan.layout)
            && haloSelection.equals(plan.haloSelection)
            && heightAtlasRootSha256().equals(plan.heightAtlasRootSha256());
    }

    @Override
    public int hashCode() {
        // Uses the same three parts as equals, so equal plans hash alike.
        return Objects.hash(layout, haloSelection, heightAtlasRootSha256());
    }
}
