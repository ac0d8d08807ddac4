/*
 * Decodes a catalog asset's JSON body into a typed record with its asset type, schema version,
 * optional building or road id, dependency mods and structure parts. decode runs the codec over a
 * parsed JSON element and turns a codec rejection into a CatalogLoadException naming the source
 * resource. The record only captures the shape; values such as the schema version are not checked
 * here.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

record CatalogJsonDocument(String assetType,
                                  int schemaVersion,
                                  Optional<ResourceLocation> buildingId,
                                  Optional<ResourceLocation> roadId,
                                  List<String> dependencyMods,
                                  List<StructurePartDescriptor> structureParts) {
    /**
     * building_id and road_id may be absent and then decode as empty Optionals; the other four
     * keys are required.
     */
    private static final Codec<CatalogJsonDocument> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("asset_type").forGetter(CatalogJsonDocument::assetType),
                    Codec.INT.fieldOf("schema_version").forGetter(CatalogJsonDocument::schemaVersion),
                    ResourceLocation.f_135803_.optionalFieldOf("building_id").forGetter(CatalogJsonDocument::buildingId),
                    ResourceLocation.f_135803_.optionalFieldOf("road_id").forGetter(CatalogJsonDocument::roadId),
                    Codec.STRING.listOf().fieldOf("dependency_mods").forGetter(CatalogJsonDocument::dependencyMods),
                    StructurePartDescriptor.CODEC.listOf().fieldOf("structure_parts")
                            .forGetter(CatalogJsonDocument::structureParts)).apply(instance,
                    CatalogJsonDocument::new));

    /**
     * Copies both lists so the record cannot be changed through the decoded lists.
     */
    CatalogJsonDocument {
        dependencyMods = List.copyOf(dependencyMods);
        structureParts = List.copyOf(structureParts);
    }

    static CatalogJsonDocument decode(JsonElement json, ResourceLocation resource) {
        // Parsing does not throw on bad input; the DataResult carries either the record or an
        // error.
        final DataResult<CatalogJsonDocument> decoded = CODEC.parse(JsonOps.INSTANCE, json);
        // The message includes the resource and the codec's error text, falling back to "unknown
        // error" when the result holds no error description.
        return decoded.result().orElseThrow(() -> new CatalogLoadException(
                "Catalog JSON codec rejected " + resource + ": "
                        + decoded.error().map(Object::toString).orElse("unknown error")));
    }
}
