/*
 * Assembles one catalog generation from parts that are already loaded, and checks them once in the
 * constructor. The signature must be in lowercase digest form, building ids must be unique, and
 * every structure part of every building must name a template in this snapshot. The constructor
 * copies collections into unmodifiable ones that keep the caller's order. Lookups come in two
 * forms: as Optional, or as require variants that throw CatalogLoadException naming the signature.
 * Equality compares all contents, while the hash uses only the signature.
 */
package com.ixnovik.cities.catalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * One validated, immutable catalog generation: its index entries, building definitions, road
 * scene documents and NBT templates, under the root digest (the signature) of its index entries.
 */
public final class CatalogSnapshot {
    private final String signature;
    private final CatalogManifest manifest;
    private final List<CatalogIndexEntry> entries;
    private final List<BuildingDefinition> buildings;
    private final Map<ResourceLocation, BuildingDefinition> buildingsById;
    private final Map<ResourceLocation, String> roadScenes;
    private final Map<ResourceLocation, BuildingNbtTemplate> templates;

    /**
     * Package-private, so snapshots are built only within this package. Buildings are copied
     * before the id map is built, and templates are copied before the part check, because that
     * check reads this.templates.
     */
    CatalogSnapshot(String signature, CatalogManifest manifest, List<CatalogIndexEntry> entries,
                    List<BuildingDefinition> buildings, Map<ResourceLocation, String> roadScenes,
                    Map<ResourceLocation, BuildingNbtTemplate> templates) {
        this.signature = Objects.requireNonNull(signature, "signature");
        if (!CatalogSignatures.isSha256(signature)) {
            throw new CatalogLoadException("Catalog signature must be a lowercase SHA-256 digest");
        }
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        // List.copyOf rejects a null list or a null element with a NullPointerException, so a
        // snapshot never holds null entries or buildings.
        this.entries = List.copyOf(entries);
        this.buildings = List.copyOf(buildings);
        Map<ResourceLocation, BuildingDefinition> byId = new LinkedHashMap<>();
        for (BuildingDefinition building : this.buildings) {
            // putIfAbsent returns the earlier value when the id is already present. Two buildings
            // with the same id therefore stop construction at the second one.
            if (byId.putIfAbsent(building.id(), building) != null) {
                throw new CatalogLoadException("Duplicate catalog building: " + building.id());
            }
        }
        this.buildingsById = Collections.unmodifiableMap(byId);
        // Copying into a LinkedHashMap keeps the caller's iteration order. Later changes to the
        // caller's map do not reach the snapshot.
        this.roadScenes = Collections.unmodifiableMap(new LinkedHashMap<>(roadScenes));
        this.templates = Collections.unmodifiableMap(new LinkedHashMap<>(templates));
        for (BuildingDefinition building : this.buildings) {
            for (StructurePartDescriptor part : building.structureParts()) {
                // This check makes requireTemplate and templatesOf succeed for every part of a
                // building taken from this snapshot.
                if (!this.templates.containsKey(part.templateId())) {
                    throw new CatalogLoadException("Building " + building.id() + " names an unindexed template "
                            + part.templateId());
                }
            }
        }
    }

    /** The root digest of this generation. */
    public String signature() {
        return signature;
    }

    public CatalogManifest manifest() {
        return manifest;
    }

    public List<CatalogIndexEntry> entries() {
        return entries;
    }

    public List<BuildingDefinition> buildings() {
        return buildings;
    }

    public Optional<BuildingDefinition> building(ResourceLocation id) {
        return Optional.ofNullable(buildingsById.get(id));
    }

    public BuildingDefinition requireBuilding(ResourceLocation id) {
        BuildingDefinition building = buildingsById.get(id);
        if (building == null) {
            throw new CatalogLoadException("Building is absent from catalog " + signature + ": " + id);
        }
        return building;
    }

    /** Road scene documents by road id, as JSON text. */
    public Map<ResourceLocation, String> roadScenes() {
        return roadScenes;
    }

    public Map<ResourceLocation, BuildingNbtTemplate> templates() {
        return templates;
    }

    public Optional<BuildingNbtTemplate> template(ResourceLocation id) {
        return Optional.ofNullable(templates.get(id));
    }

    public BuildingNbtTemplate requireTemplate(ResourceLocation id) {
        BuildingNbtTemplate template = templates.get(id);
        if (template == null) {
            throw new CatalogLoadException("Template is absent from catalog " + signature + ": " + id);
        }
        return template;
    }

    /** The templates of one building in part order. */
    public List<BuildingNbtTemplate> templatesOf(BuildingDefinition building) {
        // Returns one template per part, in the order of structureParts. A part whose template id
        // is not in this snapshot throws CatalogLoadException.
        return building.structureParts().stream().map(part -> requireTemplate(part.templateId())).toList();
    }

    @Override
    public boolean equals(Object other) {
        // Two snapshots with the same signature but different contents are unequal.
        return other instanceof CatalogSnapshot that
                && signature.equals(that.signature)
                && manifest.equals(that.manifest)
                && entries.equals(that.entries)
                && buildings.equals(that.buildings)
                && roadScenes.equals(that.roadScenes)
                && templates.equals(that.templates);
    }

    @Override
    public int hashCode() {
        // Hashing only the signature stays consistent with equals, because equal snapshots always
        // share a signature.
        return signature.hashCode();
    }

    @Override
    public String toString() {
        return "CatalogSnapshot[" + signature + ", buildings=" + buildings.size() + ", templates=" + templates.size() + "]";
    }
}
