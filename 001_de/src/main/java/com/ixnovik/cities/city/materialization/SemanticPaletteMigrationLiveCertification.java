/*
 * Validates a record that pairs a persisted and a current world key with the palette roots before
 * and after a reviewed migration, and hashes it into one root. The constructor refuses a migration
 * between identical palette roots. It also refuses any pair of keys whose seed, dimension, height
 * range or city differ.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;

import java.util.Objects;

/**
 * Certifies that a persisted terraced city may be reopened under the current world although its
 * semantic material palette changed: the reviewed migration maps the persisted palette onto the
 * current one. The material palette is part of the world pin, so the two world keys differ in their
 * pin root only; seed, dimension, height range and city stay the same. The canonical root names the
 * whole certification.
 */
public record SemanticPaletteMigrationLiveCertification(
        AtomicTerracedCityExecutionPlanV5Storage.WorldKey persistedWorldKey,
        AtomicTerracedCityExecutionPlanV5Storage.WorldKey currentWorldKey,
        String persistedPaletteRootSha256,
        String currentPaletteRootSha256,
        String reviewedMigrationRootSha256) {
    public static final String ROOT_SCHEMA = "dtc-cities:semantic-palette-migration-live-certification:v1";

    public SemanticPaletteMigrationLiveCertification {
        Objects.requireNonNull(persistedWorldKey, "persisted world key");
        Objects.requireNonNull(currentWorldKey, "current world key");
        // The three root strings go through TerraceRoots.requireRoot, while the two world keys are
        // only checked for null.
        TerraceRoots.requireRoot(persistedPaletteRootSha256, "persisted palette root");
        TerraceRoots.requireRoot(currentPaletteRootSha256, "current palette root");
        TerraceRoots.requireRoot(reviewedMigrationRootSha256, "reviewed migration root");
        if (persistedPaletteRootSha256.equals(currentPaletteRootSha256)) {
            throw new IllegalArgumentException("A palette migration needs two different palettes");
        }
        // Only these five fields are compared; keys that differ in any other field, or in none at
        // all, pass this check.
        if (persistedWorldKey.worldSeed() != currentWorldKey.worldSeed()
                || !persistedWorldKey.dimensionId().equals(currentWorldKey.dimensionId())
                || persistedWorldKey.minimumY() != currentWorldKey.minimumY()
                || persistedWorldKey.maximumYExclusive() != currentWorldKey.maximumYExclusive()
                || !persistedWorldKey.cityId().equals(currentWorldKey.cityId())) {
            throw new IllegalArgumentException(
                    "A palette migration may change the world pin only, not the world or the city");
        }
    }

    /** The root over every field, in declaration order. */
    public String canonicalRootSha256() {
        // Each world key enters the root through its fileStem text rather than field by field,
        // followed by the three roots in declaration order.
        return TerraceRoots.of(ROOT_SCHEMA)
                .text(persistedWorldKey.fileStem())
                .text(currentWorldKey.fileStem())
                .text(persistedPaletteRootSha256)
                .text(currentPaletteRootSha256)
                .text(reviewedMigrationRootSha256)
                .finish();
    }
}
