/*
 * Builds, validates and parses a fixed-layout, self-checking record of eleven catalog-family
 * SHA-256 hashes plus seven further SHA-256 strings. The constructor sorts and checks its inputs,
 * encodes them once into length-prefixed UTF-8 followed by a raw digest, and caches those bytes
 * and their hex hash. The decode path checks the trailing digest and reads fields in the same
 * order the encoder writes them. It then rebuilds the manifest through the constructor and
 * requires the re-encoded bytes to equal the input, so both paths share one set of rules.
 */
package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.quavero.settlements.runtime.reload.DtcCatalogFamily;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Manifest of the catalog family hashes and fingerprints carried by the v9
 * archive. Families are stored in sorted stable-id order.
 *
 * <p>The canonical payload uses UTF-8 with fixed-width byte-length prefixes. It
 * is not JSON. Its length is capped at 32 KiB and the payload is followed by a
 * full SHA-256 integrity value.</p>
 */
public final class V9CatalogBundleManifest {
    public static final int CANONICAL_FORMAT_VERSION = 1;
    /**
     * Must equal the number of DtcCatalogFamily constants; requiredStableIds fails class
     * initialisation otherwise.
     */
    public static final int REQUIRED_FAMILY_COUNT = 11;
    public static final int HARD_MAX_STRING_BYTES = 256;
    /**
     * Applies to the whole artifact including the 32-byte trailing digest, both when encoding and
     * when decoding.
     */
    public static final int HARD_MAX_CANONICAL_BYTES = 32 * 1024;
    public static final int INTEGRITY_BYTES = 32;
    private static final String CANONICAL_DOMAIN = "DTC-V9-CATALOG-BUNDLE-MANIFEST";
    private static final String SHA256_PATTERN = "[0-9a-f]{64}";
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Sorted stable ids, read in this order by both the encoder and the decoder, so list position
     * i fixes which family the i-th entry must be.
     */
    private static final List<String> REQUIRED_STABLE_IDS = requiredStableIds();
    /**
     * Set view used to compare membership without regard to order.
     */
    private static final Set<String> REQUIRED_STABLE_ID_SET = Set.copyOf(REQUIRED_STABLE_IDS);

    private final List<FamilyHash> familyHashes;
    private final String epochHash;
    private final String catalogHash;
    private final String sourceCatalogHash;
    private final String providerFingerprint;
    private final String connectorFingerprint;
    private final String roadSourceFingerprint;
    private final String externalAdapterFingerprint;
    /**
     * Payload plus its raw 32-byte digest, built once in the constructor; the accessor hands out
     * copies so this array is never exposed.
     */
    private final byte[] canonicalBytes;
    /**
     * Lowercase hex SHA-256 of canonicalBytes, so it covers the embedded digest as well as the
     * payload.
     */
    private final String sha256;

    public V9CatalogBundleManifest(
            List<FamilyHash> familyHashes,
            String epochHash,
            String catalogHash,
            String sourceCatalogHash,
            String providerFingerprint,
            String connectorFingerprint,
            String roadSourceFingerprint,
            String externalAdapterFingerprint) {
        // Runs first so that every later step sees exactly eleven families in sorted stable-id
        // order.
        this.familyHashes = canonicalFamilyHashes(familyHashes);
        this.epochHash = requireSha256(epochHash, "catalog epoch hash");
        this.catalogHash = requireSha256(catalogHash, "compiled catalog hash");
        this.sourceCatalogHash = requireSha256(sourceCatalogHash, "source catalog hash");
        this.providerFingerprint = requireSha256(providerFingerprint, "provider fingerprint");
        this.connectorFingerprint = requireSha256(connectorFingerprint, "connector fingerprint");
        this.roadSourceFingerprint = requireSha256(roadSourceFingerprint, "road-source fingerprint");
        this.externalAdapterFingerprint = requireSha256(
                externalAdapterFingerprint, "external-adapter fingerprint");
        // The runtime-assets family is always present here because canonicalFamilyHashes required
        // the full family set, so orElseThrow cannot fire on a constructed list.
        if (!this.familyHashes.stream()
                .filter(hash -> hash.stableId()
                        .equals(DtcCatalogFamily.RUNTIME_ASSETS.stableId()))
                .findFirst().orElseThrow().sha256().equals(this.catalogHash)) {
            throw new IllegalArgumentException(
                    "compiled catalog hash differs from runtime-assets family hash");
        }
        // Every string is already 64 hex chars or matches [a-z0-9_]+, so for ASCII text the byte
        // count equals the char count and the 256-byte cap is checked on the real encoded size.
        requireWithinStringLimit(HARD_MAX_STRING_BYTES);
        // Layout: 4-byte length plus 30 domain bytes, 4-byte format, 4-byte count, 11 pairs of
        // (id, 68-byte hash), then seven 68-byte hashes, then the digest. With 256-byte ids this
        // tops out at 42 + 11 × 328 + 476 + 32 = 4,158 bytes.
        this.canonicalBytes = encodeCanonical();
        if (this.canonicalBytes.length > HARD_MAX_CANONICAL_BYTES) {
            throw new IllegalArgumentException("v9 catalog manifest exceeds its hard byte cap");
        }
        // Hashes the complete array, not just the payload, so two manifests compare equal by this
        // value only if their wire bytes match.
        this.sha256 = sha256(this.canonicalBytes);
    }

    public List<FamilyHash> familyHashes() {
        return familyHashes;
    }

    /**
     * Linear scan over eleven entries; an id absent from the list is an error rather than a null
     * result.
     */
    public String familyHash(String stableId) {
        Objects.requireNonNull(stableId, "catalog family stable id");
        for (FamilyHash familyHash : familyHashes) {
            if (familyHash.stableId().equals(stableId)) return familyHash.sha256();
        }
        throw new IllegalArgumentException("unknown catalog family: " + stableId);
    }

    public String epochHash() {
        return epochHash;
    }

    public String catalogHash() {
        return catalogHash;
    }

    public String sourceCatalogHash() {
        return sourceCatalogHash;
    }

    public String providerFingerprint() {
        return providerFingerprint;
    }

    public String connectorFingerprint() {
        return connectorFingerprint;
    }

    public String roadSourceFingerprint() {
        return roadSourceFingerprint;
    }

    public String externalAdapterFingerprint() {
        return externalAdapterFingerprint;
    }

    /**
     * Returns a canonical payload followed by its 32-byte SHA-256 digest.
     * {@link #sha256()} hashes that complete wire artifact.
     */
    public byte[] canonicalBytes() {
        // Cloned because the cached array feeds sha256 and the canonical comparison in decode; a
        // caller writing to it would break both.
        return canonicalBytes.clone();
    }

    public String sha256() {
        return sha256;
    }

    public static V9CatalogBundleManifest decode(byte[] bytes) {
        return decode(bytes, HARD_MAX_STRING_BYTES);
    }

    /**
     * Package-private overload taking a tighter string cap between 1 and 256. The public entry
     * passes 256.
     */
    static V9CatalogBundleManifest decode(byte[] bytes, int maxStringBytes) {
        requireStringLimit(maxStringBytes);
        Objects.requireNonNull(bytes, "encoded v9 catalog manifest");
        if (bytes.length > HARD_MAX_CANONICAL_BYTES) {
            throw new IllegalArgumentException("v9 catalog manifest exceeds its hard byte cap");
        }
        // An input of 32 bytes or fewer cannot hold any payload in front of the digest.
        if (bytes.length <= INTEGRITY_BYTES) {
            throw new IllegalArgumentException("v9 catalog manifest is truncated");
        }
        // The digest is checked before any field is parsed, so damaged input is rejected without
        // reading its length prefixes.
        requireIntegrity(bytes, bytes.length - INTEGRITY_BYTES, "v9 catalog manifest");
        // The stream is limited to the payload, so available() later counts only unread payload
        // bytes and never the digest.
        ByteArrayInputStream input = new ByteArrayInputStream(
                bytes, 0, bytes.length - INTEGRITY_BYTES);
        DataInputStream data = new DataInputStream(input);
        try {
            String domain = readText(data, input, maxStringBytes, "manifest domain");
            if (!CANONICAL_DOMAIN.equals(domain)) {
                throw new IllegalArgumentException("unknown v9 catalog manifest domain");
            }
            int format = data.readInt();
            if (format != CANONICAL_FORMAT_VERSION) {
                throw new IllegalArgumentException("unsupported v9 catalog manifest format: " + format);
            }
            int count = data.readInt();
            // The negative and above-eleven checks run first so a bad count is reported as a cap
            // violation; the next check then demands exactly eleven.
            if (count < 0 || count > REQUIRED_FAMILY_COUNT) {
                throw new IllegalArgumentException("v9 catalog manifest family count exceeds its hard cap");
            }
            if (count != REQUIRED_FAMILY_COUNT) {
                throw new IllegalArgumentException(
                        "v9 catalog manifest must contain exactly eleven families");
            }
            ArrayList<FamilyHash> families = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String stableId = readText(
                        data, input, maxStringBytes, "catalog family stable id");
                // Comparing position by position against the sorted id list rejects in one step
                // any id that is duplicated, unknown or out of order.
                if (!stableId.equals(REQUIRED_STABLE_IDS.get(i))) {
                    throw new IllegalArgumentException(
                            "catalog families are duplicate, unknown or noncanonical");
                }
                String hash = readText(data, input, maxStringBytes, "catalog family hash");
                families.add(new FamilyHash(stableId, hash));
            }
            // Arguments are evaluated left to right, which matches the order encodeCanonical
            // writes the seven hashes; the constructor then applies every value rule again.
            V9CatalogBundleManifest manifest = new V9CatalogBundleManifest(families,
                    readText(data, input, maxStringBytes, "catalog epoch hash"),
                    readText(data, input, maxStringBytes, "compiled catalog hash"),
                    readText(data, input, maxStringBytes, "source catalog hash"),
                    readText(data, input, maxStringBytes, "provider fingerprint"),
                    readText(data, input, maxStringBytes, "connector fingerprint"),
                    readText(data, input, maxStringBytes, "road-source fingerprint"),
                    readText(data, input, maxStringBytes, "external-adapter fingerprint"));
            // Extra bytes after the last field would pass the digest check, since it covers them
            // too, so they are rejected here.
            if (input.available() != 0) {
                throw new IllegalArgumentException("v9 catalog manifest contains trailing payload bytes");
            }
            // Compares the full input, digest included, with the re-encoded manifest; any input
            // whose bytes the encoder would not produce fails here.
            if (!MessageDigest.isEqual(bytes, manifest.canonicalBytes)) {
                throw new IllegalArgumentException("v9 catalog manifest is not canonically encoded");
            }
            // The constructor only checked the 256-byte ceiling; this applies the caller's
            // possibly lower cap to the rebuilt values.
            manifest.requireWithinStringLimit(maxStringBytes);
            return manifest;
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "v9 catalog manifest is truncated or corrupt", e);
        }
    }

    /**
     * Verifies that every string contains no more than the supplied number of
     * UTF-8 bytes. The public entry point always uses the absolute 256-byte limit.
     */
    void requireWithinStringLimit(int maxStringBytes) {
        requireStringLimit(maxStringBytes);
        requireEncodedLength(CANONICAL_DOMAIN, maxStringBytes, "manifest domain");
        for (FamilyHash family : familyHashes) {
            requireEncodedLength(family.stableId(), maxStringBytes,
                    "catalog family stable id");
            requireEncodedLength(family.sha256(), maxStringBytes, "catalog family hash");
        }
        requireEncodedLength(epochHash, maxStringBytes, "catalog epoch hash");
        requireEncodedLength(catalogHash, maxStringBytes, "compiled catalog hash");
        requireEncodedLength(sourceCatalogHash, maxStringBytes, "source catalog hash");
        requireEncodedLength(providerFingerprint, maxStringBytes, "provider fingerprint");
        requireEncodedLength(connectorFingerprint, maxStringBytes, "connector fingerprint");
        requireEncodedLength(roadSourceFingerprint, maxStringBytes,
                "road-source fingerprint");
        requireEncodedLength(externalAdapterFingerprint, maxStringBytes,
                "external-adapter fingerprint");
    }

    /**
     * Written through DataOutputStream, so ints are 4-byte big-endian and each string is its UTF-8
     * length followed by its bytes.
     */
    private byte[] encodeCanonical() {
        try {
            ByteArrayOutputStream bytes =
                    new ByteArrayOutputStream(2048);
            try (DataOutputStream data = new DataOutputStream(bytes)) {
                writeText(data, CANONICAL_DOMAIN);
                data.writeInt(CANONICAL_FORMAT_VERSION);
                data.writeInt(familyHashes.size());
                for (FamilyHash family : familyHashes) {
                    writeText(data, family.stableId());
                    writeText(data, family.sha256());
                }
                writeText(data, epochHash);
                writeText(data, catalogHash);
                writeText(data, sourceCatalogHash);
                writeText(data, providerFingerprint);
                writeText(data, connectorFingerprint);
                writeText(data, roadSourceFingerprint);
                writeText(data, externalAdapterFingerprint);
            }
            byte[] payload = bytes.toByteArray();
            // addExact turns an int overflow into an ArithmeticException, which the catch below
            // reports as an argument error.
            int completeLength = Math.addExact(payload.length, INTEGRITY_BYTES);
            if (completeLength > HARD_MAX_CANONICAL_BYTES) {
                throw new IllegalArgumentException(
                        "v9 catalog manifest exceeds its hard byte cap");
            }
            // copyOf pads the array with 32 zero bytes that are then overwritten by the digest of
            // the payload.
            byte[] completeBytes = Arrays.copyOf(payload, completeLength);
            byte[] digest = sha256Bytes(payload, 0, payload.length);
            System.arraycopy(digest, 0, completeBytes, payload.length, digest.length);
            return completeBytes;
        } catch (IOException e) {
            throw new IllegalStateException("in-memory manifest encoding failed", e);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(
                    "v9 catalog manifest size overflow", e);
        }
    }

    /**
     * Rejects null lists, wrong sizes, null entries, duplicates and unknown ids, and returns an
     * unmodifiable list in sorted order whatever the input order.
     */
    private static List<FamilyHash> canonicalFamilyHashes(List<FamilyHash> values) {
        if (values == null || values.size() != REQUIRED_FAMILY_COUNT) {
            throw new IllegalArgumentException("v9 catalog manifest requires exactly eleven family hashes");
        }
        Map<String, FamilyHash> byStableId = new HashMap<>();
        for (FamilyHash value : values) {
            if (value == null) {
                throw new IllegalArgumentException("catalog family hash must not be null");
            }
            // putIfAbsent returns the earlier entry on a repeat id, so a second entry for the same
            // family is caught even when both carry the same hash.
            if (byStableId.putIfAbsent(value.stableId(), value) != null) {
                throw new IllegalArgumentException(
                        "duplicate catalog family: " + value.stableId());
            }
        }
        // Eleven unique keys alone could still include an unknown id in place of a required one;
        // set equality rules that out.
        if (!byStableId.keySet().equals(REQUIRED_STABLE_ID_SET)) {
            throw new IllegalArgumentException(
                    "catalog family bundle is incomplete or contains an unknown family");
        }
        ArrayList<FamilyHash> ordered = new ArrayList<>(REQUIRED_FAMILY_COUNT);
        for (String stableId : REQUIRED_STABLE_IDS) {
            ordered.add(byStableId.get(stableId));
        }
        return List.copyOf(ordered);
    }

    /**
     * Runs once during class initialisation; a failure here surfaces as an error when the class is
     * first loaded.
     */
    private static List<String> requiredStableIds() {
        List<String> ids = Arrays.stream(DtcCatalogFamily.values())
                .map(DtcCatalogFamily::stableId)
                .sorted()
                .toList();
        if (ids.size() != REQUIRED_FAMILY_COUNT || new HashSet<>(ids).size() != REQUIRED_FAMILY_COUNT) {
            throw new IllegalStateException(
                    "v9 archive schema requires exactly eleven unique catalog families");
        }
        return ids;
    }

    /**
     * Reads a 4-byte big-endian length and then that many bytes, failing if the length is
     * negative, above the cap or beyond the remaining payload.
     */
    private static String readText(
            DataInputStream data, ByteArrayInputStream input, int maxStringBytes, String label)
            throws IOException {
        int length = data.readInt();
        if (length < 0 || length > maxStringBytes) {
            throw new IllegalArgumentException(label + " exceeds its byte cap");
        }
        // Checked before readNBytes, which would otherwise return a short array without complaint.
        if (length > input.available()) {
            throw new IllegalArgumentException(label + " is truncated");
        }
        byte[] value = data.readNBytes(length);
        String decoded = new String(value, StandardCharsets.UTF_8);
        // Decoding replaces malformed sequences rather than throwing, so a round trip that changes
        // the bytes reveals invalid or non-shortest UTF-8.
        if (!Arrays.equals(value, decoded.getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException(label + " is not canonical UTF-8");
        }
        return decoded;
    }

    /**
     * Mirror of readText; it applies no cap, because the constructor has already checked every
     * string before encoding.
     */
    private static void writeText(DataOutputStream data, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        data.writeInt(encoded.length);
        data.write(encoded);
    }

    private static String requireSha256(String value, String label) {
        // matches requires the whole string to match, so the value must be exactly 64 chars of 0-9
        // and a-f; uppercase hex is rejected.
        if (value == null || !value.matches(SHA256_PATTERN)) {
            throw new IllegalArgumentException(label + " must be a lowercase SHA-256 value");
        }
        return value;
    }

    private static void requireEncodedLength(String value, int maxStringBytes, String label) {
        if (value.getBytes(StandardCharsets.UTF_8).length > maxStringBytes) {
            throw new IllegalArgumentException(label + " exceeds its byte cap");
        }
    }

    private static void requireStringLimit(int maxStringBytes) {
        if (maxStringBytes < 1 || maxStringBytes > HARD_MAX_STRING_BYTES) {
            throw new IllegalArgumentException("invalid v9 manifest string-byte cap");
        }
    }

    /**
     * Takes the last 32 bytes as the stored digest and compares them in constant time with a fresh
     * SHA-256 of the preceding payload.
     */
    private static void requireIntegrity(byte[] bytes, int payloadLength, String label) {
        byte[] expected = sha256Bytes(bytes, 0, payloadLength);
        byte[] actual = Arrays.copyOfRange(bytes, payloadLength, bytes.length);
        if (!MessageDigest.isEqual(expected, actual)) {
            throw new IllegalArgumentException(label + " integrity hash differs");
        }
    }

    private static String sha256(byte[] bytes) {
        return HEX.formatHex(sha256Bytes(bytes, 0, bytes.length));
    }

    /**
     * A new MessageDigest is made on each call, so nothing is shared between threads.
     */
    private static byte[] sha256Bytes(byte[] bytes, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * One family entry: a lowercase id of digits, letters and underscores, paired with a lowercase
     * 64-char SHA-256.
     */
    public record FamilyHash(String stableId, String sha256) {
        public FamilyHash {
            // The length check counts chars, but the pattern admits only ASCII, so this matches
            // the 256-byte cap on encoded strings.
            if (stableId == null || stableId.length() > HARD_MAX_STRING_BYTES
                    || !stableId.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("catalog family stable id is invalid");
            }
            // The compact constructor stores the checked value back into the component, so a
            // record built directly obeys the same rule as one built by decode.
            sha256 = V9CatalogBundleManifest.requireSha256(sha256, "catalog family hash");
        }
    }
}
