/*
 * Checks that a capital layout and a city policy agree with a terraced world pin. It then hashes
 * into one root the pin's canonical root, the policy's identity, the layout's roots and every
 * capital. The root comes back in a Basis together with the three inputs. Only the arguments are
 * read, so the same inputs always give the same root.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrace.execution.TerraceRoots;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Derives the capital-planning basis of a terraced world: the world pin, the terraced city policy
 * and the persisted capital layout it plans against. Its root is what a reopened world persisted,
 * so a reopen can tell which policy file the world was built with.
 */
public final class DtcTerracedCapitalPlanningBasisFactory {
    public static final String ROOT_SCHEMA = "dtc-cities:terraced-capital-planning-basis:v1";

    private DtcTerracedCapitalPlanningBasisFactory() {
    }

    public static Basis create(TerracedWorldPinIdentity worldPin, TerracedCityPolicy policy,
            CapitalSettlementLayout layout) {
        Objects.requireNonNull(worldPin, "terraced world pin");
        Objects.requireNonNull(policy, "terraced city policy");
        Objects.requireNonNull(layout, "capital settlement layout");
        // Both checks run before any hashing, so a Basis is never built from a layout of another
        // seed or a policy whose root the pin does not name.
        if (layout.worldSeed() != worldPin.worldSeed()) {
            throw new IllegalArgumentException("Capital layout was planned for another world seed");
        }
        if (!policy.rootSha256().equals(worldPin.cityPolicyRootSha256())) {
            throw new IllegalArgumentException("Terraced world pin names another city policy");
        }
        // Value order is part of the hash: reordering, adding or dropping a call changes every
        // root, and so does changing ROOT_SCHEMA.
        TerraceRoots roots = TerraceRoots.of(ROOT_SCHEMA)
                .text(worldPin.canonicalRootSha256())
                .text(policy.profileId())
                .text(policy.rootSha256())
                .number(layout.plannerRevision())
                .number(layout.worldSeed())
                .text(layout.catalogRootSha256())
                .text(layout.capitalAnchorRootSha256())
                .text(layout.cityPolicyRootSha256())
                .text(layout.nativeAssetRootSha256())
                .text(layout.structurePolicyRootSha256());
        // Capitals are hashed in id order, so the root does not depend on list order.
        List<CapitalCity> capitals = layout.capitals().stream()
                .sorted(Comparator.comparing(CapitalCity::id))
                .toList();
        // The count goes in before the entries, so a layout with no capitals still adds a zero,
        // and the root fixes how many six-value entries follow.
        roots.number(capitals.size());
        for (CapitalCity capital : capitals) {
            // Each capital adds six values in a fixed order. biomeRole enters as its
            // String.valueOf text. Capitals with equal ids keep their list order, because the
            // stream sort is stable.
            roots.text(capital.id())
                    .text(String.valueOf(capital.biomeRole()))
                    .number(capital.centerChunkX())
                    .number(capital.centerChunkZ())
                    .number(capital.surfaceY())
                    .number(capital.cityGroundY());
        }
        return new Basis(worldPin, policy, layout, roots.finish());
    }

    /** The basis and its root. */
    public record Basis(TerracedWorldPinIdentity worldPin, TerracedCityPolicy policy, CapitalSettlementLayout layout,
            String rootSha256) {
    }
}
