/*
 * Holds one persisted natural settlement plan: the planner revision, the world seed, seven
 * lowercase SHA-256 input roots, the city's identity and anchor, a decision, and a layout that is
 * present only for a MATERIALIZED decision. The three factories build current-schema plans from a
 * NaturalCity and a NaturalSettlementPlanIdentity, and CODEC round-trips plans through NBT via
 * decode and encode. Every path ends in the private constructor, which validates each field,
 * checks the nested layout against the parent identity, and computes a SHA-256 root over the
 * complete content; a decoded root must equal that computed value. Decoding is strict: key sets,
 * tag types, counts, chunk ordering and tile grids must all match exactly, and any runtime failure
 * becomes an error DataResult. Both the v2 schema and the legacy v1 schema are read, and each plan
 * is written back in the schema it carries.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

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
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Persisted natural settlement plan. A suppressed location has no partial layout. */
public final class NaturalSettlementPlan {
    /**
     * Schema value of v1 plans, which have no decision key at the root; decode still accepts them
     * and encode writes them back in the same form.
     */
    public static final String LEGACY_SCHEMA = "dtc-cities-natural-settlement-plan-v1";
    public static final String SCHEMA = "dtc-cities-natural-settlement-plan-v2";
    /**
     * Fed first into the root digest of legacy plans, so a v1 plan and a v2 plan with otherwise
     * equal content never share a root; the trailing NUL ends the prefix before the first
     * name=value line.
     */
    private static final byte[] LEGACY_ROOT_DOMAIN = "dtc-cities:natural-settlement-plan:v1\0"
            .getBytes(StandardCharsets.UTF_8);
    private static final byte[] ROOT_DOMAIN = "dtc-cities:natural-settlement-plan:v2\0"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * Exactly 64 lowercase hex digits; sha256(...) rejects uppercase hex and any other length.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * A city ID names a cell by two decimal integers with an optional minus sign and no leading
     * zeros: cell_12_-3 matches, while cell_012_3 does not.
     */
    private static final Pattern NATURAL_CITY_ID =
            Pattern.compile("b7_cities:natural/v1/cell_-?(0|[1-9][0-9]*)_-?(0|[1-9][0-9]*)");
    /**
     * decodeChunks rejects any packed chunk array longer than this.
     */
    private static final int MAX_CHUNKS_PER_SET = 4096;
    /**
     * decodeLayout requires between 1 and this many buildings per layout.
     */
    private static final int MAX_BUILDINGS = 128;
    /**
     * Caps both a single building's width×depth and the running sum of tiles across all buildings
     * in one layout.
     */
    private static final int MAX_TILES = 4096;
    /**
     * Exact key set of a v1 root compound; it matches ROOT_FIELDS except that it has no decision
     * key.
     */
    private static final Set<String> LEGACY_ROOT_FIELDS = Set.of(
            "schema", "planner_revision", "world_seed", "catalog_root_sha256",
            "capital_anchor_root_sha256", "biome_worldgen_root_sha256",
            "city_policy_root_sha256", "native_asset_root_sha256",
            "structure_policy_root_sha256", "materialization_root_sha256", "city_id",
            "biome_role", "source_size", "anchor_block_x", "anchor_block_z",
            "radius_blocks", "layout_present", "layout", "plan_root_sha256");
    /**
     * requireFields demands set equality, so both a missing key and an extra key fail decoding;
     * layout and layout_present are present even when no layout exists.
     */
    private static final Set<String> ROOT_FIELDS = Set.of(
            "schema", "planner_revision", "world_seed", "catalog_root_sha256",
            "capital_anchor_root_sha256", "biome_worldgen_root_sha256",
            "city_policy_root_sha256", "native_asset_root_sha256",
            "structure_policy_root_sha256", "materialization_root_sha256", "city_id",
            "biome_role", "source_size", "anchor_block_x", "anchor_block_z",
            "radius_blocks", "decision", "layout_present", "layout", "plan_root_sha256");
    /**
     * Layout key set without city_ground_y; decodeLayout accepts it whatever the root schema is.
     */
    private static final Set<String> LEGACY_LAYOUT_FIELDS = Set.of(
            "center_chunk_x", "center_chunk_z", "size_class", "width_chunks",
            "depth_chunks", "shape", "streets", "footpaths", "parking", "plazas",
            "parks", "buildings");
    /**
     * Current layout key set; which of the two sets matches decides whether city_ground_y is
     * type-checked and read.
     */
    private static final Set<String> LAYOUT_FIELDS = Set.of("city_ground_y",
            "center_chunk_x", "center_chunk_z", "size_class", "width_chunks",
            "depth_chunks", "shape", "streets", "footpaths", "parking", "plazas",
            "parks", "buildings");
    /**
     * Exact key set of each building compound, checked by requireFields in decodeBuilding.
     */
    private static final Set<String> BUILDING_FIELDS = Set.of(
            "placement_id", "building_id", "multibuilding_id", "category", "transform",
            "offset_chunk_x", "offset_chunk_z", "width_chunks", "depth_chunks",
            "tile_buildings");
    /**
     * flatXmap lets decode and encode report failures as DataResult errors in both directions
     * instead of throwing out of the codec.
     */
    public static final Codec<NaturalSettlementPlan> CODEC = CompoundTag.f_128325_
            .flatXmap(NaturalSettlementPlan::decode, NaturalSettlementPlan::encode);

    private final int plannerRevision;
    private final long worldSeed;
    private final String catalogRootSha256;
    private final String capitalAnchorRootSha256;
    private final String biomeWorldgenRootSha256;
    private final String cityPolicyRootSha256;
    private final String nativeAssetRootSha256;
    private final String structurePolicyRootSha256;
    private final String materializationRootSha256;
    private final String cityId;
    private final DtcBiomeRole biomeRole;
    private final NaturalCitySize sourceSize;
    private final int anchorBlockX;
    private final int anchorBlockZ;
    private final int radiusBlocks;
    /**
     * Either SCHEMA or LEGACY_SCHEMA; it selects the digest domain and whether decision is written
     * and hashed.
     */
    private final String schema;
    /**
     * Never null; it is tied to layout presence and, for legacy plans, limited to two values by
     * the constructor.
     */
    private final Decision decision;
    /**
     * Present exactly when decision is MATERIALIZED.
     */
    private final Optional<NaturalSettlementLayout> layout;
    /**
     * Always the value calculateRootSha256 produced for this instance's content, never a
     * caller-supplied string.
     */
    private final String planRootSha256;

    /**
     * Single validation point for the factories and decode. Pass planRootSha256 as null to have
     * the root computed, or pass a stored root to require that it equals the computed one.
     */
    private NaturalSettlementPlan(int plannerRevision, long worldSeed,
            String catalogRootSha256, String capitalAnchorRootSha256,
            String biomeWorldgenRootSha256, String cityPolicyRootSha256,
            String nativeAssetRootSha256, String structurePolicyRootSha256,
            String materializationRootSha256, String cityId, DtcBiomeRole biomeRole,
            NaturalCitySize sourceSize, int anchorBlockX, int anchorBlockZ,
            int radiusBlocks, String schema, Decision decision,
            Optional<NaturalSettlementLayout> layout, String planRootSha256) {
        // Only planner revision 1 is accepted; the nested layout must carry the same revision.
        if (plannerRevision != 1) {
            throw new IllegalArgumentException(
                    "Unsupported natural settlement planner revision: " + plannerRevision);
        }
        this.plannerRevision = plannerRevision;
        this.worldSeed = worldSeed;
        // Each root goes through sha256(...), which throws NullPointerException for null and
        // IllegalArgumentException for a malformed value; the label only shapes the message.
        this.catalogRootSha256 = sha256(catalogRootSha256, "catalog");
        this.capitalAnchorRootSha256 =
                sha256(capitalAnchorRootSha256, "capital anchor");
        this.biomeWorldgenRootSha256 =
                sha256(biomeWorldgenRootSha256, "biome worldgen");
        this.cityPolicyRootSha256 = sha256(cityPolicyRootSha256, "city policy");
        this.nativeAssetRootSha256 = sha256(nativeAssetRootSha256, "native asset");
        this.structurePolicyRootSha256 =
                sha256(structurePolicyRootSha256, "structure policy");
        this.materializationRootSha256 = sha256(
                materializationRootSha256, "materialization contract");
        // Rejects null and any ID that does not match NATURAL_CITY_ID before the ID reaches the
        // digest.
        this.cityId = naturalCityId(cityId);
        this.biomeRole = Objects.requireNonNull(biomeRole, "natural settlement biome role");
        this.sourceSize =
                Objects.requireNonNull(sourceSize, "natural settlement source size");
        this.anchorBlockX = anchorBlockX;
        this.anchorBlockZ = anchorBlockZ;
        // Zero and negative radii are rejected; the anchor coordinates may be any int.
        if (radiusBlocks < 1) {
            throw new IllegalArgumentException(
                    "Natural settlement radius must be positive");
        }
        this.radiusBlocks = radiusBlocks;
        // The schema is checked here as well as in decode, because the factories also pass through
        // this path.
        if (!SCHEMA.equals(schema) && !LEGACY_SCHEMA.equals(schema)) {
            throw new IllegalArgumentException(
                    "Unsupported natural settlement plan schema: " + schema);
        }
        this.schema = schema;
        this.decision = Objects.requireNonNull(decision, "natural settlement decision");
        this.layout = Objects.requireNonNull(layout, "natural settlement layout");
        // Layout presence and MATERIALIZED must agree both ways: MATERIALIZED with an empty layout
        // fails, and so does any other decision carrying a layout.
        if ((decision == Decision.MATERIALIZED) != this.layout.isPresent()) {
            throw new IllegalArgumentException(
                    "Only a MATERIALIZED natural settlement decision may carry a layout");
        }
        // A v1 plan stores no decision, so decode rebuilds it from layout_present alone; only the
        // two decisions that mapping can produce are allowed, which keeps every legacy plan
        // encodable and decodable to the same value.
        if (LEGACY_SCHEMA.equals(schema)
                && decision != Decision.MATERIALIZED
                && decision != Decision.REJECTED_STRUCTURE) {
            throw new IllegalArgumentException(
                    "Legacy natural settlement plans cannot encode current decisions");
        }
        // Checked before the root is calculated, so no root is ever computed for a plan whose
        // layout carries another identity.
        this.layout.ifPresent(this::requireLayoutIdentity);
        // Always recomputed from the validated fields, so the stored root cannot drift from the
        // content.
        String calculated = calculateRootSha256();
        // The stored root is format-checked first, then compared with the recomputed one; a change
        // to any hashed field, to the schema or to the layout changes the digest and fails here.
        if (planRootSha256 != null && !calculated.equals(sha256(planRootSha256, "plan"))) {
            throw new IllegalArgumentException(
                    "Natural settlement plan root differs from its complete persisted content");
        }
        this.planRootSha256 = calculated;
    }

    /**
     * A present layout yields MATERIALIZED and an empty one yields REJECTED_STRUCTURE; the plan
     * always uses the current schema and a freshly computed root.
     */
    public static NaturalSettlementPlan create(NaturalCity city,
            NaturalSettlementPlanIdentity identity,
            Optional<NaturalSettlementLayout> layout) {
        Objects.requireNonNull(city, "natural city");
        Objects.requireNonNull(identity, "natural settlement identity");
        return new NaturalSettlementPlan(1, identity.worldSeed(),
                identity.catalogRootSha256(), identity.capitalAnchorRootSha256(),
                identity.biomeWorldgenRootSha256(), identity.cityPolicyRootSha256(),
                identity.nativeAssetRootSha256(),
                identity.structurePolicyRootSha256(),
                identity.materializationRootSha256(), city.id(), city.biomeRole(),
                city.size(), city.anchor().x(), city.anchor().z(),
                city.radiusBlocks(), SCHEMA,
                layout.isPresent() ? Decision.MATERIALIZED : Decision.REJECTED_STRUCTURE,
                Objects.requireNonNull(layout, "natural settlement result"), null);
    }

    /**
     * Records a location whose terrain was deferred: DEFERRED_TERRAIN with no layout, current
     * schema.
     */
    public static NaturalSettlementPlan createDeferred(NaturalCity city,
            NaturalSettlementPlanIdentity identity) {
        Objects.requireNonNull(city, "natural city");
        Objects.requireNonNull(identity, "natural settlement identity");
        return new NaturalSettlementPlan(1, identity.worldSeed(),
                identity.catalogRootSha256(), identity.capitalAnchorRootSha256(),
                identity.biomeWorldgenRootSha256(), identity.cityPolicyRootSha256(),
                identity.nativeAssetRootSha256(),
                identity.structurePolicyRootSha256(),
                identity.materializationRootSha256(), city.id(), city.biomeRole(),
                city.size(), city.anchor().x(), city.anchor().z(),
                city.radiusBlocks(), SCHEMA, Decision.DEFERRED_TERRAIN,
                Optional.empty(), null);
    }

    /**
     * terrainDeferred selects REJECTED_CONFLICT_DEFERRED instead of REJECTED_CONFLICT; neither of
     * the two decisions carries a layout.
     */
    public static NaturalSettlementPlan createConflictRejected(NaturalCity city,
            NaturalSettlementPlanIdentity identity, boolean terrainDeferred) {
        Objects.requireNonNull(city, "natural city");
        Objects.requireNonNull(identity, "natural settlement identity");
        return new NaturalSettlementPlan(1, identity.worldSeed(),
                identity.catalogRootSha256(), identity.capitalAnchorRootSha256(),
                identity.biomeWorldgenRootSha256(), identity.cityPolicyRootSha256(),
                identity.nativeAssetRootSha256(),
                identity.structurePolicyRootSha256(),
                identity.materializationRootSha256(), city.id(), city.biomeRole(),
                city.size(), city.anchor().x(), city.anchor().z(),
                city.radiusBlocks(), SCHEMA,
                terrainDeferred ? Decision.REJECTED_CONFLICT_DEFERRED
                        : Decision.REJECTED_CONFLICT,
                Optional.empty(), null);
    }

    public int plannerRevision() { return plannerRevision; }
    public long worldSeed() { return worldSeed; }
    public String catalogRootSha256() { return catalogRootSha256; }
    public String capitalAnchorRootSha256() { return capitalAnchorRootSha256; }
    public String biomeWorldgenRootSha256() { return biomeWorldgenRootSha256; }
    public String cityPolicyRootSha256() { return cityPolicyRootSha256; }
    public String nativeAssetRootSha256() { return nativeAssetRootSha256; }
    public String structurePolicyRootSha256() { return structurePolicyRootSha256; }
    public String materializationRootSha256() { return materializationRootSha256; }
    public String cityId() { return cityId; }
    public DtcBiomeRole biomeRole() { return biomeRole; }
    public NaturalCitySize sourceSize() { return sourceSize; }
    public int anchorBlockX() { return anchorBlockX; }
    public int anchorBlockZ() { return anchorBlockZ; }
    public int radiusBlocks() { return radiusBlocks; }
    public Optional<NaturalSettlementLayout> layout() { return layout; }
    public String schema() { return schema; }
    public Decision decision() { return decision; }
    public String planRootSha256() { return planRootSha256; }

    /**
     * The serialized names are written to NBT and into the root digest, so renaming one breaks
     * decoding of stored plans and changes every affected root.
     */
    public enum Decision {
        MATERIALIZED("materialized"),
        REJECTED_STRUCTURE("rejected_structure"),
        DEFERRED_TERRAIN("deferred_terrain"),
        REJECTED_CONFLICT("rejected_conflict"),
        REJECTED_CONFLICT_DEFERRED("rejected_conflict_deferred");

        private final String serializedName;

        Decision(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() { return serializedName; }

        /**
         * True for both conflict rejections, whether or not terrain was deferred.
         */
        public boolean isConflictRejected() {
            return this == REJECTED_CONFLICT || this == REJECTED_CONFLICT_DEFERRED;
        }

        /**
         * True for the two decisions recorded with deferred terrain, DEFERRED_TERRAIN and
         * REJECTED_CONFLICT_DEFERRED.
         */
        public boolean candidateTerrainDeferred() {
            return this == DEFERRED_TERRAIN || this == REJECTED_CONFLICT_DEFERRED;
        }

        /**
         * Linear search over values(); an unknown or null name throws, and decode turns that into
         * an error result.
         */
        private static Decision parse(String serialized) {
            for (Decision value : values()) {
                if (value.serializedName.equals(serialized)) {
                    return value;
                }
            }
            throw new IllegalArgumentException(
                    "Unknown natural settlement decision " + serialized);
        }
    }

    /**
     * Compares the nested layout with the parent's identity fields. Among the root hashes, only
     * the catalog and city-policy roots are compared here; any mismatch throws.
     */
    private void requireLayoutIdentity(NaturalSettlementLayout nestedLayout) {
        if (nestedLayout.plannerRevision() != plannerRevision
                || nestedLayout.worldSeed() != worldSeed
                || !nestedLayout.catalogRootSha256().equals(catalogRootSha256)
                || !nestedLayout.cityPolicyRootSha256().equals(cityPolicyRootSha256)
                || !nestedLayout.cityId().equals(cityId)
                || nestedLayout.biomeRole() != biomeRole
                || nestedLayout.sourceSize() != sourceSize
                || nestedLayout.anchorBlockX() != anchorBlockX
                || nestedLayout.anchorBlockZ() != anchorBlockZ
                || nestedLayout.radiusBlocks() != radiusBlocks) {
            throw new IllegalArgumentException(
                    "Natural settlement layout differs from its persisted parent identity");
        }
    }

    /**
     * Validation runs in a fixed order: the schema, the exact key set, the tag types, and then the
     * values. Any RuntimeException, including NoSuchElementException from a required getter and
     * ArithmeticException from the exact arithmetic in decodeLayout, becomes an error DataResult
     * carrying the exception message.
     */
    private static DataResult<NaturalSettlementPlan> decode(CompoundTag tag) {
        try {
            // The schema is read before the key set is checked, because it chooses which key set
            // applies.
            String schema = requiredString(tag, "schema");
            boolean legacy = LEGACY_SCHEMA.equals(schema);
            if (!legacy && !SCHEMA.equals(schema)) {
                throw new IllegalArgumentException("Unsupported natural settlement plan schema");
            }
            requireFields(tag, legacy ? LEGACY_ROOT_FIELDS : ROOT_FIELDS,
                    "natural settlement plan");
            // String-typed root keys; decision is added only for v2, because legacy roots have no
            // decision key.
            LinkedHashSet<String> expectedStringFields = new LinkedHashSet<>(Set.of(
                    "schema", "catalog_root_sha256",
                    "capital_anchor_root_sha256", "biome_worldgen_root_sha256",
                    "city_policy_root_sha256", "native_asset_root_sha256",
                    "structure_policy_root_sha256",
                    "materialization_root_sha256", "city_id", "biome_role",
                    "source_size", "plan_root_sha256"));
            if (!legacy) {
                expectedStringFields.add("decision");
            }
            // Runs after requireFields, so every key named here exists and only its tag type is in
            // question.
            requireTypes(tag, Set.copyOf(expectedStringFields),
                    Set.of("planner_revision", "anchor_block_x", "anchor_block_z",
                            "radius_blocks", "layout_present"),
                    Set.of("world_seed"), Set.of(), Set.of(), Set.of("layout"));
            // Only 0 or 1 is accepted; values such as 2 or -1 are rejected rather than treated as
            // true.
            int layoutPresent = requiredInt(tag, "layout_present");
            if (layoutPresent != 0 && layoutPresent != 1) {
                throw new IllegalArgumentException(
                        "Natural settlement layout flag is not exactly 0/1");
            }
            int revision = requiredInt(tag, "planner_revision");
            long worldSeed = requiredLong(tag, "world_seed");
            String catalog = requiredString(tag, "catalog_root_sha256");
            String anchorRoot = requiredString(tag, "capital_anchor_root_sha256");
            String biomeRoot = requiredString(tag, "biome_worldgen_root_sha256");
            String policyRoot = requiredString(tag, "city_policy_root_sha256");
            String assetRoot = requiredString(tag, "native_asset_root_sha256");
            String structureRoot = requiredString(tag, "structure_policy_root_sha256");
            String materializationRoot =
                    requiredString(tag, "materialization_root_sha256");
            String cityId = requiredString(tag, "city_id");
            DtcBiomeRole biomeRole = role(requiredString(tag, "biome_role"));
            NaturalCitySize sourceSize =
                    sourceSize(requiredString(tag, "source_size"));
            int anchorX = requiredInt(tag, "anchor_block_x");
            int anchorZ = requiredInt(tag, "anchor_block_z");
            int radius = requiredInt(tag, "radius_blocks");
            // Legacy plans infer the decision: layout_present 1 gives MATERIALIZED and 0 gives
            // REJECTED_STRUCTURE, so the legacy branch always passes the check below.
            Decision decision = legacy
                    ? (layoutPresent == 1
                            ? Decision.MATERIALIZED : Decision.REJECTED_STRUCTURE)
                    : Decision.parse(requiredString(tag, "decision"));
            // For v2 the stored decision must match the flag; for example, decision materialized
            // with layout_present 0 fails.
            if ((decision == Decision.MATERIALIZED) != (layoutPresent == 1)) {
                throw new IllegalArgumentException(
                        "Natural settlement decision disagrees with layout_present");
            }
            // The cast holds because requireTypes has already proved that layout is a CompoundTag.
            CompoundTag layoutTag = (CompoundTag) tag.m_128423_("layout");
            Optional<NaturalSettlementLayout> layout;
            if (layoutPresent == 0) {
                // A suppressed plan must still store layout, but as an empty compound, which is
                // what encode writes.
                if (!layoutTag.m_128431_().isEmpty()) {
                    throw new IllegalArgumentException(
                            "Suppressed natural settlement has non-empty layout data");
                }
                layout = Optional.empty();
            } else {
                // The parent's identity values are passed down, so the layout is built with them
                // rather than from keys of its own.
                layout = Optional.of(decodeLayout(layoutTag, revision, worldSeed, catalog,
                        policyRoot, cityId, biomeRole, sourceSize, anchorX, anchorZ,
                        radius));
            }
            // The stored root goes to the constructor, which recomputes it and rejects the plan on
            // any difference.
            return DataResult.success(new NaturalSettlementPlan(revision, worldSeed,
                    catalog, anchorRoot, biomeRoot, policyRoot, assetRoot,
                    structureRoot, materializationRoot, cityId, biomeRole,
                    sourceSize, anchorX, anchorZ, radius, schema, decision, layout,
                    requiredString(tag, "plan_root_sha256")));
        } catch (RuntimeException error) {
            return DataResult.error(() -> Objects.toString(error.getMessage(),
                    "Invalid natural settlement plan"));
        }
    }

    /**
     * Accepts either layout key set whatever the plan schema is, then builds the shape, the chunk
     * sets and the buildings, each with its own bounds. shape and streets must be non-empty, while
     * footpaths, parking, plazas and parks may be empty.
     */
    private static NaturalSettlementLayout decodeLayout(CompoundTag tag, int revision,
            long worldSeed, String catalogRoot, String policyRoot, String cityId,
            DtcBiomeRole biomeRole, NaturalCitySize sourceSize, int anchorX,
            int anchorZ, int radius) {
        // Exact key-set equality picks the form; a set that matches neither form fails with both
        // expected sets in the message.
        boolean currentSchema = tag.m_128431_().equals(LAYOUT_FIELDS);
        if (!currentSchema && !tag.m_128431_().equals(LEGACY_LAYOUT_FIELDS)) {
            throw new IllegalArgumentException(
                    "natural settlement layout fields differ; expected current="
                            + LAYOUT_FIELDS + " or legacy=" + LEGACY_LAYOUT_FIELDS
                            + ", actual=" + tag.m_128431_());
        }
        // The integer keys to check depend on the form that matched, because only the current form
        // has city_ground_y.
        requireTypes(tag, Set.of("size_class"),
                currentSchema
                        ? Set.of("city_ground_y", "center_chunk_x", "center_chunk_z",
                                "width_chunks", "depth_chunks")
                        : Set.of("center_chunk_x", "center_chunk_z", "width_chunks", "depth_chunks"),
                Set.of(), Set.of("shape", "streets", "footpaths", "parking",
                        "plazas", "parks"),
                Set.of("buildings"), Set.of());
        CitySizeClass size = CitySizeClass.fromSerializedName(
                requiredString(tag, "size_class"));
        int width = requiredInt(tag, "width_chunks");
        int depth = requiredInt(tag, "depth_chunks");
        // CityShape receives the declared size class and dimensions together with the non-empty
        // packed shape.
        CityShape shape = new CityShape(size, width, depth,
                decodeChunks((LongArrayTag) tag.m_128423_("shape"), "shape", false));
        ListTag buildingTags = (ListTag) tag.m_128423_("buildings");
        // An empty list and a list of more than MAX_BUILDINGS entries both fail.
        if (buildingTags.isEmpty() || buildingTags.size() > MAX_BUILDINGS) {
            throw new IllegalArgumentException(
                    "Natural settlement building count is outside bounds");
        }
        List<CityBuildingPlacement> buildings = new ArrayList<>(buildingTags.size());
        int tileBound = 0;
        for (Tag buildingTag : buildingTags) {
            if (!(buildingTag instanceof CompoundTag building)) {
                throw new IllegalArgumentException(
                        "Natural settlement building is not a CompoundTag");
            }
            CityBuildingPlacement placement = decodeBuilding(building);
            // Running total of width×depth computed with exact arithmetic, so overflow throws
            // instead of wrapping. For example, buildings of 2×3 and 4×4 give 6 and then 22 tiles;
            // decoding fails once the total passes MAX_TILES.
            tileBound = Math.addExact(tileBound,
                    Math.multiplyExact(placement.widthChunks(), placement.depthChunks()));
            if (tileBound > MAX_TILES) {
                throw new IllegalArgumentException(
                        "Natural settlement building tiles exceed bounds");
            }
            buildings.add(placement);
        }
        // Legacy layouts pass Integer.MIN_VALUE for ground Y; encodeLayout and the digest include
        // city_ground_y only when the layout reports a stored value.
        return new NaturalSettlementLayout(revision, worldSeed, catalogRoot, policyRoot,
                cityId, biomeRole, sourceSize, anchorX, anchorZ, radius,
                currentSchema ? requiredInt(tag, "city_ground_y") : Integer.MIN_VALUE,
                requiredInt(tag, "center_chunk_x"), requiredInt(tag, "center_chunk_z"),
                shape,
                decodeChunks((LongArrayTag) tag.m_128423_("streets"), "streets", false),
                decodeChunks((LongArrayTag) tag.m_128423_("footpaths"), "footpaths", true),
                decodeChunks((LongArrayTag) tag.m_128423_("parking"), "parking", true),
                decodeChunks((LongArrayTag) tag.m_128423_("plazas"), "plazas", true),
                decodeChunks((LongArrayTag) tag.m_128423_("parks"), "parks", true),
                buildings);
    }

    /**
     * Validates one building compound: exact keys and types, the NONE transform, the tile bounds,
     * and a flat tile list whose length is width×depth.
     */
    private static CityBuildingPlacement decodeBuilding(CompoundTag tag) {
        requireFields(tag, BUILDING_FIELDS, "natural settlement building");
        requireTypes(tag, Set.of("placement_id", "building_id", "multibuilding_id",
                "category", "transform"),
                Set.of("offset_chunk_x", "offset_chunk_z", "width_chunks", "depth_chunks"),
                Set.of(), Set.of(), Set.of("tile_buildings"), Set.of());
        // Only the NONE transform is accepted; encodeBuilding always writes NONE and the digest
        // always hashes NONE.
        if (!"NONE".equals(requiredString(tag, "transform"))) {
            throw new IllegalArgumentException(
                    "Natural settlement building transform is not the supported NONE value");
        }
        int width = requiredInt(tag, "width_chunks");
        int depth = requiredInt(tag, "depth_chunks");
        // Exact product, so 65536×65536 throws rather than wrapping to 0; a zero dimension gives 0
        // tiles and fails the bounds check.
        int tileCount = Math.multiplyExact(width, depth);
        if (tileCount < 1 || tileCount > MAX_TILES) {
            throw new IllegalArgumentException(
                    "Natural settlement building tile count is outside bounds");
        }
        ListTag tagsTile = (ListTag) tag.m_128423_("tile_buildings");
        // Tiles are stored flat and x-major, at index x*depth + z. A 2×3 building needs 6 entries,
        // and its tile (1,2) is entry 5.
        if (tagsTile.size() != tileCount) {
            throw new IllegalArgumentException(
                    "Natural settlement flattened tile count differs");
        }
        List<List<String>> tiles = new ArrayList<>(width);
        int index = 0;
        for (int x = 0; x < width; x++) {
            List<String> row = new ArrayList<>(depth);
            for (int z = 0; z < depth; z++) {
                // Each entry must be a StringTag; index advances in the same x-major order that
                // encodeBuilding writes.
                if (!(tagsTile.get(index++) instanceof StringTag value)) {
                    throw new IllegalArgumentException(
                            "Natural settlement building tile is not a StringTag");
                }
                row.add(value.m_7916_());
            }
            // Each row is copied to an immutable list before it joins the grid.
            tiles.add(List.copyOf(row));
        }
        return new CityBuildingPlacement(
                requiredString(tag, "placement_id"),
                requiredString(tag, "building_id"),
                requiredString(tag, "multibuilding_id"),
                requiredString(tag, "category"),
                new CityChunk(requiredInt(tag, "offset_chunk_x"),
                        requiredInt(tag, "offset_chunk_z")),
                width, depth, tiles);
    }

    /**
     * Writes exactly the key set decode expects for the plan's schema; decision is omitted for
     * legacy plans, so the output matches LEGACY_ROOT_FIELDS.
     */
    private static DataResult<CompoundTag> encode(NaturalSettlementPlan plan) {
        try {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("schema", plan.schema);
            tag.m_128405_("planner_revision", plan.plannerRevision);
            tag.m_128356_("world_seed", plan.worldSeed);
            tag.m_128359_("catalog_root_sha256", plan.catalogRootSha256);
            tag.m_128359_("capital_anchor_root_sha256", plan.capitalAnchorRootSha256);
            tag.m_128359_("biome_worldgen_root_sha256", plan.biomeWorldgenRootSha256);
            tag.m_128359_("city_policy_root_sha256", plan.cityPolicyRootSha256);
            tag.m_128359_("native_asset_root_sha256", plan.nativeAssetRootSha256);
            tag.m_128359_("structure_policy_root_sha256",
                    plan.structurePolicyRootSha256);
            tag.m_128359_("materialization_root_sha256",
                    plan.materializationRootSha256);
            tag.m_128359_("city_id", plan.cityId);
            // The identifier's toString text, which role(...) matches when decoding.
            tag.m_128359_("biome_role", plan.biomeRole.identifier().toString());
            tag.m_128359_("source_size", plan.sourceSize.serializedName());
            tag.m_128405_("anchor_block_x", plan.anchorBlockX);
            tag.m_128405_("anchor_block_z", plan.anchorBlockZ);
            tag.m_128405_("radius_blocks", plan.radiusBlocks);
            if (!LEGACY_SCHEMA.equals(plan.schema)) {
                tag.m_128359_("decision", plan.decision.serializedName());
            }
            // 1 or 0, the only values decode accepts.
            tag.m_128405_("layout_present", plan.layout.isPresent() ? 1 : 0);
            // An absent layout is written as an empty compound, so suppressed plans carry the same
            // keys as materialized ones and pass decode's emptiness check.
            tag.m_128365_("layout", plan.layout
                    .map(NaturalSettlementPlan::encodeLayout)
                    .orElseGet(CompoundTag::new));
            // The root is written as stored; decode recomputes it and rejects the tag if it
            // differs.
            tag.m_128359_("plan_root_sha256", plan.planRootSha256);
            return DataResult.success(tag);
        } catch (RuntimeException error) {
            return DataResult.error(() -> Objects.toString(error.getMessage(),
                    "Could not encode natural settlement plan"));
        }
    }

    /**
     * Writes the current form when the layout has a stored ground Y and the legacy form otherwise,
     * so decodeLayout recognises the result by its key set.
     */
    private static CompoundTag encodeLayout(NaturalSettlementLayout layout) {
        CompoundTag tag = new CompoundTag();
        if (layout.hasStoredCityGroundY()) {
            tag.m_128405_("city_ground_y", layout.cityGroundY());
        }
        tag.m_128405_("center_chunk_x", layout.centerChunkX());
        tag.m_128405_("center_chunk_z", layout.centerChunkZ());
        // The size class and dimensions come from the shape, the same source the digest reads.
        tag.m_128359_("size_class", layout.shape().sizeClass().serializedName());
        tag.m_128405_("width_chunks", layout.shape().widthChunks());
        tag.m_128405_("depth_chunks", layout.shape().depthChunks());
        tag.m_128365_("shape", encodeChunks(layout.shape().chunks()));
        tag.m_128365_("streets", encodeChunks(layout.streets()));
        tag.m_128365_("footpaths", encodeChunks(layout.footpaths()));
        tag.m_128365_("parking", encodeChunks(layout.parking()));
        tag.m_128365_("plazas", encodeChunks(layout.plazas()));
        tag.m_128365_("parks", encodeChunks(layout.parks()));
        // Buildings keep their list order, which the digest also hashes by index.
        ListTag buildings = new ListTag();
        for (CityBuildingPlacement placement : layout.buildings()) {
            buildings.add(encodeBuilding(placement));
        }
        tag.m_128365_("buildings", buildings);
        return tag;
    }

    /**
     * Inverse of decodeBuilding; the transform is always written as NONE.
     */
    private static CompoundTag encodeBuilding(CityBuildingPlacement placement) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("placement_id", placement.placementId());
        tag.m_128359_("building_id", placement.buildingId());
        tag.m_128359_("multibuilding_id", placement.multibuildingId());
        tag.m_128359_("category", placement.category());
        tag.m_128359_("transform", "NONE");
        tag.m_128405_("offset_chunk_x", placement.topLeft().x());
        tag.m_128405_("offset_chunk_z", placement.topLeft().z());
        tag.m_128405_("width_chunks", placement.widthChunks());
        tag.m_128405_("depth_chunks", placement.depthChunks());
        ListTag tiles = new ListTag();
        // Flattens the tiles x-major, the order in which decodeBuilding reads them back.
        for (int x = 0; x < placement.widthChunks(); x++) {
            for (int z = 0; z < placement.depthChunks(); z++) {
                tiles.add(StringTag.m_129297_(placement.tileBuildings().get(x).get(z)));
            }
        }
        tag.m_128365_("tile_buildings", tiles);
        return tag;
    }

    /**
     * Hashes a canonical text form, one name=value line per field, after a schema-specific domain
     * prefix. These field names and their order define the root: reordering, renaming or adding a
     * line changes every computed root, and decode would then reject existing stored plans.
     */
    private String calculateRootSha256() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The legacy domain keeps v1 roots reproducible, since v1 plans are hashed without a
            // decision line.
            digest.update(LEGACY_SCHEMA.equals(schema) ? LEGACY_ROOT_DOMAIN : ROOT_DOMAIN);
            update(digest, "planner_revision", plannerRevision);
            update(digest, "world_seed", worldSeed);
            update(digest, "catalog_root_sha256", catalogRootSha256);
            update(digest, "capital_anchor_root_sha256", capitalAnchorRootSha256);
            update(digest, "biome_worldgen_root_sha256", biomeWorldgenRootSha256);
            update(digest, "city_policy_root_sha256", cityPolicyRootSha256);
            update(digest, "native_asset_root_sha256", nativeAssetRootSha256);
            update(digest, "structure_policy_root_sha256", structurePolicyRootSha256);
            update(digest, "materialization_root_sha256", materializationRootSha256);
            update(digest, "city_id", cityId);
            // Hashed through String.valueOf, which gives the identifier's toString, the same text
            // encode stores.
            update(digest, "biome_role", biomeRole.identifier());
            update(digest, "source_size", sourceSize.serializedName());
            update(digest, "anchor_block_x", anchorBlockX);
            update(digest, "anchor_block_z", anchorBlockZ);
            update(digest, "radius_blocks", radiusBlocks);
            // Mirrors encode: legacy plans neither store nor hash a decision.
            if (!LEGACY_SCHEMA.equals(schema)) {
                update(digest, "decision", decision.serializedName());
            }
            update(digest, "layout_present", layout.isPresent() ? 1 : 0);
            if (layout.isPresent()) {
                NaturalSettlementLayout value = layout.orElseThrow();
                // Matches encodeLayout: ground Y is hashed only when the layout would also write
                // it.
                if (value.hasStoredCityGroundY()) {
                    update(digest, "city_ground_y", value.cityGroundY());
                }
                update(digest, "center_chunk_x", value.centerChunkX());
                update(digest, "center_chunk_z", value.centerChunkZ());
                update(digest, "size_class", value.shape().sizeClass().serializedName());
                update(digest, "width_chunks", value.shape().widthChunks());
                update(digest, "depth_chunks", value.shape().depthChunks());
                updateChunks(digest, "shape", value.shape().chunks());
                updateChunks(digest, "streets", value.streets());
                updateChunks(digest, "footpaths", value.footpaths());
                updateChunks(digest, "parking", value.parking());
                updateChunks(digest, "plazas", value.plazas());
                updateChunks(digest, "parks", value.parks());
                // Count lines precede variable-length parts, so the digest fixes how many entries
                // each part has as well as their values.
                update(digest, "building_count", value.buildings().size());
                for (int index = 0; index < value.buildings().size(); index++) {
                    CityBuildingPlacement building = value.buildings().get(index);
                    // Per-building keys carry the list index, so reordering buildings changes the
                    // root.
                    String prefix = "building_" + index + "_";
                    update(digest, prefix + "placement_id", building.placementId());
                    update(digest, prefix + "building_id", building.buildingId());
                    update(digest, prefix + "multibuilding_id", building.multibuildingId());
                    update(digest, prefix + "category", building.category());
                    update(digest, prefix + "transform", "NONE");
                    update(digest, prefix + "offset_chunk_x", building.topLeft().x());
                    update(digest, prefix + "offset_chunk_z", building.topLeft().z());
                    update(digest, prefix + "width_chunks", building.widthChunks());
                    update(digest, prefix + "depth_chunks", building.depthChunks());
                    for (int x = 0; x < building.widthChunks(); x++) {
                        for (int z = 0; z < building.depthChunks(); z++) {
                            // Tiles are hashed with their x and z in the key, covering the full
                            // grid.
                            update(digest, prefix + "tile_" + x + "_" + z,
                                    building.tileBuildings().get(x).get(z));
                        }
                    }
                }
            }
            // HexFormat.of() produces lowercase hex, the form the SHA256 pattern requires when a
            // stored root is checked.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this path is not expected in
            // practice.
            throw new IllegalStateException("JVM has no SHA-256 implementation", error);
        }
    }

    /**
     * Sorted by CityChunk's natural order, so the array is in the canonical order decodeChunks
     * requires.
     */
    private static LongArrayTag encodeChunks(Set<CityChunk> chunks) {
        return new LongArrayTag(chunks.stream().sorted()
                .mapToLong(NaturalSettlementPlan::pack).toArray());
    }

    /**
     * Reads one packed chunk set and enforces its cardinality bounds and canonical order; name
     * only labels error messages.
     */
    private static Set<CityChunk> decodeChunks(LongArrayTag tag, String name, boolean allowEmpty) {
        long[] packed = tag.m_128851_();
        // An empty array passes only when allowEmpty is set; more than MAX_CHUNKS_PER_SET entries
        // fails either way.
        if ((!allowEmpty && packed.length == 0) || packed.length > MAX_CHUNKS_PER_SET) {
            throw new IllegalArgumentException(
                    "Natural settlement " + name + " cardinality is outside bounds");
        }
        LinkedHashSet<CityChunk> decoded = new LinkedHashSet<>();
        CityChunk previous = null;
        for (long value : packed) {
            CityChunk chunk = unpack(value);
            // Each chunk must compare strictly greater than the previous one, which rejects both
            // unsorted arrays and duplicates, so each set has exactly one encoding.
            if (previous != null && previous.compareTo(chunk) >= 0) {
                throw new IllegalArgumentException(
                        "Natural settlement " + name + " is not canonical");
            }
            decoded.add(chunk);
            previous = chunk;
        }
        // Returns an immutable copy.
        return Set.copyOf(decoded);
    }

    /**
     * Sorts again rather than relying on the set's iteration order, so the digest of a set does
     * not depend on how the set was built. A shape holding only chunk (3,-4) feeds shape_count=1,
     * shape_0_x=3 and shape_0_z=-4.
     */
    private static void updateChunks(MessageDigest digest, String name, Set<CityChunk> chunks) {
        List<CityChunk> sorted = chunks.stream().sorted().toList();
        update(digest, name + "_count", sorted.size());
        for (int index = 0; index < sorted.size(); index++) {
            CityChunk chunk = sorted.get(index);
            update(digest, name + "_" + index + "_x", chunk.x());
            update(digest, name + "_" + index + "_z", chunk.z());
        }
    }

    // x in the high 32 bits, z in the low 32 bits
    private static long pack(CityChunk chunk) {
        // Masking z to its unsigned 32 bits keeps a negative z from sign-extending over x. For
        // example, x=1 and z=-1 pack to 0x00000001FFFFFFFF; without the mask the result would be
        // -1 and x would be lost.
        return ((long) chunk.x() << 32) | (chunk.z() & 0xFFFF_FFFFL);
    }

    private static CityChunk unpack(long value) {
        // The arithmetic shift recovers a signed x, and the int cast keeps the low 32 bits as z,
        // so 0x00000001FFFFFFFF unpacks to (1, -1).
        return new CityChunk((int) (value >> 32), (int) value);
    }

    /**
     * Each field adds its name, '=', the value's String.valueOf text and a line feed, all in
     * UTF-8. For example, radius 48 adds "radius_blocks=48" followed by a newline.
     */
    private static void update(MessageDigest digest, String name, Object value) {
        digest.update(name.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) '=');
        digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) '\n');
    }

    /**
     * Exact equality, so both missing and extra keys fail; the message lists the expected and the
     * actual sets.
     */
    private static void requireFields(CompoundTag tag, Set<String> expected, String context) {
        if (!tag.m_128431_().equals(expected)) {
            throw new IllegalArgumentException(
                    context + " fields differ; expected=" + expected + ", actual="
                            + tag.m_128431_());
        }
    }

    /**
     * Checks only the tag types of the named entries; keys listed in no set are not checked, so
     * callers pair this with an exact key-set check.
     */
    private static void requireTypes(CompoundTag tag, Set<String> strings, Set<String> ints,
            Set<String> longs, Set<String> longArrays, Set<String> lists,
            Set<String> compounds) {
        for (String name : strings) {
            if (!(tag.m_128423_(name) instanceof StringTag)) {
                throw new IllegalArgumentException(name + " is not a StringTag");
            }
        }
        for (String name : ints) {
            if (!(tag.m_128423_(name) instanceof IntTag)) {
                throw new IllegalArgumentException(name + " is not an IntTag");
            }
        }
        for (String name : longs) {
            if (!(tag.m_128423_(name) instanceof LongTag)) {
                throw new IllegalArgumentException(name + " is not a LongTag");
            }
        }
        for (String name : longArrays) {
            if (!(tag.m_128423_(name) instanceof LongArrayTag)) {
                throw new IllegalArgumentException(name + " is not a LongArrayTag");
            }
        }
        for (String name : lists) {
            if (!(tag.m_128423_(name) instanceof ListTag)) {
                throw new IllegalArgumentException(name + " is not a ListTag");
            }
        }
        for (String name : compounds) {
            if (!(tag.m_128423_(name) instanceof CompoundTag)) {
                throw new IllegalArgumentException(name + " is not a CompoundTag");
            }
        }
    }

    /**
     * orElseThrow raises NoSuchElementException when the lookup's Optional is empty; decode
     * reports it as an error result.
     */
    private static String requiredString(CompoundTag tag, String key) {
        return Port211.getString(tag, key).orElseThrow();
    }

    private static int requiredInt(CompoundTag tag, String key) {
        return Port211.getInt(tag, key).orElseThrow();
    }

    private static long requiredLong(CompoundTag tag, String key) {
        return Port211.getLong(tag, key).orElseThrow();
    }

    /**
     * Matches on the identifier's toString text, the form encode writes; the first match in
     * DtcBiomeRole.ordered() is returned, and an unknown value throws.
     */
    private static DtcBiomeRole role(String identifier) {
        return DtcBiomeRole.ordered().stream()
                .filter(value -> value.identifier().toString().equals(identifier))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unknown DTC biome role " + identifier));
    }

    /**
     * Reverse of serializedName(); unknown text throws IllegalArgumentException.
     */
    private static NaturalCitySize sourceSize(String serializedName) {
        for (NaturalCitySize value : NaturalCitySize.values()) {
            if (value.serializedName().equals(serializedName)) {
                return value;
            }
        }
        throw new IllegalArgumentException(
                "Unknown natural city source size " + serializedName);
    }

    /**
     * Returns the value unchanged after checking it, so callers can assign the result directly.
     */
    private static String sha256(String value, String label) {
        Objects.requireNonNull(value, label + " root");
        if (!SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException(label + " root is not lowercase SHA-256");
        }
        return value;
    }

    /**
     * Same pattern as sha256(...): a null ID throws NullPointerException and a non-matching ID
     * throws IllegalArgumentException.
     */
    private static String naturalCityId(String value) {
        Objects.requireNonNull(value, "natural city ID");
        if (!NATURAL_CITY_ID.matcher(value).matches()) {
            throw new IllegalArgumentException("Natural city ID is not canonical: " + value);
        }
        return value;
    }

    /**
     * Compares every field, including schema and the derived root.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NaturalSettlementPlan that)) {
            return false;
        }
        return plannerRevision == that.plannerRevision && worldSeed == that.worldSeed
                && catalogRootSha256.equals(that.catalogRootSha256)
                && capitalAnchorRootSha256.equals(that.capitalAnchorRootSha256)
                && biomeWorldgenRootSha256.equals(that.biomeWorldgenRootSha256)
                && cityPolicyRootSha256.equals(that.cityPolicyRootSha256)
                && nativeAssetRootSha256.equals(that.nativeAssetRootSha256)
                && structurePolicyRootSha256.equals(that.structurePolicyRootSha256)
                && materializationRootSha256.equals(that.materializationRootSha256)
                && cityId.equals(that.cityId) && biomeRole == that.biomeRole
                && sourceSize == that.sourceSize && anchorBlockX == that.anchorBlockX
                && anchorBlockZ == that.anchorBlockZ && radiusBlocks == that.radiusBlocks
                && schema.equals(that.schema) && decision == that.decision
                && layout.equals(that.layout)
                && planRootSha256.equals(that.planRootSha256);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, which keeps the two consistent.
        return Objects.hash(plannerRevision, worldSeed, catalogRootSha256,
                capitalAnchorRootSha256, biomeWorldgenRootSha256, cityPolicyRootSha256,
                nativeAssetRootSha256, structurePolicyRootSha256,
                materializationRootSha256, cityId, biomeRole, sourceSize,
                anchorBlockX, anchorBlockZ, radiusBlocks, schema, decision, layout,
                planRootSha256);
    }
}
