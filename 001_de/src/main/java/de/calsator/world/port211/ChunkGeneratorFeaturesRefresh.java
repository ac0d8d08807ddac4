/*
 * Declares one no-argument method, `dtcPort201$refreshFeaturesPerStep`, for implementers.
 */
package de.calsator.world.port211;

public interface ChunkGeneratorFeaturesRefresh {
    void dtcPort201$refreshFeaturesPerStep();
}
