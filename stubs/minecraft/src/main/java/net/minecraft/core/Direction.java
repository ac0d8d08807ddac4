// Stand-in for net.minecraft.core.Direction (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
    public static class AxisDirection {
    }
    public static class Plane {
    }
}
