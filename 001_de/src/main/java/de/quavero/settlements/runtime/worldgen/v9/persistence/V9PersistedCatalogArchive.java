/*
 * Builds and parses one length-prefixed, big-endian binary archive holding a catalog manifest and
 * the raw bytes of every catalog family, closed by a 32-byte SHA-256 of everything before it.
 * create checks the family map against the sorted stable-id list and the manifest's per-family
 * hashes, sizes the output exactly, then encodes. decode checks the trailer and walks the layout
 * through Reader twice, first on the caller's array and then on a private copy, and slices the
 * families out of that copy. Both paths end in the private constructor, which stores the canonical
 * bytes and derives their hex SHA-256. Accessors hand out copies of the byte arrays.
 */
package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.quavero.settlements.runtime.reload.DtcCatalogFamily;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Canonical archive for the complete DTC v9 catalog-family set. */
public final class V9PersistedCatalogArchive {
    public static final int CANONICAL_FORMAT_VERSION = 1;
    /**
     * Must equal the number of DtcCatalogFamily constants; requiredStableIds enforces this when
     * the class loads.
     */
    public static final int REQUIRED_FAMILY_COUNT = 11;
    public static final int INTEGRITY_BYTES = 32;
    public static final int HARD_MAX_TOTAL_BYTES = 64 * 1024 * 1024;
    public static final int HARD_MAX_FAMILY_BYTES = 8 * 1024 * 1024;
    /**
     * The entry-count cap can never exceed the required count, so a Limits with a smaller entry
     * cap makes every create and decode fail the entry-count check.
     */
    public static final int HARD_MAX_ENTRY_COUNT = REQUIRED_FAMILY_COUNT;
    public static final int HARD_MAX_STRING_BYTES = 256;
    public static final Limits DEFAULT_LIMITS = new Limits(
            HARD_MAX_TOTAL_BYTES, HARD_MAX_FAMILY_BYTES, HARD_MAX_ENTRY_COUNT, HARD_MAX_STRING_BYTES);

    private static final String CANONICAL_DOMAIN = "DTC-V9-PERSISTED-CATALOG-ARCHIVE";
    private static final byte[] DOMAIN_BYTES = CANONICAL_DOMAIN.getBytes(UTF_8);
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Stable ids sorted ascending; this is the only family order create writes and decode accepts.
     */
    private static final List<String> REQUIRED_STABLE_IDS = requiredStableIds();
    /**
     * Set form, used by create to compare against the caller's map keys whatever their iteration
     * order.
     */
    private static final Set<String> REQUIRED_STABLE_ID_SET = Set.copyOf(REQUIRED_STABLE_IDS);

    private final V9CatalogBundleManifest manifest;
    private final List<FamilyPayload> families;
    private final List<String> familyStableIds;
    /**
     * Held without copying: create passes a freshly encoded array and decode passes its private
     * clone, and canonicalBytes() returns a copy.
     */
    private final byte[] canonicalBytes;
    /**
     * Lowercase hex SHA-256 of the whole canonical array, integrity trailer included, so it is not
     * the same value as the trailer.
     */
    private final String sha256;

    private V9PersistedCatalogArchive(
            V9CatalogBundleManifest manifest,
            List<FamilyPayload> families,
            byte[] canonicalBytes
    ) {
        this.manifest = manifest;
        this.families = List.copyOf(families);
        this.familyStableIds = this.families.stream().map(FamilyPayload::stableId).toList();
        this.canonicalBytes = canonicalBytes;
        this.sha256 = sha256(canonicalBytes);
    }

    /**
     * Uses DEFAULT_LIMITS, which are the hard maxima.
     */
    public static V9PersistedCatalogArchive create(
            V9CatalogBundleManifest manifest,
            Map<String, byte[]> rawFamilyBytes
    ) {
        return create(manifest, rawFamilyBytes, DEFAULT_LIMITS);
    }

    public static V9PersistedCatalogArchive create(
            V9CatalogBundleManifest manifest,
            Map<String, byte[]> rawFamilyBytes,
            Limits limits
    ) {
        Objects.requireNonNull(manifest, "v9 catalog manifest");
        Objects.requireNonNull(rawFamilyBytes, "raw catalog family bytes");
        Limits requiredLimits = Objects.requireNonNull(limits, "v9 archive limits");
        // The domain string is written into every archive, so a string cap below its 32 UTF-8
        // bytes rejects input here rather than producing an archive that decode would refuse.
        requireTextWithin(CANONICAL_DOMAIN, requiredLimits.maxStringBytes(), "archive domain");
        manifest.requireWithinStringLimit(requiredLimits.maxStringBytes());
        // The cap check runs before the exact-count check, so an oversized map reports the cap
        // message.
        if (rawFamilyBytes.size() > requiredLimits.maxEntryCount()) {
            throw new IllegalArgumentException("catalog family entry count exceeds its cap");
        }
        if (rawFamilyBytes.size() != REQUIRED_FAMILY_COUNT) {
            throw new IllegalArgumentException("v9 catalog archive requires exactly eleven family entries");
        }
        // Key-set equality rejects both missing and unknown families; a map cannot hold duplicate
        // keys.
        if (!rawFamilyBytes.keySet().equals(REQUIRED_STABLE_ID_SET)) {
            throw new IllegalArgumentException("catalog family archive is incomplete or contains an unknown family");
        }
        byte[] manifestBytes = manifest.canonicalBytes();
        ArrayList<InputFamily> inputs = new ArrayList<>(REQUIRED_FAMILY_COUNT);
        // exactSize starts from the fixed framing and grows by each id and payload plus their
        // 4-byte length prefixes; for a 100-byte manifest the start is 32 + (4 + 32) + 4 + (4 +
        // 100) + 4 = 180.
        long exactSize = fixedEncodedSize(manifestBytes.length);
        for (String stableId : REQUIRED_STABLE_IDS) {
            // Iterating the sorted list rather than the map fixes the canonical family order.
            requireTextWithin(stableId, requiredLimits.maxStringBytes(), "catalog family stable id");
            byte[] bytes = rawFamilyBytes.get(stableId);
            if (bytes == null) {
                throw new IllegalArgumentException("catalog family bytes are missing: " + stableId);
            }
            if (bytes.length > requiredLimits.maxFamilyBytes()) {
                throw new IllegalArgumentException("catalog family exceeds its byte cap: " + stableId);
            }
            // addSize fails as soon as the running total passes the cap, before any family bytes
            // are copied.
            exactSize = addSize(exactSize, Math.addExact(4, stableId.getBytes(UTF_8).length), requiredLimits.maxTotalBytes());
            exactSize = addSize(exactSize, Math.addExact(4, bytes.length), requiredLimits.maxTotalBytes());
            inputs.add(new InputFamily(stableId, bytes));
        }
        if (exactSize > requiredLimits.maxTotalBytes()) {
            throw new IllegalArgumentException("v9 catalog archive exceeds its total byte cap");
        }
        ArrayList<FamilyPayload> families = new ArrayList<>(REQUIRED_FAMILY_COUNT);
        // All sizes pass before any copy is made; each family is hashed after cloning, so the
        // stored bytes are exactly the bytes matched against the manifest.
        for (InputFamily input : inputs) {
            byte[] copy = input.rawBytes().clone();
            requireFamilyHash(manifest, input.stableId(), copy);
            families.add(new FamilyPayload(input.stableId(), copy));
        }
        // exactSize fits in an int because it is capped by maxTotalBytes, at most 64 MiB.
        byte[] encoded = encodeCanonical(manifestBytes, families, Math.toIntExact(exactSize));
        return new V9PersistedCatalogArchive(manifest, families, encoded);
    }

    public static V9PersistedCatalogArchive decode(byte[] encoded) {
        return decode(encoded, DEFAULT_LIMITS);
    }

    public static V9PersistedCatalogArchive decode(byte[] encoded, Limits limits) {
        Objects.requireNonNull(encoded, "encoded v9 catalog archive");
        Limits requiredLimits = Objects.requireNonNull(limits, "v9 archive limits");
        if (encoded.length > requiredLimits.maxTotalBytes()) {
            throw new IllegalArgumentException("v9 catalog archive exceeds its total byte cap");
        }
        // An archive of exactly 32 bytes would be all trailer and no payload.
        if (encoded.length <= INTEGRITY_BYTES) {
            throw new IllegalArgumentException("v9 catalog archive is truncated");
        }
        int payloadEnd = encoded.length - INTEGRITY_BYTES;
        // Checking the caller's array first rejects bad input before the full-size clone below is
        // made.
        requireIntegrity(encoded, payloadEnd);
        preflightDecode(encoded, payloadEnd, requiredLimits);

        // Verify again on a private copy so the caller's array cannot change the result.
        byte[] canonical = encoded.clone();
        requireIntegrity(canonical, payloadEnd);
        DecodedLayout decoded = preflightDecode(canonical, payloadEnd, requiredLimits);

        ArrayList<FamilyPayload> families =
                new ArrayList<>(decoded.slices().size());
        // These offsets come from the second pass over canonical, so families are sliced from the
        // same copy that was verified.
        for (FamilySlice slice : decoded.slices()) {
            byte[] bytes = Arrays.copyOfRange(
                    canonical, slice.offset(), Math.addExact(slice.offset(), slice.length()));
            families.add(new FamilyPayload(slice.stableId(), bytes));
        }
        return new V9PersistedCatalogArchive(decoded.manifest(), families, canonical);
    }

    /**
     * Walks the payload in write order and checks every field, returning the decoded manifest plus
     * each family's offset and length; only the manifest and text fields are copied out.
     */
    private static DecodedLayout preflightDecode(
            byte[] encoded,
            int payloadEnd,
            Limits limits
    ) {
        // Reader stops at payloadEnd, so no field can run into the integrity trailer.
        Reader reader = new Reader(encoded, payloadEnd);
        String domain = reader.readText(limits.maxStringBytes(), "archive domain");
        if (!CANONICAL_DOMAIN.equals(domain)) {
            throw new IllegalArgumentException("unknown v9 catalog archive domain");
        }
        int version = reader.readInt("archive format version");
        if (version != CANONICAL_FORMAT_VERSION) {
            throw new IllegalArgumentException("unsupported v9 catalog archive format: " + version);
        }
        // The manifest is capped at 32768 bytes regardless of Limits.
        int manifestSize = reader.readLength(32768, "catalog manifest");
        byte[] manifestBytes = reader.readBytes(manifestSize, "catalog manifest");
        V9CatalogBundleManifest manifest = V9CatalogBundleManifest.decode(
                manifestBytes, limits.maxStringBytes());
        int entryCount = reader.readInt("catalog family entry count");
        // Negative counts are rejected here along with counts over the cap.
        if (entryCount < 0 || entryCount > limits.maxEntryCount()) {
            throw new IllegalArgumentException("catalog family entry count exceeds its cap");
        }
        if (entryCount != REQUIRED_FAMILY_COUNT) {
            throw new IllegalArgumentException("v9 catalog archive requires exactly eleven family entries");
        }
        ArrayList<FamilySlice> slices = new ArrayList<>(entryCount);
        for (int index = 0; index < entryCount; index++) {
            String stableId = reader.readText(limits.maxStringBytes(), "catalog family stable id");
            // Requiring the id at each index to equal the sorted list's entry rejects duplicate,
            // unknown, missing and reordered families with one comparison.
            if (!stableId.equals(REQUIRED_STABLE_IDS.get(index))) {
                throw new IllegalArgumentException("catalog families are duplicate, unknown or noncanonical");
            }
            int size = reader.readLength(
                    limits.maxFamilyBytes(), "catalog family " + stableId);
            // skip only advances past the payload; the hash is taken in place over that range of
            // the array.
            int offset = reader.skip(size, "catalog family " + stableId);
            String digest = sha256(encoded, offset, size);
            if (!digest.equals(manifest.familyHash(stableId))) {
                throw new IllegalArgumentException("catalog family hash differs: " + stableId);
            }
            slices.add(new FamilySlice(stableId, offset, size));
        }
        if (reader.remaining() != 0) {
            throw new IllegalArgumentException("v9 catalog archive contains trailing payload bytes");
        }
        return new DecodedLayout(manifest, List.copyOf(slices));
    }

    public V9CatalogBundleManifest manifest() {
        return manifest;
    }

    /** Canonical ascending family order. */
    public List<String> familyStableIds() {
        return familyStableIds;
    }

    /**
     * Linear search over the eleven families; the result is a copy, so callers cannot alter the
     * archive.
     */
    public byte[] familyBytes(String stableId) {
        Objects.requireNonNull(stableId, "catalog family stable id");
        for (FamilyPayload family : families) {
            if (family.stableId().equals(stableId)) {
                return family.rawBytes().clone();
            }
        }
        throw new IllegalArgumentException("unknown catalog family: " + stableId);
    }

    /**
     * Insertion order follows the canonical family order; each value is a fresh copy and the map
     * itself is read-only.
     */
    public Map<String, byte[]> familyBytes() {
        LinkedHashMap<String, byte[]> copy = new LinkedHashMap<>();
        for (FamilyPayload family : families) {
            copy.put(family.stableId(), family.rawBytes().clone());
        }
        return Collections.unmodifiableMap(copy);
    }

    public byte[] canonicalBytes() {
        return canonicalBytes.clone();
    }

    public String sha256() {
        return sha256;
    }

    /**
     * Writes the layout preflightDecode reads, each variable field as a 4-byte big-endian length
     * followed by its bytes, and then appends the SHA-256 of the payload.
     */
    private static byte[] encodeCanonical(
            byte[] manifestBytes,
            List<FamilyPayload> families,
            int capacity
    ) {
        ByteBuffer buffer = ByteBuffer.allocate(capacity).order(ByteOrder.BIG_ENDIAN);
        putText(buffer, CANONICAL_DOMAIN);
        buffer.putInt(CANONICAL_FORMAT_VERSION);
        putBytes(buffer, manifestBytes);
        buffer.putInt(families.size());
        for (FamilyPayload family : families) {
            putText(buffer, family.stableId());
            putBytes(buffer, family.rawBytes());
        }
        // The trailer covers bytes 0 to payloadSize only, the same range requireIntegrity hashes
        // on decode.
        int payloadSize = buffer.position();
        byte[] integrity = sha256Bytes(buffer.array(), 0, payloadSize);
        buffer.put(integrity);
        // capacity came from the size preflight; space left over means the preflight and this
        // writer disagree, while overrunning it would throw BufferOverflowException. With no space
        // left, the backing array is exactly the archive and is returned without copying.
        if (buffer.hasRemaining()) {
            throw new IllegalStateException("v9 catalog archive size preflight differed");
        }
        return buffer.array();
    }

    private static long fixedEncodedSize(int manifestLength) {
        long size = INTEGRITY_BYTES;
        size = Math.addExact(size, 4L + DOMAIN_BYTES.length);
        size = Math.addExact(size, 4L);
        size = Math.addExact(size, 4L + manifestLength);
        return Math.addExact(size, 4L);
    }

    /**
     * Checks the cap on every step, and turns Math.addExact overflow into IllegalArgumentException
     * like other bad input.
     */
    private static long addSize(long current, long amount, int maximum) {
        try {
            long next = Math.addExact(current, amount);
            if (next > maximum) {
                throw new IllegalArgumentException("v9 catalog archive exceeds its total byte cap");
            }
            return next;
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("v9 catalog archive size overflow", exception);
        }
    }

    private static void requireFamilyHash(
            V9CatalogBundleManifest manifest,
            String stableId,
            byte[] bytes
    ) {
        String digest = sha256(bytes, 0, bytes.length);
        if (!digest.equals(manifest.familyHash(stableId))) {
            throw new IllegalArgumentException("catalog family hash differs: " + stableId);
        }
    }

    /**
     * The trailer is the 32 bytes after payloadEnd; any mismatch with the recomputed hash rejects
     * the archive.
     */
    private static void requireIntegrity(byte[] encoded, int payloadEnd) {
        byte[] expected = sha256Bytes(encoded, 0, payloadEnd);
        byte[] actual = Arrays.copyOfRange(encoded, payloadEnd, encoded.length);
        if (!MessageDigest.isEqual(expected, actual)) {
            throw new IllegalArgumentException("v9 catalog archive integrity hash differs");
        }
    }

    private static void putText(ByteBuffer buffer, String value) {
        putBytes(buffer, value.getBytes(UTF_8));
    }

    private static void putBytes(ByteBuffer buffer, byte[] bytes) {
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    /**
     * Measures UTF-8 bytes, not chars: 100 characters of 3 bytes each count as 300.
     */
    private static void requireTextWithin(String text, int maximum, String label) {
        if (text.getBytes(UTF_8).length > maximum) {
            throw new IllegalArgumentException(label + " exceeds its byte cap");
        }
    }

    private static String sha256(byte[] bytes) {
        return HEX.formatHex(sha256Bytes(bytes, 0, bytes.length));
    }

    private static String sha256(byte[] bytes, int offset, int length) {
        return HEX.formatHex(sha256Bytes(bytes, offset, length));
    }

    /**
     * Takes a new MessageDigest per call, so concurrent callers share no digest state.
     */
    private static byte[] sha256Bytes(byte[] bytes, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Runs during class initialisation, so a failure here surfaces as ExceptionInInitializerError
     * when the class is first used.
     */
    private static List<String> requiredStableIds() {
        List<String> ids = Arrays.stream(DtcCatalogFamily.values())
                .map(DtcCatalogFamily::stableId)
                .sorted()
                .toList();
        if (ids.size() != REQUIRED_FAMILY_COUNT || new HashSet<>(ids).size() != REQUIRED_FAMILY_COUNT) {
            throw new IllegalStateException("v9 archive schema requires exactly eleven unique catalog families");
        }
        return ids;
    }

    /**
     * Caller-tunable caps; each must lie between 1 and its hard maximum.
     */
    public record Limits(
            int maxTotalBytes,
            int maxFamilyBytes,
            int maxEntryCount,
            int maxStringBytes
    ) {
        public Limits {
            if (maxTotalBytes < 1 || maxTotalBytes > HARD_MAX_TOTAL_BYTES) {
                throw new IllegalArgumentException("invalid v9 archive total-byte cap");
            }
            if (maxFamilyBytes < 1 || maxFamilyBytes > HARD_MAX_FAMILY_BYTES) {
                throw new IllegalArgumentException("invalid v9 archive family-byte cap");
            }
            if (maxEntryCount < 1 || maxEntryCount > HARD_MAX_ENTRY_COUNT) {
                throw new IllegalArgumentException("invalid v9 archive entry-count cap");
            }
            if (maxStringBytes < 1 || maxStringBytes > HARD_MAX_STRING_BYTES) {
                throw new IllegalArgumentException("invalid v9 archive string-byte cap");
            }
        }
    }

    /**
     * InputFamily holds the caller's array uncopied until all sizes pass; FamilyPayload holds the
     * archive's own copy.
     */
    private record InputFamily(String stableId, byte[] rawBytes) {
    }

    private record FamilyPayload(String stableId, byte[] rawBytes) {
    }

    /**
     * Offset and length into the array preflightDecode read, used to slice without parsing again.
     */
    private record FamilySlice(String stableId, int offset, int length) {
    }

    private record DecodedLayout(V9CatalogBundleManifest manifest, List<FamilySlice> slices) {
    }

    /**
     * Bounds-checked cursor over bytes up to limit; every read advances position and fails with
     * IllegalArgumentException rather than an index exception.
     */
    private static final class Reader {
        private final byte[] bytes;
        private final int limit;
        private int position;

        private Reader(byte[] bytes, int limit) {
            this.bytes = bytes;
            this.limit = limit;
        }

        private int readInt(String label) {
            requireRemaining(4, label);
            // Assembles four bytes big-endian, matching the ByteBuffer order used on encode;
            // masking with 0xff stops sign extension, so bytes 00 00 01 00 read as 256.
            int value = (bytes[position] & 0xff) << 24
                    | (bytes[position + 1] & 0xff) << 16
                    | (bytes[position + 2] & 0xff) << 8
                    | (bytes[position + 3] & 0xff);
            position += 4;
            return value;
        }

        private int readLength(int maximum, String label) {
            int length = readInt(label + " length");
            if (length < 0 || length > maximum) {
                throw new IllegalArgumentException(label + " exceeds its byte cap");
            }
            // Comparing with remaining here reports an oversized declared length as truncation
            // before any skip.
            if (length > remaining()) {
                throw new IllegalArgumentException(label + " is truncated");
            }
            return length;
        }

        private String readText(int maximum, String label) {
            int size = readLength(maximum, label);
            int offset = skip(size, label);
            byte[] textBytes = Arrays.copyOfRange(bytes, offset, offset + size);
            String text = new String(textBytes, UTF_8);
            // Malformed UTF-8 decodes with replacement characters, so re-encoding it no longer
            // matches the input bytes and the text is rejected.
            if (!Arrays.equals(textBytes, text.getBytes(UTF_8))) {
                throw new IllegalArgumentException(label + " is not canonical UTF-8");
            }
            return text;
        }

        private byte[] readBytes(int size, String label) {
            int offset = skip(size, label);
            return Arrays.copyOfRange(bytes, offset, offset + size);
        }

        private int skip(int size, String label) {
            requireRemaining(size, label);
            int offset = position;
            position += size;
            return offset;
        }

        private int remaining() {
            return limit - position;
        }

        /**
         * Negative sizes are rejected here too, so position never moves backward.
         */
        private void requireRemaining(int size, String label) {
            if (size < 0 || size > remaining()) {
                throw new IllegalArgumentException(label + " is truncated");
            }
        }
    }
}
