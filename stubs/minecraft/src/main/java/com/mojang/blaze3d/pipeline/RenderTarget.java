// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (outside code that cannot be had here): a frame buffer kept in memory.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.NativeImage;

/** A frame buffer of a given size; without a GPU its pixels are a plain in-memory image. */
public class RenderTarget {
    public int width;
    public int height;
    private NativeImage pixels;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (pixels != null) {
            pixels.close();
        }
        this.pixels = new NativeImage(NativeImage.Format.RGBA, width, height, false);
    }

    public NativeImage pixels() {
        return pixels;
    }
}
