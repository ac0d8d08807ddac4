/*
 * Describes one catalog index entry: an asset's type, id, owner, backing resource, content digest
 * and outgoing references. CODEC maps a JSON object with the keys type, id, owner, resource,
 * sha256 and references onto the record, and the compact constructor rejects missing fields.
 */
package com.ixnovik.cities.catalog;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record CatalogIndexEntry(CatalogAssetType type,
                                ResourceLocation id,
                                CatalogOwner owner,
                                ResourceLocation resource,
                                String sha256,
                                List<CatalogReference> references) {
    /**
     * Maps by exact enum constant name through valueOf, so a lowercase "building" is not accepted
     * as BUILDING.
     */
    private static final Codec<CatalogAssetType> TYPE_CODEC =
            Codec.STRING.xmap(CatalogAssetType::valueOf, CatalogAssetType::name);
    /**
     * Owner and reference are each read and written as a single resource location wrapped in their
     * own type.
     */
    private static final Codec<CatalogOwner> OWNER_CODEC =
            ResourceLocation.f_135803_.xmap(CatalogOwner::new, CatalogOwner::id);
    private static final Codec<CatalogReference> REFERENCE_CODEC =
            ResourceLocation.f_135803_.xmap(CatalogReference::new, CatalogReference::id);
    /**
     * All six keys are required; sha256 is decoded as a plain string, with no format check at this
     * point.
     */
    static final Codec<CatalogIndexEntry> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    TYPE_CODEC.fieldOf("type").forGetter(CatalogIndexEntry::type),
                    ResourceLocation.f_135803_.fieldOf("id").forGetter(CatalogIndexEntry::id),
                    OWNER_CODEC.fieldOf("owner").forGetter(CatalogIndexEntry::owner),
                    ResourceLocation.f_135803_.fieldOf("resource").forGetter(CatalogIndexEntry::resource),
                    Codec.STRING.fieldOf("sha256").forGetter(CatalogIndexEntry::sha256),
                    REFERENCE_CODEC.listOf().fieldOf("references").forGetter(CatalogIndexEntry::references))
                    .apply(instance, CatalogIndexEntry::new));

    public CatalogIndexEntry {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(resource, "resource");
        Objects.requireNonNull(sha256, "sha256");
        // List.copyOf rejects a null list or null elements and decouples the record from the
        // decoded list.
        references = List.copyOf(references);
    }
}
