/*
 * Validated, immutable planning parameters. The constructor requires every count to be positive.
 * It copies the role set and both size maps into unmodifiable enum-keyed forms and requires a
 * weight of at least 0 and a radius of at least 1 for every size. It also requires at least one
 * positive weight and every radius below half the city spacing. The planner depends on these
 * rules: a positive total weight for its size roll, a radius for every size, and disjoint cities
 * at the minimum spacing.
 */
package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.natural.model.NaturalCitySize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Additional-city planning policy, pinned per world: the candidate cell size, spacing to other
 * cities and to capitals, query bounds, the biome roles cities may stand in and the weight and
 * radius of each size class.
 */
public record NaturalCityPolicy(int cellSizeBlocks, int minimumCitySpacingBlocks, int minimumCapitalSpacingBlocks,
                                int maximumCandidateCellsPerQuery, int maximumResultsPerQuery,
                                Set<DtcBiomeRole> allowedBiomeRoles,
                                Map<NaturalCitySize, Integer> sizeWeights,
                                Map<NaturalCitySize, Integer> sizeRadiiBlocks) {
    public NaturalCityPolicy {
        if (cellSizeBlocks < 1 || minimumCitySpacingBlocks < 1 || minimumCapitalSpacingBlocks < 1
                || maximumCandidateCellsPerQuery < 1 || maximumResultsPerQuery < 1) {
            throw new IllegalArgumentException("Natural-city policy values are out of range");
        }
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, which is why the
        // empty case takes its own branch.
        allowedBiomeRoles = allowedBiomeRoles.isEmpty()
                ? Collections.unmodifiableSet(EnumSet.noneOf(DtcBiomeRole.class))
                : Collections.unmodifiableSet(EnumSet.copyOf(allowedBiomeRoles));
        sizeWeights = complete(sizeWeights, "weight", 0);
        sizeRadiiBlocks = complete(sizeRadiiBlocks, "radius", 1);
        // Summed as long so that three large weights cannot wrap into a negative total. Example:
        // weights 0, 0, 0 throw here.
        if (sizeWeights.values().stream().mapToLong(Integer::longValue).sum() <= 0) {
            throw new IllegalArgumentException("At least one natural-city size needs a positive weight");
        }
        for (int radius : sizeRadiiBlocks.values()) {
            // Two cities at the minimum spacing must not share a block: two radii stay below the
            // spacing.
            if (2L * radius >= minimumCitySpacingBlocks) {
                throw new IllegalArgumentException("Natural-city radius reaches half the city spacing");
            }
        }
    }

    private static Map<NaturalCitySize, Integer> complete(Map<NaturalCitySize, Integer> values, String label, int minimum) {
        EnumMap<NaturalCitySize, Integer> copy = new EnumMap<>(NaturalCitySize.class);
        for (NaturalCitySize size : NaturalCitySize.values()) {
            Integer value = values.get(size);
            // Every size must be present. A missing key, a null value or a value below the minimum
            // throws, so later get calls never unbox null.
            if (value == null || value < minimum) {
                throw new IllegalArgumentException("Natural-city " + label + " of " + size + " is missing or too small");
            }
            copy.put(size, value);
        }
        return Collections.unmodifiableMap(copy);
    }

    public int radiusOf(NaturalCitySize size) {
        return sizeRadiiBlocks.get(size);
    }

    /** The largest city radius of any size class. */
    public int maximumRadiusBlocks() {
        // orElse(0) covers only an empty map, which complete already rules out.
        return sizeRadiiBlocks.values().stream().mapToInt(Integer::intValue).max().orElse(0);
    }
}
