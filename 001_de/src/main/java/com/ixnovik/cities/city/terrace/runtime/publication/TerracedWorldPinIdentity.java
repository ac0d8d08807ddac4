/*
 * Pins a terraced world's inputs in one record. The compact constructor checks the height range,
 * the nested bindings and six root strings. canonicalRootSha256() hashes every field, with the
 * four nested bindings flattened into their own fields, into one root string. The nested binding
 * records only null-check their text; the catalog binding also bars a negative revision. The root
 * is recomputed on each call from the schema constant and the fields.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;

import java.util.Objects;

/**
 * Everything a terraced city was compiled against: the world's seed, dimension and height range,
 * the pinned world catalog, native assets, biome worldgen, structure policy, block registry,
 * material palette, exact terrain classifier and source, the Lost Cities runtime contract and the
 * city policy. Its canonical root names that whole world identity.
 */
public record TerracedWorldPinIdentity(
        long worldSeed,
        String dimensionId,
        int minimumY,
        int maximumYExclusive,
        WorldCatalogPinBinding worldCatalogPin,
        NativeAssetBinding nativeAssets,
        BiomeWorldgenBinding biomeWorldgen,
        String structurePolicyRootSha256,
        String blockRegistryRootSha256,
        String materialPaletteRootSha256,
        String terrainClassifierRootSha256,
        String exactTerrainSourceRootSha256,
        LostCitiesBinding lostCities,
        String cityPolicyRootSha256) {
    /**
     * Hashed first, so changing this text changes every canonical root.
     */
    public static final String ROOT_SCHEMA = "dtc-cities:terraced-world-pin-identity:v1";

    public TerracedWorldPinIdentity {
        Objects.requireNonNull(dimensionId, "terraced dimension");
        // The range is half-open and must hold at least one Y level: with minimumY -64,
        // maximumYExclusive must be at least -63.
        if (maximumYExclusive <= minimumY) {
            throw new IllegalArgumentException("Terraced world pin has an empty height range");
        }
        Objects.requireNonNull(worldCatalogPin, "world catalog pin");
        Objects.requireNonNull(nativeAssets, "native assets");
        Objects.requireNonNull(biomeWorldgen, "biome worldgen");
        Objects.requireNonNull(lostCities, "Lost Cities binding");
        // These six roots go through TerraceRoots.requireRoot, while the roots inside the nested
        // bindings are only null-checked by their own records.
        TerraceRoots.requireRoot(structurePolicyRootSha256, "structure-policy root");
        TerraceRoots.requireRoot(blockRegistryRootSha256, "block registry root");
        TerraceRoots.requireRoot(materialPaletteRootSha256, "material palette root");
        TerraceRoots.requireRoot(terrainClassifierRootSha256, "terrain classifier root");
        TerraceRoots.requireRoot(exactTerrainSourceRootSha256, "exact terrain source root");
        TerraceRoots.requireRoot(cityPolicyRootSha256, "city policy root");
    }

    /** The root over every field, in declaration order. */
    public String canonicalRootSha256() {
        // Adding, removing or reordering a value in this chain changes every root. Numeric values
        // go through number() and strings through text().
        return TerraceRoots.of(ROOT_SCHEMA)
                .number(worldSeed).text(dimensionId).number(minimumY).number(maximumYExclusive)
                .text(worldCatalogPin.schema()).text(worldCatalogPin.catalogId()).number(worldCatalogPin.revision())
                .text(worldCatalogPin.rootSha256())
                .text(nativeAssets.assetSetId()).text(nativeAssets.assetRootSha256())
                .text(biomeWorldgen.schema()).number(biomeWorldgen.version()).text(biomeWorldgen.generatorRootSha256())
                .text(structurePolicyRootSha256).text(blockRegistryRootSha256).text(materialPaletteRootSha256)
                .text(terrainClassifierRootSha256).text(exactTerrainSourceRootSha256)
                .text(lostCities.runtimeContractRootSha256()).text(lostCities.materializationRootSha256())
                .text(cityPolicyRootSha256)
                .finish();
    }

    /** The world catalog the city was planned from. */
    public record WorldCatalogPinBinding(String schema, String catalogId, int revision, String rootSha256) {
        public WorldCatalogPinBinding {
            Objects.requireNonNull(schema, "catalog pin schema");
            Objects.requireNonNull(catalogId, "catalog id");
            Objects.requireNonNull(rootSha256, "catalog root");
            // Zero is accepted; only a negative revision fails.
            if (revision < 0) {
                throw new IllegalArgumentException("Catalog revision is negative");
            }
        }
    }

    /** The native building asset set. */
    public record NativeAssetBinding(String assetSetId, String assetRootSha256) {
        public NativeAssetBinding {
            Objects.requireNonNull(assetSetId, "native asset set");
            Objects.requireNonNull(assetRootSha256, "native asset root");
        }
    }

    /** The biome worldgen the terrain was captured with. */
    public record BiomeWorldgenBinding(String schema, int version, String generatorRootSha256) {
        /**
         * version has no range check.
         */
        public BiomeWorldgenBinding {
            Objects.requireNonNull(schema, "biome worldgen schema");
            Objects.requireNonNull(generatorRootSha256, "biome generator root");
        }
    }

    /** The Lost Cities runtime contract and materialization root. */
    public record LostCitiesBinding(String runtimeContractRootSha256, String materializationRootSha256) {
        public LostCitiesBinding {
            Objects.requireNonNull(runtimeContractRootSha256, "Lost Cities runtime contract root");
            Objects.requireNonNull(materializationRootSha256, "Lost Cities materialization root");
        }
    }
}
