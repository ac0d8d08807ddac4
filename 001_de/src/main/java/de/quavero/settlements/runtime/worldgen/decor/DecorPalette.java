/*
 * Defines a decor palette read and written through Mojang codecs. The outer CODEC decodes raw
 * fields into the private Decoded record, then builds a DecorPalette whose compact constructor
 * sorts entries by entry id and hands every component to DecorPaletteValidator. Each nested Entry
 * and OptionalMod likewise replaces its ids with validator-normalized forms, sorts and
 * de-duplicates its lists, and checks cross-field rules in its own constructor, so every instance
 * has gone through these checks whether it was decoded or built directly. Encoding runs the other
 * way through Decoded.from, which re-validates before any field is written.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.loot.LootClass;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Validated decor palette; entries are kept sorted by entry id. */
public record DecorPalette(
        int schemaVersion,
        String paletteId,
        int attemptsPerChunk,
        int maximumPlacementsPerChunk,
        int maximumLootPlacementsPerChunk,
        List<Entry> entries) {

    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int MAXIMUM_ATTEMPTS_PER_CHUNK = 64;
    public static final int MAXIMUM_PLACEMENTS_PER_CHUNK = 32;
    public static final int MAXIMUM_LOOT_PLACEMENTS_PER_CHUNK = 4;
    public static final int MAXIMUM_ENTRY_WEIGHT = 100_000;
    public static final int MAXIMUM_TOTAL_WEIGHT = 1_000_000;
    public static final int MAXIMUM_SLOPE_BLOCKS = 4;
    public static final int MAXIMUM_CLEARANCE_BLOCKS = 16;

    /**
     * flatXmap lets both directions fail. Decoding builds the palette and maps constructor
     * exceptions to DataResult errors, while encoding goes through Decoded.from.
     */
    public static final Codec<DecorPalette> CODEC = Decoded.CODEC.flatXmap(
            decoded -> {
                try {
                    return DataResult.success(decoded.toPalette());
                } catch (IllegalArgumentException | NullPointerException | ArithmeticException e) {
                    return DataResult.error(e::getMessage);
                }
            },
            palette -> DataResult.success(Decoded.from(palette)));

    /**
     * The id is normalized first so the validator sees its canonical form. A null list and null
     * entries are rejected before sorting, because the comparator would otherwise fail on a null
     * entry with a less descriptive exception.
     */
    public DecorPalette {
        paletteId = DecorPaletteValidator.normalizeResourceId(paletteId, "decor palette id");
        if (entries == null) throw new IllegalArgumentException("decor palette entries are required");
        entries.forEach(entry -> Objects.requireNonNull(entry, "decor palette entry"));
        // Sorting by entry id makes the stored order independent of file order, e.g. entries "b"
        // then "a" are stored as [a, b]. Stream.toList yields an unmodifiable list, so the
        // record's entries cannot be altered afterwards.
        List<Entry> sortedEntries = entries.stream().sorted(Comparator.comparing(Entry::entryId)).toList();
        // Validation runs on the sorted copy, the same list that is stored, so any order-dependent
        // check sees the final order.
        DecorPaletteValidator.validateComponents(schemaVersion, paletteId, attemptsPerChunk,
                maximumPlacementsPerChunk, maximumLootPlacementsPerChunk, sortedEntries);
        entries = sortedEntries;
    }

    /**
     * Reads through decodeEnum, so parsing trims and ignores case (" Loot " becomes LOOT), and
     * writes the lowercase name, so "loot" round-trips unchanged.
     */
    public enum Role { STATIC, LOOT;
        public static final Codec<Role> CODEC = Codec.STRING.comapFlatMap(
                text -> decodeEnum(Role.class, text, "decor role"), role -> role.name().toLowerCase(java.util.Locale.ROOT));}
    /**
     * Uses the same trim and upper-case rules as Role, written inline; an unknown name yields a
     * codec error quoting the rejected text instead of an exception.
     */
    public enum MissingOptionalModBehavior { DISABLE_ENTRY, USE_FALLBACK;
        public static final Codec<MissingOptionalModBehavior> CODEC = Codec.STRING.comapFlatMap(
                text -> { try { return DataResult.success(valueOf(text.trim().toUpperCase(java.util.Locale.ROOT))); }
                    catch (RuntimeException e) { return DataResult.error(() -> "unknown missing optional-mod behavior " + text); }},
                behavior -> behavior.name().toLowerCase(java.util.Locale.ROOT));}
    public enum FacingMode { NONE, HORIZONTAL;
        public static final Codec<FacingMode> CODEC = Codec.STRING.comapFlatMap(
                text -> { try { return DataResult.success(valueOf(text.trim().toUpperCase(java.util.Locale.ROOT))); }
                    catch (RuntimeException e) { return DataResult.error(() -> "unknown decor facing mode " + text); }},
                mode -> mode.name().toLowerCase(java.util.Locale.ROOT));}
    /**
     * Encoded as the lowercase constant name, e.g. REQUIRE_PRESENT_NON_TICKING is written as
     * require_present_non_ticking.
     */
    public enum BlockEntityRule { REQUIRE_ABSENT, REQUIRE_PRESENT_NON_TICKING;
        public static final Codec<BlockEntityRule> CODEC = Codec.STRING.comapFlatMap(
                text -> { try { return DataResult.success(valueOf(text.trim().toUpperCase(java.util.Locale.ROOT))); }
                    catch (RuntimeException e) { return DataResult.error(() -> "unknown decor block-entity rule " + text); }},
                rule -> rule.name().toLowerCase(java.util.Locale.ROOT));}

    /**
     * Names a mod an entry depends on and what happens when it is absent. The constructor ties
     * missingBehavior to fallbackBlockId: DISABLE_ENTRY never has a fallback and USE_FALLBACK
     * always has one, which DecorPaletteResolver relies on when it calls orElseThrow.
     */
    public record OptionalMod(String modId, MissingOptionalModBehavior missingBehavior, Optional<String> fallbackBlockId) {
        public static final Codec<OptionalMod> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("mod_id").forGetter(OptionalMod::modId),
                MissingOptionalModBehavior.CODEC.fieldOf("missing_behavior").forGetter(OptionalMod::missingBehavior),
                Codec.STRING.optionalFieldOf("fallback_block_id").forGetter(OptionalMod::fallbackBlockId))
                .apply(instance, OptionalMod::new));

        public OptionalMod {
            modId = DecorPaletteValidator.normalizeModId(modId);
            Objects.requireNonNull(missingBehavior, "missing optional-mod behavior");
            // A null Optional is treated as empty, and a present id is replaced by its normalized
            // form before the behavior checks below compare against it.
            fallbackBlockId = fallbackBlockId == null ? Optional.empty()
                    : fallbackBlockId.map(id -> DecorPaletteValidator.normalizeResourceId(id, "decor fallback block id"));
            if (missingBehavior == MissingOptionalModBehavior.DISABLE_ENTRY && fallbackBlockId.isPresent()) {
                throw new IllegalArgumentException("disabled optional decor entry cannot declare a fallback");
            }
            if (missingBehavior == MissingOptionalModBehavior.USE_FALLBACK && fallbackBlockId.isEmpty()) {
                throw new IllegalArgumentException("fallback behavior requires a fallback block id");
            }
            // The explosive-reference check applies only to a present fallback, and only after
            // normalization.
            fallbackBlockId.ifPresent(id -> DecorPaletteValidator.rejectProhibitedExplosiveReference(id, "decor fallback block id"));
        }
    }

    /**
     * One weighted placement candidate. The codec decodes raw values; the compact constructor
     * normalizes ids, sorts the lists, and then passes every component to validateEntryComponents
     * for the remaining checks.
     */
    public record Entry(
            String entryId,
            Role role,
            String blockId,
            Optional<OptionalMod> optionalMod,
            int weight,
            int maximumPerChunk,
            List<MacroZone> allowedZones,
            List<String> allowedSubBiomes,
            List<String> supportSelectors,
            int maximumSlopeBlocks,
            int clearanceBlocks,
            FacingMode facingMode,
            RotationAwareFootprint footprint,
            Optional<LootClass> lootClass,
            Optional<String> lootObjectProfileId,
            BlockEntityRule blockEntityRule) {

        /**
         * Loot classes are stored as text: LootClass.parse reads them and name() writes them, and
         * an IllegalArgumentException from parse becomes a codec error carrying its message.
         */
        private static final Codec<LootClass> LOOT_CLASS_CODEC = Codec.STRING.comapFlatMap(
                text -> { try { return DataResult.success(LootClass.parse(text)); }
                    catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }},
                LootClass::name);
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("entry_id").forGetter(Entry::entryId),
                Role.CODEC.fieldOf("role").forGetter(Entry::role),
                Codec.STRING.fieldOf("block_id").forGetter(Entry::blockId),
                OptionalMod.CODEC.optionalFieldOf("optional_mod").forGetter(Entry::optionalMod),
                Codec.INT.fieldOf("weight").forGetter(Entry::weight),
                Codec.INT.fieldOf("maximum_per_chunk").forGetter(Entry::maximumPerChunk),
                MacroZone.CODEC.listOf().fieldOf("allowed_zones").forGetter(Entry::allowedZones),
                Codec.STRING.listOf().fieldOf("allowed_sub_biomes").forGetter(Entry::allowedSubBiomes),
                Codec.STRING.listOf().fieldOf("support_selectors").forGetter(Entry::supportSelectors),
                Codec.INT.fieldOf("maximum_slope_blocks").forGetter(Entry::maximumSlopeBlocks),
                Codec.INT.fieldOf("clearance_blocks").forGetter(Entry::clearanceBlocks),
                FacingMode.CODEC.fieldOf("facing_mode").forGetter(Entry::facingMode),
                RotationAwareFootprint.CODEC.fieldOf("footprint").forGetter(Entry::footprint),
                LOOT_CLASS_CODEC.optionalFieldOf("loot_class").forGetter(Entry::lootClass),
                Codec.STRING.optionalFieldOf("loot_object_profile_id").forGetter(Entry::lootObjectProfileId),
                BlockEntityRule.CODEC.fieldOf("block_entity_rule").forGetter(Entry::blockEntityRule))
                .apply(instance, Entry::new));

        public Entry {
            entryId = DecorPaletteValidator.normalizeResourceId(entryId, "decor entry id");
            blockId = DecorPaletteValidator.normalizeResourceId(blockId, "decor block id");
            // Null optionals become empty so the accessors never return null. optionalFieldOf
            // already supplies Optional.empty for absent fields, so this case arises only when an
            // Entry is built directly.
            optionalMod = optionalMod == null ? Optional.empty() : optionalMod;
            // Zones and selectors are normalized before validation, so the validator and later
            // readers see sorted, duplicate-free lists.
            allowedZones = copyDistinctZones(allowedZones);
            allowedSubBiomes = normalizeSelectors(allowedSubBiomes, "allowed sub-biome");
            supportSelectors = normalizeSelectors(supportSelectors, "support selector");
            lootClass = lootClass == null ? Optional.empty() : lootClass;
            lootObjectProfileId = lootObjectProfileId == null ? Optional.empty()
                    : lootObjectProfileId.map(id -> DecorPaletteValidator.normalizeResourceId(id, "loot object-profile id"));
            DecorPaletteValidator.validateEntryComponents(entryId, role, blockId, optionalMod, weight, maximumPerChunk,
                    allowedZones, allowedSubBiomes, supportSelectors, maximumSlopeBlocks, clearanceBlocks, facingMode,
                    footprint, lootClass, lootObjectProfileId, blockEntityRule);
        }

        /**
         * Duplicates are found by comparing HashSet size with list size, e.g. [A, B, A] gives 2
         * against 3 and is rejected. The result is ordered by progressionIndex rather than
         * declaration order and is unmodifiable.
         */
        private static List<MacroZone> copyDistinctZones(List<MacroZone> zones) {
            if (zones == null) throw new IllegalArgumentException("allowed macro zones are required");
            zones.forEach(zone -> Objects.requireNonNull(zone, "allowed macro zone"));
            if (new java.util.HashSet<>(zones).size() != zones.size()) {
                throw new IllegalArgumentException("decor entry contains duplicate macro zones");
            }
            return zones.stream().sorted(Comparator.comparingInt(MacroZone::progressionIndex)).toList();
        }

        /**
         * Each selector is normalized before sorting and the duplicate check, so two spellings
         * that normalize to the same form count as duplicates. Null elements are left to
         * normalizeSelector to handle.
         */
        private static List<String> normalizeSelectors(List<String> selectors, String description) {
            if (selectors == null) throw new IllegalArgumentException(description + " references are required");
            List<String> normalized = selectors.stream()
                    .map(selector -> DecorPaletteValidator.normalizeSelector(selector, description)).sorted().toList();
            if (new java.util.HashSet<>(normalized).size() != normalized.size()) {
                throw new IllegalArgumentException("duplicate decor " + description + " reference");
            }
            return normalized;
        }
    }

    /**
     * Raw field holder for the codec with no checks of its own; DecorPalette's constructor is
     * where decoded data gets validated.
     */
    private record Decoded(int schemaVersion, String paletteId, int attemptsPerChunk,
                           int maximumPlacementsPerChunk, int maximumLootPlacementsPerChunk, List<Entry> entries) {
        private static final Codec<Decoded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
                Codec.STRING.fieldOf("palette_id").forGetter(Decoded::paletteId),
                Codec.INT.fieldOf("attempts_per_chunk").forGetter(Decoded::attemptsPerChunk),
                Codec.INT.fieldOf("maximum_placements_per_chunk").forGetter(Decoded::maximumPlacementsPerChunk),
                Codec.INT.fieldOf("maximum_loot_placements_per_chunk").forGetter(Decoded::maximumLootPlacementsPerChunk),
                Entry.CODEC.listOf().fieldOf("entries").forGetter(Decoded::entries))
                .apply(instance, Decoded::new));

        /**
         * Called only from CODEC's decode side, so any exception from the constructor reaches the
         * try/catch there.
         */
        private DecorPalette toPalette() {
            return new DecorPalette(schemaVersion, paletteId, attemptsPerChunk, maximumPlacementsPerChunk,
                    maximumLootPlacementsPerChunk, entries);
        }

        /**
         * Runs the full validator before encoding. Nothing here catches its exceptions, so a
         * failure escapes the encode call instead of becoming a DataResult error.
         */
        private static Decoded from(DecorPalette palette) {
            DecorPaletteValidator.validate(palette);
            return new Decoded(palette.schemaVersion(), palette.paletteId(), palette.attemptsPerChunk(),
                    palette.maximumPlacementsPerChunk(), palette.maximumLootPlacementsPerChunk(), palette.entries());
        }
    }

    /**
     * Shared enum parser that trims and upper-cases with Locale.ROOT, so the result does not
     * depend on the default locale. Any failure, such as a name with no matching constant, becomes
     * an error message quoting the original text.
     */
    private static <T extends Enum<T>> DataResult<T> decodeEnum(Class<T> type, String text, String description) {
        try { return DataResult.success(Enum.valueOf(type, text.trim().toUpperCase(java.util.Locale.ROOT))); }
        catch (RuntimeException e) { return DataResult.error(() -> "unknown " + description + " " + text); }
    }
}
