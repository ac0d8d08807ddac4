/*
 * Turns one Lost Cities Style into a concrete character-to-blocks palette for a world seed.
 * prepare checks that the receipt matches the plan and that the plan holds the Style. Prepared
 * then checks every definition's source hash and reads the Style's random palette groups, the
 * palettes they name and the variants those palettes reference into immutable collections, and
 * fingerprints all of it. resolve seeds a Random from the world seed and the Style id, draws one
 * palette per group by weight and merges their entries, earliest group first, into a Resolution
 * with its own fingerprint. verifyPalette then checks every block value against the block registry
 * and every chosen palette against the live copy Lost Cities holds.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixnovik.cities.catalog.CatalogSignatures;
import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.compat.lostcities.DtcNativeDefinitionSnapshot.Kind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves the palette of one native Style from its captured, source-bound definitions only: the
 * Style's random palette groups (one weighted choice per group), the chosen palettes' entries and
 * the variants they name. The source bytes of every definition are checked against the receipt
 * once, at preparation; a resolution for a seed is deterministic and never reads Lost Cities'
 * own registries. Verifying a resolution compares each chosen palette with the one Lost Cities
 * holds, through a {@link DtcNativeReferencePaletteLease}.
 */
public final class DtcNativeStylePaletteResolver {
    /**
     * Prefixes both fingerprints; Resolution appends ":resolution", so the two kinds of root are
     * hashed under different names.
     */
    public static final String SCHEMA = "dtc-cities:native-style-palette-resolution:v1";
    /**
     * Both bounds are checked in preparePass: at most 256 groups per Style and 4096 choices per
     * group, and an empty Style or empty group is refused as well.
     */
    private static final int MAX_GROUPS = 256;
    private static final int MAX_CHOICES = 4096;
    /** Resolutions running anywhere right now. */
    private static final AtomicInteger GLOBAL_OPERATIONS = new AtomicInteger();

    private DtcNativeStylePaletteResolver() {
    }

    /** Binds the plan's Style to its receipted source bytes. */
    public static Prepared prepare(DtcNativeStyleDefinitionPlan.Plan plan, DtcNativeStyleSourceReceipt receipt,
            ResourceLocation styleId) {
        Objects.requireNonNull(plan, "native style definition plan");
        Objects.requireNonNull(receipt, "native style source receipt");
        Objects.requireNonNull(styleId, "effective native Style");
        // The receipt must come from this very plan: the same root hash and exactly the same set
        // of resource ids. That way every definition the plan holds has fresh bytes to check
        // against.
        require(receipt.definitionPlanRootSha256().equals(plan.rootSha256())
                        && receipt.resourceIds().equals(plan.definitions().keySet()),
                "Native style receipt belongs to another definition plan");
        require(plan.contains(Kind.STYLE, styleId), "Native style plan lacks the effective Style " + styleId);
        // Construction runs the full source check and parse, so any mismatch surfaces from prepare
        // itself as an IllegalArgumentException.
        return new Prepared(plan, receipt, styleId);
    }

    /** No resolution is running anywhere. */
    static void requireNoGlobalOperation() {
        // Counts resolve calls that have entered and not yet left; each one decrements in a
        // finally block, even when it throws.
        int running = GLOBAL_OPERATIONS.get();
        if (running != 0) {
            throw new IllegalStateException(running + " native style palette resolution(s) are still running");
        }
    }

    /** A Style bound to its sources, ready to resolve. */
    public static final class Prepared implements AutoCloseable {
        private final DtcNativeStyleDefinitionPlan.Plan plan;
        private final DtcNativeStyleSourceReceipt receipt;
        private final ResourceLocation styleId;
        /**
         * One list per random palette group, in the Style's order; that order decides which
         * palette wins a character two palettes share.
         */
        private final List<List<Choice>> groups = new ArrayList<>();
        /**
         * Sorted by palette id, so the fingerprint does not depend on reading order. A palette
         * named by several choices or groups is stored once.
         */
        private final Map<ResourceLocation, List<JsonObject>> palettes = new TreeMap<>();
        /**
         * Sorted by variant id and filled only through readVariant, once per id.
         */
        private final Map<ResourceLocation, List<Choice>> variants = new TreeMap<>();
        private final String rootSha256;
        /**
         * Only the constructor calls preparePass, so this is 1 once construction succeeds.
         */
        private int preparationPasses;
        private int resolutionInvocations;
        private boolean sourceBound;
        private boolean closed;

        private Prepared(DtcNativeStyleDefinitionPlan.Plan plan, DtcNativeStyleSourceReceipt receipt,
                ResourceLocation styleId) {
            this.plan = plan;
            this.receipt = receipt;
            this.styleId = styleId;
            // Must run before hashing: the groups, palettes and variants hashed below stay empty
            // until this pass fills them.
            preparePass();
            TerraceRoots root = TerraceRoots.of(SCHEMA);
            root.text(plan.rootSha256());
            root.text(receipt.rootSha256());
            root.text(styleId.toString());
            // Sizes go ahead of their items, so groups [a,b][c] and [a][b,c] feed different
            // sequences into the root: 2,2,a,b,1,c against 2,1,a,2,b,c.
            root.text(Integer.toString(groups.size()));
            for (List<Choice> group : groups) {
                root.text(Integer.toString(group.size()));
                for (Choice choice : group) {
                    // Each choice is written as value*weight, e.g. ns:brick*2.0 for a factor of 2.
                    root.text(choice.value() + "*" + choice.weight());
                }
            }
            for (Map.Entry<ResourceLocation, List<JsonObject>> palette : palettes.entrySet()) {
                root.text(palette.getKey().toString());
                // Palette entries and variant blocks are hashed as their list text, in the sorted
                // key order of their maps.
                root.text(palette.getValue().toString());
            }
            for (Map.Entry<ResourceLocation, List<Choice>> variant : variants.entrySet()) {
                root.text(variant.getKey().toString());
                root.text(variant.getValue().toString());
            }
            this.rootSha256 = root.finish();
        }

        /** Checks every source against the receipt, then reads the Style, its palettes and variants. */
        private void preparePass() {
            preparationPasses++;
            // Every definition in the plan is hashed, not only those this Style reaches, so one
            // changed source anywhere in the plan refuses the preparation.
            for (Map.Entry<ResourceLocation, DtcNativeDefinitionSnapshot> entry : plan.definitions().entrySet()) {
                require(CatalogSignatures.sha256(receipt.freshBytes(entry.getKey()))
                                .equals(entry.getValue().sourceSha256()),
                        "Native style source bytes differ from their snapshot: " + entry.getKey());
            }
            JsonObject style = plan.json(Kind.STYLE, styleId);
            // Each element of randompalettes must itself be an array of objects, each with a
            // palette string and an optional factor weight that defaults to 1.
            for (JsonElement groupElement : DtcNativeStyleDefinitionPlan.array(style, "randompalettes")) {
                JsonArray group = groupElement.getAsJsonArray();
                List<Choice> choices = new ArrayList<>();
                for (JsonElement choiceElement : group) {
                    JsonObject choice = choiceElement.getAsJsonObject();
                    ResourceLocation palette = DtcNativeStyleDefinitionPlan.nativeId(choice.get("palette").getAsString());
                    choices.add(new Choice(palette.toString(), weight(choice, "factor")));
                    // A palette seen again, in this group or a later one, only adds another
                    // Choice; its entries are parsed the first time only.
                    if (!palettes.containsKey(palette)) {
                        List<JsonObject> entries = new ArrayList<>();
                        for (JsonElement element : DtcNativeStyleDefinitionPlan.array(
                                plan.json(Kind.PALETTE, palette), "palette")) {
                            JsonObject entry = element.getAsJsonObject();
                            entries.add(entry);
                            // Variants are read here for every entry that names one, so entryOf
                            // can later look them up without touching the plan.
                            if (DtcNativeStyleDefinitionPlan.present(entry, "variant")) {
                                readVariant(DtcNativeStyleDefinitionPlan.nativeId(entry.get("variant").getAsString()));
                            }
                        }
                        palettes.put(palette, List.copyOf(entries));
                    }
                }
                // Checked per group after its palettes are read, so an empty group fails before
                // any later group is parsed.
                require(!choices.isEmpty() && choices.size() <= MAX_CHOICES, "Native random palette group is empty or too large");
                groups.add(List.copyOf(choices));
            }
            // The group count is checked only once all groups are read.
            require(!groups.isEmpty() && groups.size() <= MAX_GROUPS, "Native Style has no or too many palette groups");
            // Reached only when every check passed; if any check throws, the constructor fails
            // with it and no Prepared is handed out.
            sourceBound = true;
        }

        private void readVariant(ResourceLocation id) {
            // A variant shared by several palette entries is parsed once.
            if (variants.containsKey(id)) return;
            List<Choice> blocks = new ArrayList<>();
            for (JsonElement element : DtcNativeStyleDefinitionPlan.array(plan.json(Kind.VARIANT, id), "blocks")) {
                JsonObject block = element.getAsJsonObject();
                // Weights come from the random field, defaulting to 1; e.g. stone with random 3
                // and cobblestone without it give weights 3 and 1.
                blocks.add(new Choice(block.get("block").getAsString(), weight(block, "random")));
            }
            // A variant with an empty blocks list is refused here, during preparation, not later
            // during resolution.
            require(!blocks.isEmpty(), "Native variant " + id + " names no blocks");
            variants.put(id, List.copyOf(blocks));
        }

        /** Resolves the Style's palette for a world seed. */
        public Resolution resolve(long seed) {
            // Both flags are checked before the counter is raised, so a refused call never counts
            // as a running resolution.
            require(!closed && sourceBound, "Native style resolver is closed or not source-bound");
            // Raised before any work and lowered in finally, so requireNoGlobalOperation sees zero
            // again even after a palette fails its char check.
            GLOBAL_OPERATIONS.incrementAndGet();
            try {
                resolutionInvocations++;
                // Seeds of neighbouring worlds start java.util.Random almost alike, so the seed is mixed
                // with the Style id first.
                Random random = new Random(mix(seed ^ ((long) styleId.toString().hashCode() << 32)));
                List<ResourceLocation> chosen = new ArrayList<>();
                // A TreeMap keeps characters sorted, which fixes the order in which Resolution
                // hashes them.
                Map<Character, StyleEntry> entries = new TreeMap<>();
                // Example: group one picks palette A with '#', group two picks B with '#' and 'x';
                // '#' keeps A's blocks and 'x' takes B's.
                for (List<Choice> group : groups) {
                    // pick returns the id text stored at preparation; parsing it back gives the
                    // key used in palettes, so the lookup finds the entries read then.
                    ResourceLocation palette = ResourceLocation.parse(pick(group, random));
                    chosen.add(palette);
                    for (JsonObject entry : palettes.get(palette)) {
                        // A missing char becomes the empty string, so it fails the same
                        // one-character check as a longer one.
                        String character = entry.has("char") ? entry.get("char").getAsString() : "";
                        require(character.length() == 1, "Native palette " + palette + " has an entry without one char");
                        // The earliest group naming a character decides it.
                        entries.putIfAbsent(character.charAt(0), entryOf(palette, character.charAt(0), entry));
                    }
                }
                // The same seed on the same Prepared always yields the same palettes and entries,
                // since the Random depends only on the seed and the Style id.
                return new Resolution(this, seed, chosen, entries);
            } finally {
                GLOBAL_OPERATIONS.decrementAndGet();
            }
        }

        private StyleEntry entryOf(ResourceLocation palette, char character, JsonObject entry) {
            // Collects an entry's blocks in a fixed order: the single block with weight 1, then
            // the blocks list with their random weights, then the named variant's blocks. An entry
            // with none of these gives an empty list, which verifyPalette refuses.
            List<Choice> blocks = new ArrayList<>();
            if (DtcNativeStyleDefinitionPlan.present(entry, "block")) {
                blocks.add(new Choice(entry.get("block").getAsString(), 1));
            }
            for (JsonElement element : DtcNativeStyleDefinitionPlan.array(entry, "blocks")) {
                JsonObject block = element.getAsJsonObject();
                blocks.add(new Choice(block.get("block").getAsString(), weight(block, "random")));
            }
            if (DtcNativeStyleDefinitionPlan.present(entry, "variant")) {
                // preparePass read the variant of every palette entry that names one, so this
                // lookup finds it.
                blocks.addAll(variants.get(DtcNativeStyleDefinitionPlan.nativeId(entry.get("variant").getAsString())));
            }
            return new StyleEntry(character, palette, List.copyOf(blocks));
        }

        /**
         * Reports false after close, although the parsed data stays in memory.
         */
        public boolean sourceBound() { return sourceBound && !closed; }
        public int preparationPasses() { return preparationPasses; }
        public int resolutionInvocationCount() { return resolutionInvocations; }
        public String sourceReceiptRootSha256() { return receipt.rootSha256(); }
        public String sourcePlanRootSha256() { return plan.rootSha256(); }
        public ResourceLocation styleId() { return styleId; }
        public String rootSha256() { return rootSha256; }

        @Override
        public void close() {
            // Only flags the instance: later resolve calls, and verifyPalette on its Resolutions,
            // are refused. Nothing is released.
            closed = true;
        }
    }

    /** The palette of the Style for one seed. */
    public static final class Resolution {
        private final Prepared prepared;
        private final long seed;
        private final List<ResourceLocation> selectedPalettes;
        private final Map<Character, StyleEntry> entries;
        private final String rootSha256;

        private Resolution(Prepared prepared, long seed, List<ResourceLocation> selectedPalettes,
                Map<Character, StyleEntry> entries) {
            this.prepared = prepared;
            this.seed = seed;
            // Copied so that later changes to the caller's collections do not reach this
            // Resolution.
            this.selectedPalettes = List.copyOf(selectedPalettes);
            // The LinkedHashMap keeps the sorted character order of the TreeMap built in resolve.
            this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
            // Hashes the prepared root, the seed, the palettes in group order (repeats included)
            // and every entry's record text in character order. A change in any of them changes
            // the text hashed.
            TerraceRoots root = TerraceRoots.of(SCHEMA + ":resolution");
            root.text(prepared.rootSha256());
            root.text(Long.toString(seed));
            for (ResourceLocation palette : this.selectedPalettes) {
                root.text(palette.toString());
            }
            for (StyleEntry entry : this.entries.values()) {
                root.text(entry.toString());
            }
            this.rootSha256 = root.finish();
        }

        /**
         * Every character resolves to at least one registered block, and every chosen palette is
         * the one Lost Cities holds for its id.
         */
        public void verifyPalette() {
            require(!prepared.closed, "Native style resolver was closed");
            require(!entries.isEmpty(), "Resolved native style palette is empty");
            for (StyleEntry entry : entries.values()) {
                require(!entry.blocks().isEmpty(), "Native palette character '" + entry.character() + "' names no block");
                for (Choice block : entry.blocks()) {
                    String value = block.value();
                    // Strips block-state properties, so minecraft:oak_stairs[facing=north] is
                    // looked up as minecraft:oak_stairs.
                    int properties = value.indexOf('[');
                    ResourceLocation id = ResourceLocation.m_135820_(properties < 0 ? value : value.substring(0, properties));
                    // A value that does not parse to an id, or whose id is not registered, fails
                    // the check.
                    require(id != null && BuiltInRegistries.f_256975_.m_7804_(id),
                            "Native palette character '" + entry.character() + "' names unknown block " + value);
                }
            }
            // The set drops palettes chosen by several groups and sorts the rest, so each live
            // palette is leased and compared once.
            for (ResourceLocation palette : new java.util.TreeSet<>(selectedPalettes)) {
                // try-with-resources closes each lease after its comparison, before the next
                // palette is opened.
                try (DtcNativeReferencePaletteLease lease = DtcNativeReferencePaletteLease.open(null, palette)) {
                    JsonElement live = lease.palette().json().get("palette");
                    // The captured entries are rebuilt into a JsonArray so that Gson's
                    // element-by-element equality can compare them with the live array. A
                    // differing entry, order or length fails, and so does a missing live array.
                    JsonArray captured = new JsonArray();
                    prepared.palettes.get(palette).forEach(captured::add);
                    require(captured.equals(live), "Lost Cities holds another palette " + palette + " than captured");
                }
            }
        }

        public ResourceLocation styleId() { return prepared.styleId; }
        public String sourcePlanRootSha256() { return prepared.plan.rootSha256(); }
        public String preparedRootSha256() { return prepared.rootSha256(); }
        public long seed() { return seed; }
        public List<ResourceLocation> selectedPalettes() { return selectedPalettes; }
        public Map<Character, StyleEntry> entries() { return entries; }
        public String rootSha256() { return rootSha256; }
    }

    /** One character of the resolved palette: the palette it came from and its weighted blocks. */
    public record StyleEntry(char character, ResourceLocation palette, List<Choice> blocks) {
    }

    /** A weighted value. */
    public record Choice(String value, float weight) {
        /**
         * Zero, negative, NaN and infinite weights are refused, so pick's total is always positive
         * for a non-empty group.
         */
        public Choice {
            Objects.requireNonNull(value, "choice");
            require(weight > 0f && Float.isFinite(weight), "Native choice weight must be positive");
        }
    }

    private static float weight(JsonObject object, String field) {
        // A missing or null field counts as weight 1.
        return DtcNativeStyleDefinitionPlan.present(object, field) ? object.get(field).getAsFloat() : 1f;
    }

    /** A 64-bit finalizer: every input bit changes about half of the output bits. */
    private static long mix(long value) {
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static String pick(List<Choice> choices, Random random) {
        double total = 0d;
        for (Choice choice : choices) total += choice.weight();
        // Example: weights 1 and 3 give a total of 4. A roll of 2.0 drops to 1.0 after the first
        // choice and to -2.0 after the second, so the second is picked. Each choice wins with
        // probability weight/total.
        double roll = random.nextDouble() * total;
        for (Choice choice : choices) {
            roll -= choice.weight();
            if (roll < 0d) return choice.value();
        }
        // Reached only when rounding leaves the roll at or above zero after the last subtraction;
        // the last choice then takes it.
        return choices.get(choices.size() - 1).value();
    }

    private static void require(boolean condition, String message) {
        // Failures here are IllegalArgumentException, unlike the IllegalStateException thrown by
        // the prepared environment.
        if (!condition) throw new IllegalArgumentException(message);
    }
}
