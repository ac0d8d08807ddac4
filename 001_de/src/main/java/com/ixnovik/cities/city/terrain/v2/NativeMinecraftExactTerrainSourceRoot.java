/*
 * Computes a SHA-256 root that identifies the carver inputs of a server's world generation: each
 * configured carver's canonical JSON, its replaceable block members, and the carvers each possible
 * biome selects. capture first checks the coarse context and classifier against the server. It
 * then runs captureInputs twice and requires both input hashes to match. Next it checks that the
 * level, resources, descriptor, registries and carver count are still the same objects and values.
 * Finally it folds the schema, the coarse roots and the input hash into one digest. Any
 * unsupported type, foreign registry value or exceeded budget throws IllegalArgumentException.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.ClampedNormalFloat;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.util.valueproviders.TrapezoidFloat;
import net.minecraft.util.valueproviders.UniformFloat;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarverDebugSettings;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.heightproviders.BiasedToBottomHeight;
import net.minecraft.world.level.levelgen.heightproviders.ConstantHeight;
import net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;
import net.minecraft.world.level.levelgen.heightproviders.VeryBiasedToBottomHeight;

public final class NativeMinecraftExactTerrainSourceRoot {
    /**
     * Hashed at the start of the final root and, with ":effective-inputs" appended, at the start
     * of the input hash, so changing it changes every root.
     */
    public static final String SCHEMA = "dtc-cities:native-minecraft-carvers-source-root:v1";
    public static final int MAX_REGISTRY_ENTRIES = 4_096;
    public static final int MAX_TAG_MEMBERS = 4_096;

    /**
     * Caps the running character count of identifiers, payloads and member ids across one capture
     * (2^24), while MAX_MEMBER_CHARACTERS caps a single canonical JSON payload.
     */
    public static final int MAX_TOTAL_CHARACTERS = 16_777_216;
    private static final int MAX_MEMBER_CHARACTERS = 1_048_576;

    /**
     * The node budget counts every element, primitives included, across a whole payload through a
     * counter shared by all recursion levels.
     */
    private static final int MAX_JSON_NODES = 1_000_000;
    private static final int MAX_JSON_DEPTH = 128;
    /**
     * Matched with getClass equality, so a subclass of any listed provider is rejected.
     */
    private static final Set<Class<?>> HEIGHT_TYPES = Set.of(ConstantHeight.class, UniformHeight.class, BiasedToBottomHeight.class,
            VeryBiasedToBottomHeight.class, TrapezoidHeight.class);
    /**
     * Accepted values for the "type" key of an object-form float in encoded carver JSON; a bare
     * number needs no type.
     */
    private static final Set<String> FLOAT_TYPES = Set.of("minecraft:constant", "minecraft:uniform", "minecraft:clamped_normal",
            "minecraft:trapezoid");

    private NativeMinecraftExactTerrainSourceRoot() {}

    /**
     * Returns a receipt whose root changes if any captured carver payload, replaceable member or
     * biome selection changes. It also changes if the coarse canonical, generator or classifier
     * root changes. Throws if the sources do not match the server, the inputs are unsupported, or
     * anything observed changes between the start and the end of capture.
     */
    public static Receipt capture(MinecraftServer server,
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
            NativeMinecraftCoarseSurfaceSource.Context coarseContext) {
        Objects.requireNonNull(server, "actual exact-source server");
        Objects.requireNonNull(classifier, "actual exact-source classifier");
        Objects.requireNonNull(coarseContext, "actual coarse world context");
        // Done before capture and again after the second capture, so a source that stops matching
        // the server in between is also detected.
        coarseContext.requireSource(server, classifier);
        ServerLevel level = server.m_129783_();
        ReloadableServerResources resources = server.getServerResources().f_206585_();
        classifier.requireSource(server, resources);
        SourceDescriptor coarse = coarseContext.descriptor();
        // Generator and settings roots must be equal; a coarse context without that equality is
        // rejected before any registry is read.
        require(coarse.generatorRootSha256().equals(coarse.settingsRootSha256()),
                "Exact source requires the actual complete-worldgen coarse context");

        ChunkGenerator generator = level.m_7726_().m_8481_();
        MinecraftTerrainCaptureCapability.requireGenerator(generator);
        MinecraftTerrainCaptureCapability.requireStructureManager(level.m_215010_());
        @SuppressWarnings("unchecked")
        Registry<ConfiguredWorldCarver<?>> carvers = (Registry<ConfiguredWorldCarver<?>>) level.m_9598_()
                .m_175515_(Registries.f_257003_);
        Registry<Block> blocks = level.m_9598_().m_175515_(Registries.f_256747_);
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        // Identity check: the level's block registry must be the very built-in instance, not an
        // equal copy.
        require(blocks == BuiltInRegistries.f_256975_, "Exact source has a foreign static block registry");
        RegistryOps<JsonElement> operations = Port211.ops(level.m_9598_(), JsonOps.INSTANCE);
        String first = captureInputs(carvers, blocks, biomes, generator.m_62218_(), operations);
        // Taken before the second capture so the final identity check can also detect
        // registrations added during capture.
        int carverCount = carvers.m_13562_();
        // A second capture must reproduce the first exactly.
        requireUnchanged(first, captureInputs(carvers, blocks, biomes, generator.m_62218_(), operations));
        coarseContext.requireSource(server, classifier);
        classifier.requireSource(server, server.getServerResources().f_206585_());
        // Compares object identity, so a reload that installs equal but new registries or
        // resources also fails capture.
        require(server.m_129783_() == level && server.getServerResources().f_206585_() == resources
                        && coarseContext.descriptor() == coarse
                        && level.m_9598_().m_175515_(Registries.f_257003_) == carvers
                        && level.m_9598_().m_175515_(Registries.f_256952_) == biomes
                        && level.m_9598_().m_175515_(Registries.f_256747_) == blocks
                        && carvers.m_13562_() == carverCount,
                "Exact source registry or reload owners changed during capture");
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        // The order of these five values is part of the root; swapping any two changes the
        // resulting hex string.
        for (String value : List.of(SCHEMA, coarse.canonicalRootSha256(), coarse.generatorRootSha256(),
                coarse.classifierRootSha256(), first)) {
            ExactTerrainSourceDescriptor.put(digest, value);
        }
        String root = HexFormat.of().formatHex(digest.digest());
        // Only the root is new; seed, dimension, Y range and classifier root are copied from the
        // coarse descriptor, and the stage is fixed.
        return new Receipt(new ExactTerrainSourceDescriptor(coarse.worldSeed(), coarse.dimensionId(),
                coarse.minimumY(), coarse.maximumYExclusive(), root, coarse.classifierRootSha256(),
                NaturalStage.FRESH_STRUCTURE_FREE_CARVERS_NO_BLEND), carverCount);
    }

    /**
     * Collects three sorted maps keyed by registry id and passes them to canonicalInputs, which
     * returns the hex input hash. The character budget here runs over carvers and biome selections
     * together. canonicalInputs keeps its own separate count.
     */
    private static String captureInputs(Registry<ConfiguredWorldCarver<?>> carvers,
            Registry<Block> blocks, Registry<Biome> biomes, BiomeSource biomeSource,
            RegistryOps<JsonElement> operations) {
        require(carvers.m_13562_() > 0 && carvers.m_13562_() <= MAX_REGISTRY_ENTRIES,
                "Configured-carver registry is empty or exceeds its budget");
        TreeMap<String, String> values = new TreeMap<>();
        TreeMap<String, List<String>> members = new TreeMap<>();
        TreeMap<String, List<String>> biomeSelections = new TreeMap<>();
        long characters = 0;
        // Iterating a sorted copy of the keys makes the capture order independent of registry
        // order.
        for (ResourceLocation locationIdentifier : new TreeSet<>(carvers.m_6566_())) {
            String identifier = canonicalId(locationIdentifier.toString());
            ConfiguredWorldCarver<?> carver = Objects.requireNonNull(carvers.m_7745_(locationIdentifier),
                    "registered configured carver");
            List<String> tag = replaceableMembers(carver, blocks);
            String value = carverPayload(carver, operations);
            // Example: id "minecraft:cave" (14 chars), a 900-character payload and three
            // 15-character members add 14 + 900 + 45 = 959 to the running total.
            characters += identifier.length() + value.length();
            for (String member : tag) characters += member.length();
            require(characters <= MAX_TOTAL_CHARACTERS, "Exact carver input character budget exceeded");
            values.put(identifier, value);
            members.put(identifier, tag);
        }
        // Each possible biome must resolve, through its own key, to the identical object in the
        // level's biome registry, and must be exactly Biome rather than a subclass.
        require(biomeSource.m_207840_().size() <= MAX_REGISTRY_ENTRIES, "Possible-biome budget exceeded");
        for (Holder<Biome> holder : biomeSource.m_207840_()) {
            ResourceLocation locationIdentifier = holder.m_203543_().orElseThrow(
                    () -> new IllegalArgumentException("Unregistered possible biome")).m_135782_();
            Biome biome = holder.m_203334_();
            require(biomes.m_7745_(locationIdentifier) == biome && biome.getClass() == Biome.class,
                    "Foreign or unsupported possible biome implementation");
            ArrayList<String> selected = new ArrayList<>();
            // Selections keep the order returned and may repeat an id. The list is hashed in that
            // order, so reordering a biome's carvers changes the root.
            for (Holder<ConfiguredWorldCarver<?>> carver : SrvPort.allCarvers(biome.m_47536_())) {
                require(selected.size() < MAX_REGISTRY_ENTRIES, "Biome carver selection budget exceeded");
                ResourceLocation carverLocationIdentifier = carver.m_203543_().orElseThrow(
                        () -> new IllegalArgumentException("Unregistered biome carver selection")).m_135782_();
                require(carvers.m_7745_(carverLocationIdentifier) == carver.m_203334_(),
                        "Biome carver refers to a foreign registry value");
                String carverIdentifier = canonicalId(carverLocationIdentifier.toString());
                // Rejects a selected carver that was not captured in the registry pass above, so
                // every selection points at a hashed payload.
                require(values.containsKey(carverIdentifier), "Biome carver is absent from the captured registry");
                selected.add(carverIdentifier);
                characters += carverIdentifier.length();
                require(characters <= MAX_TOTAL_CHARACTERS, "Exact carver input character budget exceeded");
            }
            // put returns the earlier list when two possible biomes share an id, which is rejected
            // rather than overwritten.
            require(biomeSelections.put(canonicalId(locationIdentifier.toString()), List.copyOf(selected)) == null,
                    "Duplicate possible biome identity");
        }
        return canonicalInputs(values, members, biomeSelections);
    }

    /**
     * Accepts only three exact pairings of carver kind and configuration class, with supported
     * height providers and debug settings, and for canyons an exact shape class. It encodes the
     * carver through the registry-aware codec and checks that every float field in the JSON is a
     * number or a built-in float provider. It returns the encoded object as canonical JSON.
     */
    static String carverPayload(ConfiguredWorldCarver<?> carver, RegistryOps<JsonElement> operations) {
        Objects.requireNonNull(carver, "configured carver");
        Objects.requireNonNull(operations, "actual registry serialization context");
        WorldCarver<?> kind = carver.f_64849_();
        CarverConfiguration configuration = carver.f_64850_();
        require((kind == WorldCarver.f_64974_ && configuration.getClass() == CaveCarverConfiguration.class)
                        || (kind == WorldCarver.f_64975_ && configuration.getClass() == CaveCarverConfiguration.class)
                        || (kind == WorldCarver.f_64976_ && configuration.getClass() == CanyonCarverConfiguration.class),
                "Unsupported carver object or configuration subclass");
        require(HEIGHT_TYPES.contains(configuration.f_159088_.getClass())
                        && configuration.f_159092_.getClass() == CarverDebugSettings.class,
                "Unsupported carver height provider or debug configuration");
        if (configuration instanceof CanyonCarverConfiguration canyon) {
            require(canyon.f_158968_.getClass() == CanyonCarverConfiguration.CanyonShapeConfiguration.class,
                    "Unsupported canyon shape subclass");
        }
        // Checked before every encoding, so the type names accepted by requireFloat are known to
        // decode with the built-in float codecs.
        requireNativeFloatCodecs();
        JsonObject encoded = Port211.getOrThrow(ConfiguredWorldCarver.f_64846_.encodeStart(operations, carver))
                .getAsJsonObject();
        // A missing field makes get return null, which requireFloat rejects.
        JsonObject parsed = encoded.getAsJsonObject("config");
        requireFloat(parsed.get("yScale"));
        // The kind check above leaves canyon configuration as the only case reaching the else
        // branch.
        if (configuration instanceof CaveCarverConfiguration) {
            for (String field : List.of("horizontal_radius_multiplier", "vertical_radius_multiplier", "floor_level")) {
                requireFloat(parsed.get(field));
            }
        } else {
            // Canyon floats sit both directly in config and in its nested "shape" object; a
            // missing "shape" makes getAsJsonObject return null.
            requireFloat(parsed.get("vertical_rotation"));
            JsonObject shape = parsed.getAsJsonObject("shape");
            for (String field : List.of("distance_factor", "thickness", "horizontal_radius_factor")) {
                requireFloat(shape.get(field));
            }
        }
        return canonicalJson(encoded);
    }

    private static void requireNativeFloatCodecs() {
        require(SrvPort.floatProviderCodec(ResourceLocation.parse("minecraft:constant")) == ConstantFloat.f_146452_
                        && SrvPort.floatProviderCodec(ResourceLocation.parse("minecraft:uniform")) == UniformFloat.f_146590_
                        && SrvPort.floatProviderCodec(ResourceLocation.parse("minecraft:clamped_normal"))
                        == ClampedNormalFloat.f_146411_
                        && SrvPort.floatProviderCodec(ResourceLocation.parse("minecraft:trapezoid")) == TrapezoidFloat.f_146561_,
                "Native float-provider codec identity changed");
    }

    /**
     * Passes a numeric primitive such as 0.5, or an object whose "type" string is in FLOAT_TYPES,
     * such as {"type":"minecraft:uniform",...}. It rejects null, strings, {"type":"custom:x"} and
     * objects without a string type. Other keys of an accepted object are not inspected.
     */
    private static void requireFloat(JsonElement value) {
        JsonElement type = value != null && value.isJsonObject() ? value.getAsJsonObject().get("type") : null;
        require(value != null && ((value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
                        || (type != null && type.isJsonPrimitive() && type.getAsJsonPrimitive().isString()
                        && FLOAT_TYPES.contains(type.getAsString()))),
                "Unsupported custom carver float provider");
    }

    /**
     * Returns the sorted, distinct ids of the carver's replaceable blocks. The holder set must be
     * exactly Direct or Named, bound, and pass the holder-set check against the block registry. A
     * Named set must be the identical set the registry holds for its tag key. Each member must
     * resolve to the identical holder and value in the block registry.
     */
    static List<String> replaceableMembers(ConfiguredWorldCarver<?> carver,
            Registry<Block> blocks) {
        Objects.requireNonNull(carver);
        Objects.requireNonNull(blocks);
        HolderSet<Block> tag = carver.f_64850_().f_224830_;
        require((tag.getClass() == HolderSet.Direct.class || tag.getClass() == HolderSet.Named.class)
                        && SrvPort.isBound(tag) && tag.m_207277_(blocks.m_255331_()),
                "Unsupported, unbound or foreign carver replaceable holder set");
        if (tag instanceof HolderSet.Named<Block> named) {
            require(blocks.m_203431_(named.m_205839_()).orElseThrow(
                            () -> new IllegalArgumentException("Unregistered replaceable block tag")) == named,
                    "Replaceable tag is not the active registry holder set");
        }
        TreeSet<String> result = new TreeSet<>();
        int count = 0;
        for (Holder<Block> holder : tag) {
            // Counting before the checks makes the 4,097th member throw before it is resolved.
            require(++count <= MAX_TAG_MEMBERS, "Carver replaceable membership exceeds its budget");
            ResourceLocation locationIdentifier = holder.m_203543_().orElseThrow(
                    () -> new IllegalArgumentException("Unregistered replaceable block holder")).m_135782_();
            require(Port211.getHolder(blocks, locationIdentifier).orElseThrow(
                            () -> new IllegalArgumentException("Unregistered replaceable block")) == holder
                            && blocks.m_7745_(locationIdentifier) == holder.m_203334_(),
                    "Replaceable block belongs to another registry");
            // A repeated id throws rather than collapsing silently into the set.
            require(result.add(canonicalId(locationIdentifier.toString())), "Duplicate replaceable block holder");
        }
        return List.copyOf(result);
    }

    /**
     * Hashes the three inventories in a fixed layout. First come the tag string and carver count.
     * For each carver in key order come its id, re-canonicalized payload, member count and sorted
     * members. Then comes the biome count, and for each biome in key order its id, selection count
     * and selected carvers in their given order. It re-validates everything, so maps from any
     * caller produce the same hash as captured ones.
     */
    static String canonicalInputs(Map<String, String> configuredCarvers,
            Map<String, List<String>> replaceableBlockTags, Map<String, List<String>> biomeAssignments) {
        Objects.requireNonNull(configuredCarvers);
        Objects.requireNonNull(replaceableBlockTags);
        Objects.requireNonNull(biomeAssignments);
        // Carver and membership key sets must be equal; the biome map may be empty.
        require(!configuredCarvers.isEmpty() && configuredCarvers.size() <= MAX_REGISTRY_ENTRIES
                        && configuredCarvers.keySet().equals(replaceableBlockTags.keySet())
                        && biomeAssignments.size() <= MAX_REGISTRY_ENTRIES,
                "Exact carver inventories are incomplete or exceed their budget");
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, SCHEMA + ":effective-inputs");
        ExactTerrainSourceDescriptor.put(digest, configuredCarvers.size());
        long characters = 0;
        // canonicalId returns its input unchanged, so entries are ordered by the raw key strings.
        for (Map.Entry<String, String> entry : new TreeMap<>(configuredCarvers).entrySet()) {
            String identifier = canonicalId(entry.getKey());
            String payload = Objects.requireNonNull(entry.getValue());
            require(payload.length() <= MAX_MEMBER_CHARACTERS, "Configured-carver payload exceeds its budget");
            // Re-parsing and re-canonicalizing makes key order irrelevant: {"b":1,"a":2} and
            // {"a":2,"b":1} both hash as {"a":2,"b":1}.
            String canonicalPayload = canonicalJson(JsonParser.parseString(payload));
            List<String> tag = Objects.requireNonNull(replaceableBlockTags.get(identifier));
            require(tag.size() <= MAX_TAG_MEMBERS, "Replaceable membership exceeds its budget");
            TreeSet<String> sorted = new TreeSet<>();
            for (String member : tag) {
                // Members are re-sorted here, so the incoming list order does not affect the hash,
                // but a duplicate still throws.
                require(sorted.add(canonicalId(member)), "Duplicate replaceable block identity");
            }
            ExactTerrainSourceDescriptor.put(digest, identifier);
            ExactTerrainSourceDescriptor.put(digest, canonicalPayload);
            ExactTerrainSourceDescriptor.put(digest, sorted.size());
            characters += identifier.length() + canonicalPayload.length();
            for (String member : sorted) {
                ExactTerrainSourceDescriptor.put(digest, member);
                characters += member.length();
            }
            require(characters <= MAX_TOTAL_CHARACTERS, "Exact carver input character budget exceeded");
        }
        ExactTerrainSourceDescriptor.put(digest, biomeAssignments.size());
        for (Map.Entry<String, List<String>> biome : new TreeMap<>(biomeAssignments).entrySet()) {
            String biomeIdentifier = canonicalId(biome.getKey());
            List<String> selected = Objects.requireNonNull(biome.getValue());
            // Unlike members, the selection list is not sorted, so its order is hashed.
            require(selected.size() <= MAX_REGISTRY_ENTRIES, "Biome carver selection exceeds its budget");
            ExactTerrainSourceDescriptor.put(digest, biomeIdentifier);
            ExactTerrainSourceDescriptor.put(digest, selected.size());
            characters += biomeIdentifier.length();
            for (String carver : selected) {
                // Every selected carver must be a key of the carver map; otherwise the biome would
                // point at an unhashed payload.
                require(configuredCarvers.containsKey(canonicalId(carver)),
                        "Biome selection has an uncaptured carver");
                ExactTerrainSourceDescriptor.put(digest, carver);
                characters += carver.length();
            }
            require(characters <= MAX_TOTAL_CHARACTERS, "Exact carver input character budget exceeded");
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * A null before throws NullPointerException; a null or different after throws
     * IllegalArgumentException.
     */
    static void requireUnchanged(String before, String after) {
        require(Objects.requireNonNull(before).equals(after),
                "Configured-carver values or effective memberships changed during capture");
    }

    private static String canonicalJson(JsonElement value) {
        StringBuilder output = new StringBuilder();
        // The one-element array is the node counter shared by every recursive call for this value.
        appendJson(value, output, 0, new int[]{0});
        return output.toString();
    }

    // Writes JSON with object keys sorted, under depth, node and length budgets.
    private static void appendJson(JsonElement value, StringBuilder output, int depth, int[] nodes) {
        // Depth starts at 0, so nesting 129 levels below the root throws.
        require(depth <= MAX_JSON_DEPTH && ++nodes[0] <= MAX_JSON_NODES,
                "Carver JSON depth/node budget exceeded");
        if (value.isJsonObject()) {
            output.append('{');
            boolean first = true;
            for (String key : new TreeSet<>(value.getAsJsonObject().keySet())) {
                if (!first) output.append(',');
                first = false;
                // Writing the key through JsonPrimitive gives it JSON quoting and escaping.
                output.append(new JsonPrimitive(key)).append(':');
                appendJson(value.getAsJsonObject().get(key), output, depth + 1, nodes);
            }
            output.append('}');
        } else if (value.isJsonArray()) {
            output.append('[');
            boolean first = true;
            for (JsonElement child : value.getAsJsonArray()) {
                if (!first) output.append(',');
                first = false;
                appendJson(child, output, depth + 1, nodes);
            }
            output.append(']');
        } else {
            // Numbers, strings, booleans and JsonNull are appended in their JSON text form.
            output.append(value);
        }
        // Checked after each element, so a payload fails as soon as the output grows past
        // 1,048,576 characters.
        require(output.length() <= MAX_MEMBER_CHARACTERS, "Carver JSON character budget exceeded");
    }

    private static String canonicalId(String value) {
        // Validates without transforming: "minecraft:cave" passes, while "Minecraft:Cave", "cave"
        // (no colon) and any id over 256 characters throw.
        require(value != null && value.length() <= 256
                        && value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"),
                "Invalid exact carver input registry identifier");
        return value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Returned by capture; pairs the new descriptor with the configured-carver count observed
     * during capture.
     */
    public static final class Receipt {
        private final ExactTerrainSourceDescriptor descriptor;
        private final int configuredCarverCount;

        private Receipt(ExactTerrainSourceDescriptor descriptor, int count) {
            this.descriptor = descriptor;
            this.configuredCarverCount = count;
        }

        public ExactTerrainSourceDescriptor descriptor() { return descriptor; }
        public String rootSha256() { return descriptor.sourceRootSha256(); }
        public int configuredCarverCount() { return configuredCarverCount; }

        public boolean runtimeEligible() { return false; }

        public boolean authorizesMaterialization() { return false; }
    }
}
