/*
 * Gives each capital of a layout a distinct 1-based tier and assigns each additional city to a
 * capital. of sorts the capitals by biome role ordinal, rejects more capitals than PoiTier has
 * values, and stores their ids in tier order. tier and poiTier look a capital up in that map.
 * owningCapital picks the capital whose chunk centre is nearest to the city anchor, using the
 * stored layout.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;

import de.quavero.settlements.common.model.PoiTier;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The mission tier of every projected mission POI. Each capital carries the tier of its biome role
 * (pine forest 1, burnt forest 2, desert 3, snow 4, radioactive wasteland 5), the same order in
 * which the capitals' traders form the planned trader chain. An additional city belongs to the
 * capital nearest to its anchor and inherits that capital's tier, so its missions are handed out
 * by that capital's trader.
 */
public final class CityMissionTierPolicy {
    /** Capital id to its tier (1-based), in tier order. */
    private final Map<String, Integer> capitalTiers;
    /**
     * Kept for owningCapital, which searches the capitals of this layout, and for equals.
     */
    private final CapitalSettlementLayout layout;

    private CityMissionTierPolicy(CapitalSettlementLayout layout, Map<String, Integer> capitalTiers) {
        this.layout = layout;
        this.capitalTiers = Collections.unmodifiableMap(capitalTiers);
    }

    /** The policy of a bound capital layout; every capital gets a distinct tier. */
    public static CityMissionTierPolicy of(CapitalSettlementLayout layout) {
        Objects.requireNonNull(layout, "capital layout");
        if (layout.capitals().isEmpty()) {
            throw new IllegalArgumentException("Mission tiers need at least one capital");
        }
        // The stream sort is stable, so capitals with the same biome role keep their layout order
        // and still get distinct tiers.
        List<CapitalCity> ordered = layout.capitals().stream()
                .sorted(Comparator.comparingInt(capital -> capital.biomeRole().ordinal()))
                .toList();
        // This bound keeps every tier a valid index for poiTier.
        if (ordered.size() > PoiTier.values().length) {
            throw new IllegalArgumentException("More capitals than mission tiers");
        }
        Map<String, Integer> tiers = new LinkedHashMap<>();
        for (int index = 0; index < ordered.size(); index++) {
            tiers.put(ordered.get(index).id(), index + 1);
        }
        return new CityMissionTierPolicy(layout, tiers);
    }

    /** The capital ids in tier order (tier 1 first). */
    public List<String> capitalsByTier() {
        return List.copyOf(capitalTiers.keySet());
    }

    /** The 1-based tier of a capital. */
    public int tier(String capitalId) {
        Integer tier = capitalTiers.get(Objects.requireNonNull(capitalId, "capital id"));
        if (tier == null) {
            throw new IllegalArgumentException("Capital has no mission tier: " + capitalId);
        }
        return tier;
    }

    public PoiTier poiTier(String capitalId) {
        // Tier 1 maps to PoiTier.values()[0], and tier n maps to index n - 1.
        return PoiTier.values()[tier(capitalId) - 1];
    }

    /** The capital an additional city's missions belong to: the one whose centre is nearest. */
    public String owningCapital(NaturalSettlementLayout city) {
        Objects.requireNonNull(city, "additional city");
        long cityX = city.anchorBlockX();
        long cityZ = city.anchorBlockZ();
        // The squared distance avoids square roots; on a tie the capital with the lower tier wins.
        // Stream.min never finds an empty list here, because of() requires at least one capital.
        return layout.capitals().stream()
                .min(Comparator.comparingLong((CapitalCity capital) -> {
                    // The centre is the middle block of the capital's centre chunk: chunk 3 gives
                    // block 56, so a city anchored at X 40 has dx 16.
                    long dx = capital.centerChunkX() * 16L + 8L - cityX;
                    long dz = capital.centerChunkZ() * 16L + 8L - cityZ;
                    return dx * dx + dz * dz;
                }).thenComparingInt(capital -> capitalTiers.get(capital.id())))
                .orElseThrow()
                .id();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CityMissionTierPolicy that && capitalTiers.equals(that.capitalTiers)
                && layout.equals(that.layout);
    }

    @Override
    public int hashCode() {
        // Hashing only the tier map stays consistent with equals, since equal policies have equal
        // maps.
        return capitalTiers.hashCode();
    }

    @Override
    public String toString() {
        return "CityMissionTierPolicy" + capitalTiers;
    }
}
