/*
 * Picks the road out of one capital gateway. plan() finds the single gateway holding the terminal,
 * sets up a Frame of along/lateral coordinates from it, writes the 9x13 terminal at the gateway
 * height, then builds one Variant per candidate sideways offset with tryVariant and keeps the best
 * by Variant.ORDER. Candidates come from fixed 8-block steps plus offsets aimed at foreign
 * entrances; a variant is discarded as soon as a column hits a reservation, a foreign footprint or
 * a cut or fill over 12. Targets the winner reaches become connected and all others open, and the
 * result is frozen into a V4FirstConnectionPlan.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.EntryOrientation;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

/**
 * Plans the first road out of a capital gateway. The road has the 3-3-1-3-3 cross-section (13
 * usable blocks, a 7-block carriageway) and starts with the 9-deep Cities terminal at the outer end
 * of the gateway. From there it runs 96 blocks outward: a straight lead-in, then, if needed, a
 * diagonal shift sideways to pass foreign structures or to reach a structure entrance. Every
 * variant is checked against city reservations, foreign footprints and the largest cut or fill;
 * the best safe one wins, and when none is safe the planner throws {@link #NO_SAFE_ROUTE}.
 */
public final class V4FirstConnectionPlanner {
    /** Exact message of the rejection the binding turns into "not bound yet". */
    public static final String NO_SAFE_ROUTE = "V4_FIRST_CONNECTION_REJECTED_NO_SAFE_ROUTE";
    /** Half the usable width: 13 blocks are the centre plus six to each side. */
    static final int HALF_WIDTH = 6;
    /**
     * Terminal length along the road: along values -8..0 in the Frame.
     */
    static final int TERMINAL_DEPTH = 9;
    /** How far the road runs past the terminal; the foreign scan covers the same window. */
    static final int EXTERNAL_LENGTH = 96;
    /** Straight stations after the terminal before any shift; keeps the first column on the probe row. */
    static final int LEAD_IN = 16;
    /** Largest sideways shift; with the half width it stays inside the scan's 36-block half window. */
    static final int MAX_LATERAL_SHIFT = 24;
    /**
     * Spacing of the fixed candidates: -24, -16, -8, 0, 8, 16, 24.
     */
    static final int LATERAL_STEP = 8;
    /** Largest difference between the road surface and the natural ground in any column. */
    static final int MAX_CUT_FILL = 12;

    /**
     * Called for the terminal and again for every candidate variant, so one column may be asked
     * once per candidate.
     */
    @FunctionalInterface
    public interface GroundHeight {
        /** Planned ground block Y of a column. */
        int plannedGroundY(int blockX, int blockZ);
    }

    /** Horizontal extent (inclusive) of one foreign structure piece. */
    public record ForeignFootprint(String structureId, int minX, int minZ, int maxX, int maxZ) {
        public ForeignFootprint {
            Objects.requireNonNull(structureId, "structure id");
            if (maxX < minX || maxZ < minZ) {
                throw new IllegalArgumentException("empty foreign footprint");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /** A foreign structure start whose entrance is known from a reusable connection template. */
    public record ForeignTarget(
            String instanceId,
            String structureId,
            String templateRootSha256,
            Optional<RoadClass> explicitRoadClass,
            StructureRole role,
            StructureConnectionProfile.Vehicle vehicle,
            int startChunkX,
            int startChunkZ,
            ForeignFootprint footprint,
            int entryX,
            int entryY,
            int entryZ,
            EntryOrientation orientation,
            int entryWidth) {
        public ForeignTarget {
            Objects.requireNonNull(instanceId, "instance id");
            Objects.requireNonNull(structureId, "structure id");
            Objects.requireNonNull(templateRootSha256, "template root");
            Objects.requireNonNull(explicitRoadClass, "explicit road class");
            Objects.requireNonNull(role, "role");
            Objects.requireNonNull(vehicle, "vehicle");
            Objects.requireNonNull(footprint, "footprint");
            Objects.requireNonNull(orientation, "orientation");
            if (entryWidth < 1) {
                throw new IllegalArgumentException("entry width must be positive");
            }
        }

        /** The cell just outside the entrance, where a road has to arrive. */
        int frontX() {
            // For an EAST-facing entrance at x 40, the front x is 41 and z is unchanged.
            return entryX + switch (orientation) {
                case EAST -> 1;
                case WEST -> -1;
                case NORTH, SOUTH -> 0;
            };
        }

        int frontZ() {
            return entryZ + switch (orientation) {
                case SOUTH -> 1;
                case NORTH -> -1;
                case EAST, WEST -> 0;
            };
        }
    }

    public V4FirstConnectionPlan plan(
            V4EarlyRoadPlanRequest request,
            V4EarlyRoadPlanRequest.Bounds terminalBounds,
            GroundHeight ground,
            List<ForeignFootprint> footprints,
            List<ForeignTarget> targets,
            List<String> openTargetIds) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(terminalBounds, "terminal bounds");
        Objects.requireNonNull(ground, "ground");
        // Targets' own footprints join the obstacles, so no road column may lie on a target's
        // footprint.
        List<ForeignFootprint> obstacles = new ArrayList<>(List.copyOf(footprints));
        List<ForeignTarget> resolved = List.copyOf(targets);
        resolved.forEach(target -> obstacles.add(target.footprint()));
        // The caller's open ids seed the set; a sorted set keeps the output order stable and drops
        // duplicates.
        TreeSet<String> open = new TreeSet<>(List.copyOf(openTargetIds));

        // The terminal belongs to exactly the gateway that contains it.
        V4EarlyRoadPlanRequest.CapitalRoomRequirement city = null;
        V4EarlyRoadPlanRequest.GatewayRequirement gateway = null;
        // Searches every room's gateways; zero or two containing gateways throw
        // IllegalArgumentException, which differs from the IllegalStateException carrying
        // NO_SAFE_ROUTE.
        for (V4EarlyRoadPlanRequest.CapitalRoomRequirement room : request.capitalRooms()) {
            for (V4EarlyRoadPlanRequest.GatewayRequirement candidate : room.gateways()) {
                if (candidate.bounds().contains(terminalBounds)) {
                    if (gateway != null) {
                        throw new IllegalArgumentException("V4 terminal lies in more than one gateway");
                    }
                    city = room;
                    gateway = candidate;
                }
            }
        }
        if (gateway == null) {
            throw new IllegalArgumentException("V4 terminal lies in no capital gateway");
        }
        // The Frame origin is the centre of the terminal's outer edge; e.g. an EAST terminal at x
        // 100..108, z 50..62 gives origin (108, 56).
        Frame frame = Frame.of(gateway.direction(), terminalBounds);
        // bounds(-8, 0) rebuilds a 9-deep, 13-wide rectangle from the origin; for the example
        // above it gives x 100..108, z 50..62, so the terminal is accepted, while a 10-wide or
        // turned rectangle fails.
        if (!frame.bounds(-(TERMINAL_DEPTH - 1), 0).equals(terminalBounds)) {
            throw new IllegalArgumentException("V4 terminal is not the 9x13 outer end of its gateway");
        }

        List<V4FirstConnectionPlan.CenterlineStation> terminalStations = new ArrayList<>();
        List<V4FirstConnectionPlan.RoadColumn> terminalColumns = new ArrayList<>();
        int gatewayY = gateway.groundY();
        // Terminal columns all sit at the gateway ground height with no cut or fill limit; only
        // foreign obstacles are tested, not city reservations.
        for (int along = -(TERMINAL_DEPTH - 1); along <= 0; along++) {
            terminalStations.add(new V4FirstConnectionPlan.CenterlineStation(
                    frame.x(along, 0), gatewayY, frame.z(along, 0)));
            // Left edge first (+6) to right edge (-6), matching the column order tryVariant uses.
            for (int lateral = HALF_WIDTH; lateral >= -HALF_WIDTH; lateral--) {
                int x = frame.x(along, lateral);
                int z = frame.z(along, lateral);
                if (blocked(obstacles, x, z)) {
                    // A foreign piece inside the Cities terminal leaves no place to start the road.
                    throw new IllegalStateException(NO_SAFE_ROUTE);
                }
                // These use along -8..0 and variants use 1..96, so terminal and external columns
                // never share a cell and the plan's duplicate check holds.
                terminalColumns.add(new V4FirstConnectionPlan.RoadColumn(
                        x, z, ground.plannedGroundY(x, z), gatewayY, surfaceKind(lateral), true));
            }
        }

        Variant best = null;
        // Candidates arrive smallest shift first; a later variant replaces best only when it is
        // strictly better by ORDER.
        for (int offset : candidateOffsets(frame, resolved)) {
            Variant variant = tryVariant(request, frame, ground, obstacles, resolved, gatewayY, offset);
            if (variant != null && (best == null || Variant.ORDER.compare(variant, best) < 0)) {
                best = variant;
            }
        }
        if (best == null) {
            throw new IllegalStateException(NO_SAFE_ROUTE);
        }
        // Every resolved target the winner misses is opened; then connected ids are removed,
        // including any the caller listed as open.
        for (ForeignTarget target : resolved) {
            if (!best.connected().contains(target.instanceId())) {
                open.add(target.instanceId());
            }
        }
        open.removeAll(best.connected());

        // Terminal stations and columns come first, then the 96 external ones, so plan order runs
        // outward from the city.
        List<V4FirstConnectionPlan.CenterlineStation> centerline = new ArrayList<>(terminalStations);
        centerline.addAll(best.stations());
        List<V4FirstConnectionPlan.RoadColumn> columns = new ArrayList<>(terminalColumns);
        columns.addAll(best.columns());
        return new V4FirstConnectionPlan(
                request.canonicalRootSha256(),
                city.stableId(),
                gateway.direction(),
                variantName(best.offset()),
                centerline,
                columns,
                List.copyOf(best.connected()),
                List.copyOf(open));
    }

    /**
     * Straight, the fixed sideways steps, and for every target the shifts that put its entrance
     * cell on the road's centre or either edge; ordered by size so ties prefer the smaller shift.
     */
    private static List<Integer> candidateOffsets(Frame frame, List<ForeignTarget> targets) {
        // Equal absolute values order positive first, and the set treats equal offsets as one, so
        // a target offset already among the fixed steps is not tried twice.
        TreeSet<Integer> offsets = new TreeSet<>(
                Comparator.comparingInt((Integer offset) -> Math.abs(offset)).thenComparing(Comparator.reverseOrder()));
        for (int offset = -MAX_LATERAL_SHIFT; offset <= MAX_LATERAL_SHIFT; offset += LATERAL_STEP) {
            offsets.add(offset);
        }
        for (ForeignTarget target : targets) {
            // Targets whose front cell lies behind the terminal's outer edge or past the road's 96
            // stations add no offsets.
            int along = frame.along(target.frontX(), target.frontZ());
            if (along < 1 || along > EXTERNAL_LENGTH) {
                continue;
            }
            int lateral = frame.lateral(target.frontX(), target.frontZ());
            // Shifts -6, 0 and +6 put the front cell under the left edge, the centre or the right
            // edge; e.g. lateral 10 adds 4, 10 and 16, and lateral 28 clamps both 28 and 34 to 24.
            for (int shift = -HALF_WIDTH; shift <= HALF_WIDTH; shift += HALF_WIDTH) {
                offsets.add(Math.max(-MAX_LATERAL_SHIFT, Math.min(MAX_LATERAL_SHIFT, lateral + shift)));
            }
        }
        return List.copyOf(offsets);
    }

    /** Builds one variant; null when a column is reserved, blocked or needs too much cut or fill. */
    private static Variant tryVariant(
            V4EarlyRoadPlanRequest request,
            Frame frame,
            GroundHeight ground,
            List<ForeignFootprint> obstacles,
            List<ForeignTarget> targets,
            int startY,
            int offset) {
        List<V4FirstConnectionPlan.CenterlineStation> stations = new ArrayList<>(EXTERNAL_LENGTH);
        List<V4FirstConnectionPlan.RoadColumn> columns = new ArrayList<>(EXTERNAL_LENGTH * (2 * HALF_WIDTH + 1));
        // Maps each written cell to its road height so targets can be matched afterwards by their
        // front cell.
        Map<Long, Integer> roadYByCell = new HashMap<>();
        // Starts from the gateway height, so the first external station differs from it by at most
        // one.
        int previousY = startY;
        long maxCut = 0L;
        long totalCut = 0L;
        // Reused for each station: the 13 natural heights from the left edge (index 0, lateral
        // centre+6) to the right edge (index 12).
        int[] natural = new int[2 * HALF_WIDTH + 1];
        for (int along = 1; along <= EXTERNAL_LENGTH; along++) {
            // Straight for 16 stations, then one block sideways per station until the offset is
            // reached; e.g. offset -20 gives centre -1 at along 17 and -20 from along 36 on.
            int centre = along <= LEAD_IN ? 0 : Integer.signum(offset) * Math.min(Math.abs(offset), along - LEAD_IN);
            long sum = 0L;
            for (int index = 0; index < natural.length; index++) {
                int lateral = centre + HALF_WIDTH - index;
                int x = frame.x(along, lateral);
                int z = frame.z(along, lateral);
                // Any reserved or foreign column at any station drops the whole variant.
                if (request.isReservedColumn(x, z) || blocked(obstacles, x, z)) {
                    return null;
                }
                natural[index] = ground.plannedGroundY(x, z);
                sum += natural[index];
            }
            // The road follows the mean ground of its cross-section, rising or falling one block per
            // station at most.
            int desired = (int) Math.floorDiv(Math.addExact(sum, HALF_WIDTH), (long) natural.length);
            // Clamps to one block per station: previous 64 and desired 70 give 65.
            int roadY = Math.max(previousY - 1, Math.min(previousY + 1, desired));
            previousY = roadY;
            stations.add(new V4FirstConnectionPlan.CenterlineStation(
                    frame.x(along, centre), roadY, frame.z(along, centre)));
            for (int index = 0; index < natural.length; index++) {
                int lateral = centre + HALF_WIDTH - index;
                int x = frame.x(along, lateral);
                int z = frame.z(along, lateral);
                // Measured after the clamp, so ground that climbs faster than the one-block slope
                // widens the gap until it passes 12 and the variant is dropped.
                long cut = Math.abs((long) roadY - natural[index]);
                if (cut > MAX_CUT_FILL) {
                    return null;
                }
                maxCut = Math.max(maxCut, cut);
                totalCut += cut;
                columns.add(new V4FirstConnectionPlan.RoadColumn(
                        x, z, natural[index], roadY, surfaceKind(lateral - centre), false));
                roadYByCell.put(cell(x, z), roadY);
            }
        }
        TreeSet<String> connected = new TreeSet<>();
        for (ForeignTarget target : targets) {
            // A target counts as connected only when its front cell is one of this variant's
            // columns and its entry Y runs from one below to two above the road there; e.g. road
            // 64 accepts entry 63..66.
            Integer roadY = roadYByCell.get(cell(target.frontX(), target.frontZ()));
            if (roadY != null && target.entryY() >= roadY - 1 && target.entryY() <= roadY + 2) {
                connected.add(target.instanceId());
            }
        }
        return new Variant(offset, stations, columns, connected, maxCut, totalCut);
    }

    private static boolean blocked(List<ForeignFootprint> obstacles, int x, int z) {
        for (ForeignFootprint footprint : obstacles) {
            if (footprint.contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    private static long cell(int x, int z) {
        // Same packing as the plan's duplicate key: x in the high 32 bits, masked z in the low 32.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Place in the 3-3-1-3-3 cross-section of a column {@code lateral} blocks left of the centre. */
    static V4FirstConnectionPlan.SurfaceKind surfaceKind(int lateral) {
        // Laterals 4..6 and -4..-6 are footpaths, 1..3 and -1..-3 asphalt, 0 the marking; values
        // past ±6 still map to footpaths.
        if (lateral > 3) {
            return V4FirstConnectionPlan.SurfaceKind.LEFT_FOOTPATH;
        }
        if (lateral > 0) {
            return V4FirstConnectionPlan.SurfaceKind.LEFT_ASPHALT;
        }
        if (lateral == 0) {
            return V4FirstConnectionPlan.SurfaceKind.CENTER_MARKING;
        }
        return lateral >= -3
                ? V4FirstConnectionPlan.SurfaceKind.RIGHT_ASPHALT
                : V4FirstConnectionPlan.SurfaceKind.RIGHT_FOOTPATH;
    }

    /**
     * Positive offsets are left, e.g. 16 gives LEFT_16 and -8 gives RIGHT_8.
     */
    private static String variantName(int offset) {
        if (offset == 0) {
            return "STRAIGHT";
        }
        return (offset > 0 ? "LEFT_" : "RIGHT_") + Math.abs(offset);
    }

    /**
     * One candidate's external stations, columns, reached targets and cut totals; stations and
     * columns cover along 1..96 only.
     */
    private record Variant(
            int offset,
            List<V4FirstConnectionPlan.CenterlineStation> stations,
            List<V4FirstConnectionPlan.RoadColumn> columns,
            TreeSet<String> connected,
            long maxCut,
            long totalCut) {
        /** More connected targets first, then the smaller worst cut, the smaller total cut, the smaller shift. */
        static final Comparator<Variant> ORDER = Comparator
                .comparingInt((Variant variant) -> -variant.connected().size())
                .thenComparingLong(Variant::maxCut)
                .thenComparingLong(Variant::totalCut)
                .thenComparingInt(variant -> Math.abs(variant.offset()))
                .thenComparing(Comparator.comparingInt(Variant::offset).reversed());
    }

    /**
     * Road coordinates: along counts outward from the terminal's outer edge (0 is the last terminal
     * station), lateral counts to the left looking outward. For EAST, left is north (negative z).
     */
    private record Frame(int originX, int originZ, int stepX, int stepZ) {
        /**
         * Along steps outward from the terminal's outer edge, and lateral is that step turned
         * left, both measured from the terminal's centre line.
         */
        static Frame of(GatewayDirection direction, V4EarlyRoadPlanRequest.Bounds terminal) {
            return switch (direction) {
                case EAST -> new Frame(terminal.maxX(),
                        Math.floorDiv(terminal.minZ() + terminal.maxZ(), 2), 1, 0);
                case WEST -> new Frame(terminal.minX(),
                        Math.floorDiv(terminal.minZ() + terminal.maxZ(), 2), -1, 0);
                case SOUTH -> new Frame(Math.floorDiv(terminal.minX() + terminal.maxX(), 2),
                        terminal.maxZ(), 0, 1);
                case NORTH -> new Frame(Math.floorDiv(terminal.minX() + terminal.maxX(), 2),
                        terminal.minZ(), 0, -1);
            };
        }

        /**
         * Left is the outward step turned a quarter, (stepZ, -stepX); e.g. NORTH step (0,-1) gives
         * left (-1,0), which is west.
         */
        int leftX() {
            return stepZ;
        }

        int leftZ() {
            return -stepX;
        }

        int x(int along, int lateral) {
            // addExact makes coordinates beyond the int range throw ArithmeticException instead of
            // wrapping.
            return Math.addExact(originX, Math.addExact(along * stepX, lateral * leftX()));
        }

        int z(int along, int lateral) {
            return Math.addExact(originZ, Math.addExact(along * stepZ, lateral * leftZ()));
        }

        int along(int x, int z) {
            // The inverse of x and z, because step and left are perpendicular unit vectors; e.g.
            // EAST origin (108,56) and point (150,46) give along 42, lateral 10.
            return (x - originX) * stepX + (z - originZ) * stepZ;
        }

        int lateral(int x, int z) {
            return (x - originX) * leftX() + (z - originZ) * leftZ();
        }

        /** Block rectangle of along range minAlong..maxAlong across the full usable width. */
        V4EarlyRoadPlanRequest.Bounds bounds(int minAlong, int maxAlong) {
            // Takes opposite corners at the right edge of minAlong and the left edge of maxAlong,
            // then uses min and max so the result is ordered for any direction.
            int ax = x(minAlong, -HALF_WIDTH);
            int az = z(minAlong, -HALF_WIDTH);
            int bx = x(maxAlong, HALF_WIDTH);
            int bz = z(maxAlong, HALF_WIDTH);
            return new V4EarlyRoadPlanRequest.Bounds(
                    Math.min(ax, bx), Math.min(az, bz), Math.max(ax, bx), Math.max(az, bz));
        }
    }
}
