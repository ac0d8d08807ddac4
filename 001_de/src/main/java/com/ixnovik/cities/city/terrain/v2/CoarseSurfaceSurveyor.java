/*
 * Turns a survey request into a fixed, sorted set of sample points, then samples a Source at each
 * one. plan() fills a TreeMap from the coarse eight-block lattice (level 0) and then from each
 * refinement's finer lattice. For every point it records the coarsest level whose lattice holds
 * it, and it enforces MAX_SAMPLES at each stage. survey() rebuilds that plan, samples the points
 * in map order and validates each fact against the descriptor read at the start; it fails if the
 * descriptor differs at the end. Result then checks that the mesh holds exactly the planned
 * points.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Plans and runs a coarse surface survey. The plan is fixed by the request alone: an eight-block
 * lattice over the coverage, anchored at its minimum corner, plus finer lattices (four, two and
 * one block) inside the requested refinement areas. The survey samples every planned point once,
 * in ascending point order, and keeps the validated facts as a surface mesh.
 */
public final class CoarseSurfaceSurveyor {
    /** Spacing of the coarse lattice in blocks. */
    public static final int COARSE_STEP_BLOCKS = 8;
    /** Finest refinement level: each level halves the spacing, so level 3 samples every block. */
    public static final int MAX_REFINEMENT_LEVEL = 3;
    /** Most samples one plan may hold. */
    public static final int MAX_SAMPLES = 16_384;

    private CoarseSurfaceSurveyor() {
    }

    /** Where the survey's facts come from. */
    public interface Source {
        SourceDescriptor descriptor();

        SurfaceFacts sample(int x, int z);
    }

    /** A half-open block rectangle [minX, maxXExclusive) x [minZ, maxZExclusive). */
    public record Coverage(int minX, int minZ, int maxXExclusive, int maxZExclusive) {
        public Coverage {
            if (maxXExclusive <= minX || maxZExclusive <= minZ) {
                throw new IllegalArgumentException("Coarse survey coverage is empty");
            }
        }

        /**
         * Computed in long so extreme int bounds cannot overflow: minX Integer.MIN_VALUE with
         * maxXExclusive Integer.MAX_VALUE gives 4294967295.
         */
        public long widthX() {
            return (long) maxXExclusive - minX;
        }

        public long widthZ() {
            return (long) maxZExclusive - minZ;
        }

        public boolean contains(int x, int z) {
            return x >= minX && x < maxXExclusive && z >= minZ && z < maxZExclusive;
        }

        /**
         * Containment on half-open bounds, so an equal rectangle counts as contained.
         */
        public boolean contains(Coverage other) {
            return other.minX >= minX && other.maxXExclusive <= maxXExclusive
                    && other.minZ >= minZ && other.maxZExclusive <= maxZExclusive;
        }
    }

    /** An area inside the coverage sampled down to the lattice of the given level (1..3). */
    public record Refinement(Coverage area, int level) {
        public Refinement {
            Objects.requireNonNull(area, "refinement area");
            if (level < 1 || level > MAX_REFINEMENT_LEVEL) {
                throw new IllegalArgumentException("Refinement level is outside 1.." + MAX_REFINEMENT_LEVEL);
            }
        }
    }

    /** What to survey: the coverage and the areas to refine. */
    public record Request(Coverage coverage, List<Refinement> refinements) {
        public Request {
            Objects.requireNonNull(coverage, "survey coverage");
            // List.copyOf fixes the refinements and throws on a null list or a null element.
            refinements = List.copyOf(refinements);
            for (Refinement refinement : refinements) {
                // Each area must lie wholly inside the coverage. Refinements may overlap, and
                // their shared points are planned once.
                if (!coverage.contains(refinement.area())) {
                    throw new IllegalArgumentException("Refinement area leaves the survey coverage");
                }
            }
        }

        /** A survey of the coarse lattice only. */
        public static Request coarse(Coverage coverage) {
            return new Request(coverage, List.of());
        }
    }

    /** The planned points with the level at which each first appears (0 is the coarse lattice). */
    public static final class Plan {
        private final Coverage coverage;
        private final int coarseColumnsX;
        private final int coarseColumnsZ;
        /**
         * Sorted by SurfaceMesh.Point; survey() walks the keys in this order.
         */
        private final NavigableMap<SurfaceMesh.Point, Integer> refinementLevelByPoint;
        private final int coarseSampleCount;

        private Plan(Coverage coverage, int coarseColumnsX, int coarseColumnsZ,
                     TreeMap<SurfaceMesh.Point, Integer> refinementLevelByPoint) {
            this.coverage = coverage;
            this.coarseColumnsX = coarseColumnsX;
            this.coarseColumnsZ = coarseColumnsZ;
            this.refinementLevelByPoint = Collections.unmodifiableNavigableMap(refinementLevelByPoint);
            // Equals the number of level-0 entries, since plan() inserts the coarse lattice first
            // and refinements only add points that are absent.
            this.coarseSampleCount = Math.multiplyExact(coarseColumnsX, coarseColumnsZ);
        }

        public Coverage coverage() {
            return coverage;
        }

        public int coarseColumnsX() {
            return coarseColumnsX;
        }

        public int coarseColumnsZ() {
            return coarseColumnsZ;
        }

        public int coarseSampleCount() {
            return coarseSampleCount;
        }

        public int refinementOnlySampleCount() {
            return refinementLevelByPoint.size() - coarseSampleCount;
        }

        public int totalSampleCount() {
            return refinementLevelByPoint.size();
        }

        public NavigableMap<SurfaceMesh.Point, Integer> refinementLevelByPoint() {
            return refinementLevelByPoint;
        }
    }

    /** A completed survey: its plan and the mesh of sampled facts. */
    public record Result(Plan plan, SurfaceMesh mesh) {
        public Result {
            Objects.requireNonNull(plan, "survey plan");
            Objects.requireNonNull(mesh, "surface mesh");
            // The mesh must hold exactly the planned points, no more and no fewer.
            if (!mesh.factsByPoint().keySet().equals(plan.refinementLevelByPoint().keySet())) {
                throw new IllegalArgumentException("Surface mesh differs from the planned points");
            }
        }

        public SourceDescriptor descriptor() {
            return mesh.descriptor();
        }
    }

    /** The fixed sample plan of a request; fails when it would exceed {@link #MAX_SAMPLES}. */
    public static Plan plan(Request request) {
        Objects.requireNonNull(request, "survey request");
        Coverage coverage = request.coverage();
        // A width of 20 gives ceil(20 / 8) = 3 columns at offsets 0, 8 and 16, all inside the
        // coverage.
        long columnsX = ceilDiv(coverage.widthX(), COARSE_STEP_BLOCKS);
        long columnsZ = ceilDiv(coverage.widthZ(), COARSE_STEP_BLOCKS);
        // Checked on longs before the loop, so a huge coverage fails before anything is built.
        require(columnsX * columnsZ <= MAX_SAMPLES, "Coarse lattice exceeds the sample budget");
        TreeMap<SurfaceMesh.Point, Integer> levels = new TreeMap<>();
        for (int i = 0; i < columnsX; i++) {
            for (int k = 0; k < columnsZ; k++) {
                levels.put(new SurfaceMesh.Point(coverage.minX() + i * COARSE_STEP_BLOCKS,
                        coverage.minZ() + k * COARSE_STEP_BLOCKS), 0);
            }
        }
        for (Refinement refinement : request.refinements()) {
            // Levels 1, 2 and 3 give steps 4, 2 and 1.
            int step = COARSE_STEP_BLOCKS >> refinement.level();
            Coverage area = refinement.area();
            // The refinement lattice is anchored at the coverage corner, so it contains the
            // coarse lattice; the first lattice coordinate at or after the area's minimum.
            int firstX = coverage.minX() + (int) ceilDiv((long) area.minX() - coverage.minX(), step) * step;
            int firstZ = coverage.minZ() + (int) ceilDiv((long) area.minZ() - coverage.minZ(), step) * step;
            // Example: coverage minX 0 and an area from x 5 to 11 at level 2 (step 2). firstX =
            // ceil(5 / 2) * 2 = 6 and countX = ceil((11 - 6) / 2) = 3, so x is 6, 8 and 10. An
            // area too narrow to hold a lattice point gets a count of 0.
            long countX = firstX >= area.maxXExclusive() ? 0 : ceilDiv((long) area.maxXExclusive() - firstX, step);
            long countZ = firstZ >= area.maxZExclusive() ? 0 : ceilDiv((long) area.maxZExclusive() - firstZ, step);
            // Checked before the loop, so an oversized area fails without enumerating it.
            require(countX * countZ <= MAX_SAMPLES, "Refinement area exceeds the sample budget");
            for (long i = 0; i < countX; i++) {
                for (long k = 0; k < countZ; k++) {
                    int x = (int) (firstX + i * step);
                    int z = (int) (firstZ + k * step);
                    // putIfAbsent keeps a point's first level. latticeLevel() gives the coarsest
                    // lattice that holds the point, not this refinement's level. In the example, 8
                    // stays at 0 while 6 and 10 get 2.
                    levels.putIfAbsent(new SurfaceMesh.Point(x, z), latticeLevel(coverage, x, z));
                    // Checked after each insertion, so the total across all lattices never passes
                    // MAX_SAMPLES.
                    require(levels.size() <= MAX_SAMPLES, "Refined survey exceeds the sample budget");
                }
            }
        }
        return new Plan(coverage, (int) columnsX, (int) columnsZ, levels);
    }

    /**
     * Samples every planned point once in ascending order and validates each fact against the
     * source's descriptor, which must not change during the survey.
     */
    public static Result survey(Request request, Source source) {
        // The plan is rebuilt from the request, so an invalid request fails before the source is
        // touched.
        Plan plan = plan(request);
        Objects.requireNonNull(source, "surface source");
        // Read once, here; every sample is validated against this value.
        SourceDescriptor descriptor = Objects.requireNonNull(source.descriptor(), "surface source descriptor");
        TreeMap<SurfaceMesh.Point, SurfaceFacts> facts = new TreeMap<>();
        for (SurfaceMesh.Point point : plan.refinementLevelByPoint().navigableKeySet()) {
            SurfaceFacts sampled = Objects.requireNonNull(source.sample(point.x(), point.z()), "sampled surface facts");
            SurfaceMesh.validateFacts(descriptor, sampled);
            facts.put(point, sampled);
        }
        // If the descriptor changed during the survey, the whole survey fails and no partial
        // result is returned.
        require(descriptor.equals(source.descriptor()), "Surface source descriptor changed during the survey");
        return new Result(plan, new SurfaceMesh(descriptor, facts));
    }

    /** The coarsest level whose lattice holds the point. */
    private static int latticeLevel(Coverage coverage, int x, int z) {
        long dx = (long) x - coverage.minX();
        long dz = (long) z - coverage.minZ();
        // Tries steps 8, 4 and 2; floorMod keeps the test right for negative offsets. Example: dx
        // 4 and dz 12 fail step 8 and pass step 4, giving level 1.
        for (int level = 0; level < MAX_REFINEMENT_LEVEL; level++) {
            int step = COARSE_STEP_BLOCKS >> level;
            if (Math.floorMod(dx, step) == 0 && Math.floorMod(dz, step) == 0) {
                return level;
            }
        }
        // Every offset lies on the one-block lattice.
        return MAX_REFINEMENT_LEVEL;
    }

    private static long ceilDiv(long value, long divisor) {
        // Rounds toward positive infinity by negating the floor of the negated quotient: 17 / 8
        // gives 3 and -5 / 4 gives -1.
        return -Math.floorDiv(-value, divisor);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // Budget and descriptor failures here are IllegalStateException, while the records'
            // own checks throw IllegalArgumentException.
            throw new IllegalStateException(message);
        }
    }
}
