/*
 * Derives one SHA-256 content hash for an asset from its canonical definition and the bytes of its
 * structure parts. Along the way it checks that the supplied payloads match the declared parts one
 * to one. Because the definition is re-encoded through DtcJson, field order and whitespace in the
 * source do not change the result.
 */
package de.quavero.settlements.common.crypto;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.StructurePart;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Content hash of an asset: the canonical definition JSON without its own content_hash, followed by
 * every structure part (bundle path and payload digest) in declared order.
 */
public final class ContentHash {
    private static final byte[] DOMAIN = "DTC-ASSET-CONTENT-V1\0".getBytes(StandardCharsets.UTF_8);

    private ContentHash() {}

    /**
     * The payload map must hold exactly the declared bundle paths; a part that declares its own
     * sha256 must match its payload. Violations throw IllegalArgumentException.
     */
    public static String compute(AssetDefinition asset, Map<String, byte[]> payloads) {
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(payloads, "payloads");
        JsonObject definition = JsonParser.parseString(DtcJson.encodeAssetDefinition(asset)).getAsJsonObject();
        // Dropped so the hash never covers itself; the edited tree is canonicalised again when it
        // is written below.
        definition.remove("content_hash");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fixed prefix ending in a zero byte, which keeps these digests apart from SHA-256 taken
        // over other inputs.
        out.writeBytes(DOMAIN);
        out.writeBytes(DtcJson.toJsonBytes(definition));
        Set<String> seen = new HashSet<>();
        for (StructurePart part : asset.structureParts()) {
            String path = part.bundlePath();
            if (path == null || !seen.add(path)) {
                throw new IllegalArgumentException("duplicate or missing structure path " + path);
            }
            byte[] payload = payloads.get(path);
            // An empty payload counts as missing.
            if (payload == null || payload.length == 0) {
                throw new IllegalArgumentException("missing structure payload " + path);
            }
            String digest = Hashing.sha256(payload);
            // Declared digests are compared as exact text, so they must be the lowercase hex that
            // Hashing produces.
            if (part.sha256() != null && !part.sha256().equals(digest)) {
                throw new IllegalArgumentException("structure payload " + path + " differs from its declared sha256");
            }
            // Each part adds a zero byte, its UTF-8 path, a zero byte and its 64-character hex
            // digest, so reordering the parts changes the hash.
            out.write(0);
            out.writeBytes(path.getBytes(StandardCharsets.UTF_8));
            out.write(0);
            out.writeBytes(digest.getBytes(StandardCharsets.US_ASCII));
        }
        // Runs after the loop because only then is every declared path in seen; any extra payload
        // key fails.
        if (!seen.containsAll(payloads.keySet())) {
            throw new IllegalArgumentException("structure payloads name undeclared parts");
        }
        return Hashing.sha256(out.toByteArray());
    }
}
