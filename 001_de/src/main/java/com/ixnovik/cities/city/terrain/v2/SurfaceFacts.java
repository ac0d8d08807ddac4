/*
 * Carries the facts a coarse survey holds for one column, each wrapped in a Fact that is either a
 * non-null value or the shared unknown marker. The record only demands that every Fact exists.
 * Which facts must be known is left to callers such as SurfaceMesh.validateFacts.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

/**
 * What a coarse survey knows about one surface column: the surface and ocean-floor heights (the
 * first free Y above each), the biome, the hydrology and whether a structure protects the column.
 * Each fact is either known or explicitly unknown.
 */
public record SurfaceFacts(Fact<Integer> surfaceY, Fact<Integer> oceanFloorY, Fact<String> biomeId,
                           Fact<Hydrology> hydrology, Fact<Protection> protection) {

    /** Water situation of the column. */
    public enum Hydrology {
        DRY,
        OCEAN,
        RIVER,
        BEACH,
        LAKE
    }

    /** Whether a potential structure claims the column's chunk. */
    public enum Protection {
        CLEAR,
        PROTECTED
    }

    /** One fact: a value, or unknown. */
    public static final class Fact<T> {
        /**
         * One shared instance stands for unknown of every type; its null value is what isKnown
         * tests.
         */
        private static final Fact<?> UNKNOWN = new Fact<>(null);

        private final T value;

        private Fact(T value) {
            this.value = value;
        }

        public static <T> Fact<T> known(T value) {
            // Null is refused here because a null value already means unknown.
            return new Fact<>(Objects.requireNonNull(value, "known surface fact"));
        }

        @SuppressWarnings("unchecked")
        public static <T> Fact<T> unknown() {
            // The unchecked cast holds because the shared instance carries no value of any type.
            return (Fact<T>) UNKNOWN;
        }

        public boolean isKnown() {
            return value != null;
        }

        public Optional<T> value() {
            return Optional.ofNullable(value);
        }

        public T require() {
            if (value == null) {
                throw new NoSuchElementException("Surface fact is unknown");
            }
            return value;
        }

        @Override
        public boolean equals(Object other) {
            // Equality goes by value alone, so every unknown equals every other, and known(5)
            // equals another known(5).
            return other instanceof Fact<?> fact && Objects.equals(value, fact.value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return value == null ? "unknown" : "known(" + value + ")";
        }
    }

    /**
     * Only the wrappers must be non-null; unknown is expressed by Fact.unknown(), never by null.
     */
    public SurfaceFacts {
        Objects.requireNonNull(surfaceY, "surface Y fact");
        Objects.requireNonNull(oceanFloorY, "ocean floor Y fact");
        Objects.requireNonNull(biomeId, "biome fact");
        Objects.requireNonNull(hydrology, "hydrology fact");
        Objects.requireNonNull(protection, "protection fact");
    }
}
