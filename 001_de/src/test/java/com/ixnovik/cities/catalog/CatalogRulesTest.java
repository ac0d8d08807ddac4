/*
 * Exercises CatalogGenerationRepository.load and WorldCatalogPinResolver.bind against the catalog
 * shipped on the test classpath. Each test starts from an in-memory map of resource id to bytes,
 * filled from the registry, the index and every resource the index lists. The test edits one file
 * in that map, and load() hands the map to the repository as its only file source. After an edit
 * that should not trip the digest or root checks, reseal recomputes both, so only the rule under
 * test can fail. The pin tests add a second generation and keep pins in memory through HeldPin.
 */
package com.ixnovik.cities.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the catalog reload and the world pin rest on, run over the catalog the part ships, changed one
 * file at a time: every indexed byte is checked against its digest, the registry's root against the index, each
 * template's blocks against the block registry, the manifest counts against the index, the asset type of a document
 * against its entry; a fresh world pins the current generation, an old world the first, a pin of an unpublished
 * generation binds nothing.
 */
class CatalogRulesTest {
    /**
     * Maps each resource id to its current bytes, in the order readShippedCatalog read them. Every
     * edit replaces an entry here, and load() sees only this map.
     */
    private Map<ResourceLocation, byte[]> files;
    /**
     * The reference check used by load(). Only BLOCK references are looked up in the block
     * registry; every other kind passes.
     */
    private final CatalogReference.Check registries = (kind, id) ->
            kind != CatalogReference.Kind.BLOCK || BuiltInRegistries.BLOCK.containsKey(id);

    @BeforeEach
    void readShippedCatalog() {
        // Touching a Blocks field runs its static initialiser, so the vanilla blocks are
        // registered before the check above looks them up.
        Blocks.AIR.getClass();
        files = new LinkedHashMap<>();
        read(CatalogGenerationRepository.REGISTRY_ID);
        read(CatalogLoader.INDEX_ID);
        // The entries come from the index just stored. A resource the index does not list never
        // enters the map, and load() cannot find it.
        for (JsonElement entry : json(CatalogLoader.INDEX_ID).getAsJsonArray("entries")) {
            read(ResourceLocation.m_135820_(entry.getAsJsonObject().get("resource").getAsString()));
        }
    }

    private void read(ResourceLocation id) {
        // Reads from the classpath under /data/, with the id's two parts as folder and path. An
        // IOException is rethrown unchecked, so the @BeforeEach fails at once.
        try (InputStream in = CatalogRulesTest.class.getResourceAsStream("/data/" + id.m_135827_() + "/" + id.m_135815_())) {
            files.put(id, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonObject json(ResourceLocation id) {
        return JsonParser.parseString(new String(files.get(id), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void put(ResourceLocation id, JsonObject json) {
        files.put(id, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private CatalogGenerationSet load() {
        // An id missing from the map yields an empty Optional, which the repository sees as an
        // absent file. Each present id gets a fresh stream over its current bytes, so any edit
        // made before load() is what the repository reads.
        return new CatalogGenerationRepository().load(
                file -> Optional.<InputStream>ofNullable(files.containsKey(file) ? new ByteArrayInputStream(files.get(file)) : null),
                registries);
    }

    private static ResourceLocation id(String id) {
        return ResourceLocation.m_135820_(id);
    }

    /** After a file changed: the digests of the index entries, then the roots of the registry. */
    private void reseal(ResourceLocation index) {
        JsonObject json = json(index);
        List<CatalogIndexEntry> entries = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            // Digests the resource's current bytes, so an edited document matches its index entry
            // again.
            entry.addProperty("sha256", CatalogSignatures.sha256(files.get(id(entry.get("resource").getAsString()))));
            // Decoding happens after the digest is written, so the entries passed to rootSha256
            // carry the new digests.
            entries.add(CatalogLoader.decode(CatalogIndexEntry.CODEC, entry, index));
        }
        // The root below is computed from the manifest and the entries only, not from the bytes of
        // the index file itself.
        put(index, json);
        CatalogManifest manifest = CatalogLoader.decode(CatalogManifest.CODEC, json.get("manifest"), index);
        JsonObject registry = json(CatalogGenerationRepository.REGISTRY_ID);
        for (JsonElement generation : registry.getAsJsonArray("generations")) {
            // Only the generation whose "index" names this file gets a new root; all other
            // generations keep theirs.
            if (generation.getAsJsonObject().get("index").getAsString().equals(index.toString())) {
                generation.getAsJsonObject().addProperty("root_sha256", CatalogLoader.rootSha256(manifest, entries));
            }
        }
        put(CatalogGenerationRepository.REGISTRY_ID, registry);
    }

    @Test
    void rejectsAnIndexedResourceWhoseBytesDifferFromItsDigest() {
        ResourceLocation template = id("b7_cities:catalog/templates/wohnhaus_klein/main.nbt");
        byte[] bytes = files.get(template).clone();
        // Flipping the lowest bit of the last byte changes the digest while the index keeps the
        // old one. No reseal follows, so the digest check is the one that fails.
        bytes[bytes.length - 1] ^= 1;
        files.put(template, bytes);
        CatalogLoadException failure = assertThrows(CatalogLoadException.class, this::load);
        assertTrue(failure.getMessage().contains("digest differs from the index: " + template), failure.getMessage());
    }

    @Test
    void rejectsARegistryWhoseRootDiffersFromItsIndex() {
        JsonObject registry = json(CatalogGenerationRepository.REGISTRY_ID);
        // The first generation gets a 64-character root that differs from the one its index
        // yields. The index itself is left alone.
        registry.getAsJsonArray("generations").get(0).getAsJsonObject().addProperty("root_sha256", "0".repeat(64));
        put(CatalogGenerationRepository.REGISTRY_ID, registry);
        CatalogLoadException failure = assertThrows(CatalogLoadException.class, this::load);
        assertTrue(failure.getMessage().contains("registry says " + "0".repeat(64)), failure.getMessage());
    }

    @Test
    void rejectsATemplateWhoseBlockIsNotRegistered() {
        // This check reports minecraft:barrel as missing for every kind and every other id as
        // present, so the failure can only name that block.
        CatalogLoadException failure = assertThrows(CatalogLoadException.class, () -> new CatalogGenerationRepository().load(
                file -> Optional.<InputStream>ofNullable(files.containsKey(file) ? new ByteArrayInputStream(files.get(file)) : null),
                (kind, id) -> !id.toString().equals("minecraft:barrel")));
        assertTrue(failure.getMessage().contains("references missing BLOCK minecraft:barrel"), failure.getMessage());
    }

    @Test
    void rejectsAManifestWhoseCountsDifferFromTheIndex() {
        JsonObject index = json(CatalogLoader.INDEX_ID);
        // Only the manifest changes here. Without the reseal below, the root in the registry would
        // no longer match, since the root covers the manifest, and the root check could fail
        // first.
        index.getAsJsonObject("manifest").addProperty("building_templates", 3);
        put(CatalogLoader.INDEX_ID, index);
        reseal(CatalogLoader.INDEX_ID);
        CatalogLoadException failure = assertThrows(CatalogLoadException.class, this::load);
        assertTrue(failure.getMessage().contains("count of BUILDING_TEMPLATE differs"), failure.getMessage());
    }

    @Test
    void readsBuildingDocumentsUnderTheAssetTypeTheDefinitionDecoderReads() {
        ResourceLocation document = id("b7_cities:catalog/buildings/haendler1.json");
        JsonObject building = json(document);
        assertEquals("BUILDING", building.get("asset_type").getAsString());
        // The type becomes lowercase instead of the index's BUILDING. The document's bytes change
        // with it, so reseal updates its digest and the root, which leaves the type comparison as
        // the failing rule.
        building.addProperty("asset_type", "building");
        put(document, building);
        reseal(CatalogLoader.INDEX_ID);
        CatalogLoadException failure = assertThrows(CatalogLoadException.class, this::load);
        assertTrue(failure.getMessage().contains("is building, index says BUILDING"), failure.getMessage());
    }

    /** A second generation: the shipped index without the warehouse. */
    private CatalogGenerationSet twoGenerations() {
        // A new index resource that exists only in the map; the registry entry added below points
        // at it.
        ResourceLocation second = id("b7_cities:catalog/index_2.json");
        JsonObject index = json(CatalogLoader.INDEX_ID);
        JsonArray kept = new JsonArray();
        for (JsonElement entry : index.getAsJsonArray("entries")) {
            if (!entry.getAsJsonObject().get("id").getAsString().equals("b7_cities:lagerhalle")) {
                kept.add(entry);
            }
        }
        index.add("entries", kept);
        // The manifest counts must match the shorter entry list, or the count check would reject
        // this generation. The warehouse removed, 7 building definitions become 6.
        index.getAsJsonObject("manifest").addProperty("resource_count", kept.size());
        index.getAsJsonObject("manifest").addProperty("building_definitions", 6);
        put(second, index);
        JsonObject registry = json(CatalogGenerationRepository.REGISTRY_ID);
        // deepCopy leaves the first generation's object untouched. The copy keeps its other fields
        // and gets revision 2 and the new index.
        JsonObject generation = registry.getAsJsonArray("generations").get(0).getAsJsonObject().deepCopy();
        generation.addProperty("revision", 2);
        generation.addProperty("index", second.toString());
        registry.getAsJsonArray("generations").add(generation);
        put(CatalogGenerationRepository.REGISTRY_ID, registry);
        // Only the second index is resealed. Its entries' bytes are unchanged, but its manifest
        // differs, so the new generation entry needs a root of its own.
        reseal(second);
        return load();
    }

    /** A pin storage in memory, as the world's data folder holds it. */
    private static final class HeldPin implements WorldCatalogPinStorage {
        /**
         * Null until a test sets a pin or bind stores one; inspectPath reports MISSING exactly
         * while it is null.
         */
        WorldCatalogPin pin;

        @Override
        public PathState inspectPath() {
            return pin == null ? PathState.MISSING : PathState.REGULAR_FILE;
        }

        @Override
        public Optional<WorldCatalogPin> load() {
            return Optional.ofNullable(pin);
        }

        @Override
        public void storeAndFlush(WorldCatalogPin pin) {
            // Storing and flushing become one field write, so readBack returns the very pin just
            // stored.
            this.pin = pin;
        }

        @Override
        public Optional<WorldCatalogPin> readBack() {
            return Optional.ofNullable(pin);
        }
    }

    @Test
    void pinsAFreshWorldToTheCurrentGenerationAndAnOlderWorldToTheFirst() {
        CatalogGenerationSet generations = twoGenerations();
        HeldPin fresh = new HeldPin();
        // With no stored pin and true as the last argument, bind picks revision 2, the newest
        // generation, and stores that pin.
        assertEquals(2, new WorldCatalogPinResolver().bind(generations, fresh, true).pin().revision());
        assertEquals(2, fresh.pin.revision());
        // A second fresh world gets the second generation's snapshot, the one without the
        // warehouse: 6 buildings.
        assertEquals(6, new WorldCatalogPinResolver().bind(generations, new HeldPin(), true).snapshot().buildings().size());
        HeldPin older = new HeldPin();
        // With false and no stored pin, bind takes revision 1 with all 7 buildings and stores that
        // pin in older.
        WorldCatalogPinResolver.BoundCatalog first = new WorldCatalogPinResolver().bind(generations, older, false);
        assertEquals(1, first.pin().revision());
        assertEquals(7, first.snapshot().buildings().size());
        // Reopened, the world keeps its pin although a newer generation is current.
        assertEquals(1, new WorldCatalogPinResolver().bind(generations, older, true).pin().revision());
    }

    @Test
    void bindsNoWorldWhosePinNamesAnUnpublishedGeneration() {
        CatalogGenerationSet generations = load();
        HeldPin pinned = new HeldPin();
        // This pin names revision 1 of the shipped catalog, but with a root made up to differ from
        // the published one, so no generation matches it.
        pinned.pin = new WorldCatalogPin(CatalogGenerationDescriptor.CATALOG_ID, 1, "1".repeat(64));
        // A pin is already stored here, so bind must refuse it instead of falling back to the
        // first generation.
        assertThrows(WorldCatalogBindingException.class,
                () -> new WorldCatalogPinResolver().bind(generations, pinned, false));
    }
}
