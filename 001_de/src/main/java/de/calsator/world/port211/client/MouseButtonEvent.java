/*
 * Pairs a screen position with the button it concerns; the int constructor wraps the button number
 * in MouseButtonInfo, and button() unwraps it again.
 */
package de.calsator.world.port211.client;

/**
 * A mouse button press or release at a screen position (the newer API's
 * {@code MouseButtonEvent}).
 */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {

    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, new MouseButtonInfo(button));
    }

    /** The GLFW button number: 0 left, 1 right, 2 middle. */
    public int button() {
        return buttonInfo.button();
    }

    /** Which button the event is about. */
    public record MouseButtonInfo(int button) {
    }
}
