/*
 * Defines the terrain queries a capital planner needs: cheap lookups that may answer early, and an
 * exact sample that always answers. BiomeHint and PrecheckResult both report how many biome
 * lookups they cost, so query effort can be counted even when nothing was learned. The supports
 * flags, the default hint and the default precheck all answer no, so a sampler that implements
 * only sample is valid and never skips exact sampling.
 */
package com.ixnovik.cities.capital.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;

/**
 * Terrain as the capital planner sees it. Only exact column samples are required; the cheap biome
 * hint and precheck are optional and by default say nothing.
 */
public interface CapitalTerrainSampler {
    /** Which part of a candidate site a point belongs to. */
    enum SampleDomain {
        CITY_STENCIL,
        OUTER_RING
    }

    /**
     * What a single cheap biome lookup says about a point, and how many lookups it took. A hint is
     * known when a lookup answered; an unavailable or failed lookup says nothing about the role.
     */
    record BiomeHint(boolean targetRole, boolean nativeRiver, int biomeQueries, boolean known) {
        /**
         * Zero queries and unknown, because no lookup was attempted.
         */
        public static BiomeHint unavailable() {
            return new BiomeHint(false, false, 0, false);
        }

        public static BiomeHint observedTargetRole() {
            return new BiomeHint(true, false, 1, true);
        }

        public static BiomeHint observedNativeRiver() {
            return new BiomeHint(false, true, 1, true);
        }

        public static BiomeHint observedMismatch() {
            return new BiomeHint(false, false, 1, true);
        }

        /**
         * Counts one query like the observed hints, but known is false, so its role flags must not
         * be read as a mismatch.
         */
        public static BiomeHint failedQuery() {
            return new BiomeHint(false, false, 1, false);
        }
    }

    /** Whether exact sampling can be skipped because no height could pass, and the lookups made. */
    record PrecheckResult(boolean definitelyRejected, int biomeQueries) {
        /**
         * Only the count is checked; a rejection with zero queries is allowed.
         */
        public PrecheckResult {
            if (biomeQueries < 0) {
                throw new IllegalArgumentException("biome query count must not be negative");
            }
        }

        public static PrecheckResult inconclusive(int biomeQueries) {
            return new PrecheckResult(false, biomeQueries);
        }

        public static PrecheckResult rejected(int biomeQueries) {
            return new PrecheckResult(true, biomeQueries);
        }
    }

    CapitalTerrainSample sample(int x, int z);

    default BiomeHint biomeHint(DtcBiomeRole expectedRole, int x, int z, SampleDomain domain) {
        return BiomeHint.unavailable();
    }

    default PrecheckResult precheck(DtcBiomeRole expectedRole, int x, int z, SampleDomain domain) {
        // Never rejects, so exact sampling is not skipped.
        return PrecheckResult.inconclusive(0);
    }

    default boolean supportsExtendedSiteSurvey() {
        return false;
    }

    default boolean supportsClimateSiteSurvey() {
        return false;
    }

    default boolean supportsFlatCapitalBorderContractPlanning() {
        return false;
    }
}
