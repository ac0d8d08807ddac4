/*
 * Generates atlas sprites for one ground family from a palette of 2 to 9 distinct materials. The
 * materials are read once into shared ARGB arrays. The run then registers a Loader for 14 patterns
 * on every unordered pair, for four corners of each material and for 12 side caps of each
 * material. Each Loader builds its pixel array only when asked, turns it into SpriteContents
 * through an allocator and a factory, and answers at most once. If the config check fails or any
 * material fails to load, the family registers nothing.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;
import de.quavero.dtc.biomes.client.render.port211.Codecs201;
import de.quavero.dtc.biomes.client.render.port211.Colors201;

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

public record DtcGroundOverlaySource(List<ResourceLocation> materials, ResourceLocation output) implements SpriteSource {
    public static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath("b7_biomes", "ground_overlays");
    /**
     * The codec applies the same palette check as the constructor, so invalid data becomes a
     * DataResult error rather than a thrown exception.
     */
    public static final MapCodec<DtcGroundOverlaySource> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codecs201.validate(ResourceLocation.f_135803_.listOf(), values -> validPalette(values)
                    ? DataResult.success(List.copyOf(values))
                    : DataResult.error(() -> "Ground overlay palette requires 2..9 distinct materials")).fieldOf("materials")
                    .forGetter(DtcGroundOverlaySource::materials),
            ResourceLocation.f_135803_.fieldOf("output").forGetter(DtcGroundOverlaySource::output)
    ).apply(instance, DtcGroundOverlaySource::new));
    /**
     * Side length of every generated sprite, and the size that every material image must have
     * after loading.
     */
    static final int SIZE = 32;
    /**
     * 14 is every 4-bit corner mask except 0 and 15, which are the only masks a two-material split
     * can give.
     */
    private static final int PATTERNS = 14;
    static final ImageAllocator NATIVE_ALLOCATOR = () -> new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, false);
    static final SpriteFactory SPRITE_FACTORY = (sprite, image) -> new SpriteContents(
            sprite,
            new FrameSize(SIZE, SIZE),
            image,
            AnimationMetadataSection.f_119012_
    );
    /**
     * Returned as-is by m_260850_, so whatever this holds when the method is called is what that
     * method reports.
     */
    public static SpriteSourceType TYPE;

    public DtcGroundOverlaySource(List<ResourceLocation> materials, ResourceLocation output) {
        // Copying before validation means later changes to the caller's list cannot affect the
        // palette or bypass the check.
        List<ResourceLocation> copy = List.copyOf(Objects.requireNonNull(materials, "materials"));
        Objects.requireNonNull(output, "output");
        if (!validPalette(copy)) {
            throw new IllegalArgumentException("Ground overlay palette requires 2..9 distinct materials");
        }
        this.materials = copy;
        this.output = output;
    }

    private static boolean validPalette(List<ResourceLocation> values) {
        return values.size() >= 2
                && values.size() <= 9
                && new HashSet<>(values).size() == values.size();
    }

    @Override
    public SpriteSourceType m_260850_() {
        return TYPE;
    }

    /**
     * Example with 3 materials: 14*3*2/2 = 42 pair sprites, 4*3 = 12 corner sprites and 12*3 = 36
     * cap sprites, 90 in all. These counts match the registration loops below.
     */
    static int spriteCount(int materialCount) {
        return PATTERNS * materialCount * (materialCount - 1) / 2
                + 4 * materialCount
                + 12 * materialCount;
    }

    /**
     * The upper bound of 8 matches the largest index in a nine-material palette. The id is built
     * from output plus a suffix such as /pair_0_2_11.
     */
    static ResourceLocation pairId(ResourceLocation output, int first, int second, int pattern) {
        if (first < 0 || second <= first || second > 8
                || pattern < 1 || pattern > PATTERNS) {
            throw new IllegalArgumentException("Invalid ground pair recipe");
        }
        return output.m_266382_("/pair_" + first + "_" + second + "_" + pattern);
    }

    static ResourceLocation cornerId(ResourceLocation output, int material, int corner) {
        if (material < 0 || material > 8
                || corner < 0 || corner > 3) {
            throw new IllegalArgumentException("Invalid ground corner recipe");
        }
        return output.m_266382_("/corner_" + material + "_" + corner);
    }

    static ResourceLocation capId(ResourceLocation output, int material, int side, int mask) {
        if (material < 0 || material > 8
                || side < 0 || side > 3
                || mask < 1 || mask > 3) {
            throw new IllegalArgumentException("Invalid ground cap recipe");
        }
        return output.m_266382_("/cap_" + material + "_" + side + "_" + mask);
    }

    @Override
    public void m_260891_(ResourceManager resources, SpriteSource.Output output) {
        // The config check runs before anything is read, so a disabled family costs no texture
        // loading.
        if (!DtcBiomesClientConfig.stitchGroundFamily(false)) {
            return;
        }
        int[][] pixels = new int[materials.size()][];
        // One failing material skips the whole family with a warning, because every Loader needs
        // the full palette. Each image is closed right after its pixels are copied.
        try {
            for (int index = 0; index < materials.size(); index++) {
                try (NativeImage image = DtcGroundMaterialImages.read(resources, materials.get(index))) {
                    pixels[index] = pixels(image);
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("Skipping unavailable/unsupported DTC ground overlay family {}", this.output, e);
            return;
        }
        // Every Loader shares the same pixels arrays. This works because the pixel builders below
        // only read their inputs and always allocate new output arrays.
        for (int first = 0; first < materials.size(); first++) {
            for (int second = first + 1; second < materials.size(); second++) {
                for (int pattern = 1; pattern <= PATTERNS; pattern++) {
                    ResourceLocation id = pairId(this.output, first, second, pattern);
                    output.m_260840_(id, new Loader(id, Kind.PAIR, first, second, pattern, pixels));
                }
            }
        }
        for (int material = 0; material < materials.size(); material++) {
            for (int corner = 0; corner < 4; corner++) {
                ResourceLocation id = cornerId(this.output, material, corner);
                output.m_260840_(id, new Loader(id, Kind.CORNER, material, corner, 0, pixels));
            }
            for (int side = 0; side < 4; side++) {
                for (int mask = 1; mask <= 3; mask++) {
                    ResourceLocation id = capId(this.output, material, side, mask);
                    output.m_260840_(id, new Loader(id, Kind.CAP, material, side, mask, pixels));
                }
            }
        }
    }

    private static int[] pixels(NativeImage image) {
        // Arrays are indexed y * SIZE + x, which is the layout every pixel builder below assumes.
        if (image.m_84982_() != SIZE || image.m_85084_() != SIZE) {
            throw new IllegalArgumentException("Ground overlay material must be " + SIZE + "x" + SIZE);
        }
        int[] argb = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                argb[y * SIZE + x] = Colors201.fromArgb32(image.m_84985_(x, y));
            }
        }
        return argb;
    }

    static int[] pairPixels(int[] first, int[] second, int pattern) {
        int[] argb = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int offset = y * SIZE + x;
                argb[offset] = DtcGroundPartition.covers(pattern, x, y) ? first[offset] : second[offset];
            }
        }
        return argb;
    }

    /**
     * The alpha byte is forced to full on the pixels owned by the given corner and cleared
     * everywhere else, while the RGB bytes are kept. The sprite is therefore the material masked
     * down to that corner's region.
     */
    static int[] cornerPixels(int[] material, int corner) {
        int[] argb = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int offset = y * SIZE + x;
                argb[offset] = DtcGroundPartition.owner(x, y) == corner
                        ? material[offset] | 0xFF000000
                        : material[offset] & 0x00FFFFFF;
            }
        }
        return argb;
    }

    // Samples the material along one side edge; pixels within the cap depth of an enabled half stay opaque.
    static int[] capPixels(int[] material, int materialIndex, int side, int mask) {
        // Output column start walks along the edge, and output row across walks inward. mask bit 1
        // reveals the half whose edgeOwner is the side's first corner, and bit 2 reveals the other
        // half, so mask 3 reveals both. Example for side 2 at start 5: depth is 5, and row across
        // reads material pixel (5, 31 - across).
        int corner = DtcGroundPartition.firstCorner(side);
        int[] argb = new int[SIZE * SIZE];
        for (int start = 0; start < SIZE; start++) {
            int depth = side == 0 || side == 1
                    ? SIZE - 1 - start
                    : start;
            boolean reveal = (mask & (DtcGroundPartition.edgeOwner(side, depth) == corner
                    ? 1
                    : 2)) != 0;
            // The opaque band can vary with both the position along the edge and the material
            // index.
            int capDepth = DtcStoneSideSource.capDepth(depth, materialIndex);
            for (int across = 0; across < SIZE; across++) {
                int localX = side == 1
                        ? SIZE - 1 - across
                        : side == 3 ? across : depth;
                int localY = side == 0
                        ? across
                        : side == 2 ? SIZE - 1 - across : depth;
                int source = material[localY * SIZE + localX];
                argb[across * SIZE + start] = reveal && across < capDepth
                        ? source | 0xFF000000
                        : source & 0x00FFFFFF;
            }
        }
        return argb;
    }

    @Nullable
    static SpriteContents sprite(
            ResourceLocation id,
            int[] argb,
            ImageAllocator allocator,
            SpriteFactory factory
    ) {
        // On success, the image becomes part of the returned contents and is left open. It is
        // closed only when filling it or the factory throws, and in that case null is returned.
        NativeImage image = allocator.allocate();
        boolean failed = true;
        try {
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    image.m_84988_(x, y, Colors201.fromArgb32(argb[y * SIZE + x]));
                }
            }
            SpriteContents contents = factory.create(id, image);
            failed = false;
            return contents;
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Skipping DTC ground overlay sprite {}", id, e);
            return null;
        } finally {
            if (failed) {
                image.close();
            }
        }
    }

    /**
     * Builds a Loader over a single material array with an injected allocator and factory. The
     * indices 0, 0 select that array and corner 0.
     */
    static SpriteSource.SpriteSupplier cornerLoader(
            ResourceLocation id,
            int[] material,
            ImageAllocator allocator,
            SpriteFactory factory
    ) {
        return new Loader(id, Kind.CORNER, 0, 0, 0, new int[][]{material}, allocator, factory);
    }

    @FunctionalInterface
    interface ImageAllocator {
        NativeImage allocate();
    }

    @FunctionalInterface
    interface SpriteFactory {
        SpriteContents create(ResourceLocation id, NativeImage image);
    }

    private enum Kind {
        PAIR,
        CORNER,
        CAP
    }

    /**
     * first, second and third mean two materials and a pattern for PAIR, a material and a corner
     * for CORNER, and a material, a side and a mask for CAP. The material index of a CAP also
     * feeds capDepth.
     */
    private static final class Loader implements SpriteSource.SpriteSupplier {
        private final ResourceLocation id;
        private final Kind kind;
        private final int first;
        private final int second;
        private final int third;
        private final int[][] materials;
        private final ImageAllocator allocator;
        private final SpriteFactory factory;
        /**
         * Set by the first get or by m_260986_. Afterwards get returns null, so each Loader yields
         * at most one sprite.
         */
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Loader(
                ResourceLocation id,
                Kind kind,
                int first,
                int second,
                int third,
                int[][] materials
        ) {
            this(id, kind, first, second, third, materials, NATIVE_ALLOCATOR, SPRITE_FACTORY);
        }

        private Loader(
                ResourceLocation id,
                Kind kind,
                int first,
                int second,
                int third,
                int[][] materials,
                ImageAllocator allocator,
                SpriteFactory factory
        ) {
            this.id = id;
            this.kind = kind;
            this.first = first;
            this.second = second;
            this.third = third;
            this.materials = materials;
            this.allocator = allocator;
            this.factory = factory;
        }

        @Override
        @Nullable
        public SpriteContents get() {
            // compareAndSet lets exactly one caller through, even when several threads call at
            // once.
            if (!consumed.compareAndSet(false, true)) {
                return null;
            }
            int[] argb = switch (kind) {
                case PAIR -> pairPixels(materials[first], materials[second], third);
                case CORNER -> cornerPixels(materials[first], second);
                case CAP -> capPixels(materials[first], first, second, third);
            };
            return sprite(id, argb, allocator, factory);
        }

        @Override
        public void m_260986_() {
            consumed.set(true);
        }
    }
}
