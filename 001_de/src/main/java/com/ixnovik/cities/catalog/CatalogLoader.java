/*
 * Turns one catalog index plus the resources it lists into a validated CatalogSnapshot, throwing
 * CatalogLoadException at the first inconsistency. load reads and parses the index, decodes the
 * manifest and entries with their codecs, checks manifest counts and that ids, resources and
 * digests are unique and well formed, then processes every template before any document. Each
 * payload is read under a size cap and matched against its indexed SHA-256; templates are
 * decompressed, converted by Catalog211Remap and scanned for registry references, which must be
 * declared and must exist according to the supplied Check. The static helpers read, parseObject,
 * member, decode and array are also used by CatalogGenerationRepository.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Loads and validates one catalog generation: the index (manifest and entries), every indexed
 * resource with its digest, the asset documents and the NBT templates with the registry entries
 * they reference. The result is an immutable snapshot whose signature is the root digest of the
 * index entries.
 */
public final class CatalogLoader {
    /**
     * Default index location used by the load overload that takes no index id.
     */
    public static final ResourceLocation INDEX_ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "catalog/index.json");
    /**
     * First line of the text the root digest is taken over; changing it changes every root.
     */
    static final String ROOT_SCHEMA = "dtc-cities-catalog-root-v1";
    /** Upper bound of one resource read, compressed or JSON. */
    static final int MAX_RESOURCE_BYTES = 16 * 1024 * 1024;
    /** Upper bound of decoded template NBT. */
    static final long MAX_TEMPLATE_NBT_BYTES = 128L * 1024L * 1024L;
    /**
     * An asset document's schemaVersion must equal this value exactly.
     */
    static final int DOCUMENT_SCHEMA_VERSION = 1;

    /** One loaded generation with the digests the generation receipts bind to. */
    public record Loaded(CatalogSnapshot snapshot, String indexSha256,
                         Map<ResourceLocation, String> buildingDefinitionSha256) {
    }

    /**
     * Loads the default index and keeps only the snapshot, dropping the index and building
     * digests.
     */
    public CatalogSnapshot load(CatalogResourceAccess resources, CatalogReference.Check references) {
        return load(resources, INDEX_ID, references).snapshot();
    }

    public Loaded load(CatalogResourceAccess resources, ResourceLocation indexId, CatalogReference.Check references) {
        // The raw index bytes are kept so their digest can be returned alongside the snapshot.
        byte[] indexBytes = read(resources, indexId);
        JsonObject index = parseObject(indexBytes, indexId);
        CatalogManifest manifest = decode(CatalogManifest.CODEC, member(index, "manifest", indexId), indexId);
        if (!CatalogManifest.SCHEMA.equals(manifest.schema())) {
            throw new CatalogLoadException("Unsupported catalog manifest schema in " + indexId + ": " + manifest.schema());
        }
        JsonElement entriesJson = member(index, "entries", indexId);
        if (!entriesJson.isJsonArray()) {
            throw new CatalogLoadException("Catalog index entries must be an array: " + indexId);
        }
        // Every entry is decoded before any check runs; a single entry the codec rejects aborts
        // the load.
        List<CatalogIndexEntry> entries = new ArrayList<>();
        for (JsonElement element : entriesJson.getAsJsonArray()) {
            entries.add(decode(CatalogIndexEntry.CODEC, element, indexId));
        }
        // Counts are checked before uniqueness, so a count mismatch is reported even when
        // duplicates are also present.
        requireCounts(manifest, entries, indexId);

        Map<ResourceLocation, CatalogIndexEntry> byId = new LinkedHashMap<>();
        Set<ResourceLocation> resourcesSeen = new LinkedHashSet<>();
        // Each entry must have a well-formed digest, a unique id and a resource no other entry
        // points at.
        for (CatalogIndexEntry entry : entries) {
            if (!CatalogSignatures.isSha256(entry.sha256())) {
                throw new CatalogLoadException("Catalog entry digest is not lowercase SHA-256: " + entry.id());
            }
            if (byId.putIfAbsent(entry.id(), entry) != null) {
                throw new CatalogLoadException("Duplicate catalog entry id: " + entry.id());
            }
            if (!resourcesSeen.add(entry.resource())) {
                throw new CatalogLoadException("Catalog resource is indexed twice: " + entry.resource());
            }
        }

        Map<ResourceLocation, BuildingNbtTemplate> templates = new LinkedHashMap<>();
        List<BuildingDefinition> buildings = new ArrayList<>();
        Map<ResourceLocation, String> roadScenes = new LinkedHashMap<>();
        Map<ResourceLocation, String> buildingDigests = new TreeMap<>();
        // Templates first, so the documents can be checked against the loaded templates.
        for (CatalogIndexEntry entry : entries) {
            if (!entry.type().isTemplate()) {
                continue;
            }
            // A template's payload is verified against its digest before it is decompressed.
            byte[] payload = readVerified(resources, entry);
            CompoundTag structure = requireTemplateReferences(entry, payload, references);
            // The template keeps the original compressed bytes while its size is read from the
            // converted structure.
            BuildingNbtTemplate template = new BuildingNbtTemplate(entry.id(), entry.resource(), entry.type(),
                    entry.sha256(), payload, templateSize(structure, entry));
            templates.put(entry.id(), template);
        }
        for (CatalogIndexEntry entry : entries) {
            if (entry.type().isTemplate()) {
                continue;
            }
            byte[] payload = readVerified(resources, entry);
            // The document text is kept verbatim for the definition or road scene, while digests
            // are taken over the same bytes.
            String sourceJson = new String(payload, StandardCharsets.UTF_8);
            CatalogJsonDocument document = CatalogJsonDocument.decode(parseObject(payload, entry.resource()), entry.resource());
            // The entry type decides the expected name; a ROAD_SCENE entry whose document says
            // "BUILDING" fails here.
            if (!entry.type().documentName().equals(document.assetType())) {
                throw new CatalogLoadException("Asset type of " + entry.resource() + " is " + document.assetType()
                        + ", index says " + entry.type());
            }
            if (document.schemaVersion() != DOCUMENT_SCHEMA_VERSION) {
                throw new CatalogLoadException("Unsupported asset schema version in " + entry.resource() + ": "
                        + document.schemaVersion());
            }
            // Building documents may only name building templates, and road scenes only road
            // templates.
            CatalogAssetType partType = entry.type() == CatalogAssetType.BUILDING
                    ? CatalogAssetType.BUILDING_TEMPLATE : CatalogAssetType.ROAD_TEMPLATE;
            // Parts must be non-empty with unique indices, and each must name an indexed template
            // of the matching type.
            requireParts(entry, document.structureParts(), partType, byId);
            // The entry's declared references must be exactly the templates its parts name; parts
            // naming a and b with references listing only a fail.
            requireDocumentReferences(entry, document.structureParts());
            if (entry.type() == CatalogAssetType.BUILDING) {
                ResourceLocation buildingId = document.buildingId().orElseThrow(() ->
                        new CatalogLoadException("Building document has no building_id: " + entry.resource()));
                // A building document must carry its own id and no road_id; the road branch below
                // mirrors this.
                if (!buildingId.equals(entry.id()) || document.roadId().isPresent()) {
                    throw new CatalogLoadException("Building document id differs from its index entry: " + entry.resource());
                }
                // Parts are copied and ordered by index, so document order does not matter:
                // indices 2, 0, 1 are stored as 0, 1, 2.
                List<StructurePartDescriptor> parts = new ArrayList<>(document.structureParts());
                parts.sort(Comparator.comparingInt(StructurePartDescriptor::index));
                buildings.add(new BuildingDefinition(entry.id(), entry.resource(), entry.owner(), sourceJson,
                        document.dependencyMods(), parts));
                // Since readVerified already matched the payload digest, this value equals the
                // entry's indexed sha256; the TreeMap keeps ids sorted.
                buildingDigests.put(entry.id(), CatalogSignatures.sha256(payload));
            } else {
                ResourceLocation roadId = document.roadId().orElseThrow(() ->
                        new CatalogLoadException("Road scene document has no road_id: " + entry.resource()));
                if (!roadId.equals(entry.id()) || document.buildingId().isPresent()) {
                    throw new CatalogLoadException("Road scene id differs from its index entry: " + entry.resource());
                }
                roadScenes.put(entry.id(), sourceJson);
            }
        }
        // The root is derived from the manifest and entries alone; payload content is bound only
        // through each entry's digest.
        String signature = rootSha256(manifest, entries);
        CatalogSnapshot snapshot = new CatalogSnapshot(signature, manifest, entries, buildings, roadScenes, templates);
        return new Loaded(snapshot, CatalogSignatures.sha256(indexBytes), buildingDigests);
    }

    /**
     * The root digest covers the manifest schema and every entry field, one line per entry in
     * (type, id) order, so any change to the index changes the root.
     */
    static String rootSha256(CatalogManifest manifest, List<CatalogIndexEntry> entries) {
        // Sorting a copy leaves the caller's entry order, and the snapshot's, untouched.
        List<CatalogIndexEntry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing((CatalogIndexEntry entry) -> entry.type().ordinal())
                .thenComparing(entry -> entry.id().toString()));
        // Header lines are the root schema constant and the manifest schema, each ending in a
        // newline.
        StringBuilder text = new StringBuilder(ROOT_SCHEMA).append('\n').append(manifest.schema()).append('\n');
        for (CatalogIndexEntry entry : sorted) {
            // One tab-separated line per entry: type name, id, owner id, resource, digest, then
            // the reference ids.
            text.append(entry.type().name()).append('\t').append(entry.id()).append('\t')
                    .append(entry.owner().id()).append('\t').append(entry.resource()).append('\t')
                    .append(entry.sha256());
            // Reference ids are sorted as strings, so listing c then a still appends a then c and
            // the root does not depend on index order.
            entry.references().stream().map(reference -> reference.id().toString()).sorted()
                    .forEach(reference -> text.append('\t').append(reference));
            text.append('\n');
        }
        return CatalogSignatures.sha256(text.toString());
    }

    /**
     * The manifest must match the entries in total and per type, a type with no entries counting
     * as 0; a manifest claiming two buildings against one building entry fails.
     */
    private static void requireCounts(CatalogManifest manifest, List<CatalogIndexEntry> entries, ResourceLocation indexId) {
        if (manifest.resourceCount() != entries.size()) {
            throw new CatalogLoadException("Catalog manifest resource count " + manifest.resourceCount()
                    + " differs from " + entries.size() + " entries in " + indexId);
        }
        Map<CatalogAssetType, Integer> counts = new EnumMap<>(CatalogAssetType.class);
        for (CatalogIndexEntry entry : entries) {
            counts.merge(entry.type(), 1, Integer::sum);
        }
        for (CatalogAssetType type : CatalogAssetType.values()) {
            if (manifest.count(type) != counts.getOrDefault(type, 0)) {
                throw new CatalogLoadException("Catalog manifest count of " + type + " differs from the index: " + indexId);
            }
        }
    }

    /**
     * A missing template id and a template of the wrong type fail with the same message.
     */
    private static void requireParts(CatalogIndexEntry entry, List<StructurePartDescriptor> parts,
                                     CatalogAssetType partType, Map<ResourceLocation, CatalogIndexEntry> byId) {
        if (parts.isEmpty()) {
            throw new CatalogLoadException("Asset has no structure parts: " + entry.id());
        }
        Set<Integer> indices = new LinkedHashSet<>();
        for (StructurePartDescriptor part : parts) {
            if (!indices.add(part.index())) {
                throw new CatalogLoadException("Asset repeats structure part index " + part.index() + ": " + entry.id());
            }
            CatalogIndexEntry template = byId.get(part.templateId());
            if (template == null || template.type() != partType) {
                throw new CatalogLoadException("Asset " + entry.id() + " names " + part.templateId()
                        + ", which is not an indexed " + partType);
            }
        }
    }

    /** A document references exactly the templates its parts name. */
    private static void requireDocumentReferences(CatalogIndexEntry entry, List<StructurePartDescriptor> parts) {
        // Sets are compared, so order and repeats in either list do not matter.
        Set<ResourceLocation> named = new LinkedHashSet<>();
        parts.forEach(part -> named.add(part.templateId()));
        Set<ResourceLocation> declared = new LinkedHashSet<>();
        entry.references().forEach(reference -> declared.add(reference.id()));
        if (!named.equals(declared)) {
            throw new CatalogLoadException("Index references of " + entry.id() + " differ from its structure parts");
        }
    }

    /**
     * Every registry entry a template names (palette blocks, block entities, entities, items and
     * loot tables, after conversion to the running format) must be declared in the index and exist
     * in its registry.
     */
    private static CompoundTag requireTemplateReferences(CatalogIndexEntry entry, byte[] payload, CatalogReference.Check check) {
        // Returns the converted structure so its size can be read without decoding the payload
        // again.
        CompoundTag structure;
        try {
            // Decoding is bounded by MAX_TEMPLATE_NBT_BYTES, and conversion happens before
            // scanning, so references are checked in the converted form.
            structure = Catalog211Remap.convertStructure(Port211.readCompressed(
                    new ByteArrayInputStream(payload), new NbtAccounter(MAX_TEMPLATE_NBT_BYTES)));
        } catch (IOException | RuntimeException exception) {
            throw new CatalogLoadException("Catalog template is not readable NBT: " + entry.resource(), exception);
        }
        Map<CatalogReference.Kind, Set<ResourceLocation>> found = templateReferences(structure);
        Set<ResourceLocation> declared = new LinkedHashSet<>();
        entry.references().forEach(reference -> declared.add(reference.id()));
        // Only one direction is enforced: every id the template uses must be declared and must
        // exist, while declared ids the template does not use pass here.
        for (Map.Entry<CatalogReference.Kind, Set<ResourceLocation>> kind : found.entrySet()) {
            for (ResourceLocation id : kind.getValue()) {
                if (!declared.contains(id)) {
                    throw new CatalogLoadException("Template " + entry.id() + " uses undeclared " + kind.getKey() + " " + id);
                }
                if (!check.exists(kind.getKey(), id)) {
                    throw new CatalogLoadException("Template " + entry.id() + " references missing " + kind.getKey() + " " + id);
                }
            }
        }
        return structure;
    }

    /** The authored "size" [x, y, z] of a template. */
    private static List<Integer> templateSize(CompoundTag structure, CatalogIndexEntry entry) {
        // The size list must have exactly three elements.
        if (!(structure.m_128423_("size") instanceof ListTag size) || size.size() != 3) {
            throw new CatalogLoadException("Catalog template has no three-axis size: " + entry.resource());
        }
        List<Integer> axes = new ArrayList<>(3);
        for (Tag axis : size) {
            // Each axis must be a numeric tag with value at least 1; a size of [4, 0, 7] fails on
            // the second axis.
            if (!(axis instanceof net.minecraft.nbt.NumericTag number) || number.m_7047_() < 1) {
                throw new CatalogLoadException("Catalog template size must be positive: " + entry.resource());
            }
            axes.add(number.m_7047_());
        }
        return axes;
    }

    /**
     * Gathers block ids from palette entries, block entity ids from block nbt, entity ids from
     * entity nbt, and nested item and loot table ids from both; elements of the wrong shape are
     * skipped without error. The EnumMap iterates in Kind order and each set keeps first-seen
     * order, so the first reported error does not vary between runs.
     */
    static Map<CatalogReference.Kind, Set<ResourceLocation>> templateReferences(CompoundTag structure) {
        Map<CatalogReference.Kind, Set<ResourceLocation>> found = new EnumMap<>(CatalogReference.Kind.class);
        for (Tag palette : palettes(structure)) {
            // Only palette states that are compounds with a string Name count; others are ignored.
            if (palette instanceof CompoundTag state && state.m_128423_("Name") instanceof StringTag name) {
                add(found, CatalogReference.Kind.BLOCK, name.m_7916_());
            }
        }
        for (Tag block : Port211.getListOrEmpty(structure, "blocks")) {
            if (block instanceof CompoundTag compound && compound.m_128423_("nbt") instanceof CompoundTag nbt) {
                if (nbt.m_128423_("id") instanceof StringTag id) {
                    add(found, CatalogReference.Kind.BLOCK_ENTITY, id.m_7916_());
                }
                // The walk starts at the nbt compound itself, so an item or loot table at its top
                // level is also found.
                collectNested(nbt, found);
            }
        }
        for (Tag entity : Port211.getListOrEmpty(structure, "entities")) {
            if (entity instanceof CompoundTag compound && compound.m_128423_("nbt") instanceof CompoundTag nbt) {
                if (nbt.m_128423_("id") instanceof StringTag id) {
                    add(found, CatalogReference.Kind.ENTITY, id.m_7916_());
                }
                collectNested(nbt, found);
            }
        }
        return found;
    }

    /**
     * A single "palette" list and every list inside "palettes" are concatenated, and both forms
     * may appear together.
     */
    private static List<Tag> palettes(CompoundTag structure) {
        List<Tag> states = new ArrayList<>(Port211.getListOrEmpty(structure, "palette"));
        for (Tag palette : Port211.getListOrEmpty(structure, "palettes")) {
            if (palette instanceof ListTag list) {
                states.addAll(list);
            }
        }
        return states;
    }

    /** Items (a string id with a count) and loot tables anywhere inside block or entity data. */
    private static void collectNested(Tag tag, Map<CatalogReference.Kind, Set<ResourceLocation>> found) {
        if (tag instanceof CompoundTag compound) {
            // A string id becomes an item only when its compound also passes the
            // m_128441_("Count") test; an id alone is not taken as an item.
            if (compound.m_128423_("id") instanceof StringTag id && compound.m_128441_("Count")) {
                add(found, CatalogReference.Kind.ITEM, id.m_7916_());
            }
            if (compound.m_128423_("LootTable") instanceof StringTag lootTable) {
                add(found, CatalogReference.Kind.LOOT_TABLE, lootTable.m_7916_());
            }
            // Recursion continues into every value, including compounds already matched, so an
            // item held inside another item is found as well.
            for (String key : compound.m_128431_()) {
                collectNested(compound.m_128423_(key), found);
            }
        } else if (tag instanceof ListTag list) {
            for (Tag element : list) {
                collectNested(element, found);
            }
        }
    }

    private static void add(Map<CatalogReference.Kind, Set<ResourceLocation>> found, CatalogReference.Kind kind, String id) {
        // A null result means the string is not a valid id, and the load fails naming the kind;
        // valid ids are de-duplicated per kind by the set.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            throw new CatalogLoadException("Catalog template names an invalid " + kind + " id: " + id);
        }
        found.computeIfAbsent(kind, ignored -> new LinkedHashSet<>()).add(location);
    }

    private static byte[] readVerified(CatalogResourceAccess resources, CatalogIndexEntry entry) {
        byte[] payload = read(resources, entry.resource());
        // An empty resource is rejected before hashing, even if its index digest happens to match.
        if (payload.length == 0) {
            throw new CatalogLoadException("Catalog resource is empty: " + entry.resource());
        }
        if (!CatalogSignatures.sha256(payload).equals(entry.sha256())) {
            throw new CatalogLoadException("Catalog resource digest differs from the index: " + entry.resource());
        }
        return payload;
    }

    /**
     * Reads one resource whole, treating an empty Optional as missing and wrapping every
     * IOException.
     */
    static byte[] read(CatalogResourceAccess resources, ResourceLocation file) {
        Optional<InputStream> opened;
        try {
            opened = resources.open(file);
        } catch (IOException exception) {
            throw new CatalogLoadException("Could not open catalog resource " + file, exception);
        }
        if (opened.isEmpty()) {
            throw new CatalogLoadException("Missing catalog resource: " + file);
        }
        // try-with-resources closes the stream on every path, including the oversize throw.
        try (InputStream stream = opened.get()) {
            // Reading one byte past the cap detects oversize without draining the stream: 16777217
            // bytes read means too large, while exactly 16777216 passes.
            byte[] bytes = stream.readNBytes(MAX_RESOURCE_BYTES + 1);
            if (bytes.length > MAX_RESOURCE_BYTES) {
                throw new CatalogLoadException("Catalog resource exceeds " + MAX_RESOURCE_BYTES + " bytes: " + file);
            }
            return bytes;
        } catch (IOException exception) {
            throw new CatalogLoadException("Could not read catalog resource " + file, exception);
        }
    }

    /**
     * Decodes the bytes as UTF-8 and requires a top-level JSON object.
     */
    static JsonObject parseObject(byte[] bytes, ResourceLocation file) {
        try {
            JsonElement element = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                // This exception is not a JsonParseException, so it passes through the catch below
                // unchanged.
                throw new CatalogLoadException("Catalog JSON is not an object: " + file);
            }
            return element.getAsJsonObject();
        } catch (JsonParseException exception) {
            throw new CatalogLoadException("Catalog JSON is malformed: " + file, exception);
        }
    }

    /**
     * An absent member and an explicit JSON null are both reported as missing.
     */
    static JsonElement member(JsonObject object, String name, ResourceLocation file) {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            throw new CatalogLoadException("Catalog JSON " + file + " lacks \"" + name + "\"");
        }
        return value;
    }

    /**
     * The codec's error text is placed in the message; "unknown error" appears only when the
     * result carries neither value nor error.
     */
    static <T> T decode(com.mojang.serialization.Codec<T> codec, JsonElement json, ResourceLocation file) {
        DataResult<T> decoded = codec.parse(JsonOps.INSTANCE, json);
        return decoded.result().orElseThrow(() -> new CatalogLoadException("Catalog codec rejected " + file + ": "
                + decoded.error().map(Object::toString).orElse("unknown error")));
    }

    /**
     * A missing member fails through member, and a member of any other JSON type fails here.
     */
    static JsonArray array(JsonObject object, String name, ResourceLocation file) {
        JsonElement value = member(object, name, file);
        if (!value.isJsonArray()) {
            throw new CatalogLoadException("Catalog JSON " + file + " field \"" + name + "\" is not an array");
        }
        return value.getAsJsonArray();
    }
}
