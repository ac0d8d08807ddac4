/*
 * Checks a list of captured style snapshots against exactly the set of definitions that one
 * WorldStyle and its CityStyles reach, then wraps them in a Plan with a root hash. prepare indexes
 * every snapshot by a typed resource id, decodes it in the registry context and parses its
 * canonical JSON. A Closure then walks the parsed JSON from the WorldStyle through CityStyles and
 * their inherit chains, Styles, palettes and variants, recording every key it looks up. The walk
 * fails on a missing reference, and the final comparison of recorded keys with snapshot keys fails
 * on any snapshot the walk never reached.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.compat.lostcities.DtcNativeDefinitionSnapshot.Kind;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

/**
 * The checked definition closure of one WorldStyle and its selected CityStyles: every captured
 * snapshot keyed by its typed resource id ({@code ns:lostcities/<registry>/<path>.json}), decoded
 * once more against the registry context, and closed under the references the native style
 * uses (city styles and their inherit chains, the outside style and each city style's style, the
 * palettes of every style and the variants their entries name). Nothing outside the closure may be
 * in the plan, and nothing the closure reaches may be missing.
 */
public final class DtcNativeStyleDefinitionPlan {
    /**
     * First text of every plan root, so changing it changes every rootSha256.
     */
    public static final String SCHEMA = "dtc-cities:native-style-definition-plan:v1";
    /**
     * Only these kinds may appear in the snapshot list; any other kind fails in prepare.
     */
    private static final Set<Kind> STYLE_KINDS =
            Set.of(Kind.WORLD_STYLE, Kind.CITY_STYLE, Kind.STYLE, Kind.PALETTE, Kind.VARIANT);

    private DtcNativeStyleDefinitionPlan() {
    }

    /** Checks the snapshots as the complete closure of the WorldStyle and the target CityStyles. */
    public static Plan prepare(ResourceLocation worldStyle, Set<ResourceLocation> targetCityStyles,
            List<DtcNativeDefinitionSnapshot> snapshots, HolderLookup.Provider registries) {
        Objects.requireNonNull(worldStyle, "native WorldStyle");
        Objects.requireNonNull(targetCityStyles, "target CityStyles");
        Objects.requireNonNull(snapshots, "captured native style snapshots");
        Objects.requireNonNull(registries, "raw-definition registry context");
        require(!targetCityStyles.isEmpty(), "Native style plan has no target CityStyle");
        // TreeMaps keep the keys sorted, so the Plan's hash input order does not depend on the
        // order of the snapshot list.
        Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions = new TreeMap<>();
        Map<ResourceLocation, JsonObject> decoded = new TreeMap<>();
        for (DtcNativeDefinitionSnapshot snapshot : snapshots) {
            Objects.requireNonNull(snapshot, "native style snapshot");
            require(STYLE_KINDS.contains(snapshot.kind()), "Native style plan holds a " + snapshot.kind() + " definition");
            ResourceLocation key = resourceId(snapshot.kind(), snapshot.id());
            // putIfAbsent returns the earlier snapshot on a clash, so two snapshots with the same
            // kind and id fail here.
            require(definitions.putIfAbsent(key, snapshot) == null, "Duplicate native style definition " + key);
            // Decoding in the registry context proves the definition is accepted where it is used.
            snapshot.freshRawDefinition(registries);
            // The canonical source must parse to a JSON object; an array or primitive throws from
            // getAsJsonObject.
            decoded.put(key, JsonParser.parseString(snapshot.canonicalSourceJson()).getAsJsonObject());
        }
        Set<ResourceLocation> reached = new TreeSet<>();
        Closure closure = new Closure(decoded, reached);
        JsonObject world = closure.require(Kind.WORLD_STYLE, worldStyle);
        // Targets are sorted before they are queued, and the WorldStyle's own citystyles entries
        // follow in array order.
        ArrayDeque<ResourceLocation> cityStyles = new ArrayDeque<>(new TreeSet<>(targetCityStyles));
        for (JsonElement element : array(world, "citystyles")) {
            cityStyles.add(nativeId(element.getAsJsonObject().get("citystyle").getAsString()));
        }
        Set<ResourceLocation> styles = new TreeSet<>();
        // A WorldStyle with no outsidestyle, or a null one, adds no Style here.
        if (present(world, "outsidestyle")) {
            styles.add(nativeId(world.get("outsidestyle").getAsString()));
        }
        // Copy taken before inherit expansion. Only these CityStyles contribute a Style below,
        // while parents reached only through inherit are still required and recorded.
        Set<ResourceLocation> selected = new TreeSet<>(cityStyles);
        Set<ResourceLocation> seenCityStyles = new TreeSet<>();
        while (!cityStyles.isEmpty()) {
            ResourceLocation id = cityStyles.removeFirst();
            // Skips repeats, so an inherit cycle ends, and a CityStyle named both as a target and
            // by the WorldStyle is looked up once.
            if (!seenCityStyles.add(id)) continue;
            JsonObject cityStyle = closure.require(Kind.CITY_STYLE, id);
            if (present(cityStyle, "inherit")) {
                cityStyles.addLast(nativeId(cityStyle.get("inherit").getAsString()));
            }
        }
        // Each selected CityStyle contributes its effective Style: the nearest one along its
        // inherit chain.
        for (ResourceLocation id : selected) {
            styles.add(effectiveStyle(closure, id));
        }
        Set<ResourceLocation> palettes = new TreeSet<>();
        for (ResourceLocation id : styles) {
            // randompalettes is an array of arrays, and each inner choice must be an object with a
            // palette string.
            for (JsonElement group : array(closure.require(Kind.STYLE, id), "randompalettes")) {
                for (JsonElement choice : group.getAsJsonArray()) {
                    palettes.add(nativeId(choice.getAsJsonObject().get("palette").getAsString()));
                }
            }
        }
        Set<ResourceLocation> variants = new TreeSet<>();
        for (ResourceLocation id : palettes) {
            // Palette entries without a variant, or with a null one, reach no Variant.
            for (JsonElement element : array(closure.require(Kind.PALETTE, id), "palette")) {
                JsonObject entry = element.getAsJsonObject();
                if (present(entry, "variant")) {
                    variants.add(nativeId(entry.get("variant").getAsString()));
                }
            }
        }
        // Variants only need to exist; their own JSON is not walked any further.
        for (ResourceLocation id : variants) {
            closure.require(Kind.VARIANT, id);
        }
        // reached is a subset of the keys by construction, because Closure.require fails on a
        // missing key, so equality means every snapshot was reached.
        require(reached.equals(definitions.keySet()),
                "Native style plan holds definitions outside its reachable closure");
        // A fresh TreeSet, so the Plan's target set is sorted and independent of the caller's set.
        return new Plan(worldStyle, new TreeSet<>(targetCityStyles), definitions, decoded);
    }

    /** A checked closure. */
    public static final class Plan {
        private final ResourceLocation worldStyle;
        private final Set<ResourceLocation> targetCityStyles;
        private final Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions;
        private final Map<ResourceLocation, JsonObject> decoded;
        private final String rootSha256;

        private Plan(ResourceLocation worldStyle, Set<ResourceLocation> targetCityStyles,
                Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions, Map<ResourceLocation, JsonObject> decoded) {
            this.worldStyle = worldStyle;
            this.targetCityStyles = Collections.unmodifiableSet(targetCityStyles);
            this.definitions = Collections.unmodifiableMap(definitions);
            // Left unwrapped, but json() hands out deep copies, so edits by callers never reach
            // the stored objects.
            this.decoded = decoded;
            TerraceRoots root = TerraceRoots.of(SCHEMA);
            root.text(worldStyle.toString());
            // Each list is preceded by its count, so the boundary between the target list and the
            // definition list is fixed in the hash input.
            root.text(Integer.toString(this.targetCityStyles.size()));
            for (ResourceLocation target : this.targetCityStyles) {
                root.text(target.toString());
            }
            root.text(Integer.toString(this.definitions.size()));
            // Walks the keys in sorted order and hashes each definition's key, kind, source hash
            // and snapshot root.
            for (Map.Entry<ResourceLocation, DtcNativeDefinitionSnapshot> entry : this.definitions.entrySet()) {
                root.text(entry.getKey().toString());
                root.text(entry.getValue().kind().name());
                root.text(entry.getValue().sourceSha256());
                root.text(entry.getValue().snapshotRootSha256());
            }
            this.rootSha256 = root.finish();
        }

        public ResourceLocation worldStyle() { return worldStyle; }
        public Set<ResourceLocation> targetCityStyles() { return targetCityStyles; }
        /** Snapshots by typed resource id. */
        public Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions() { return definitions; }
        public String rootSha256() { return rootSha256; }

        /** Whether the plan holds the definition of this kind and id. */
        public boolean contains(Kind kind, ResourceLocation id) {
            return definitions.containsKey(resourceId(kind, id));
        }

        /** A fresh copy of the canonical JSON of a definition of the plan. */
        public JsonObject json(Kind kind, ResourceLocation id) {
            JsonObject object = decoded.get(resourceId(kind, id));
            require(object != null, "Native style plan lacks " + kind + " " + id);
            return object.deepCopy();
        }

        /** A plan grants no materialization. */
        public boolean authorizesMaterialization() { return false; }
    }

    /** The Style of the nearest CityStyle along the inherit chain that names one. */
    static ResourceLocation effectiveStyle(Closure closure, ResourceLocation target) {
        Set<ResourceLocation> seen = new TreeSet<>();
        ResourceLocation current = target;
        while (current != null) {
            // Fails on a revisit, which is a cycle, or once 64 CityStyles have been seen. For
            // example, if A inherits B and B names style S, seen becomes {A}, then {A,B}, and S is
            // returned.
            require(seen.size() < 64 && seen.add(current), "Native CityStyle inheritance cycles or exceeds depth bound");
            JsonObject object = closure.require(Kind.CITY_STYLE, current);
            if (present(object, "style")) {
                return nativeId(object.get("style").getAsString());
            }
            // A CityStyle with neither a style nor an inherit ends the chain and falls through to
            // the throw.
            current = present(object, "inherit") ? nativeId(object.get("inherit").getAsString()) : null;
        }
        throw new IllegalArgumentException("Native CityStyle has no effective Style: " + target);
    }

    /** Collects what the walk reaches; a reference to a missing definition fails. */
    private record Closure(Map<ResourceLocation, JsonObject> decoded, Set<ResourceLocation> reached) {
        JsonObject require(Kind kind, ResourceLocation id) {
            ResourceLocation key = resourceId(kind, id);
            JsonObject object = decoded.get(key);
            DtcNativeStyleDefinitionPlan.require(object != null, "Native style closure lacks " + key);
            // Repeated lookups of the same key are harmless, because reached is a set.
            reached.add(key);
            return object;
        }
    }

    /** {@code ns:path} of a kind as {@code ns:lostcities/<registry path>/path.json}. */
    static ResourceLocation resourceId(Kind kind, ResourceLocation id) {
        // Keeps the id's namespace and wraps its path. For example, foo:bar with a kind whose
        // registry path is r gives foo:lostcities/r/bar.json.
        return ResourceLocation.fromNamespaceAndPath(id.m_135827_(),
                "lostcities/" + kind.registryId().m_135815_() + "/" + id.m_135815_() + ".json");
    }

    static ResourceLocation nativeId(String source) {
        // Accepts 1 to 256 characters, not blank; a null result from DataTools.fromName fails as a
        // NullPointerException.
        require(source != null && !source.isBlank() && source.length() <= 256, "Invalid native style reference");
        return Objects.requireNonNull(DataTools.fromName(source), "native style reference ID");
    }

    static boolean present(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull();
    }

    static List<JsonElement> array(JsonObject object, String field) {
        // An absent or null field reads as an empty list, while a present field that is not an
        // array fails.
        if (!present(object, field)) return List.of();
        require(object.get(field).isJsonArray(), "Native style field " + field + " is not an array");
        List<JsonElement> elements = new java.util.ArrayList<>();
        object.getAsJsonArray(field).forEach(elements::add);
        return elements;
    }

    private static void require(boolean condition, String message) {
        // Every check in this class, including those in Plan.json and Closure, throws
        // IllegalArgumentException.
        if (!condition) throw new IllegalArgumentException(message);
    }
}
