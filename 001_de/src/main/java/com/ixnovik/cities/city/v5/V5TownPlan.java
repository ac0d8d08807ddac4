/*
 * Holds one planned town as immutable records. Lots and fillers are axis-aligned rectangles with a
 * facing side, while scenes and roundabouts are centres with radii. The street list, sewer network
 * and outline are passed through as given. Coordinates are town-local blocks, with N pointing
 * toward negative z.
 */
package com.ixnovik.cities.city.v5;

import java.util.List;
import java.util.Objects;

/**
 * A planned town in town-local block coordinates: the building lots, the open fillers between
 * them, the life scenes, the roundabouts and streets of the street net, the sewer under it and
 * the town's outline.
 */
public record V5TownPlan(String cityId, int width, int height, List<Lot> lots, List<Filler> fillers,
                         List<Scene> scenes, List<Roundabout> roundabouts, List<V5Street> streets,
                         V5Sewer.Network sewer, List<V5Geometry.P> outline) {
    /** The side a lot or filler faces (its front), with the unit step out of that side. */
    public enum Side {
        /**
         * N steps to -z and S to +z, so the front row of a north-facing lot lies at z0 - 1.
         */
        N(0, -1),
        S(0, 1),
        W(-1, 0),
        E(1, 0);

        public final int dx;
        public final int dz;

        Side(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        public Side opposite() {
            return switch (this) {
                case N -> S;
                case S -> N;
                case W -> E;
                case E -> W;
            };
        }
    }

    /** The size of a catalog building as the planner sees it: its id, width (x) and depth (z). */
    public record Footprint(String id, int width, int depth, String path) {
        public Footprint {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(path, "path");
            if (width < 1 || depth < 1) {
                throw new IllegalArgumentException("Footprint extent must be positive: " + id);
            }
        }
    }

    /** One building lot: inclusive extent x0..x0+w-1, z0..z0+h-1, the building and its front. */
    public record Lot(String placementId, String buildingId, int x0, int z0, int w, int h, Side facing) {
        public Lot {
            Objects.requireNonNull(placementId, "placementId");
            Objects.requireNonNull(buildingId, "buildingId");
            Objects.requireNonNull(facing, "facing");
            if (w < 1 || h < 1) {
                throw new IllegalArgumentException("Lot extent must be positive: " + placementId);
            }
        }

        /**
         * Upper bounds are exclusive: a lot at x0 4 with w 3 contains x 4, 5 and 6.
         */
        public boolean contains(int x, int z) {
            return x >= x0 && x < x0 + w && z >= z0 && z < z0 + h;
        }
    }

    /** Open ground of one kind (garden, field, parking ...) with the side it is entered from. */
    public record Filler(String kind, int x0, int z0, int w, int h, Side facing) {
        public Filler {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(facing, "facing");
            if (w < 1 || h < 1) {
                throw new IllegalArgumentException("Filler extent must be positive: " + kind);
            }
        }
    }

    /** A life scene placed in the town: its kind, centre and radius. */
    public record Scene(String kind, double x, double z, int radius) {
        public Scene {
            Objects.requireNonNull(kind, "kind");
        }
    }

    /** A roundabout of the street net: centre and radius. */
    public record Roundabout(double x, double z, double radius) {
    }

    /**
     * Lots, fillers, scenes and roundabouts are held as unmodifiable copies, so each list must be
     * non-null and free of null elements.
     */
    public V5TownPlan {
        Objects.requireNonNull(cityId, "cityId");
        lots = List.copyOf(lots);
        fillers = List.copyOf(fillers);
        scenes = List.copyOf(scenes);
        roundabouts = List.copyOf(roundabouts);
    }
}
