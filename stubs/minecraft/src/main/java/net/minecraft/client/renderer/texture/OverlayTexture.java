// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (hurt flash and white flash); NO_OVERLAY is neither. */
public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);
    public static final int f_118083_ = NO_OVERLAY;

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
