// Stand-in for net.minecraft.client.player.Input (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.player;

/** The movement keys held this tick, and the impulses they give. */
public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    /** Sets the held keys and works out the impulses (forward minus back, left minus right). */
    public void set(boolean up, boolean down, boolean left, boolean right, boolean jumping, boolean shiftKeyDown) {
        f_108568_ = up;
        f_108569_ = down;
        f_108570_ = left;
        f_108571_ = right;
        f_108572_ = jumping;
        f_108573_ = shiftKeyDown;
        f_108567_ = up == down ? 0.0F : up ? 1.0F : -1.0F;
        f_108566_ = left == right ? 0.0F : left ? 1.0F : -1.0F;
    }
}
