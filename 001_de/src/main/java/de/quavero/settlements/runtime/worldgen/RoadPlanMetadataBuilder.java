/*
 * Builds the road plan descriptor that records a city plan's roads in world coordinates. build
 * walks the public segments and then the access segments. For each segment, world places its
 * endpoints, profile places each height sample in order, and corridorChunks with addChunks lists
 * the chunks it touches. Access segments also add the chunks of their surface rectangles and name
 * the plot they serve. All segments share the city's world origin and cell size, which also go
 * into the descriptor.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Describes the road network of a terrain-aware city plan in world coordinates: one segment per
 * public and per access segment of the plan, with its absolute height profile, the chunks its
 * corridor touches and, for access roads, the plot it serves.
 */
final class RoadPlanMetadataBuilder {
    private RoadPlanMetadataBuilder() {
    }

    /**
     * Plan points are city-local block coordinates relative to the world origin. Heights come
     * from the city plan: a road runs on the top solid block of its planning cell.
     */
    static RoadPlanDescriptor build(CityPlan cityPlan, String dimension) {
        // A null city plan throws NullPointerException, and a null or blank dimension throws
        // IllegalArgumentException, both before any segment is read.
        Objects.requireNonNull(cityPlan, "city plan");
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("road plan dimension is required");
        }
        SettlementPlan plan = cityPlan.settlementPlan();
        BlockPos origin = cityPlan.worldOrigin();
        int cellSize = plan.gridCellSize();
        RoadNetworkPlan network = plan.roadNetwork();
        List<RoadPlanDescriptor.Segment> segments = new ArrayList<>();
        // Public segments come first in the network's order, then access segments, and the
        // descriptor's list keeps that order.
        for (RoadNetworkPlan.PublicSegment segment : network.publicSegments()) {
            List<RoadNetworkPlan.BlockPoint> points = new ArrayList<>();
            for (RoadNetworkPlan.HeightSample sample : segment.heightProfile()) {
                points.add(sample.point());
            }
            // A segment with no height samples falls back to a two-point profile of its own
            // endpoints.
            if (points.isEmpty()) {
                points.add(segment.start());
                points.add(segment.end());
            }
            // Public segments take their chunks only from the straight corridor between start and
            // end, and they serve no plot.
            segments.add(new RoadPlanDescriptor.Segment(
                    segment.segmentId(),
                    roadClass(segment.roadClass()),
                    segment.width(),
                    world(dimension, origin, cityPlan, cellSize, segment.start()),
                    world(dimension, origin, cityPlan, cellSize, segment.end()),
                    profile(dimension, origin, cityPlan, cellSize, points),
                    corridorChunks(origin, segment.start(), segment.end(), segment.width()),
                    List.of()));
        }
        for (RoadNetworkPlan.AccessSegment segment : network.accessSegments()) {
            List<RoadNetworkPlan.BlockPoint> points = new ArrayList<>();
            for (RoadNetworkPlan.HeightSample sample : segment.heightProfile()) {
                points.add(sample.point());
            }
            if (points.isEmpty()) {
                points.add(segment.publicJunction());
                points.add(segment.connector());
            }
            // Access chunks combine the corridor with every surface rectangle; the ordered set
            // drops chunks seen twice and keeps first-seen order.
            Set<RoadPlanDescriptor.AffectedChunk> chunks = new LinkedHashSet<>(corridorChunks(
                    origin, segment.publicJunction(), segment.connector(), segment.width()));
            for (RoadNetworkPlan.BlockRect rect : segment.surfaceRectangles()) {
                addChunks(chunks, origin, rect.minX(), rect.minZ(), rect.maxX(), rect.maxZ());
            }
            segments.add(new RoadPlanDescriptor.Segment(
                    segment.segmentId(),
                    RoadPlanDescriptor.RoadClass.ACCESS,
                    segment.width(),
                    world(dimension, origin, cityPlan, cellSize, segment.publicJunction()),
                    world(dimension, origin, cityPlan, cellSize, segment.connector()),
                    profile(dimension, origin, cityPlan, cellSize, points),
                    List.copyOf(chunks),
                    List.of(segment.plotId())));
        }
        return RoadPlanDescriptor.create(
                RoadPlanDescriptor.CURRENT_PLAN_VERSION,
                new WorldPoint(dimension, origin.m_123341_(), origin.m_123342_(), origin.m_123343_()),
                cellSize,
                segments);
    }

    private static RoadPlanDescriptor.RoadClass roadClass(RoadNetworkPlan.RoadClass roadClass) {
        // Maps each planner road class to the descriptor class of the same name.
        return switch (roadClass) {
            case MAIN -> RoadPlanDescriptor.RoadClass.MAIN;
            case SECONDARY -> RoadPlanDescriptor.RoadClass.SECONDARY;
            case ACCESS -> RoadPlanDescriptor.RoadClass.ACCESS;
        };
    }

    private static List<RoadPlanDescriptor.HeightSample> profile(String dimension, BlockPos origin,
            CityPlan cityPlan, int cellSize, List<RoadNetworkPlan.BlockPoint> points) {
        List<RoadPlanDescriptor.HeightSample> samples = new ArrayList<>(points.size());
        for (int index = 0; index < points.size(); index++) {
            // Sample indexes are the positions in the point list, starting at 0.
            samples.add(new RoadPlanDescriptor.HeightSample(index,
                    world(dimension, origin, cityPlan, cellSize, points.get(index))));
        }
        return samples;
    }

    /**
     * The world point of a local plan point, on the top solid block of its planning cell; a point
     * outside every planned cell keeps its own height above the origin.
     */
    private static WorldPoint world(String dimension, BlockPos origin, CityPlan cityPlan, int cellSize,
            RoadNetworkPlan.BlockPoint point) {
        // Example: with cell size 8, x = -1 and z = 17 fall in cell (-1, 2), because floorDiv
        // rounds down rather than toward zero.
        GridPos cell = new GridPos(Math.floorDiv(point.x(), cellSize), Math.floorDiv(point.z(), cellSize));
        // A planned cell's top solid height replaces the point's own y. Outside every planned
        // cell, y is origin y plus point y, and every sum throws on int overflow.
        int y = cityPlan.cellSurfaceHeights().containsKey(cell)
                ? cityPlan.topSolidY(cell)
                : Math.addExact(origin.m_123342_(), point.y());
        return new WorldPoint(dimension,
                Math.addExact(origin.m_123341_(), point.x()),
                y,
                Math.addExact(origin.m_123343_(), point.z()));
    }

    /** Chunks under the straight corridor between two local points, widened by half the width. */
    private static List<RoadPlanDescriptor.AffectedChunk> corridorChunks(BlockPos origin,
            RoadNetworkPlan.BlockPoint start, RoadNetworkPlan.BlockPoint end, int width) {
        // A negative width counts as zero, and so does a width of 1. Example: start (0, 0), end
        // (20, 0), width 5 and a world origin at x 0, z 0 give half 2 and the block rectangle x -2
        // to 22, z -2 to 2. That rectangle covers chunks x -1 to 1 and z -1 to 0, six in all.
        int half = Math.max(0, width / 2);
        Set<RoadPlanDescriptor.AffectedChunk> chunks = new LinkedHashSet<>();
        addChunks(chunks, origin,
                Math.min(start.x(), end.x()) - half, Math.min(start.z(), end.z()) - half,
                Math.max(start.x(), end.x()) + half, Math.max(start.z(), end.z()) + half);
        return List.copyOf(chunks);
    }

    private static void addChunks(Set<RoadPlanDescriptor.AffectedChunk> chunks, BlockPos origin,
            int minX, int minZ, int maxX, int maxZ) {
        // Corners are moved to world blocks before dividing by 16, and both ranges are inclusive,
        // so a rectangle that ends on a chunk's first block still adds that chunk. A minimum above
        // its maximum adds nothing.
        int fromX = Math.floorDiv(origin.m_123341_() + minX, 16);
        int toX = Math.floorDiv(origin.m_123341_() + maxX, 16);
        int fromZ = Math.floorDiv(origin.m_123343_() + minZ, 16);
        int toZ = Math.floorDiv(origin.m_123343_() + maxZ, 16);
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                chunks.add(new RoadPlanDescriptor.AffectedChunk(x, z));
            }
        }
    }
}
