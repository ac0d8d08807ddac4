// Stand-in for net.minecraft.client.renderer.texture.SpriteContents (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.stream.IntStream;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

/** The pixels of one sprite: its name, frame size and image; the image holds one or more frames. */
public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    private final AnimationMetadataSection metadata;

    public SpriteContents(ResourceLocation name, FrameSize size, NativeImage image, AnimationMetadataSection metadata) {
        this.name = name;
        this.width = size.width();
        this.height = size.height();
        this.originalImage = image;
        this.metadata = metadata;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NativeImage image() {
        return originalImage;
    }

    public AnimationMetadataSection metadata() {
        return metadata;
    }

    /** The frames the image holds, counted across then down (one for a still sprite). */
    public IntStream getUniqueFrames() {
        // This stub counts every frame-sized cell of the image, so a 16 by 64 image with 16 by 16
        // frames gives 0 to 3; the game takes the frames from the animation that its metadata
        // builds.
        int across = Math.max(1, originalImage.getWidth() / width);
        int down = Math.max(1, originalImage.getHeight() / height);
        return IntStream.range(0, across * down);
    }

    @Override
    public void close() {
        originalImage.close();
    }

    public ResourceLocation m_246162_() {
        return name();
    }

    public int m_246492_() {
        return width();
    }

    public int m_245330_() {
        return height();
    }

    public IntStream m_245638_() {
        return getUniqueFrames();
    }
}
