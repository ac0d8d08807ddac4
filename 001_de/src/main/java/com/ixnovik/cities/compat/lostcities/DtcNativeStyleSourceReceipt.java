/*
 * Builds a digest receipt over the exact source bytes behind a style definition plan. capture
 * sorts plan entries by namespace, fetches lostcities bytes through the contract using their
 * expected digests and b7_cities bytes from the pinned set, and checks digests and key sets before
 * construction. The constructor copies the bytes in sorted order and derives a root digest from
 * length-prefixed fields: schema, both pack ID strings, plan root, entry count and each resource's
 * ID, digest and length. freshBytes hands out copies, so callers cannot change the stored bytes.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationContract;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Source digest receipt for an exact native style definition plan.  It binds
 * source bytes from the official Lost Cities pack and from the pinned DTC style
 * subset, but it is not a provenance claim and does not bind the world or
 * reload epoch.
 */
public final class DtcNativeStyleSourceReceipt {
    /**
     * The schema and both pack ID strings are hashed into every root, so changing any of them
     * changes all roots.
     */
    public static final String SCHEMA =
            "dtc-cities:native-style-source-receipt:v1";
    public static final String OFFICIAL_SOURCE_PACK_ID = "mod/lostcities";
    public static final String DTC_SOURCE_PACK_ID =
            "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";

    private final String definitionPlanRootSha256;
    private final Map<ResourceLocation, byte[]> sources;
    private final Map<ResourceLocation, String> sourceSha256s;
    private final long sourceByteCount;
    private final String rootSha256;

    /**
     * Rejects a plan root that is not 64 lowercase hex characters and an empty source map.
     */
    private DtcNativeStyleSourceReceipt(String definitionPlanRootSha256,
            Map<ResourceLocation, byte[]> values) {
        this.definitionPlanRootSha256 =
                requireDigest(definitionPlanRootSha256, "native style definition plan root");
        Map<ResourceLocation, byte[]> bytes = new LinkedHashMap<>();
        Map<ResourceLocation, String> digests = new LinkedHashMap<>();
        long totalBytes = 0L;
        // Copying into a TreeMap fixes the order regardless of the input map, and the
        // LinkedHashMaps keep that order for hashing.
        for (Map.Entry<ResourceLocation, byte[]> entry : new TreeMap<>(values).entrySet()) {
            ResourceLocation id = Objects.requireNonNull(
                    entry.getKey(), "captured native style ID");
            byte[] raw = Objects.requireNonNull(
                    entry.getValue(), "captured native style bytes").clone();
            totalBytes = Math.addExact(totalBytes, raw.length);
            bytes.put(id, raw);
            digests.put(id, sha256(raw));
        }
        if (bytes.isEmpty()) {
            throw new IllegalArgumentException("Empty native style source receipt");
        }
        this.sources = Collections.unmodifiableMap(bytes);
        this.sourceSha256s = Collections.unmodifiableMap(digests);
        this.sourceByteCount = totalBytes;
        MessageDigest digest = digest();
        field(digest, SCHEMA);
        field(digest, OFFICIAL_SOURCE_PACK_ID);
        field(digest, DTC_SOURCE_PACK_ID);
        field(digest, this.definitionPlanRootSha256);
        // Hashing the entry count before the entries separates receipts whose entry lists could
        // otherwise run together.
        field(digest, Integer.toString(sources.size()));
        for (Map.Entry<ResourceLocation, String> entry : sourceSha256s.entrySet()) {
            field(digest, entry.getKey().toString());
            field(digest, entry.getValue());
            // Each entry's byte length is hashed alongside its digest.
            field(digest, Integer.toString(sources.get(entry.getKey()).length));
        }
        rootSha256 = HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Every plan key must equal the typed path derived from its snapshot's kind and ID, its
     * namespace must be lostcities or b7_cities, and at least one lostcities entry is required.
     */
    public static DtcNativeStyleSourceReceipt capture(
            DtcNativeStyleDefinitionPlan.Plan plan,
            Function<ResourceLocation, Optional<Resource>> resourceLookup) {
        Objects.requireNonNull(plan, "native style definition plan");
        Objects.requireNonNull(resourceLookup, "native style resource lookup");
        Map<ResourceLocation, String> officialDigests = new TreeMap<>();
        Map<ResourceLocation, String> dtcDigests = new TreeMap<>();
        for (Map.Entry<ResourceLocation, DtcNativeDefinitionSnapshot> entry
                : plan.definitions().entrySet()) {
            DtcNativeDefinitionSnapshot snapshot = Objects.requireNonNull(
                    entry.getValue(), "native style definition snapshot");
            if (!entry.getKey().equals(resourceId(snapshot))) {
                throw new IllegalArgumentException(
                        "Native style plan contains a mismatched typed resource ID");
            }
            if ("lostcities".equals(entry.getKey().m_135827_())) {
                officialDigests.put(entry.getKey(), snapshot.sourceSha256());
            } else if ("b7_cities".equals(entry.getKey().m_135827_())) {
                dtcDigests.put(entry.getKey(), snapshot.sourceSha256());
            } else {
                throw new IllegalArgumentException(
                        "Native style plan contains an unsupported source namespace: "
                                + entry.getKey());
            }
        }
        if (officialDigests.isEmpty()) {
            throw new IllegalArgumentException(
                    "Native style plan has no official Lost Cities definition closure");
        }
        Map<ResourceLocation, byte[]> bytes =
                NaturalCityMaterializationContract.sourceBoundLostCitiesStyleBytes(
                        resourceLookup, officialDigests);
        Map<ResourceLocation, byte[]> combined = new TreeMap<>(bytes);
        // The pinned DTC set is fetched only when the plan has b7_cities entries; its keys must
        // match exactly, and each byte array is hashed and compared with the snapshot digest.
        if (!dtcDigests.isEmpty()) {
            Map<ResourceLocation, byte[]> dtc =
                    NaturalCityMaterializationContract.sourceBoundDtcStyleBytes(
                            resourceLookup);
            if (!dtc.keySet().equals(dtcDigests.keySet())) {
                throw new IllegalArgumentException(
                        "Combined native style plan differs from the pinned DTC style subset");
            }
            for (Map.Entry<ResourceLocation, String> entry : dtcDigests.entrySet()) {
                byte[] raw = dtc.get(entry.getKey());
                if (!entry.getValue().equals(sha256(raw))) {
                    throw new IllegalArgumentException(
                            "Combined native style plan DTC source digest differs for "
                                    + entry.getKey());
                }
                combined.put(entry.getKey(), raw);
            }
        }
        // Catches a lookup that returns extra or missing official resources.
        Set<ResourceLocation> expected = new TreeSet<>(officialDigests.keySet());
        expected.addAll(dtcDigests.keySet());
        if (!combined.keySet().equals(expected)) {
            throw new IllegalArgumentException(
                    "Native style source capture returned a different resource closure");
        }
        return new DtcNativeStyleSourceReceipt(plan.rootSha256(), combined);
    }

    public String definitionPlanRootSha256() { return definitionPlanRootSha256; }
    public Set<ResourceLocation> resourceIds() { return sources.keySet(); }
    public Map<ResourceLocation, String> sourceSha256s() { return sourceSha256s; }
    /**
     * Each call returns a new copy; an ID outside the receipt throws instead of returning null.
     */
    public byte[] freshBytes(ResourceLocation id) {
        byte[] bytes = sources.get(Objects.requireNonNull(id, "native style resource ID"));
        if (bytes == null) {
            throw new IllegalArgumentException(
                    "Native style resource is outside this receipt: " + id);
        }
        return bytes.clone();
    }
    public long sourceByteCount() { return sourceByteCount; }
    public String rootSha256() { return rootSha256; }
    public boolean authorizesMaterialization() { return false; }
    public boolean provenanceVerified() { return false; }
    public boolean bindsWorldOrReloadEpoch() { return false; }

    /**
     * Same mapping as the typed resource paths used during preparation.
     */
    private static ResourceLocation resourceId(DtcNativeDefinitionSnapshot snapshot) {
        return ResourceLocation.fromNamespaceAndPath(
                snapshot.id().m_135827_(),
                "lostcities/" + snapshot.kind().registryId().m_135815_()
                        + "/" + snapshot.id().m_135815_() + ".json");
    }

    /**
     * Uppercase hex and truncated digests are both rejected.
     */
    private static String requireDigest(String candidate, String label) {
        if (candidate == null || !candidate.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    label + " is not a full lowercase SHA-256");
        }
        return candidate;
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", failure);
        }
    }

    private static String sha256(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    /**
     * Writes a 4-byte big-endian length and then the UTF-8 bytes, so "ab" becomes 00 00 00 02 61
     * 62. This makes the fields "a","bc" and "ab","c" hash differently.
     */
    private static void field(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }
}
