// Stand-in for de.ixvenia.dtccore.client.GroundPackageControls (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client;

import java.util.Objects;

/**
 * Keys of the ground package controls (pick up / open a package lying on the ground). While a
 * package is targeted, its key presses belong to these controls and other keyboard dispatch is
 * blocked.
 */
public final class GroundPackageControls {
    /** A key press: GLFW key code, scan code and modifier bits. */
    public record KeyInput(int key, int scanCode, int modifiers) {}

    private static volatile boolean packageTargeted;
    private static volatile KeyInput boundKey = new KeyInput(70, 0, 0); // GLFW_KEY_F

    private GroundPackageControls() {}

    /** True when a package is targeted and the press is the package key. */
    public static boolean blocksKeyboardDispatch(KeyInput input) {
        Objects.requireNonNull(input, "input");
        KeyInput bound = boundKey;
        return packageTargeted && (input.key() == bound.key() && bound.key() != -1
                || bound.key() == -1 && input.scanCode() == bound.scanCode());
    }

    public static void setPackageTargeted(boolean targeted) {
        packageTargeted = targeted;
    }

    public static void bind(KeyInput key) {
        boundKey = Objects.requireNonNull(key, "key");
    }
}
