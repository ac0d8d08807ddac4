/*
 * Generates, from a palette of 2 to 9 ground materials and one side texture, 4×n×n side sprites of
 * 32×32 for the texture atlas: one per orientation and ordered pair of materials. Each sprite is
 * registered under the output id with a "/side_<code>" suffix. The codec and the compact
 * constructor both enforce the palette rule. The atlas override reads every input, builds each
 * image through generateValidated, then gives each image to a one-shot ImageLoader. Inputs are
 * closed once generation ends, and each generated image is owned by its loader.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;
import de.quavero.dtc.biomes.client.render.port211.Codecs201;
import de.quavero.dtc.biomes.client.render.port211.Colors201;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

public record DtcWholeGroundSideSource(
    List<ResourceLocation> materials,
    ResourceLocation sideTexture,
    ResourceLocation output,
    boolean mirroredUv) implements SpriteSource {
    public static final ResourceLocation TYPE_ID =
        ResourceLocation.fromNamespaceAndPath("b7_biomes", "whole_ground_sides");
    /**
     * Decoding checks the palette with validPalette, so bad data gives a DataResult error rather
     * than the constructor's exception; mirrored_uv may be omitted and then reads as false.
     */
    public static final MapCodec<DtcWholeGroundSideSource> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codecs201.validate(ResourceLocation.f_135803_.listOf(), list -> validPalette(list) ? DataResult.success(list)
                : DataResult.error(() -> "Whole-side palette requires 2..9 distinct materials"))
                .fieldOf("materials").forGetter(DtcWholeGroundSideSource::materials),
            ResourceLocation.f_135803_.fieldOf("side_texture").forGetter(DtcWholeGroundSideSource::sideTexture),
            ResourceLocation.f_135803_.fieldOf("output").forGetter(DtcWholeGroundSideSource::output),
            Codec.BOOL.optionalFieldOf("mirrored_uv", Boolean.FALSE).forGetter(DtcWholeGroundSideSource::mirroredUv))
        .apply(instance, DtcWholeGroundSideSource::new));
    /**
     * Returned by m_260850_; it stays null until some code assigns it.
     */
    public static SpriteSourceType TYPE;

    public DtcWholeGroundSideSource(List<ResourceLocation> materials, ResourceLocation sideTexture, ResourceLocation output) {
        this(materials, sideTexture, output, false);
    }

    /**
     * The list is copied before checking, so later changes to the caller's list cannot break the
     * 2..9 distinct rule; List.copyOf also rejects null entries.
     */
    public DtcWholeGroundSideSource {
        materials = List.copyOf(materials);
        if (!validPalette(materials)) {
            throw new IllegalArgumentException("Whole-side palette requires 2..9 distinct materials");
        }
        Objects.requireNonNull(sideTexture);
        Objects.requireNonNull(output);
    }

    /**
     * Duplicates show up as a smaller HashSet: [a, b, a] gives 2 against a list size of 3, so it
     * fails.
     */
    private static boolean validPalette(List<ResourceLocation> materials) {
        return materials.size() >= 2 && materials.size() <= 9
            && new HashSet<>(materials).size() == materials.size();
    }

    @Override
    public SpriteSourceType m_260850_() {
        return TYPE;
    }

    /**
     * Packs orientation and the ordered pair into one index, orientation first. With 3 materials,
     * orientation 2, a=1 and b=0 give 2*9 + 1*3 + 0 = 21. Codes run from 0 to 4n²-1, in the same
     * order the loops in m_260891_ fill the pooled list.
     */
    static int code(int materialCount, int orientation, int aIndex, int bIndex) {
        if (materialCount < 2 || materialCount > 9 || orientation < 0 || orientation > 3
            || aIndex < 0 || aIndex >= materialCount || bIndex < 0 || bIndex >= materialCount) {
            throw new IllegalArgumentException("Invalid whole-side recipe");
        }
        return orientation * materialCount * materialCount + aIndex * materialCount + bIndex;
    }

    static ResourceLocation spriteId(ResourceLocation output, int code) {
        // 324 is 4*9*9, the largest count a 9-material palette can produce.
        if (code < 0 || code >= 324) {
            throw new IllegalArgumentException("Invalid whole-side sprite code");
        }
        return output.m_266382_("/side_" + code);
    }

    @Override
    public void m_260891_(ResourceManager resourceManager, SpriteSource.Output output) {
        if (!DtcBiomesClientConfig.stitchGroundFamily(true)) return;
        // One sprite per orientation and ordered pair, so 3 materials give 36.
        int expectedCount = 4 * materials.size() * materials.size();
        ArrayList<NativeImage> inputs = new ArrayList<>(materials.size() + 1);
        ArrayList<NativeImage> pooled = new ArrayList<>(expectedCount);
        try {
            // Tops are read first and the side texture last, so tops is the first n entries and
            // side is the final one.
            for (ResourceLocation material : materials) inputs.add(read(resourceManager, material));
            inputs.add(read(resourceManager, sideTexture));
            inputs.forEach(DtcBaseGroundSideSource::validate);
            List<NativeImage> tops = inputs.subList(0, materials.size());
            NativeImage side = inputs.get(inputs.size() - 1);
            for (int orientation = 0; orientation < 4; orientation++) {
                for (int a = 0; a < materials.size(); a++) {
                    for (int b = 0; b < materials.size(); b++) {
                        pooled.add(generateValidated(tops, side, orientation, a, b, mirroredUv));
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure closes every image built so far and registers nothing, so the family is
            // all-or-nothing.
            pooled.forEach(NativeImage::close);
            LogUtils.getLogger().warn("Skipping unavailable/unsupported DTC whole-side family {}", output(), exception);
            return;
        } finally {
            // Inputs are closed on success as well; generated images hold their own pixels,
            // written from the inputs.
            inputs.forEach(NativeImage::close);
        }
        // Registration walks the same code order as generation, so pooled.get(code) is the sprite
        // for that code.
        for (int code = 0; code < expectedCount; code++) {
            ResourceLocation spriteId = spriteId(output(), code);
            output.m_260840_(spriteId, new ImageLoader(spriteId, pooled.get(code)));
        }
    }

    private static NativeImage read(ResourceManager resourceManager, ResourceLocation material) throws IOException {
        return DtcGroundMaterialImages.read(resourceManager, material);
    }

    static NativeImage generate(List<NativeImage> tops, NativeImage side, int orientation, int aIndex, int bIndex) {
        return generate(tops, side, orientation, aIndex, bIndex, false);
    }

    /**
     * Checks the recipe range through code, whose result is unused, and validates every image
     * before generating; the copy keeps the list stable during the call.
     */
    static NativeImage generate(List<NativeImage> tops, NativeImage side, int orientation, int aIndex, int bIndex, boolean mirroredUv) {
        List<NativeImage> materials = List.copyOf(tops);
        code(materials.size(), orientation, aIndex, bIndex);
        materials.forEach(DtcBaseGroundSideSource::validate);
        DtcBaseGroundSideSource.validate(side);
        return generateValidated(materials, side, orientation, aIndex, bIndex, mirroredUv);
    }

    /**
     * Each output column depth is one step along an edge of the top texture. Orientation 0 uses
     * row y=0, 1 column x=31, 2 row y=31 and 3 column x=0. temporal is the position along that
     * edge, reversed when the orientation is vertical XOR mirroredUv. For orientation 0 without
     * mirroring, depth 0 gives temporal 31, so sampling starts at (31, 0).
     */
    private static NativeImage generateValidated(List<NativeImage> tops, NativeImage side, int orientation,
        int aIndex, int bIndex, boolean mirroredUv) {
        NativeImage output = new NativeImage(NativeImage.Format.RGBA, 32, 32, false);
        try {
            for (int depth = 0; depth < 32; depth++) {
                boolean isVertical = orientation == 0 || orientation == 1;
                int temporal = isVertical ^ mirroredUv ? 31 - depth : depth;
                int topX = orientation == 1 ? 31 : orientation == 3 ? 0 : temporal;
                int topY = orientation == 0 ? 0 : orientation == 2 ? 31 : temporal;
                // Even orientations swap the pair before asking for the material at the edge
                // point; field is then used as an index into tops.
                int topA = (orientation & 1) == 0 ? bIndex : aIndex;
                int topB = (orientation & 1) == 0 ? aIndex : bIndex;
                int field = DtcGroundTransitionSource.wholeMaterialAt(tops.size(), aIndex, topA, topB, bIndex, topX, topY);
                int boundary = DtcStoneSideSource.capDepth(temporal, field);
                for (int spatial = 0; spatial < 32; spatial++) {
                    // Going down the output column, x and y move inward from the sampled edge, so
                    // rows above boundary carry the top material on into the side.
                    int x = orientation == 1 ? 31 - spatial : orientation == 3 ? spatial : temporal;
                    int y = orientation == 0 ? spatial : orientation == 2 ? 31 - spatial : temporal;
                    // Top material above the cap boundary, side texture below it.
                    int material = Colors201.fromArgb32(spatial < boundary
                        ? Colors201.fromArgb32(tops.get(field).m_84985_(x, y))
                        : Colors201.fromArgb32(side.m_84985_(depth, spatial)));
                    // The side texture is sampled unrotated at (depth, spatial), the same spot as
                    // the output pixel.
                    output.m_84988_(depth, spatial, material);
                }
            }
            return output;
        } catch (RuntimeException exception) {
            output.close();
            throw exception;
        }
    }

    /**
     * Owns one generated image; consumed makes sure the image is used exactly once, either handed
     * to SpriteContents or closed.
     */
    private record ImageLoader(ResourceLocation id, NativeImage image, AtomicBoolean consumed) implements SpriteSource.SpriteSupplier {
        private ImageLoader(ResourceLocation id, NativeImage image) { this(id, image, new AtomicBoolean()); }

        @Override
        public @Nullable SpriteContents get() {
            // A second call returns null instead of reusing an image already given away.
            if (!consumed.compareAndSet(false, true)) return null;
            try { return new SpriteContents(id, new FrameSize(32, 32), image, AnimationMetadataSection.f_119012_); }
            catch (RuntimeException exception) { image.close(); throw exception; }
        }

        @Override
        public void m_260986_() {
            // Closes the image only if get never took it.
            if (consumed.compareAndSet(false, true)) image.close();
        }
    }
}
