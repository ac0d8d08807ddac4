// Stand-in for mcjty.lostcities.worldgen.lost.Transform (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost;

/** How a part is rotated or mirrored when it is placed. */
public enum Transform {
    ROTATE_NONE, ROTATE_90, ROTATE_180, ROTATE_270, MIRROR_X, MIRROR_Z;

    /** Local part coordinates (0 to 15) to chunk coordinates. */
    public int rotateX(int x, int z) {
        return switch (this) {
            case ROTATE_NONE, MIRROR_Z -> x;
            case ROTATE_90 -> 15 - z;
            case ROTATE_180, MIRROR_X -> 15 - x;
            case ROTATE_270 -> z;
        };
    }

    public int rotateZ(int x, int z) {
        return switch (this) {
            case ROTATE_NONE, MIRROR_X -> z;
            case ROTATE_90 -> x;
            case ROTATE_180, MIRROR_Z -> 15 - z;
            case ROTATE_270 -> 15 - x;
        };
    }
}
