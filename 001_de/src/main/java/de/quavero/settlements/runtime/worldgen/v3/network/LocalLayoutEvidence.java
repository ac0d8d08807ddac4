/*
 * Holds the identifying inputs of one local settlement layout: the version, seed, variant,
 * district count and world-origin offset, plus five SHA-256 hex hashes. The compact constructor
 * checks every field and stores the variant trimmed and each hash trimmed and lowercased, so equal
 * inputs give equal records. The codec checks the schema version and district count while
 * decoding, and the constructor checks them again, so directly built records follow the same
 * rules. appendCanonical writes the normalized fields as pipe-separated text into a builder the
 * caller supplies.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Objects;

public record LocalLayoutEvidence(
    int schemaVersion,
    int layoutVersion,
    long layoutSeed,
    String layoutVariant,
    int districtCount,
    RegionalSettlementPlan.Point worldOriginOffset,
    String settlementPlanHash,
    String assetCatalogHash,
    String templateHash,
    String localRoadGraphHash,
    String envelopeHash
) {
    /**
     * Both the codec and the constructor accept only this schema version, so raising it makes
     * every record encoded with the old value fail to load.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * The intRange codecs reject a wrong schema_version or a district_count outside 1 to 12 while
     * decoding. The remaining fields are checked only when the record constructor runs on the
     * decoded values.
     */
    public static final Codec<LocalLayoutEvidence> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
            .fieldOf("schema_version").forGetter(LocalLayoutEvidence::schemaVersion),
        Codec.INT.fieldOf("layout_version").forGetter(LocalLayoutEvidence::layoutVersion),
        Codec.LONG.fieldOf("layout_seed").forGetter(LocalLayoutEvidence::layoutSeed),
        Codec.STRING.fieldOf("layout_variant").forGetter(LocalLayoutEvidence::layoutVariant),
        Codec.intRange(1, 12).fieldOf("district_count").forGetter(LocalLayoutEvidence::districtCount),
        RegionalSettlementPlan.Point.CODEC.fieldOf("world_origin_offset")
            .forGetter(LocalLayoutEvidence::worldOriginOffset),
        Codec.STRING.fieldOf("settlement_plan_hash").forGetter(LocalLayoutEvidence::settlementPlanHash),
        Codec.STRING.fieldOf("asset_catalog_hash").forGetter(LocalLayoutEvidence::assetCatalogHash),
        Codec.STRING.fieldOf("template_hash").forGetter(LocalLayoutEvidence::templateHash),
        Codec.STRING.fieldOf("local_road_graph_hash").forGetter(LocalLayoutEvidence::localRoadGraphHash),
        Codec.STRING.fieldOf("envelope_hash").forGetter(LocalLayoutEvidence::envelopeHash)
    ).apply(instance, LocalLayoutEvidence::new));

    /**
     * Fills in CURRENT_SCHEMA_VERSION, so a caller building new evidence cannot pick another
     * schema.
     */
    public LocalLayoutEvidence(
        int layoutVersion,
        long layoutSeed,
        String layoutVariant,
        int districtCount,
        RegionalSettlementPlan.Point worldOriginOffset,
        String settlementPlanHash,
        String assetCatalogHash,
        String templateHash,
        String localRoadGraphHash,
        String envelopeHash
    ) {
        this(
            CURRENT_SCHEMA_VERSION,
            layoutVersion,
            layoutSeed,
            layoutVariant,
            districtCount,
            worldOriginOffset,
            settlementPlanHash,
            assetCatalogHash,
            templateHash,
            localRoadGraphHash,
            envelopeHash
        );
    }

    public LocalLayoutEvidence {
        // The layout version may be any value from 1 up. The layout seed is never checked, so any
        // long, including a negative one, is kept.
        if (schemaVersion != CURRENT_SCHEMA_VERSION || layoutVersion < 1) {
            throw new IllegalArgumentException("unsupported local-layout evidence version");
        }
        String id = requireId(layoutVariant, "layout variant");
        if (districtCount < 1 || districtCount > 12) {
            throw new IllegalArgumentException("local-layout district count must be in [1,12]");
        }
        // The offset is only null-checked: any x and z is accepted, with no 16-block grid rule
        // like the gateway's.
        Objects.requireNonNull(worldOriginOffset, "world-origin offset");
        // Every hash is checked before any field is reassigned, so a single bad hash throws and no
        // partly normalized record is built.
        String validatedPlanHash = requireHash(settlementPlanHash, "settlement plan hash");
        String validatedAssetCatalogHash = requireHash(assetCatalogHash, "asset catalog hash");
        String validatedTemplateHash = requireHash(templateHash, "local template hash");
        String validatedRoadGraphHash = requireHash(localRoadGraphHash, "local road-graph hash");
        String validatedEnvelopeHash = requireHash(envelopeHash, "local envelope hash");
        // Reassigning the parameters makes the record store the normalized forms. For example, a
        // hash given as 64 uppercase hex digits with surrounding spaces is stored as 64 lowercase
        // digits.
        layoutVariant = id;
        settlementPlanHash = validatedPlanHash;
        assetCatalogHash = validatedAssetCatalogHash;
        templateHash = validatedTemplateHash;
        localRoadGraphHash = validatedRoadGraphHash;
        envelopeHash = validatedEnvelopeHash;
    }

    /** Returns the settlement plan hash. */
    public String planHash() {
        return settlementPlanHash;
    }

    /**
     * Appends to whatever the builder already holds, with no trailing separator, in declaration
     * order and with the offset written as "x,z". For example, schema 1, layout 2, seed -5,
     * variant "grid", 4 districts and offset (16,-32) begin "1|2|-5|grid|4|16,-32|", followed by
     * the five hashes.
     */
    void appendCanonical(StringBuilder builder) {
        builder.append(schemaVersion)
            .append('|').append(layoutVersion).append('|').append(layoutSeed)
            .append('|').append(layoutVariant)
            .append('|').append(districtCount)
            .append('|').append(worldOriginOffset.x()).append(',').append(worldOriginOffset.z())
            .append('|').append(settlementPlanHash)
            .append('|').append(assetCatalogHash)
            .append('|').append(templateHash)
            .append('|').append(localRoadGraphHash)
            .append('|').append(envelopeHash);
    }

    /**
     * A null hash is treated as the empty string and fails the length test. Trimming and
     * lowercasing happen before the checks, so uppercase hex is accepted and returned lowercase.
     */
    static String requireHash(String hash, String label) {
        String normalized = hash == null ? "" : hash.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() != 64) {
            throw new IllegalArgumentException(label + " must be a SHA-256 hash");
        }
        // After lowercasing, only 0-9 and a-f pass, so a 'g' or an inner space anywhere among the
        // 64 characters throws.
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            if ((character < '0' || character > '9') && (character < 'a' || character > 'f')) {
                throw new IllegalArgumentException(label + " must be a SHA-256 hash");
            }
        }
        return normalized;
    }

    /**
     * Accepts a trimmed length of 1 to 160, so null or whitespace-only input fails. Unlike the
     * hashes, the case is kept.
     */
    private static String requireId(String id, String label) {
        String trimmed = id == null ? "" : id.trim();
        if (trimmed.isEmpty() || trimmed.length() > 160) {
            throw new IllegalArgumentException(label + " is invalid");
        }
        return trimmed;
    }
}
