/*
 * Holds a quad in the newer form and converts it both ways with the vanilla quad. fromVanilla
 * reads the vanilla int array corner by corner and remembers its source, so toVanilla hands that
 * same object back. Quads built directly get their vanilla form from buildVanilla on the first
 * toVanilla call, cached with double-checked locking on the volatile field. Positions, UVs,
 * colours and normals survive both directions. Light is collapsed into one emission value, the
 * brightest corner's block light, and written back to every corner as both block and sky light.
 */
package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The newer baked quad: four corner positions, packed UVs (see {@link UVPair}), the face
 * direction, the material and per-vertex normals and colors. It converts from and to the vanilla
 * quad with its eight ints per vertex (x, y, z, color, u, v, light, normal).
 */
public final class BakedQuad {
    public static final int FLAG_TRANSLUCENT = 1;
    public static final int FLAG_ANIMATED = 2;

    /**
     * Ints per vertex in the vanilla array: corner i starts at i * 8, so corner 2 starts at index
     * 16.
     */
    private static final int VERTEX_INTS = 8;

    private final Vector3fc position0, position1, position2, position3;
    private final long packedUV0, packedUV1, packedUV2, packedUV3;
    private final Direction direction;
    private final MaterialInfo materialInfo;
    private final BakedNormals bakedNormals;
    private final BakedColors bakedColors;
    /** The vanilla quad this one stands for; set on conversion, built once on demand otherwise. */
    private volatile net.minecraft.client.renderer.block.model.BakedQuad vanilla;

    public BakedQuad(final Vector3fc position0, final Vector3fc position1, final Vector3fc position2,
            final Vector3fc position3, final long packedUV0, final long packedUV1, final long packedUV2,
            final long packedUV3, final Direction direction, final MaterialInfo materialInfo,
            final BakedNormals bakedNormals, final BakedColors bakedColors) {
        this.position0 = position0;
        this.position1 = position1;
        this.position2 = position2;
        this.position3 = position3;
        this.packedUV0 = packedUV0;
        this.packedUV1 = packedUV1;
        this.packedUV2 = packedUV2;
        this.packedUV3 = packedUV3;
        this.direction = direction;
        this.materialInfo = materialInfo;
        this.bakedNormals = bakedNormals;
        this.bakedColors = bakedColors;
    }

    /**
     * Reads a vanilla quad collected for the given layer. The result converts back to the very
     * same vanilla instance, so identity lookups keyed by it keep working.
     */
    public static BakedQuad fromVanilla(final net.minecraft.client.renderer.block.model.BakedQuad vanilla,
            final RenderType renderType) {
        // The array is read as four corners of eight ints each, so a shorter array throws while it
        // is read.
        final int[] data = vanilla.m_111303_();
        final Vector3fc[] positions = new Vector3fc[4];
        final long[] uvs = new long[4];
        final int[] colors = new int[4];
        final int[] normals = new int[4];
        int light = 0;
        for (int i = 0; i < 4; i++) {
            final int o = i * VERTEX_INTS;
            // Positions and UVs are stored in the int array as raw float bits.
            positions[i] = new Vector3f(Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]),
                    Float.intBitsToFloat(data[o + 2]));
            colors[i] = data[o + 3];
            uvs[i] = UVPair.pack(Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]));
            // The block-light half of the packed light is the emission; the brightest corner counts.
            light = Math.max(light, (data[o + 6] & 0xFFFF) >> 4);
            normals[i] = data[o + 7];
        }
        // The item sheet is derived from the layer, not read from the vanilla quad.
        final MaterialInfo material = new MaterialInfo(vanilla.m_173410_(), renderType, itemRenderType(renderType),
                vanilla.m_111305_(), vanilla.m_111307_(), light, vanilla.hasAmbientOcclusion());
        final BakedQuad quad = new BakedQuad(positions[0], positions[1], positions[2], positions[3],
                uvs[0], uvs[1], uvs[2], uvs[3], vanilla.m_111306_(), material,
                BakedNormals.of(normals[0], normals[1], normals[2], normals[3]),
                BakedColors.of(colors[0], colors[1], colors[2], colors[3]));
        // Set before the quad is returned, so toVanilla never rebuilds it and lookups keyed by
        // identity find the original.
        quad.vanilla = vanilla;
        return quad;
    }

    /** The sheet an item drawn with this block layer uses. */
    static RenderType itemRenderType(final RenderType layer) {
        // Only the translucent chunk layer picks m_110792_; every other layer, null included, gets
        // m_110790_.
        return layer == ChunkSectionLayer.TRANSLUCENT ? Sheets.m_110792_() : Sheets.m_110790_();
    }

    /**
     * The vanilla quad with the same vertices, sprite, tint, shade and occlusion. Built once and
     * then returned as the same instance.
     */
    public net.minecraft.client.renderer.block.model.BakedQuad toVanilla() {
        // The volatile read skips the lock once the field is set. The second read inside the lock
        // stops two threads from building different instances.
        net.minecraft.client.renderer.block.model.BakedQuad result = vanilla;
        if (result == null) {
            synchronized (this) {
                result = vanilla;
                if (result == null) {
                    result = buildVanilla();
                    vanilla = result;
                }
            }
        }
        return result;
    }

    private net.minecraft.client.renderer.block.model.BakedQuad buildVanilla() {
        final int[] data = new int[4 * VERTEX_INTS];
        // Emission is clamped to 0..15, so -3 becomes 0 and 20 becomes 15, which keeps the shifts
        // below inside their four-bit fields.
        final int emission = Math.max(0, Math.min(15, materialInfo.lightEmission()));
        for (int i = 0; i < 4; i++) {
            final int o = i * VERTEX_INTS;
            final Vector3fc position = position(i);
            data[o] = Float.floatToRawIntBits(position.x());
            data[o + 1] = Float.floatToRawIntBits(position.y());
            data[o + 2] = Float.floatToRawIntBits(position.z());
            data[o + 3] = bakedColors.color(i);
            final long uv = packedUV(i);
            data[o + 4] = Float.floatToRawIntBits(UVPair.unpackU(uv));
            data[o + 5] = Float.floatToRawIntBits(UVPair.unpackV(uv));
            // Block and sky light packed the vanilla way: block << 4 and sky << 20.
            data[o + 6] = emission << 4 | emission << 20;
            data[o + 7] = bakedNormals.normal(i);
        }
        // The per-corner colour and normal ints are copied exactly, so they match what fromVanilla
        // read.
        return new net.minecraft.client.renderer.block.model.BakedQuad(data, materialInfo.tintIndex(), direction,
                materialInfo.sprite(), materialInfo.shade(), materialInfo.ambientOcclusion());
    }

    /** The corner must be 0..3. */
    public Vector3fc position(final int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    /** The corner must be 0..3. */
    public long packedUV(final int vertex) {
        return switch (vertex) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    public BakedNormals bakedNormals() {
        return bakedNormals;
    }

    public BakedColors bakedColors() {
        return bakedColors;
    }

    /** The render type the quad is drawn with in a chunk. */
    public RenderType layer() {
        return materialInfo.layer();
    }

    /**
     * How a quad is drawn: its sprite, chunk layer and item sheet, tint index (-1 for none),
     * shading, block-light emission 0..15 and ambient occlusion.
     */
    public record MaterialInfo(TextureAtlasSprite sprite, RenderType layer, RenderType itemRenderType,
            int tintIndex, boolean shade, int lightEmission, boolean ambientOcclusion) {

        /**
         * Only -1 counts as untinted; any other value, other negatives included, counts as tinted.
         */
        public boolean isTinted() {
            return tintIndex != -1;
        }

        /** FLAG_TRANSLUCENT for the translucent layer, FLAG_ANIMATED for a sprite with several frames. */
        public int flags() {
            int flags = layer == ChunkSectionLayer.TRANSLUCENT ? FLAG_TRANSLUCENT : 0;
            // limit(2) stops the stream after two elements, so the count is at most 2 and shows
            // only whether there is more than one frame.
            if (sprite != null && sprite.m_245424_().m_245638_().limit(2).count() > 1) {
                flags |= FLAG_ANIMATED;
            }
            return flags;
        }
    }
}
