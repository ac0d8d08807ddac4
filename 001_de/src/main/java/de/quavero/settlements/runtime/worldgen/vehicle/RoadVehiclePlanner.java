/*
 * Picks one vehicle template per chunk and finds a spot for it on a straight road segment,
 * returning the cells it would occupy without writing anything. plan draws a template by seeded
 * weight and keeps the wide, non-access, axis-aligned segments touching the chunk. It orders them
 * by a seeded hash and asks planOnSegment for each until one yields a placement. planOnSegment
 * derives a facing, a sideways shift and a chunk-clamped center, then tries a few shifts along the
 * road. It accepts the first shift whose envelope stays in the chunk and road, avoids restricted
 * areas and junctions, and leaves enough lane.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.calsator.world.port201.J17Lists;
import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeNoise;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;

/**
 * Road-edge vehicle geometry. It only plans; it does not write to the world.
 */
public final class RoadVehiclePlanner {
    private static final long VEHICLE_SALT = 6216454340153722164L;
    /**
     * Offsets along the travel direction, tried in order. The template's maxPlacementRetries caps
     * how many are used, so a value of 2 tries only 0 and 2.
     */
    private static final int[] RETRY_SHIFTS = {0, 2, -2, 4};
    /** Minimum width of a non-access segment that can host a vehicle. */
    private static final int MINIMUM_ROAD_WIDTH = 7;

    private RoadVehiclePlanner() {
    }

    /**
     * Returns empty on null or empty templates, when the drawn template lacks this zone or the
     * ROAD_EDGE context, or when no segment yields a placement. A null restrictedAreas counts as
     * empty. The template is drawn once per chunk, so a draw failing the zone check is not retried
     * with another template.
     */
    public static Optional<PlannedVehicle> plan(
        long settlementSeed,
        int roadSalt,
        int chunkX,
        int chunkZ,
        MacroZone zone,
        RoadPlanDescriptor roadPlan,
        List<VehicleTemplate> templates,
        List<RestrictedArea> restrictedAreas
    ) {
        if (templates == null || templates.isEmpty()) {
            return Optional.empty();
        }

        VehicleTemplate vehicle = selectTemplate(settlementSeed, chunkX, chunkZ, templates);
        if (vehicle == null || !vehicle.zones().contains(zone)
            || !vehicle.allowedContexts().contains(VehicleTemplate.Context.ROAD_EDGE)) {
            return Optional.empty();
        }

        List<RoadPlanDescriptor.Segment> candidates = new ArrayList<>();
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            // A segment qualifies only if it is not ACCESS, is at least MINIMUM_ROAD_WIDTH wide,
            // runs along exactly one axis and lists this chunk among its affected chunks.
            if (segment.roadClass() != RoadPlanDescriptor.RoadClass.ACCESS
                && segment.width() >= MINIMUM_ROAD_WIDTH && cardinal(segment) && affectsChunk(segment, chunkX, chunkZ)) {
                candidates.add(segment);
            }
        }

        // Candidate segments are tried in a seeded hash order.
        candidates.sort(Comparator.comparingLong(segment -> PhaseThreeNoise.hash(
            settlementSeed ^ roadSalt, 0x56454849434c_4534L ^ segment.segmentId().hashCode(), chunkX, chunkZ)));
        for (RoadPlanDescriptor.Segment segment : candidates) {
            Optional<PlannedVehicle> planned = planOnSegment(
                settlementSeed, roadSalt, chunkX, chunkZ, roadPlan, segment, vehicle,
                restrictedAreas == null ? List.of() : restrictedAreas);
            if (planned.isPresent()) {
                return planned;
            }
        }
        return Optional.empty();
    }

    private static Optional<PlannedVehicle> planOnSegment(
        long seed,
        int roadSalt,
        int chunkX,
        int chunkZ,
        RoadPlanDescriptor roadPlan,
        RoadPlanDescriptor.Segment segment,
        VehicleTemplate vehicle,
        List<RestrictedArea> restrictedAreas
    ) {
        Direction travel = direction(segment);
        if (travel == null) {
            return Optional.empty();
        }
        // Bit 0 of this hash picks whether the vehicle faces along the segment's start-to-end
        // direction or the opposite one. edge is that facing's m_122427_ direction.
        long roadPhase = PhaseThreeNoise.hash(
            seed, 0x56454849434c_4534L ^ roadSalt ^ segment.segmentId().hashCode(), chunkX, chunkZ);
        Direction facing = (roadPhase & 1L) == 0L ? travel : travel.m_122424_();
        Direction edge = facing.m_122427_();
        // Parked templates are pushed sideways by half the width minus two, at least one block:
        // width 7 gives 7/2-2 = 1 and width 11 gives 3. edgeSide then picks the sign from a second
        // hash bit.
        int parkingShift = vehicle.parked() ? Math.max(1, segment.width() / 2 - 2) : 0;
        int edgeSide = (PhaseThreeNoise.hash(seed, 0x564548490f0d0b71L ^ segment.segmentId().hashCode(), chunkZ, chunkX)
            & 1L) == 0L ? -1 : 1;
        int edgeShiftX = edge.m_122429_() * parkingShift * edgeSide;
        int edgeShiftZ = edge.m_122431_() * parkingShift * edgeSide;

        // Chunk bounds in block coordinates; multiplyExact throws rather than wrapping for extreme
        // chunk indices.
        int minimumX = Math.multiplyExact(chunkX, 16);
        int minimumZ = Math.multiplyExact(chunkZ, 16);
        int maximumX = minimumX + 15;
        int maximumZ = minimumZ + 15;
        int centerX;
        int centerZ;
        // The segment is clamped to the chunk on its run axis and the center is taken midway. For
        // a segment from x=10 to x=40 in chunk 1 (x 16 to 31), the clamp gives 16..31 and the
        // center 16+15/2 = 23. The cross-axis coordinate is the start point's plus the edge shift,
        // and a segment missing the chunk on its run axis yields nothing.
        if (travel.m_122434_() == Direction.Axis.X) {
            int startX = Math.max(Math.min(segment.worldStart().x(), segment.worldEnd().x()), minimumX);
            int endX = Math.min(Math.max(segment.worldStart().x(), segment.worldEnd().x()), maximumX);
            if (startX > endX) {
                return Optional.empty();
            }
            centerX = startX + (endX - startX) / 2;
            centerZ = segment.worldStart().z() + edgeShiftZ;
        } else {
            int startZ = Math.max(Math.min(segment.worldStart().z(), segment.worldEnd().z()), minimumZ);
            int endZ = Math.min(Math.max(segment.worldStart().z(), segment.worldEnd().z()), maximumZ);
            if (startZ > endZ) {
                return Optional.empty();
            }
            centerX = segment.worldStart().x() + edgeShiftX;
            centerZ = startZ + (endZ - startZ) / 2;
        }

        // Each retry moves the front along travel by the next RETRY_SHIFTS value; a retry count of
        // zero or less means no attempt at all.
        int attempts = Math.min(vehicle.maxPlacementRetries(), RETRY_SHIFTS.length);
        for (int retry = 0; retry < attempts; retry++) {
            int shift = RETRY_SHIFTS[retry];
            int x = centerX + travel.m_122429_() * shift;
            int z = centerZ + travel.m_122431_() * shift;
            Cell front = new Cell(x, segment.worldStart().y(), z);
            // The rear is derived from the front with the template offsets, the same rule
            // PlannedVehicle's constructor checks.
            Cell rear = offset(front, facing, vehicle.rearForwardOffset(), vehicle.rearRightOffset());
            if (!sameChunk(front, chunkX, chunkZ) || !sameChunk(rear, chunkX, chunkZ)
                || !envelopeFits(front, facing, vehicle, chunkX, chunkZ, segment, roadPlan, restrictedAreas, vehicle.clearanceBlocks())) {
                continue;
            }
            // At least three blocks of lane must stay free beside the vehicle.
            int residualLaneBlocks = segment.width()
                - (vehicle.maximumEnvelopeRight() - vehicle.minimumEnvelopeRight() + 1);
            if (residualLaneBlocks < 3) {
                continue;
            }
            List<Cell> envelope = envelope(front, facing, vehicle);
            return Optional.of(new PlannedVehicle(
                vehicle, segment.segmentId(), facing, front, rear, List.copyOf(envelope), residualLaneBlocks, retry));
        }
        return Optional.empty();
    }

    /**
     * Weighted draw: with weights 3 and 5 the total is 8, and a drawn value of 4 passes the first
     * template (cumulative 3) and lands on the second (cumulative 8). A total of zero or less
     * gives null, which plan treats as no vehicle. If no cumulative value exceeds the draw, the
     * last template is returned.
     */
    private static VehicleTemplate selectTemplate(
        long seed, int chunkX, int chunkZ, List<VehicleTemplate> templates
    ) {
        int totalWeight = 0;
        for (VehicleTemplate template : templates) {
            totalWeight += template.weight();
        }
        if (totalWeight <= 0) {
            return null;
        }
        int selected = PhaseThreeNoise.bounded(seed, VEHICLE_SALT, chunkX, chunkZ, totalWeight);
        int cumulative = 0;
        for (VehicleTemplate template : templates) {
            cumulative += template.weight();
            if (selected < cumulative) {
                return template;
            }
        }
        return J17Lists.last(templates);
    }

    /**
     * Moves origin forward steps along travel and right steps along travel's m_122427_ direction,
     * keeping y unchanged.
     */
    public static Cell offset(Cell origin, Direction travel, int forward, int right) {
        Direction rightDirection = travel.m_122427_();
        return new Cell(
            origin.x + travel.m_122429_() * forward + rightDirection.m_122429_() * right,
            origin.y,
            origin.z + travel.m_122431_() * forward + rightDirection.m_122431_() * right);
    }

    /**
     * Lists every cell of the template's forward-by-right rectangle, forward-major, using the same
     * offset rule as the rear cell.
     */
    static List<Cell> envelope(Cell origin, Direction travel, VehicleTemplate vehicle) {
        List<Cell> cells = new ArrayList<>(vehicle.envelopeCellCount());
        for (int forward = vehicle.minimumEnvelopeForward(); forward <= vehicle.maximumEnvelopeForward(); forward++) {
            for (int right = vehicle.minimumEnvelopeRight(); right <= vehicle.maximumEnvelopeRight(); right++) {
                cells.add(offset(origin, travel, forward, right));
            }
        }
        return cells;
    }

    /**
     * Fails on the first envelope cell that leaves the chunk, falls outside the segment's road
     * band, lies in a restricted area or is near a junction. It walks the same rectangle as
     * envelope without building the list.
     */
    private static boolean envelopeFits(
        Cell origin,
        Direction travel,
        VehicleTemplate vehicle,
        int chunkX,
        int chunkZ,
        RoadPlanDescriptor.Segment segment,
        RoadPlanDescriptor roadPlan,
        List<RestrictedArea> restrictedAreas,
        int clearanceBlocks
    ) {
        Direction right = travel.m_122427_();
        for (int forward = vehicle.minimumEnvelopeForward(); forward <= vehicle.maximumEnvelopeForward(); forward++) {
            for (int side = vehicle.minimumEnvelopeRight(); side <= vehicle.maximumEnvelopeRight(); side++) {
                int x = origin.x + travel.m_122429_() * forward + right.m_122429_() * side;
                int z = origin.z + travel.m_122431_() * forward + right.m_122431_() * side;
                if (!sameChunk(x, z, chunkX, chunkZ) || !insideRoad(segment, x, z)
                    || intersectsRestriction(x, z, restrictedAreas)
                    || intersectsJunction(x, z, roadPlan, clearanceBlocks)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean intersectsRestriction(int x, int z, List<RestrictedArea> restrictedAreas) {
        for (RestrictedArea area : restrictedAreas) {
            if (area.contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An envelope cell within the radius of a segment endpoint that semanticJunction confirms
     * counts as a hit. The radius is at least MINIMUM_ROAD_WIDTH, so clearance 5 gives max(7, 9) =
     * 9 and a squared limit of 81.
     */
    private static boolean intersectsJunction(
        int x, int z, RoadPlanDescriptor roadPlan, int clearanceBlocks
    ) {
        int radius = Math.max(MINIMUM_ROAD_WIDTH, clearanceBlocks + 4);
        long radiusSquared = (long) radius * radius;
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            if ((squared(x, z, segment.worldStart().x(), segment.worldStart().z()) <= radiusSquared
                && semanticJunction(roadPlan, segment.worldStart()))
                || (squared(x, z, segment.worldEnd().x(), segment.worldEnd().z()) <= radiusSquared
                && semanticJunction(roadPlan, segment.worldEnd()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A point is a junction when three or more non-access centerlines pass through it, or when a
     * z-constant and an x-constant segment both pass through it.
     */
    private static boolean semanticJunction(RoadPlanDescriptor roadPlan, WorldPoint point) {
        int centerlines = 0;
        boolean horizontal = false;
        boolean vertical = false;
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            if (segment.roadClass() == RoadPlanDescriptor.RoadClass.ACCESS
                || !containsCenterlinePoint(segment, point)) {
                continue;
            }
            centerlines++;
            horizontal |= segment.worldStart().z() == segment.worldEnd().z();
            vertical |= segment.worldStart().x() == segment.worldEnd().x();
        }
        return centerlines >= 3 || horizontal && vertical;
    }

    private static boolean sameHorizontalPoint(WorldPoint left, WorldPoint right) {
        return left.x() == right.x() && left.z() == right.z();
    }

    /**
     * An endpoint always matches. Otherwise only an axis-aligned segment can contain the point,
     * and only strictly between its ends.
     */
    private static boolean containsCenterlinePoint(RoadPlanDescriptor.Segment segment, WorldPoint point) {
        if (sameHorizontalPoint(segment.worldStart(), point) || sameHorizontalPoint(segment.worldEnd(), point)) {
            return true;
        }
        if (segment.worldStart().x() == segment.worldEnd().x()) {
            return point.x() == segment.worldStart().x()
                && point.z() > Math.min(segment.worldStart().z(), segment.worldEnd().z())
                && point.z() < Math.max(segment.worldStart().z(), segment.worldEnd().z());
        }
        if (segment.worldStart().z() == segment.worldEnd().z()) {
            return point.z() == segment.worldStart().z()
                && point.x() > Math.min(segment.worldStart().x(), segment.worldEnd().x())
                && point.x() < Math.max(segment.worldStart().x(), segment.worldEnd().x());
        }
        return false;
    }

    /**
     * Widened to long before subtracting so that large coordinates cannot overflow.
     */
    private static long squared(int x, int z, int otherX, int otherZ) {
        long deltaX = (long) x - otherX;
        long deltaZ = (long) z - otherZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * The band reaches (width - 1) / 2 either side of the start point's line. Width 7 allows
     * offsets up to 3 and width 8 up to 3.5, so both cover seven whole blocks.
     */
    private static boolean insideRoad(RoadPlanDescriptor.Segment segment, int x, int z) {
        int minimumX = Math.min(segment.worldStart().x(), segment.worldEnd().x());
        int maximumX = Math.max(segment.worldStart().x(), segment.worldEnd().x());
        int minimumZ = Math.min(segment.worldStart().z(), segment.worldEnd().z());
        int maximumZ = Math.max(segment.worldStart().z(), segment.worldEnd().z());
        double halfWidth = (segment.width() - 1) / 2.0D;
        if (segment.worldStart().x() == segment.worldEnd().x()) {
            return z >= minimumZ && z <= maximumZ
                && Math.abs(x - segment.worldStart().x()) <= halfWidth;
        }
        return x >= minimumX && x <= maximumX
            && Math.abs(z - segment.worldStart().z()) <= halfWidth;
    }

    /**
     * Exclusive or: true only when exactly one coordinate is shared, so diagonal and zero-length
     * segments are rejected.
     */
    private static boolean cardinal(RoadPlanDescriptor.Segment segment) {
        return (segment.worldStart().x() == segment.worldEnd().x())
            ^ (segment.worldStart().z() == segment.worldEnd().z());
    }

    /**
     * Null for diagonal or zero-length segments, which plan has already filtered out through
     * cardinal.
     */
    private static Direction direction(RoadPlanDescriptor.Segment segment) {
        int x = Integer.compare(segment.worldEnd().x(), segment.worldStart().x());
        int z = Integer.compare(segment.worldEnd().z(), segment.worldStart().z());
        if (x != 0 && z == 0) {
            return x > 0 ? Direction.EAST : Direction.WEST;
        }
        if (z != 0 && x == 0) {
            return z > 0 ? Direction.SOUTH : Direction.NORTH;
        }
        return null;
    }

    private static boolean sameChunk(Cell cell, int chunkX, int chunkZ) {
        return sameChunk(cell.x, cell.z, chunkX, chunkZ);
    }

    /**
     * floorDiv keeps negative coordinates in the right chunk: x = -1 maps to chunk -1, not 0.
     */
    private static boolean sameChunk(int x, int z, int chunkX, int chunkZ) {
        return Math.floorDiv(x, 16) == chunkX && Math.floorDiv(z, 16) == chunkZ;
    }

    private static boolean affectsChunk(
        RoadPlanDescriptor.Segment segment, int chunkX, int chunkZ
    ) {
        for (RoadPlanDescriptor.AffectedChunk affectedChunk : segment.affectedChunks()) {
            if (affectedChunk.chunkX() == chunkX && affectedChunk.chunkZ() == chunkZ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive axis-aligned rectangle; the compact constructor rejects inverted bounds.
     */
    public record RestrictedArea(int minX, int minZ, int maxX, int maxZ, Restriction reason) {
        public RestrictedArea {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid restriction");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    public enum Restriction {
        SIDEWALK,
        INTERSECTION,
        BUILDING,
        TRADER,
        RALLY_POINT,
        ACCESS,
        OTHER_VEHICLE,
        DECOR,
        BRIDGE
    }

    public record Cell(int x, int y, int z) {
    }

    /**
     * The front cell is the placement origin. The rear cell must equal the front cell moved by the
     * template's rear forward/right offsets.
     */
    public record PlannedVehicle(
        VehicleTemplate template,
        String roadSegmentId,
        Direction frontFacing,
        Cell front,
        Cell rear,
        List<Cell> envelope,
        int residualLaneBlocks,
        int retryIndex
    ) {
        /**
         * Besides the offset rule, construction rejects parts at different heights and stores an
         * immutable copy of the envelope.
         */
        public PlannedVehicle {
            envelope = List.copyOf(envelope);
            if (front.y != rear.y) {
                throw new IllegalArgumentException("vehicle parts differ in height");
            }
            if (!offset(front, frontFacing, template.rearForwardOffset(), template.rearRightOffset())
                .equals(rear)) {
                throw new IllegalArgumentException("wrong vehicle partner offset");
            }
        }
    }
}
