/*
 * Immutable, content-hashed road plan made of an origin, a grid cell size and road segments with
 * height profiles, affected chunks and plot ids. Each segment normalizes its own lists, and the
 * descriptor sorts segments by id and rejects duplicate ids. The constructor then requires the
 * given hash to equal a SHA-256 of that normalized content. create computes the hash first, and
 * withDimension rebuilds through create because a moved plan hashes differently.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public record RoadPlanDescriptor(
    int planVersion, String planHash, WorldPoint worldOrigin, int gridCellSize, List<Segment> segments
) {
    public static final int CURRENT_PLAN_VERSION = 1;
    /**
     * Ordering segments by id means the input order never changes the hash.
     */
    private static final Comparator<Segment> SEGMENT_ORDER = Comparator.comparing(Segment::segmentId);

    public RoadPlanDescriptor {
        if (planVersion <= 0) {
            throw new IllegalArgumentException("road plan version must be positive");
        }
        Objects.requireNonNull(worldOrigin, "worldOrigin");
        if (gridCellSize <= 0) {
            throw new IllegalArgumentException("road plan grid size must be positive");
        }
        // Normalizing first means the dimension check and the hash both see the sorted,
        // deduplicated list.
        segments = normalizeSegments(segments);
        validateDimensions(worldOrigin.dimension(), segments);
        // A null hash becomes empty and then fails the format check; upper-case hex passes because
        // it is lowered first.
        planHash = planHash == null ? "" : planHash.toLowerCase(Locale.ROOT);
        if (!Hashing.isSha256(planHash)) {
            throw new IllegalArgumentException("road plan hash must be a lowercase SHA-256 value");
        }
        // The hash is recomputed from the normalized fields, so content and hash that don't belong
        // together are rejected.
        if (!computeHash(planVersion, worldOrigin, gridCellSize, segments).equals(planHash)) {
            throw new IllegalArgumentException("road plan hash does not match normalized descriptor");
        }
    }

    public static RoadPlanDescriptor create(
        final int planVersion, final WorldPoint worldOrigin, final int gridCellSize,
        final List<Segment> segments
    ) {
        // Version and grid size aren't checked here; the constructor it calls rejects bad values
        // after the hash is computed.
        Objects.requireNonNull(worldOrigin, "worldOrigin");
        final List<Segment> normalized = normalizeSegments(segments);
        final String hash = computeHash(planVersion, worldOrigin, gridCellSize, normalized);
        return new RoadPlanDescriptor(planVersion, hash, worldOrigin, gridCellSize, normalized);
    }

    /** Returns this plan moved to the given dimension, with a freshly computed hash. */
    public RoadPlanDescriptor withDimension(final String dimension) {
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("road plan dimension is required");
        }
        if (worldOrigin.dimension().equals(dimension)) {
            return this;
        }
        // Only dimension names change; coordinates, chunks and plot ids stay. create supplies a
        // new hash because the old one would fail the constructor.
        final List<Segment> rekeyed = segments.stream()
            .map(segment -> segment.withDimension(dimension))
            .toList();
        return create(planVersion, point(worldOrigin, dimension), gridCellSize, rekeyed);
    }

    private static String computeHash(
        final int planVersion, final WorldPoint worldOrigin, final int gridCellSize,
        final List<Segment> segments
    ) {
        return Hashing.sha256(DtcJson.toJsonBytes(new HashPayload(
            planVersion, worldOrigin, gridCellSize, segments
        )));
    }

    private static List<Segment> normalizeSegments(final List<Segment> source) {
        if (source == null) {
            return List.of();
        }
        // Null segments are rejected and the rest sorted before the duplicate check; ids were
        // already trimmed by Segment, so " a" and "a" collide.
        final List<Segment> copy = source.stream()
            .map(segment -> Objects.requireNonNull(segment, "road plan segment"))
            .sorted(SEGMENT_ORDER)
            .toList();
        final Set<String> segmentIds = new HashSet<>();
        for (final Segment segment : copy) {
            if (!segmentIds.add(segment.segmentId())) {
                throw new IllegalArgumentException("duplicate persisted road segment id: "
                    + segment.segmentId());
            }
        }
        return copy;
    }

    private static void validateDimensions(final String dimension, final List<Segment> segments) {
        for (final Segment segment : segments) {
            // Every segment start, end and height sample must carry the origin's dimension; the
            // first mismatch throws with that segment's id.
            if (!dimension.equals(segment.worldStart().dimension())
                || !dimension.equals(segment.worldEnd().dimension())) {
                throw new IllegalArgumentException("road segment dimension differs from road plan origin: "
                    + segment.segmentId());
            }
            if (segment.absoluteHeightProfile().stream()
                .anyMatch(sample -> !dimension.equals(sample.position().dimension()))) {
                throw new IllegalArgumentException("road segment dimension differs from road plan origin: "
                    + segment.segmentId());
            }
        }
    }

    private static WorldPoint point(final WorldPoint source, final String dimension) {
        return new WorldPoint(dimension, source.x(), source.y(), source.z());
    }

    private static String requireText(final String value, final String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
        // Returns trimmed text, so surrounding spaces never reach ids or the hash.
        return value.trim();
    }

    /**
     * These four fields, as serialized by DtcJson, are exactly what gets hashed. Changing them
     * changes the hash of every plan, so hashes computed before would stop matching.
     */
    private record HashPayload(
        int planVersion, WorldPoint worldOrigin, int gridCellSize, List<Segment> segments
    ) {
    }

    public enum RoadClass {
        MAIN, SECONDARY, ACCESS
    }

    public record Segment(
        String segmentId, RoadClass roadClass, int width, WorldPoint worldStart,
        WorldPoint worldEnd, List<HeightSample> absoluteHeightProfile,
        List<AffectedChunk> affectedChunks, List<String> plotIds
    ) {
        private static final Comparator<HeightSample> HEIGHT_ORDER = Comparator.comparingInt(
            HeightSample::sampleIndex
        );
        private static final Comparator<AffectedChunk> CHUNK_ORDER = Comparator
            .comparingInt(AffectedChunk::chunkX)
            .thenComparingInt(AffectedChunk::chunkZ);

        public Segment {
            segmentId = requireText(segmentId, "segment id");
            Objects.requireNonNull(roadClass, "roadClass");
            if (width <= 0) {
                throw new IllegalArgumentException("road segment width must be positive");
            }
            Objects.requireNonNull(worldStart, "worldStart");
            Objects.requireNonNull(worldEnd, "worldEnd");
            absoluteHeightProfile = absoluteHeightProfile == null ? List.of() : absoluteHeightProfile.stream()
                .map(sample -> Objects.requireNonNull(sample, "height sample"))
                .sorted(HEIGHT_ORDER)
                .toList();
            if (absoluteHeightProfile.isEmpty()) {
                throw new IllegalArgumentException("road segment needs an absolute height profile");
            }
            // After sorting, the indexes must read 0, 1, 2 and so on: input {2, 0, 1} passes,
            // while {0, 2} or {0, 0} fail at position 1.
            for (int index = 0; index < absoluteHeightProfile.size(); index++) {
                if (absoluteHeightProfile.get(index).sampleIndex() != index) {
                    throw new IllegalArgumentException(
                        "road height samples must use unique contiguous indexes starting at zero"
                    );
                }
            }
            // Duplicate chunks are dropped by record equality and the rest ordered by x, then z;
            // at least one must remain.
            affectedChunks = affectedChunks == null ? List.of() : affectedChunks.stream()
                .map(chunk -> Objects.requireNonNull(chunk, "affected chunk"))
                .distinct()
                .sorted(CHUNK_ORDER)
                .toList();
            if (affectedChunks.isEmpty()) {
                throw new IllegalArgumentException("road segment needs at least one affected chunk");
            }
            // Plot ids are trimmed, deduplicated and sorted; unlike chunks, an empty plot list is
            // allowed.
            plotIds = plotIds == null ? List.of() : plotIds.stream()
                .map(plotId -> requireText(plotId, "plot id"))
                .distinct()
                .sorted()
                .toList();
        }

        private Segment withDimension(final String dimension) {
            // Samples are rebuilt with the new dimension and pass the constructor's checks again;
            // the chunk and plot lists are reused as they are.
            return new Segment(
                segmentId, roadClass, width, point(worldStart, dimension),
                point(worldEnd, dimension),
                absoluteHeightProfile.stream()
                    .map(sample -> new HeightSample(sample.sampleIndex(), point(sample.position(), dimension)))
                    .toList(),
                affectedChunks, plotIds);
        }
    }

    public record HeightSample(int sampleIndex, WorldPoint position) {
        public HeightSample {
            // Only negative indexes are rejected here; gaps and duplicates are caught by Segment.
            if (sampleIndex < 0) {
                throw new IllegalArgumentException("negative road height sample index");
            }
            Objects.requireNonNull(position, "position");
        }
    }

    public record AffectedChunk(int chunkX, int chunkZ) {
    }
}
