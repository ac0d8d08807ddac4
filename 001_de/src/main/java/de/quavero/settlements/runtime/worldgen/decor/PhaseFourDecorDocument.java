/*
 * Describes the Phase-4 decor data as natural and roadside palettes per biome and checks it in
 * validated(), which returns the same record so a caller can chain it. validated() compares the
 * palette counts and biome sets with PhaseThreeBiomeProfile.values(). It then runs
 * validatePaletteSet on each list with one shared set of entry ids, so an id may appear only once
 * across both lists. Entry.supportsGenerator decides whether an entry applies to a given generator
 * version.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeBiomeProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record PhaseFourDecorDocument(
        int schemaVersion,
        List<PhaseFourDecorDocument.Palette> palettes,
        List<PhaseFourDecorDocument.Palette> roadsidePalettes) {
    public static final int SCHEMA_VERSION = 1;
    public static final int ATTEMPTS_PER_CHUNK = 2;
    public static final int MAX_PLACEMENTS_PER_CHUNK = 1;

    public PhaseFourDecorDocument validated() {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "unsupported Phase-4 decor schema " + schemaVersion);
        }
        // Each list must hold exactly one palette per PhaseThreeBiomeProfile value. This count and
        // the set comparison at the end of validatePaletteSet together require the exact biome
        // set.
        if (palettes == null || palettes.size() != PhaseThreeBiomeProfile.values().length
                || roadsidePalettes == null
                || roadsidePalettes.size() != PhaseThreeBiomeProfile.values().length) {
            throw new IllegalArgumentException(
                    "Phase-4 decor requires ten natural and ten roadside biome palettes");
        }
        Set<String> biomes = new HashSet<>();
        for (PhaseThreeBiomeProfile profile : PhaseThreeBiomeProfile.values()) {
            biomes.add(profile.biomeId().toString());
        }
        Set<String> entries = new HashSet<>();
        validatePaletteSet(palettes, biomes, entries, "natural");
        validatePaletteSet(roadsidePalettes, biomes, entries, "roadside");
        return this;
    }

    private static void validatePaletteSet(
            List<Palette> source,
            Set<String> biomes,
            Set<String> entries,
            String setName) {
        Set<String> paletteBiomes = new HashSet<>();
        for (Palette palette : source) {
            Objects.requireNonNull(palette, "decor palette");
            requireCanonicalId(palette.biomeId, "biome_id");
            // Biome ids have already passed the canonical check, so duplicates are found by exact
            // text.
            if (!paletteBiomes.add(palette.biomeId)) {
                throw new IllegalArgumentException("duplicate decor biome " + palette.biomeId);
            }
            // Every palette must use exactly the fixed density constants, 2 attempts and at most 1
            // placement, and hold 1 to 16 entries.
            if (palette.attemptsPerChunk != ATTEMPTS_PER_CHUNK
                    || palette.maxPlacementsPerChunk != MAX_PLACEMENTS_PER_CHUNK
                    || palette.entries == null
                    || palette.entries.isEmpty()
                    || palette.entries.size() > 16) {
                throw new IllegalArgumentException(
                        "unsafe decor density for " + palette.biomeId);
            }
            for (Entry entry : palette.entries) {
                Objects.requireNonNull(entry, "decor entry");
                requireSegment(entry.id, "entry id");
                if (!entries.add(entry.id)) {
                    throw new IllegalArgumentException("duplicate decor entry " + entry.id);
                }
                requireCanonicalId(entry.blockId, "block_id");
                rejectExplosive(entry.blockId);
                // && binds tighter than ||, so the version part rejects any value other than 0, 4,
                // 6 and 8: a minimum of 5 fails, while 6 passes.
                if (entry.weight < 1 || entry.weight > 10_000
                        || entry.maxPerChunk < 1 || entry.maxPerChunk > 4
                        || entry.footprintRadius < 0 || entry.footprintRadius > 2
                        || entry.maxSlope < 0 || entry.maxSlope > 4
                        || entry.minimumGeneratorVersion != 0
                        && entry.minimumGeneratorVersion != 4
                        && entry.minimumGeneratorVersion != 6
                        && entry.minimumGeneratorVersion != 8) {
                    throw new IllegalArgumentException("unsafe decor limits for " + entry.id);
                }
                // A null or blank optional_mod counts as absent. When it is set, it must equal
                // what m_135827_ returns for the parsed block id, so "othermod:lamp" needs
                // "othermod". When it is absent, that value must be "b7_settlements".
                if (entry.optionalMod != null && !entry.optionalMod.isBlank()) {
                    requireSegment(entry.optionalMod, "optional_mod");
                    if (!ResourceLocation.parse(entry.blockId).m_135827_()
                            .equals(entry.optionalMod)) {
                        throw new IllegalArgumentException(
                                "optional mod does not own " + entry.blockId);
                    }
                } else if (!ResourceLocation.parse(entry.blockId).m_135827_()
                        .equals("b7_settlements")) {
                    throw new IllegalArgumentException(
                            "foreign decor must be explicitly optional: " + entry.blockId);
                }
            }
        }
        // Runs after the loop. With the count already checked and duplicates rejected, equality
        // means each profile biome appears exactly once.
        if (!paletteBiomes.equals(biomes)) {
            throw new IllegalArgumentException(
                    setName + " decor biome set differs from the frozen ten-biome set");
        }
    }

    /**
     * Substring check on what m_135815_ returns for the parsed block id, so the token need not
     * stand alone: a value such as "tnt_crate" is rejected.
     */
    private static void rejectExplosive(String blockId) {
        String path = ResourceLocation.parse(blockId).m_135815_();
        for (String token : List.of("tnt", "bomb", "mine", "explosive", "grenade",
                "dynamite")) {
            if (path.contains(token)) {
                throw new IllegalArgumentException("explosive decor is forbidden: " + blockId);
            }
        }
    }

    /**
     * The id must round-trip through ResourceLocation.parse unchanged. A value without a namespace
     * such as "oak_log" parses to "minecraft:oak_log" and is rejected, while text that parse
     * refuses throws from parse itself.
     */
    private static void requireCanonicalId(String value, String label) {
        if (value == null || !ResourceLocation.parse(value).toString().equals(value)) {
            throw new IllegalArgumentException(label + " must be canonical: " + value);
        }
    }

    /**
     * Allows only lower-case letters, digits, '.', '_' and '-', with no colon, so "crate_1"
     * passes.
     */
    private static void requireSegment(String value, String label) {
        if (value == null || !value.matches("[a-z0-9._-]+")) {
            throw new IllegalArgumentException(label + " is invalid: " + value);
        }
    }

    public record Palette(
            String biomeId,
            int attemptsPerChunk,
            int maxPlacementsPerChunk,
            List<Entry> entries) {}

    public record Entry(
            String id,
            String blockId,
            int weight,
            int maxPerChunk,
            String optionalMod,
            boolean horizontalFacing,
            int footprintRadius,
            int maxSlope,
            int minimumGeneratorVersion) {
        /**
         * Version 0 means the entry applies to every generator. Otherwise the generator must be at
         * least the minimum, so a minimum of 6 gives false for 4 and true for 8.
         */
        public boolean supportsGenerator(int generatorVersion) {
            return minimumGeneratorVersion == 0
                    || generatorVersion >= minimumGeneratorVersion;
        }
    }
}
