/*
 * Carries one column's readings as an immutable record. role must be an Optional and never null,
 * so a column without a DTC role uses Optional.empty. matches and isDryLand answer role and
 * dryness questions from these fields.
 */
package com.ixnovik.cities.capital.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Objects;
import java.util.Optional;

/**
 * One sampled terrain column: the DTC biome role at its surface (if any), its surface and ocean
 * floor heights, whether fluid covers it and its hydrology.
 */
public record CapitalTerrainSample(Optional<DtcBiomeRole> role, int surfaceY, int oceanFloorY,
                                   boolean fluidPresent, CapitalHydrology hydrology) {
    public CapitalTerrainSample {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(hydrology, "hydrology");
    }

    /** The biome role of the sample; the same as role(). */
    public Optional<DtcBiomeRole> biomeRole() {
        return role;
    }

    public boolean matches(DtcBiomeRole expected) {
        // An empty role never matches, whatever role is expected.
        return role.filter(expected::equals).isPresent();
    }

    /** Solid ground without fluid that is not part of a river, ocean or lake. */
    public boolean isDryLand() {
        // BEACH counts as dry; any fluid rules the column out even when its hydrology is DRY.
        return !fluidPresent && (hydrology == CapitalHydrology.DRY || hydrology == CapitalHydrology.BEACH);
    }
}
