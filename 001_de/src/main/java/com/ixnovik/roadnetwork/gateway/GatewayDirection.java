/*
 * Names the four sides a gateway opens to; each holds the one-block x and z step toward its side,
 * e.g. WEST moves x by -1.
 */
package com.ixnovik.roadnetwork.gateway;

/** The side of a city a gateway opens to; NORTH steps toward negative z, EAST toward positive x. */
public enum GatewayDirection {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int stepX;
    private final int stepZ;

    GatewayDirection(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    public int stepX() {
        return stepX;
    }

    public int stepZ() {
        return stepZ;
    }
}
