/*
 * Loads and validates a JSON file that lists, for each functional road role, palette variant ids
 * in preference order, then resolves them into concrete states. load reads the resource and hands
 * its bytes to decode, which checks the schema, requires every role with 1 to 64 distinct string
 * ids, rejects unknown roles, and roots the result in the SHA-256 of the raw bytes. resolve walks
 * each role's candidates in order against a palette and keeps the first variant whose written
 * states and anchor all resolve for that role. The Resolved result records the source, palette and
 * registry roots plus the choices, and digests them into its own root.
 */
package com.ixnovik.cities.city.materialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The source-bound choice of materials for the functional roles of terraced roads: per role a list
 * of palette variants in order of preference. Resolving it against the material palette and the
 * active block registry keeps, per role, the first variant whose every written state resolves for
 * that role; a role without such a variant fails.
 *
 * <p>File layout: {@code {"schema": SCHEMA, "functional": {"<role>": ["<variant id>", ...]}}} with
 * one entry for every {@link Functional} role, named by its serialized name.</p>
 */
public final class TerracedRoadMaterials {
    public static final ResourceLocation RESOURCE_ID =
            ResourceLocation.parse("b7_cities:city_planning/terraced_road_materials.json");
    public static final String SCHEMA = "dtc-cities:terraced-road-materials:v1";
    public static final String RESOLVED_SCHEMA = "dtc-cities:terraced-road-materials-resolved:v1";
    /**
     * Size limit passed to strictJson; load reads one byte past it so an oversized file yields
     * more than MAX_BYTES bytes rather than being silently cut at the limit.
     */
    public static final int MAX_BYTES = 65_536;
    public static final int MAX_CANDIDATES = 64;

    /** The functional roles of a terraced road, each bound to the placement role it must meet. */
    public enum Functional {
        FOUNDATION(SupplementalBlockStateContract.Role.FOUNDATION),
        ROAD_SURFACE(SupplementalBlockStateContract.Role.ROAD_SURFACE),
        WALK_SURFACE(SupplementalBlockStateContract.Role.WALK_SURFACE),
        LOWER_SLAB_SURFACE(SupplementalBlockStateContract.Role.LOWER_SLAB_SURFACE),
        BOTTOM_STAIR(SupplementalBlockStateContract.Role.BOTTOM_STAIR),
        GUARD(SupplementalBlockStateContract.Role.GUARD);

        /**
         * The placement role handed to SupplementalBlockStateContract.resolve for every state of a
         * variant chosen for this functional role.
         */
        private final SupplementalBlockStateContract.Role role;

        Functional(SupplementalBlockStateContract.Role role) {
            this.role = role;
        }

        public SupplementalBlockStateContract.Role role() {
            return role;
        }

        public String serializedName() {
            // The JSON key is the lower-cased constant name, e.g. LOWER_SLAB_SURFACE is read from
            // "lower_slab_surface".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Map<Functional, List<String>> candidates;
    private final String rootSha256;

    private TerracedRoadMaterials(Map<Functional, List<String>> candidates, String rootSha256) {
        // Only decode calls this, with a fresh EnumMap of copied lists, so the view and the lists
        // cannot change afterwards.
        this.candidates = Collections.unmodifiableMap(candidates);
        this.rootSha256 = rootSha256;
    }

    /** Reads the road materials through the reload's resource manager. */
    public static TerracedRoadMaterials load(ResourceManager resources) {
        Objects.requireNonNull(resources, "reload resources");
        Resource resource = resources.m_213713_(RESOURCE_ID)
                .orElseThrow(() -> new IllegalStateException("Missing terraced road materials " + RESOURCE_ID));
        try (InputStream input = resource.m_215507_()) {
            // Any IOException, including one from closing the stream, becomes an
            // IllegalStateException naming the resource.
            return decode(input.readNBytes(MAX_BYTES + 1));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read terraced road materials " + RESOURCE_ID, exception);
        }
    }

    public static TerracedRoadMaterials decode(byte[] bytes) {
        JsonObject document = TerraceMaterialPalette.strictJson(bytes, "Terraced road materials", MAX_BYTES);
        JsonElement schema = document.get("schema");
        if (schema == null || !schema.isJsonPrimitive() || !SCHEMA.equals(schema.getAsString())) {
            throw new IllegalArgumentException("Terraced road materials schema differs from " + SCHEMA);
        }
        JsonElement functional = document.get("functional");
        if (functional == null || !functional.isJsonObject()) {
            throw new IllegalArgumentException("Terraced road materials have no functional roles");
        }
        JsonObject roles = functional.getAsJsonObject();
        Map<Functional, List<String>> candidates = new EnumMap<>(Functional.class);
        // Every role must appear; a missing key, a non-array value, or an empty or over-long array
        // fails the whole file.
        for (Functional role : Functional.values()) {
            JsonElement list = roles.get(role.serializedName());
            if (list == null || !list.isJsonArray()) {
                throw new IllegalArgumentException("Terraced road materials lack role " + role.serializedName());
            }
            JsonArray array = list.getAsJsonArray();
            if (array.isEmpty() || array.size() > MAX_CANDIDATES) {
                throw new IllegalArgumentException("Role " + role.serializedName() + " needs 1.."
                        + MAX_CANDIDATES + " candidates");
            }
            List<String> ids = new ArrayList<>();
            for (JsonElement id : array) {
                if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("Role " + role.serializedName() + " names a non-string variant");
                }
                // Linear duplicate check; with at most 64 ids per role this is at most about 2000
                // comparisons.
                if (ids.contains(id.getAsString())) {
                    throw new IllegalArgumentException("Role " + role.serializedName() + " repeats a variant");
                }
                ids.add(id.getAsString());
            }
            candidates.put(role, List.copyOf(ids));
        }
        // The reverse check: together with the loop above, the keys of "functional" must match the
        // roles exactly, so a misspelled role fails instead of being ignored.
        for (String key : roles.keySet()) {
            boolean known = false;
            for (Functional role : Functional.values()) {
                known |= role.serializedName().equals(key);
            }
            if (!known) {
                throw new IllegalArgumentException("Unknown functional road role " + key);
            }
        }
        // The root hashes the exact bytes, so whitespace or key order changes alter it even when
        // the content is equal.
        return new TerracedRoadMaterials(candidates, TerraceMaterialPalette.sha256(bytes));
    }

    /** SHA-256 of the exact file bytes. */
    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Keeps per role the first candidate present in the palette whose every written state resolves
     * in the active registry for the role's placement rules.
     */
    public Resolved resolve(TerraceMaterialPalette palette, ActiveBlockRegistrySnapshot registry) {
        Objects.requireNonNull(palette, "material palette");
        Objects.requireNonNull(registry, "active block registry");
        Map<Functional, Selected> selected = new EnumMap<>(Functional.class);
        for (Functional role : Functional.values()) {
            List<String> rejected = new ArrayList<>();
            // Candidate order is preference order; the loop stops at the first variant that fully
            // resolves.
            for (String id : candidates.get(role)) {
                TerraceMaterialPalette.Variant variant = palette.variant(id).orElse(null);
                if (variant == null) {
                    // A variant id the palette lacks is recorded as rejected rather than thrown,
                    // so a later candidate can still be chosen.
                    rejected.add(id + " (not in palette)");
                    continue;
                }
                try {
                    List<SupplementalBlockStateContract.ResolvedState> states = new ArrayList<>();
                    // Every written cell must resolve for the role, and the anchor is resolved
                    // afterwards; any IllegalArgumentException drops the whole variant together
                    // with its partly built state list.
                    for (TerraceMaterialPalette.StateCell cell : variant.blockStateWriteCells()) {
                        states.add(SupplementalBlockStateContract.resolve(cell.state(), role.role()));
                    }
                    selected.put(role, new Selected(role, variant,
                            SupplementalBlockStateContract.resolve(variant.anchorState(), role.role()), states));
                    break;
                } catch (IllegalArgumentException unusable) {
                    rejected.add(id + " (" + unusable.getMessage() + ")");
                }
            }
            // If nothing qualified, the message lists every candidate with its reason, in the
            // order tried.
            if (!selected.containsKey(role)) {
                throw new IllegalStateException("No usable material for terraced road role "
                        + role.serializedName() + ": " + rejected);
            }
        }
        // The result carries the palette and registry roots next to the choices, so a change in
        // either gives a different resolved root.
        return new Resolved(this, palette.rootSha256(), registry.rootSha256(), selected);
    }

    /** The variant chosen for one role, with its anchor and written states resolved for that role. */
    public record Selected(
            Functional role,
            TerraceMaterialPalette.Variant variant,
            SupplementalBlockStateContract.ResolvedState anchorState,
            List<SupplementalBlockStateContract.ResolvedState> writtenStates) {
        public Selected {
            Objects.requireNonNull(role, "functional role");
            Objects.requireNonNull(variant, "selected variant");
            Objects.requireNonNull(anchorState, "anchor state");
            // The written states are copied, so the record cannot be changed through the caller's
            // list.
            writtenStates = List.copyOf(writtenStates);
        }
    }

    /** The materials resolved against one palette and one active registry. */
    public static final class Resolved {
        private final String materialsRootSha256;
        private final String paletteRootSha256;
        private final String activeRegistryRootSha256;
        private final Map<Functional, Selected> selected;
        private final String rootSha256;

        private Resolved(TerracedRoadMaterials source, String paletteRootSha256, String activeRegistryRootSha256,
                         Map<Functional, Selected> selected) {
            this.materialsRootSha256 = source.rootSha256();
            this.paletteRootSha256 = paletteRootSha256;
            this.activeRegistryRootSha256 = activeRegistryRootSha256;
            // Copying into an EnumMap fixes iteration to enum declaration order, which keeps the
            // root loop below deterministic whatever map was passed in.
            this.selected = Collections.unmodifiableMap(new EnumMap<>(selected));
            TerraceRoots roots = TerraceRoots.of(RESOLVED_SCHEMA).text(materialsRootSha256)
                    .text(paletteRootSha256).text(activeRegistryRootSha256);
            for (Selected choice : this.selected.values()) {
                // Per role, the root covers the role name, the variant id and the anchor's
                // serialized state; the written states are not hashed separately.
                roots.text(choice.role().serializedName()).text(choice.variant().id())
                        .text(choice.anchorState().serializedState());
            }
            this.rootSha256 = roots.finish();
        }

        public Selected selected(Functional role) {
            // Throws for a null role or one that was not selected; resolve only builds a Resolved
            // after filling every role.
            return Objects.requireNonNull(selected.get(Objects.requireNonNull(role, "functional role")),
                    "resolved functional role");
        }

        public String paletteRootSha256() {
            return paletteRootSha256;
        }

        public String activeRegistryRootSha256() {
            return activeRegistryRootSha256;
        }

        public String rootSha256() {
            return rootSha256;
        }
    }
}
