// Stand-in for com.mojang.blaze3d.platform.NativeImage (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * An image held in memory as one int per pixel in ABGR order (as the game keeps them), read from
 * and written to PNG.
 */
public class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA(4),
        RGB(3),
        LUMINANCE_ALPHA(2),
        LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

    }

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    /**
     * The format and the useCalloc flag do not change storage here: every format keeps one int per
     * pixel in a Java array, and useCalloc is ignored, whereas the game's NativeImage allocates
     * native memory sized by the format's component count.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Could not load image: not a readable PNG");
        }
        NativeImage result = new NativeImage(Format.RGBA, image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                result.setPixelRGBA(x, y, argbToAbgr(image.getRGB(x, y)));
            }
        }
        return result;
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        return read(stream);
    }

    private static int argbToAbgr(int argb) {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
    }

    private void checkOpen() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(String.format(
                    "(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel in ABGR order. */
    public int getPixelRGBA(int x, int y) {
        // Unlike the game's NativeImage, which rejects getPixelRGBA on an image whose format is
        // not RGBA, this stub reads the pixel whatever the format.
        checkOpen();
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        checkOpen();
        pixels[index(x, y)] = abgr;
    }

    public void writeToFile(Path path) throws IOException {
        checkOpen();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argbToAbgr(pixels[index(x, y)]));
            }
        }
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        ImageIO.write(image, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = null;
    }

    public Format m_85102_() {
        return format();
    }

    public int m_84982_() {
        return getWidth();
    }

    public int m_85084_() {
        return getHeight();
    }

    public int m_84985_(int x, int y) {
        return getPixelRGBA(x, y);
    }

    public void m_84988_(int x, int y, int abgr) {
        setPixelRGBA(x, y, abgr);
    }

    public void m_85066_(Path path) throws IOException {
        writeToFile(path);
    }
}
