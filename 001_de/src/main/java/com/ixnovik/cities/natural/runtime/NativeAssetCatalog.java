/*
 * Loads the native-building index, caps and hashes its bytes, and parses it into entries whose
 * record constructors enforce digests, footprints, tile grids and weights. The parsed catalog is
 * unbound; bindToCatalog returns a copy pinned to one catalog root after checking that every entry
 * names a building of that catalog. Only a bound copy answers requireBoundVariant or builds a
 * selector, which picks an entry from the world seed, catalog root and city by walking cumulative
 * weights in index order. readIndexedPayload reads a definition resource through a caller's lookup
 * and returns it only if its bytes match the digest the index records for it.
 */
package com.ixnovik.cities.natural.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixnovik.cities.catalog.CatalogSignatures;
import com.ixnovik.cities.natural.model.NaturalCity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The licensed native buildings additional cities may use: one entry per native building, with
 * its city style, street part, multi-building id and footprint in chunks, and the catalog building
 * it stands for. Loaded from one index resource; bound to a world's catalog before use, so every
 * entry names a building of that exact catalog.
 */
public final class NativeAssetCatalog {
    /**
     * The only resource load reads; its absence makes load fail.
     */
    public static final ResourceLocation INDEX_ID =
            ResourceLocation.fromNamespaceAndPath("b7_cities", "native_assets/licensed_buildings_v2.json");
    /**
     * The index's "schema" value must equal this string exactly, or parse rejects the whole index.
     */
    public static final String SCHEMA = "dtc-cities-native-assets-v2";
    /**
     * Byte cap applied both to the index in load and to each definition resource in
     * readIndexedPayload; exactly this many bytes still passes.
     */
    static final int MAX_INDEX_BYTES = 4 * 1024 * 1024;
    /**
     * Upper bound for dimX and dimZ each, so a footprint is at most 8 by 8 chunks.
     */
    static final int MAX_FOOTPRINT_CHUNKS = 8;

    /** One native definition resource of a variant: its registry type, resource id and digest. */
    public record ResourceReceipt(String registryType, ResourceLocation resourceId, String sha256) {
        /**
         * Membership is an exact string match, so "building" in lower case is rejected.
         */
        static final Set<String> REGISTRY_TYPES = Set.of("BUILDING", "PART", "PALETTE", "MULTIBUILDING");

        public ResourceReceipt {
            Objects.requireNonNull(registryType, "registryType");
            Objects.requireNonNull(resourceId, "resourceId");
            if (!REGISTRY_TYPES.contains(registryType)) {
                throw new IllegalArgumentException("Unknown native definition registry type: " + registryType);
            }
            if (!CatalogSignatures.isSha256(sha256)) {
                throw new IllegalArgumentException("Native definition digest must be lowercase SHA-256: " + resourceId);
            }
        }
    }

    /**
     * The licensed native variant of a building: its digest, the authorization it is used under
     * and the definition resources it consists of.
     */
    public record Variant(String sha256, String rightsAuthorizationId, List<ResourceReceipt> resources) {
        public Variant {
            if (!CatalogSignatures.isSha256(sha256)) {
                throw new IllegalArgumentException("Native variant digest must be lowercase SHA-256");
            }
            Objects.requireNonNull(rightsAuthorizationId, "rightsAuthorizationId");
            // The list is copied before the emptiness check, so a caller's later changes to its
            // list cannot affect the variant.
            resources = List.copyOf(resources);
            if (resources.isEmpty()) {
                throw new IllegalArgumentException("A native variant needs definition resources");
            }
        }

        /** Digest over the resource list in resource order: "type id sha256" lines. */
        public String resourceListRootSha256() {
            // Receipts are sorted by resource id before hashing, so the root does not depend on
            // the order the index lists them in; the header line is hashed first, so the root
            // never equals a digest of the bare lines.
            StringBuilder text = new StringBuilder("dtc-cities-native-variant-resources-v1\n");
            resources.stream()
                    .sorted(java.util.Comparator.comparing(receipt -> receipt.resourceId().toString()))
                    .forEach(receipt -> text.append(receipt.registryType()).append(' ')
                            .append(receipt.resourceId()).append(' ').append(receipt.sha256()).append('\n'));
            return CatalogSignatures.sha256(text.toString());
        }
    }

    /** A bound building variant with every root it is bound to. */
    public record BoundVariantReceipt(String catalogRootSha256, String nativeAssetRootSha256, Entry entry,
                                      String nativeVariantSha256, String resourceListRootSha256,
                                      String rightsAuthorizationId, List<ResourceReceipt> resources) {
        public BoundVariantReceipt {
            Objects.requireNonNull(entry, "entry");
            // Copied so the receipt keeps its own resource list.
            resources = List.copyOf(resources);
        }
    }

    /** One licensed native building. */
    public record Entry(String rootSha256, String cityStyleId, String buildingId, String streetPartId,
                        String multiBuildingId, int dimX, int dimZ, ResourceLocation catalogBuildingId, int weight,
                        Variant variant, List<List<String>> tiles) {
        public Entry {
            Objects.requireNonNull(variant, "variant");
            // The grid is indexed [x][z]: for dimX 2 and dimZ 3 it must be two rows of three ids
            // each. This check runs before the footprint range check, so a mismatched grid reports
            // the tiles error first.
            if (tiles.size() != dimX || tiles.stream().anyMatch(row -> row.size() != dimZ)) {
                throw new IllegalArgumentException("Native building tiles must be dimX rows of dimZ: " + buildingId);
            }
            tiles = tiles.stream().map(List::copyOf).toList();
            Objects.requireNonNull(rootSha256, "rootSha256");
            Objects.requireNonNull(cityStyleId, "cityStyleId");
            Objects.requireNonNull(buildingId, "buildingId");
            Objects.requireNonNull(streetPartId, "streetPartId");
            Objects.requireNonNull(multiBuildingId, "multiBuildingId");
            Objects.requireNonNull(catalogBuildingId, "catalogBuildingId");
            // Footprint range 1..MAX_FOOTPRINT_CHUNKS per axis; a 9-wide building is rejected
            // here.
            if (dimX < 1 || dimZ < 1 || dimX > MAX_FOOTPRINT_CHUNKS || dimZ > MAX_FOOTPRINT_CHUNKS) {
                throw new IllegalArgumentException("Native building footprint is out of range: " + buildingId);
            }
            // Weight of at least 1 keeps the selector's total weight positive, so its floorMod
            // never divides by zero.
            if (weight < 1) {
                throw new IllegalArgumentException("Native building weight must be positive: " + buildingId);
            }
        }
    }

    /**
     * SHA-256 of the raw index bytes; every entry carries the same value as its rootSha256.
     */
    private final String assetRootSha256;
    /**
     * Kept in index order, which fixes the order the selector walks the cumulative weights.
     */
    private final List<Entry> entries;
    /**
     * Null until bindToCatalog; isBound, boundCatalogRootSha256 and selector all read this.
     */
    private final String boundCatalogRootSha256;

    /**
     * Shared by parse, which passes null for the bound root, and bindToCatalog, which passes the
     * checked root; an empty entry list is rejected for both.
     */
    private NativeAssetCatalog(String assetRootSha256, List<Entry> entries, String boundCatalogRootSha256) {
        this.assetRootSha256 = Objects.requireNonNull(assetRootSha256, "asset root");
        this.entries = List.copyOf(entries);
        this.boundCatalogRootSha256 = boundCatalogRootSha256;
        if (this.entries.isEmpty()) {
            throw new IllegalArgumentException("Native asset catalog lists no building");
        }
    }

    /** Reads and validates the index; the result is not yet bound to a catalog. */
    public static NativeAssetCatalog load(ResourceManager resources) {
        Objects.requireNonNull(resources, "resource manager");
        // A missing index raises IllegalStateException rather than yielding an empty catalog.
        Resource resource = resources.m_213713_(INDEX_ID).orElseThrow(() ->
                new IllegalStateException("Missing native asset index " + INDEX_ID));
        byte[] bytes;
        try (InputStream stream = resource.m_215507_()) {
            // Reading one byte past the cap detects an oversized stream without reading all of it.
            bytes = stream.readNBytes(MAX_INDEX_BYTES + 1);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read native asset index " + INDEX_ID, exception);
        }
        if (bytes.length > MAX_INDEX_BYTES) {
            throw new IllegalStateException("Native asset index exceeds its bound");
        }
        return parse(bytes);
    }

    static NativeAssetCatalog parse(byte[] bytes) {
        // Hashed before parsing, so any byte change, whitespace included, changes the root and
        // therefore every entry's rootSha256.
        String root = CatalogSignatures.sha256(bytes);
        JsonObject index;
        try {
            // A parse failure and valid JSON that is not an object are both reported as the same
            // error.
            index = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IllegalStateException("Native asset index is not a JSON object", exception);
        }
        if (!SCHEMA.equals(string(index, "schema"))) {
            throw new IllegalStateException("Unsupported native asset index schema: " + index.get("schema"));
        }
        // One city style and one street part apply to every entry of the index.
        String cityStyle = string(index, "city_style");
        String streetPart = string(index, "street_part");
        Map<String, Entry> entries = new LinkedHashMap<>();
        for (JsonElement element : index.getAsJsonArray("buildings")) {
            JsonObject building = element.getAsJsonObject();
            String id = string(building, "id");
            // A null result from the id parse is treated as an invalid catalog building id.
            ResourceLocation catalogBuilding = ResourceLocation.m_135820_(string(building, "catalog_building"));
            if (catalogBuilding == null) {
                throw new IllegalStateException("Native building names an invalid catalog building: " + id);
            }
            // "multi_building" defaults to the building's own id and "weight" to 1; "dim_x" and
            // "dim_z" are required, and the Entry constructor checks the rest.
            Entry entry = new Entry(root, cityStyle, id, streetPart,
                    building.has("multi_building") ? string(building, "multi_building") : id,
                    building.get("dim_x").getAsInt(), building.get("dim_z").getAsInt(), catalogBuilding,
                    building.has("weight") ? building.get("weight").getAsInt() : 1,
                    variant(building.getAsJsonObject("variant"), id),
                    tiles(building, id, building.get("dim_x").getAsInt(), building.get("dim_z").getAsInt()));
            // putIfAbsent detects a repeated id while the LinkedHashMap keeps first-listed order.
            if (entries.putIfAbsent(id, entry) != null) {
                throw new IllegalStateException("Native building is listed twice: " + id);
            }
        }
        return new NativeAssetCatalog(root, new ArrayList<>(entries.values()), null);
    }

    /**
     * "variant": {"sha256": ..., "rights_authorization_id": ..., "resources": [{"registry_type":
     * "BUILDING|PART|PALETTE|MULTIBUILDING", "resource": "ns:lostcities/...json", "sha256": ...}]}
     */
    private static Variant variant(JsonObject variant, String buildingId) {
        // An absent "variant" object arrives here as null and is reported by building id.
        if (variant == null) {
            throw new IllegalStateException("Native building has no licensed variant: " + buildingId);
        }
        List<ResourceReceipt> resources = new ArrayList<>();
        for (JsonElement element : variant.getAsJsonArray("resources")) {
            JsonObject resource = element.getAsJsonObject();
            ResourceLocation id = ResourceLocation.m_135820_(string(resource, "resource"));
            if (id == null) {
                throw new IllegalStateException("Native variant names an invalid resource: " + buildingId);
            }
            // Each receipt's registry type and digest are checked by the ResourceReceipt
            // constructor; an empty "resources" array is rejected when the Variant is built.
            resources.add(new ResourceReceipt(string(resource, "registry_type"), id, string(resource, "sha256")));
        }
        return new Variant(string(variant, "sha256"), string(variant, "rights_authorization_id"), resources);
    }

    /**
     * "tiles": dim_x rows of dim_z native tile building ids; a single-chunk building may leave it
     * out and is its own tile.
     */
    private static List<List<String>> tiles(JsonObject building, String id, int dimX, int dimZ) {
        JsonElement tiles = building.get("tiles");
        // Without "tiles", only a 1 by 1 building is accepted, and its single tile is its own id.
        if (tiles == null) {
            if (dimX != 1 || dimZ != 1) {
                throw new IllegalStateException("Multi-chunk native building lists no tiles: " + id);
            }
            return List.of(List.of(id));
        }
        List<List<String>> rows = new ArrayList<>();
        // Rows are collected without checking their shape; the Entry constructor compares them to
        // dim_x and dim_z.
        for (JsonElement row : tiles.getAsJsonArray()) {
            List<String> values = new ArrayList<>();
            for (JsonElement value : row.getAsJsonArray()) {
                values.add(value.getAsString());
            }
            rows.add(values);
        }
        return rows;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Any JSON primitive is accepted, so a number or boolean comes back in its string form; a
        // missing key, null or nested value fails.
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalStateException("Native asset index lacks string \"" + key + "\"");
        }
        return value.getAsString();
    }

    /** This catalog bound to a world's catalog root; every entry must name one of its buildings. */
    public NativeAssetCatalog bindToCatalog(String catalogRootSha256, Set<ResourceLocation> catalogBuildingIds) {
        // The root is checked before the entries, so a malformed root fails even when every
        // building is present.
        if (!CatalogSignatures.isSha256(catalogRootSha256)) {
            throw new IllegalArgumentException("Catalog root must be a lowercase SHA-256 digest");
        }
        for (Entry entry : entries) {
            // The first entry whose catalog building is absent aborts the bind; no partial binding
            // is returned.
            if (!catalogBuildingIds.contains(entry.catalogBuildingId())) {
                throw new IllegalStateException("Native building " + entry.buildingId()
                        + " names a building absent from the pinned catalog: " + entry.catalogBuildingId());
            }
        }
        // Returns a new catalog; the receiver stays unbound.
        return new NativeAssetCatalog(assetRootSha256, entries, catalogRootSha256);
    }

    public boolean isBound() {
        return boundCatalogRootSha256 != null;
    }

    public String boundCatalogRootSha256() {
        // Fails for an unbound catalog, which makes requireBoundVariant and selector refuse to run
        // before bindToCatalog.
        if (boundCatalogRootSha256 == null) {
            throw new IllegalStateException("Native asset catalog is not bound to a catalog");
        }
        return boundCatalogRootSha256;
    }

    /** SHA-256 of the index bytes. */
    public String assetRootSha256() {
        return assetRootSha256;
    }

    /** SHA-256 of the index bytes, the name the style preparation checks it under. */
    public String indexSha256() {
        return assetRootSha256;
    }

    public List<Entry> entries() {
        return entries;
    }

    public Optional<Entry> entry(String buildingId) {
        // Linear scan; ids are unique because parse rejects duplicates.
        return entries.stream().filter(entry -> entry.buildingId().equals(buildingId)).findFirst();
    }

    /** The licensed variant of one building of this bound catalog, with the roots it is bound to. */
    public BoundVariantReceipt requireBoundVariant(String buildingId) {
        // The bound check runs before the lookup, so an unbound catalog fails even for an unknown
        // building.
        String catalogRoot = boundCatalogRootSha256();
        Entry entry = entry(buildingId).orElseThrow(() ->
                new IllegalArgumentException("Native building is not licensed in this catalog: " + buildingId));
        Variant variant = entry.variant();
        return new BoundVariantReceipt(catalogRoot, assetRootSha256, entry, variant.sha256(),
                variant.resourceListRootSha256(), variant.rightsAuthorizationId(), variant.resources());
    }

    /**
     * The bytes of one indexed definition resource, read through the given lookup and checked
     * against the digest the index holds for it.
     */
    public byte[] readIndexedPayload(ResourceLocation resourceId,
                                     java.util.function.Function<ResourceLocation, Optional<Resource>> lookup) {
        Objects.requireNonNull(resourceId, "resource id");
        Objects.requireNonNull(lookup, "resource lookup");
        // The expected digest is taken from the first receipt with this id in entry order, so a
        // resource listed by several buildings is checked against the earliest listing.
        String expected = entries.stream()
                .flatMap(entry -> entry.variant().resources().stream())
                .filter(receipt -> receipt.resourceId().equals(resourceId))
                .map(ResourceReceipt::sha256)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Resource is not indexed by the native catalog: " + resourceId));
        // The caller's lookup supplies the resource; a missing one is an error, not an empty
        // result.
        Resource resource = lookup.apply(resourceId).orElseThrow(() ->
                new IllegalStateException("Indexed native resource is missing: " + resourceId));
        byte[] bytes;
        try (InputStream stream = resource.m_215507_()) {
            // Same one-byte-past-the-cap read as load, so a payload of exactly MAX_INDEX_BYTES
            // passes.
            bytes = stream.readNBytes(MAX_INDEX_BYTES + 1);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read indexed native resource " + resourceId, exception);
        }
        if (bytes.length > MAX_INDEX_BYTES) {
            throw new IllegalStateException("Indexed native resource exceeds its bound: " + resourceId);
        }
        // Digest comparison is exact string equality against the digest recorded in the index.
        if (!CatalogSignatures.sha256(bytes).equals(expected)) {
            throw new IllegalStateException("Indexed native resource differs from its digest: " + resourceId);
        }
        return bytes;
    }

    /**
     * A deterministic weighted choice per city: the same seed, catalog root and city always get
     * the same building. Only a bound catalog selects, and only for its own catalog root.
     */
    public NativeAssetSelector selector() {
        // The bound root is captured once; the selector compares every request against it.
        String root = boundCatalogRootSha256();
        // At least the number of entries, since each weight is 1 or more.
        long totalWeight = entries.stream().mapToLong(Entry::weight).sum();
        return (worldSeed, catalogRootSha256, city) -> {
            if (!root.equals(catalogRootSha256)) {
                throw new IllegalStateException("Native asset selection asked for another catalog root");
            }
            // floorMod keeps pick in [0, totalWeight) even when mix is negative. With weights 3
            // and 1 the total is 4; pick 2 gives 2 - 3 = -1 and chooses the first entry, while
            // pick 3 gives 0 after the first entry and -1 after the second.
            long pick = Math.floorMod(mix(worldSeed, catalogRootSha256, city), totalWeight);
            for (Entry entry : entries) {
                pick -= entry.weight();
                if (pick < 0) {
                    return entry;
                }
            }
            // Reached only if pick were not below the total weight.
            throw new IllegalStateException("Weighted native selection ran past its entries");
        };
    }

    /**
     * Scales the two hash codes by distinct odd constants, XORs them into the seed, then runs
     * shift-XOR and multiply steps to spread the bits. The catalog root and the city id are
     * Strings, whose hashCode is fixed by the Java specification, so the same inputs yield the
     * same value on every run.
     */
    private static long mix(long worldSeed, String catalogRoot, NaturalCity city) {
        long value = worldSeed ^ catalogRoot.hashCode() * 0x9E37_79B9_7F4A_7C15L ^ city.id().hashCode() * 0xC2B2_AE3D_27D4_EB4FL;
        value ^= value >>> 33;
        value *= 0xFF51_AFD7_ED55_8CCDL;
        value ^= value >>> 33;
        return value;
    }
}
