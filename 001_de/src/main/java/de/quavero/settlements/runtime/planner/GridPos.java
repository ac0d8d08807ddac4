/*
 * Integer grid cell that steps one cardinal direction with overflow-checked addition and sorts by
 * x, then by z.
 */
package de.quavero.settlements.runtime.planner;

public record GridPos(int x, int z) implements Comparable<GridPos> {
    public GridPos offset(CardinalDirection direction) {
        return new GridPos(Math.addExact(x, direction.stepX()), Math.addExact(z, direction.stepZ()));
    }

    @Override public int compareTo(GridPos o) {
        int byX = Integer.compare(x, o.x); return byX != 0 ? byX : Integer.compare(z, o.z);
    }
}
