// Stand-in for net.minecraft.core.Direction (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.StringRepresentable;

/** The six block faces. Horizontal order (2D data value): south, west, north, east. */
public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    public static final StringRepresentable.EnumCodec<Direction> CODEC = StringRepresentable.m_216439_(Direction::values);
    public static final StringRepresentable.EnumCodec<Direction> f_194527_ = CODEC;

    private static final Direction[] BY_3D = values();
    private static final Direction[] BY_2D = { SOUTH, WEST, NORTH, EAST };

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = normal;
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Axis getAxis() { return axis; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public String m_7912_() { return name; }
    public Direction getOpposite() { return BY_3D[oppositeIndex]; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case EAST -> NORTH;
            case SOUTH -> EAST;
            case WEST -> SOUTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** Clockwise seen from the positive end of the axis. */
    public Direction getClockWise(Axis around) {
        return switch (around) {
            case X -> this == WEST || this == EAST ? this : switch (this) {
                case NORTH -> DOWN; case DOWN -> SOUTH; case SOUTH -> UP; case UP -> NORTH; default -> this; };
            case Y -> this == UP || this == DOWN ? this : getClockWise();
            case Z -> this == NORTH || this == SOUTH ? this : switch (this) {
                case EAST -> DOWN; case DOWN -> WEST; case WEST -> UP; case UP -> EAST; default -> this; };
        };
    }

    public Direction getCounterClockWise(Axis around) {
        return getClockWise(around).getClockWise(around).getClockWise(around);
    }

    public float toYRot() { return (float) ((data2d & 3) * 90); }

    /**
     * A negative value wraps with floorMod here (-1 gives EAST), where Minecraft takes the
     * absolute value of the remainder (-1 gives UP).
     */
    public static Direction from3DDataValue(int v) { return BY_3D[Math.floorMod(v, BY_3D.length)]; }
    /**
     * A negative value wraps with floorMod here (-1 gives EAST), where Minecraft takes the
     * absolute value of the remainder (-1 gives WEST).
     */
    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, BY_2D.length)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        return switch (axis) {
            case X -> dir == AxisDirection.POSITIVE ? EAST : WEST;
            case Y -> dir == AxisDirection.POSITIVE ? UP : DOWN;
            case Z -> dir == AxisDirection.POSITIVE ? SOUTH : NORTH;
        };
    }
    public static Direction get(AxisDirection dir, Axis axis) { return fromAxisAndDirection(axis, dir); }
    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : BY_3D) {
            if (d.name.equals(name.toLowerCase(Locale.ROOT))) return d;
        }
        return null;
    }
    public static Direction fromNormal(int x, int y, int z) {
        for (Direction d : BY_3D) {
            if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        }
        return null;
    }
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Starting from negative infinity, the zero vector picks the first face, DOWN, here, where
        // Minecraft starts from Float.MIN_VALUE and returns NORTH when no dot product is above it.
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : BY_3D) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }
    public static Stream<Direction> stream() { return Arrays.stream(BY_3D); }
    public static Direction getRandom(net.minecraft.util.RandomSource random) { return BY_3D[random.m_188503_(BY_3D.length)]; }
    public static Direction m_235672_(net.minecraft.util.RandomSource random) { return getRandom(random); }

    public int m_122411_() { return get3DDataValue(); }
    public int m_122416_() { return get2DDataValue(); }
    public AxisDirection m_122421_() { return getAxisDirection(); }
    public Axis m_122434_() { return getAxis(); }
    public Vec3i m_122436_() { return getNormal(); }
    public int m_122429_() { return getStepX(); }
    public int m_122430_() { return getStepY(); }
    public int m_122431_() { return getStepZ(); }
    public String m_122433_() { return getName(); }
    public Direction m_122424_() { return getOpposite(); }
    public Direction m_122427_() { return getClockWise(); }
    public Direction m_122428_() { return getCounterClockWise(); }
    public Direction m_175362_(Axis around) { return getClockWise(around); }
    public Direction m_175364_(Axis around) { return getCounterClockWise(around); }
    public float m_122435_() { return toYRot(); }
    public static Direction m_122376_(int v) { return from3DDataValue(v); }
    public static Direction m_122407_(int v) { return from2DDataValue(v); }
    public static Direction m_122364_(double yRot) { return fromYRot(yRot); }
    public static Direction m_122387_(Axis axis, AxisDirection dir) { return fromAxisAndDirection(axis, dir); }
    public static Direction m_122390_(AxisDirection dir, Axis axis) { return get(dir, axis); }
    public static Direction m_122402_(String name) { return byName(name); }
    public static Direction m_122378_(int x, int y, int z) { return fromNormal(x, y, z); }
    public static Direction m_122372_(double x, double y, double z) { return getNearest(x, y, z); }

    @Override
    public String toString() { return name; }

    /** The three axes. */
    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public String getName() { return name; }
        public String getSerializedName() { return name; }
        public String m_7912_() { return name; }
        public String m_122477_() { return name; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public boolean m_122478_() { return isVertical(); }
        public boolean m_122479_() { return isHorizontal(); }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
        public Plane m_122475_() { return getPlane(); }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public int m_7863_(int x, int y, int z) { return choose(x, y, z); }
        public double m_6150_(double x, double y, double z) { return choose(x, y, z); }
        public static Axis byName(String name) {
            for (Axis a : values()) {
                if (a.name.equals(name)) return a;
            }
            return null;
        }
        public static Axis m_122473_(String name) { return byName(name); }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        @Override public String toString() { return name; }
    }

    /** Towards the positive or negative end of an axis. */
    public enum AxisDirection {
        POSITIVE(1, "Towards positive"), NEGATIVE(-1, "Towards negative");

        private final int step;
        private final String name;

        AxisDirection(int step, String name) {
            this.step = step;
            this.name = name;
        }

        public int getStep() { return step; }
        public int m_122540_() { return step; }
        public String getName() { return name; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
        public AxisDirection m_122541_() { return opposite(); }
        @Override public String toString() { return name; }
    }

    /** The horizontal or the vertical directions. */
    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[] { NORTH, EAST, SOUTH, WEST }, new Axis[] { Axis.X, Axis.Z }),
        VERTICAL(new Direction[] { UP, DOWN }, new Axis[] { Axis.Y });

        private final Direction[] faces;
        private final Axis[] axes;

        Plane(Direction[] faces, Axis[] axes) {
            this.faces = faces;
            this.axes = axes;
        }

        public Direction getRandomDirection(net.minecraft.util.RandomSource random) {
            return faces[random.m_188503_(faces.length)];
        }
        public Direction m_235690_(net.minecraft.util.RandomSource random) { return getRandomDirection(random); }
        public Axis getRandomAxis(net.minecraft.util.RandomSource random) { return axes[random.m_188503_(axes.length)]; }
        public Axis m_235688_(net.minecraft.util.RandomSource random) { return getRandomAxis(random); }
        @Override public boolean test(Direction d) { return d != null && d.getAxis().getPlane() == this; }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        public int length() { return faces.length; }
    }
}
