/*
 * Holds a natural-settlement plan identity (a world seed plus seven SHA-256 root strings) as world
 * saved data and converts it to and from a strict NBT compound through CODEC. encode writes
 * exactly the nine keys in FIELDS with the fixed SCHEMA string. decode accepts only a compound
 * with that exact key set, the right tag types and the same schema, and only then builds the
 * identity. TYPE's factory always throws, so an instance comes only from from() or from decoding.
 * Equality and hash depend only on the identity, which the storage adapter uses to match the file
 * against live saved data.
 */
package com.ixnovik.cities.city.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/**
 * SavedData ghim identity generation của settlement tự nhiên (world seed và các root SHA-256).
 */
public final class NaturalSettlementGenerationPin extends Port211.CodecSavedData {
    /**
     * Written on encode and required verbatim on decode; a stored pin with any other schema string
     * is rejected, not migrated.
     */
    public static final String SCHEMA = "dtc-cities-natural-settlement-generation-pin-v1";
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "b7_cities", "natural_settlement_generation_pin");

    /**
     * The exact key set decode demands. A tag that lacks one of these nine keys fails before any
     * value is read, and so does a tag that carries an extra tenth key beside all nine.
     */
    private static final Set<String> FIELDS = Set.of(
            "schema", "world_seed", "catalog_root_sha256", "capital_anchor_root_sha256",
            "biome_worldgen_root_sha256", "city_policy_root_sha256",
            "native_asset_root_sha256", "structure_policy_root_sha256",
            "materialization_root_sha256");

    public static final Codec<NaturalSettlementGenerationPin> CODEC = CompoundTag.f_128325_
            .flatXmap(NaturalSettlementGenerationPin::decode, NaturalSettlementGenerationPin::encode);

    /**
     * The factory here throws instead of producing an empty pin, so the saved-data layer can never
     * make a default pin; one has to be set explicitly or decoded.
     */
    public static final Port211.SavedType<NaturalSettlementGenerationPin> TYPE = new Port211.SavedType<>(
            ID,
            () -> {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement generation pins require a validated identity");
            },
            CODEC);

    private final NaturalSettlementPlanIdentity identity;

    private NaturalSettlementGenerationPin(NaturalSettlementPlanIdentity identity) {
        // A pin never holds a null identity; equals and hashCode rely on this.
        this.identity = Objects.requireNonNull(identity, "natural settlement generation identity");
    }

    public static NaturalSettlementGenerationPin from(NaturalSettlementPlanIdentity identity) {
        return new NaturalSettlementGenerationPin(identity);
    }

    public NaturalSettlementPlanIdentity identity() {
        return identity;
    }

    private static DataResult<NaturalSettlementGenerationPin> decode(CompoundTag tag) {
        if (!tag.m_128431_().equals(FIELDS)) {
            return DataResult.error(() -> "Natural settlement generation pin fields differ; expected="
                    + FIELDS + ", actual=" + tag.m_128431_());
        }
        // schema must be a string tag and world_seed a long tag; a seed stored as an int tag is
        // rejected here, not widened.
        if (!(tag.m_128423_("schema") instanceof StringTag)
                || !(tag.m_128423_("world_seed") instanceof LongTag)) {
            return DataResult.error(() ->
                    "Natural settlement generation pin uses incorrect root NBT types");
        }
        // Every other key, meaning the seven roots, must be a string tag.
        for (String field : FIELDS) {
            if (!field.equals("schema") && !field.equals("world_seed")
                    && !(tag.m_128423_(field) instanceof StringTag)) {
                return DataResult.error(() -> "Natural settlement generation root is not a StringTag: "
                        + field);
            }
        }
        // The empty-string fallback cannot match SCHEMA, so a value that cannot be read ends in
        // the unsupported-schema error.
        String schemaValue = Port211.getString(tag, "schema").orElse("");
        if (!SCHEMA.equals(schemaValue)) {
            return DataResult.error(() ->
                    "Unsupported natural settlement generation pin schema " + schemaValue);
        }
        // Any RuntimeException while building the identity, whether from an orElseThrow or from
        // the identity constructor, becomes an error result. It carries the exception's message,
        // or a generic one when that message is null, so a bad tag gives a failed parse instead of
        // a thrown exception.
        try {
            return DataResult.success(from(new NaturalSettlementPlanIdentity(
                    Port211.getLong(tag, "world_seed").orElseThrow(),
                    Port211.getString(tag, "catalog_root_sha256").orElseThrow(),
                    Port211.getString(tag, "capital_anchor_root_sha256").orElseThrow(),
                    Port211.getString(tag, "biome_worldgen_root_sha256").orElseThrow(),
                    Port211.getString(tag, "city_policy_root_sha256").orElseThrow(),
                    Port211.getString(tag, "native_asset_root_sha256").orElseThrow(),
                    Port211.getString(tag, "structure_policy_root_sha256").orElseThrow(),
                    Port211.getString(tag, "materialization_root_sha256").orElseThrow())));
        } catch (RuntimeException error) {
            return DataResult.error(() ->
                    Objects.toString(error.getMessage(), "Invalid natural settlement generation pin"));
        }
    }

    /**
     * Writes the same nine keys that FIELDS lists with the tag types decode checks, so an encoded
     * pin passes decode's key-set and type checks; the result is always success.
     */
    private static DataResult<CompoundTag> encode(NaturalSettlementGenerationPin pin) {
        CompoundTag tag = new CompoundTag();
        NaturalSettlementPlanIdentity identity = pin.identity;
        tag.m_128359_("schema", SCHEMA);
        tag.m_128356_("world_seed", identity.worldSeed());
        tag.m_128359_("catalog_root_sha256", identity.catalogRootSha256());
        tag.m_128359_("capital_anchor_root_sha256", identity.capitalAnchorRootSha256());
        tag.m_128359_("biome_worldgen_root_sha256", identity.biomeWorldgenRootSha256());
        tag.m_128359_("city_policy_root_sha256", identity.cityPolicyRootSha256());
        tag.m_128359_("native_asset_root_sha256", identity.nativeAssetRootSha256());
        tag.m_128359_("structure_policy_root_sha256", identity.structurePolicyRootSha256());
        tag.m_128359_("materialization_root_sha256", identity.materializationRootSha256());
        return DataResult.success(tag);
    }

    /**
     * Pins are equal when their identities are equal; the instanceof pattern makes a null argument
     * compare false.
     */
    @Override
    public boolean equals(Object value) {
        return value instanceof NaturalSettlementGenerationPin that
                && identity.equals(that.identity);
    }

    @Override
    public int hashCode() {
        return identity.hashCode();
    }
}
