/*
 * Angle helpers for a compass tape. They compute the bearing to a target relative to the viewer's
 * yaw, wrap angles into (-180, 180], ease an angle toward a target along the shortest arc, and map
 * an angle to a pixel offset.
 */
package de.quavero.settlements.runtime.client;

final class CompassMath {
    private CompassMath() {}

    static double relativeDegrees(double fromX, double fromZ, float yaw, double toX, double toZ) {
        // atan2 of the Z and X deltas gives a world angle, and subtracting 90 turns it into a
        // bearing where a target straight along +Z reads 0. For example, a target at (0, 1) seen
        // from (0, 0) with yaw 0 gives 0.
        double worldDegrees = Math.toDegrees(Math.atan2(toZ - fromZ, toX - fromX)) - 90.0D;
        return wrapDegrees(worldDegrees - yaw);
    }

    static double wrapDegrees(double degrees) {
        double result = degrees % 360.0D;
        // The remainder keeps the sign of the input, so both directions are corrected. For
        // example, -190 becomes 170 and 540 becomes 180.
        if (result <= -180.0D) result += 360.0D;
        if (result > 180.0D) result -= 360.0D;
        return result;
    }

    static double smoothDegrees(double current, double target, double blend) {
        double delta = wrapDegrees(target - current);
        return wrapDegrees(current + delta * clamp(blend, 0.0D, 1.0D));
    }

    static int compassOffset(double degrees, int halfTapeWidth) {
        // Angles beyond ±90 degrees are pinned to the tape's edge. For example, 45 degrees with a
        // half width of 50 gives an offset of 25.
        double clamped = clamp(degrees / 90.0D, -1.0D, 1.0D);
        return (int) Math.round(clamped * halfTapeWidth);
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
