/*
 * Builds replacement top quads for corner blending. supported checks that a baked quad is a full
 * unit top face; whole puts a blend sprite on such a face with the lighting of another quad;
 * wholeOverlay stacks a cutout overlay sprite on a quad of that kind. Both builders go through
 * retextured, which keeps positions, direction, normals and colours and recomputes every UV from
 * the corner's world x and z, so the sprite lies the same way whatever the quad's winding or old
 * UVs. wholeOverlay does no shape check of its own, so its input is expected to be a quad that
 * already passed supported, such as the result of whole.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.ChunkSectionLayer;
import de.quavero.dtc.biomes.client.render.port211.Sprites201;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/**
 * Works on top quads that cover a whole unit face. Corner blends and overlays are laid out in
 * world orientation (u along x, v along z), because their corners name fixed world corners.
 */
final class DtcCornerQuadGeometry {
    private DtcCornerQuadGeometry() {
    }

    /**
     * Accepts only a full top face: UP, lying in the plane y = 1, with corners at the four 0/1
     * combinations of x and z (each once), one shared colour and one shared normal. Winding and
     * UV orientation are left to the callers.
     */
    static boolean supported(BakedQuad quad) {
        // Only UP faces qualify, and any other direction fails before a corner is read.
        if (quad.direction() != Direction.UP) return false;
        int cells = 0;
        for (int index = 0; index < 4; index++) {
            Vector3fc position = quad.position(index);
            // The comparisons are exact floats, so a corner at x 0.999 or a face at y 0.5 is
            // rejected, and so is a quad whose colour or normal differs at any corner from corner
            // 0.
            if (position.y() != 1.0F
                    || (position.x() != 0.0F && position.x() != 1.0F)
                    || (position.z() != 0.0F && position.z() != 1.0F)
                    || quad.bakedColors().color(index) != quad.bakedColors().color(0)
                    || quad.bakedNormals().normal(index) != quad.bakedNormals().normal(0)) return false;
            // x 1 with z 0 gives bit 1; every corner must be met exactly once.
            int cell = (int) position.x() + (int) position.z() * 2;
            // A repeated cell means two corners share a spot, as in a degenerate quad with corners
            // (0,0), (1,0), (1,1), (1,1), which is rejected here.
            if ((cells & (1 << cell)) != 0) return false;
            cells |= 1 << cell;
        }
        // Four corners with no repeat always set all four bits, so this holds whenever the loop
        // finishes.
        return cells == 0b1111;
    }

    /**
     * The blend sprite over the whole face of base, in world orientation. Tint, shade, emission
     * and occlusion come from the source quad, the layer from base. An unsupported base, or no
     * blend sprite, gives back base itself.
     */
    static BakedQuad whole(BakedQuad base, TextureAtlasSprite blend, BakedQuad source) {
        // Falling back to base lets callers pass any quad and still get something drawable without
        // checking it first.
        if (blend == null || !supported(base)) return base;
        BakedQuad.MaterialInfo layer = base.materialInfo();
        BakedQuad.MaterialInfo light = source.materialInfo();
        // The layer and item sheet are taken from base, so both must be set, while lighting comes
        // from source.
        if (layer.layer() == null || layer.itemRenderType() == null) {
            throw new IllegalStateException("A whole-top render material is required");
        }
        return retextured(base, new BakedQuad.MaterialInfo(
                blend,
                layer.layer(),
                layer.itemRenderType(),
                light.tintIndex(),
                light.shade(),
                light.lightEmission(),
                light.ambientOcclusion()));
    }

    /**
     * One corner overlay on top of a whole-face material quad: same geometry and lighting, the
     * overlay sprite in world orientation, CUTOUT so its transparent pixels show the blend beneath.
     */
    static BakedQuad wholeOverlay(BakedQuad material, TextureAtlasSprite sprite) {
        if (sprite == null) throw new IllegalStateException("A corner overlay sprite is required");
        BakedQuad.MaterialInfo source = material.materialInfo();
        return retextured(material, new BakedQuad.MaterialInfo(
                sprite,
                ChunkSectionLayer.CUTOUT,
                Sheets.m_110790_(),
                source.tintIndex(),
                source.shade(),
                source.lightEmission(),
                source.ambientOcclusion()));
    }

    /**
     * Maps each corner's world x to the sprite's u and world z to its v through Sprites201. For
     * example, a corner at x 1, z 0 gets Sprites201.u(sprite, 1) and Sprites201.v(sprite, 0).
     */
    private static BakedQuad retextured(BakedQuad quad, BakedQuad.MaterialInfo material) {
        TextureAtlasSprite sprite = material.sprite();
        long[] uv = new long[4];
        for (int corner = 0; corner < 4; corner++) {
            Vector3fc point = quad.position(corner);
            uv[corner] = UVPair.pack(Sprites201.u(sprite, point.x()), Sprites201.v(sprite, point.z()));
        }
        // Normals and colours pass through unchanged, so the result still meets the shared colour
        // and normal rule of supported.
        return new BakedQuad(
                quad.position(0), quad.position(1), quad.position(2), quad.position(3),
                uv[0], uv[1], uv[2], uv[3], quad.direction(), material,
                quad.bakedNormals(), quad.bakedColors());
    }
}
