/*
 * Decides from what the storage reports at the plan path whether to fail, to report a missing
 * plan, or to produce a READY layout, and checks every layout against the world's identity roots
 * before it is persisted or returned. For a fresh world with no file, it calls the planner, checks
 * the binding, stores and flushes the plan, reads it back and requires it to equal what was
 * stored. For an existing file, it loads the plan and binds it. The storage is called in a fixed
 * order: inspectPath first, then either load, or storeAndFlush followed by readBack.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Loads the persisted capital settlement plan of a world, or lays out, persists and reads back one
 * for a fresh world. A persisted plan binds only to the identity it was laid out under: world
 * seed, catalog, capital anchors, city layout policy, native assets and structure policy (the
 * regional plan root on V4). An existing world without a plan stays without physical capitals.
 */
public final class CapitalSettlementPlanResolver {
    /**
     * The match is anchored over the whole string, so uppercase hex or a longer string containing
     * a digest is rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /** The roots a capital settlement layout is laid out under. */
    public record Identity(long worldSeed, String catalogRootSha256, String capitalAnchorRootSha256,
                           String cityPolicyRootSha256, String nativeAssetRootSha256,
                           String structurePolicyRootSha256) {
        /**
         * The world seed is not range-checked, only the five roots are; a null root fails with the
         * same exception as a malformed one.
         */
        public Identity {
            for (String root : new String[]{catalogRootSha256, capitalAnchorRootSha256, cityPolicyRootSha256,
                    nativeAssetRootSha256, structurePolicyRootSha256}) {
                if (root == null || !SHA256.matcher(root).matches()) {
                    throw new IllegalArgumentException("Capital settlement identity roots must be lowercase SHA-256 digests");
                }
            }
        }

        /** True when the layout was laid out under exactly these roots. */
        public boolean matches(CapitalSettlementLayout layout) {
            // Every field must match, so a plan made under another seed or under any changed root
            // does not bind.
            return layout.worldSeed() == worldSeed
                    && layout.catalogRootSha256().equals(catalogRootSha256)
                    && layout.capitalAnchorRootSha256().equals(capitalAnchorRootSha256)
                    && layout.cityPolicyRootSha256().equals(cityPolicyRootSha256)
                    && layout.nativeAssetRootSha256().equals(nativeAssetRootSha256)
                    && layout.structurePolicyRootSha256().equals(structurePolicyRootSha256);
        }
    }

    public CapitalSettlementPlanResolution resolve(CapitalSettlementPlanStorage storage, boolean freshWorld,
                                                   Identity identity, Supplier<CapitalSettlementLayout> planner) {
        Objects.requireNonNull(storage, "storage");
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(planner, "planner");
        // REGULAR_FILE falls through to the default branch.
        switch (storage.inspectPath()) {
            case INVALID -> throw new CapitalSettlementPlanBindingException(
                    "Capital settlement plan path is not a bounded regular file");
            case MISSING -> {
                // An existing world never gets a plan made after the fact: with freshWorld false
                // and no file, the result is always MISSING_EXISTING_WORLD.
                if (!freshWorld) {
                    return CapitalSettlementPlanResolution.missing(
                            "Existing world has no capital settlement plan; none is laid out afterwards");
                }
                // The planner is called only on this path, and its result is bound before anything
                // is written, so a layout made under the wrong roots never reaches storage.
                CapitalSettlementLayout layout = Objects.requireNonNull(planner.get(), "planned capital settlement layout");
                requireBinding(layout, identity);
                CapitalSettlementPlan plan = CapitalSettlementPlan.from(layout);
                storage.storeAndFlush(plan);
                CapitalSettlementPlan readBack = storage.readBack().orElseThrow(() ->
                        new CapitalSettlementPlanBindingException("Capital settlement plan did not read back after persistence"));
                // Comparing the read-back plan with the stored one catches a write that did not
                // persist the same record; the layout returned is the planner's, not the read-back
                // copy.
                if (!readBack.equals(plan)) {
                    throw new CapitalSettlementPlanBindingException(
                            "Capital settlement plan read back differently than it was stored");
                }
                return CapitalSettlementPlanResolution.ready(layout, "Capital settlement plan laid out and persisted");
            }
            default -> {
                // An empty load becomes a binding exception rather than a new plan, so an
                // unreadable file is never replaced on this path.
                CapitalSettlementLayout layout = storage.load().map(CapitalSettlementPlan::layout).orElseThrow(() ->
                        new CapitalSettlementPlanBindingException(
                                "Persisted capital settlement plan is unreadable or differs from the held record"));
                requireBinding(layout, identity);
                return CapitalSettlementPlanResolution.ready(layout, "Persisted capital settlement plan bound");
            }
        }
    }

    private static void requireBinding(CapitalSettlementLayout layout, Identity identity) {
        if (!identity.matches(layout)) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital settlement plan was laid out under other roots than this world's");
        }
    }
}
