/*
 * Loads the ground material textures that the overlay builder cuts up, and checks them first. A
 * b7_biomes material under block/biome whose biome shares vanilla ground textures is sent to the
 * vanilla sand or snow texture instead. Animated textures are rejected. Each decoded image must be
 * RGBA, the expected size and fully opaque. Redirected 16x16 images are upscaled to
 * DtcGroundOverlaySource.SIZE by pixel doubling. Shared lets several users reference-count one
 * resource, so its image is decoded once on first get and closed on the last release.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import de.quavero.dtc.biomes.client.render.port211.Colors201;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

import org.jspecify.annotations.Nullable;

final class DtcGroundMaterialImages {
    private DtcGroundMaterialImages() {
    }

    /**
     * Only a b7_biomes location with exactly four path segments, block/biome/<biome>/<surface>, is
     * a candidate for redirection; anything else comes back unchanged. For example,
     * block/biome/desert/sand maps to minecraft:block/sand, while block/biome/desert/grass and
     * block/biome/jungle/sand stay as they are.
     */
    static ResourceLocation sourceTexture(ResourceLocation material) {
        if (!material.m_135827_().equals("b7_biomes")) {
            return material;
        }
        String[] path = material.m_135815_().split("/", -1);
        if (path.length != 4 || !path[0].equals("block") || !path[1].equals("biome")) {
            return material;
        }
        // These biomes reuse the vanilla sand and snow textures for their ground.
        boolean sharedSurface = switch (path[2]) {
            case "pine_forest", "burnt_forest", "radioactive_wasteland", "desert", "snow" -> true;
            default -> false;
        };
        return sharedSurface && (path[3].equals("sand") || path[3].equals("snow"))
                ? ResourceLocation.fromNamespaceAndPath("minecraft", "block/" + path[3])
                : material;
    }

    /**
     * The file is derived from the redirected location, so a shared-surface material loads the
     * vanilla texture file, not its own.
     */
    static ResourceLocation textureFile(ResourceLocation material) {
        return SpriteSource.f_266012_.m_245698_(sourceTexture(material));
    }

    /**
     * A resource that cannot be found becomes an IOException naming the file, so callers handle a
     * missing texture and a broken one the same way.
     */
    static NativeImage read(ResourceManager resources, ResourceLocation material) throws IOException {
        ResourceLocation file = textureFile(material);
        return read(resources.m_213713_(file).orElseThrow(() -> new IOException("Missing ground material " + file)), material);
    }

    private static NativeImage read(Resource resource, ResourceLocation material) throws IOException {
        // The check runs before decoding, so an animated texture is never read.
        if (resource.m_215509_().m_214059_(AnimationMetadataSection.f_119011_).isPresent()) {
            throw new IOException("Animated ground material is unsupported: " + textureFile(material));
        }
        NativeImage loaded;
        try (InputStream stream = resource.m_215507_()) {
            loaded = NativeImage.m_85058_(stream);
        }
        // Vanilla replacement textures are 16x16 and get upscaled to the material size.
        boolean scaleFailSafe = !sourceTexture(material).equals(material);
        int expectedSize = scaleFailSafe ? 16 : DtcGroundOverlaySource.SIZE;
        // The decoded image is closed here on a failed check because the caller never receives it.
        try {
            validate(loaded, expectedSize);
        } catch (RuntimeException e) {
            loaded.close();
            throw e;
        }
        if (!scaleFailSafe) {
            return loaded;
        }
        // The try-with-resources always closes the 16x16 source, while the scaled image is handed
        // to the caller on success and closed here only on failure. Halving each coordinate maps
        // every 2x2 block to one source pixel; for example, destination (5, 9) reads source (2,
        // 4).
        try (NativeImage source = loaded) {
            NativeImage scaled = new NativeImage(NativeImage.Format.RGBA, DtcGroundOverlaySource.SIZE, DtcGroundOverlaySource.SIZE, false);
            try {
                for (int y = 0; y < DtcGroundOverlaySource.SIZE; y++) {
                    for (int x = 0; x < DtcGroundOverlaySource.SIZE; x++) {
                        scaled.m_84988_(x, y, source.m_84985_(x >> 1, y >> 1));
                    }
                }
                return scaled;
            } catch (RuntimeException e) {
                scaled.close();
                throw e;
            }
        }
    }

    /**
     * The format and both dimensions must match, and then every pixel must pass the opacity check.
     * A single pixel that fails rejects the whole image.
     */
    private static void validate(NativeImage image, int expectedSize) {
        if (image.m_85102_() != NativeImage.Format.RGBA || image.m_84982_() != expectedSize || image.m_85084_() != expectedSize) {
            throw new IllegalArgumentException("Ground material must be RGBA " + expectedSize + "x" + expectedSize);
        }
        for (int y = 0; y < expectedSize; y++) {
            for (int x = 0; x < expectedSize; x++) {
                if (FastColor.ARGB32.m_13655_(Colors201.fromArgb32(image.m_84985_(x, y))) != 255) {
                    throw new IllegalArgumentException("Ground material must be fully opaque");
                }
            }
        }
    }

    /**
     * The count of holders is fixed at construction and must be positive. The image is decoded
     * lazily by the first get and closed when the count reaches zero. Both methods are
     * synchronized, so concurrent holders share one decode.
     */
    static final class Shared {
        private final ResourceLocation material;
        private final Resource resource;
        private int references;
        @Nullable
        private NativeImage image;

        Shared(ResourceLocation material, Resource resource, int references) {
            this.material = Objects.requireNonNull(material);
            this.resource = Objects.requireNonNull(resource);
            if (references <= 0) {
                throw new IllegalArgumentException("Positive image reference count required");
            }
            this.references = references;
        }

        synchronized NativeImage get() throws IOException {
            if (references == 0) {
                throw new IOException("Ground material was already released: " + material);
            }
            if (image == null) {
                image = read(resource, material);
            }
            return image;
        }

        /**
         * Releasing more times than the starting count throws. The release that reaches zero
         * closes the image, so any holder must stop using what get returned once it has released.
         */
        synchronized void release() {
            if (references == 0) {
                throw new IllegalStateException("Ground material released too often: " + material);
            }
            if (--references == 0 && image != null) {
                image.close();
                image = null;
            }
        }
    }
}
