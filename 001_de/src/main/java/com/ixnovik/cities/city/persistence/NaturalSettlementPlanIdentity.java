/*
 * Names the world seed and the seven roots that additional-city plans are generated under.
 * Construction fails unless every root is a 64-character lowercase hexadecimal string. As a record
 * it compares by value, so two identities are equal only when the seed and all seven roots match.
 */
package com.ixnovik.cities.city.persistence;

import java.util.regex.Pattern;

/**
 * The roots additional-city plans are generated under: world seed, catalog, capital anchors,
 * biome worldgen, city policy, native assets, structure policy and materialization.
 */
public record NaturalSettlementPlanIdentity(long worldSeed, String catalogRootSha256, String capitalAnchorRootSha256,
                                            String biomeWorldgenRootSha256, String cityPolicyRootSha256,
                                            String nativeAssetRootSha256, String structurePolicyRootSha256,
                                            String materializationRootSha256) {
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public NaturalSettlementPlanIdentity {
        for (String root : new String[]{catalogRootSha256, capitalAnchorRootSha256, biomeWorldgenRootSha256,
                cityPolicyRootSha256, nativeAssetRootSha256, structurePolicyRootSha256, materializationRootSha256}) {
            // null is rejected with the same IllegalArgumentException as a malformed root, not
            // with a NullPointerException.
            if (root == null || !SHA256.matcher(root).matches()) {
                throw new IllegalArgumentException("Natural settlement identity roots must be lowercase SHA-256 digests");
            }
        }
    }
}
