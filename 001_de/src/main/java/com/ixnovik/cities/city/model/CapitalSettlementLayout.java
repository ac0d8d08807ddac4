/*
 * Records the capitals of a world together with the planner revision, the world seed and five
 * input root digests. The constructor requires a revision of at least 1 and digests that are
 * exactly 64 lowercase hex characters. It also requires unique capital ids and biome roles, so
 * lookup by id finds at most one capital.
 */
package com.ixnovik.cities.city.model;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The physical capitals of a world with the roots they were planned from: world seed, catalog,
 * capital anchors, city policy, native assets and structure policy.
 */
public record CapitalSettlementLayout(int plannerRevision, long worldSeed, String catalogRootSha256,
                                      String capitalAnchorRootSha256, String cityPolicyRootSha256,
                                      String nativeAssetRootSha256, String structurePolicyRootSha256,
                                      List<CapitalCity> capitals) {
    /**
     * matches() tests the whole string, so an uppercase or wrongly sized digest is rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public CapitalSettlementLayout {
        if (plannerRevision < 1) {
            throw new IllegalArgumentException("Capital settlement planner revision must be positive");
        }
        for (String root : new String[]{catalogRootSha256, capitalAnchorRootSha256, cityPolicyRootSha256,
                nativeAssetRootSha256, structurePolicyRootSha256}) {
            if (root == null || !SHA256.matcher(root).matches()) {
                throw new IllegalArgumentException("Capital settlement roots must be lowercase SHA-256 digests");
            }
        }
        capitals = List.copyOf(capitals);
        Set<String> ids = new HashSet<>();
        Set<Object> roles = new HashSet<>();
        // Set.add returns false on a repeat, so the first duplicate id or biome role fails
        // construction.
        for (CapitalCity capital : capitals) {
            if (!ids.add(capital.id()) || !roles.add(capital.biomeRole())) {
                throw new IllegalArgumentException("Capital ids and biome roles must be unique");
            }
        }
    }

    public Optional<CapitalCity> capital(String id) {
        Objects.requireNonNull(id, "capital id");
        return capitals.stream().filter(capital -> capital.id().equals(id)).findFirst();
    }

    /**
     * Fails with IllegalArgumentException where capital returns an empty Optional.
     */
    public CapitalCity requireCapital(String id) {
        return capital(id).orElseThrow(() -> new IllegalArgumentException("Unknown capital " + id));
    }
}
