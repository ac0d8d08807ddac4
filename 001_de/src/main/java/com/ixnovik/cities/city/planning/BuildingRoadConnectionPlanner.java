/*
 * Plans a straight walking corridor from a building's frontage point out to a road sidewalk and
 * returns it as world coordinates, or returns empty when any check fails. The public plan method
 * first validates the candidate's access metadata against a RoadGeometry. It then walks outward
 * one block per step, widening each step sideways to the pedestrian width. Each cell must stay
 * inside the lot or a road chunk, match the authored source region, and finally land on the
 * approach sidewalk at ground level plus one. Cells outside the authored source become level or
 * stair surface cells one block below the walking height.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;

import de.calsator.world.port201.J17Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Plans the orthogonal pedestrian approach from a building's authored frontage to the road.
 * The plan contains explicit clearance and stair metadata, but no Minecraft block objects.
 */
public final class BuildingRoadConnectionPlanner {
    /** Immutable native road tile contract. */
    public record RoadGeometry(
            String profileId,
            int groundLevel,
            int carriagewayWidth,
            int minimumPedestrianWidth,
            int clearanceBlocks,
            boolean alignAuthoredRoadPlane) {
        /**
         * Profile ids must look like namespace:path. An even carriageway keeps sidewalkWidth
         * exact, and all bounds are inclusive.
         */
        public RoadGeometry {
            Objects.requireNonNull(profileId, "road profile");
            if (!profileId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || groundLevel < -64 || groundLevel > 300
                    || carriagewayWidth < 2 || carriagewayWidth > 14 || (carriagewayWidth & 1) != 0
                    || minimumPedestrianWidth < 3 || minimumPedestrianWidth > 16
                    || clearanceBlocks < 2 || clearanceBlocks > 8) {
                throw new IllegalArgumentException("Road geometry is outside its native tile contract");
            }
        }

        /**
         * Shorthand that leaves alignAuthoredRoadPlane false.
         */
        public RoadGeometry(
                String profileId, int groundLevel, int carriagewayWidth,
                int minimumPedestrianWidth, int clearanceBlocks) {
            this(profileId, groundLevel, carriagewayWidth, minimumPedestrianWidth,
                    clearanceBlocks, false);
        }

        /**
         * Splits the rest of a 16-block tile evenly over both sides; for example, a carriageway of
         * 8 gives (16 - 8) / 2 = 4.
         */
        public int sidewalkWidth() {
            return (16 - carriagewayWidth) / 2;
        }
    }

    public enum SurfaceKind { LEVEL, PEDESTRIAN_STAIR }

    /**
     * One generated walking-surface block; the stair direction is set only for PEDESTRIAN_STAIR
     * cells.
     */
    public record SurfaceCell(
            CityBlockPoint position, SurfaceKind kind,
            Optional<PrimaryTraderSite.Direction> stairAscendingDirection,
            int clearanceBlocks) {}

    /**
     * One centreline block at walking height, flagged as inside the authored template or as a
     * descending stair step.
     */
    public record CorridorStep(
            CityBlockPoint traversalPosition, boolean authoredTemplate,
            boolean descendingStep) {}

    public record ConnectionPlan(
            String placementId, String buildingId, String entranceAnchorId,
            CityBlockPoint authoredEntrance, PrimaryTraderSite.Direction entranceDirection,
            String frontageId, CityBlockPoint authoredFrontage,
            PrimaryTraderSite.Direction frontageDirection,
            String roadProfileId, int widthBlocks, int nativeVerticalOffset,
            CityChunk roadAccessChunk, CityBlockPoint roadAccessPosition,
            List<CorridorStep> centerline, List<SurfaceCell> generatedSurfaceCells) {
        /**
         * List.copyOf stores unmodifiable copies and rejects null elements, so callers cannot
         * change a plan after building it.
         */
        public ConnectionPlan {
            centerline = List.copyOf(centerline);
            generatedSurfaceCells = List.copyOf(generatedSurfaceCells);
        }
    }

    /** Default road geometry. */
    public static final RoadGeometry CURRENT_ROAD =
            new RoadGeometry("b7_cities:owned_test_road", 71, 8, 3, 2);

    /** Road geometry that aligns the authored road plane with the ground level. */
    public static final RoadGeometry ALIGNED_ROAD =
            new RoadGeometry("b7_cities:owned_test_road", 71, 8, 3, 2, true);

    private BuildingRoadConnectionPlanner() {}

    public static Optional<ConnectionPlan> plan(
            CityBuildingCandidate candidate, CityBuildingPlacement placement,
            int originChunkX, int originChunkZ, Set<CityChunk> graphRoadChunks) {
        return plan(candidate, placement, originChunkX, originChunkZ,
                graphRoadChunks, CURRENT_ROAD);
    }

    /**
     * Returns empty for any unmet condition and throws only for null arguments, a mismatched
     * candidate, or coordinate overflow.
     */
    public static Optional<ConnectionPlan> plan(
            CityBuildingCandidate candidate, CityBuildingPlacement placement,
            int originChunkX, int originChunkZ, Set<CityChunk> graphRoadChunks,
            RoadGeometry road) {
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(graphRoadChunks, "streets");
        Objects.requireNonNull(road, "road geometry");
        // Re-placing the candidate must reproduce the given placement exactly, so both describe
        // the same building footprint.
        if (!candidate.place(placement.placementId(), placement.topLeft()).equals(placement)) {
            throw new IllegalArgumentException("Connection candidate differs from its placement");
        }
        if (candidate.accessMetadata().isEmpty()) {
            return Optional.empty();
        }
        CityBuildingCandidate.BuildingAccessMetadata metadata =
                candidate.accessMetadata().orElseThrow();
        // Frontage must sit one block above the authored road surface, and the connection category
        // must be one of the three accepted values.
        if (!road.profileId().equals(metadata.requiredRoadProfileId())
                || !metadata.allowedRotations().contains(PrimaryTraderSite.Direction.NORTH)
                || metadata.frontagePoint().y() != metadata.roadSurfaceY() + 1
                || metadata.roadSurfaceY() < 0
                || !Set.of("", "footpath", "pedestrian")
                        .contains(metadata.connectionCategory())) {
            return Optional.empty();
        }
        if (road.alignAuthoredRoadPlane()
                && candidate.traderMetadata().isPresent()
                && metadata.roadSurfaceY() != 0) {
            // Aligned-plane trader buildings must have their road surface at level 0.
            return Optional.empty();
        }
        // Aligned geometry shifts the building down so its authored road surface meets the ground level.
        int verticalOffset = road.alignAuthoredRoadPlane() ? -metadata.roadSurfaceY() : 0;
        // The corridor is never narrower than the road's minimum, and it must still fit the lot
        // width the metadata demands.
        int pedestrianWidth = Math.max(road.minimumPedestrianWidth(),
                metadata.connectorWidth());
        if (pedestrianWidth > metadata.requiredLotWidth()) {
            return Optional.empty();
        }
        PrimaryTraderSite.Direction direction = metadata.frontageDirection();
        int width = candidate.widthChunks() * 16;
        int depth = candidate.depthChunks() * 16;
        // Number of steps from the frontage at which the corridor is expected to have left the
        // lot; later checks reject lot cells from this step on.
        int approachStart = switch (direction) {
            case NORTH -> metadata.frontagePoint().z() + 1;
            case SOUTH -> depth - metadata.frontagePoint().z();
            case EAST -> width - metadata.frontagePoint().x();
            case WEST -> metadata.frontagePoint().x() + 1;
        };
        // Steps that stay within the authored source bounds, measured from the frontage to the
        // source edge in the walking direction.
        int authoredDepth = switch (direction) {
            case NORTH -> metadata.frontagePoint().z() - metadata.sourceMinimum().z();
            case SOUTH -> metadata.sourceMaximum().z() - metadata.frontagePoint().z();
            case EAST -> metadata.sourceMaximum().x() - metadata.frontagePoint().x();
            case WEST -> metadata.frontagePoint().x() - metadata.sourceMinimum().x();
        };
        // These counts match the aligned branch of onApproachSidewalk: residues 11 to 15 give 5
        // cells, and 0 to 3 give 4 cells.
        int sidewalk = road.alignAuthoredRoadPlane()
                ? switch (direction) {
                    case NORTH -> 5;
                    case SOUTH -> 4;
                    case EAST -> 4;
                    case WEST -> 5;
                }
                : road.sidewalkWidth();
        // The corridor ends on the far edge of the approach sidewalk.
        int lastStep = approachStart + sidewalk - 1;
        // Blocks to descend after the authored part; for aligned roads the offset cancels
        // roadSurfaceY, so this is zero and no stairs are made.
        int verticalDistance = metadata.roadSurfaceY() + verticalOffset;
        // Rejects corridors that stop short of the road edge, or that have too few steps after the
        // authored part to descend the full height.
        if (lastStep < metadata.distanceToRoadEdge()
                || verticalDistance > lastStep - authoredDepth) {
            return Optional.empty();
        }
        // multiplyExact throws ArithmeticException instead of silently wrapping huge chunk
        // coordinates.
        int originX = Math.multiplyExact(originChunkX + placement.topLeft().x(), 16);
        int originZ = Math.multiplyExact(originChunkZ + placement.topLeft().z(), 16);
        CityBlockPoint entrance = absolute(
                originX, originZ, road.groundLevel() + verticalOffset, metadata.frontagePoint());
        List<CorridorStep> centerline = new ArrayList<>();
        List<SurfaceCell> surface = new ArrayList<>();
        CityChunk access = null;
        for (int step = 0; step <= lastStep; step++) {
            int localX = metadata.frontagePoint().x() + direction.chunkOffsetX() * step;
            int localZ = metadata.frontagePoint().z() + direction.chunkOffsetZ() * step;
            // The walker stays at entrance height through the authored steps, then drops one block
            // per step until verticalDistance is used up. With authoredDepth 3 and
            // verticalDistance 2, steps 0 to 3 stay level, steps 4 and 5 descend, and later steps
            // stay two lower.
            int localY = entrance.y() - Math.min(
                    verticalDistance, Math.max(0, step - authoredDepth));
            boolean authored = step <= authoredDepth;
            boolean descending = step > authoredDepth && step <= authoredDepth + verticalDistance;
            CityBlockPoint centreWorld = new CityBlockPoint(
                    originX + localX, localY, originZ + localZ);
            centerline.add(new CorridorStep(centreWorld, authored, descending));
            // Centres the lanes on the centreline, with any extra lane on the positive side; width
            // 3 gives -1..1 and width 4 gives -1..2.
            int firstLateral = -Math.floorDiv(pedestrianWidth - 1, 2);
            for (int lateral = firstLateral;
                    lateral < firstLateral + pedestrianWidth; lateral++) {
                // Lateral offset goes across the walking axis: along X when moving in Z, and along
                // Z when moving in X.
                int cellX = localX + ((direction.chunkOffsetZ() == 0) ? 0 : lateral);
                int cellZ = localZ + ((direction.chunkOffsetX() == 0) ? 0 : lateral);
                // Chunk index of the cell, relative to the placement's top-left chunk; floorDiv
                // keeps negative cells in the correct chunk.
                CityChunk chunk = new CityChunk(
                        placement.topLeft().x() + Math.floorDiv(cellX, 16),
                        placement.topLeft().z() + Math.floorDiv(cellZ, 16));
                boolean inside = cellX >= 0 && cellX < width && cellZ >= 0 && cellZ < depth;
                if (!inside && !graphRoadChunks.contains(chunk)) {
                    return Optional.empty();
                }
                // Approach steps must lie outside the lot and on the road tile's sidewalk band.
                // The last centre-lane chunk seen becomes the access chunk.
                if (step >= approachStart) {
                    if (inside || !onApproachSidewalk(cellX, cellZ, direction, road)) {
                        return Optional.empty();
                    }
                    if (lateral == 0) {
                        access = chunk;
                    }
                } else if (!inside) {
                    return Optional.empty();
                }
                // Cells inside the authored source are allowed only on authored steps, and
                // authored steps may not leave the source. Only cells outside the source produce a
                // surface block.
                if (insideSource(cellX, cellZ, metadata)) {
                    if (!authored) return Optional.empty();
                } else if (authored) {
                    return Optional.empty();
                } else {
                    // The surface sits one block under the walking height. Stairs ascend opposite
                    // to the walking direction, back toward the building.
                    surface.add(new SurfaceCell(new CityBlockPoint(
                            originX + cellX, localY - 1, originZ + cellZ),
                            descending ? SurfaceKind.PEDESTRIAN_STAIR : SurfaceKind.LEVEL,
                            descending ? Optional.of(opposite(direction)) : Optional.empty(),
                            road.clearanceBlocks()));
                }
            }
        }
        // The corridor must have reached the sidewalk and must finish at ground level plus one,
        // standing on the road surface.
        if (access == null || J17Lists.last(centerline).traversalPosition().y()
                != road.groundLevel() + 1) return Optional.empty();
        // The authored entrance uses the same vertical base as the frontage, and the final
        // centreline block serves as the road access position.
        return Optional.of(new ConnectionPlan(
                placement.placementId(), candidate.buildingId(), metadata.entranceAnchorId(),
                absolute(originX, originZ, road.groundLevel() + verticalOffset, metadata.entrancePoint()),
                metadata.entranceDirection(), metadata.frontageId(), entrance,
                direction, road.profileId(), pedestrianWidth, verticalOffset, access,
                J17Lists.last(centerline).traversalPosition(), centerline, surface));
    }

    /**
     * Inclusive bounds test in lot-local X and Z; source Y is ignored.
     */
    private static boolean insideSource(
            int localX, int localZ, CityBuildingCandidate.BuildingAccessMetadata metadata) {
        return localX >= metadata.sourceMinimum().x()
                && localX <= metadata.sourceMaximum().x()
                && localZ >= metadata.sourceMinimum().z()
                && localZ <= metadata.sourceMaximum().z();
    }

    /**
     * Tests the cell's position within its 16-block tile. For example, a non-aligned NORTH case
     * with width 4 accepts floorMod(z, 16) >= 12, so z = -1 (residue 15) passes.
     */
    private static boolean onApproachSidewalk(
            int localX, int localZ, PrimaryTraderSite.Direction direction, RoadGeometry road) {
        if (road.alignAuthoredRoadPlane()) {
            return switch (direction) {
                case NORTH -> Math.floorMod(localZ, 16) >= 11;
                case SOUTH -> Math.floorMod(localZ, 16) <= 3;
                case EAST -> Math.floorMod(localX, 16) <= 3;
                case WEST -> Math.floorMod(localX, 16) >= 11;
            };
        }
        int width = road.sidewalkWidth();
        return switch (direction) {
            case NORTH -> Math.floorMod(localZ, 16) >= 16 - width;
            case SOUTH -> Math.floorMod(localZ, 16) < width;
            case EAST  -> Math.floorMod(localX, 16) < width;
            case WEST  -> Math.floorMod(localX, 16) >= 16 - width;
        };
    }

    private static PrimaryTraderSite.Direction opposite(PrimaryTraderSite.Direction direction) {
        return switch (direction) {
            case NORTH -> PrimaryTraderSite.Direction.SOUTH;
            case SOUTH -> PrimaryTraderSite.Direction.NORTH;
            case EAST -> PrimaryTraderSite.Direction.WEST;
            case WEST -> PrimaryTraderSite.Direction.EAST;
        };
    }

    /**
     * Adds the lot's world block origin to X and Z, and the chosen vertical base to the local Y.
     */
    private static CityBlockPoint absolute(
            int originX, int originZ, int groundLevel, CityBuildingCandidate.LocalPoint local) {
        return new CityBlockPoint(
                originX + local.x(), groundLevel + local.y(), originZ + local.z());
    }
}
