/*
 * Supplies the additional-city decision for one chunk coordinate pair, as a single-method
 * interface.
 */
package com.ixnovik.cities.natural.runtime;

/** The additional-city decision of each chunk. */
@FunctionalInterface
public interface NaturalCityChunkDecisionSource {
    NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ);
}
