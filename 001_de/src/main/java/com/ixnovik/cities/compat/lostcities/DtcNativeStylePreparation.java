/*
 * Prepares a palette resolution for one selected city style by walking the JSON reference graph
 * that starts at a world style, then cross-checking what was captured against a definition plan, a
 * source receipt, the live CityStyle registry entry and a palette resolver. Closure reads the
 * world style, its city styles and their inherit chains, the effective styles plus the outside
 * style, the palettes those styles list and the variants those palettes name, capturing each
 * resource once under count, byte and work budgets. prepare then builds the plan and receipt from
 * those snapshots, resolves the palette with the seed, and confirms that the catalog digests,
 * resource manager and registries are unchanged before handing the resolver to a Result. A runtime
 * failure after the resolver is prepared closes it before the failure propagates.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.lostcities.DtcNativeDefinitionSnapshot.Kind;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationContract;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

/** Captures and resolves the complete native style source and catalog binding. */
public final class DtcNativeStylePreparation {
    /**
     * Cap on distinct resources in one closure; read checks it before adding a new snapshot, so a
     * closure holds at most 4096 definitions.
     */
    private static final int MAX_DEFINITIONS = 4096;
    /**
     * Per-resource limit of 131,072 bytes; read asks for one byte more so that an oversized
     * resource fails instead of being silently truncated.
     */
    private static final int MAX_MEMBER_BYTES = 128 * 1024;
    /**
     * Total for the whole closure: 8,388,608 bytes summed over every member read.
     */
    private static final long MAX_TOTAL_BYTES = 8L * 1024L * 1024L;
    /**
     * Limits array elements visited through next(), across all arrays in the closure, not the
     * number of definitions.
     */
    private static final int MAX_CHOICES = 65_536;

    private DtcNativeStylePreparation() {}

    /**
     * Consistency failures throw IllegalArgumentException from require, and resource reads can
     * throw IOException. On success the caller owns the returned Result and must close it to
     * release the prepared resolver.
     */
    public static Result prepare(
            ServerLevel overworld, NativeAssetCatalog nativeAssets, String targetCityStyle,
            ResourceLocation worldStyle, long overworldSeed) throws IOException {
        Objects.requireNonNull(overworld, "actual native Overworld");
        Objects.requireNonNull(nativeAssets, "current bound native catalog");
        Objects.requireNonNull(worldStyle, "actual native profile WorldStyle");
        MinecraftServer server = overworld.m_7654_();
        require(server.m_18695_(), "Native style preparation requires the owning server thread");
        require(overworld == server.m_129783_()
                && overworld.m_46472_().equals(Level.f_46428_)
                && overworld.m_7328_() == overworldSeed,
                "Native style preparation differs from the actual Overworld/seed");
        // Catalog digests are taken before any work so the final epoch check can detect a catalog
        // rebind that happens during preparation.
        String actualCatalog = nativeAssets.boundCatalogRootSha256();
        String actualAssets = nativeAssets.assetRootSha256();
        String actualIndex = nativeAssets.indexSha256();
        ResourceLocation target = ResourceLocation.parse(
                Objects.requireNonNull(targetCityStyle, "exact city style"));
        ResourceManager resources = server.m_177941_();
        // The target is converted with resourceId before the lookup, so the pinned map is expected
        // to be keyed by typed resource paths rather than by bare style IDs.
        Map<ResourceLocation, byte[]> pinnedDtcStyles = NaturalCityMaterializationContract
                .sourceBoundDtcStyleBytes(resources::m_213713_);
        require(pinnedDtcStyles.containsKey(resourceId(Kind.CITY_STYLE, target)),
                "Selected native CityStyle is outside the pinned DTC style sources");
        // capture fills snapshots in a TreeMap, so the list given to the plan is in resource-ID
        // order.
        Closure closure = new Closure(resources, overworld.m_9598_(), pinnedDtcStyles);
        closure.capture(worldStyle, target);
        DtcNativeStyleDefinitionPlan.Plan plan = DtcNativeStyleDefinitionPlan.prepare(
                worldStyle, Set.of(target), List.copyOf(closure.snapshots.values()), overworld.m_9598_());
        // The plan must cover exactly the captured closure; a plan that adds or drops any
        // definition fails here.
        require(plan.definitions().keySet().equals(closure.snapshots.keySet()),
                "Style definition plan differs from the captured active closure");
        // The receipt fetches source bytes again through the same lookup, and this check ties it
        // to this exact plan's root and resource set.
        DtcNativeStyleSourceReceipt receipt = DtcNativeStyleSourceReceipt.capture(
                plan, resources::m_213713_);
        require(receipt.definitionPlanRootSha256().equals(plan.rootSha256())
                        && receipt.resourceIds().equals(plan.definitions().keySet()),
                "Native style source receipt differs from its exact definition plan");
        // The effective style comes from the captured JSON and is then compared with the
        // registry's CityStyle, so the live registry and the captured sources must agree.
        ResourceLocation styleId = closure.effectiveStyle(target);
        CityStyle style = AssetRegistries.CITYSTYLES
                .getOrThrow(overworld, target.toString());
        // The exact-class comparison rejects any subclass of CityStyle, even one with a matching
        // ID and style.
        require(style.getClass() == CityStyle.class
                        && target.equals(style.getId())
                        && styleId.equals(nativeId(style.getStyle())),
                "Selected native CityStyle identity/effective Style differs from captured sources");
        // From here on sourceOwner holds state that must be closed; the try block guarantees that
        // on any unchecked failure.
        DtcNativeStylePaletteResolver.Prepared sourceOwner =
                DtcNativeStylePaletteResolver.prepare(plan, receipt, styleId);
        try {
            DtcNativeStylePaletteResolver.Resolution resolution = sourceOwner.resolve(overworldSeed);
            resolution.verifyPalette();
            // Counts of exactly one preparation pass and one resolve call confirm the resolver was
            // used only by the code above.
            require(sourceOwner.sourceBound()
                            && sourceOwner.preparationPasses() == 1
                            && sourceOwner.resolutionInvocationCount() == 1
                            && sourceOwner.sourceReceiptRootSha256().equals(receipt.rootSha256())
                            && resolution.sourcePlanRootSha256().equals(plan.rootSha256())
                            && resolution.preparedRootSha256().equals(sourceOwner.rootSha256())
                            && resolution.styleId().equals(styleId),
                    "Native style preparation/resolution lost its exact source binding");
            // Resource manager and registries are compared by identity, and the catalog digests
            // against the values read at the start.
            require(server.m_177941_() == resources
                            && overworld.m_9598_() == closure.registries
                            && nativeAssets.boundCatalogRootSha256().equals(actualCatalog)
                            && nativeAssets.assetRootSha256().equals(actualAssets)
                            && nativeAssets.indexSha256().equals(actualIndex),
                    "Native style catalog or resource-manager epoch changed during preparation");
            // These static checks run inside the try so that, if they fail, sourceOwner is still
            // closed.
            DtcNativeStylePaletteResolver.requireNoGlobalOperation();
            DtcNativeReferencePaletteLease.requireNoGlobalRegistryOperation();
            return new Result(sourceOwner, resolution, receipt, plan, style, styleId,
                    actualCatalog, actualAssets, actualIndex);
        } catch (RuntimeException | Error exception) {
            try {
                sourceOwner.close();
            } catch (RuntimeException | Error closeError) {
                if (closeError != exception) {
                    exception.addSuppressed(closeError);
                }
            }
            throw exception;
        }
    }

    /**
     * On success the resolver's ownership passes to this object; close only closes sourceOwner,
     * and the other fields are kept for the caller's inspection.
     */
    public static final class Result implements AutoCloseable {
        private final DtcNativeStylePaletteResolver.Prepared sourceOwner;
        private final DtcNativeStylePaletteResolver.Resolution resolution;
        private final DtcNativeStyleSourceReceipt sourceReceipt;
        private final DtcNativeStyleDefinitionPlan.Plan styleDefinitionPlan;
        private final CityStyle cityStyle;
        private final ResourceLocation styleId;
        private final String catalogRootSha256;
        private final String nativeAssetRootSha256;
        private final String nativeIndexSha256;

        private Result(DtcNativeStylePaletteResolver.Prepared sourceOwner,
                DtcNativeStylePaletteResolver.Resolution resolution,
                DtcNativeStyleSourceReceipt sourceReceipt,
                DtcNativeStyleDefinitionPlan.Plan styleDefinitionPlan,
                CityStyle cityStyle, ResourceLocation styleId,
                String catalogRootSha256, String nativeAssetRootSha256,
                String nativeIndexSha256) {
            this.sourceOwner = Objects.requireNonNull(sourceOwner);
            this.resolution = Objects.requireNonNull(resolution);
            this.sourceReceipt = Objects.requireNonNull(sourceReceipt);
            this.styleDefinitionPlan = Objects.requireNonNull(styleDefinitionPlan);
            this.cityStyle = Objects.requireNonNull(cityStyle);
            this.styleId = Objects.requireNonNull(styleId);
            this.catalogRootSha256 = Objects.requireNonNull(catalogRootSha256);
            this.nativeAssetRootSha256 = Objects.requireNonNull(nativeAssetRootSha256);
            this.nativeIndexSha256 = Objects.requireNonNull(nativeIndexSha256);
        }

        public DtcNativeStylePaletteResolver.Prepared sourceOwner() { return sourceOwner; }
        public DtcNativeStylePaletteResolver.Resolution resolution() { return resolution; }
        public DtcNativeStyleSourceReceipt sourceReceipt() { return sourceReceipt; }
        public DtcNativeStyleDefinitionPlan.Plan styleDefinitionPlan() {
            return styleDefinitionPlan;
        }
        public CityStyle cityStyle() { return cityStyle; }
        public ResourceLocation styleId() { return styleId; }
        public String catalogRootSha256() { return catalogRootSha256; }
        public String nativeAssetRootSha256() { return nativeAssetRootSha256; }
        public String nativeIndexSha256() { return nativeIndexSha256; }
        public String sourceReceiptRootSha256() { return sourceReceipt.rootSha256(); }
        public String styleDefinitionPlanRootSha256() {
            return styleDefinitionPlan.rootSha256();
        }
        public boolean authorizesMaterialization() { return false; }

        @Override
        public void close() {
            sourceOwner.close();
        }
    }

    /**
     * Single-use, mutable traversal state. decoded doubles as a read cache keyed like snapshots,
     * so each resource is read and counted once.
     */
    private static final class Closure {
        private final ResourceManager resources;
        private final HolderLookup.Provider registries;
        private final Map<ResourceLocation, byte[]> dtc;
        /**
         * Keys are typed resource paths built by resourceId, not bare style IDs.
         */
        private final Map<ResourceLocation, DtcNativeDefinitionSnapshot> snapshots = new TreeMap<>();
        private final Map<ResourceLocation, JsonObject> decoded = new TreeMap<>();
        /**
         * Running byte total checked against MAX_TOTAL_BYTES.
         */
        private long bytes;
        /**
         * Running element count checked against MAX_CHOICES by next().
         */
        private int choices;

        private Closure(ResourceManager resources, HolderLookup.Provider registries,
                Map<ResourceLocation, byte[]> dtc) {
            this.resources = resources;
            this.registries = registries;
            this.dtc = dtc;
        }

        /**
         * The order matters: city styles must be decoded before effectiveStyle runs, because it
         * only reads cached entries, and palettes before variants.
         */
        private void capture(ResourceLocation worldStyle, ResourceLocation target)
                throws IOException {
            JsonObject world = read(Kind.WORLD_STYLE, worldStyle);
            Set<ResourceLocation> selectedStyles = new TreeSet<>();
            selectedStyles.add(target);
            // The target is always in the selected set even if the world style does not list it.
            for (JsonElement element : world.getAsJsonArray("citystyles")) {
                next();
                selectedStyles.add(nativeId(element.getAsJsonObject().get("citystyle").getAsString()));
            }
            // Breadth-first walk over inherit links, skipping decoded styles, so shared ancestors
            // are read once and cycles end. With A inheriting B and B inheriting A, A and B are
            // read, then A is skipped.
            ArrayDeque<ResourceLocation> pending = new ArrayDeque<>(selectedStyles);
            while (!pending.isEmpty()) {
                ResourceLocation style = pending.removeFirst();
                if (decoded.containsKey(resourceId(Kind.CITY_STYLE, style))) {
                    continue;
                }
                JsonObject object = read(Kind.CITY_STYLE, style);
                if (present(object, "inherit")) {
                    pending.addLast(nativeId(object.get("inherit").getAsString()));
                }
            }

            // The outside style is added directly, without an inheritance walk.
            Set<ResourceLocation> sourceStyles = new TreeSet<>();
            sourceStyles.add(nativeId(world.get("outsidestyle").getAsString()));
            for (ResourceLocation style : selectedStyles) {
                sourceStyles.add(effectiveStyle(style));
            }
            Set<ResourceLocation> palettes = new TreeSet<>();
            for (ResourceLocation styleId : sourceStyles) {
                JsonObject style = read(Kind.STYLE, styleId);
                // randompalettes is an array of arrays, and each inner element names one palette;
                // both levels count against the work budget.
                for (JsonElement profile : style.getAsJsonArray("randompalettes")) {
                    next();
                    for (JsonElement choice : profile.getAsJsonArray()) {
                        next();
                        palettes.add(nativeId(choice.getAsJsonObject().get("palette").getAsString()));
                    }
                }
            }
            Set<ResourceLocation> entries = new TreeSet<>();
            for (ResourceLocation paletteId : palettes) {
                JsonObject palette = read(Kind.PALETTE, paletteId);
                for (JsonElement element : palette.getAsJsonArray("palette")) {
                    next();
                    JsonObject entry = element.getAsJsonObject();
                    // Only entries with a non-null variant need a further read.
                    if (present(entry, "variant")) {
                        entries.add(nativeId(entry.get("variant").getAsString()));
                    }
                }
            }
            for (ResourceLocation entryId : entries) {
                read(Kind.VARIANT, entryId);
            }

            // Exact equality also fails when pinned files are never reached by the traversal, not
            // only when unexpected b7_cities files are read.
            Set<ResourceLocation> captured = new TreeSet<>();
            for (ResourceLocation resource : snapshots.keySet()) {
                if (resource.m_135827_().equals("b7_cities")) {
                    captured.add(resource);
                }
            }
            require(captured.equals(dtc.keySet()),
                    "Selected native closure differs from the pinned DTC style subset");
        }

        /**
         * Returns the style of the nearest ancestor that sets one: A inheriting B, with B setting
         * S, gives S. The seen set stops cycles and caps the walk at 64 levels; an ancestor that
         * is not already decoded throws NullPointerException.
         */
        private ResourceLocation effectiveStyle(ResourceLocation target) {
            Set<ResourceLocation> seen = new TreeSet<>();
            ResourceLocation current = target;
            while (current != null) {
                require(seen.size() < 64 && seen.add(current),
                        "Native CityStyle inheritance cycles or exceeds depth bound");
                JsonObject object = decoded.get(resourceId(Kind.CITY_STYLE, current));
                Objects.requireNonNull(object, "captured CityStyle ancestor");
                if (present(object, "style")) {
                    return nativeId(object.get("style").getAsString());
                }
                current = present(object, "inherit")
                        ? nativeId(object.get("inherit").getAsString())
                        : null;
            }
            throw new IllegalArgumentException(
                    "Selected native CityStyle has no effective Style: " + target);
        }

        /**
         * A cache hit returns without touching either budget. For a new resource, b7_cities bytes
         * come only from the pinned map and lostcities bytes from the resource manager; any other
         * namespace is rejected.
         */
        private JsonObject read(Kind kind, ResourceLocation id) throws IOException {
            ResourceLocation resource = resourceId(kind, id);
            JsonObject existing = decoded.get(resource);
            if (existing != null) {
                return existing;
            }
            require(snapshots.size() < MAX_DEFINITIONS,
                    "Native style closure definition budget exceeded");
            byte[] raw;
            if (id.m_135827_().equals("b7_cities")) {
                raw = Objects.requireNonNull(dtc.get(resource),
                        "native style outside pinned DTC subset");
            } else {
                require(id.m_135827_().equals("lostcities"),
                        "Unsupported native style source namespace");
                Resource source = resources.m_213713_(resource).orElseThrow(() ->
                        new IllegalArgumentException(
                                "Missing active native style resource " + resource));
                try (InputStream input = source.m_215507_()) {
                    // At most 131,073 bytes are read, so a larger file is rejected without being
                    // read in full.
                    raw = input.readNBytes(MAX_MEMBER_BYTES + 1);
                }
            }
            // Empty resources are rejected as well as oversized ones.
            require(raw.length > 0 && raw.length <= MAX_MEMBER_BYTES,
                    "Native style member byte budget exceeded");
            // addExact throws on overflow instead of wrapping.
            bytes = Math.addExact(bytes, raw.length);
            require(bytes <= MAX_TOTAL_BYTES,
                    "Native style closure byte budget exceeded");
            DtcNativeDefinitionSnapshot snapshot = DtcNativeDefinitionSnapshot.capture(
                    kind, id, raw, sha256(raw), registries);
            // Traversal follows the snapshot's canonical JSON rather than the raw bytes, so the
            // links followed are the content the snapshot records.
            JsonObject object = JsonParser
                    .parseString(snapshot.canonicalSourceJson())
                    .getAsJsonObject();
            // Both maps are updated only after capture and parsing succeed, so a failed read
            // leaves no partial entry.
            snapshots.put(resource, snapshot);
            decoded.put(resource, object);
            return object;
        }

        private void next() {
            require(++choices <= MAX_CHOICES,
                    "Native style dependency work budget exceeded");
        }
    }

    /**
     * A JSON null is treated the same as a missing field.
     */
    private static boolean present(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull();
    }

    /**
     * Reference strings must be non-blank and at most 256 characters before conversion.
     */
    private static ResourceLocation nativeId(String source) {
        require(source != null && !source.isBlank() && source.length() <= 256,
                "Invalid native style reference");
        return Objects.requireNonNull(DataTools.fromName(source), "native style reference ID");
    }

    /**
     * Maps id ns:p to ns:lostcities/R/p.json, where R is the path of the kind's registry ID; the
     * receipt derives its keys the same way.
     */
    private static ResourceLocation resourceId(Kind kind, ResourceLocation id) {
        return ResourceLocation.fromNamespaceAndPath(
                id.m_135827_(), "lostcities/" + kind.registryId().m_135815_()
                        + "/" + id.m_135815_() + ".json");
    }

    /**
     * Lowercase 64-character hex. Every Java platform must provide SHA-256, so a missing algorithm
     * is treated as an impossible state.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException failure) {
            throw new AssertionError(failure);
        }
    }

    /**
     * Every validation failure in this class surfaces as IllegalArgumentException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
