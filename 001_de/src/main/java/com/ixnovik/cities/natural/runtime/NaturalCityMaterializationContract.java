/*
 * Checks every input that additional cities materialize from and folds them into one SHA-256 root.
 * verifyAndRoot checks the native index definitions, confirms the pinned DTC sources cover every
 * native city style and confirms the surface projection's blocks are registered. It then hashes a
 * domain prefix and length-prefixed fields in a fixed order. The public sourceBound methods and
 * verifyAndRoot share readBounded and readSourceBound. These fetch one resource through a lookup
 * function, require that it comes from a named pack, cap its size and compare its SHA-256. Failed
 * checks surface as IllegalStateException through require.
 */
package com.ixnovik.cities.natural.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixnovik.cities.catalog.CatalogSignatures;
import com.ixnovik.cities.compat.LostCitiesCompatibility;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * What natural (additional) cities materialize from, reduced to one root: the Lost Cities runtime
 * contract, the native asset index with every definition it indexes, the pinned DTC Lost Cities
 * style sources, and the surface class projection. The DTC style sources are pinned by the native
 * asset index itself (its {@code style_sources} list of resource and SHA-256), so the world's
 * pinned asset root also pins them. Every source is read from the pack that must supply it and
 * checked against its digest; anything that does not match fails.
 */
public final class NaturalCityMaterializationContract {
    /**
     * Hashed as the domain prefix of every root, so any change to this text changes every root
     * computed here.
     */
    public static final String SCHEMA = "dtc-cities:natural-city-materialization:v1";
    /** Pack that supplies Lost Cities' own definitions. */
    public static final String OFFICIAL_SOURCE_PACK_ID = "mod/lostcities";
    /** Pack that supplies the DTC definitions and the native asset index. */
    public static final String DTC_SOURCE_PACK_ID = "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";
    /** The Lost Cities registries a pinned DTC style source may belong to. */
    static final Set<String> STYLE_REGISTRIES = Set.of("citystyles", "styles", "palettes", "variants");
    /** Per-source budget, the same as the native style closure's member budget. */
    static final int MAX_SOURCE_BYTES = 128 * 1024;
    /**
     * Upper bound on both the official digest map and the pinned DTC set; an empty set fails as
     * well.
     */
    static final int MAX_STYLE_SOURCES = 4096;
    /** The trailing NUL ends the domain, so it cannot run into the first field. */
    private static final byte[] DOMAIN = (SCHEMA + "\0").getBytes(StandardCharsets.UTF_8);

    private NaturalCityMaterializationContract() {
    }

    /**
     * Verifies the complete materialization contract against the given resources and returns its
     * root. A null native catalog is loaded from the resources; a null projection stands for no
     * surface class projection.
     */
    public static String verifyAndRoot(ResourceManager resources, HolderLookup.Provider registries,
            ChunkGenerator generator, NativeAssetCatalog nativeAssets,
            SurfaceGenerationCompatibility.ClassProjection projection) {
        Objects.requireNonNull(resources, "resource manager");
        Objects.requireNonNull(registries, "registry lookup");
        Objects.requireNonNull(generator, "Overworld chunk generator");
        // Any other generator type is rejected before any resource is read or hashed.
        if (!(generator instanceof NoiseBasedChunkGenerator)) {
            throw new IllegalArgumentException("Natural-city materialization requires a noise-based generator");
        }
        // A caller that already holds a catalog passes it in, so the index is not loaded a second
        // time.
        NativeAssetCatalog catalog = nativeAssets != null ? nativeAssets : NativeAssetCatalog.load(resources);
        // The lookup is wrapped as a function so the same read helpers serve this method and both
        // public sourceBound methods.
        Function<ResourceLocation, Optional<Resource>> lookup = resources::m_213713_;

        // Every definition the index names must be present with exactly its indexed bytes.
        Map<ResourceLocation, String> definitions = new TreeMap<>();
        for (NativeAssetCatalog.Entry entry : catalog.entries()) {
            for (NativeAssetCatalog.ResourceReceipt receipt : entry.variant().resources()) {
                // Several entries or variants may name the same resource; a repeat is accepted
                // only with the same digest and is not read again.
                if (definitions.containsKey(receipt.resourceId())) {
                    require(definitions.get(receipt.resourceId()).equals(receipt.sha256()),
                            "Native asset index names two digests for " + receipt.resourceId());
                    continue;
                }
                // The payload is not kept here; the digest that enters the root is the receipt's
                // own digest from the index.
                catalog.readIndexedPayload(receipt.resourceId(), lookup);
                definitions.put(receipt.resourceId(), receipt.sha256());
            }
        }

        // The pinned DTC style sources must hold the CityStyle of every native entry.
        Map<ResourceLocation, byte[]> styles = sourceBoundDtcStyleBytes(lookup);
        for (NativeAssetCatalog.Entry entry : catalog.entries()) {
            // A null parse result means the index holds an unusable city style id.
            ResourceLocation cityStyle = ResourceLocation.m_135820_(entry.cityStyleId());
            require(cityStyle != null, "Native asset index names an invalid city style: " + entry.cityStyleId());
            // For example, a style id b7_cities:harbor maps to the source
            // b7_cities:lostcities/citystyles/harbor.json. Pinned sources must use the b7_cities
            // namespace, so a style in any other namespace fails here.
            ResourceLocation source = ResourceLocation.fromNamespaceAndPath(cityStyle.m_135827_(),
                    "lostcities/citystyles/" + cityStyle.m_135815_() + ".json");
            require(styles.containsKey(source),
                    "Native city style is outside the pinned DTC style sources: " + entry.cityStyleId());
        }

        // Every block the surface projection classifies must be a registered block.
        if (projection != null) {
            // Each projected block id is checked as a key in the live block registry that the
            // registries provider returns.
            HolderLookup.RegistryLookup<Block> blocks = registries.m_255025_(Registries.f_256747_);
            for (ResourceLocation block : projection.classByBlock().keySet()) {
                require(blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, block)).isPresent(),
                        "Surface class projection names an unregistered block: " + block);
            }
        }

        // Each value goes in as a length-prefixed field, so adjacent fields cannot shift into each
        // other. The two counts come before their lists, so the definition list and the style list
        // cannot run into each other.
        MessageDigest digest = CatalogSignatures.digest();
        digest.update(DOMAIN);
        field(digest, LostCitiesCompatibility.RUNTIME_CONTRACT_ROOT_SHA256);
        field(digest, catalog.assetRootSha256());
        field(digest, Integer.toString(definitions.size()));
        definitions.forEach((id, sha) -> {
            field(digest, id.toString());
            field(digest, sha);
        });
        field(digest, Integer.toString(styles.size()));
        styles.forEach((id, bytes) -> {
            field(digest, id.toString());
            // Style sources contribute the digest of their verified bytes, recomputed here, rather
            // than the pinned text.
            field(digest, CatalogSignatures.sha256(bytes));
        });
        // "-" stands in the root for an absent projection; a present one contributes its canonical
        // text.
        field(digest, projection == null ? "-" : projection.canonicalText());
        // Lowercase hex, 64 characters for a SHA-256.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The bytes of the given official Lost Cities definitions, each read from the Lost Cities pack
     * and checked against its planned digest. Sorted by resource id.
     */
    public static Map<ResourceLocation, byte[]> sourceBoundLostCitiesStyleBytes(
            Function<ResourceLocation, Optional<Resource>> resourceLookup,
            Map<ResourceLocation, String> officialDigests) {
        Objects.requireNonNull(resourceLookup, "style resource lookup");
        Objects.requireNonNull(officialDigests, "official style digests");
        // Rejects an empty map as well as one larger than MAX_STYLE_SOURCES.
        require(!officialDigests.isEmpty() && officialDigests.size() <= MAX_STYLE_SOURCES,
                "Official Lost Cities style set is empty or exceeds its bound");
        Map<ResourceLocation, byte[]> bytes = new TreeMap<>();
        // Copied into a TreeMap so the ids are processed and returned sorted, whatever map type
        // the caller passed.
        for (Map.Entry<ResourceLocation, String> entry : new TreeMap<>(officialDigests).entrySet()) {
            ResourceLocation id = Objects.requireNonNull(entry.getKey(), "official style id");
            // For example, lostcities:lostcities/citystyles/x.json passes, while
            // lostcities:citystyles/x.json or any id outside the lostcities namespace fails.
            require("lostcities".equals(id.m_135827_()) && id.m_135815_().startsWith("lostcities/")
                            && id.m_135815_().endsWith(".json"),
                    "Official Lost Cities style source has a foreign id: " + id);
            bytes.put(id, readSourceBound(resourceLookup, id, OFFICIAL_SOURCE_PACK_ID, entry.getValue()));
        }
        return Collections.unmodifiableMap(bytes);
    }

    /**
     * The bytes of every pinned DTC style source: the {@code style_sources} of the native asset
     * index, each read from the DTC pack and checked against its pinned digest. Sorted by id.
     */
    public static Map<ResourceLocation, byte[]> sourceBoundDtcStyleBytes(
            Function<ResourceLocation, Optional<Resource>> resourceLookup) {
        Objects.requireNonNull(resourceLookup, "style resource lookup");
        // The index itself is read from the DTC pack under the index budget; it is not checked
        // against a digest here.
        byte[] index = readBounded(resourceLookup, NativeAssetCatalog.INDEX_ID, DTC_SOURCE_PACK_ID,
                NativeAssetCatalog.MAX_INDEX_BYTES);
        Map<ResourceLocation, String> pinned = new TreeMap<>();
        try {
            JsonObject root = JsonParser.parseString(new String(index, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing schema, style_sources, resource or sha256 member makes get return null,
            // and the next call then throws NullPointerException. Wrong JSON shapes throw
            // IllegalStateException or UnsupportedOperationException. The catch below wraps all of
            // these.
            require(NativeAssetCatalog.SCHEMA.equals(root.get("schema").getAsString()),
                    "Native asset index has another schema");
            JsonElement sources = root.get("style_sources");
            require(sources != null && sources.isJsonArray(), "Native asset index pins no DTC style sources");
            for (JsonElement element : sources.getAsJsonArray()) {
                JsonObject source = element.getAsJsonObject();
                ResourceLocation id = ResourceLocation.m_135820_(source.get("resource").getAsString());
                require(id != null, "Pinned DTC style source has an invalid id");
                String sha256 = source.get("sha256").getAsString();
                // require failures inside this try are also IllegalStateException, so they are
                // rewrapped under the malformed-pin message with the original kept as the cause.
                require(CatalogSignatures.isSha256(sha256), "Pinned DTC style digest is not a lowercase SHA-256: " + id);
                // put returns the earlier digest on a repeated id, which fails the check.
                require(pinned.put(id, sha256) == null, "Pinned DTC style source is listed twice: " + id);
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException malformed) {
            throw new IllegalStateException("Native asset index carries a malformed DTC style pin", malformed);
        }
        require(!pinned.isEmpty() && pinned.size() <= MAX_STYLE_SOURCES,
                "Pinned DTC style set is empty or exceeds its bound");
        Map<ResourceLocation, byte[]> bytes = new TreeMap<>();
        for (Map.Entry<ResourceLocation, String> entry : pinned.entrySet()) {
            ResourceLocation id = entry.getKey();
            // For example, b7_cities:lostcities/palettes/p.json splits into three parts and
            // passes. b7_cities:lostcities/citystyles/sub/a.json gives four parts and fails, and
            // so does a registry outside STYLE_REGISTRIES.
            String[] path = id.m_135815_().split("/");
            require("b7_cities".equals(id.m_135827_()) && path.length == 3 && "lostcities".equals(path[0])
                            && STYLE_REGISTRIES.contains(path[1]) && path[2].endsWith(".json"),
                    "Pinned DTC style source is not a DTC style definition: " + id);
            bytes.put(id, readSourceBound(resourceLookup, id, DTC_SOURCE_PACK_ID, entry.getValue()));
        }
        return Collections.unmodifiableMap(bytes);
    }

    private static byte[] readSourceBound(Function<ResourceLocation, Optional<Resource>> lookup,
            ResourceLocation id, String packId, String expectedSha256) {
        // The expected digest is checked for format before any bytes are read.
        require(CatalogSignatures.isSha256(expectedSha256), "Style digest is not a lowercase SHA-256: " + id);
        // Checks the resource's pack and size before its digest; the bytes are returned only if
        // all three checks pass.
        byte[] bytes = readBounded(lookup, id, packId, MAX_SOURCE_BYTES);
        require(CatalogSignatures.sha256(bytes).equals(expectedSha256),
                "Style source differs from its pinned digest: " + id);
        return bytes;
    }

    /** Reads one resource from its required pack; empty or oversized sources fail. */
    private static byte[] readBounded(Function<ResourceLocation, Optional<Resource>> lookup,
            ResourceLocation id, String packId, int maxBytes) {
        // The lookup must return a non-null Optional; an empty one means the resource is missing.
        Resource resource = Objects.requireNonNull(lookup.apply(id), "resource lookup result")
                .orElseThrow(() -> new IllegalStateException("Missing materialization source " + id));
        // Only the resource's source pack counts; a resource supplied by any other pack fails even
        // if its bytes would match.
        require(packId.equals(Port211.sourcePackId(resource, id)),
                "Materialization source " + id + " is not supplied by " + packId);
        byte[] bytes;
        try (InputStream input = resource.m_215507_()) {
            // Reading one byte past the budget detects an oversized source without reading the
            // whole stream. With the 131072-byte source budget, up to 131073 bytes are read, and a
            // length of 131073 fails the check below.
            bytes = input.readNBytes(maxBytes + 1);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read materialization source " + id, failure);
        }
        require(bytes.length > 0 && bytes.length <= maxBytes,
                "Materialization source is empty or exceeds its byte budget: " + id);
        return bytes;
    }

    /** Four-byte big-endian length, then the UTF-8 bytes. */
    private static void field(MessageDigest digest, String value) {
        // For example, "ab" is hashed as 00 00 00 02 followed by 61 62.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * Every failed check becomes an IllegalStateException with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
