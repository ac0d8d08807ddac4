package com.ixnovik.cities.zerfall;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.calsator.world.port211.Port211;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decay variants of catalog parts, shipped as resources inside the jar and served as an overlay.
 * Each part is bound to its catalog bytes by a SHA-256 pair, so catalog bytes with an unknown
 * digest never receive a decayed variant: the catalog part is then used unchanged.
 */
public final class ZerfallOverlay {

    /**
     * Index keys are catalog resource names as produced by the template's resource id, and each
     * value holds two lowercase hex digests separated by one space.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("DTC_ZERFALL");
    private static final String INDEX = "/data/b7_cities/zerfall/zerfall_162_02.json";
    private static final String VARIANTS = "/data/b7_cities/zerfall/parts/";

    /** Catalog resource → "baseSha256 decayedSha256"; loaded once, empty when the index is absent. */
    private static volatile Map<String, String> index;
    /** Decayed bytes by part digest, read once. */
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
    /**
     * HexFormat.of() yields lowercase hex, so digests in the index and variant file names must be
     * lowercase to ever match.
     */
    private static final HexFormat HEX = HexFormat.of();
    /** The template whose payload is currently being decoded, recorded on the loading thread. */
    private static final ThreadLocal<String> RESOURCE = new ThreadLocal<>();

    private ZerfallOverlay() {
    }

    /** Records which template is being decoded so its bytes can be swapped for the decayed variant. */
    public static byte[] compressedPayload(BuildingNbtTemplate template) {
        // Each template gets its own recording on the calling thread; readCompressed on that same
        // thread consumes it.
        RESOURCE.set(template.resource().toString());
        return template.compressedPayload();
    }

    /** Reads a compressed NBT, serving the decayed variant when — and only when — the catalog
     bytes carry the exact digest the overlay was built against. */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accountant) throws IOException {
        String resource = RESOURCE.get();
        // Cleared before anything can throw, so a recording serves at most one read and never
        // leaks into an unrelated later decode on this thread.
        RESOURCE.remove();
        // The whole stream is buffered because the digest must cover every catalog byte before
        // choosing which bytes to decode.
        byte[] bytes = stream.readAllBytes();
        return Port211.readCompressed(new ByteArrayInputStream(variant(resource, bytes)), accountant);
    }

    /** The bytes to decode for a catalog part: the decayed variant on a verified digest pair,
     *  the catalog bytes unchanged for any other stream — never anything else. */
    public static byte[] variant(String resource, byte[] bytes) {
        try {
            if (resource == null) return bytes;
            String entry = index().get(resource);
            if (entry == null) return bytes;
            int space = entry.indexOf(' ');
            // An entry without a space makes substring throw, which the catch below turns into the
            // unchanged catalog bytes.
            if (!entry.substring(0, space).equals(sha256(bytes))) return bytes; // different catalog bytes
            String decayed = entry.substring(space + 1);
            // Failed loads are cached as empty arrays, so a missing or bad variant is warned once
            // per digest and never retried.
            byte[] variant = CACHE.computeIfAbsent(decayed, ZerfallOverlay::load);
            // An empty array only marks a failed load; it is never decoded.
            return variant.length == 0 ? bytes : variant;
        } catch (RuntimeException e) {
            // Overlay trouble must never cost the original template.
            LOGGER.warn("DTC_ZERFALL_VARIANT_UNAVAILABLE {}; catalog part used unchanged", e.toString());
            return bytes;
        }
    }

    private static byte[] load(String decayedHash) {
        try (var stream = ZerfallOverlay.class.getResourceAsStream(VARIANTS + decayedHash + ".nbt")) {
            if (stream == null) {
                LOGGER.warn("DTC_ZERFALL_VARIANT_MISSING {}", decayedHash);
                return new byte[0];
            }
            byte[] bytes = stream.readAllBytes();
            // The variant must hash to its own file name, so a misnamed or altered resource is
            // never served.
            if (!sha256(bytes).equals(decayedHash)) {
                LOGGER.warn("DTC_ZERFALL_VARIANT_DIGEST_MISMATCH {}", decayedHash);
                return new byte[0];
            }
            return bytes;
        } catch (IOException e) {
            // An unreadable variant falls back to the catalog part.
            LOGGER.warn("DTC_ZERFALL_VARIANT_UNREADABLE {} {}", decayedHash, e.toString());
            return new byte[0];
        }
    }

    static Map<String, String> index() {
        // Double-checked loading: the volatile field is read once here, and the lock is only taken
        // until the first load publishes a map.
        Map<String, String> loaded = index;
        if (loaded != null) {
            return loaded;
        }
        synchronized (ZerfallOverlay.class) {
            if (index != null) {
                return index;
            }
            Map<String, String> map = new ConcurrentHashMap<>();
            try (var stream = ZerfallOverlay.class.getResourceAsStream(INDEX)) {
                if (stream != null) {
                    JsonObject root = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    root.getAsJsonObject("parts").entrySet().forEach(entry -> {
                        JsonObject value = entry.getValue().getAsJsonObject();
                        map.put(entry.getKey(), value.get("base").getAsString() + ' ' + value.get("decayed").getAsString());
                    });
                    LOGGER.info("DTC_ZERFALL_INDEX_LOADED package={} buildings={} parts={}",
                            root.get("package").getAsString(), root.get("buildings").getAsInt(), map.size());
                } else {
                    LOGGER.warn("DTC_ZERFALL_INDEX_MISSING {}", INDEX);
                }
            } catch (RuntimeException | IOException e) {
                // A broken overlay index leaves the overlay empty instead of failing the catalog loader.
                LOGGER.warn("DTC_ZERFALL_INDEX_INVALID {}", e.toString());
                // All or nothing: entries parsed before a failure are dropped rather than served
                // from a partial index.
                map.clear();
            }
            // Published as an immutable copy, so readers on other threads never see later changes.
            index = Map.copyOf(map);
            return index;
        }
    }

    static String sha256(byte[] bytes) {
        try {
            // A fresh MessageDigest per call, since instances hold state and this runs on any
            // loading thread.
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
