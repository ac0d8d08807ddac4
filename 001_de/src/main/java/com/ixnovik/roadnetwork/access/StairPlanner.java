/*
 * Computes the tread blocks of a straight staircase from a lower landing up to a target height.
 * Direction supplies the unit x/z step. flight multiplies that step by the step number while
 * raising y by one per step, so a flight runs as far horizontally as it rises.
 */
package com.ixnovik.roadnetwork.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Plans a straight flight of stairs: one step per block forward and up, ascending toward a
 * horizontal direction.
 */
public final class StairPlanner {
    private StairPlanner() {}

    /** Horizontal directions; NORTH steps toward negative z, EAST toward positive x. */
    public enum Direction {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int stepX;
        private final int stepZ;

        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }

        public Direction opposite() {
            // Relies on the constants being declared clockwise, so adding two ordinals wraps to
            // the reverse: EAST (1) gives WEST (3).
            return values()[(ordinal() + 2) % 4];
        }

        /** The direction pointing from (fromX, fromZ) to an adjacent (toX, toZ). */
        public static Direction between(int fromX, int fromZ, int toX, int toZ) {
            for (Direction direction : values()) {
                // Only the four unit neighbours match. The same position or a diagonal one throws.
                if (fromX + direction.stepX == toX && fromZ + direction.stepZ == toZ) {
                    return direction;
                }
            }
            throw new IllegalArgumentException("positions are not horizontally adjacent");
        }
    }

    /** One step: the block the tread stands in. */
    public record Step(int x, int y, int z, Direction ascending) {}

    /**
     * The steps from the lower landing (exclusive) up to the upper height: each step one block
     * further toward the direction and one block higher. A rise of zero gives no steps.
     */
    public static List<Step> flight(int lowerX, int lowerY, int lowerZ, int upperY, Direction ascending) {
        Objects.requireNonNull(ascending, "ascending");
        int rise = upperY - lowerY;
        if (rise < 0) {
            throw new IllegalArgumentException("stairs ascend toward the upper landing");
        }
        // Step i sits i blocks ahead and i blocks higher. From (0,64,0) up to 67 facing EAST, the
        // treads are (1,65,0), (2,66,0) and (3,67,0), and the landing itself is left out.
        List<Step> steps = new ArrayList<>(rise);
        for (int i = 1; i <= rise; i++) {
            steps.add(new Step(lowerX + ascending.stepX() * i, lowerY + i, lowerZ + ascending.stepZ() * i, ascending));
        }
        return List.copyOf(steps);
    }
}
