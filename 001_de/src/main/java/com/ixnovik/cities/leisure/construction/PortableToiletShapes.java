/*
 * Builds the shapes for the lower and upper halves of a portable toilet from pixel box lists, and
 * precomputes four rotations for each variant. Each variant joins the shared WALLS with either the
 * seat box or the roof box, and adds DOOR when closed. The lower and open flags pick one of four
 * cached arrays, and the direction picks the rotation inside it. collision reads those caches.
 * previousCollision builds the same kind of shape from the thicker FLOOR_SEAT and ROOF boxes on
 * every call.
 */
package com.ixnovik.cities.leisure.construction;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class PortableToiletShapes {
    /**
     * Three boxes, each given as x1,y1,z1,x2,y2,z2 in pixels: one side wall at x 0..1, the other
     * at x 15..16, and the back at z 15..16. This leaves the z 0..1 front for DOOR.
     */
    static final double[] WALLS = {
            0, 0, 0, 1, 16, 16,
            15, 0, 0, 16, 16, 16,
            0, 0, 15, 16, 16, 16
    };
    static final double[] DOOR = {0, 0, 0, 16, 16, 1};
    /**
     * A floor slab one pixel thick plus a seat that starts at z 10.5. SEAT_COLLISION drops the
     * slab and starts the seat at z 11 instead.
     */
    static final double[] FLOOR_SEAT = {
            0, 0, 0, 16, 1, 16,
            1, 1, 10.5, 15, 8, 15
    };
    static final double[] ROOF = {0, 14.5, 0, 16, 16, 16};
    static final double[] SEAT_COLLISION = {1, 1, 11, 15, 8, 15};
    static final double[] ROOF_COLLISION = {0, 15.5, 0, 16, 16, 16};

    private static final VoxelShape[] LOWER_OPEN = rotations(concat(WALLS, SEAT_COLLISION));
    private static final VoxelShape[] LOWER_CLOSED = rotations(concat(WALLS, SEAT_COLLISION, DOOR));
    private static final VoxelShape[] UPPER_OPEN = rotations(concat(WALLS, ROOF_COLLISION));
    private static final VoxelShape[] UPPER_CLOSED = rotations(concat(WALLS, ROOF_COLLISION, DOOR));

    private PortableToiletShapes() {
    }

    /**
     * Reads one of four precomputed arrays, so no shape is built per call. index sends any
     * direction other than EAST, SOUTH or WEST to slot 0, the same slot as NORTH.
     */
    static VoxelShape collision(Direction direction, boolean lower, boolean open) {
        int index = index(direction);
        if (lower) return (open ? LOWER_OPEN : LOWER_CLOSED)[index];
        return (open ? UPPER_OPEN : UPPER_CLOSED)[index];
    }

    /**
     * Picks the box list the same way collision does, then rebuilds all four rotations on every
     * call and returns only one of them.
     */
    static VoxelShape previousCollision(Direction direction, boolean lower, boolean open) {
        double[] old = lower
                ? (open ? concat(WALLS, FLOOR_SEAT) : concat(WALLS, FLOOR_SEAT, DOOR))
                : (open ? concat(WALLS, ROOF) : concat(WALLS, ROOF, DOOR));
        return rotations(old)[index(direction)];
    }

    /**
     * Joins the arrays in argument order. With no arguments, or only empty parts, it returns a
     * zero-length array.
     */
    static double[] concat(double[]... parts) {
        int count = 0;
        for (double[] part : parts) count += part.length;
        double[] result = new double[count];
        int offset = 0;
        for (double[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    static int index(Direction direction) {
        return switch (direction) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Each rotation starts from a fresh Shapes.m_83040_() and folds in one rotated box per full
     * group of six values. The i + 5 bound skips a trailing group shorter than six. The combined
     * shape passes through m_83296_ before it is stored.
     */
    static VoxelShape[] rotations(double... values) {
        VoxelShape[] shapes = new VoxelShape[4];
        for (int rotation = 0; rotation < 4; rotation++) {
            VoxelShape shape = Shapes.m_83040_();
            for (int i = 0; i + 5 < values.length; i += 6) {
                shape = Shapes.m_83110_(shape, rotated(rotation, values[i], values[i + 1],
                        values[i + 2], values[i + 3], values[i + 4], values[i + 5]));
            }
            shapes[rotation] = shape.m_83296_();
        }
        return shapes;
    }

    /**
     * Turns a box about the block's vertical centre in quarter steps, and y never changes.
     * Example: DOOR (0,0,0,16,16,1) becomes x 15..16 at rotation 1, z 15..16 at rotation 2 and x
     * 0..1 at rotation 3, which follows index's EAST, SOUTH, WEST order.
     */
    private static VoxelShape rotated(int rotation, double x1, double y1, double z1,
                                      double x2, double y2, double z2) {
        return switch (rotation) {
            case 1 -> box(16 - z2, y1, x1, 16 - z1, y2, x2);
            case 2 -> box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            case 3 -> box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            default -> box(x1, y1, z1, x2, y2, z2);
        };
    }

    /**
     * Divides by 16, so pixel values 0..16 become one block's 0..1 range.
     */
    private static VoxelShape box(double x1, double y1, double z1,
                                  double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }
}
