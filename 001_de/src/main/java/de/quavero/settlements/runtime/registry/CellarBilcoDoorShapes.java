/*
 * Precomputes and serves the collision geometry of a sloped two-leaf cellar door that spans
 * several block parts. A static initializer covers each of the four horizontal hinge facings. For
 * every depth row and side it builds a stepped closed leaf, side-frame and deck enclosures, and an
 * open leaf tilted 45 degrees. It then combines enclosure and leaf into a per-part physical shape
 * for each open flag and damage state. Geometry is written in a north-facing pixel frame and
 * rotated by localBox, so the accessors only index cached arrays; the class also lists and tests
 * the block positions the opening leaves sweep.
 */
package de.quavero.settlements.runtime.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Static Cellar Bilco leaf, enclosure, exit-lane, and opening-path voxel shapes. */
final class CellarBilcoDoorShapes {
    /**
     * Converts pixel units, 0 to 16 per block, into the block units the box factory takes.
     */
    private static final double PIXEL = 1.0 / 16.0;
    private static final double CLOSED_SLOPE_RADIANS = Math.toRadians(22.5);
    /**
     * Roughly 0.4142 pixels of rise per pixel of depth, which gives a 22.5 degree slope.
     */
    private static final double CLOSED_RISE_PER_DEPTH_PIXEL = Math.tan(CLOSED_SLOPE_RADIANS);
    private static final double FRONT_HINGE_HEIGHT = 3.0;
    private static final double CLOSED_LEAF_HALF_THICKNESS = 0.5;
    /**
     * The deck lies just above the lower block's top, from 16.25 to 17.25 pixels, so the upper
     * part carries it.
     */
    private static final double BACK_DECK_BOTTOM = 16.25;
    private static final double BACK_DECK_TOP = 17.25;
    private static final double SIDE_FRAME_WIDTH = 2.0;
    private static final double FRONT_SILL_HEIGHT = 1.0;
    private static final double FRONT_SILL_DEPTH = 2.0;
    /**
     * Sloped leaves and frames become stairs of 2-pixel depth slices, eight boxes per row.
     */
    private static final double COLLISION_DEPTH_STEP = 2.0;
    private static final double OPEN_ANGLE_RADIANS = Math.toRadians(45.0);
    /**
     * At 45 degrees both factors are about 0.7071, so each pixel of leaf length moves the leaf
     * that far outward and that far up.
     */
    private static final double OPEN_OUTWARD_PER_LENGTH = Math.sin(OPEN_ANGLE_RADIANS);
    private static final double OPEN_UP_PER_LENGTH = Math.cos(OPEN_ANGLE_RADIANS);
    private static final double OPEN_LEAF_LENGTH = 15.5;
    private static final double OPEN_LEAF_HALF_THICKNESS = 0.5;
    /**
     * About 0.354 pixels: the half thickness projected onto each axis at 45 degrees, used to pad
     * every open-leaf box.
     */
    private static final double OPEN_THICKNESS_PROJECTION = OPEN_LEAF_HALF_THICKNESS * Math.sqrt(0.5);
    /**
     * The open leaf uses 4 depth slices times 8 length segments (0, 2, up to 14, then 14 to 15.5),
     * giving 32 boxes.
     */
    private static final double OPEN_DEPTH_STEP = 4.0;
    private static final double OPEN_LENGTH_STEP = 2.0;
    /**
     * Pivot of the left open leaf; the right leaf is mirrored to x = 14.
     */
    private static final double LEFT_HINGE_X = 2.0;

    /**
     * Arrays are indexed by horizontalIndex (0 to 3), then Depth ordinal, then column 0 for left
     * and 1 for right; a closed leaf spans the full width, so it has no column.
     */
    private static final VoxelShape[][] CLOSED_LEAVES =
            new VoxelShape[4][CellarBilcoDoorBlock.Depth.values().length];
    private static final VoxelShape[][][] LOWER_ENCLOSURES =
            new VoxelShape[4][CellarBilcoDoorBlock.Depth.values().length][2];
    private static final VoxelShape[][][] UPPER_ENCLOSURES =
            new VoxelShape[4][CellarBilcoDoorBlock.Depth.values().length][2];
    private static final VoxelShape[][][] OPEN_LEAVES =
            new VoxelShape[4][CellarBilcoDoorBlock.Depth.values().length][2];
    /**
     * Indexed by facing, Part ordinal, open flag (0 or 1) and damage ordinal, and filled at class
     * load so physical() is a plain lookup.
     */
    private static final VoxelShape[][][][] PHYSICAL_SHAPES =
            new VoxelShape[4][CellarBilcoDoorBlock.Part.values().length][2][DoorDamageState.values().length];

    static {
        // Only the four horizontal facings are visited, so every slot 0 to 3 gets filled.
        for (Direction horizontal : Direction.Plane.HORIZONTAL) {
            int hinge = horizontalIndex(horizontal);
            for (CellarBilcoDoorBlock.Depth depth : CellarBilcoDoorBlock.Depth.values()) {
                int row = depth.ordinal();
                CLOSED_LEAVES[hinge][row] = buildClosedLeaf(depth, horizontal);
                for (boolean right : new boolean[]{false, true}) {
                    int column = right ? 1 : 0;
                    LOWER_ENCLOSURES[hinge][row][column] = buildLowerEnclosure(depth, right, horizontal);
                    // buildUpperEnclosure ignores the side, so both columns hold the same deck.
                    UPPER_ENCLOSURES[hinge][row][column] = buildUpperEnclosure(depth, horizontal);
                    OPEN_LEAVES[hinge][row][column] = buildOpenLeaf(depth, right, horizontal);
                }
            }
            // Runs after the depth loop for this facing because each part reuses the enclosures
            // and leaves cached just above.
            for (CellarBilcoDoorBlock.Part part : CellarBilcoDoorBlock.Part.values()) {
                VoxelShape enclosure = part.upper()
                        ? UPPER_ENCLOSURES[hinge][part.depth().ordinal()][part.right() ? 1 : 0]
                        : LOWER_ENCLOSURES[hinge][part.depth().ordinal()][part.right() ? 1 : 0];
                for (boolean open : new boolean[]{false, true}) {
                    for (DoorDamageState damage : DoorDamageState.values()) {
                        VoxelShape physical = enclosure;
                        // Only lower parts outside the back row get a leaf; upper and back parts
                        // keep the bare enclosure.
                        if (!part.upper() && !part.back()) {
                            // An open leaf ignores damage, and an intact closed leaf comes from
                            // the cache; a damaged closed leaf is built here for each part, facing
                            // and state.
                            VoxelShape leaf = open
                                    ? OPEN_LEAVES[hinge][part.depth().ordinal()][part.right() ? 1 : 0]
                                    : damage == DoorDamageState.INTACT
                                    ? CLOSED_LEAVES[hinge][part.depth().ordinal()]
                                    : buildClosedDamagedLeaf(part.depth(), part.right(), horizontal, damage);
                            physical = Shapes.m_83110_(enclosure, leaf).m_83296_();
                        }
                        PHYSICAL_SHAPES[hinge][part.ordinal()][open ? 1 : 0][damage.ordinal()] = physical;
                    }
                }
            }
        }
    }

    private CellarBilcoDoorShapes() {
    }

    static VoxelShape closedLeaf(CellarBilcoDoorBlock.Depth depth, Direction hinge) {
        int index = horizontalIndex(hinge);
        // UP and DOWN map to -1, which returns an empty shape instead of indexing out of bounds.
        return index < 0 ? Shapes.m_83040_() : CLOSED_LEAVES[index][depth.ordinal()];
    }

    static VoxelShape enclosure(boolean upper, CellarBilcoDoorBlock.Depth depth, boolean right, Direction hinge) {
        int index = horizontalIndex(hinge);
        if (index < 0) {
            return Shapes.m_83040_();
        }
        return (upper ? UPPER_ENCLOSURES : LOWER_ENCLOSURES)[index][depth.ordinal()][right ? 1 : 0];
    }

    static VoxelShape openLeaf(CellarBilcoDoorBlock.Depth depth, boolean right, Direction hinge) {
        int index = horizontalIndex(hinge);
        return index < 0 ? Shapes.m_83040_() : OPEN_LEAVES[index][depth.ordinal()][right ? 1 : 0];
    }

    /** Enclosure plus leaf geometry; upper and back parts keep the enclosure only. */
    static VoxelShape physical(CellarBilcoDoorBlock.Part part, Direction hinge, boolean open) {
        // Delegates with INTACT.
        return physical(part, hinge, open, DoorDamageState.INTACT);
    }

    static VoxelShape physical(
            CellarBilcoDoorBlock.Part part, Direction hinge, boolean open, DoorDamageState damageState) {
        int index = horizontalIndex(hinge);
        // Same -1 guard as the other accessors.
        return index < 0
                ? Shapes.m_83040_()
                : PHYSICAL_SHAPES[index][part.ordinal()][open ? 1 : 0][damageState.ordinal()];
    }

    private static VoxelShape buildClosedDamagedLeaf(
            CellarBilcoDoorBlock.Depth depth, boolean right, Direction hinge, DoorDamageState damageState) {
        if (depth == CellarBilcoDoorBlock.Depth.BACK) {
            return Shapes.m_83040_();
        }
        // SMALL uses a 2-pixel half-gap over 4 pixels of depth; any other damaged state uses 4 and
        // 8.
        double clearanceApex = damageState == DoorDamageState.SMALL ? 2.0 : 4.0;
        double localDepth = damageState == DoorDamageState.SMALL ? 4.0 : 8.0;
        // The MIDDLE row loses its first localDepth pixels and the other rows lose their last
        // ones; for example SMALL on FRONT gives start 12 and end 16.
        double start = depth == CellarBilcoDoorBlock.Depth.MIDDLE ? 0.0 : 16.0 - localDepth;
        double end = depth == CellarBilcoDoorBlock.Depth.MIDDLE ? localDepth : 16.0;
        // The gap is centred on x = 8: 6 to 10 for SMALL, 4 to 12 otherwise.
        double continuousSpanStart = 8.0 - clearanceApex;
        double continuousSpanEnd = 8.0 + clearanceApex;
        VoxelShape shape = Shapes.m_83040_();
        double rowOrigin = depth.offset() * 16.0;
        for (double z = 0.0; z < 16.0; z += COLLISION_DEPTH_STEP) {
            double nextZ = Math.min(16.0, z + COLLISION_DEPTH_STEP);
            double frontY = hingeHeight(rowOrigin + z);
            double backY = hingeHeight(rowOrigin + nextZ);
            // A slice is damaged when it overlaps start to end; with start 12, slice 10–12 is not
            // (nextZ 12 is not above 12), while 12–14 and 14–16 are.
            boolean damaged = z < end && nextZ > start;
            // Undamaged slices keep the full width, and damaged ones keep the pieces on each side
            // of the gap; the guards skip a piece that would have no width.
            if (!damaged || continuousSpanStart > 0.0) {
                shape = Shapes.m_83110_(shape, localBox(
                        hinge, 0.0, frontY - CLOSED_LEAF_HALF_THICKNESS, z,
                        damaged ? continuousSpanStart : 16.0, backY + CLOSED_LEAF_HALF_THICKNESS, nextZ));
            }
            if (damaged && continuousSpanEnd < 16.0) {
                shape = Shapes.m_83110_(shape, localBox(
                        hinge, continuousSpanEnd, frontY - CLOSED_LEAF_HALF_THICKNESS, z,
                        16.0, backY + CLOSED_LEAF_HALF_THICKNESS, nextZ));
            }
        }
        return shape.m_83296_();
    }

    static VoxelShape stairPassageLane(Direction hinge) {
        // The lane runs x 3 to 13 over the 1-pixel sill for the full height and depth, between the
        // two 2-pixel side frames.
        return localBox(hinge, 3.0, FRONT_SILL_HEIGHT, 0.0,
                SIDE_FRAME_WIDTH + 11.0, 16.0, 16.0);
    }

    static VoxelShape playerExitLane(Direction hinge) {
        // Straddles the local front edge by 4 pixels each way and rises to 31 pixels, reaching
        // into the block above and the one in front.
        return localBox(hinge, 3.0, FRONT_SILL_HEIGHT, -4.0,
                SIDE_FRAME_WIDTH + 11.0, 31.0, 4.0);
    }

    /**
     * Blocks swept by the opening leaves: two side lanes at two heights, for both the given
     * position and the one behind it.
     */
    static List<BlockPos> openingSweepPositions(BlockPos firstPart, Direction hinge) {
        // Directions are taken relative to the hinge facing; the second depth starts from the
        // outward neighbour of firstPart.
        Direction right = hinge.m_122427_();
        Direction left = hinge.m_122428_();
        Direction outward = hinge.m_122424_();
        List<BlockPos> positions = new ArrayList<>(8);
        for (int depth = 0; depth < 2; depth++) {
            BlockPos depthOrigin = depth == 0 ? firstPart : firstPart.m_121945_(outward);
            BlockPos hingeLane = depthOrigin.m_121945_(right);
            BlockPos middleLane = depthOrigin.m_121945_(left);
            // Two steps to the right; hingeLane only serves to reach this position.
            BlockPos outerLane = hingeLane.m_121945_(right);
            positions.add(middleLane);
            positions.add(middleLane.m_7494_());
            positions.add(outerLane);
            positions.add(outerLane.m_7494_());
        }
        // Order per depth is middle lane, the block above it, outer lane, the block above it:
        // eight positions in total.
        return List.copyOf(positions);
    }

    /** True only when every sweep position passes the predicate. */
    static boolean openingSweepIsClear(
            BlockPos firstPart, Direction hinge, Predicate<BlockPos> clear) {
        // Stops at the first failing position, so later positions are never passed to the
        // predicate.
        for (BlockPos position : openingSweepPositions(firstPart, hinge)) {
            if (!clear.test(position)) {
                return false;
            }
        }
        return true;
    }

    private static VoxelShape buildClosedLeaf(CellarBilcoDoorBlock.Depth depth, Direction hinge) {
        if (depth == CellarBilcoDoorBlock.Depth.BACK) {
            return Shapes.m_83040_();
        }
        VoxelShape shape = Shapes.m_83040_();
        double rowOrigin = depth.offset() * 16.0;
        // Each box runs from the near-edge height minus 0.5 to the far-edge height plus 0.5, so
        // the stairs cover the slope; with rowOrigin 0, slice 0–2 spans y 2.5 to about 4.33.
        for (double z = 0.0; z < 16.0; z += COLLISION_DEPTH_STEP) {
            double nextZ = Math.min(16.0, z + COLLISION_DEPTH_STEP);
            shape = Shapes.m_83110_(shape, localBox(
                    hinge, 0.0, hingeHeight(rowOrigin + z) - CLOSED_LEAF_HALF_THICKNESS, z,
                    16.0, hingeHeight(rowOrigin + nextZ) + CLOSED_LEAF_HALF_THICKNESS, nextZ));
        }
        return shape.m_83296_();
    }

    private static VoxelShape buildLowerEnclosure(
            CellarBilcoDoorBlock.Depth depth, boolean right, Direction hinge) {
        // The side frame is a 2-pixel strip at the left or right edge.
        double minX = right ? 16.0 - SIDE_FRAME_WIDTH : 0.0;
        double maxX = right ? 16.0 : SIDE_FRAME_WIDTH;
        VoxelShape shape = Shapes.m_83040_();
        if (depth == CellarBilcoDoorBlock.Depth.BACK) {
            // The back-row frame is a full-depth post up to the underside of the deck.
            shape = localBox(hinge, minX, 0.0, 0.0, maxX, BACK_DECK_BOTTOM, 16.0);
        } else {
            double rowOrigin = depth.offset() * 16.0;
            for (double z = 0.0; z < 16.0; z += COLLISION_DEPTH_STEP) {
                double nextZ = Math.min(16.0, z + COLLISION_DEPTH_STEP);
                // Each step's top uses the far-edge height, so the frame reaches the leaf's centre
                // line across the whole slice.
                shape = Shapes.m_83110_(shape, localBox(
                        hinge, minX, 0.0, z, maxX, hingeHeight(rowOrigin + nextZ), nextZ));
            }
        }
        if (depth == CellarBilcoDoorBlock.Depth.FRONT) {
            // The front row adds a sill 1 pixel high and 2 pixels deep across the full width.
            shape = Shapes.m_83110_(shape, localBox(
                    hinge, 0.0, 0.0, 0.0, 16.0, FRONT_SILL_HEIGHT, FRONT_SILL_DEPTH));
        }
        return shape.m_83296_();
    }

    private static VoxelShape buildUpperEnclosure(CellarBilcoDoorBlock.Depth depth, Direction hinge) {
        // Only the back row has an upper deck.
        if (depth != CellarBilcoDoorBlock.Depth.BACK) {
            return Shapes.m_83040_();
        }
        // The upper part sits one block above the lower part, so the deck is shifted down by 16 pixels.
        return localBox(hinge, 0.0, BACK_DECK_BOTTOM - 16.0, 0.0, 16.0, BACK_DECK_TOP - 16.0, 16.0);
    }

    private static VoxelShape buildOpenLeaf(
            CellarBilcoDoorBlock.Depth depth, boolean right, Direction hinge) {
        if (depth == CellarBilcoDoorBlock.Depth.BACK) {
            return Shapes.m_83040_();
        }
        VoxelShape shape = Shapes.m_83040_();
        double rowOrigin = depth.offset() * 16.0;
        for (double z = 0.0; z < 16.0; z += OPEN_DEPTH_STEP) {
            double nextZ = Math.min(16.0, z + OPEN_DEPTH_STEP);
            double frontY = hingeHeight(rowOrigin + z);
            double backY = hingeHeight(rowOrigin + nextZ);
            for (double length = 0.0; length < OPEN_LEAF_LENGTH; length += OPEN_LENGTH_STEP) {
                double nextLength = Math.min(OPEN_LEAF_LENGTH, length + OPEN_LENGTH_STEP);
                // The leaf swings toward negative x about x = 2; for the last segment (14 to
                // 15.5), minX is about -9.31 and maxX about -7.54, inside the neighbouring block.
                double minX = LEFT_HINGE_X - nextLength * OPEN_OUTWARD_PER_LENGTH
                        - OPEN_THICKNESS_PROJECTION;
                double maxX = LEFT_HINGE_X - length * OPEN_OUTWARD_PER_LENGTH
                        + OPEN_THICKNESS_PROJECTION;
                if (right) {
                    // Mirrors about x = 8 by reflecting and swapping the bounds, so the right leaf
                    // reaches about x = 25.3.
                    double mirroredMinX = 16.0 - maxX;
                    maxX = 16.0 - minX;
                    minX = mirroredMinX;
                }
                shape = Shapes.m_83110_(shape, localBox(
                        hinge, minX,
                        frontY + length * OPEN_UP_PER_LENGTH - OPEN_THICKNESS_PROJECTION,
                        z, maxX,
                        backY + nextLength * OPEN_UP_PER_LENGTH + OPEN_THICKNESS_PROJECTION,
                        nextZ));
            }
        }
        return shape.m_83296_();
    }

    private static double hingeHeight(double pixelDepth) {
        // Linear in depth: 3 pixels at depth 0 and about 9.63 at depth 16.
        return FRONT_HINGE_HEIGHT + pixelDepth * CLOSED_RISE_PER_DEPTH_PIXEL;
    }

    private static int horizontalIndex(Direction hinge) {
        // The indices match the first array dimension; every other direction gives -1.
        return switch (hinge) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> -1;
        };
    }

    private static VoxelShape localBox(
            Direction hinge, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        double x0 = minX * PIXEL;
        double y0 = minY * PIXEL;
        double z0 = minZ * PIXEL;
        double x1 = maxX * PIXEL;
        double y1 = maxY * PIXEL;
        double z1 = maxZ * PIXEL;
        return switch (hinge) {
            // Boxes are authored facing NORTH, and the other cases rotate about the block centre
            // so that local z = 0 always lies on the hinge-facing edge; for example, EAST maps
            // local x 0–2, z 0–16 to world x 0–1, z 0–0.125.
            case NORTH -> Shapes.m_83048_(x0, y0, z0, x1, y1, z1);
            case EAST -> Shapes.m_83048_(1.0 - z1, y0, x0, 1.0 - z0, y1, x1);
            case SOUTH -> Shapes.m_83048_(1.0 - x1, y0, 1.0 - z1, 1.0 - x0, y1, 1.0 - z0);
            case WEST -> Shapes.m_83048_(z0, y0, 1.0 - x1, z1, y1, 1.0 - x0);
            default -> Shapes.m_83040_();
        };
    }
}
