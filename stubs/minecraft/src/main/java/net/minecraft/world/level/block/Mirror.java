// Stand-in for net.minecraft.world.level.block.Mirror (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Mirroring of a structure: none, across the x axis (left-right) or the z axis (front-back). */
public enum Mirror implements net.minecraft.util.StringRepresentable {
    NONE("none"), LEFT_RIGHT("left_right"), FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) { this.id = id; }

    public String getSerializedName() { return id; }
    public String m_7912_() { return id; }

    public int mirror(int value, int segments) {
        int half = segments / 2;
        int v = value > half ? value - segments : value;
        return switch (this) {
            case FRONT_BACK -> (segments - v) % segments;
            case LEFT_RIGHT -> (half - v + segments) % segments;
            default -> value;
        };
    }
    public int m_54843_(int value, int segments) { return mirror(value, segments); }

    public Rotation getRotation(Direction d) {
        Direction.Axis axis = d.getAxis();
        return (this == LEFT_RIGHT && axis == Direction.Axis.Z) || (this == FRONT_BACK && axis == Direction.Axis.X)
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
    public Rotation m_54846_(Direction d) { return getRotation(d); }

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }
    public Direction m_54848_(Direction d) { return mirror(d); }
}
