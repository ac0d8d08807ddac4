/*
 * Holds a fixed table of five biomes with German and English display names and derived translation
 * keys, and builds viewpoint names from it. viewpoint looks the biome up, hashes the stable id to
 * pick one of three naming patterns, and wraps the result in an Entry whose rootSha256 hashes
 * every field. The pattern depends only on the stable id, so a viewpoint keeps its pattern even if
 * its biome changes.
 */
package com.ixnovik.roadnetwork.naming;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * German and English names for places along the roads. A viewpoint is named after the biome it
 * overlooks, with one of a few descriptive patterns picked from its stable id, so the same
 * viewpoint always gets the same name.
 */
public final class LocalizedNamePlanner {
    /** Display names of the biomes a place can be named after. */
    public static final Map<String, LocalizedText> BIOME_DISPLAY_NAMES;
    /** Translation keys of the same biomes, by the usual biome.namespace.path rule. */
    public static final Map<String, String> BIOME_TRANSLATION_KEYS;

    static {
        // LinkedHashMap keeps insertion order, so both maps iterate in the order listed here.
        LinkedHashMap<String, LocalizedText> names = new LinkedHashMap<>();
        names.put("b7_biomes:pine_forest", new LocalizedText("Kiefernwald", "Pine Forest"));
        names.put("b7_biomes:burnt_forest", new LocalizedText("Brandwald", "Burnt Forest"));
        names.put("b7_biomes:desert", new LocalizedText("Wüste", "Desert"));
        names.put("b7_biomes:snow", new LocalizedText("Schneeland", "Snowland"));
        names.put("b7_biomes:radioactive_wasteland", new LocalizedText("Strahlenödland", "Radioactive Wasteland"));
        BIOME_DISPLAY_NAMES = java.util.Collections.unmodifiableMap(names);
        LinkedHashMap<String, String> keys = new LinkedHashMap<>();
        for (String biomeId : names.keySet()) {
            // Splits at the first colon and turns slashes in the path into dots, so
            // "b7_biomes:pine_forest" becomes "biome.b7_biomes.pine_forest". Every id in the table
            // has a colon, so substring never sees -1.
            int colon = biomeId.indexOf(':');
            keys.put(biomeId, "biome." + biomeId.substring(0, colon) + "." + biomeId.substring(colon + 1).replace('/', '.'));
        }
        BIOME_TRANSLATION_KEYS = java.util.Collections.unmodifiableMap(keys);
    }

    /** Viewpoint name patterns: German prefix, English suffix. */
    private static final List<String[]> VIEWPOINT_PATTERNS = List.of(
            new String[] {"Aussichtspunkt", "Lookout"},
            new String[] {"Fernblick", "Vista"},
            new String[] {"Rastplatz", "Overlook"});

    private LocalizedNamePlanner() {}

    /** What a name belongs to. */
    public enum Kind {
        CITY,
        SETTLEMENT,
        VIEWPOINT
    }

    /** A planned name: the place, its kind, an optional city it refers to, the biome and the names. */
    public record Entry(String stableId, Kind kind, Optional<String> cityReference, String biomeId,
            LocalizedText biomeDisplayName, LocalizedText displayName) {
        public Entry {
            Objects.requireNonNull(stableId, "stableId");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(cityReference, "cityReference");
            Objects.requireNonNull(biomeId, "biomeId");
            Objects.requireNonNull(biomeDisplayName, "biomeDisplayName");
            Objects.requireNonNull(displayName, "displayName");
        }

        /**
         * The presence flag goes in before the value, so an absent city reference and a present
         * empty one hash differently.
         */
        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:localized-name-entry:v1")
                    .put(stableId).put(kind)
                    .put(cityReference.isPresent()).put(cityReference.orElse(""))
                    .put(biomeId).put(biomeDisplayName.rootSha256()).put(displayName.rootSha256())
                    .finish();
        }
    }

    /** The name of a viewpoint over a known biome; an unknown biome has no name. */
    public static Optional<Entry> viewpoint(String stableId, String biomeId) {
        Objects.requireNonNull(stableId, "stableId");
        LocalizedText biome = BIOME_DISPLAY_NAMES.get(Objects.requireNonNull(biomeId, "biomeId"));
        // A biome outside the table yields no entry rather than a fallback name.
        if (biome == null) {
            return Optional.empty();
        }
        String hash = new CanonicalSha256("dtc-road-network:viewpoint-name-pattern:v1").put(stableId).finish();
        // The first four hex digits give a value from 0 to 65535, taken modulo 3. A hash starting
        // "00a3" gives 163 % 3 = 1, which yields "Fernblick Wüste" and "Desert Vista".
        String[] pattern = VIEWPOINT_PATTERNS.get(Integer.parseInt(hash.substring(0, 4), 16) % VIEWPOINT_PATTERNS.size());
        // German puts the pattern word first, while English puts the biome first.
        LocalizedText name = new LocalizedText(pattern[0] + " " + biome.german(), biome.english() + " " + pattern[1]);
        return Optional.of(new Entry(stableId, Kind.VIEWPOINT, Optional.empty(), biomeId, biome, name));
    }
}
