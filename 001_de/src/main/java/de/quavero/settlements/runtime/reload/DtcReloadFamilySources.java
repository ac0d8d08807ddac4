/*
 * Holds one reload's source bytes for every catalog family, each with a lowercase hex SHA-256
 * fingerprint. create first requires exactly the full family set. It then checks each family for
 * emptiness, its own byte cap, the running total cap and, except for RUNTIME_ASSETS, canonical
 * resource-family encoding. It then clones every array, validates each clone again, and hashes and
 * stores it. complete adds compiled runtime-asset bytes to captured non-asset families and runs
 * the same create path with the default limits. Accessors hand out clones, so stored bytes cannot
 * be changed after creation.
 */
package de.quavero.settlements.runtime.reload;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Complete, fail-fast source family inputs for one reload analysis.
 *
 * <p>All eleven catalog families are mandatory and must be non-empty. All non-asset families
 * must be canonical resource-family encodings.</p>
 */
public final class DtcReloadFamilySources {
    /**
     * Upper bounds for any Limits: 64 MiB (67,108,864 bytes) in total and 8 MiB per family. The
     * Limits constructor rejects larger values.
     */
    public static final int HARD_MAX_TOTAL_BYTES = 64 * 1024 * 1024;
    public static final int HARD_MAX_FAMILY_BYTES = 8 * 1024 * 1024;
    public static final int HARD_MAX_RESOURCE_ENTRIES = 65_536;
    public static final int HARD_MAX_RESOURCE_ID_BYTES = 1_024;
    public static final Limits DEFAULT_LIMITS =
            new Limits(
                    HARD_MAX_TOTAL_BYTES,
                    HARD_MAX_FAMILY_BYTES,
                    HARD_MAX_RESOURCE_ENTRIES,
                    HARD_MAX_RESOURCE_ID_BYTES);

    private static final HexFormat HEX = HexFormat.of();
    /**
     * Compared with the input key set, so a missing or an extra family is rejected.
     */
    private static final Set<DtcCatalogFamily> REQUIRED_FAMILIES =
            Set.of(DtcCatalogFamily.values());

    /**
     * Owned clones that are never returned directly; each family's fingerprint is the hash of
     * exactly these bytes.
     */
    private final EnumMap<DtcCatalogFamily, byte[]> familyBytes;
    /**
     * Immutable map of lowercase hex SHA-256 strings, one per family.
     */
    private final Map<DtcCatalogFamily, String> familyFingerprints;

    private DtcReloadFamilySources(
            EnumMap<DtcCatalogFamily, byte[]> copies,
            Map<DtcCatalogFamily, String> fingerprints) {
        this.familyBytes = copies;
        this.familyFingerprints = fingerprints;
    }

    public static DtcReloadFamilySources create(Map<DtcCatalogFamily, byte[]> bytes) {
        return create(bytes, DEFAULT_LIMITS);
    }

    public static byte[] encodeResourceFamily(
            DtcCatalogFamily family,
            Map<ResourceLocation, byte[]> entries) {
        return DtcReloadResourceFingerprints.encodeFamily(family, entries);
    }

    public static DtcReloadFamilySources create(
            Map<DtcCatalogFamily, byte[]> bytes,
            Limits limits) {
        Objects.requireNonNull(bytes, "reload family source bytes");
        Limits checkedLimits = Objects.requireNonNull(limits, "reload family source limits");
        // The size check and the key-set equality together require each family exactly once.
        if (bytes.size() != DtcCatalogFamily.values().length
                || !bytes.keySet().equals(REQUIRED_FAMILIES)) {
            throw new IllegalArgumentException(
                    "reload source archive requires exactly eleven known families");
        }

        EnumMap<DtcCatalogFamily, byte[]> validated =
                new EnumMap<>(DtcCatalogFamily.class);
        long total = 0L;
        // Families are checked in enum declaration order, so the first failing family in that
        // order names the error.
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            byte[] source = Objects.requireNonNull(
                    bytes.get(family), "reload family bytes " + family.stableId());
            if (source.length == 0) {
                throw new IllegalArgumentException(
                        "reload family is empty: " + family.stableId());
            }
            if (source.length > checkedLimits.maxFamilyBytes()) {
                throw new IllegalArgumentException(
                        "reload family exceeds its byte cap: " + family.stableId());
            }
            // The cap comparisons are strict. With the default limits, eight 8 MiB families total
            // exactly 67,108,864 bytes and pass, while one more byte fails.
            total = addSize(total, source.length);
            if (total > checkedLimits.maxTotalBytes()) {
                throw new IllegalArgumentException(
                        "reload source archive exceeds its total byte cap");
            }

            // RUNTIME_ASSETS holds compiled catalog bytes, as complete shows, not a
            // resource-family encoding, so it is not checked as canonical.
            if (family != DtcCatalogFamily.RUNTIME_ASSETS) {
                DtcReloadResourceFingerprints.requireCanonicalFamily(
                        family, source, checkedLimits);
            }
            validated.put(family, source);
        }

        EnumMap<DtcCatalogFamily, byte[]> copies =
                new EnumMap<>(DtcCatalogFamily.class);
        EnumMap<DtcCatalogFamily, String> fingerprints =
                new EnumMap<>(DtcCatalogFamily.class);
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            // Each stored array is cloned and then validated again, so the bytes that are stored
            // and hashed are the ones that passed the check, even if the caller's arrays change
            // after the first pass.
            byte[] copy = validated.get(family).clone();
            if (family != DtcCatalogFamily.RUNTIME_ASSETS) {
                DtcReloadResourceFingerprints.requireCanonicalFamily(
                        family, copy, checkedLimits);
            }
            copies.put(family, copy);
            fingerprints.put(family, sha256(copy));
        }
        return new DtcReloadFamilySources(copies, Map.copyOf(fingerprints));
    }

    /**
     * Completes the captured non-asset families with the compiled runtime-asset catalog bytes.
     */
    static DtcReloadFamilySources complete(
            DtcReloadResourceFingerprints.Captured nonAssetSources,
            byte[] compiledRuntimeAssets) {
        Objects.requireNonNull(nonAssetSources, "captured non-asset sources");
        // The runtime-asset entry is added to the captured map, and the full create path then runs
        // with default limits, so non-asset families are checked again here.
        EnumMap<DtcCatalogFamily, byte[]> bytes = nonAssetSources.familyBytes();
        bytes.put(
                DtcCatalogFamily.RUNTIME_ASSETS,
                Objects.requireNonNull(compiledRuntimeAssets, "compiled runtime-asset bytes"));
        return create(bytes);
    }

    public byte[] familyBytes(DtcCatalogFamily family) {
        // Returns a fresh clone each call; a null family throws NullPointerException.
        return familyBytes.get(Objects.requireNonNull(family, "catalog family")).clone();
    }

    public EnumMap<DtcCatalogFamily, byte[]> familyBytes() {
        EnumMap<DtcCatalogFamily, byte[]> result =
                new EnumMap<>(DtcCatalogFamily.class);
        // A new map of clones, so the caller may change both the map and the arrays.
        familyBytes.forEach((family, bytes) -> result.put(family, bytes.clone()));
        return result;
    }

    public String familyFingerprint(DtcCatalogFamily family) {
        return familyFingerprints.get(Objects.requireNonNull(family, "catalog family"));
    }

    /** Decodes the resource entries of one family. */
    public Map<ResourceLocation, byte[]> resourceEntries(DtcCatalogFamily family) {
        // Decoding works on a clone from familyBytes(family), so the decoder cannot alter the
        // stored bytes.
        return DtcReloadResourceFingerprints.decodeFamily(
                Objects.requireNonNull(family, "catalog family"), familyBytes(family));
    }

    public Map<DtcCatalogFamily, String> familyFingerprints() {
        // Returned as is, because Map.copyOf already made it immutable.
        return familyFingerprints;
    }

    private static long addSize(long current, int next) {
        try {
            // Overflow becomes IllegalArgumentException, so the failure has the same type as the
            // cap violations in create.
            return Math.addExact(current, next);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "reload source archive size overflow", exception);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // A new MessageDigest is made per call. SHA-256 is required on every Java platform, so
            // the catch is not expected to run.
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public record Limits(
            int maxTotalBytes,
            int maxFamilyBytes,
            int maxResourceEntries,
            int maxResourceIdBytes) {
        public Limits {
            // Each cap must lie between 1 and its hard maximum, inclusive. For example,
            // maxFamilyBytes of 0 or 8 MiB plus one is rejected. Caps are not checked against one
            // another.
            if (maxTotalBytes < 1 || maxTotalBytes > HARD_MAX_TOTAL_BYTES) {
                throw new IllegalArgumentException(
                        "invalid reload source total-byte cap");
            }
            if (maxFamilyBytes < 1 || maxFamilyBytes > HARD_MAX_FAMILY_BYTES) {
                throw new IllegalArgumentException(
                        "invalid reload source family-byte cap");
            }
            if (maxResourceEntries < 1
                    || maxResourceEntries > HARD_MAX_RESOURCE_ENTRIES) {
                throw new IllegalArgumentException(
                        "invalid reload source resource-count cap");
            }
            if (maxResourceIdBytes < 1 || maxResourceIdBytes > HARD_MAX_RESOURCE_ID_BYTES) {
                throw new IllegalArgumentException(
                        "invalid reload source identifier-byte cap");
            }
        }
    }
}
