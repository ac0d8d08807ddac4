package com.ixnovik.roadnetwork.roadsign;

import net.minecraft.core.Direction;

/**
 * Turns an anchor cell, a facing and an extra yaw into the block cells beside a sign.
 */
public final class RoadSignGeometry {

    /** Yaw magnitude from which a placement counts as angled. */
    public static final float MIN_YAW = 1.0F;

    private RoadSignGeometry() {}

    /** Whether {@code yaw} is off-axis enough to be treated as an angled placement. */
    public static boolean angled(float yaw) {
        // Yaws strictly between -1 and 1 degree count as square placements.
        return Math.abs(yaw) >= MIN_YAW;
    }

    /**
     * The cell at lateral {@code offset} and {@code depth} from an anchor, rotated from
     * {@code axis} by {@code yawDeg}, as {@code {x, z}}.
     */
    public static int[] column(int x, int z, Direction axis, float yawDeg,
                               double offset, double depth) {
        // Angle in degrees is the axis value from m_122435_ plus the yaw.
        double radians = Math.toRadians(axis.m_122435_() + yawDeg);
        double lateralX = Math.cos(radians);
        double lateralZ = Math.sin(radians);
        // The depth axis is the lateral axis turned 90 degrees.
        double depthX = -lateralZ;
        double depthZ = lateralX;
        // Adding 0.5 measures from the anchor's centre. Example: x = 10, lateral (1, 0), offset 1,
        // depth 0 gives 11.5, which floors to cell 11.
        double pillarX = x + 0.5 + lateralX * offset + depthX * depth;
        double pillarZ = z + 0.5 + lateralZ * offset + depthZ * depth;
        return new int[]{(int) Math.floor(pillarX), (int) Math.floor(pillarZ)};
    }

    /**
     * The cell {@code offset} steps to the side of an anchor, as {@code {x, z}}.
     *
     * <p>A right-angle placement steps along one horizontal axis; an angled one uses the
     * rounded column from {@link #column}.
     */
    public static int[] cell(int x, int z, Direction axis, float yawDeg, int offset) {
        // Square placements step in whole cells, so no floating-point rounding can shift them.
        if (!angled(yawDeg)) {
            Direction lateral = axis.m_122428_();
            return new int[]{
                    x + lateral.m_122429_() * offset,
                    z + lateral.m_122431_() * offset};
        }
        return column(x, z, axis, yawDeg, offset, 0.0);
    }
}
