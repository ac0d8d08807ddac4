/*
 * Reads every resource listed by one catalogue-bound variant, turns each into a definition
 * snapshot, and fixes the set under a SHA-256 root. capture asks the catalogue for the variant
 * receipt, maps each resource's registry type to a snapshot kind, and derives the definition ID
 * from the resource path. It then reads the indexed bytes through the catalogue under count and
 * byte budgets and rejects duplicates. The private constructor orders the snapshots by ID text and
 * hashes them together with the receipt's roots. Any failed check throws IllegalArgumentException.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Definition snapshots for every resource indexed by one bound native variant. */
public final class DtcNativeVariantDefinitionSet {
    public static final String SCHEMA = "dtc-cities:native-variant-definition-set:v1";
    /**
     * Upper limit on resources per variant; capture also refuses a variant with none.
     */
    private static final int MAX_DEFINITIONS = 8192;
    /**
     * Cumulative limit of 32 MiB over all payload bytes read for one variant.
     */
    private static final long MAX_SOURCE_BYTES = 32L * 1024L * 1024L;
    private final NativeAssetCatalog.BoundVariantReceipt receipt;
    /**
     * Keyed by resource location and ordered by its string form, the same order used for hashing.
     */
    private final Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions;
    private final String rootSha256;
    private DtcNativeVariantDefinitionSet(NativeAssetCatalog.BoundVariantReceipt receipt,
            Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions) {
        this.receipt = receipt;
        // Ordering by toString gives a total order that does not depend on the caller's map type.
        TreeMap<ResourceLocation, DtcNativeDefinitionSnapshot> ordered =
                new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        ordered.putAll(definitions); this.definitions = Collections.unmodifiableMap(ordered);
        MessageDigest digest; try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
        // The receipt's roots, its rights authorization ID and the building ID are hashed before
        // the definitions, so a change to any of them changes the root.
        field(digest, SCHEMA); field(digest, receipt.catalogRootSha256()); field(digest, receipt.nativeAssetRootSha256());
        field(digest, receipt.nativeVariantSha256()); field(digest, receipt.resourceListRootSha256());
        field(digest, receipt.rightsAuthorizationId()); field(digest, receipt.entry().buildingId());
        // For each definition in ID order, the resource ID, source digest and snapshot root are
        // hashed.
        for (var entry : ordered.entrySet()) { field(digest, entry.getKey().toString());
            field(digest, entry.getValue().sourceSha256()); field(digest, entry.getValue().snapshotRootSha256()); }
        rootSha256 = HexFormat.of().formatHex(digest.digest());
    }
    /** Read and snapshot every resource indexed by the selected bound variant. */
    public static DtcNativeVariantDefinitionSet capture(NativeAssetCatalog genuineNativeCatalog,
            String selectedPublicBuildingId,
            Function<ResourceLocation, Optional<Resource>> indexedResourceLookup,
            HolderLookup.Provider registryContext) {
        Objects.requireNonNull(genuineNativeCatalog, "genuine catalogue-bound native assets");
        Objects.requireNonNull(selectedPublicBuildingId, "selected public building ID");
        Objects.requireNonNull(indexedResourceLookup, "indexed source resource lookup");
        Objects.requireNonNull(registryContext, "explicit raw-definition registry context");
        // Resolving the selected variant is delegated to the catalogue; capture works only from
        // the receipt it returns.
        var receipt = genuineNativeCatalog.requireBoundVariant(selectedPublicBuildingId);
        require(!receipt.resources().isEmpty() && receipt.resources().size() <= MAX_DEFINITIONS,
                "Selected native definition resource budget exceeded");
        Map<ResourceLocation, DtcNativeDefinitionSnapshot> snapshots =
                new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        long sourceBytes = 0L;
        for (var resourceReceipt : receipt.resources()) {
            // Only these four registry types are accepted; any other string aborts the whole
            // capture.
            DtcNativeDefinitionSnapshot.Kind kind = switch (resourceReceipt.registryType()) {
                case "BUILDING" -> DtcNativeDefinitionSnapshot.Kind.BUILDING;
                case "PART" -> DtcNativeDefinitionSnapshot.Kind.PART;
                case "PALETTE" -> DtcNativeDefinitionSnapshot.Kind.PALETTE;
                case "MULTIBUILDING" -> DtcNativeDefinitionSnapshot.Kind.MULTI_BUILDING;
                default -> throw new IllegalArgumentException("Unsupported indexed native definition registry");
            };
            ResourceLocation resourceId = resourceReceipt.resourceId();
            // The expected prefix is lostcities/, then the kind's registry ID through m_135815_,
            // then a slash.
            String prefix = "lostcities/" + kind.registryId().m_135815_() + "/";
            String path = resourceId.m_135815_();
            // The length check needs at least one character between the prefix and the .json
            // suffix, so a path of exactly prefix plus .json is refused.
            require(path.startsWith(prefix) && path.endsWith(".json") && path.length() > prefix.length() + 5,
                    "Selected native definition path/type mismatch");
            // Keeps the resource's namespace and strips the prefix and the five-character .json
            // suffix; with prefix lostcities/P/, the path lostcities/P/a/b.json yields definition
            // path a/b.
            ResourceLocation definitionId = ResourceLocation.fromNamespaceAndPath(resourceId.m_135827_(),
                    path.substring(prefix.length(), path.length() - 5));
            // Bytes come through the catalogue's indexed read rather than directly from the lookup
            // function.
            byte[] payload = genuineNativeCatalog.readIndexedPayload(resourceId, indexedResourceLookup);
            sourceBytes += payload.length;
            // Checked after each payload is added, so the resource that pushes the total past 32
            // MiB fails only after it has been read.
            require(sourceBytes <= MAX_SOURCE_BYTES, "Selected native definition source budget exceeded");
            // The receipt's recorded sha256 is passed to the snapshot capture alongside the
            // payload and registry context.
            require(snapshots.putIfAbsent(resourceId, DtcNativeDefinitionSnapshot.capture(kind,
                    definitionId, payload, resourceReceipt.sha256(), registryContext)) == null,
                    "Duplicate selected native definition resource");
        }
        // With duplicates already refused, this confirms one snapshot per listed resource.
        require(snapshots.size() == receipt.resources().size(), "Incomplete selected native definition set");
        return new DtcNativeVariantDefinitionSet(receipt, snapshots);
    }
    public NativeAssetCatalog.BoundVariantReceipt receipt() { return receipt; }
    public Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions() { return definitions; }
    public String rootSha256() { return rootSha256; }
    /**
     * Both flags are fixed for every set: verified is always true, materialization always false.
     */
    public boolean indexedSourceBytesVerified() { return true; }
    public boolean authorizesMaterialization() { return false; }
    private static void field(MessageDigest digest, String value) { byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Each field is a 4-byte big-endian length, ByteBuffer's default order, followed by the
        // UTF-8 bytes, so adjacent fields cannot run together.
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array()); digest.update(bytes); }
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
}
