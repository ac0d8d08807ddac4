package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CityBlockPoint;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The block geometry a projected capital site must show in the world before Settlements is told
 * about it. Each cell is one absolute block position with the expected block id and the state
 * properties that must match (by their serialized names).
 */
final class CitiesTraderSiteProjection {
    private CitiesTraderSiteProjection() {
    }

    /** One expected block: position, block id and the properties that must match. */
    record Cell(CityBlockPoint position, String block, Map<String, String> properties) {
        Cell {
            Objects.requireNonNull(position, "cell position");
            Objects.requireNonNull(block, "cell block");
            properties = java.util.Collections.unmodifiableMap(new TreeMap<>(
                    Objects.requireNonNull(properties, "cell properties")));
        }
    }
}
