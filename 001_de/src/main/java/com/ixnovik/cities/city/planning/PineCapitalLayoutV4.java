/*
 * Pairs a capital settlement layout with the regional plan root it was laid out for.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The physical capitals of a V4 world laid out on their planned terrain, bound to the regional
 * capital plan they were laid out for.
 */
public record PineCapitalLayoutV4(String regionalRootSha256, CapitalSettlementLayout fullLayout) {
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Only a 64-character lowercase hex root is accepted, so an uppercase digest is rejected, and
     * the layout must be non-null.
     */
    public PineCapitalLayoutV4 {
        if (regionalRootSha256 == null || !SHA256.matcher(regionalRootSha256).matches()) {
            throw new IllegalArgumentException("V4 capital layout needs the SHA-256 root of its regional plan");
        }
        Objects.requireNonNull(fullLayout, "capital settlement layout");
    }
}
