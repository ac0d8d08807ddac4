// Stand-in for net.minecraft.world.level.block.Rotation (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Quarter turns around the vertical axis. */
public enum Rotation implements net.minecraft.util.StringRepresentable {
    NONE("none"), CLOCKWISE_90("clockwise_90"), CLOCKWISE_180("180"), COUNTERCLOCKWISE_90("counterclockwise_90");

    private final String id;

    Rotation(String id) { this.id = id; }

    public String getSerializedName() { return id; }
    public String m_7912_() { return id; }

    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) & 3]; }
    public Rotation m_55952_(Rotation other) { return getRotated(other); }

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) {
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
            default -> d;
        };
    }
    public Direction m_55954_(Direction d) { return rotate(d); }

    /** Rotates a 0..n-1 segment index (n segments per full turn). */
    public int rotate(int value, int segments) {
        return switch (this) {
            case CLOCKWISE_90 -> (value + segments / 4) % segments;
            case CLOCKWISE_180 -> (value + segments / 2) % segments;
            case COUNTERCLOCKWISE_90 -> (value + segments * 3 / 4) % segments;
            default -> value;
        };
    }
    public int m_55949_(int value, int segments) { return rotate(value, segments); }

    public static Rotation getRandom(net.minecraft.util.RandomSource random) { return values()[random.m_188503_(values().length)]; }
    public static Rotation m_221990_(net.minecraft.util.RandomSource random) { return getRandom(random); }
}
