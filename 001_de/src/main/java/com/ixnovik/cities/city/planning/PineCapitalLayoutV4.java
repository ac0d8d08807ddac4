package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The physical capitals of a V4 world laid out on their planned terrain, bound to the regional
 * capital plan they were laid out for.
 */
public record PineCapitalLayoutV4(String regionalRootSha256, CapitalSettlementLayout fullLayout) {
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public PineCapitalLayoutV4 {
        if (regionalRootSha256 == null || !SHA256.matcher(regionalRootSha256).matches()) {
            throw new IllegalArgumentException("V4 capital layout needs the SHA-256 root of its regional plan");
        }
        Objects.requireNonNull(fullLayout, "capital settlement layout");
    }

    /** The laid-out capital of one biome role, if that role has one. */
    public Optional<CapitalCity> capital(DtcBiomeRole role) {
        Objects.requireNonNull(role, "biome role");
        return fullLayout.capitals().stream().filter(city -> city.biomeRole() == role).findFirst();
    }

    /** The biome roles that have a laid-out capital. */
    public Set<DtcBiomeRole> availableRoles() {
        Set<DtcBiomeRole> roles = EnumSet.noneOf(DtcBiomeRole.class);
        fullLayout.capitals().forEach(city -> roles.add(city.biomeRole()));
        return roles;
    }
}
