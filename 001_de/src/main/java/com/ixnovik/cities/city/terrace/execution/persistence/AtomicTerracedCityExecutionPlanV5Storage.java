/*
 * Identifies one city in one exact world and turns that identity into a file name. A key is built
 * either field by field or from a world pin plus a city id. Both paths end in the compact
 * constructor's checks. Every field, in a fixed order, then feeds a TerraceRoots hash that becomes
 * the stem.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;

import java.util.Objects;

/** Keys under which terraced V5 execution plans are stored per world. */
public final class AtomicTerracedCityExecutionPlanV5Storage {
    /**
     * Never instantiated; the class only groups the WorldKey record.
     */
    private AtomicTerracedCityExecutionPlanV5Storage() {
    }

    /**
     * One city in one exact world: the world pin root plus the pin's seed, dimension and height
     * range, and the city id. Two keys are equal only when all of them are.
     */
    public record WorldKey(
            String worldPinRootSha256,
            long worldSeed,
            String dimensionId,
            int minimumY,
            int maximumYExclusive,
            String cityId) {
        public WorldKey {
            TerraceRoots.requireRoot(worldPinRootSha256, "world pin root");
            Objects.requireNonNull(dimensionId, "terraced dimension");
            Objects.requireNonNull(cityId, "terraced city");
            // The root and null checks run first; then a blank city id or an empty or inverted
            // range, such as minimumY 64 with maximumYExclusive 64, is rejected.
            if (cityId.isBlank() || maximumYExclusive <= minimumY) {
                throw new IllegalArgumentException("Terraced world key needs a city and a height range");
            }
        }

        /**
         * The pin supplies root, seed, dimension and height range, and the constructor still
         * validates cityId.
         */
        public static WorldKey from(TerracedWorldPinIdentity worldPin, String cityId) {
            Objects.requireNonNull(worldPin, "terraced world pin");
            return new WorldKey(worldPin.canonicalRootSha256(), worldPin.worldSeed(), worldPin.dimensionId(),
                    worldPin.minimumY(), worldPin.maximumYExclusive(), cityId);
        }

        /** File-name-safe name of this key: a root over all fields. */
        public String fileStem() {
            // The tag and the field order both feed the hash, so changing either changes every
            // stem and stored files stop resolving under their keys.
            return TerraceRoots.of("dtc-cities:terraced-world-key:v1").text(worldPinRootSha256).number(worldSeed)
                    .text(dimensionId).number(minimumY).number(maximumYExclusive).text(cityId).finish();
        }
    }
}
