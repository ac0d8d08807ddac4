/*
 * Resolves and holds, per biome, every atlas sprite needed to draw blended ground: a plain sprite
 * per material, pair-blend sprites per material pair and corner pattern, per-corner overlays and
 * per-edge side caps. bake looks up each id through the supplied sprite function and returns null
 * unless all of them resolve, so a built instance has fully populated arrays. top turns a base top
 * quad and a base-size corner key into a material quad plus optional corner overlay quads; side
 * stacks cap quads over a side quad. Material indices run 0..size-1 and stand for palette slots
 * 1..size.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.ChunkSectionLayer;
import de.quavero.dtc.biomes.client.render.port211.Sprites201;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** One atlas-ready corner family for a biome. Sprite ids come from DtcGroundOverlaySource. */
final class DtcGroundOverlays {

    /**
     * Number of materials, from 2 to 9; it is also the radix of the corner keys read by corner.
     */
    private final int size;
    private final TextureAtlasSprite[] plain;
    private final TextureAtlasSprite[] pairs;
    private final TextureAtlasSprite[] corners;
    private final TextureAtlasSprite[] caps;

    private DtcGroundOverlays(int size, TextureAtlasSprite[] plain, TextureAtlasSprite[] pairs,
            TextureAtlasSprite[] corners, TextureAtlasSprite[] caps) {
        this.size = size;
        this.plain = plain;
        this.pairs = pairs;
        this.corners = corners;
        this.caps = caps;
    }

    /**
     * Every sprite id of the family is built from this base, which DtcGroundOverlaySource extends
     * into pair, corner and cap ids.
     */
    static ResourceLocation output(DtcVisualBiome biome) {
        return ResourceLocation.fromNamespaceAndPath("b7_biomes", "block/ground_overlay/" + biome.textureDirectory());
    }

    int size() { return size; }

    @Nullable
    static DtcGroundOverlays bake(Function<ResourceLocation, TextureAtlasSprite> sprites,
            DtcVisualBiome biome) {
        // Palette slot 0 is empty, so the material count is one less than the slot count: the ten
        // pine slots give 9, the seven desert slots give 6, and a biome with only the empty slot
        // gives 0 and is rejected.
        List<String> slots = DtcGroundPalette.slots(biome);
        int size = slots.size() - 1;
        if (size < 2 || size > 9) return null;
        ResourceLocation output = output(biome);
        TextureAtlasSprite[] plain = new TextureAtlasSprite[size];
        // Each unordered pair a<b owns a block of 15 entries starting at (a*size+b)*15, and
        // patterns 1..14 fill it.
        TextureAtlasSprite[] pairs = new TextureAtlasSprite[size * size * 15];
        TextureAtlasSprite[] corners = new TextureAtlasSprite[size * 4];
        // Twelve caps per material: four edges times three endpoint kinds.
        TextureAtlasSprite[] caps = new TextureAtlasSprite[size * 12];
        // Every id that fails to resolve is collected rather than stopping at the first, so the
        // log can report the count.
        List<ResourceLocation> missing = new ArrayList<>();
        for (int a = 0; a < size; a++) {
            // Plain sprites come from the biome's own material texture rather than from the
            // overlay ids.
            plain[a] = sprite(sprites, DtcGroundMaterialImages.sourceTexture(
                    DtcGroundPalette.texture(biome, slots.get(a + 1))), missing);
            for (int b = a + 1; b < size; b++) {
                for (int pattern = 1; pattern <= 14; pattern++) {
                    pairs[pairIndex(size, a, b, pattern)] = sprite(
                            sprites, DtcGroundOverlaySource.pairId(output, a, b, pattern),
                            missing);
                }
            }
            for (int corner = 0; corner < 4; corner++) {
                corners[a * 4 + corner] = sprite(
                        sprites, DtcGroundOverlaySource.cornerId(output, a, corner),
                        missing);
            }
            for (int edge = 0; edge < 4; edge++) {
                for (int endpoint = 1; endpoint <= 3; endpoint++) {
                    caps[capIndex(a, edge, endpoint)] = sprite(
                            sprites, DtcGroundOverlaySource.capId(output, a, edge, endpoint),
                            missing);
                }
            }
        }
        // If the misses are exactly the family's full overlay sprite count and nothing else, the
        // family is dropped without a warning; a partial gap or a missing material texture is
        // logged with the first missing id. In both cases the family is disabled.
        if (!missing.isEmpty()) {
            long overlayMisses = missing.stream()
                    .filter(id -> id.m_135815_().startsWith("block/ground_overlay/"))
                    .count();
            if (overlayMisses != DtcGroundOverlaySource.spriteCount(size)
                    || overlayMisses != missing.size()) {
                LogUtils.getLogger().warn(
                        "DTC ground overlay family {} disabled: missing {} ({} sprites)",
                        biome, missing.get(0), missing.size());
            }
            return null;
        }
        LogUtils.getLogger().info("DTC ground overlay family {}: {} sprites ready", biome,
                DtcGroundOverlaySource.spriteCount(size));
        return new DtcGroundOverlays(size, plain, pairs, corners, caps);
    }

    /**
     * The id is recorded when the lookup gives null or a sprite that passes the
     * MissingTextureAtlasSprite comparison. The sprite is still returned so filling continues, and
     * bake discards the whole family if anything was recorded.
     */
    private static TextureAtlasSprite sprite(
            Function<ResourceLocation, TextureAtlasSprite> sprites,
            ResourceLocation id, List<ResourceLocation> missing) {
        TextureAtlasSprite sprite = sprites.apply(id);
        if (sprite == null
                || sprite.m_245424_().m_246162_().equals(MissingTextureAtlasSprite.m_118071_())) {
            missing.add(id);
        }
        return sprite;
    }

    /**
     * Example with size 9, a=2, b=5, pattern 3: (2*9+5)*15+3 = 348, inside the 1215-entry array.
     */
    private static int pairIndex(int size, int a, int b, int pattern) {
        return (a * size + b) * 15 + pattern;
    }

    /**
     * Endpoint runs 1..3, hence the -1; material 1, edge 2, endpoint 3 gives (4+2)*3+2 = 20.
     */
    private static int capIndex(int material, int edge, int endpoint) {
        return (material * 4 + edge) * 3 + endpoint - 1;
    }

    /**
     * key packs the four corner materials as base-size digits, which corner reads back. The plan
     * decides between a single material and a two-material blend, and which corners still need an
     * overlay. Bit n of overlayCorners selects corner n, whose overlay sprite is chosen by that
     * corner's own material.
     */
    List<BakedQuad> top(BakedQuad base, BakedQuad source, int key) {
        DtcGroundOverlayPlan plan = DtcGroundOverlayPlan.of(
                size, corner(key, 0), corner(key, 1), corner(key, 2),
                corner(key, 3));
        TextureAtlasSprite blend = plan.plain()
                ? plain[plan.plainMaterial()]
                : pairs[pairIndex(size, plan.pairFirst(), plan.pairSecond(),
                        plan.pairPattern())];
        BakedQuad material = DtcCornerQuadGeometry.whole(base, blend, source);
        // When whole returns the base quad itself, no material quad was made, so no overlays are
        // stacked.
        if (material == base || plan.overlayCorners() == 0) return List.of(material);

        // One full-face overlay per present corner.
        List<BakedQuad> quads = new ArrayList<>(4);
        quads.add(material);
        for (int corner = 0; corner < 4; corner++) {
            if ((plan.overlayCorners() >>> corner & 1) != 0) {
                quads.add(DtcCornerQuadGeometry.wholeOverlay(material, corners[plan.material(corner) * 4 + corner]));
            }
        }
        return List.copyOf(quads);
    }

    /**
     * Equal materials use the single endpoint-3 cap. Otherwise first gets its endpoint-1 cap and
     * second its endpoint-2 cap. In both cases the unchanged side quad stays first in the list.
     */
    List<BakedQuad> side(BakedQuad quad, int edge, int first, int second) {
        if (first == second) {
            return List.of(quad, capQuad(quad, caps[capIndex(first, edge, 3)]));
        }
        return List.of(
                quad,
                capQuad(quad, caps[capIndex(first, edge, 1)]),
                capQuad(quad, caps[capIndex(second, edge, 2)]));
    }

    /** Reads one corner's material from a base-size key, corner 0 being the most significant digit. */
    private int corner(int pattern, int corner) {
        // Example with size 9 and key 1504 (digits 2,0,5,1): corner 0 divides by 729 and gives 2;
        // corner 2 divides by 9, giving 167, and 167 % 9 = 5.
        int divisor = 1;
        for (int i = 3; i > corner; i--) divisor *= size;
        return pattern / divisor % size;
    }

    /**
     * Maps the cap sprite onto the side quad from vertex positions, keeping
     * the quad's geometry, normals, colors and tint/shade settings.
     */
    static BakedQuad capQuad(BakedQuad quad, TextureAtlasSprite sprite) {
        // u follows x on north and south faces and z on east and west faces, reversed on north and
        // east; v is 1 - y, so higher vertices take smaller v.
        Direction direction = quad.direction();
        boolean axisX = direction == Direction.NORTH || direction == Direction.SOUTH;
        boolean mirrored = direction == Direction.NORTH || direction == Direction.EAST;
        long[] uv = new long[4];
        for (int corner = 0; corner < 4; corner++) {
            Vector3fc point = quad.position(corner);
            float along = axisX ? point.x() : point.z();
            uv[corner] = UVPair.pack(
                    Sprites201.u(sprite, mirrored ? 1.0F - along : along),
                    Sprites201.v(sprite, 1.0F - point.y()));
        }
        // Only the sprite, the CUTOUT layer and the Sheets render type change; tint index, shade,
        // light emission and ambient occlusion are carried over from the source quad.
        BakedQuad.MaterialInfo source = quad.materialInfo();
        return new BakedQuad(
                quad.position(0), quad.position(1), quad.position(2),
                quad.position(3), uv[0], uv[1], uv[2], uv[3], quad.direction(),
                new BakedQuad.MaterialInfo(
                        sprite,
                        ChunkSectionLayer.CUTOUT,
                        Sheets.m_110790_(),
                        source.tintIndex(),
                        source.shade(),
                        source.lightEmission(),
                        source.ambientOcclusion()),
                quad.bakedNormals(), quad.bakedColors());
    }

}
