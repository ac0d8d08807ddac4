/*
 * Reads the raw bytes of every non-asset catalog family from a ResourceManager and packs each
 * family into one canonical byte form, so the same resources always give the same bytes. capture
 * calls read, which gathers files through single or directory and loads each one through bytes; it
 * then passes them to encodeFamily and wraps the result in Captured. decode parses that form under
 * the given limits. requireCanonicalFamily decodes and then re-encodes, and accepts the input only
 * when the two byte arrays match exactly. RUNTIME_ASSETS is kept out of every path here.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Captures the raw resources each non-asset catalog family reads during a reload and encodes them
 * canonically: a header with the family id, then every resource sorted by id with its exact
 * bytes. Equal resources always give equal bytes, so the encoding can be fingerprinted.
 *
 * <p>Layout: "DTC-RELOAD-FAMILY-V1" NUL, family id (u16 length + UTF-8), entry count (int), then
 * per entry the id (u16 length + UTF-8) and the payload (int length + bytes).</p>
 */
public final class DtcReloadResourceFingerprints {
    /**
     * The trailing NUL is part of the magic, so decode reads exactly MAGIC.length bytes before the
     * family id and compares them all.
     */
    private static final byte[] MAGIC = "DTC-RELOAD-FAMILY-V1\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Only directory calls with ownNamespaceOnly set compare an id's namespace against this value.
     */
    private static final String NAMESPACE = "b7_settlements";

    private DtcReloadResourceFingerprints() {}

    /** The encoded non-asset families of one reload; RUNTIME_ASSETS is added later from the compiled catalog. */
    public record Captured(EnumMap<DtcCatalogFamily, byte[]> families) {
        /**
         * Each array is cloned, so later writes to the caller's arrays cannot change the captured
         * bytes. A null map or null array fails here with a NullPointerException.
         */
        public Captured {
            families = copy(families);
            if (families.containsKey(DtcCatalogFamily.RUNTIME_ASSETS)) {
                throw new IllegalArgumentException("runtime assets are not a captured resource family");
            }
        }

        /** A fresh, modifiable copy. */
        public EnumMap<DtcCatalogFamily, byte[]> familyBytes() {
            // The arrays are cloned again, so callers may change the result without touching this
            // record.
            return copy(families);
        }

        private static EnumMap<DtcCatalogFamily, byte[]> copy(Map<DtcCatalogFamily, byte[]> source) {
            EnumMap<DtcCatalogFamily, byte[]> result = new EnumMap<>(DtcCatalogFamily.class);
            source.forEach((family, bytes) -> result.put(family, bytes.clone()));
            return result;
        }
    }

    public static Captured capture(ResourceManager manager) {
        Objects.requireNonNull(manager, "resource manager");
        EnumMap<DtcCatalogFamily, byte[]> families = new EnumMap<>(DtcCatalogFamily.class);
        // Families are visited in enum order. RUNTIME_ASSETS is skipped because read throws for
        // it.
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            if (family == DtcCatalogFamily.RUNTIME_ASSETS) continue;
            families.put(family, encodeFamily(family, read(manager, family)));
        }
        return new Captured(families);
    }

    /** The resources a family's reload listener reads, by id. */
    private static Map<ResourceLocation, byte[]> read(ResourceManager manager, DtcCatalogFamily family) {
        // Keys are compared by their string form, the same text that encodeFamily sorts on.
        Map<ResourceLocation, byte[]> entries = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        // single adds nothing when a file is absent. A family whose files are all missing still
        // encodes, with an entry count of 0.
        switch (family) {
            case BIOME_PROGRESSION -> single(manager, entries, "progression/biome_progression.json");
            // Only the trader catalog directory is limited to NAMESPACE. The connector directories
            // below accept ids from any namespace.
            case TRADER_CATALOG -> directory(manager, entries, "trader_catalog", true);
            case LOOT_DATA -> {
                single(manager, entries, "loot_catalog/verified_loot_catalog.json");
                single(manager, entries, "loot_profile/loot_class_profiles.json");
            }
            case LOOT_OBJECT_PROFILES -> single(manager, entries, "loot/object_profiles.json");
            case PHASE_FIVE_LOOT_POLICY -> single(manager, entries, "loot/phase_five_loot_policy.json");
            case PHASE_FOUR_DECOR -> single(manager, entries, "worldgen/phase_four_static_decor.json");
            case PHASE_FIVE_DECOR -> single(manager, entries, "decor_palette/start_forest_ground.json");
            case PHASE_FOUR_VEHICLES -> {
                single(manager, entries, "loot/vehicle_profiles.json");
                single(manager, entries, "worldgen/vehicle_palette.json");
            }
            case ROAD_CONNECTORS -> directory(manager, entries, "dtc_road_connectors", false);
            case EXTERNAL_POI_CONNECTIONS -> directory(manager, entries, "worldgen/external_poi_connections", false);
            // capture never reaches this case because it skips RUNTIME_ASSETS first.
            case RUNTIME_ASSETS -> throw new IllegalArgumentException("runtime assets are compiled, not captured");
        }
        return entries;
    }

    private static void single(ResourceManager manager, Map<ResourceLocation, byte[]> entries, String path) {
        ResourceLocation id = DtcSettlements.id(path);
        // An entry is stored only when m_213713_ returns a present Optional for the id.
        manager.m_213713_(id).ifPresent(resource -> entries.put(id, bytes(resource, id)));
    }

    private static void directory(ResourceManager manager, Map<ResourceLocation, byte[]> entries, String directory,
                                  boolean ownNamespaceOnly) {
        // Keeps listed ids whose m_135815_ ends in ".json". When ownNamespaceOnly is set,
        // m_135827_ must also equal NAMESPACE.
        manager.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).forEach((id, resource) -> {
            if (!ownNamespaceOnly || NAMESPACE.equals(id.m_135827_())) entries.put(id, bytes(resource, id));
        });
    }

    private static byte[] bytes(Resource resource, ResourceLocation id) {
        // try-with-resources closes the stream even when reading fails. An IOException is rethrown
        // unchecked with the id, so the whole capture aborts.
        try (InputStream input = resource.m_215507_()) {
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException("cannot read reload resource " + id, exception);
        }
    }

    /**
     * The output layout is fixed by MAGIC, the family id and the entries in string order. For
     * example, id "ns:a.json" (9 UTF-8 bytes) with a 3-byte payload adds 2+9+4+3 = 18 bytes after
     * the 21-byte magic, the family id and the 4-byte count.
     */
    public static byte[] encodeFamily(DtcCatalogFamily family, Map<ResourceLocation, byte[]> entries) {
        Objects.requireNonNull(family, "catalog family");
        Objects.requireNonNull(entries, "resource entries");
        // Sorting again by the plain String makes the output independent of the order of the given
        // map.
        Map<String, byte[]> sorted = new TreeMap<>();
        entries.forEach((id, bytes) -> {
            String key = Objects.requireNonNull(id, "resource id").toString();
            // Two distinct keys whose ids render to the same string would collapse into one entry,
            // so this is rejected instead of silently keeping one.
            if (sorted.put(key, Objects.requireNonNull(bytes, "resource bytes " + key)) != null) {
                throw new IllegalArgumentException("duplicate reload resource " + key);
            }
        });
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian, which matches the default byte order of the
        // ByteBuffer in decode.
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.write(MAGIC);
            writeString(out, family.stableId());
            out.writeInt(sorted.size());
            for (Map.Entry<String, byte[]> entry : sorted.entrySet()) {
                writeString(out, entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
        } catch (IOException exception) {
            // ByteArrayOutputStream does not fail on write, so this only satisfies the checked
            // signature. The IllegalArgumentException from writeString passes through unchanged.
            throw new UncheckedIOException(exception);
        }
        return buffer.toByteArray();
    }

    public static Map<ResourceLocation, byte[]> decodeFamily(DtcCatalogFamily family, byte[] bytes) {
        // Uses DEFAULT_LIMITS. decode already rejects unsorted ids, duplicate ids and trailing
        // bytes, but unlike requireCanonicalFamily it does not compare a re-encoding.
        return decode(family, bytes, DtcReloadFamilySources.DEFAULT_LIMITS);
    }

    /**
     * Throws unless the bytes are exactly the canonical encoding of this family within the
     * limits: magic, family id, sorted unique ids, no trailing bytes.
     */
    public static void requireCanonicalFamily(DtcCatalogFamily family, byte[] bytes, DtcReloadFamilySources.Limits limits) {
        Map<ResourceLocation, byte[]> entries = decode(family, bytes, limits);
        // The round trip catches what the parse alone does not. For example, malformed UTF-8 in an
        // id is replaced while decoding to String, so the re-encoded bytes differ and the input is
        // refused.
        if (!Arrays.equals(encodeFamily(family, entries), bytes)) {
            throw new IllegalArgumentException("reload family is not canonical: " + family.stableId());
        }
    }

    private static Map<ResourceLocation, byte[]> decode(DtcCatalogFamily family, byte[] bytes,
                                                        DtcReloadFamilySources.Limits limits) {
        Objects.requireNonNull(family, "catalog family");
        Objects.requireNonNull(bytes, "family bytes");
        Objects.requireNonNull(limits, "limits");
        try {
            // A wrapped buffer is big-endian by default. Every get past the end throws
            // BufferUnderflowException, which the catch below turns into "truncated".
            ByteBuffer in = ByteBuffer.wrap(bytes);
            byte[] magic = new byte[MAGIC.length];
            in.get(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IllegalArgumentException("not a reload family encoding");
            // The family id is capped with the same limit as resource ids.
            if (!family.stableId().equals(readString(in, limits.maxResourceIdBytes()))) {
                throw new IllegalArgumentException("reload family id differs from " + family.stableId());
            }
            int count = in.getInt();
            // Bounding the count before the loop stops a corrupt or negative count from driving
            // the loop.
            if (count < 0 || count > limits.maxResourceEntries()) {
                throw new IllegalArgumentException("reload family entry count out of range: " + family.stableId());
            }
            // LinkedHashMap keeps the entries in the sorted wire order.
            Map<ResourceLocation, byte[]> entries = new LinkedHashMap<>();
            String previous = null;
            for (int index = 0; index < count; index++) {
                String key = readString(in, limits.maxResourceIdBytes());
                // The strict >= rejects both disorder and repeats. For example, "a:x" followed by
                // "a:x" gives compareTo 0 and is refused. String.compareTo is the same order that
                // encodeFamily's TreeMap uses.
                if (previous != null && previous.compareTo(key) >= 0) {
                    throw new IllegalArgumentException("reload family ids are not sorted and unique");
                }
                previous = key;
                int length = in.getInt();
                // The length is checked against remaining() before allocating, so a forged length
                // cannot request more memory than the input holds. Each payload is also capped by
                // maxFamilyBytes.
                if (length < 0 || length > in.remaining() || length > limits.maxFamilyBytes()) {
                    throw new IllegalArgumentException("reload resource length out of range: " + key);
                }
                byte[] payload = new byte[length];
                in.get(payload);
                ResourceLocation id = ResourceLocation.m_135820_(key);
                // A null from m_135820_ is reported as an invalid id instead of being stored as a
                // null key.
                if (id == null) throw new IllegalArgumentException("invalid reload resource id " + key);
                entries.put(id, payload);
            }
            if (in.hasRemaining()) throw new IllegalArgumentException("trailing bytes in reload family");
            return entries;
        } catch (java.nio.BufferUnderflowException exception) {
            throw new IllegalArgumentException("truncated reload family " + family.stableId(), exception);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        // The length travels as an unsigned 16-bit value. 65535 is written as 0xFFFF and read back
        // through Short.toUnsignedInt as 65535.
        if (utf8.length > 0xFFFF) throw new IllegalArgumentException("reload id too long");
        out.writeShort(utf8.length);
        out.write(utf8);
    }

    private static String readString(ByteBuffer in, int maximum) {
        int length = Short.toUnsignedInt(in.getShort());
        // The cap is checked before the array is allocated, so an oversized length fails without
        // allocating.
        if (length > maximum) throw new IllegalArgumentException("reload id exceeds its byte cap");
        byte[] utf8 = new byte[length];
        in.get(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
    }
}
