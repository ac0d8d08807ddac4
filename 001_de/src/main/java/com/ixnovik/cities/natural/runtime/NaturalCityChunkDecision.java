/*
 * Records one chunk's relation to an additional city: outside, materialized as a building cell or
 * open-space kind, or suppressed. The static factories build decisions without a chunk position,
 * and at() returns a copy bound to chunk coordinates that position() requires. The constructor
 * ties the optional parts to the action, so an OUTSIDE decision carries no city, a SUPPRESS
 * decision a city but no kind, and only MATERIALIZE a kind and possibly native assets. identity,
 * nativeCityLevel and serializedName read the decision for the native generator and for
 * serialization.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.natural.model.NaturalCity;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * What one chunk is with respect to the additional cities: outside any city, or materialized as a
 * building cell or an open-space kind of a city, with its native assets when they are chosen.
 */
public record NaturalCityChunkDecision(Action action, Optional<Materialization> materialization,
                                       Optional<NaturalCity> city, Optional<NativeAssetSelection> assets,
                                       Optional<ChunkPosition> chunk) {
    public enum Action {
        /** Not part of any city; the native generator does as it likes. */
        OUTSIDE,
        /** Part of a city that is written here. */
        MATERIALIZE,
        /** Part of a city that must stay unwritten (reserved, e.g. by a structure clearance). */
        SUPPRESS;

        /** City chunks never carry native highways. */
        public boolean excludesNativeHighways() {
            // True for both MATERIALIZE and SUPPRESS.
            return this != OUTSIDE;
        }
    }

    public enum Materialization {
        CITY_CHUNK,
        STREET,
        FOOTPATH,
        PLAZA,
        PARK,
        PARKING;

        public boolean usesRoadPart() {
            // STREET and FOOTPATH are the road-part kinds the foliage contract checks.
            return this == STREET || this == FOOTPATH;
        }

        public boolean usesBuildingPart() {
            return this == CITY_CHUNK;
        }

        public String serializedName() {
            // Lower-cased with Locale.ROOT, so CITY_CHUNK always becomes "city_chunk" whatever the
            // default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A chunk by its chunk coordinates. */
    public record ChunkPosition(int x, int z) {
    }

    public NaturalCityChunkDecision {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(materialization, "materialization");
        Objects.requireNonNull(city, "city");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(chunk, "chunk");
        // A city is present exactly when the action is not OUTSIDE.
        if ((action == Action.OUTSIDE) != city.isEmpty()) {
            throw new IllegalArgumentException("A city is named exactly when the chunk is inside one");
        }
        // A kind is present exactly for MATERIALIZE.
        if ((action == Action.MATERIALIZE) != materialization.isPresent()) {
            throw new IllegalArgumentException("A materialization is given exactly for MATERIALIZE");
        }
        if (assets.isPresent() && action != Action.MATERIALIZE) {
            throw new IllegalArgumentException("Only a materialized chunk carries native assets");
        }
    }

    /**
     * Shared unbound instance; at() never changes it and returns a new record instead.
     */
    private static final NaturalCityChunkDecision OUTSIDE = new NaturalCityChunkDecision(
            Action.OUTSIDE, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

    public static NaturalCityChunkDecision outside() {
        return OUTSIDE;
    }

    /** A building cell of the city, native building not yet chosen. */
    public static NaturalCityChunkDecision cityChunk(NaturalCity city) {
        return materialized(city, Materialization.CITY_CHUNK, Optional.empty());
    }

    /** A building cell of the city with its licensed native building cell. */
    public static NaturalCityChunkDecision cityChunk(NaturalCity city, NativeAssetSelection assets) {
        return materialized(city, Materialization.CITY_CHUNK, Optional.of(assets));
    }

    public static NaturalCityChunkDecision street(NaturalCity city) {
        return materialized(city, Materialization.STREET, Optional.empty());
    }

    public static NaturalCityChunkDecision materialized(NaturalCity city, Materialization kind,
                                                        Optional<NativeAssetSelection> assets) {
        // A null city fails here with NullPointerException before the record constructor runs.
        return new NaturalCityChunkDecision(Action.MATERIALIZE, Optional.of(kind),
                Optional.of(Objects.requireNonNull(city, "city")), assets, Optional.empty());
    }

    /** Inside the city but kept unwritten. */
    public static NaturalCityChunkDecision suppressed(NaturalCity city) {
        return new NaturalCityChunkDecision(Action.SUPPRESS, Optional.empty(),
                Optional.of(Objects.requireNonNull(city, "city")), Optional.empty(), Optional.empty());
    }

    /** This decision bound to the chunk it was made for. */
    public NaturalCityChunkDecision at(int chunkX, int chunkZ) {
        // Keeps every other component, so binding does not re-validate anything beyond what the
        // constructor checks.
        return new NaturalCityChunkDecision(action, materialization, city, assets,
                Optional.of(new ChunkPosition(chunkX, chunkZ)));
    }

    /** The chunk this decision was bound to; fails for an unbound decision. */
    public ChunkPosition position() {
        return chunk.orElseThrow(() -> new IllegalStateException("Natural-city decision is not bound to a chunk"));
    }

    public Optional<MaterializedCityIdentity> identity() {
        // The level is set to -1, leaving the native level to the generator's own choice.
        return action == Action.MATERIALIZE
                ? city.map(value -> new MaterializedCityIdentity(value.id(), -1))
                : Optional.empty();
    }

    public int nativeCityLevel() {
        // Yields -1 both for a materialized chunk and for one without an identity.
        return identity().map(MaterializedCityIdentity::nativeCityLevel).orElse(-1);
    }

    /** "outside", "suppress" or the materialization kind. */
    public String serializedName() {
        // A materialized chunk serializes as its kind, such as "street"; others as the action
        // name, "outside" or "suppress".
        return materialization.map(Materialization::serializedName)
                .orElse(action.name().toLowerCase(Locale.ROOT));
    }
}
