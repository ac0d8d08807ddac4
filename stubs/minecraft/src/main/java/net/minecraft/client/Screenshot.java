// Stand-in for net.minecraft.client.Screenshot (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

/** Takes a copy of what a render target holds. */
public class Screenshot {
    private Screenshot() {
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage copy = new NativeImage(NativeImage.Format.RGBA, target.width, target.height, false);
        // Copies the target's stored pixels; the game instead reads the colour texture back from
        // the GPU.
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) {
                copy.setPixelRGBA(x, y, target.pixels().getPixelRGBA(x, y));
            }
        }
        return copy;
    }

    public static NativeImage m_92279_(RenderTarget target) {
        return takeScreenshot(target);
    }
}
