/*
 * Builds the side sprites for a BASE ground family while the atlas is stitched, and matches baked
 * top quads to one of four texture rotations. The sprite source reads a top and a side texture,
 * both required to be opaque RGBA 32x32. For each quarter turn of the top it composes images whose
 * rows above a per-column cap depth come from the rotated top and whose lower rows come from the
 * side texture. Each image is registered under spriteId or wholeSpriteId inside a one-shot loader.
 * topRotation runs the same rotation mapping on a quad's UVs to find which turn it uses.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.Colors201;
import de.quavero.dtc.biomes.client.render.port211.Sprites201;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Generates side sprites for BASE ground: per top rotation either eight half-width edge strips or,
 * with {@code wholeFace}, four whole-face sprites. The rotated top texture forms a cap above the
 * side texture.
 */
public record DtcBaseGroundSideSource(
        ResourceLocation top,
        ResourceLocation side,
        ResourceLocation output,
        boolean wholeFace) implements SpriteSource {
        /**
         * This three-argument form gives the strip layout: wholeFace is false, the same default
         * the codec uses when whole_face is absent.
         */
        public DtcBaseGroundSideSource(
            ResourceLocation top, ResourceLocation side, ResourceLocation output) { this(top, side, output, false); }

    public static final ResourceLocation TYPE_ID =
            ResourceLocation.fromNamespaceAndPath("b7_biomes", "base_ground_sides");
    /**
     * Four rotations times eight strips. It is used only as the initial capacity of the image
     * list, which also fits the sixteen whole-face images.
     */
    static final int SPRITE_COUNT = 32;
    /**
     * top, side and output are required ids; whole_face may be omitted and then reads as false.
     */
    public static final MapCodec<DtcBaseGroundSideSource> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    ResourceLocation.f_135803_.fieldOf("top").forGetter(DtcBaseGroundSideSource::top),
                    ResourceLocation.f_135803_.fieldOf("side")
                            .forGetter(DtcBaseGroundSideSource::side),
                            ResourceLocation.f_135803_.fieldOf("output").forGetter(DtcBaseGroundSideSource::output),
                            Codec.BOOL.optionalFieldOf("whole_face", false).forGetter(DtcBaseGroundSideSource::wholeFace))
                    .apply(
                            i, DtcBaseGroundSideSource::new));
    /**
     * This field is not final and is not set here, so m_260850_ returns null until something
     * assigns it.
     */
    public static SpriteSourceType TYPE;

    @Override
    public SpriteSourceType m_260850_() {
        return TYPE;
    }

    /**
     * Builds a strip sprite id and throws IllegalArgumentException unless the rotation is 0..3 and
     * the strip is 0..7. The suffix is added to output's path: output b7_biomes:block/x with top 2
     * and side 5 gives b7_biomes:block/x/rotation_2/side_5.
     */
    static ResourceLocation spriteId(ResourceLocation output, int top, int side) {
        if (top < 0 || top > 3 || side < 0 || side > 7)
            throw new IllegalArgumentException("Invalid BASE edge"); return 
            output.m_266382_(
            "/rotation_" + top + "/side_" + side);
    }

    /**
     * There are only four faces per rotation, so side is limited to 0..3, and the path segment is
     * whole_rotation_ instead of rotation_.
     */
    static ResourceLocation wholeSpriteId(ResourceLocation output, int top, int side) {
        if (top < 0 || top > 3 || side < 0 || side > 3)
            throw new IllegalArgumentException("Invalid whole BASE edge");
        return output.m_266382_("/whole_rotation_" + top + "/side_" + side);
    }

    /**
     * Every image is generated before any is registered, so a family is either complete in the
     * atlas or absent from it.
     */
    @Override
    public void m_260891_(ResourceManager resources, SpriteSource.Output topSprites) {
        List<NativeImage> textures = new ArrayList<>(SPRITE_COUNT);
        int count = wholeFace ? 4 : 8;
        // try-with-resources frees both source images when generation ends or fails; the generated
        // images are separate allocations.
        try (NativeImage top = read(resources, this.top); NativeImage side = read(resources, this.side)) {
            validate(top);
            validate(side);
            for (int rotation = 0; rotation < 4; rotation++)
                for (int edge = 0; edge < count; edge++)
                    textures.add(wholeFace ? generateWhole(top, side, rotation, edge)
                            : generate(top, side, rotation, edge));
        } catch (Exception exception) {
            // Skip this family instead of failing the whole atlas build.
            textures.forEach(NativeImage::close);
            // No sprite of this family is output in this case, and the images made before the
            // failure have already been closed.
            LogUtils.getLogger().warn("Skipping unavailable/unsupported DTC BASE-side family {}", output, exception);
            return;
        }
        for (int rotation = 0; rotation < 4; rotation++)
            for (int edge = 0; edge < count; edge++) {
                ResourceLocation sprite =
                        wholeFace ? wholeSpriteId(output, rotation, edge) : spriteId(output, rotation, edge);
                // Each image passes to its own ImageLoader. The index rotation * count + edge
                // follows the rotation-major fill order: strip rotation 1, edge 3 is at 1*8+3 =
                // 11.
                topSprites.m_260840_(
                        sprite, new ImageLoader(sprite, textures.get(rotation * count + edge)));
            }
    }

    private static NativeImage read(ResourceManager resources, ResourceLocation id)
            throws IOException {
        return DtcGroundMaterialImages.read(resources, id);
    }

    /**
     * The generators index 0..31 on both axes. This check rejects a wrong format or size, then any
     * pixel whose alpha, read through Colors201.fromArgb32, is not 255.
     */
    static void validate(NativeImage image) {
        if (image.m_85102_() != NativeImage.Format.RGBA
                || image.m_84982_() != 32
                || image.m_85084_() != 32)
            throw new IllegalArgumentException("BASE-side input must be RGBA 32x32");
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                if (FastColor.ARGB32.m_13655_(Colors201.fromArgb32(image.m_84985_(x, y))) != 255)
                    throw new IllegalArgumentException("BASE-side input must be opaque");
    }

    /**
     * Builds one 16x32 strip. Edges 2k and 2k+1 share a mapping and differ only in which half of
     * the 32-wide texture they sample.
     */
    static NativeImage generate(NativeImage top, NativeImage side, int rotation, int edge) {
        // The returned id is discarded. The call only reuses spriteId's range check, so a bad
        // rotation or edge fails before any native image is allocated.
        spriteId(TYPE_ID, rotation, edge);
        NativeImage result =
                new NativeImage(NativeImage.Format.RGBA, 16, 32, false);
                try { int min = 31;
            for (int face = 0; face < 16; face++) {
                // Even edges use texture columns 0..15 and odd edges use 16..31. For edge 1 and
                // face 2, u = 2 + 16 = 18, and the side texture is read mirrored at 31 - 18 = 13;
                // edges 2..5 read it at u itself.
                int u = face + (edge & 1) * 16;
                // The side texture column follows the mirrored orientation of the edge.
                int sideU = edge >= 2 && edge < 6 ? u : min - u;
                int depth = DtcStoneSideSource.capDepth(u, 0);
                for (int y = 0; y < 32; y++) {
                    // Position in the top square before rotation: edges 0,1 read (u, y), 2,3 read
                    // (u, 31 - y), 4,5 read (y, u), and 6,7 read (31 - y, u). As y grows, each
                    // pair moves inward from a different border of the top square.
                    int localU = edge < 4 ? u : edge < 6 ? y : min - y;
                    int localV = edge < 2 ? y : edge < 4 ? min - y : u;
                    int sourceU = rotateU(rotation, localU, localV, min);
                    int sourceV = rotateV(rotation, localU, localV, min);
                    result.m_84988_(
                            face,
                            y,
                                    Colors201.fromArgb32(y < depth
                                    ? Colors201.fromArgb32(top.m_84985_(sourceU, sourceV))
                                    : Colors201.fromArgb32(side.m_84985_(sideU, y))));
                }
            }       return result;
        } catch (RuntimeException exception) {
            // A partial result never reaches the caller, so its native buffer is freed here before
            // rethrowing.
            result.close();
            throw exception;
        }
    }

    /**
     * Builds one 32x32 image per face across all 32 columns. It validates its inputs again, so it
     * also works when called directly rather than through m_260891_.
     */
    static NativeImage generateWhole(NativeImage top, NativeImage side, int rotation, int edge) {
        wholeSpriteId(TYPE_ID, rotation, edge);
        validate(top);
        validate(side);
        NativeImage result =
                new NativeImage(
                        NativeImage.Format.RGBA, 32, 32, false);
        try {
        int min = 31;
        for (int x = 0; x < 32; x++) {
            // Edges 0 and 1 mirror the column (x = 0 gives u = 31), and the others use x directly.
            // u drives the cap depth and the top sample, while the side texture is always read at
            // the unmirrored x.
            int u = edge == 0 || edge == 1 ? min - x : x;
            int depth = DtcStoneSideSource.capDepth(u, 0);
            for (int y = 0; y < 32; y++) {
                // Start point in the top square: edge 0 reads (u, y), 1 reads (31 - y, u), 2 reads
                // (u, 31 - y), and 3 reads (y, u). For edge 1 at x = 0, y = 0, u is 31, so both
                // local coordinates are 31.
                int localU =
                        switch (edge) {
                            case 0, 2 -> u;
                            case 1 -> min - y;
                            default -> y;
                        };
                int localV =
                        switch (edge) {
                            case 0 -> y;
                            case 1, 3 -> u;
                            default -> min - y;
                        };
                int sourceU = rotateU(rotation, localU, localV, min);
                int sourceV = rotateV(rotation, localU, localV, min);
                result.m_84988_(
                        x,
                        y,
                        Colors201.fromArgb32(y < depth
                                        ? Colors201.fromArgb32(top.m_84985_(sourceU, sourceV))
                                        : Colors201.fromArgb32(side.m_84985_(x, y))));
            }
        }
            return result;
        } catch (RuntimeException exception) {
            result.close();
            throw exception;
        }
    }

    /**
     * Together with rotateV, this turns (u, v) by the given number of quarter turns inside a
     * square spanning 0..min. Rotation 1 maps (u, v) to (v, min - u), so with min 31 the pixel (0,
     * 5) is read from (5, 31). Every caller keeps rotation within 0..3.
     */
    private static int rotateU(int rotation, int u, int v, int min) {
        return switch (rotation) {
            case 0 -> u;
            case 1 -> v;
            case 2 -> min - u;
            case 3 -> min - v;
            default -> throw new AssertionError();
        };
    }

    private static int rotateV(int rotation, int u, int v, int min) {
        return switch (rotation) {
            case 0 -> v;
            case 1 -> min - u;
            case 2 -> min - v;
            case 3 -> u;
            default -> throw new AssertionError();
        };
    }

    /**
     * Returns 0..3, or -1 in any of these cases: the geometry is unsupported, the quad is wound
     * the other way, it is not a unit-step square in x and z, or its UVs match no rotation.
     */
    static int topRotation(BakedQuad quad) {
        if (!DtcCornerQuadGeometry.supported(quad)) {
            return -1;
        }
        Vector3fc first = quad.position(0);
        Vector3fc second = quad.position(1);
        Vector3fc third = quad.position(2);
        // This is the z/x cross product of the first two edges from corner 0. A zero result
        // (degenerate) or a negative one is rejected.
        if ((second.z() - first.z()) * (third.x() - first.x())
                        - (second.x() - first.x()) * (third.z() - first.z())
                <= 0f) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            var current = quad.position(i);
            var next = quad.position((i + 1) & 3);
            // Each pair of consecutive corners, wrapping from 3 back to 0 through & 3, must differ
            // by exactly 1 summed over x and z; the float comparison is exact.
            if (Math.abs(current.x() - next.x()) + Math.abs(current.z() - next.z()) != 1f) {
                return -1;
            }
        }
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        // The first rotation whose expected UVs equal the packed UVs at all four corners is
        // returned. Positions are cast to int and rotated in a 0..1 square: corner (1, 0) under
        // rotation 1 expects u at 0 and v at 1 - 1 = 0.
        for (int rotation = 0; rotation < 4; rotation++) {
            boolean matches = true;
            for (int corner = 0; corner < 4; corner++) {
                var position = quad.position(corner);
                long packed = quad.packedUV(corner);
                matches &=
                        UVPair.unpackU(packed)
                                        == Sprites201.u(
                                                sprite,
                                                rotateU(
                                                        rotation,
                                                        (int) position.x(),
                                                        (int) position.z(),
                                                        1))
                                && UVPair.unpackV(packed)
                                        == Sprites201.v(
                                                sprite,
                                                rotateV(
                                                        rotation,
                                                        (int) position.x(),
                                                        (int) position.z(),
                                                        1));
            }
            if (matches) {
                return rotation;
            }
        }
        return -1;
    }

    /**
     * The flag lets only one of get() and m_260986_ act on the image. The image therefore ends up
     * either owned by a SpriteContents or closed.
     */
    private record ImageLoader(
            ResourceLocation id, NativeImage image, AtomicBoolean consumed)
            implements SpriteSource.SpriteSupplier {
        private ImageLoader(ResourceLocation id, NativeImage image) {
            this(id, image, new AtomicBoolean());
        }

        @Nullable @Override
        public SpriteContents get() {
            // Later calls return null rather than wrap an image that has already been handed out.
            if (!consumed.compareAndSet(false, true)) {
                return null;
            }
            try {
                // The frame width follows the image, 16 for strips and 32 for whole faces, and the
                // height is fixed at 32.
                return new SpriteContents(
                        id,
                        new FrameSize(image.m_84982_(), 32),
                        image,
                        AnimationMetadataSection.f_119012_);
            } catch (RuntimeException exception) {
                image.close();
                throw exception;
            }
        }

        @Override
        public void m_260986_() {
            // The image is closed only if get() never claimed it; after a successful get() it
            // belongs to the SpriteContents.
            if (consumed.compareAndSet(false, true)) {
                image.close();
            }
        }
    }
}
