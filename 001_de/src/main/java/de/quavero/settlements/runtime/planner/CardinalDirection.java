/*
 * Four horizontal directions, each with a unit X/Z step, plus rotation by quarter turns. Rotation
 * works by modular arithmetic over the declaration order, so opposite is two clockwise turns.
 */
package de.quavero.settlements.runtime.planner;

/**
 * Horizontal grid directions in clockwise order, starting north (-Z). The order matches
 * Geometry.QuarterRotation, so ordinals can be used as quarter turns.
 */
public enum CardinalDirection {
    /**
     * Steps are per-block offsets. Reordering these constants would change every rotation result.
     */
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int stepX;
    private final int stepZ;

    CardinalDirection(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    public int stepX() {
        return stepX;
    }

    public int stepZ() {
        return stepZ;
    }

    public CardinalDirection opposite() {
        return rotateClockwise(2);
    }

    /** Turns clockwise by the given number of quarter turns; negative turns go counter-clockwise. */
    public CardinalDirection rotateClockwise(int quarterTurns) {
        // floorMod keeps negative sums in range. For example, NORTH (0) turned by -1 gives
        // floorMod(-1, 4) = 3, which is WEST, and WEST (3) turned by 2 gives floorMod(5, 4) = 1,
        // which is EAST.
        return values()[Math.floorMod(ordinal() + quarterTurns, 4)];
    }
}
