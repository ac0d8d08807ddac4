/*
 * Builds a SHA-256 identity for the running server's Overworld generation setup. capture encodes
 * the Overworld chunk generator and its noise settings to JSON, captures three worldgen registries
 * and a fixed list of biome tags, and obtains a materializer root digest. sha256Encoded checks
 * each part against a fixed contract, puts them into one root JSON object and streams its
 * canonical form through CanonicalSink into a MessageDigest after the DOMAIN prefix. The canonical
 * form sorts object keys and is capped by node count, nesting depth, character count and UTF-8
 * byte count. Every contract breach throws IllegalArgumentException, and the class keeps no state
 * between calls.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Cryptographic material identity of the active biome-domain generation root.
 */
public final class NaturalBiomeWorldgenRoot {
    /**
     * SCHEMA and REVISION are written into the hashed root object, so changing either one changes
     * every digest this class produces.
     */
    public static final String SCHEMA = "dtc-cities-natural-biome-worldgen-root-v3";
    public static final int REVISION = 3;
    public static final int PROVIDER_WORLDGEN_REVISION = 1;
    public static final String MINECRAFT_CONTRACT_VERSION = "26.1.2";
    public static final String NEOFORGE_CONTRACT_VERSION = "26.1.2.98";
    /**
     * Fed to the digest before the canonical JSON in sha256Encoded and sha256Canonical. The
     * trailing NUL keeps the prefix from running into the JSON text, and changing these bytes
     * changes every root digest.
     */
    private static final byte[] DOMAIN = "dtc-cities:natural-biome-worldgen-root:v3\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Accepts exactly 64 lowercase hex characters, so an uppercase or truncated digest passed as
     * the materializer root is rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * validateGeneratorContract compares the encoded generator's type with this value to decide
     * whether the V4 field sets and expected strings apply.
     */
    private static final String EXPECTED_GENERATOR_TYPE =
            "b7_biomes:overworld_noise";
    private static final String EXPECTED_V4_GENERATOR_TYPE =
            "b7_biomes:overworld_noise_v4";
    private static final String EXPECTED_BIOME_SOURCE_TYPE =
            "b7_biomes:macro_regions";
    private static final String EXPECTED_V4_BIOME_SOURCE_TYPE =
            "b7_biomes:macro_regions_v4";
    private static final String EXPECTED_NATIVE_SOURCE_TYPE = "minecraft:multi_noise";
    private static final String EXPECTED_OVERWORLD = "minecraft:overworld";
    private static final String EXPECTED_V4_SETTINGS = "b7_biomes:dtc_overworld_v4";
    /**
     * Entry caps apply both when registries are captured and again when the encoded maps are
     * normalized, so neither an empty registry nor one with more than 4,096 entries can be hashed.
     */
    static final int MAX_REGISTRY_ENTRIES = 4_096;
    static final int MAX_TAG_MEMBERS = 4_096;
    /**
     * Counts callback visits in inlineDensityHolders and node visits in validateNestedDensityNode.
     * Each of the two walks gets its own counter, so each walk has the full budget.
     */
    static final int MAX_DENSITY_GRAPH_NODES = 1_000_000;
    /**
     * MAX_JSON_NODES counts every element appendCanonical opens, including nulls and primitives,
     * and MAX_JSON_DEPTH caps how many frames may sit on its stack at once.
     */
    static final int MAX_JSON_NODES = 4_000_000;
    static final int MAX_JSON_DEPTH = 4_096;
    /** A 64 MiB resident character (UTF-16) and 96 MiB UTF-8 streaming envelope. */
    static final int MAX_CANONICAL_CHARACTERS = 64 * 1024 * 1024;
    /**
     * A single UTF-16 character can need up to three UTF-8 bytes. Text that is mostly non-ASCII
     * can therefore reach this byte cap well before the character cap.
     */
    static final int MAX_CANONICAL_UTF8_BYTES = 96 * 1024 * 1024;
    /**
     * requireExactObject compares key sets for equality, so both a missing key and any extra key
     * fail. The V4 sets differ only by requires_city_plan.
     */
    private static final Set<String> GENERATOR_FIELDS = Set.of(
            "type", "biome_source", "settings");
    private static final Set<String> V4_GENERATOR_FIELDS = Set.of(
            "type", "biome_source", "settings", "requires_city_plan");
    private static final Set<String> BIOME_SOURCE_FIELDS = Set.of(
            "type", "native_overworld", "pine_forest", "burnt_forest", "desert",
            "snow", "radioactive_wasteland");
    private static final Set<String> V4_BIOME_SOURCE_FIELDS = Set.of(
            "type", "native_overworld", "pine_forest", "burnt_forest", "desert",
            "snow", "radioactive_wasteland", "requires_city_plan");
    private static final Set<String> NATIVE_SOURCE_FIELDS = Set.of("type", "preset");
    /**
     * Each key must hold a JSON string equal to its value in the encoded biome source. Map.of
     * iteration order is unspecified, which only affects which mismatch is reported first.
     */
    private static final Map<String, String> EXPECTED_BIOME_HOLDERS = Map.of(
            "pine_forest", "b7_biomes:pine_forest",
            "burnt_forest", "b7_biomes:burnt_forest",
            "desert", "b7_biomes:desert",
            "snow", "b7_biomes:snow",
            "radioactive_wasteland", "b7_biomes:radioactive_wasteland");
    /**
     * These four tags are captured first, then DTC_TAGS. The tag map is later re-sorted into a
     * TreeMap, so this order does not reach the digest.
     */
    private static final List<TagKey<Biome>> NATIVE_TAGS = List.of(
            BiomeTags.f_207603_, BiomeTags.f_207602_,
            BiomeTags.f_207605_, BiomeTags.f_207604_);
    /**
     * One tag per role, in the order DtcBiomeRole.ordered() returns.
     */
    private static final List<TagKey<Biome>> DTC_TAGS = DtcBiomeRole.ordered().stream()
            .map(DtcBiomeRole::tagKey).toList();
    /**
     * This must stay below NATIVE_TAGS and DTC_TAGS because static fields initialize in textual
     * order. expectedTagIds reads both lists and would see null if it ran first.
     */
    private static final Set<String> EXPECTED_TAG_IDS = expectedTagIds();
    /**
     * The captured registry map must have exactly these three keys, which are the same three that
     * capture builds.
     */
    private static final Set<String> EXPECTED_WORLDGEN_REGISTRY_IDS = Set.of(
            Registries.f_257040_.m_135782_().toString(),
            Registries.f_256865_.m_135782_().toString(),
            Registries.f_273919_.m_135782_().toString());

    /**
     * Never instantiated; every member is static.
     */
    private NaturalBiomeWorldgenRoot() {
    }

    /**
     * Uses the server's own registry access and resource manager and passes no class projection to
     * the materialization check.
     */
    public static String sha256(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return sha256(server, server.m_206579_(), server.m_177941_());
    }

    /** Root digest together with the materializer root it covers. */
    public static Capture capture(MinecraftServer server) {
        // Returns the root digest and the materializer root it was built from, so callers can
        // record both without hashing twice.
        Objects.requireNonNull(server, "server");
        return capture(server, server.m_206579_(),
                server.m_177941_(), null);
    }

    /**
     * Immutable pair of the two lowercase hex digests that capture produced.
     */
    public static final class Capture {
        private final String rootSha256;
        private final String materializationRootSha256;

        private Capture(String rootSha256, String materializationRootSha256) {
            this.rootSha256 = rootSha256;
            this.materializationRootSha256 = materializationRootSha256;
        }

        public String rootSha256() { return rootSha256; }
        public String materializationRootSha256() { return materializationRootSha256; }
    }

    /**
     * Overloads narrow to capture, with the server's resource manager and then a null projection
     * filled in when absent.
     */
    static String sha256(MinecraftServer server, HolderLookup.Provider registries) {
        return sha256(server, registries, server.m_177941_());
    }

    static String sha256(MinecraftServer server, HolderLookup.Provider registries,
            ResourceManager resources) {
        return sha256(server, registries, resources, null);
    }

    static String sha256(MinecraftServer server, HolderLookup.Provider registries,
            ResourceManager resources,
            SurfaceGenerationCompatibility.ClassProjection projection) {
        // Computes the full Capture and keeps only the root digest.
        return capture(server, registries, resources, projection).rootSha256();
    }

    /**
     * The registries parameter is used only for the biome tag lookup and the materialization
     * contract. Generator encoding and the three worldgen registries always come from the server's
     * own frozen registry access.
     */
    private static Capture capture(MinecraftServer server, HolderLookup.Provider registries,
            ResourceManager resources,
            SurfaceGenerationCompatibility.ClassProjection projection) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(registries, "registry lookup");
        Objects.requireNonNull(resources, "resource manager");
        // The Overworld level must already exist; without it there is no generator to describe.
        ServerLevel level = Objects.requireNonNull(server.m_129783_(), "server overworld");
        ChunkGenerator generator = Objects.requireNonNull(
                level.m_7726_().m_8481_(), "Overworld chunk generator");
        // Only noise-based generators can supply the noise settings the root includes, so any
        // other generator is rejected before any encoding.
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
            throw new IllegalArgumentException(
                    "DTC natural cities require a noise-based Overworld generator");
        }

        RegistryAccess.Frozen active = server.m_206579_();
        // Registry-aware JSON ops are shared by the generator, the settings and every registry
        // capture, so registry references encode against one snapshot.
        RegistryOps<JsonElement> encode = Port211.ops(active, JsonOps.INSTANCE);
        JsonElement generatorJson;
        JsonElement settingsJson;
        // Any codec failure for either value is wrapped into a single contract error, with the
        // codec's exception kept as the cause.
        try {
            generatorJson = Port211.getOrThrow(
                    ChunkGenerator.f_62136_.encodeStart(encode, generator));
            // The settings value is read from the generator itself, so the settings that are
            // hashed are the ones this generator carries.
            NoiseGeneratorSettings settings = Objects.requireNonNull(
                    noise.m_224341_().m_203334_(), "Overworld noise generator settings");
            settingsJson = Port211.getOrThrow(
                    NoiseGeneratorSettings.f_64430_.encodeStart(encode, settings));
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException(
                    "Could not encode the complete active Overworld generator contract", failure);
        }
        // Map.of rejects duplicate keys, and the three registry identifiers differ. The keys are
        // exactly EXPECTED_WORLDGEN_REGISTRY_IDS, which normalizeWorldgenRegistries later
        // requires.
        Map<String, JsonElement> worldgenRegistries = Map.of(
                Registries.f_257040_.m_135782_().toString(),
                captureDensityFunctionRegistry(active, encode),
                Registries.f_256865_.m_135782_().toString(),
                captureRegistry(active, encode, Registries.f_256865_,
                        NormalNoise.NoiseParameters.f_192851_, "noise-parameter"),
                Registries.f_273919_.m_135782_().toString(),
                captureRegistry(active, encode,
                        Registries.f_273919_,
                        MultiNoiseBiomeSourceParameterList.f_273907_,
                        "multi-noise biome-source parameter"));
        // Biome tags are resolved through the caller's lookup rather than the server's registry
        // access.
        HolderLookup.RegistryLookup<Biome> biomes =
                registries.m_255025_(Registries.f_256952_);
        String materializerRoot;
        // A V4 generator that requires the city plan gets the fixed v4MaterializationRootSha256
        // value. Every other generator must pass NaturalCityMaterializationContract.verifyAndRoot,
        // whose result must later satisfy requireSha256.
        if (noise instanceof DtcV4ChunkGenerator v4
                && v4.requiresCityPlan()) {
            materializerRoot = v4MaterializationRootSha256();
        } else {
            materializerRoot =
                    NaturalCityMaterializationContract.verifyAndRoot(
                            resources, registries, generator, null, projection);
        }
        // The planner revision is fixed at 1 here. Changing it changes the
        // dtc_natural_city_planner_revision field and therefore the digest.
        String rootSha = sha256Encoded(
                PROVIDER_WORLDGEN_REVISION, 1,
                MINECRAFT_CONTRACT_VERSION, NEOFORGE_CONTRACT_VERSION,
                generatorJson, settingsJson, worldgenRegistries,
                captureTagMembers(biomes), materializerRoot);
        return new Capture(rootSha, materializerRoot);
    }

    /**
     * Pure function of its arguments: it validates and normalizes each input, builds one JSON root
     * and hashes it, so equal inputs always give the same hex digest.
     */
    static String sha256Encoded(int providerWorldgenRevision,
            int plannerRevision, String minecraftVersion, String neoForgeVersion,
            JsonElement overworldGenerator, JsonElement overworldNoiseSettings,
            Map<String, JsonElement> worldgenRegistries,
            Map<String, ? extends Collection<String>> biomeTagMembers,
            String materializerRootSha256) {
        // Revisions of zero or below are rejected; for example, passing 0 as the planner revision
        // throws before any JSON is built.
        int worldgenRevision = requirePositiveRevision(
                providerWorldgenRevision, "provider worldgen");
        int requiredPlannerRevision = requirePositiveRevision(
                plannerRevision, "DTC natural-city planner");
        String minecraft = requireText(minecraftVersion, "Minecraft contract version");
        String neoForge = requireText(neoForgeVersion, "NeoForge contract version");
        String materializerRoot = requireSha256(
                materializerRootSha256, "natural-city materializer root");
        JsonElement generator = Objects.requireNonNull(
                overworldGenerator, "encoded Overworld generator");
        JsonElement noiseSettings = Objects.requireNonNull(
                overworldNoiseSettings, "encoded Overworld noise settings");
        // The generator JSON must match the exact contract shape, but the noise settings are only
        // checked to be an object; their contents are hashed as encoded.
        validateGeneratorContract(generator);
        if (!noiseSettings.isJsonObject()) {
            throw new IllegalArgumentException(
                    "Directly encoded Overworld noise settings must be a JSON object");
        }
        // Both normalizers return Map.copyOf results, whose iteration order is unspecified. This
        // does not affect the digest because appendCanonical sorts every object's keys.
        Map<String, JsonElement> registries = normalizeWorldgenRegistries(
                worldgenRegistries);
        Map<String, List<String>> tags = normalizeTagMembers(biomeTagMembers);
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("revision", Integer.valueOf(REVISION));
        // These provider contract strings are constants inside the hashed object, so editing them
        // changes every root digest.
        root.addProperty("provider_contract_schema",
                "dtc-cities-dtc-biomes-contract-v1");
        root.addProperty("provider_contract_version", "0.1.0-split");
        root.addProperty("provider_worldgen_revision", Integer.valueOf(worldgenRevision));
        root.addProperty("dtc_natural_city_planner_revision",
                Integer.valueOf(requiredPlannerRevision));
        root.addProperty("minecraft_contract_version", minecraft);
        root.addProperty("neoforge_contract_version", neoForge);
        root.addProperty("materializer_root_sha256", materializerRoot);
        root.add("overworld_chunk_generator", generator);
        root.add("overworld_noise_settings", noiseSettings);
        JsonObject registryObject = new JsonObject();
        registries.forEach(registryObject::add);
        root.add("referenced_worldgen_registries", registryObject);
        JsonObject tagObject = new JsonObject();
        // Member arrays keep the sorted order from normalizeTagMembers. appendCanonical sorts
        // object keys but never array elements, so array order is part of the digest.
        tags.forEach((id, members) -> {
            JsonArray values = new JsonArray();
            members.forEach(values::add);
            tagObject.add(id, values);
        });
        root.add("biome_tags", tagObject);

        // The sink is given no StringBuilder, so the canonical text is never kept in memory; it is
        // counted and hashed in pieces.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            appendCanonical(new CanonicalSink(null, digest,
                    MAX_CANONICAL_CHARACTERS, MAX_CANONICAL_UTF8_BYTES),
                    root, MAX_JSON_NODES);
            // HexFormat.of() formats in lowercase, so the result matches the SHA256 pattern that
            // requireSha256 enforces elsewhere.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missingSha256) {
            throw new IllegalStateException("JVM has no SHA-256 implementation",
                    missingSha256);
        }
    }

    /** Canonical JSON text of a value, under the same bounds as the production hash. */
    static String canonicalJson(JsonElement value) {
        // Uses the same traversal and caps as the hash but writes only to the StringBuilder,
        // without the DOMAIN prefix. The UTF-8 byte cap is still counted even though no digest is
        // fed.
        StringBuilder out = new StringBuilder(4096);
        appendCanonical(new CanonicalSink(out, null,
                MAX_CANONICAL_CHARACTERS, MAX_CANONICAL_UTF8_BYTES),
                Objects.requireNonNull(value, "JSON value"), MAX_JSON_NODES);
        return out.toString();
    }

    /** Domain-separated streaming SHA-256 of a value's canonical JSON under caller-chosen bounds. */
    static String sha256Canonical(JsonElement value, int maxNodes,
            int maxCanonicalCharacters, int maxCanonicalUtf8Bytes) {
        // Hashes DOMAIN followed by the canonical bytes, as sha256Encoded does, but takes any
        // value and lets the caller choose all three caps.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            appendCanonical(new CanonicalSink(null, digest,
                    maxCanonicalCharacters, maxCanonicalUtf8Bytes),
                    Objects.requireNonNull(value, "JSON value"), maxNodes);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missingSha256) {
            throw new IllegalStateException("JVM has no SHA-256 implementation",
                    missingSha256);
        }
    }

    /**
     * Chooses the V4 or plain shape by looking at the type field first, then requires that shape
     * exactly. A plain generator that also has requires_city_plan therefore fails on its field
     * set.
     */
    private static void validateGeneratorContract(JsonElement encoded) {
        if (!encoded.isJsonObject()) {
            throw new IllegalArgumentException("Overworld generator must be a JSON object");
        }
        JsonObject candidate = encoded.getAsJsonObject();
        boolean packedEarly = candidate.has("type")
                && EXPECTED_V4_GENERATOR_TYPE.equals(candidate.get("type").getAsString());
        JsonObject generator = requireExactObject(encoded,
                packedEarly ? V4_GENERATOR_FIELDS : GENERATOR_FIELDS,
                "Overworld generator");
        requireString(generator, "type",
                packedEarly ? EXPECTED_V4_GENERATOR_TYPE : EXPECTED_GENERATOR_TYPE);
        requireString(generator, "settings",
                packedEarly ? EXPECTED_V4_SETTINGS : EXPECTED_OVERWORLD);
        // In the V4 shape the flag must be a JSON primitive reading as true; false or an object in
        // that field throws.
        if (packedEarly && (!generator.get("requires_city_plan").isJsonPrimitive()
                || !generator.get("requires_city_plan").getAsBoolean())) {
            throw new IllegalArgumentException(
                    "V4 Overworld generator must require the early Cities plan");
        }
        JsonObject biomeSource = requireExactObject(generator.get("biome_source"),
                packedEarly ? V4_BIOME_SOURCE_FIELDS : BIOME_SOURCE_FIELDS,
                "Overworld biome source");
        requireString(biomeSource, "type",
                packedEarly ? EXPECTED_V4_BIOME_SOURCE_TYPE : EXPECTED_BIOME_SOURCE_TYPE);
        if (packedEarly && (!biomeSource.get("requires_city_plan").isJsonPrimitive()
                || !biomeSource.get("requires_city_plan").getAsBoolean())) {
            throw new IllegalArgumentException(
                    "V4 Overworld biome source must require the early Cities plan");
        }
        // Checks each of the five biome fields for its fixed biome identifier string.
        for (Map.Entry<String, String> holder : EXPECTED_BIOME_HOLDERS.entrySet()) {
            requireString(biomeSource, holder.getKey(), holder.getValue());
        }
        // The nested native source must have exactly type and preset, and both must match the
        // fixed strings.
        JsonObject nativeOverworld = requireExactObject(
                biomeSource.get("native_overworld"), NATIVE_SOURCE_FIELDS,
                "native Overworld biome source");
        requireString(nativeOverworld, "type", EXPECTED_NATIVE_SOURCE_TYPE);
        requireString(nativeOverworld, "preset", EXPECTED_OVERWORLD);
    }

    /** Fixed materializer root for generators that require the early Cities plan. */
    static String v4MaterializationRootSha256() {
        // Hashes a fixed string with no DOMAIN prefix, so the result is the same constant on every
        // call and is 64 lowercase hex characters.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("dtc-cities:v4-additional-city-materialization:v1"
                    .getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missingSha256) {
            throw new IllegalStateException("JVM has no SHA-256 implementation",
                    missingSha256);
        }
    }

    /**
     * Sorts entries by key string before encoding, which makes the order of the built object
     * deterministic. Bounds are checked before encoding; for example, an empty registry throws
     * with a count of 0.
     */
    private static <T> JsonObject captureRegistry(HolderLookup.Provider registries,
            RegistryOps<JsonElement> encode, ResourceKey<? extends Registry<T>> key,
            Codec<T> codec, String failureName) {
        List<Holder.Reference<T>> entries = registries.m_255025_(key)
                .m_214062_().sorted(Comparator.comparing(
                        entry -> entry.m_205785_().m_135782_().toString())).toList();
        if (entries.isEmpty() || entries.size() > MAX_REGISTRY_ENTRIES) {
            throw new IllegalArgumentException("Bound " + failureName
                    + " registry entry count is outside the bounded contract: "
                    + entries.size());
        }
        JsonObject values = new JsonObject();
        try {
            for (Holder.Reference<T> entry : entries) {
                // Every key must be a canonical identifier. Both a malformed key and a codec
                // failure end up wrapped by the catch below, with failureName in the message.
                values.add(requireIdentifier(entry.m_205785_().m_135782_().toString(),
                        failureName + " registry key"),
                        Port211.getOrThrow(codec.encodeStart(encode, entry.m_203334_())));
            }
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException(
                    "Could not encode the complete bound " + failureName + " registry", failure);
        }
        return values;
    }

    /**
     * Vanilla's individual density-function codec fails closed for the
     * HolderHolder indirection created by registry references.  Encode aliases
     * as their target identifier, then encode every non-alias body against the
     * same complete registry snapshot.
     */
    static JsonObject captureDensityFunctionRegistry(HolderLookup.Provider registries,
            RegistryOps<JsonElement> encode) {
        // Entries are sorted by key string, as in captureRegistry, and the same size bounds apply.
        List<Holder.Reference<DensityFunction>> entries = registries
                .m_255025_(Registries.f_257040_).m_214062_()
                .sorted(Comparator.comparing(
                        entry -> entry.m_205785_().m_135782_().toString())).toList();
        if (entries.isEmpty() || entries.size() > MAX_REGISTRY_ENTRIES) {
            throw new IllegalArgumentException(
                    "Bound density-function registry entry count is outside the bounded contract: "
                            + entries.size());
        }
        // putIfAbsent reports a second entry with an identical key string, which would otherwise
        // silently replace the first.
        Map<String, Holder.Reference<DensityFunction>> sortedEntries = new TreeMap<>();
        for (Holder.Reference<DensityFunction> entry : entries) {
            String id = requireIdentifier(entry.m_205785_().m_135782_().toString(),
                    "density-function registry key");
            if (sortedEntries.putIfAbsent(id, entry) != null) {
                throw new IllegalArgumentException("Duplicate density-function registry key: " + id);
            }
        }
        // Maps an entry's id to the registry id its alias points at. The TreeMap keeps the later
        // cycle walk in key order.
        Map<String, String> aliases = new TreeMap<>();
        JsonObject values = new JsonObject();
        try {
            for (Map.Entry<String, Holder.Reference<DensityFunction>> entry : sortedEntries.entrySet()) {
                DensityFunction direct = entry.getValue().m_203334_();
                // Identity membership, so two distinct but equal function objects are never
                // mistaken for the same link in the chain.
                Set<DensityFunction> aliasChain = Collections.newSetFromMap(new IdentityHashMap<>());
                // Unwraps HolderHolder layers. A Reference target records an alias and stops, a
                // Direct target is stepped through, and any other holder kind fails. The loop ends
                // when the value is no longer a HolderHolder, and the chain may not exceed
                // MAX_REGISTRY_ENTRIES steps.
                for (int depth = 0; direct instanceof DensityFunctions.HolderHolder holder; depth++) {
                    if (!aliasChain.add(direct) || depth >= MAX_REGISTRY_ENTRIES) {
                        throw new IllegalArgumentException("Cyclic or excessive direct density-function alias: " + entry.getKey());
                    }
                    Holder<DensityFunction> target = holder.f_208636_();
                    if (!target.m_203633_()) {
                        throw new IllegalArgumentException("Unbound density-function alias: " + entry.getKey());
                    }
                    if (target instanceof Holder.Reference<DensityFunction> referenced) {
                        String targetId = requireIdentifier(referenced.m_205785_().m_135782_().toString(),
                                "density-function alias target");
                        // The target must belong to the density-function registry and be the very
                        // same Reference object captured under its id. A reference from another
                        // snapshot with the same id is rejected as stale.
                        if (!referenced.m_205785_().m_211136_().equals(Registries.f_257040_.m_135782_())
                                || sortedEntries.get(targetId) != referenced) {
                            throw new IllegalArgumentException("Foreign or stale density-function alias: "
                                    + entry.getKey());
                        }
                        aliases.put(entry.getKey(), targetId);
                        break;
                    }
                    if (target instanceof Holder.Direct<DensityFunction> nested) {
                        direct = nested.m_203334_();
                        continue;
                    }
                    throw new IllegalArgumentException("Unsupported density-function alias holder: " + entry.getKey());
                }
                JsonElement encoded;
                try {
                    String targetId = aliases.get(entry.getKey());
                    // Aliases are hashed as the target id string instead of a body, so two entries
                    // pointing at the same target encode identically.
                    encoded = targetId != null
                            ? new JsonPrimitive(targetId)
                            : Port211.getOrThrow(DensityFunction.f_208218_.encodeStart(encode, direct));
                } catch (RuntimeException failure) {
                    // Only the exact HolderHolder codec refusal switches to the fallback; any
                    // other encoding failure is reported for this entry.
                    if (!isHolderHolderCodecFailure(failure)) {
                        throw new IllegalArgumentException("Could not encode density-function registry entry "
                                + entry.getKey() + " (" + direct.getClass().getName() + ")", failure);
                    }
                    // The codec refuses nested HolderHolder nodes: validate the
                    // captured holder graph, inline it and encode the result.
                    try {
                        // Validation runs before inlining so that unbound, foreign or stale nested
                        // references are rejected rather than copied into the inlined graph.
                        validateNestedDensityHolders(direct, sortedEntries);
                        DensityFunction inlined = inlineDensityHolders(direct);
                        encoded = Port211.getOrThrow(DensityFunction.f_208218_.encodeStart(encode, inlined));
                    } catch (RuntimeException | StackOverflowError inner) {
                        throw new IllegalArgumentException("Could not encode density-function registry entry "
                                + entry.getKey() + " (" + direct.getClass().getName() + ")", inner);
                    }
                }
                // Any alias entry must end up encoded as exactly its target id string; any other
                // encoding is rejected as a mismatch.
                String aliasTarget = aliases.get(entry.getKey());
                if (aliasTarget != null && (!encoded.isJsonPrimitive()
                        || !encoded.getAsJsonPrimitive().isString()
                        || !aliasTarget.equals(encoded.getAsString()))) {
                    throw new IllegalArgumentException("Density-function alias codec mismatch: " + entry.getKey());
                }
                values.add(entry.getKey(), encoded);
            }
            // Walks each alias chain from its start. sealed holds ids already proven to reach a
            // non-alias, so each id is walked only once. For example, a to b with b to a throws,
            // while a to b with b not an alias seals both a and b.
            Set<String> sealed = new TreeSet<>();
            for (String start : aliases.keySet()) {
                if (sealed.contains(start)) continue;
                Set<String> chain = new TreeSet<>();
                for (String current = start; current != null && !sealed.contains(current);
                        current = aliases.get(current)) {
                    if (!chain.add(current)) {
                        throw new IllegalArgumentException("Cyclic density-function alias: " + start);
                    }
                }
                sealed.addAll(chain);
            }
            return values;
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException(
                    "Could not encode the complete bound density-function registry", failure);
        }
    }

    /**
     * Recognizes the failure by exception type and exact message anywhere in the cause chain. A
     * different message means the fallback is not tried.
     */
    private static boolean isHolderHolderCodecFailure(RuntimeException failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof UnsupportedOperationException
                    && "Calling .codec() on HolderHolder".equals(current.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static DensityFunction inlineDensityHolders(DensityFunction function) {
        // Every callback increments this counter, so a graph larger than MAX_DENSITY_GRAPH_NODES
        // fails with a contract error instead of running on.
        AtomicInteger visits = new AtomicInteger();
        try {
            return function.m_207456_(value -> {
                if (visits.incrementAndGet() > MAX_DENSITY_GRAPH_NODES) {
                    throw new IllegalArgumentException(
                            "Density-function graph exceeds bounded capture budget");
                }
                // A bound HolderHolder is replaced by the function it holds, and an unbound one
                // throws. All other values are returned unchanged.
                if (value instanceof DensityFunctions.HolderHolder holder) {
                    if (!holder.f_208636_().m_203633_()) {
                        throw new IllegalArgumentException(
                                "Unbound nested density-function holder");
                    }
                    return holder.f_208636_().m_203334_();
                }
                return value;
            });
        } catch (StackOverflowError cycle) {
            throw new IllegalArgumentException(
                    "Cyclic or excessive nested density-function holder graph", cycle);
        }
    }

    private static void validateNestedDensityHolders(
            DensityFunction root,
            Map<String, Holder.Reference<DensityFunction>> javaEntries) {
        // active holds the nodes on the current recursion path and is used to detect cycles.
        // complete holds nodes already checked, so shared subgraphs are walked once. The
        // one-element array gives all recursive calls a single visit counter.
        Set<Object> active = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> complete = Collections.newSetFromMap(new IdentityHashMap<>());
        int[] visits = new int[1];
        validateNestedDensityNode(root, javaEntries, active, complete, visits);
    }

    private static void validateNestedDensityNode(
            Object value,
            Map<String, Holder.Reference<DensityFunction>> javaEntries,
            Set<Object> active,
            Set<Object> complete,
            int[] visits) {
        // Nulls, already completed nodes and enum constants are leaves and do not count toward the
        // visit budget.
        if (value == null || complete.contains(value)) return;
        if (value instanceof Enum<?>) return;
        if (++visits[0] > MAX_DENSITY_GRAPH_NODES) {
            throw new IllegalArgumentException(
                    "Density-function holder graph exceeds capture budget");
        }
        // Meeting a node that is still on the current path means the graph loops back on itself.
        if (!active.add(value)) {
            throw new IllegalArgumentException("Cyclic density-function holder graph");
        }
        try {
            // Holders must be bound. A Reference holding a density function must also be the same
            // object captured under its id in the density-function registry. Only holders whose
            // value is a density function are followed further.
            if (value instanceof Holder<?> holder) {
                if (!holder.m_203633_()) {
                    throw new IllegalArgumentException(
                            "Unbound nested density-function holder");
                }
                if (holder.m_203334_() instanceof DensityFunction nested) {
                    if (holder instanceof Holder.Reference<?> reference) {
                        @SuppressWarnings("unchecked")
                        Holder.Reference<DensityFunction> densityHolder =
                                (Holder.Reference<DensityFunction>) reference;
                        String id = requireIdentifier(
                                densityHolder.m_205785_().m_135782_().toString(),
                                "nested density-function holder key");
                        if (!densityHolder.m_205785_().m_211136_()
                                        .equals(Registries.f_257040_.m_135782_())
                                || javaEntries.get(id) != densityHolder) {
                            throw new IllegalArgumentException(
                                    "Foreign or stale nested density-function holder: " + id);
                        }
                    }
                    validateNestedDensityNode(nested, javaEntries, active, complete, visits);
                }
            } else if (value instanceof Iterable<?> values) {
                // Elements of collections and arrays are checked one by one with the same shared
                // sets and counter.
                for (Object item : values) validateNestedDensityNode(item, javaEntries, active, complete, visits);
            } else if (value instanceof Object[] values) {
                for (Object item : values) validateNestedDensityNode(item, javaEntries, active, complete, visits);
            } else if (value instanceof DensityFunction
                    || value instanceof CubicSpline
                    || value.getClass().getName().startsWith(
                    "net.minecraft.world.level.levelgen.DensityFunctions$Spline$")) {
                // Density functions, splines and spline inner classes are opened by reflection
                // over every instance field, up the superclass chain. Any other value, such as a
                // number or string, is treated as a leaf. A field that cannot be made accessible
                // stops the capture rather than being skipped.
                for (Class<?> type = value.getClass(); type != null && type != Object.class;
                        type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                        if (!field.trySetAccessible()) {
                            throw new IllegalArgumentException(
                                    "Cannot inspect nested density-function field " + field);
                        }
                        Object child;
                        try {
                            child = field.get(value);
                        } catch (IllegalAccessException inaccessible) {
                            throw new IllegalArgumentException(
                                    "Cannot read nested density-function field " + field, inaccessible);
                        }
                        validateNestedDensityNode(child, javaEntries, active, complete, visits);
                    }
                }
            }
            // A node is marked complete only after all of its children pass. The finally block
            // takes it off the active path even when a check throws.
            complete.add(value);
        } finally {
            active.remove(value);
        }
    }

    private static Map<String, List<String>> captureTagMembers(
            HolderLookup.RegistryLookup<Biome> biomes) {
        // Natural tags go in first and DTC tags after them. A required tag missing from the lookup
        // throws with the tag's id.
        Map<String, List<String>> tags = new LinkedHashMap<>();
        List<TagKey<Biome>> orderedTags = new ArrayList<>(NATIVE_TAGS.size() + DTC_TAGS.size());
        orderedTags.addAll(NATIVE_TAGS);
        orderedTags.addAll(DTC_TAGS);
        for (TagKey<Biome> tag : orderedTags) {
            HolderSet.Named<Biome> set = biomes.m_254901_(tag).orElseThrow(() ->
                    new IllegalArgumentException("Missing required biome tag #"
                            + tag.f_203868_()));
            // Members become sorted registry id strings, so the list does not depend on the tag's
            // internal order.
            tags.put(tag.f_203868_().toString(), set.m_203614_()
                    .map(NaturalBiomeWorldgenRoot::registeredBiomeId).sorted()
                    .toList());
        }
        return Map.copyOf(tags);
    }

    private static String registeredBiomeId(Holder<Biome> biome) {
        // A direct holder without a registry key has no id to hash, so it is rejected.
        return biome.m_203543_()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Biome identity tag contains an unregistered direct holder"))
                .m_135782_().toString();
    }

    private static Map<String, List<String>> normalizeTagMembers(
            Map<String, ? extends Collection<String>> rawTags) {
        Objects.requireNonNull(rawTags, "biome tag members");
        // The tag key set must equal EXPECTED_TAG_IDS exactly, so both missing tags and extra tags
        // fail.
        if (!rawTags.keySet().equals(EXPECTED_TAG_IDS)) {
            throw new IllegalArgumentException(
                    "Biome identity tag set differs; expected="
                            + EXPECTED_TAG_IDS + ", actual=" + rawTags.keySet());
        }
        Map<String, List<String>> normalized = new TreeMap<>();
        for (String tag : EXPECTED_TAG_IDS) {
            Collection<String> values = Objects.requireNonNull(rawTags.get(tag),
                    "members of biome tag #" + tag);
            if (values.size() > MAX_TAG_MEMBERS) {
                throw new IllegalArgumentException(
                        "Biome identity tag #" + tag
                                + " exceeds the bounded member contract");
            }
            // The TreeSet sorts members and exposes duplicates. For example, the members "ns:b",
            // "ns:a", "ns:a" fail on the second "ns:a", while "ns:b", "ns:a" become ["ns:a",
            // "ns:b"].
            TreeSet<String> members = new TreeSet<>();
            for (String value : values) {
                String id = requireIdentifier(value, "biome tag member");
                if (!members.add(id)) {
                    throw new IllegalArgumentException(
                            "Biome identity tag #" + tag
                                    + " contains duplicate " + id);
                }
            }
            normalized.put(tag, List.copyOf(members));
        }
        // Each DTC tag must contain exactly its own biome and nothing else.
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            // The tag's own id string must be its sole member. If a role's tag id differs from
            // role.identifier(), the lookup yields null and the check fails.
            String tag = role.identifier().toString();
            List<String> members = normalized.get(tag);
            if (!List.of(tag).equals(members)) {
                throw new IllegalArgumentException(
                        "DTC biome tag #" + tag
                                + " must contain exactly " + tag);
            }
        }
        return Map.copyOf(normalized);
    }

    private static Map<String, JsonElement> normalizeWorldgenRegistries(
            Map<String, JsonElement> rawRegistries) {
        // The key set must equal the three expected registry ids exactly before any value is read.
        Objects.requireNonNull(rawRegistries, "worldgen registries");
        if (!rawRegistries.keySet().equals(EXPECTED_WORLDGEN_REGISTRY_IDS)) {
            throw new IllegalArgumentException(
                    "Worldgen registry set differs; expected="
                            + EXPECTED_WORLDGEN_REGISTRY_IDS
                            + ", actual=" + rawRegistries.keySet());
        }
        Map<String, JsonElement> normalized = new TreeMap<>();
        for (String registry : EXPECTED_WORLDGEN_REGISTRY_IDS) {
            String identifier = requireIdentifier(registry, "worldgen registry identifier");
            JsonElement encoded = Objects.requireNonNull(rawRegistries.get(identifier),
                    "worldgen registry #" + identifier);
            if (!encoded.isJsonObject()) {
                throw new IllegalArgumentException(
                        "Worldgen registry #" + identifier + " must be a JSON object");
            }
            JsonObject values = encoded.getAsJsonObject();
            // Each registry must be an object holding between 1 and MAX_REGISTRY_ENTRIES entries.
            if (values.size() == 0 || values.size() > MAX_REGISTRY_ENTRIES) {
                throw new IllegalArgumentException("Worldgen registry #" + identifier
                        + " entry count is outside the bounded contract");
            }
            JsonObject sorted = new JsonObject();
            // Re-sorts entries by key and re-checks each key as a canonical identifier, so maps
            // passed in directly meet the same rules as captured ones.
            values.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> sorted.add(
                            requireIdentifier(entry.getKey(), "worldgen registry entry"),
                            Objects.requireNonNull(entry.getValue(),
                                    "worldgen registry entry value")));
            normalized.put(identifier, sorted);
        }
        return Map.copyOf(normalized);
    }
    /**
     * Rejects null, non-objects and any object whose key set differs from expectedFields, and
     * names the object and both key sets in the message.
     */
    private static JsonObject requireExactObject(
            JsonElement element, Set<String> expectedFields, String name) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(name + " is not a JSON object");
        }
        JsonObject object = element.getAsJsonObject();
        if (!object.keySet().equals(expectedFields)) {
            throw new IllegalArgumentException(name + " fields differ; expected="
                    + expectedFields + ", actual=" + object.keySet());
        }
        return object;
    }

    /**
     * The field must be a JSON string; a number or boolean whose text happens to match still
     * fails.
     */
    private static void requireString(JsonObject object, String field, String expected) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isString()
                || !expected.equals(value.getAsString())) {
            throw new IllegalArgumentException(
                    "Generator contract field " + field + " must be exactly " + expected);
        }
    }

    /**
     * The TreeSet drops duplicates. If a native tag and a DTC tag share an id, the size falls
     * below the sum of the two list sizes and class initialization fails.
     */
    private static Set<String> expectedTagIds() {
        TreeSet<String> tags = new TreeSet<>();
        NATIVE_TAGS.stream().map(tag -> tag.f_203868_().toString()).forEach(tags::add);
        DTC_TAGS.stream().map(tag -> tag.f_203868_().toString()).forEach(tags::add);
        if (tags.size() != NATIVE_TAGS.size() + DTC_TAGS.size()) {
            throw new ExceptionInInitializerError("Biome identity tags are not unique");
        }
        return Set.copyOf(tags);
    }

    /**
     * Iterative depth-first writer using an explicit stack, so deep JSON never recurses. On a
     * frame's first visit it writes a scalar or the opening bracket; on each later visit it writes
     * the next child, or the closing bracket. Object keys are sorted by String order and no
     * whitespace is written. For example, {"b":1,"a":[true]} becomes {"a":[true],"b":1}, counting
     * five nodes.
     */
    private static void appendCanonical(CanonicalSink out, JsonElement root,
            int maxNodes) {
        ArrayDeque<CanonicalFrame> stack = new ArrayDeque<>();
        stack.push(new CanonicalFrame(root));
        int inspectedNodes = 0;
        while (!stack.isEmpty()) {
            CanonicalFrame frame = stack.peek();
            JsonElement value = frame.value;
            if (!frame.opened) {
                // The node count is checked on first visit, before any output for that node, and
                // includes the root.
                if (++inspectedNodes > maxNodes) {
                    throw new IllegalArgumentException("Biome/worldgen identity "
                            + "JSON exceeds the bounded node contract: "
                            + inspectedNodes + " > " + maxNodes);
                }
                frame.opened = true;
                // Null references and JsonNull both become the literal null, so they hash
                // identically.
                if (value == null || value instanceof JsonNull || value.isJsonNull()) {
                    out.append("null");
                    stack.pop();
                } else if (value.isJsonObject()) {
                    out.append("{");
                    frame.objectEntries = value.getAsJsonObject().entrySet().stream()
                            .sorted(Comparator.comparing(Map.Entry::getKey)).iterator();
                } else if (value.isJsonArray()) {
                    out.append("[");
                    frame.arrayElements = value.getAsJsonArray().iterator();
                } else if (value.isJsonPrimitive()) {
                    // Primitives use Gson's own formatting as is.
                    out.append(value.getAsJsonPrimitive().toString());
                    stack.pop();
                } else {
                    throw new IllegalArgumentException(
                            "Unsupported JSON value in biome/worldgen identity: "
                                    + value.getClass());
                }
                continue;
            }
            if (frame.objectEntries != null) {
                if (frame.objectEntries.hasNext()) {
                    Map.Entry<String, JsonElement> entry =
                            frame.objectEntries.next();
                    if (!frame.first) out.append(",");
                    frame.first = false;
                    // Keys go through JsonPrimitive so they are quoted and escaped the same way as
                    // string values.
                    out.append(new JsonPrimitive(entry.getKey()).toString());
                    out.append(":");
                    pushCanonicalFrame(stack, entry.getValue());
                } else {
                    out.append("}");
                    stack.pop();
                }
                continue;
            }
            if (frame.arrayElements != null) {
                if (frame.arrayElements.hasNext()) {
                    if (!frame.first) out.append(",");
                    frame.first = false;
                    pushCanonicalFrame(stack, frame.arrayElements.next());
                } else {
                    out.append("]");
                    stack.pop();
                }
            }
        }
    }

    private static void pushCanonicalFrame(
            ArrayDeque<CanonicalFrame> stack, JsonElement value) {
        // The check runs before pushing, so at most MAX_JSON_DEPTH frames, including the root, are
        // ever on the stack.
        if (stack.size() >= MAX_JSON_DEPTH) {
            throw new IllegalArgumentException("Biome/worldgen identity JSON exceeds the bounded depth contract");
        }
        stack.push(new CanonicalFrame(value));
    }

    /**
     * Holds one value's traversal state. opened is set on the first visit, first suppresses the
     * comma before the first child, and only one iterator is set, matching the value's kind.
     */
    private static final class CanonicalFrame {
        private final JsonElement value;
        private boolean opened;
        private boolean first = true;
        private Iterator<Map.Entry<String, JsonElement>> objectEntries;
        private Iterator<JsonElement> arrayElements;

        private CanonicalFrame(JsonElement value) {
            this.value = value;
        }
    }

    /**
     * Sends canonical text to a StringBuilder, a digest, or both, whichever is non-null. Counts
     * are kept as longs so a sum cannot overflow before it is compared with the int caps.
     */
    private static final class CanonicalSink {
        // One encoded chunk cannot exceed 24 KiB of UTF-8.
        private static final int UTF8_CHUNK_CHARACTERS = 8192;
        /**
         * Structural tokens are encoded once and reused, so the frequent single-character writes
         * need no per-call encoding.
         */
        private static final byte[] NULL = "null".getBytes(StandardCharsets.UTF_8);
        private static final byte[] OPEN_OBJECT = "{".getBytes(StandardCharsets.UTF_8);
        private static final byte[] CLOSE_OBJECT = "}".getBytes(StandardCharsets.UTF_8);
        private static final byte[] OPEN_ARRAY = "[".getBytes(StandardCharsets.UTF_8);
        private static final byte[] CLOSE_ARRAY = "]".getBytes(StandardCharsets.UTF_8);
        private static final byte[] COMMA = ",".getBytes(StandardCharsets.UTF_8);
        private static final byte[] COLON = ":".getBytes(StandardCharsets.UTF_8);

        private final StringBuilder out;
        private final MessageDigest digest;
        private final int maxCharacters;
        private final int maxUtf8Bytes;
        private long characters;
        private long utf8Bytes;

        private CanonicalSink(StringBuilder out, MessageDigest digest,
                int maxCharacters, int maxUtf8Bytes) {
            this.out = out;
            this.digest = digest;
            this.maxCharacters = maxCharacters;
            this.maxUtf8Bytes = maxUtf8Bytes;
        }

        private void append(String value) {
            // The character cap is checked before anything is written or counted for this value,
            // so a rejected value leaves no trace in either output.
            long nextCharacters = characters + value.length();
            if (nextCharacters > maxCharacters) {
                throw sizeFailure(nextCharacters, utf8Bytes);
            }
            characters = nextCharacters;
            byte[] structuralUtf8 = switch (value) {
                case "null" -> NULL;
                case "{" -> OPEN_OBJECT;
                case "}" -> CLOSE_OBJECT;
                case "[" -> OPEN_ARRAY;
                case "]" -> CLOSE_ARRAY;
                case "," -> COMMA;
                case ":" -> COLON;
                default -> null;
            };
            if (structuralUtf8 != null) {
                appendBytes(structuralUtf8);
            } else {
                // Other text is encoded in chunks of at most 8,192 characters. If a chunk would
                // end between a high and a low surrogate, end moves back one, so with a pair at
                // indices 8,191 and 8,192 both halves go into the next chunk. Encoding a lone
                // surrogate would produce a replacement byte and change the digest.
                for (int start = 0; start < value.length();) {
                    int end = Math.min(value.length(),
                            start + UTF8_CHUNK_CHARACTERS);
                    if (end < value.length()
                            && Character.isHighSurrogate(value.charAt(end - 1))
                            && Character.isLowSurrogate(value.charAt(end))) {
                        end--;
                    }
                    appendBytes(value.substring(start, end)
                            .getBytes(StandardCharsets.UTF_8));
                    start = end;
                }
            }
            // Text reaches the StringBuilder only after all of its bytes passed the byte cap.
            if (out != null) {
                out.append(value);
            }
        }

        private void appendBytes(byte[] utf8) {
            // The byte cap is checked before the digest is updated. A chunk that would cross it
            // throws, although earlier chunks of the same value were already hashed.
            long nextUtf8Bytes = utf8Bytes + utf8.length;
            if (nextUtf8Bytes > maxUtf8Bytes) {
                throw sizeFailure(characters, nextUtf8Bytes);
            }
            utf8Bytes = nextUtf8Bytes;
            if (digest != null) {
                digest.update(utf8);
            }
        }

        /**
         * Reports the counts that would have resulted alongside both caps, which shows which of
         * the two limits was crossed.
         */
        private IllegalArgumentException sizeFailure(
                long candidateCharacters, long candidateUtf8Bytes) {
            return new IllegalArgumentException("Biome/worldgen identity exceeds "
                    + "the bounded canonical-size contract: "
                    + candidateCharacters + "/" + maxCharacters + " chars, "
                    + candidateUtf8Bytes + "/" + maxUtf8Bytes + " UTF-8 bytes");
        }
    }
    private static String requireIdentifier(String value, String name) {
        // Parses, then requires the parsed form to print back as the same text, so non-canonical
        // spellings are rejected. For example, "stone" parses to "minecraft:stone", which differs
        // from the input, so it fails.
        String text = requireText(value, name);
        ResourceLocation identifier;
        try {
            identifier = ResourceLocation.parse(text);
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException(
                    name + " is not a resource identifier: " + text, malformed);
        }
        if (!identifier.toString().equals(text)) {
            throw new IllegalArgumentException(
                    name + " is not canonical: " + text);
        }
        return text;
    }

    private static String requireSha256(String value, String name) {
        // The text rules apply first, then the pattern: 64 lowercase hex characters and nothing
        // else.
        String text = requireText(value, name);
        if (!SHA256.matcher(text).matches()) {
            throw new IllegalArgumentException(
                    name + " is not a lowercase SHA-256 digest");
        }
        return text;
    }

    private static int requirePositiveRevision(int value, String name) {
        // Zero and negative values throw; the value is returned unchanged otherwise.
        if (value <= 0) {
            throw new IllegalArgumentException(
                    name + " revision must be positive");
        }
        return value;
    }

    private static String requireText(String value, String name) {
        // Null, blank text and text with leading or trailing whitespace are all rejected; for
        // example, " 1.0" fails because strip() removes the space.
        Objects.requireNonNull(value, name);
        if (value.isBlank() || !value.equals(value.strip())) {
            throw new IllegalArgumentException(
                    name + " must be non-blank canonical text");
        }
        return value;
    }
}
