/*
 * Generates 16x32 half-side sprites for stone that shows a material cap over rock, one sprite per
 * distinct edge recipe of a 2–8 material palette. `plan` enumerates every raw corner combination
 * and finds the edges where a non-zero corner meets a zero corner. It asks `DtcCornerGround` and
 * `DtcGroundTransitionSource` which corner owns each of 16 top-face columns, and deduplicates the
 * result into numbered `EdgeRecipe`s with center-slot masks. `m_260891_` looks up the material and
 * rock textures and registers one lazy `SideLoader` for each recipe code whose mask meets the
 * selected center slots. All loaders of a family share one `FamilyImages` and one rejected flag,
 * so the first validation or generation failure suppresses every later side of that family.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.render.port211.Codecs201;
import de.quavero.dtc.biomes.client.render.port211.Colors201;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.renderer.texture.atlas.sources.LazyLoadedImage;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Client-atlas source that generates 16x32 stone half-side sprites: a material
 * cap of varying depth on top of the rock texture, one sprite per active edge
 * recipe of the material palette.
 */
public record DtcStoneSideSource(List<ResourceLocation> materials, ResourceLocation rock,
        ResourceLocation output, boolean mirroredLower, List<Integer> centerSlots)
        implements SpriteSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Upper palette bound used by the codecs, the constructor, `plan` and `generate`; `EdgeRecipe`
     * slots must also stay below it.
     */
    private static final int MAX_MATERIAL_COUNT = 8;
    /**
     * The output is half as wide as the 32x32 inputs, so one side column covers one column of half
     * a tile.
     */
    static final int WIDTH = 16;
    static final int HEIGHT = 32;

    public static final ResourceLocation TYPE_ID =
            ResourceLocation.fromNamespaceAndPath("b7_biomes", "stone_sides");

    /**
     * Duplicate ids become a `DataResult` error here, while the constructor enforces the same rule
     * by throwing.
     */
    private static final Codec<List<ResourceLocation>> MATERIALS_CODEC = Codecs201.validate(
            Codecs201.listOf(ResourceLocation.f_135803_, 2, MAX_MATERIAL_COUNT),
            materials -> new HashSet<>(materials).size() == materials.size()
                    ? DataResult.success(materials)
                    : DataResult.error(() -> "Stone-side material IDs must be unique"));
    /**
     * Only the range 1..8 is checked here; whether a slot fits the actual palette size is checked
     * by `centerMask` in the constructor, so slot 5 with three materials decodes but then throws.
     */
    private static final Codec<List<Integer>> CENTER_SLOTS_CODEC = Codecs201.validate(
            Codecs201.listOf(Codec.intRange(1, MAX_MATERIAL_COUNT), 1, MAX_MATERIAL_COUNT),
            slots -> new HashSet<>(slots).size() == slots.size()
                    ? DataResult.success(slots)
                    : DataResult.error(() -> "Ground-side center slots must be unique"));

    /**
     * `mirrored_lower` defaults to false and `center_slots` to an empty list, which `centerMask`
     * treats as every slot of the palette.
     */
    public static final MapCodec<DtcStoneSideSource> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    MATERIALS_CODEC.fieldOf("materials").forGetter(DtcStoneSideSource::materials),
                    ResourceLocation.f_135803_.fieldOf("rock").forGetter(DtcStoneSideSource::rock),
                    ResourceLocation.f_135803_.fieldOf("output").forGetter(DtcStoneSideSource::output),
                    Codec.BOOL.optionalFieldOf("mirrored_lower", false)
                            .forGetter(DtcStoneSideSource::mirroredLower),
                    CENTER_SLOTS_CODEC.optionalFieldOf("center_slots", List.of())
                            .forGetter(DtcStoneSideSource::centerSlots))
                    .apply(instance, DtcStoneSideSource::new));

    /**
     * Returned by `m_260850_`; this class only reads it, so it has to be assigned before that
     * method is used.
     */
    public static SpriteSourceType TYPE;

    /**
     * Shorthand for no mirroring and every center slot.
     */
    public DtcStoneSideSource(List<ResourceLocation> materials,
            ResourceLocation rock,
            ResourceLocation output) {
        this(materials, rock, output, false);
    }

    public DtcStoneSideSource(List<ResourceLocation> materials,
            ResourceLocation rock,
            ResourceLocation output,
            boolean mirroredLower) {
        this(materials, rock, output, mirroredLower, List.of());
    }

    /**
     * Canonical constructor, reached by every other constructor and by `MAP_CODEC`.
     */
    public DtcStoneSideSource(List<ResourceLocation> materials,
            ResourceLocation rock,
            ResourceLocation output,
            boolean mirroredLower,
            List<Integer> centerSlots) {
        // `List.copyOf` also rejects null elements, so a list containing null fails here with
        // `NullPointerException`.
        List<ResourceLocation> copy = List.copyOf(Objects.requireNonNull(materials, "materials"));
        Objects.requireNonNull(rock, "rock");
        Objects.requireNonNull(output, "output");
        List<Integer> center = List.copyOf(Objects.requireNonNull(centerSlots, "centerSlots"));
        if (copy.size() < 2 || copy.size() > MAX_MATERIAL_COUNT
                || new HashSet<>(copy).size() != copy.size()) {
            throw new IllegalArgumentException("Ground-side source requires two to eight distinct "
                    + "materials");
        }
        // Called only for its checks and its result is discarded; it throws when a slot exceeds
        // the palette size or repeats, for example slot 4 with three materials.
        centerMask(copy.size(), center);
        this.materials = copy;
        this.rock = rock;
        this.output = output;
        this.mirroredLower = mirroredLower;
        this.centerSlots = center;
    }

    @Override
    public SpriteSourceType m_260850_() {
        return TYPE;
    }

    @Override
    public void m_260891_(ResourceManager resources, Output output) {
        // Rock goes last because `FamilyImages` treats the final image as rock and all earlier
        // ones as materials, in palette order.
        List<ResourceLocation> paths = new ArrayList<>(materials);
        paths.add(rock);
        List<ResourceLocation> imagePaths = new ArrayList<>(paths.size());
        List<Resource> imageResources = new ArrayList<>(paths.size());
        for (ResourceLocation logical : paths) {
            // Each logical id is mapped through `f_266012_.m_245698_` before lookup. The first
            // missing or animated input returns before any sprite is registered, so a family is
            // either complete or absent.
            ResourceLocation path = f_266012_.m_245698_(logical);
            Optional<Resource> resource = resources.m_213713_(path);
            if (resource.isEmpty() || unsupportedMetadata(resource.get(), path)) {
                LOGGER.warn("Skipping DTC stone-side family {}: unavailable/static input {}",
                        this.output, path);
                return;
            }
            imagePaths.add(path);
            imageResources.add(resource.get());
        }
        // The plan depends only on the palette size, so equal-sized families get identical recipe
        // codes.
        Plan plan = plan(materials.size());
        List<Integer> activeCodes = plan.activeCodes(centerSlots);
        FamilyImages images = new FamilyImages(imagePaths, imageResources, activeCodes.size(),
                mirroredLower);
        // One flag per family: it is set by the first loader that fails and read by all the
        // others.
        AtomicBoolean rejected = new AtomicBoolean();
        // Lazy source closure: no generated side is created at resource reload.
        // Every active recipe receives a distinct stable sprite id.
        for (int code : activeCodes) {
            // Ids use the recipe code itself, so filtering by center slots can leave gaps such as
            // `side_0` and `side_3`.
            ResourceLocation id = spriteId(this.output, code);
            output.m_260840_(id, new SideLoader(id, plan.recipes().get(code), images, rejected));
        }
    }

    /** Stable atlas id for one side recipe code. */
    static ResourceLocation spriteId(ResourceLocation output, int recipeCode) {
        // Negative codes, including the -1 that `Plan.code` returns for an unbound edge, are
        // refused, so no id is ever built for one.
        if (recipeCode < 0) {
            throw new IllegalArgumentException("Negative side recipe code");
        }
        return output.m_266382_("/side_" + recipeCode);
    }

    /**
     * Builds the deduplicated edge recipes of a palette, binds every tile edge
     * to its recipe code and records the center slots each recipe occurs with.
     */
    static Plan plan(int materialCount) {
        if (materialCount < 2 || materialCount > MAX_MATERIAL_COUNT) {
            throw new IllegalArgumentException("Ground-side plan palette must contain 2..8 materials");
        }
        // `occurrences` holds eight entries per tile code, one per edge; each entry is a bit mask
        // of the center slots seen on that edge.
        int tileCount = DtcGroundTransitionSource.tileCount(materialCount);
        int[] occurrences = new int[tileCount * 8];
        // Marks, per tile code and edge, the center slots that can show on that edge.
        for (int nw = 0; nw <= materialCount; nw++) {
            for (int ne = 0; ne <= materialCount; ne++) {
                for (int se = 0; se <= materialCount; se++) {
                    for (int sw = 0; sw <= materialCount; sw++) {
                        int[] corners = {nw, ne, se, sw};
                        for (int edge = 0; edge < 8; edge++) {
                            // Corner indices follow `corners` order, so 0=`nw`, 1=`ne`, 2=`se`,
                            // 3=`sw`. An edge counts only when its left corner is non-zero and its
                            // right corner is zero. For example, `{0,0,0,2}` on edge 0 has `sw`=2
                            // on the left and `ne`=0 on the right, so it is recorded with bit
                            // `1<<2`.
                            int left = switch (edge) {
                                case 0, 4 -> 3;
                                case 1, 6 -> 2;
                                case 2, 5 -> 1;
                                case 3, 7 -> 0;
                                default -> throw new AssertionError();
                            };
                            int right = switch (edge) {
                                case 0, 7 -> 1;
                                case 1, 5 -> 0;
                                case 2, 6 -> 3;
                                case 3, 4 -> 2;
                                default -> throw new AssertionError();
                            };
                            if (corners[left] == 0 || corners[right] != 0) {
                                continue;
                            }
                            // Each edge picks one of four tuples, and each tuple places the four
                            // corners at fixed nibble positions (0–8) of a packed value. For tuple
                            // 0, `nw`, `ne`, `se` and `sw` go to nibbles 0, 1, 3 and 4.
                            int tuple = switch (edge) {
                                case 0, 4 -> 0;
                                case 1, 6 -> 1;
                                case 2, 5 -> 3;
                                case 3, 7 -> 2;
                                default -> throw new AssertionError();
                            };
                            int[] tupleCorners = switch (tuple) {
                                case 0 -> new int[] {0, 1, 3, 4};
                                case 1 -> new int[] {1, 2, 4, 5};
                                case 2 -> new int[] {4, 5, 7, 8};
                                case 3 -> new int[] {3, 4, 6, 7};
                                default -> throw new AssertionError();
                            };
                            long packed = 0L;
                            for (int c = 0; c < 4; c++) {
                                // Four bits per corner are enough for corner values up to 8.
                                packed |= (long) corners[c] << (tupleCorners[c] * 4);
                            }
                            int tupleCode = DtcCornerGround.cornerCode(packed, tuple,
                                    materialCount);
                            // Every combination that reaches this point has passed the edge test,
                            // so a negative code from `cornerCode` is treated as an internal
                            // inconsistency rather than skipped.
                            if (tupleCode < 0) {
                                throw new IllegalStateException("Eligible raw tuple was rejected");
                            }
                            // The bit set is the non-zero left corner's value, so the mask records
                            // which materials appear as center on this tile code and edge.
                            occurrences[tupleCode * 8 + edge] |= 1 << corners[left];
                        }
                    }
                }
            }
        }
        int[] codeBindings = new int[occurrences.length];
        // -1 marks tile/edge pairs that never qualified; `Plan.code` returns that value unchanged.
        Arrays.fill(codeBindings, -1);
        LinkedHashMap<EdgeRecipe, Integer> deduplicated = new LinkedHashMap<>();
        List<Integer> deduplicatedCenterMasks = new ArrayList<>();
        for (int cell = 0; cell < tileCount; cell++) {
            // Decodes the tile code as four base-`materialCount` digits, with `corners[0]` most
            // significant. With three materials, cell 5 gives `{0,0,1,2}`.
            int scan = cell;
            int[] corners = new int[4];
            for (int c = 3; c >= 0; c--) {
                corners[c] = scan % materialCount;
                scan /= materialCount;
            }
            for (int edge = 0; edge < 8; edge++) {
                if (occurrences[cell * 8 + edge] == 0) {
                    continue;
                }
                // For each of the 16 columns, `selectOwner` picks the corner that owns the sampled
                // top-face point, and the recipe stores that corner's slot value.
                List<Integer> slots = new ArrayList<>(WIDTH);
                for (int tx = 0; tx < WIDTH; tx++) {
                    slots.add(corners[DtcGroundTransitionSource.selectOwner(
                            materialCount, corners[0], corners[1], corners[2], corners[3],
                            topX(edge, tx), topY(edge, tx))]);
                }
                EdgeRecipe recipe = new EdgeRecipe(edge, slots);
                // `LinkedHashMap` assigns codes 0, 1, 2… in first-seen cell-then-edge order.
                // Identical recipes from different tiles share one code, and their center masks
                // are OR-ed together.
                Integer code = deduplicated.get(recipe);
                if (code == null) {
                    code = deduplicated.size();
                    deduplicated.put(recipe, code);
                    deduplicatedCenterMasks.add(0);
                }
                deduplicatedCenterMasks.set(code, deduplicatedCenterMasks.get(code)
                        | occurrences[cell * 8 + edge]);
                codeBindings[cell * 8 + edge] = code;
            }
        }
        return new Plan(materialCount, codeBindings, List.copyOf(deduplicated.keySet()),
                deduplicatedCenterMasks.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Converts the selected center slots into a bit mask. An empty selection
     * selects every slot of the palette.
     */
    static int centerMask(int materialCount, List<Integer> centerSlots) {
        // Accepts one more material than `MAX_MATERIAL_COUNT`, which is looser than the checks in
        // `plan` and the constructor.
        if (materialCount < 2 || materialCount > MAX_MATERIAL_COUNT + 1) {
            throw new IllegalArgumentException("Invalid palette size");
        }
        if (centerSlots.isEmpty()) {
            // With three materials, `(1<<4)-1` is 15, and clearing bit 0 gives 14, meaning slots 1
            // to 3; slot 0 is never selected.
            return ((1 << (materialCount + 1)) - 1) & ~1;
        }
        int mask = 0;
        for (int slot : centerSlots) {
            // The mask itself detects repeats: for `[1,3,1]`, the second 1 finds bit 1 already
            // set.
            if (slot < 1 || slot > materialCount || (mask & (1 << slot)) != 0) {
                throw new IllegalArgumentException("Center slot outside palette or duplicated");
            }
            mask |= 1 << slot;
        }
        return mask;
    }

    /**
     * Record equality over edge and the 16 slots makes it the deduplication key in `plan`; the
     * compact constructor requires exactly 16 slots, each in 0..7.
     */
    record EdgeRecipe(int edge, List<Integer> slots) {
        EdgeRecipe {
            slots = List.copyOf(slots);
            if (edge < 0 || edge >= 8 || slots.size() != WIDTH
                    || slots.stream().anyMatch(slot -> slot < 0 || slot >= MAX_MATERIAL_COUNT)) {
                throw new IllegalArgumentException("Invalid stone half-side recipe");
            }
        }
    }

    /**
     * Immutable result of `plan`; the arrays are cloned on entry and never exposed.
     */
    static final class Plan {
        private final int materialCount;
        private final int[] codeBindings;
        private final List<EdgeRecipe> recipes;
        private final int[] centerMasks;

        private Plan(int materialCount, int[] codeBindings, List<EdgeRecipe> recipes,
                int[] centerMasks) {
            this.materialCount = materialCount;
            this.codeBindings = codeBindings.clone();
            this.recipes = List.copyOf(recipes);
            this.centerMasks = centerMasks.clone();
        }

        int paletteSize() {
            return materialCount;
        }

        List<EdgeRecipe> recipes() {
            return recipes;
        }

        /**
         * Keeps codes whose recorded mask shares a bit with the selection. With selection `[1,3]`
         * (mask 10), a recipe seen only with slot 2 (mask 4) is left out.
         */
        List<Integer> activeCodes(List<Integer> centerSlots) {
            int mask = centerMask(materialCount, centerSlots);
            List<Integer> active = new ArrayList<>();
            for (int i = 0; i < centerMasks.length; i++) {
                if ((centerMasks[i] & mask) != 0) {
                    active.add(i);
                }
            }
            return List.copyOf(active);
        }

        /** Recipe code bound to a tile code and edge, or -1 when there is none. */
        int code(int corners, int edge) {
            // Out-of-range tile codes or edges give -1 instead of throwing.
            if (corners < 0 || corners >= codeBindings.length / 8 || edge < 0 || edge >= 8) {
                return -1;
            }
            return codeBindings[corners * 8 + edge];
        }
    }

    static NativeImage generate(List<NativeImage> materials, NativeImage rock, EdgeRecipe recipe) {
        return generate(materials, rock, recipe, false);
    }

    static NativeImage generate(List<NativeImage> materials,
            NativeImage rock,
            EdgeRecipe recipe,
            boolean mirroredLower) {
        // Entry point for callers holding raw images: it checks the palette size, that every slot
        // indexes the supplied palette, and that each image is 32x32, RGBA and opaque before any
        // pixel is written.
        List<NativeImage> palette = List.copyOf(materials);
        if (palette.size() < 2 || palette.size() > MAX_MATERIAL_COUNT) {
            throw new IllegalArgumentException("Recipe material outside supplied palette");
        }
        if (recipe.slots().stream().anyMatch(slot -> slot >= palette.size())) {
            throw new IllegalArgumentException("Recipe material outside supplied palette");
        }
        palette.forEach(DtcStoneSideSource::validateImage);
        validateImage(rock);
        return generateValidated(palette, rock, recipe, mirroredLower);
    }

    private static NativeImage generateValidated(List<NativeImage> materials,
            NativeImage rock,
            EdgeRecipe recipe,
            boolean mirroredLower) {
        // The image is closed on any exception, so the caller owns only a successfully returned
        // side.
        NativeImage side = new NativeImage(NativeImage.Format.RGBA, WIDTH, HEIGHT, false);
        boolean success = false;
        try {
            for (int x = 0; x < WIDTH; x++) {
                int material = recipe.slots().get(x);
                // Odd edges take the right half of the 32-wide tile. Rock columns run forward for
                // edges 2–5 and reversed otherwise. For edge 1 and `x`=3: tile x is 19, `rockX` is
                // 31-19=12, and `mirroredLower` flips it back to 19.
                int containingTileX = x + ((recipe.edge() & 1) == 0 ? 0 : WIDTH);
                int rockX = (recipe.edge() >= 2 && recipe.edge() < 6)
                        ? containingTileX
                        : 32 - 1 - containingTileX;
                if (mirroredLower) {
                    rockX = 32 - 1 - rockX;
                }
                // Depth never exceeds 15, so rows 15–31 always come from rock.
                int depth = capDepth(containingTileX, material);
                // Rows above the cap depth walk from the sampled top-face point inward along the
                // edge's direction, and `&31` wraps coordinates so material textures tile.
                int rootX = topX(recipe.edge(), x) + 16;
                int rootZ = topY(recipe.edge(), x) + 16;
                for (int y = 0; y < HEIGHT; y++) {
                    int color;
                    if (y < depth) {
                        int xx = rootX;
                        int zz = rootZ;
                        if (recipe.edge() < 2) {
                            zz += y;
                        } else if (recipe.edge() < 4) {
                            zz -= y;
                        } else if (recipe.edge() < 6) {
                            xx += y;
                        } else {
                            xx -= y;
                        }
                        color = Colors201.fromArgb32(materials.get(material)
                                .m_84985_(xx & 31, zz & 31));
                    } else {
                        color = Colors201.fromArgb32(rock.m_84985_(rockX, y));
                    }
                    side.m_84988_(x, y, Colors201.fromArgb32(color));
                }
            }
            success = true;
            return side;
        } finally {
            if (!success) {
                side.close();
            }
        }
    }

    /**
     * Depth of the material cap in a column: hash noise per material,
     * interpolated over four-column steps, plus a small per-column jitter.
     */
    static int capDepth(int column, int material) {
        // Column 5 gives `left` 1 and `offset` 1, so `base` is `(3*L+R)/4` with `L` and `R` each
        // in 6..13. Adding `fine` (0..2) makes the depth range 6..15. The `>>>8` keeps operands
        // non-negative before `%`.
        int left = column >> 2;
        int offset = column & 3;
        int leftValue = 6 + ((maskHash(left, material) >>> 8) % 8);
        int rightValue = 6 + ((maskHash(left + 1, material) >>> 8) % 8);
        int base = (leftValue * (4 - offset) + rightValue * offset) / 4;
        int fine = (maskHash(column + 113, material) >>> 8) % 3;
        return base + fine;
    }

    /**
     * Deterministic integer mixing with wraparound multiplication, so the same column and material
     * always give the same depth across reloads.
     */
    private static int maskHash(int column, int material) {
        int h = (column * 0x9E3779B9) ^ (material * -2048144789) ^ 0x297A2D39;
        h = (h ^ (h >>> 16)) * 0x7FEB352D;
        h = (h ^ (h >>> 15)) * -2073254261;
        return h ^ (h >>> 16);
    }

    /** Top-face x coordinate sampled for a side column of the given edge. */
    private static int topX(int edge, int textureX) {
        return switch (edge) {
            case 0, 2 -> 16 + textureX;
            case 1, 3 -> textureX;
            case 4, 5 -> 16;
            case 6, 7 -> 15;
            default -> throw new IllegalArgumentException("edge " + edge);
        };
    }

    private static int topY(int edge, int textureX) {
        return switch (edge) {
            case 0, 1 -> 16;
            case 2, 3 -> 15;
            case 4, 6 -> 16 + textureX;
            case 5, 7 -> textureX;
            default -> throw new IllegalArgumentException("edge " + edge);
        };
    }

    private static void validateImage(NativeImage image) {
        // Requires the format to be RGBA and both size getters to return 32. Every pixel must also
        // give 255 from `FastColor.ARGB32.m_13655_`.
        if (image.m_85102_() != NativeImage.Format.RGBA
                || image.m_84982_() != 32
                || image.m_85084_() != 32) {
            throw new IllegalArgumentException("Stone-side input must be RGBA 32x32");
        }
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                if (FastColor.ARGB32.m_13655_(Colors201.fromArgb32(image.m_84985_(x, y))) != 255) {
                    throw new IllegalArgumentException("Stone-side input must be fully opaque");
                }
            }
        }
    }

    /**
     * Returns true when an animation section is present or when the metadata cannot be read, which
     * is logged; either case makes the caller skip the family.
     */
    private static boolean unsupportedMetadata(Resource resource, ResourceLocation path) {
        try {
            return resource.m_215509_().m_214059_(AnimationMetadataSection.f_119011_).isPresent();
        } catch (Exception exception) {
            LOGGER.warn("Unable to read stone-side metadata {}", path, exception);
            return true;
        }
    }

    /**
     * Lazily loaded material images of one family, with the rock image last,
     * shared by all side loaders of that family.
     */
    private static final class FamilyImages {
        /**
         * Rock is the last entry. Each image is given the generated side count, matching the
         * single `release` that every `SideLoader` performs.
         */
        private final LazyLoadedImage[] images;
        private final boolean mirroredLower;
        // 0 = not yet validated, 1 = validated, 2 = rejected
        private int state;

        private FamilyImages(List<ResourceLocation> paths, List<Resource> resources,
                int generatedSideCount, boolean mirroredLower) {
            this.mirroredLower = mirroredLower;
            this.images = new LazyLoadedImage[paths.size()];
            for (int i = 0; i < images.length; i++) {
                images[i] = new LazyLoadedImage(paths.get(i), resources.get(i),
                        generatedSideCount);
            }
        }

        /**
         * Runs the pixel checks at most once per family; after a rejection every later call throws
         * without rereading the images.
         */
        private synchronized void validate() throws IOException {
            if (state == 1) {
                return;
            }
            if (state == 2) {
                throw new IOException("Stone-side family already rejected");
            }
            try {
                for (LazyLoadedImage image : images) {
                    DtcStoneSideSource.validateImage(image.m_266167_());
                }
                state = 1;
            } catch (IOException | RuntimeException exception) {
                state = 2;
                throw exception;
            }
        }

        /**
         * Not synchronized and does not re-check images; `SideLoader.get` calls `validate` first,
         * so only validated inputs reach `generateValidated`.
         */
        private NativeImage generate(EdgeRecipe recipe) throws IOException {
            List<NativeImage> materials = new ArrayList<>(images.length - 1);
            for (int i = 0; i < images.length - 1; i++) {
                materials.add(images[i].m_266167_());
            }
            return DtcStoneSideSource.generateValidated(materials,
                    images[images.length - 1].m_266167_(), recipe, mirroredLower);
        }

        private void release() {
            for (LazyLoadedImage image : images) {
                image.m_266458_();
            }
        }
    }

    /**
     * `consumed` makes a loader act once: a second `get` returns null, and between `get` and
     * `m_260986_` the family images are released exactly once per loader.
     */
    private static final class SideLoader implements SpriteSupplier {
        private final ResourceLocation id;
        private final EdgeRecipe recipe;
        private final FamilyImages images;
        private final AtomicBoolean rejected;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private SideLoader(ResourceLocation id,
                EdgeRecipe recipe,
                FamilyImages images,
                AtomicBoolean rejected) {
            this.id = id;
            this.recipe = recipe;
            this.images = images;
            this.rejected = rejected;
        }

        @Nullable
        @Override
        public SpriteContents get() {
            if (!consumed.compareAndSet(false, true)) {
                return null;
            }
            try {
                // Checked before and after generation, so a side finished after another loader
                // rejected the family is closed and dropped.
                if (rejected.get()) {
                    return null;
                }
                images.validate();
                NativeImage side = images.generate(recipe);
                if (rejected.get()) {
                    side.close();
                    return null;
                }
                try {
                    return new SpriteContents(id,
                            new FrameSize(WIDTH, HEIGHT), side, AnimationMetadataSection.f_119012_);
                } catch (RuntimeException exception) {
                    side.close();
                    throw exception;
                }
            } catch (IOException | RuntimeException exception) {
                // Only the loader that flips the flag logs, so one family failure produces one
                // warning.
                if (rejected.compareAndSet(false, true)) {
                    LOGGER.warn("Rejecting DTC stone-side family containing {}", id, exception);
                }
                return null;
            } finally {
                // Runs on every path, including the early null returns, keeping release counts
                // balanced.
                images.release();
            }
        }

        @Override
        public void m_260986_() {
            // Releases only if `get` never ran, since `get` already releases in its `finally`.
            if (consumed.compareAndSet(false, true)) {
                images.release();
            }
        }
    }
}
