/*
 * Catalog placement rules for a building, normalised on construction so that callers never see
 * null collections.
 */
package de.quavero.settlements.common.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Where the catalog may place a building: the settlement sizes, the regional location roles and
 * the city group it counts towards. Definitions before schema 6 carry no policy; theirs is derived
 * by {@link #legacyProjection}.
 */
public record BuildingCatalogPolicy(
        String cityGroup,
        Set<SettlementSize> allowedSettlementSizes,
        List<String> allowedLocationRoles) {
    /** Roles a legacy building may serve in: the trader building only in trader towns and capitals. */
    private static final List<String> LEGACY_TRADER_ROLES = List.of("CAPITAL", "TRADER_TOWN");
    private static final List<String> LEGACY_ROLES = List.of("CAPITAL", "SMALL_TOWN", "VILLAGE", "HAMLET");

    public BuildingCatalogPolicy {
        Objects.requireNonNull(cityGroup, "cityGroup");
        // A null or empty size set means every settlement size, in declaration order; sizes that
        // are given are copied into an unmodifiable EnumSet.
        allowedSettlementSizes = allowedSettlementSizes == null || allowedSettlementSizes.isEmpty()
                ? Collections.unmodifiableSet(EnumSet.allOf(SettlementSize.class))
                : Collections.unmodifiableSet(EnumSet.copyOf(allowedSettlementSizes));
        // Roles are copied as given; null becomes an empty list.
        allowedLocationRoles = allowedLocationRoles == null ? List.of() : List.copyOf(allowedLocationRoles);
    }

    /**
     * cityGroup is passed through unchanged, so a null group still throws in the constructor.
     * Example: TRADER yields CAPITAL and TRADER_TOWN; every other category yields the four general
     * roles.
     */
    public static BuildingCatalogPolicy legacyProjection(BuildingCategory category, String cityGroup,
                                                         Set<SettlementSize> allowedSettlementSizes) {
        Objects.requireNonNull(category, "category");
        return new BuildingCatalogPolicy(cityGroup, allowedSettlementSizes,
                category == BuildingCategory.TRADER ? LEGACY_TRADER_ROLES : LEGACY_ROLES);
    }
}
