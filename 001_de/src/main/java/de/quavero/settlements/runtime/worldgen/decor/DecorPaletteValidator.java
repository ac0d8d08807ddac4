/*
 * Checks a decor palette against fixed range, shape and content rules and throws at the first rule
 * it breaks. Most breaks throw IllegalArgumentException, missing parts throw NullPointerException,
 * and a weight sum that overflows throws ArithmeticException. validate unpacks the palette into
 * validateComponents, which checks the palette-wide caps first. It then runs each entry through
 * validateEntry into validateEntryComponents and cross-checks each entry's caps against the
 * palette's. The normalize helpers trim an id, lower-case it and match it against one of the
 * package-visible patterns, while rejectProhibitedExplosiveReference screens ids for blocked
 * tokens. Nothing is stored; the class holds only constant patterns.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.loot.LootClass;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public final class DecorPaletteValidator {
    /**
     * Namespace and path separated by one colon, and the path may also contain '/', so
     * "minecraft:oak_log" and "deco:crates/small" both match.
     */
    static final String RESOURCE_ID_PATTERN = "[a-z0-9_.-]+:[a-z0-9_./-]+";
    /**
     * Same shape as a resource id but with an optional leading '#', so a tag reference such as
     * "#minecraft:logs" also passes.
     */
    static final String SELECTOR_PATTERN = "#?[a-z0-9_.-]+:[a-z0-9_./-]+";
    static final String MOD_ID_PATTERN = "[a-z0-9_.-]+";
    /**
     * A token counts only when it is bounded by the string's start or end or by '.', '_', '/' or
     * '-'. So "tnt_crate" matches, while a token buried inside a longer word does not.
     */
    private static final Pattern PROHIBITED_EXPLOSIVE_TOKEN = Pattern.compile(
            "(^|[._/-])(tnt|bomb|bombs|landmine|landmines|land_mine|land_mines|dynamite|"
                    + "explosive|explosives|grenade|grenades|c4|ied|claymore|claymores|"
                    + "warhead|warheads|blast_barrel|explosive_barrel)($|[._/-])");

    private DecorPaletteValidator() {}

    /**
     * A null palette fails with NullPointerException before any component is read.
     */
    public static void validate(DecorPalette palette) {
        Objects.requireNonNull(palette, "decor palette");
        validateComponents(
                palette.schemaVersion(),
                palette.paletteId(),
                palette.attemptsPerChunk(),
                palette.maximumPlacementsPerChunk(),
                palette.maximumLootPlacementsPerChunk(),
                palette.entries());
    }

    /**
     * Checks run in a fixed order and the first failure throws. Palette-wide numbers are checked
     * before any entry, so a bad cap is reported even when entries are also wrong.
     */
    static void validateComponents(
            int schemaVersion,
            String paletteId,
            int attemptsPerChunk,
            int maximumPlacementsPerChunk,
            int maximumLootPlacementsPerChunk,
            List<DecorPalette.Entry> entries) {
        if (schemaVersion != 1) {
            throw new IllegalArgumentException(
                    "unsupported decor-palette schema version " + schemaVersion);
        }
        // Only the check matters here and the normalized value is discarded. A null or blank id
        // fails because it becomes "" and cannot match the pattern.
        normalizeResourceId(paletteId, "decor palette id");
        if (attemptsPerChunk < 1 || attemptsPerChunk > 64) {
            throw new IllegalArgumentException("decor attempts per chunk outside supported range");
        }
        // Placements may not exceed attempts, so 8 attempts with a cap of 10 is rejected even
        // though 10 lies within 1..32.
        if (maximumPlacementsPerChunk < 1
                || maximumPlacementsPerChunk > 32
                || maximumPlacementsPerChunk > attemptsPerChunk) {
            throw new IllegalArgumentException("invalid decor placement cap");
        }
        // The loot cap may be zero, meaning no loot placements. The final check after the loop
        // ties this to whether any loot entry exists.
        if (maximumLootPlacementsPerChunk < 0
                || maximumLootPlacementsPerChunk > 4
                || maximumLootPlacementsPerChunk > maximumPlacementsPerChunk) {
            throw new IllegalArgumentException("invalid decor loot cap");
        }
        if (entries == null || entries.isEmpty()) {
            throw new IllegalArgumentException("decor palette requires at least one entry");
        }
        // ids catches repeated entry ids, while totalWeight and containsLoot are gathered across
        // all entries for the checks after the loop.
        Set<String> ids = new HashSet<>();
        int totalWeight = 0;
        boolean containsLoot = false;
        for (DecorPalette.Entry entry : entries) {
            Objects.requireNonNull(entry, "decor palette entry");
            // Each entry's own rules run before the cross-entry checks below.
            validateEntry(entry);
            if (!ids.add(entry.entryId())) {
                throw new IllegalArgumentException("duplicate decor entry " + entry.entryId());
            }
            // An entry cap may not exceed the palette cap, and a LOOT entry's cap is also bounded
            // by the palette's loot cap.
            if (entry.maximumPerChunk() > maximumPlacementsPerChunk) {
                throw new IllegalArgumentException(
                        "entry cap exceeds palette cap for " + entry.entryId());
            }
            if (entry.role() == DecorPalette.Role.LOOT) {
                containsLoot = true;
                if (entry.maximumPerChunk() > maximumLootPlacementsPerChunk) {
                    throw new IllegalArgumentException(
                            "loot entry cap exceeds palette loot cap for " + entry.entryId());
                }
            }
            // addExact throws ArithmeticException instead of wrapping around if the running sum
            // overflows int.
            totalWeight = Math.addExact(totalWeight, entry.weight());
        }
        // Each weight is at most 100,000, so this bounds the sum: eleven entries at 100,000 total
        // 1,100,000 and are rejected.
        if (totalWeight > 1_000_000) {
            throw new IllegalArgumentException("decor palette total weight exceeds supported range");
        }
        // Loot entries and a positive loot cap must come together, so a cap of 2 with only STATIC
        // entries fails here. A LOOT entry under a cap of 0 fails earlier, because its own cap is
        // at least 1.
        if (containsLoot != maximumLootPlacementsPerChunk > 0) {
            throw new IllegalArgumentException(
                    "decor loot cap must be positive exactly when loot entries exist");
        }
    }

    static void validateEntry(DecorPalette.Entry entry) {
        validateEntryComponents(
                entry.entryId(),
                entry.role(),
                entry.blockId(),
                entry.optionalMod(),
                entry.weight(),
                entry.maximumPerChunk(),
                entry.allowedZones(),
                entry.allowedSubBiomes(),
                entry.supportSelectors(),
                entry.maximumSlopeBlocks(),
                entry.clearanceBlocks(),
                entry.facingMode(),
                entry.footprint(),
                entry.lootClass(),
                entry.lootObjectProfileId(),
                entry.blockEntityRule());
    }

    /**
     * Takes each entry component separately. Id and block checks come first, then null checks and
     * numeric ranges, then the footprint, optional-mod and role rules.
     */
    static void validateEntryComponents(
            String entryId,
            DecorPalette.Role role,
            String blockId,
            java.util.Optional<DecorPalette.OptionalMod> optionalMod,
            int weight,
            int maximumPerChunk,
            List<MacroZone> allowedZones,
            List<String> allowedSubBiomes,
            List<String> supportSelectors,
            int maximumSlopeBlocks,
            int clearanceBlocks,
            DecorPalette.FacingMode facingMode,
            RotationAwareFootprint footprint,
            java.util.Optional<LootClass> lootClass,
            java.util.Optional<String> lootObjectProfileId,
            DecorPalette.BlockEntityRule blockEntityRule) {
        normalizeResourceId(entryId, "decor entry id");
        rejectProhibitedExplosiveReference(entryId, "decor entry id");
        normalizeResourceId(blockId, "decor block id");
        rejectProhibitedExplosiveReference(blockId, "decor block id");
        Objects.requireNonNull(role, "decor role");
        Objects.requireNonNull(optionalMod, "optional decor mod");
        Objects.requireNonNull(allowedZones, "allowed macro zones");
        Objects.requireNonNull(allowedSubBiomes, "allowed sub-biomes");
        Objects.requireNonNull(supportSelectors, "support selectors");
        Objects.requireNonNull(lootClass, "loot class reference");
        Objects.requireNonNull(lootObjectProfileId, "loot object-profile reference");
        if (weight < 1 || weight > 100_000) {
            throw new IllegalArgumentException("decor entry weight outside supported range");
        }
        if (maximumPerChunk < 1 || maximumPerChunk > 32) {
            throw new IllegalArgumentException("decor entry cap outside supported range");
        }
        if (allowedZones.isEmpty()) {
            throw new IllegalArgumentException("decor entry requires at least one macro zone");
        }
        // Duplicate zones are found by comparing the HashSet size with the list size. A null zone
        // is accepted by the set and then rejected by the null check below.
        if (new HashSet<>(allowedZones).size() != allowedZones.size()) {
            throw new IllegalArgumentException("decor entry contains duplicate macro zones");
        }
        allowedZones.forEach(
                zone -> Objects.requireNonNull(zone, "allowed macro zone"));
        // Both lists must be non-empty and hold distinct values after normalization.
        requireSelectors(allowedSubBiomes, "allowed sub-biome");
        requireSelectors(supportSelectors, "support selector");
        if (maximumSlopeBlocks < 0 || maximumSlopeBlocks > 4) {
            throw new IllegalArgumentException("decor maximum slope outside supported range");
        }
        if (clearanceBlocks < 0 || clearanceBlocks > 16) {
            throw new IllegalArgumentException("decor clearance outside supported range");
        }
        Objects.requireNonNull(facingMode, "decor facing mode");
        Objects.requireNonNull(footprint, "decor footprint");
        Objects.requireNonNull(blockEntityRule, "decor block-entity rule");
        // Only facing decor may use a footprint other than RotationAwareFootprint.singleBlock().
        if (facingMode == DecorPalette.FacingMode.NONE
                && !footprint.equals(RotationAwareFootprint.singleBlock())) {
            throw new IllegalArgumentException("non-facing decor must use the single-cell footprint");
        }
        // DISABLE_ENTRY forbids naming a fallback. Any other behavior needs a fallback that is a
        // valid, non-explosive id and differs from the primary block id.
        if (optionalMod.isPresent()) {
            DecorPalette.OptionalMod requirement = optionalMod.orElseThrow();
            normalizeModId(requirement.modId());
            if (requirement.missingBehavior() == DecorPalette.MissingOptionalModBehavior.DISABLE_ENTRY) {
                if (requirement.fallbackBlockId().isPresent()) {
                    throw new IllegalArgumentException(
                            "disabled optional decor entry cannot declare a fallback");
                }
            } else {
                String fallbackBlockId = requirement.fallbackBlockId().orElseThrow(() ->
                        new IllegalArgumentException(
                                "fallback behavior requires a fallback block id"));
                normalizeResourceId(fallbackBlockId, "decor fallback block id");
                rejectProhibitedExplosiveReference(
                        fallbackBlockId, "decor fallback block id");
                if (fallbackBlockId.equals(blockId)) {
                    throw new IllegalArgumentException(
                            "decor fallback must differ from its primary block");
                }
            }
        }
        // Any role other than STATIC is treated as loot decor and needs a loot class and a valid
        // object-profile id. STATIC must declare neither and must use REQUIRE_ABSENT.
        if (role == DecorPalette.Role.STATIC) {
            if (lootClass.isPresent() || lootObjectProfileId.isPresent()) {
                throw new IllegalArgumentException("static decor cannot declare loot references");
            }
            if (blockEntityRule != DecorPalette.BlockEntityRule.REQUIRE_ABSENT) {
                throw new IllegalArgumentException("static decor cannot require a block entity");
            }
        } else {
            if (lootClass.isEmpty()) {
                throw new IllegalArgumentException("loot decor requires a loot class");
            }
            String objectProfileId = lootObjectProfileId.orElseThrow(() ->
                    new IllegalArgumentException("loot decor requires an object-profile reference"));
            normalizeResourceId(objectProfileId, "loot object-profile id");
            rejectProhibitedExplosiveReference(objectProfileId, "loot object-profile id");
        }
    }

    /**
     * Trims and lower-cases with Locale.ROOT before matching, so " Minecraft:Stone " is accepted
     * and returned as "minecraft:stone". Null is treated as "" and rejected.
     */
    static String normalizeResourceId(String value, String label) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches(RESOURCE_ID_PATTERN)) {
            throw new IllegalArgumentException(label + " must be a namespaced resource id");
        }
        return normalized;
    }

    /**
     * Uses the selector pattern, so '#' tag references pass too. Trimming, lower-casing and null
     * handling are the same as in normalizeResourceId.
     */
    static String normalizeSelector(String value, String label) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches(SELECTOR_PATTERN)) {
            throw new IllegalArgumentException(label + " must be a biome/block id or tag reference");
        }
        return normalized;
    }

    /**
     * Mod ids carry no colon, so "decor_extras" passes and "decor_extras:x" fails.
     */
    static String normalizeModId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches(MOD_ID_PATTERN)) {
            throw new IllegalArgumentException("optional decor mod id is invalid");
        }
        return normalized;
    }

    /**
     * Rejects null or empty lists and duplicates compared after normalization, so
     * "minecraft:forest" and " Minecraft:Forest" count as the same selector.
     */
    private static void requireSelectors(List<String> selectors, String label) {
        if (selectors == null || selectors.isEmpty()) {
            throw new IllegalArgumentException("decor entry requires at least one " + label);
        }
        Set<String> normalizedSelectors = new HashSet<>();
        for (String selector : selectors) {
            String normalized = normalizeSelector(selector, label);
            if (!normalizedSelectors.add(normalized)) {
                throw new IllegalArgumentException("duplicate decor " + label + " " + normalized);
            }
        }
    }

    /**
     * Expects a non-null value. Every caller runs normalizeResourceId on the same value first, and
     * that rejects null.
     */
    static void rejectProhibitedExplosiveReference(String value, String label) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Splits at the first colon. With no colon, namespace and path are both the whole string,
        // so both checks see the same text.
        int namespaceEnd = normalized.indexOf(':');
        String namespace = namespaceEnd < 0 ? normalized : normalized.substring(0, namespaceEnd);
        String path = namespaceEnd < 0 ? normalized : normalized.substring(namespaceEnd + 1);
        // Besides the bounded tokens, this also rejects a namespace starting with "explosive"
        // (such as "explosivesmod") and paths starting with "explosive_", "landmine_" or "bomb_".
        if (PROHIBITED_EXPLOSIVE_TOKEN.matcher(namespace).find()
                || PROHIBITED_EXPLOSIVE_TOKEN.matcher(path).find()
                || namespace.startsWith("explosive")
                || path.startsWith("explosive_")
                || path.startsWith("landmine_")
                || path.startsWith("bomb_")) {
            throw new IllegalArgumentException(
                    label + " is prohibited explosive content: " + value);
        }
    }
}
