// Stand-in for net.minecraft.client.MouseHandler (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

/** Where the mouse is (in window pixels) and whether it is grabbed by the game view. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    /**
     * Only sets the flag; the game's grabMouse and releaseMouse also switch the window's cursor
     * mode through GLFW.
     */
    public void setMouseGrabbed(boolean grabbed) {
        this.mouseGrabbed = grabbed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public double m_91589_() {
        return xpos();
    }

    public double m_91594_() {
        return ypos();
    }

    public boolean m_91600_() {
        return isMouseGrabbed();
    }
}
