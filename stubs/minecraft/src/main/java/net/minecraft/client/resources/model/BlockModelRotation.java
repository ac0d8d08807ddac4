// Stand-in for net.minecraft.client.resources.model.BlockModelRotation (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import org.joml.Quaternionf;

/** The 16 whole-model turns: x and y in quarter turns (y applied first, as seen from above clockwise). */
public enum BlockModelRotation implements ModelState {
    X0_Y0(0, 0), X0_Y90(0, 90), X0_Y180(0, 180), X0_Y270(0, 270),
    X90_Y0(90, 0), X90_Y90(90, 90), X90_Y180(90, 180), X90_Y270(90, 270),
    X180_Y0(180, 0), X180_Y90(180, 90), X180_Y180(180, 180), X180_Y270(180, 270),
    X270_Y0(270, 0), X270_Y90(270, 90), X270_Y180(270, 180), X270_Y270(270, 270);

    private final int x;
    private final int y;
    private final Quaternionf rotation;

    BlockModelRotation(int x, int y) {
        this.x = x;
        this.y = y;
        this.rotation = new Quaternionf()
                .rotateY((float) Math.toRadians(-y))
                .rotateX((float) Math.toRadians(-x));
    }

    public static BlockModelRotation by(int x, int y) {
        // Angles between quarter turns round down here, so by(45, 0) gives X0_Y0; the game's
        // lookup gives null for them.
        int xi = Math.floorMod(x, 360) / 90;
        int yi = Math.floorMod(y, 360) / 90;
        return values()[xi * 4 + yi];
    }

    public static BlockModelRotation m_119153_(int x, int y) {
        return by(x, y);
    }

    @Override
    public Quaternionf rotation() {
        return new Quaternionf(rotation);
    }

    public int xDegrees() {
        return x;
    }

    public int yDegrees() {
        return y;
    }
}
