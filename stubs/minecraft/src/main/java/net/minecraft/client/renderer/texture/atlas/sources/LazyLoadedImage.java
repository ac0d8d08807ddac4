// Stand-in for net.minecraft.client.renderer.texture.atlas.sources.LazyLoadedImage (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture.atlas.sources;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * An image read from a resource the first time it is asked for and shared by a known number of
 * users; it is closed when the last of them releases it.
 */
public class LazyLoadedImage {
    private final ResourceLocation id;
    private final Resource resource;
    private int referenceCount;
    private NativeImage image;

    public LazyLoadedImage(ResourceLocation id, Resource resource, int referenceCount) {
        this.id = id;
        this.resource = resource;
        this.referenceCount = referenceCount;
    }

    public synchronized NativeImage m_266167_() throws IOException {
        if (image == null) {
            try (InputStream stream = resource.m_215507_()) {
                image = NativeImage.read(stream);
            }
        }
        return image;
    }

    public synchronized void m_266458_() {
        referenceCount--;
        if (referenceCount <= 0 && image != null) {
            image.close();
            image = null;
        }
    }

    public ResourceLocation id() {
        return id;
    }
}
