/*
 * Loads a table of persisted-to-candidate worldgen root pairs from a reload's staged resources and
 * freezes it into an unmodifiable sorted map. load throws IllegalStateException, which rejects the
 * reload, in these cases: the resource comes from another pack, is empty or larger than MAX_BYTES,
 * or has the wrong schema; or it holds a root that is not a digest, a self-pair, a repeated pair,
 * or more than MAX_PAIRS pairs. A missing resource yields an empty table. The map is the only
 * state and is never modified after construction.
 */
package com.ixnovik.cities.natural.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixnovik.cities.catalog.CatalogSignatures;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The legacy (non-V4) worldgen root compatibility table of a staged reload: which earlier
 * biome/worldgen roots a staged root is known to stand for. It is read from the DTC pack and
 * checked in full during a reload's prepare step, so a malformed table or one from another pack
 * rejects the reload before anything is applied. Without the resource there is no legacy
 * compatibility, and only identical roots match.
 */
public final class LegacyNaturalBiomeWorldgenRootCompatibility {
    public static final ResourceLocation RESOURCE_ID = ResourceLocation.fromNamespaceAndPath(
            "b7_cities", "natural/legacy_worldgen_root_compatibility.json");
    public static final String SCHEMA = "dtc-cities-legacy-worldgen-root-compatibility-v1";
    /**
     * Must equal the source pack id reported for the resource; a table from any other pack rejects
     * the reload.
     */
    static final String SOURCE_PACK_ID = "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";
    /**
     * Read cap: load reads one byte past it, so an oversized file is detected without reading it
     * all.
     */
    static final int MAX_BYTES = 1024 * 1024;
    static final int MAX_PAIRS = 4096;

    /**
     * Maps each persisted root to the candidates it may stand for. Both the map and its sets are
     * sorted and unmodifiable.
     */
    private final Map<String, Set<String>> candidatesByPersisted;

    private LegacyNaturalBiomeWorldgenRootCompatibility(Map<String, Set<String>> candidatesByPersisted) {
        this.candidatesByPersisted = candidatesByPersisted;
    }

    /**
     * Loads and validates the table from the given (staged) resources: schema, lowercase SHA-256
     * roots only, no root mapped to itself, no repeated pair and at most {@value #MAX_PAIRS}
     * pairs.
     */
    public static LegacyNaturalBiomeWorldgenRootCompatibility load(ResourceManager resources) {
        Objects.requireNonNull(resources, "staged resource manager");
        Optional<Resource> found = resources.m_213713_(RESOURCE_ID);
        // An empty result means there is no table, so no persisted root has legacy candidates.
        if (found.isEmpty()) {
            return new LegacyNaturalBiomeWorldgenRootCompatibility(Map.of());
        }
        Resource resource = found.get();
        // The origin is checked before reading, so a table from another pack is refused without
        // being parsed.
        if (!SOURCE_PACK_ID.equals(Port211.sourcePackId(resource, RESOURCE_ID))) {
            throw new IllegalStateException("Datapack reload rejected before apply: legacy worldgen root "
                    + "compatibility is not supplied by the Cities pack");
        }
        byte[] bytes;
        try (InputStream input = resource.m_215507_()) {
            // Example: with the 1 MiB cap, a 2 MiB file yields 1 048 577 bytes and is rejected by
            // the length check.
            bytes = input.readNBytes(MAX_BYTES + 1);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read legacy worldgen root compatibility", failure);
        }
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalStateException("Legacy worldgen root compatibility is empty or exceeds its bound");
        }
        Map<String, Set<String>> pairs = new TreeMap<>();
        int count = 0;
        try {
            // A missing field reads as null, and using it throws NullPointerException, which the
            // catch below reports as malformed.
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!SCHEMA.equals(root.get("schema").getAsString())) {
                throw new IllegalStateException("Unsupported legacy worldgen root compatibility schema");
            }
            for (JsonElement element : root.getAsJsonArray("roots")) {
                JsonObject pair = element.getAsJsonObject();
                String persisted = requireSha256(pair.get("persisted").getAsString());
                String candidate = requireSha256(pair.get("candidate").getAsString());
                if (persisted.equals(candidate)) {
                    throw new IllegalStateException("Legacy worldgen root compatibility maps a root to itself");
                }
                // The count is checked before insertion, so the map never holds more than
                // MAX_PAIRS pairs.
                if (++count > MAX_PAIRS) {
                    throw new IllegalStateException("Legacy worldgen root compatibility exceeds " + MAX_PAIRS + " pairs");
                }
                // TreeSet.add returns false when the candidate is already listed under this
                // persisted root. Example: pairs (a, b) and (a, c) are accepted, but (a, b) twice
                // throws.
                if (!pairs.computeIfAbsent(persisted, key -> new TreeSet<>()).add(candidate)) {
                    throw new IllegalStateException("Legacy worldgen root compatibility repeats a pair");
                }
            }
        } catch (JsonParseException | NullPointerException | UnsupportedOperationException
                | ClassCastException malformed) {
            throw new IllegalStateException("Legacy worldgen root compatibility is malformed", malformed);
        }
        Map<String, Set<String>> frozen = new TreeMap<>();
        // Each set is wrapped unmodifiable, and the builder map stays local, so the instance
        // cannot be changed after load returns.
        pairs.forEach((persisted, candidates) -> frozen.put(persisted, Collections.unmodifiableSet(candidates)));
        return new LegacyNaturalBiomeWorldgenRootCompatibility(Collections.unmodifiableMap(frozen));
    }

    private static String requireSha256(String value) {
        // CatalogSignatures.isSha256 decides which values are accepted. The value is returned
        // unchanged so the check can be used inline.
        if (!CatalogSignatures.isSha256(value)) {
            throw new IllegalStateException("Legacy worldgen root is not a lowercase SHA-256 digest");
        }
        return value;
    }
}
