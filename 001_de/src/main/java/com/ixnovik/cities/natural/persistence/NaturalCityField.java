/*
 * Holds the saved state that ties one world to one natural-city policy and to a set of root
 * digests and revision numbers. Instances come only from create, createWithPlannerRevision or
 * decoding. Every path ends in the private constructor, which rejects unsupported revisions and
 * malformed digests. It also recomputes the policy digest and compares it with the stored one. The
 * codec converts between the field and NBT: decode demands exact key sets and exact tag types
 * before building anything, and encode writes the same keys back. Any rejection during decoding is
 * reported as a DataResult error instead of an exception.
 */
package com.ixnovik.cities.natural.persistence;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.ixnovik.cities.natural.planning.NaturalCityPolicy;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/** Persisted natural-city field that binds a world to one validated policy and its root digests. */
public final class NaturalCityField extends Port211.CodecSavedData {
    /**
     * decode rejects a tag whose schema entry differs from this. The value is not stored in an
     * instance, and encode always writes it.
     */
    public static final String SCHEMA = "dtc-cities-natural-city-field-v3";
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "natural_city_field");
    /**
     * Exactly 64 characters from 0-9 and a-f, so uppercase or shortened digests are rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * decode requires the top-level tag's keys to equal this set of twelve names exactly, so a
     * missing key and an extra key both fail.
     */
    private static final Set<String> FIELDS = Set.of("schema", "planner_revision", "provider_worldgen_revision", "biome_worldgen_root_schema", "biome_worldgen_root_revision", "world_seed", "catalog_root_sha256", "capital_anchor_root_sha256", "biome_worldgen_root_sha256", "structure_policy_root_sha256", "policy", "policy_sha256");
    /**
     * Same exact-match rule for the nested policy tag. Every name except schema must hold an
     * IntTag.
     */
    private static final Set<String> POLICY_FIELDS = Set.of("schema", "cell_size_blocks", "minimum_city_spacing_blocks", "minimum_capital_spacing_blocks", "maximum_candidate_cells_per_query", "maximum_results_per_query", "allow_pine_forest", "allow_burnt_forest", "allow_desert", "allow_snow", "allow_radioactive_wasteland", "small_weight", "medium_weight", "large_weight", "small_radius_blocks", "medium_radius_blocks", "large_radius_blocks");
    /**
     * flatXmap lets both directions return DataResult, so a malformed tag becomes a codec error
     * rather than a thrown exception.
     */
    public static final Codec<NaturalCityField> CODEC = CompoundTag.f_128325_.flatXmap(NaturalCityField::decode, NaturalCityField::encode);
    /**
     * The default factory always throws. Loading with no stored data therefore fails instead of
     * producing an empty field.
     */
    public static final Port211.SavedType<NaturalCityField> TYPE = new Port211.SavedType<>(ID, () -> { throw new NaturalCityFieldBindingException("Natural-city fields may only be created from one validated new-world policy"); }, CODEC);
    private final int plannerRevision, providerWorldgenRevision, biomeWorldgenRootRevision; private final long worldSeed; private final String biomeWorldgenRootSchema;
    private final String catalogRootSha256, capitalAnchorRootSha256, biomeWorldgenRootSha256, structurePolicyRootSha256, policySha256; private final NaturalCityPolicy policy;
    private NaturalCityField(int plannerRevision, int providerWorldgenRevision, String biomeWorldgenRootSchema, int biomeWorldgenRootRevision, long worldSeed, String catalogRootSha256, String capitalAnchorRootSha256, String biomeWorldgenRootSha256, String structurePolicyRootSha256, NaturalCityPolicy policy, String policySha256) {
        // Only planner revisions that NaturalCityPlan.supportsPlannerRevision accepts are allowed.
        if (!NaturalCityPlan.supportsPlannerRevision(plannerRevision)) throw new IllegalArgumentException("Unsupported natural-city planner revision: " + plannerRevision);
        this.plannerRevision = plannerRevision;
        // Provider worldgen revision 1 is the only accepted value.
        if (providerWorldgenRevision != 1) throw new IllegalArgumentException("Unsupported provider worldgen revision: " + providerWorldgenRevision);
        this.providerWorldgenRevision = providerWorldgenRevision;
        // The biome-worldgen root schema string and revision 3 on the next check must match
        // exactly what createWithPlannerRevision passes.
        if (!"dtc-cities-natural-biome-worldgen-root-v3".equals(biomeWorldgenRootSchema)) throw new IllegalArgumentException("Unsupported biome-worldgen root schema: " + biomeWorldgenRootSchema);
        this.biomeWorldgenRootSchema = biomeWorldgenRootSchema;
        if (biomeWorldgenRootRevision != 3) throw new IllegalArgumentException("Unsupported biome-worldgen root revision: " + biomeWorldgenRootRevision);
        this.biomeWorldgenRootRevision = biomeWorldgenRootRevision;
        this.worldSeed = worldSeed;
        this.catalogRootSha256 = requireSha256(catalogRootSha256, "catalog root");
        this.capitalAnchorRootSha256 = requireSha256(capitalAnchorRootSha256, "capital-anchor root");
        this.biomeWorldgenRootSha256 = requireSha256(biomeWorldgenRootSha256, "biome-worldgen root");
        this.structurePolicyRootSha256 = requireSha256(structurePolicyRootSha256, "potential-structure-start policy root");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.policySha256 = requireSha256(policySha256, "policy");
        // A decoded tag whose policy values were changed without also changing policy_sha256 fails
        // here. For create the check always holds, because the digest passed in was computed from
        // the same policy.
        String computedPolicySha256 = policySha256(policy);
        if (!this.policySha256.equals(computedPolicySha256)) throw new IllegalArgumentException("Natural-city policy SHA-256 does not match the complete persisted policy");
    }
    /**
     * Fixes the planner revision at 1.
     */
    public static NaturalCityField create(long worldSeed, String catalog, String anchors, String biomeWorldgenRootSha256, String structurePolicyRootSha256, NaturalCityPolicy policy) { return createWithPlannerRevision(1, worldSeed, catalog, anchors, biomeWorldgenRootSha256, structurePolicyRootSha256, policy); }
    /**
     * Fills in the provider revision, biome-worldgen root schema and revision, and computes the
     * policy digest. The caller supplies only the seed, the four root digests and the policy. Any
     * 64-character lowercase hex string passes as catalog or anchors, for example the output of
     * CapitalAnchorRoot.sha256.
     */
    public static NaturalCityField createWithPlannerRevision(int plannerRevision, long worldSeed, String catalog, String anchors, String biomeWorldgenRootSha256, String structurePolicyRootSha256, NaturalCityPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        return new NaturalCityField(plannerRevision, 1, "dtc-cities-natural-biome-worldgen-root-v3", 3, worldSeed, catalog, anchors, biomeWorldgenRootSha256, structurePolicyRootSha256, policy, policySha256(policy));
    }
    public int plannerRevision() { return plannerRevision; }
    public int providerWorldgenRevision() { return providerWorldgenRevision; } public String biomeWorldgenRootSchema() { return biomeWorldgenRootSchema; } public int biomeWorldgenRootRevision() { return biomeWorldgenRootRevision; }
    public long worldSeed() { return worldSeed; } public String catalogRootSha256() { return catalogRootSha256; } public String capitalAnchorRootSha256() { return capitalAnchorRootSha256; }
    public String biomeWorldgenRootSha256() { return biomeWorldgenRootSha256; } public String structurePolicyRootSha256() { return structurePolicyRootSha256; } public NaturalCityPolicy policy() { return policy; } public String policySha256() { return policySha256; }
    /**
     * Writes plain key=value lines with no length prefixes, in a fixed order: schema, spacing and
     * query limits, one 0/1 allow flag per role in DtcBiomeRole.ordered() order, then the weights
     * and radii. A cell size of 64, for example, contributes the line "cell_size_blocks=64". A
     * size missing from a map is written as "null".
     */
    public static String policySha256(NaturalCityPolicy policy) { Objects.requireNonNull(policy, "policy"); StringBuilder builder = new StringBuilder(512); append(builder, "schema", "dtc-cities-natural-city-policy-v1"); append(builder, "cell_size_blocks", policy.cellSizeBlocks()); append(builder, "minimum_city_spacing_blocks", policy.minimumCitySpacingBlocks()); append(builder, "minimum_capital_spacing_blocks", policy.minimumCapitalSpacingBlocks()); append(builder, "maximum_candidate_cells_per_query", policy.maximumCandidateCellsPerQuery()); append(builder, "maximum_results_per_query", policy.maximumResultsPerQuery()); for (DtcBiomeRole role : DtcBiomeRole.ordered()) append(builder, allowField(role), policy.allowedBiomeRoles().contains(role) ? 1 : 0); append(builder, "small_weight", policy.sizeWeights().get(NaturalCitySize.SMALL)); append(builder, "medium_weight", policy.sizeWeights().get(NaturalCitySize.MEDIUM)); append(builder, "large_weight", policy.sizeWeights().get(NaturalCitySize.LARGE)); append(builder, "small_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.SMALL)); append(builder, "medium_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.MEDIUM)); append(builder, "large_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.LARGE)); try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(builder.toString().getBytes(StandardCharsets.UTF_8))); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException("JVM has no SHA-256 implementation", e); } }

    /**
     * Checks run in a fixed order: key set, exact tag types, schema, nested policy, then the
     * constructor's own validation.
     */
    private static DataResult<NaturalCityField> decode(CompoundTag tag) {
        if (!tag.m_128431_().equals(FIELDS)) return DataResult.error(() -> "Natural-city field fields differ; expected=" + FIELDS + ", actual=" + tag.m_128431_());
        // Types must match exactly, so a world_seed stored as an IntTag is rejected rather than
        // widened to long. The pattern binding policyTag is used below.
        if (!(tag.m_128423_("schema") instanceof StringTag) || !(tag.m_128423_("planner_revision") instanceof IntTag) || !(tag.m_128423_("provider_worldgen_revision") instanceof IntTag) || !(tag.m_128423_("biome_worldgen_root_schema") instanceof StringTag) || !(tag.m_128423_("biome_worldgen_root_revision") instanceof IntTag) || !(tag.m_128423_("world_seed") instanceof LongTag) || !(tag.m_128423_("catalog_root_sha256") instanceof StringTag) || !(tag.m_128423_("capital_anchor_root_sha256") instanceof StringTag) || !(tag.m_128423_("biome_worldgen_root_sha256") instanceof StringTag) || !(tag.m_128423_("structure_policy_root_sha256") instanceof StringTag) || !(tag.m_128423_("policy") instanceof CompoundTag policyTag) || !(tag.m_128423_("policy_sha256") instanceof StringTag)) return DataResult.error(() -> "Natural-city field values do not use exact v3 NBT types");
        // A missing schema would read as "" and fail the comparison, but the earlier checks
        // already guarantee a StringTag.
        if (!SCHEMA.equals(Port211.getString(tag, "schema").orElse(""))) return DataResult.error(() -> "Unsupported natural-city field schema: " + Port211.getString(tag, "schema").orElse(""));
        DataResult<NaturalCityPolicy> policy = decodePolicy(policyTag);
        // Only the message of the policy error is carried over into the field-level error.
        if (policy.error().isPresent()) return DataResult.error(() -> policy.error().orElseThrow().message());
        // The earlier type checks make each value present, so these reads do not fail. Rejections
        // from the constructor are converted by the catch into DataResult errors.
        try { return DataResult.success(new NaturalCityField(Port211.getInt(tag, "planner_revision").orElseThrow(), Port211.getInt(tag, "provider_worldgen_revision").orElseThrow(), Port211.getString(tag, "biome_worldgen_root_schema").orElseThrow(), Port211.getInt(tag, "biome_worldgen_root_revision").orElseThrow(), Port211.getLong(tag, "world_seed").orElseThrow(), Port211.getString(tag, "catalog_root_sha256").orElseThrow(), Port211.getString(tag, "capital_anchor_root_sha256").orElseThrow(), Port211.getString(tag, "biome_worldgen_root_sha256").orElseThrow(), Port211.getString(tag, "structure_policy_root_sha256").orElseThrow(), policy.result().orElseThrow(), Port211.getString(tag, "policy_sha256").orElseThrow())); }
        catch (IllegalArgumentException | NullPointerException e) { return DataResult.error(e::getMessage); }
    }
    /**
     * Validates the nested policy tag with the same exact-key and exact-type rules as decode, then
     * builds a NaturalCityPolicy.
     */
    private static DataResult<NaturalCityPolicy> decodePolicy(CompoundTag tag) {
        if (!tag.m_128431_().equals(POLICY_FIELDS)) return DataResult.error(() -> "Natural-city policy fields differ; expected=" + POLICY_FIELDS + ", actual=" + tag.m_128431_());
        if (!(tag.m_128423_("schema") instanceof StringTag)) return DataResult.error(() -> "Natural-city policy schema is not a StringTag");
        // Every policy entry other than schema must be an IntTag, including the allow flags.
        for (String field : POLICY_FIELDS) if (!field.equals("schema") && !(tag.m_128423_(field) instanceof IntTag)) return DataResult.error(() -> "Natural-city policy field is not an exact IntTag: " + field);
        String schema = Port211.getString(tag, "schema").orElse("");
        if (!"dtc-cities-natural-city-policy-v1".equals(schema)) return DataResult.error(() -> "Unsupported natural-city policy schema: " + schema);
        // An allow flag of 2 or -1 is rejected rather than treated as true. Roles with flag 1 make
        // up the allowed set. Exceptions thrown by the NaturalCityPolicy constructor are caught
        // below and returned as errors.
        try { EnumSet<DtcBiomeRole> roles = EnumSet.noneOf(DtcBiomeRole.class); for (DtcBiomeRole role : DtcBiomeRole.ordered()) { int flag = Port211.getInt(tag, allowField(role)).orElseThrow(); if (flag != 0 && flag != 1) throw new IllegalArgumentException("Natural-city biome allow flag must be exactly 0 or 1: " + role); if (flag == 1) roles.add(role); } return DataResult.success(new NaturalCityPolicy(requiredInt(tag, "cell_size_blocks"), requiredInt(tag, "minimum_city_spacing_blocks"), requiredInt(tag, "minimum_capital_spacing_blocks"), requiredInt(tag, "maximum_candidate_cells_per_query"), requiredInt(tag, "maximum_results_per_query"), roles, Map.of(NaturalCitySize.SMALL, requiredInt(tag, "small_weight"), NaturalCitySize.MEDIUM, requiredInt(tag, "medium_weight"), NaturalCitySize.LARGE, requiredInt(tag, "large_weight")), Map.of(NaturalCitySize.SMALL, requiredInt(tag, "small_radius_blocks"), NaturalCitySize.MEDIUM, requiredInt(tag, "medium_radius_blocks"), NaturalCitySize.LARGE, requiredInt(tag, "large_radius_blocks")))); }
        catch (IllegalArgumentException | NullPointerException e) { return DataResult.error(e::getMessage); }
    }
    /**
     * Writes the same twelve keys that decode requires. policy_sha256 is copied from the stored
     * value, which the constructor has already verified against the policy.
     */
    private static DataResult<CompoundTag> encode(NaturalCityField field) { CompoundTag tag = new CompoundTag(); tag.m_128359_("schema", SCHEMA); tag.m_128405_("planner_revision", field.plannerRevision); tag.m_128405_("provider_worldgen_revision", field.providerWorldgenRevision); tag.m_128359_("biome_worldgen_root_schema", field.biomeWorldgenRootSchema); tag.m_128405_("biome_worldgen_root_revision", field.biomeWorldgenRootRevision); tag.m_128356_("world_seed", field.worldSeed); tag.m_128359_("catalog_root_sha256", field.catalogRootSha256); tag.m_128359_("capital_anchor_root_sha256", field.capitalAnchorRootSha256); tag.m_128359_("biome_worldgen_root_sha256", field.biomeWorldgenRootSha256); tag.m_128359_("structure_policy_root_sha256", field.structurePolicyRootSha256); tag.m_128365_("policy", encodePolicy(field.policy)); tag.m_128359_("policy_sha256", field.policySha256); return DataResult.success(tag); }
    /**
     * Writes the keys of POLICY_FIELDS, with allow flags for the roles DtcBiomeRole.ordered()
     * returns. This is the same loop that decodePolicy and policySha256 use, so all three agree on
     * the flag names.
     */
    private static CompoundTag encodePolicy(NaturalCityPolicy policy) { CompoundTag tag = new CompoundTag(); tag.m_128359_("schema", "dtc-cities-natural-city-policy-v1"); tag.m_128405_("cell_size_blocks", policy.cellSizeBlocks()); tag.m_128405_("minimum_city_spacing_blocks", policy.minimumCitySpacingBlocks()); tag.m_128405_("minimum_capital_spacing_blocks", policy.minimumCapitalSpacingBlocks()); tag.m_128405_("maximum_candidate_cells_per_query", policy.maximumCandidateCellsPerQuery()); tag.m_128405_("maximum_results_per_query", policy.maximumResultsPerQuery()); for (DtcBiomeRole role : DtcBiomeRole.ordered()) tag.m_128405_(allowField(role), policy.allowedBiomeRoles().contains(role) ? 1 : 0); tag.m_128405_("small_weight", policy.sizeWeights().get(NaturalCitySize.SMALL)); tag.m_128405_("medium_weight", policy.sizeWeights().get(NaturalCitySize.MEDIUM)); tag.m_128405_("large_weight", policy.sizeWeights().get(NaturalCitySize.LARGE)); tag.m_128405_("small_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.SMALL)); tag.m_128405_("medium_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.MEDIUM)); tag.m_128405_("large_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.LARGE)); return tag; }
    /**
     * Called only after the IntTag checks, so the value is present.
     */
    private static int requiredInt(CompoundTag tag, String key) { return Port211.getInt(tag, key).orElseThrow(); }
    /**
     * The switch has no default branch, so every role maps to one key. Each key is listed in
     * POLICY_FIELDS.
     */
    private static String allowField(DtcBiomeRole role) { return switch (role) { case PINE_FOREST -> "allow_pine_forest"; case BURNT_FOREST -> "allow_burnt_forest"; case DESERT -> "allow_desert"; case SNOW -> "allow_snow"; case RADIOACTIVE_WASTELAND -> "allow_radioactive_wasteland"; }; }
    /**
     * For example, key "small_weight" with value 3 appends "small_weight=3\n".
     */
    private static void append(StringBuilder builder, String key, Object value) { builder.append(key).append('=').append(value).append('\n'); }
    /**
     * A null digest throws a NullPointerException whose message is the label plus "Sha256", for
     * example "catalog rootSha256". A non-matching digest throws an IllegalArgumentException.
     */
    private static String requireSha256(String value, String label) { Objects.requireNonNull(value, label + "Sha256"); if (!SHA256.matcher(value).matches()) throw new IllegalArgumentException("Natural-city " + label + " is not a lowercase SHA-256 digest"); return value; }
    /**
     * Compares all eleven stored values, including both the policy and its digest.
     */
    @Override public boolean equals(Object o) { return o instanceof NaturalCityField f && plannerRevision == f.plannerRevision && providerWorldgenRevision == f.providerWorldgenRevision && biomeWorldgenRootSchema.equals(f.biomeWorldgenRootSchema) && biomeWorldgenRootRevision == f.biomeWorldgenRootRevision && worldSeed == f.worldSeed && catalogRootSha256.equals(f.catalogRootSha256) && capitalAnchorRootSha256.equals(f.capitalAnchorRootSha256) && biomeWorldgenRootSha256.equals(f.biomeWorldgenRootSha256) && structurePolicyRootSha256.equals(f.structurePolicyRootSha256) && policy.equals(f.policy) && policySha256.equals(f.policySha256); }
    /**
     * Hashes the same eleven values that equals compares, so equal fields have equal hashes.
     */
    @Override public int hashCode() { return Objects.hash(plannerRevision, providerWorldgenRevision, biomeWorldgenRootSchema, biomeWorldgenRootRevision, worldSeed, catalogRootSha256, capitalAnchorRootSha256, biomeWorldgenRootSha256, structurePolicyRootSha256, policy, policySha256); }
    /**
     * Shows only the revisions, the structure-policy root, the policy digest and the seed. The
     * catalog, capital-anchor and biome-worldgen digests are left out.
     */
    @Override public String toString() { return "natural-city-field@" + plannerRevision + "/provider-worldgen@" + providerWorldgenRevision + "/worldgen-root@" + biomeWorldgenRootRevision + "/structure-policy=" + structurePolicyRootSha256 + "/" + policySha256 + "/seed=" + worldSeed; }
}
