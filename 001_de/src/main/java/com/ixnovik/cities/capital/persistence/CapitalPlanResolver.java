/*
 * Decides a world's capital layout from what its storage reports at the plan path. An invalid path
 * always fails. A missing file yields a new plan only for a fresh world, and that plan is bound,
 * stored, read back and compared before use. An existing file is loaded and must carry the given
 * seed and catalog root. An empty result therefore means only a non-fresh world with no plan file.
 */
package com.ixnovik.cities.capital.persistence;

import com.ixnovik.cities.capital.model.CapitalLayout;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Loads the persisted capital plan of a world, or plans and persists one for a fresh world. A
 * persisted plan must belong to this world seed and catalog root; an existing world without a
 * plan stays without capitals.
 */
public final class CapitalPlanResolver {
    public Optional<CapitalLayout> resolve(
            CapitalPlanStorage storage,
            boolean freshWorld,
            long worldSeed,
            String catalogRootSha256,
            Supplier<CapitalLayout> planner) {
        Objects.requireNonNull(storage, "storage");
        Objects.requireNonNull(planner, "planner");
        // Validated first, so a bad root fails before storage is inspected or the planner runs.
        CapitalLayout.requireCatalogRootSha256(catalogRootSha256);
        switch (storage.inspectPath()) {
            case INVALID -> throw new CapitalPlanBindingException("Capital plan path is not a bounded regular file");
            case MISSING -> {
                if (!freshWorld) {
                    return Optional.empty();
                }
                CapitalLayout layout = Objects.requireNonNull(planner.get(), "planned capital layout");
                // Checked before storing, so a layout for another seed or root is never written.
                requireBinding(layout, worldSeed, catalogRootSha256);
                CapitalPlan plan = CapitalPlan.from(layout);
                storage.storeAndFlush(plan);
                CapitalPlan readBack = storage.readBack().orElseThrow(() ->
                        new CapitalPlanBindingException("Capital plan did not read back after persistence"));
                // Compared with equals against the plan built in memory; the caller still gets the
                // planner's layout, not the read-back one.
                if (!readBack.equals(plan)) {
                    throw new CapitalPlanBindingException("Capital plan read back differently than it was stored");
                }
                return Optional.of(layout);
            }
            // Reached for REGULAR_FILE; freshWorld is ignored here, so a fresh world that already
            // has a file binds to that file.
            default -> {
                CapitalLayout layout = storage.load().map(CapitalPlan::layout).orElseThrow(() ->
                        new CapitalPlanBindingException("Persisted capital plan is unreadable or differs from the held record"));
                requireBinding(layout, worldSeed, catalogRootSha256);
                return Optional.of(layout);
            }
        }
    }

    private static void requireBinding(CapitalLayout layout, long worldSeed, String catalogRootSha256) {
        if (layout.worldSeed() != worldSeed) {
            throw new CapitalPlanBindingException("Capital plan belongs to another world seed");
        }
        if (!layout.catalogRootSha256().equals(catalogRootSha256)) {
            throw new CapitalPlanBindingException("Capital plan was made for another catalog root");
        }
    }
}
