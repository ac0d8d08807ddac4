/*
 * Immutable description of the seat spots of one block. The single and row factories build the
 * common shapes, and every path ends in the compact constructor, which copies the points and
 * rejects an empty list.
 */
package com.ixnovik.cities.leisure.seat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The seat spots of one block: a common seat height and the spots in model space (16ths of the
 * block, x east, z south, for a block facing north). `Sittables` rotates them by the block's facing.
 * A negative height puts the seat into the block below (the upper half of a two-block prop).
 */
public record SeatSpec(double heightPx, List<Point> points) {
    public SeatSpec {
        // List.copyOf freezes the list and throws on null elements, so later changes to the
        // caller's list never reach the spec.
        points = List.copyOf(Objects.requireNonNull(points, "seat points"));
        if (points.isEmpty()) {
            throw new IllegalArgumentException("A seat spec needs at least one seat point");
        }
    }

    /**
     * One spot. `faceRot` turns the sitter clockwise in quarter turns from the block's facing.
     */
    public record Point(double xPx, double zPx, int faceRot) {
    }

    /** One seat in the middle of the block. */
    public static SeatSpec single(double heightPx, int faceRot) {
        // 8 is the block centre in 16ths on both axes.
        return single(heightPx, 8, 8, faceRot);
    }

    /** One seat at the given spot. */
    public static SeatSpec single(double heightPx, double xPx, double zPx, int faceRot) {
        return new SeatSpec(heightPx, List.of(new Point(xPx, zPx, faceRot)));
    }

    /** A bench: seats side by side along x at a common depth `zPx`, all looking the same way. */
    public static SeatSpec row(double heightPx, double zPx, int faceRot, double... xsPx) {
        // Example: row(6, 4, 0, 3, 13) yields the points (3, 4) and (13, 4), both with faceRot 0.
        // Calling it with no x values passes an empty list, and the constructor throws.
        List<Point> points = new ArrayList<>(xsPx.length);
        for (double x : xsPx) {
            points.add(new Point(x, zPx, faceRot));
        }
        return new SeatSpec(heightPx, points);
    }
}
