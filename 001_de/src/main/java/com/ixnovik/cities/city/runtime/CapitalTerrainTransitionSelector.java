/*
 * Picks, for one chunk, the single capital whose empty rim land borders a materialized chunk. A
 * chunk that is itself materialized never qualifies. The chunk must lie inside a capital's shape
 * with EMPTY land use, and one of its eight neighbours must be marked MATERIALIZE by the native
 * decision binding. A match by a second capital throws instead of choosing one.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.util.Objects;
import java.util.Optional;

/**
 * Selects the chunks of a legacy capital where the native generator may write its terrain
 * transition: empty land inside the capital's shape that is not materialized itself but touches a
 * materialized chunk in its 3x3 neighbourhood. A chunk claimed by two capitals has no single owner
 * and fails closed.
 */
public final class CapitalTerrainTransitionSelector {
    private CapitalTerrainTransitionSelector() {
    }

    /** The capital whose rim holds the chunk, with the chunk relative to the capital's centre. */
    public record Selection(String capitalId, int chunkX, int chunkZ, CityChunk relativeChunk) {
        public Selection {
            Objects.requireNonNull(capitalId, "capital id");
            Objects.requireNonNull(relativeChunk, "relative chunk");
        }
    }

    /**
     * Returns the rim selection for the chunk, or empty when no capital claims it; throws when two
     * capitals both claim it.
     */
    public static Optional<Selection> select(
            CapitalSettlementLayout layout,
            NaturalCityMaterializationSessions.Binding binding,
            int chunkX,
            int chunkZ) {
        Objects.requireNonNull(layout, "capital layout");
        Objects.requireNonNull(binding, "native decision binding");
        // A chunk that is itself materialized belongs to the city, not to its transition.
        if (binding.actionFor(chunkX, chunkZ) == NaturalCityChunkDecision.Action.MATERIALIZE) {
            return Optional.empty();
        }
        // Stays null until a capital matches; a second match finds it set and throws.
        Selection selected = null;
        for (CapitalCity city : layout.capitals()) {
            // Offsets are taken in long so that chunks far from the centre are skipped rather than
            // wrapped into the shape.
            long dx = (long) chunkX - city.centerChunkX();
            long dz = (long) chunkZ - city.centerChunkZ();
            // Example: chunkX = Integer.MAX_VALUE with a centre at -1 gives dx = 2^31, outside int
            // range, so that capital is skipped.
            if (dx < Integer.MIN_VALUE || dx > Integer.MAX_VALUE
                    || dz < Integer.MIN_VALUE || dz > Integer.MAX_VALUE) {
                continue;
            }
            CityChunk relative = new CityChunk((int) dx, (int) dz);
            // Only empty land inside the shape can be rim; built or other land use belongs to the
            // city itself.
            if (!city.shape().contains(relative) || city.landUse(relative) != CityLandUse.EMPTY) {
                continue;
            }
            // The neighbourhood test does not depend on the capital, but it runs only for capitals
            // whose shape already matched.
            if (!touchesMaterializedChunk(binding, chunkX, chunkZ)) {
                continue;
            }
            if (selected != null) {
                throw new IllegalStateException("Capital terrain-transition chunk " + chunkX + "," + chunkZ
                        + " is claimed by " + selected.capitalId() + " and " + city.id());
            }
            selected = new Selection(city.id(), chunkX, chunkZ, relative);
        }
        return Optional.ofNullable(selected);
    }

    /**
     * Checks the eight neighbours, leaving out the chunk itself. Math.addExact throws
     * ArithmeticException rather than wrapping when a neighbour coordinate would leave int range,
     * for example chunkX = Integer.MAX_VALUE with dx = 1.
     */
    private static boolean touchesMaterializedChunk(
            NaturalCityMaterializationSessions.Binding binding, int chunkX, int chunkZ) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dz != 0) && binding.actionFor(Math.addExact(chunkX, dx), Math.addExact(chunkZ, dz))
                        == NaturalCityChunkDecision.Action.MATERIALIZE) {
                    return true;
                }
            }
        }
        return false;
    }
}
