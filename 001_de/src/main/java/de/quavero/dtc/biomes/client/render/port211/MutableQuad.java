/*
 * Mutable builder for quads. setFrom copies every field of a BakedQuad, setSpriteAndMoveUv swaps
 * the sprite and remaps the UVs, and toBakedQuad makes a new BakedQuad from the current fields.
 * Calling setFrom again reuses the instance. Position objects are taken over as they are, not
 * cloned.
 */
package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/**
 * A quad under construction: copy one in, change it, bake a new one.
 */
public final class MutableQuad {
    private final Vector3fc[] positions = new Vector3fc[4];
    private final long[] packedUVs = new long[4];
    private Direction direction;
    private TextureAtlasSprite sprite;
    private RenderType layer;
    private RenderType itemRenderType;
    /**
     * These defaults apply before setFrom: no tint, shaded, no emission, occluded, unspecified
     * normals and default colours. direction stays null, so toBakedQuad refuses.
     */
    private int tintIndex = -1;
    private boolean shade = true;
    private int lightEmission;
    private boolean ambientOcclusion = true;
    private BakedNormals bakedNormals = BakedNormals.UNSPECIFIED;
    private BakedColors bakedColors = BakedColors.DEFAULT;

    public MutableQuad setFrom(final BakedQuad quad) {
        for (int i = 0; i < 4; i++) {
            positions[i] = quad.position(i);
            packedUVs[i] = quad.packedUV(i);
        }
        direction = quad.direction();
        final BakedQuad.MaterialInfo material = quad.materialInfo();
        sprite = material.sprite();
        layer = material.layer();
        itemRenderType = material.itemRenderType();
        tintIndex = material.tintIndex();
        shade = material.shade();
        lightEmission = material.lightEmission();
        ambientOcclusion = material.ambientOcclusion();
        bakedNormals = quad.bakedNormals();
        bakedColors = quad.bakedColors();
        return this;
    }

    /**
     * Puts the new sprite on the quad and moves every UV from the old sprite's area of the atlas
     * to the same relative spot in the new one.
     */
    public MutableQuad setSpriteAndMoveUv(final TextureAtlasSprite newSprite, final RenderType newLayer,
            final RenderType newItemRenderType) {
        // The old sprite is the frame the UVs are remapped from, so setFrom must run first.
        if (sprite == null) {
            throw new IllegalStateException("A sprite has to be set on this quad before UVs are moved");
        }
        // u0 and du are the old sprite's u at local 0 and its span up to local 1; v0 and dv are
        // the same for v.
        final float u0 = Sprites201.u(sprite, 0.0F);
        final float du = Sprites201.u(sprite, 1.0F) - u0;
        final float v0 = Sprites201.v(sprite, 0.0F);
        final float dv = Sprites201.v(sprite, 1.0F) - v0;
        for (int i = 0; i < 4; i++) {
            final float u = UVPair.unpackU(packedUVs[i]);
            final float v = UVPair.unpackV(packedUVs[i]);
            // Each UV becomes its relative spot (u - u0) / du in the old sprite and then that spot
            // in the new one. For example, with an old u range of 0.25..0.5, u 0.375 gives 0.5,
            // which lands halfway across the new sprite. A zero span maps to local 0.
            packedUVs[i] = UVPair.pack(
                    Sprites201.u(newSprite, du == 0.0F ? 0.0F : (u - u0) / du),
                    Sprites201.v(newSprite, dv == 0.0F ? 0.0F : (v - v0) / dv));
        }
        sprite = newSprite;
        layer = newLayer;
        itemRenderType = newItemRenderType;
        return this;
    }

    public BakedQuad toBakedQuad() {
        // Only setFrom sets direction, so null means no quad was copied in.
        if (direction == null) {
            throw new IllegalStateException("A quad has to be copied in before it is baked");
        }
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3],
                packedUVs[0], packedUVs[1], packedUVs[2], packedUVs[3], direction,
                new BakedQuad.MaterialInfo(sprite, layer, itemRenderType, tintIndex, shade, lightEmission,
                        ambientOcclusion),
                bakedNormals, bakedColors);
    }
}
