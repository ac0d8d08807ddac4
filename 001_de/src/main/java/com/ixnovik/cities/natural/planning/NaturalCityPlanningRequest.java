/*
 * Immutable input of one plan call. Bounds and probe must be non-null, and the capitals are
 * copied.
 */
package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.model.NaturalPoint;

import java.util.List;
import java.util.Objects;

/** One planning query: the world seed, the area, the capital anchors to keep away from and the biome probe. */
public record NaturalCityPlanningRequest(long worldSeed, NaturalBounds bounds, List<NaturalPoint> capitals,
                                         NaturalBiomeProbe biomeProbe) {
    public NaturalCityPlanningRequest {
        Objects.requireNonNull(bounds, "bounds");
        // List.copyOf makes the capitals unmodifiable and throws on a null list or a null element.
        capitals = List.copyOf(capitals);
        Objects.requireNonNull(biomeProbe, "biomeProbe");
    }
}
