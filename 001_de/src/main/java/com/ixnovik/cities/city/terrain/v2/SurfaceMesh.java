/*
 * Builds an unchangeable, content-addressed snapshot of surveyed columns. The constructor
 * validates each column's facts against the source descriptor and sorts the columns by point. It
 * then hashes the descriptor root, the count and every entry once into rootSha256. validateFacts
 * is public so callers can check facts before building a mesh. Because entries are sorted before
 * hashing, equal contents give the same root whatever order the input map iterated in.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The sampled surface of a coarse survey: the validated facts of every planned point, bound to the
 * source descriptor they were sampled from, and rooted by their content.
 */
public final class SurfaceMesh {
    private static final String SCHEMA = "dtc-cities:coarse-surface-mesh:v1";
    /**
     * Accepts namespaced ids of the form namespace:path in lowercase letters, digits and the
     * characters _ . -, with / also allowed in the path.
     */
    private static final Pattern BIOME_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /** A surface column, ordered by x, then z. */
    public record Point(int x, int z) implements Comparable<Point> {
        @Override
        public int compareTo(Point other) {
            // Example ordering: (0, 5) sorts before (1, -3) because x decides first; z only breaks
            // ties.
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    private final SourceDescriptor descriptor;
    private final NavigableMap<Point, SurfaceFacts> factsByPoint;
    private final String rootSha256;

    /** Every point's facts are validated against the descriptor. */
    public SurfaceMesh(SourceDescriptor descriptor, Map<Point, SurfaceFacts> factsByPoint) {
        this.descriptor = Objects.requireNonNull(descriptor, "surface source descriptor");
        Objects.requireNonNull(factsByPoint, "surface facts");
        if (factsByPoint.isEmpty()) {
            throw new IllegalArgumentException("Surface mesh has no point");
        }
        // Copying into a TreeMap fixes iteration to x-then-z order, which contentRoot relies on
        // for a deterministic root.
        TreeMap<Point, SurfaceFacts> sorted = new TreeMap<>();
        factsByPoint.forEach((point, facts) -> {
            // Any invalid column aborts construction, so a mesh never holds unknown heights,
            // hydrology or protection.
            validateFacts(descriptor, facts);
            sorted.put(Objects.requireNonNull(point, "surface point"), facts);
        });
        this.factsByPoint = Collections.unmodifiableNavigableMap(sorted);
        // The root is computed once, after the map is frozen; the unmodifiable view keeps it
        // matching the content.
        this.rootSha256 = contentRoot();
    }

    /**
     * Fails unless the facts fit the source: both heights known and inside the source's height
     * range (a height is the first free Y, so the exclusive top itself is allowed), the ocean floor
     * not above the surface, hydrology and protection known, and a known biome a resource id.
     */
    public static void validateFacts(SourceDescriptor descriptor, SurfaceFacts facts) {
        Objects.requireNonNull(descriptor, "surface source descriptor");
        Objects.requireNonNull(facts, "surface facts");
        require(facts.surfaceY().isKnown() && facts.oceanFloorY().isKnown()
                        && facts.hydrology().isKnown() && facts.protection().isKnown(),
                "Surface heights, hydrology and protection must be known");
        int surface = facts.surfaceY().require();
        int floor = facts.oceanFloorY().require();
        // Example with minimumY -64 and maximumYExclusive 320: a surface at 320 passes, 321 fails,
        // and a floor at -65 fails.
        require(surface >= descriptor.minimumY() && surface <= descriptor.maximumYExclusive()
                        && floor >= descriptor.minimumY() && floor <= descriptor.maximumYExclusive(),
                "Surface height leaves the source height range");
        // Equal heights pass; a floor at 70 under a surface at 64 fails.
        require(floor <= surface, "Ocean floor lies above the surface");
        // An unknown biome passes; a known one must be at most 256 characters and match BIOME_ID.
        facts.biomeId().value().ifPresent(biome -> require(biome.length() <= 256 && BIOME_ID.matcher(biome).matches(),
                "Surface biome is not a resource id"));
    }

    public SourceDescriptor descriptor() {
        return descriptor;
    }

    public NavigableMap<Point, SurfaceFacts> factsByPoint() {
        return factsByPoint;
    }

    public Optional<SurfaceFacts> factsAt(int x, int z) {
        return Optional.ofNullable(factsByPoint.get(new Point(x, z)));
    }

    public int pointCount() {
        return factsByPoint.size();
    }

    public String rootSha256() {
        return rootSha256;
    }

    private String contentRoot() {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, SCHEMA);
        ExactTerrainSourceDescriptor.put(digest, descriptor.canonicalRootSha256());
        // The count precedes the entries, fixing how many records the digest input holds.
        ExactTerrainSourceDescriptor.put(digest, factsByPoint.size());
        for (Map.Entry<Point, SurfaceFacts> entry : factsByPoint.entrySet()) {
            SurfaceFacts facts = entry.getValue();
            ExactTerrainSourceDescriptor.put(digest, entry.getKey().x());
            ExactTerrainSourceDescriptor.put(digest, entry.getKey().z());
            // These require calls cannot fail, since the constructor validated every fact first.
            ExactTerrainSourceDescriptor.put(digest, facts.surfaceY().require());
            ExactTerrainSourceDescriptor.put(digest, facts.oceanFloorY().require());
            // The known flag is hashed before the optional biome, so an unknown biome and a known
            // one always give different inputs rather than one simply missing a field.
            ExactTerrainSourceDescriptor.put(digest, facts.biomeId().isKnown());
            facts.biomeId().value().ifPresent(biome -> ExactTerrainSourceDescriptor.put(digest, biome));
            ExactTerrainSourceDescriptor.put(digest, facts.hydrology().require().name());
            ExactTerrainSourceDescriptor.put(digest, facts.protection().require().name());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // Failures surface as IllegalStateException, also when validateFacts is called
            // directly.
            throw new IllegalStateException(message);
        }
    }
}
