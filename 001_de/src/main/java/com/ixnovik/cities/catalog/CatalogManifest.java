/*
 * Holds the catalog manifest's schema string and per-kind asset counts as decoded from JSON. CODEC
 * reads six required keys, and count looks up the expected number for one asset type.
 */
package com.ixnovik.cities.catalog;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record CatalogManifest(String schema,
                              int resourceCount,
                              int buildingDefinitions,
                              int buildingTemplates,
                              int roadScenes,
                              int roadTemplates) {
    /**
     * Schema name for this manifest format; the constructor itself only requires the schema to be
     * non-null.
     */
    public static final String SCHEMA = "dtc-cities-catalog-manifest-v1";

    static final Codec<CatalogManifest> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("schema").forGetter(CatalogManifest::schema),
                    Codec.INT.fieldOf("resource_count").forGetter(CatalogManifest::resourceCount),
                    Codec.INT.fieldOf("building_definitions").forGetter(CatalogManifest::buildingDefinitions),
                    Codec.INT.fieldOf("building_templates").forGetter(CatalogManifest::buildingTemplates),
                    Codec.INT.fieldOf("road_scenes").forGetter(CatalogManifest::roadScenes),
                    Codec.INT.fieldOf("road_templates").forGetter(CatalogManifest::roadTemplates))
                    .apply(instance, CatalogManifest::new));

    /**
     * Counts are taken as decoded, including negative values.
     */
    public CatalogManifest {
        Objects.requireNonNull(schema, "schema");
    }

    /**
     * Each CatalogAssetType constant has a case, since a switch expression without default must be
     * exhaustive; resourceCount has no asset type and is not reachable here, and a null type
     * throws.
     */
    public int count(CatalogAssetType type) {
        return switch (type) {
            case BUILDING -> buildingDefinitions;
            case BUILDING_TEMPLATE -> buildingTemplates;
            case ROAD_SCENE -> roadScenes;
            case ROAD_TEMPLATE -> roadTemplates;
        };
    }
}
