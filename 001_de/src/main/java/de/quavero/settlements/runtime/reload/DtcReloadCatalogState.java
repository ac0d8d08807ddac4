/*
 * Checks that a freshly reloaded catalog bundle is consistent before it is published.
 * generations() records each family's generation from the currently published runtime analysis,
 * and is called before the reload. validateAnalysis then requires every family to have advanced
 * and checks the loot and vehicle cross-references. validateCompiledWorldgen requires the compiled
 * worldgen catalog to be ready and to match, byte for byte, a fresh compile from the bundle's
 * runtime assets. validateForPublication runs the analysis checks first and the compiled checks
 * second. Every check fails fast on the first mismatch.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.loot.LootDataSnapshot;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyCatalog;
import de.quavero.settlements.runtime.worldgen.decor.DecorPalette;
import de.quavero.settlements.runtime.worldgen.vehicle.VehicleTemplate;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Catalog-generation and cross-reference contracts used by the reload-candidate transaction.
 */
final class DtcReloadCatalogState {
    private DtcReloadCatalogState() {}

    /**
     * Reads the analysis published in RuntimeAssetCatalog at the moment of the call, so it gives
     * the "before" vector only when called before the new catalogs are published, as the
     * listener's first reload step does.
     */
    static Generations generations() {
        return Generations.from(DtcRuntimeCatalogBundle.capture(RuntimeAssetCatalog.get().analysis()));
    }

    /**
     * The analysis checks run first, so a bundle whose generations did not advance is rejected
     * before the more costly recompilation in validateCompiledWorldgen.
     */
    static void validateForPublication(
            Generations pre,
            CompiledWorldgenCatalog catalog,
            DtcRuntimeCatalogBundle post) {
        validateAnalysis(pre, post);
        validateCompiledWorldgen(catalog, post);
    }

    static void validateAnalysis(Generations pre, DtcRuntimeCatalogBundle post) {
        // Generations.from null-checks post, so both arguments are covered. Cross-reference checks
        // run only after every family is proven to have advanced.
        Objects.requireNonNull(pre, "pre-reload generations").requireAdvancedBy(Generations.from(post));
        validateLootContracts(post);
        validateVehicleContracts(post);
    }

    static void validateCompiledWorldgen(
            CompiledWorldgenCatalog catalog,
            DtcRuntimeCatalogBundle post) {
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        // A catalog that is not worldgen-ready is rejected before any recompilation is attempted.
        if (!catalog.worldgenReady()) {
            throw new IllegalStateException("compiled catalog is not bound and payload-complete");
        }
        validateCompiledRuntimeAssets(catalog, post.runtimeAssets());
    }

    /**
     * Rebuilds the catalog from the analysis, reusing the candidate's own blobs and compatibility,
     * so a difference can only come from metadata, policy or configuration. Any compile rejection
     * is rethrown as IllegalStateException, which keeps every failure from this class the same
     * exception type.
     */
    static void validateCompiledRuntimeAssets(
            CompiledWorldgenCatalog catalog,
            RuntimeAssetCatalog.Snapshot analysis) {
        // The analysis must be materialization-ready before compile is attempted, so an incomplete
        // analysis gets its own clearer message.
        if (!analysis.materializationReady()) {
            throw new IllegalStateException(
                    "runtime assets are analysis-visible but not materialization-ready");
        }
        final CompiledWorldgenCatalog expected;
        try {
            expected = CompiledWorldgenCatalog.compile(
                    analysis, catalog.blobs(), catalog.compatibility());
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(
                    "compiled/runtime source projection cannot be reconstructed", e);
        }
        // Arrays.equals also requires equal lengths, so one extra or changed byte in the encoded
        // form fails publication.
        if (!Arrays.equals(catalog.encoded(), expected.encoded())) {
            throw new IllegalStateException(
                    "compiled/runtime canonical metadata, policy or configuration differs");
        }
    }

    /**
     * Checks three reference chains in order: object profiles to loot classes, depletion policies
     * to object profiles, and LOOT decor entries to both profiles and policies.
     */
    private static void validateLootContracts(DtcRuntimeCatalogBundle bundle) {
        LootDataSnapshot lootData = bundle.lootData();
        LootObjectProfileCatalog.Snapshot profiles = bundle.lootObjectProfiles();
        PhaseFiveLootPolicyCatalog.Snapshot policies = bundle.phaseFiveLootPolicy();
        DecorPalette decor = bundle.phaseFiveDecor().palette();

        // Loot classes are compared by name() rather than by object, so a profile's class matches
        // any loot-data class with the same name.
        final Set<String> lootClasses = new HashSet<>();
        lootData.profilesByClass().keySet().forEach(lootClass -> lootClasses.add(lootClass.name()));
        profiles.objects().forEach((objectId, profile) -> {
            if (!lootClasses.contains(profile.lootClass().name())) {
                throw new IllegalStateException(
                        "object profile references missing loot class " + profile.lootClass()
                                + ": " + objectId);
            }
        });
        // Every policy key must be an object-profile id; profiles without a policy are allowed
        // here.
        for (String objectId : policies.byBlockId().keySet()) {
            if (!profiles.objects().containsKey(objectId)) {
                throw new IllegalStateException(
                        "Phase-5 policy references missing object profile " + objectId);
            }
        }
        // Only LOOT-role entries are checked. For these, a missing profile id or loot class throws
        // NoSuchElementException from orElseThrow, not IllegalStateException.
        for (DecorPalette.Entry entry : decor.entries()) {
            if (entry.role() != DecorPalette.Role.LOOT) {
                continue;
            }
            String profileId = entry.lootObjectProfileId().orElseThrow();
            LootObjectProfileCatalog.ObjectProfile profile = profiles.objects().get(profileId);
            if (profile == null) {
                throw new IllegalStateException(
                        "Phase-5 decor references missing object profile " + profileId);
            }
            // The decor block id must be the profile id itself. For example, an entry with block
            // id "a" that points at profile "b" fails even if both exist.
            if (!entry.blockId().equals(profileId)
                    || !entry.lootClass().orElseThrow().name().equals(profile.lootClass().name())) {
                throw new IllegalStateException(
                        "Phase-5 decor/object contract differs for " + entry.entryId());
            }
            // Only the REQUIRE_ABSENT flag is compared. Any two rules other than REQUIRE_ABSENT
            // both reduce to false and so pass as equal.
            boolean decorMustBeAbsent =
                    entry.blockEntityRule() == DecorPalette.BlockEntityRule.REQUIRE_ABSENT;
            boolean objectMustBeAbsent = profile.blockEntityRule()
                    == LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT;
            if (decorMustBeAbsent != objectMustBeAbsent) {
                throw new IllegalStateException(
                        "Phase-5 decor/object block-entity rule differs for " + entry.entryId());
            }
            // The policy lookup uses the block id, which at this point is known to equal the
            // profile id.
            if (!policies.byBlockId().containsKey(entry.blockId())) {
                throw new IllegalStateException(
                        "Phase-5 decor references missing depletion policy " + entry.blockId());
            }
        }
    }

    private static void validateVehicleContracts(DtcRuntimeCatalogBundle bundle) {
        // If two groups share an id, the later one in vehicleGroups() replaces the earlier one in
        // this map.
        Map<String, LootObjectProfileCatalog.VehicleGroup> groups = new HashMap<>();
        for (LootObjectProfileCatalog.VehicleGroup group : bundle.lootObjectProfiles().vehicleGroups()) {
            groups.put(group.groupId(), group);
        }
        for (VehicleTemplate vehicle : bundle.phaseFourVehicles().allTemplates()) {
            LootObjectProfileCatalog.VehicleGroup group = groups.get(vehicle.groupId());
            // A template fails if its group is unknown, its front or rear block differs from the
            // group's primary or secondary id, or the opposite-facing flags disagree.
            if (group == null
                    || !group.primaryRegistryId().equals(vehicle.frontBlockId())
                    || !group.secondaryRegistryId().equals(vehicle.rearBlockId())
                    || group.requireOppositeFacing() != vehicle.rearOppositeFacing()) {
                throw new IllegalStateException(
                        "vehicle/object contract differs for " + vehicle.id());
            }
        }
    }

    /**
     * An immutable generation number for every catalog family.
     */
    record Generations(Map<DtcCatalogFamily, Long> values) {
        Generations {
            // Copies into an EnumMap first so that each entry can be checked; a null family, or a
            // null or negative generation, throws. Zero is accepted.
            EnumMap<DtcCatalogFamily, Long> copy = new EnumMap<>(DtcCatalogFamily.class);
            Objects.requireNonNull(values, "catalog generations").forEach((family, generation) -> {
                Objects.requireNonNull(family, "catalog family");
                if (generation == null || generation < 0L) {
                    throw new IllegalArgumentException("invalid generation for " + family);
                }
                copy.put(family, generation);
            });
            // Keys are enum constants and nulls are rejected, so a matching size means every
            // family is present exactly once.
            if (copy.size() != DtcCatalogFamily.values().length) {
                throw new IllegalArgumentException(
                        "generation vector does not contain all eleven families");
            }
            // Map.copyOf stores an immutable copy, so later changes to the caller's map do not
            // reach this record.
            values = Map.copyOf(copy);
        }

        static Generations from(DtcRuntimeCatalogBundle bundle) {
            Objects.requireNonNull(bundle, "runtime catalog bundle");
            EnumMap<DtcCatalogFamily, Long> result =
                    new EnumMap<>(DtcCatalogFamily.class);
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                // Each generation is boxed from the bundle; the constructor then rejects null or
                // negative values.
                result.put(family, bundle.generation(family));
            }
            return new Generations(result);
        }

        /**
         * Every family must strictly increase. For example, before=4, after=5 passes, but
         * before=4, after=4 throws for that family, even if all other families advanced.
         */
        void requireAdvancedBy(Generations post) {
            Objects.requireNonNull(post, "post-reload generations");
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                // Unboxing is safe because the constructor guarantees a non-null value for every
                // family.
                long before = values.get(family);
                long after = post.values.get(family);
                if (after <= before) {
                    throw new IllegalStateException(
                            "reload family did not advance: " + family.stableId()
                                    + " (before=" + before + ", after=" + after + ")");
                }
            }
        }
    }
}
