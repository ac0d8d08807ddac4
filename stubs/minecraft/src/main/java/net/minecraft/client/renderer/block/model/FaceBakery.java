// Stand-in for net.minecraft.client.renderer.block.model.FaceBakery (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bakes one face of a box into a quad: the four corners of the face (in block units), turned by
 * the element rotation and the model state about their origins, with the face's uv mapped onto the
 * sprite; the quad's direction is the face direction after the turn.
 */
public class FaceBakery {
    public BakedQuad m_111600_(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite,
            Direction direction, ModelState state, BlockElementRotation rotation, boolean shade,
            ResourceLocation modelLocation) {
        float[][] corners = corners(direction, from.x() / 16.0F, from.y() / 16.0F, from.z() / 16.0F,
                to.x() / 16.0F, to.y() / 16.0F, to.z() / 16.0F);
        // Only the model state's rotation is used here, and uv lock is never applied; the game
        // bakes with the state's whole transformation and, when uv lock is set, recomputes the uv
        // to keep the texture aligned to the world.
        Quaternionf turn = state == null ? new Quaternionf() : state.rotation();
        int[] vertices = new int[4 * BakedQuad.VERTEX_INTS];
        Vector3f normal = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        if (rotation != null) {
            normal = elementTurn(rotation).transform(normal);
        }
        turn.transform(normal);
        Direction baked = nearest(normal);
        int packedNormal = packNormal(normal);
        for (int i = 0; i < 4; i++) {
            Vector3f p = new Vector3f(corners[i][0], corners[i][1], corners[i][2]);
            // The rescale flag of the element rotation is ignored here; the game stretches a
            // rescaled element so that it keeps its width after the turn.
            if (rotation != null) {
                Vector3f origin = new Vector3f(rotation.origin()).div(16.0F);
                p.sub(origin);
                elementTurn(rotation).transform(p);
                p.add(origin);
            }
            p.sub(0.5F, 0.5F, 0.5F);
            turn.transform(p);
            p.add(0.5F, 0.5F, 0.5F);
            int at = i * BakedQuad.VERTEX_INTS;
            vertices[at] = Float.floatToRawIntBits(p.x());
            vertices[at + 1] = Float.floatToRawIntBits(p.y());
            vertices[at + 2] = Float.floatToRawIntBits(p.z());
            vertices[at + 3] = -1;
            vertices[at + 4] = Float.floatToRawIntBits(sprite.getU(face.f_111357_.m_111389_(i)));
            vertices[at + 5] = Float.floatToRawIntBits(sprite.getV(face.f_111357_.m_111396_(i)));
            vertices[at + 6] = 0;
            vertices[at + 7] = packedNormal;
        }
        return new BakedQuad(vertices, face.f_111355_, baked, sprite, shade);
    }

    private static Quaternionf elementTurn(BlockElementRotation rotation) {
        float radians = (float) Math.toRadians(rotation.angle());
        return switch (rotation.axis()) {
            case X -> new Quaternionf().rotateX(radians);
            case Y -> new Quaternionf().rotateY(radians);
            case Z -> new Quaternionf().rotateZ(radians);
        };
    }

    /** The corners of a box face in the order the game winds them. */
    private static float[][] corners(Direction face, float x0, float y0, float z0, float x1, float y1, float z1) {
        return switch (face) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
    }

    private static Direction nearest(Vector3f normal) {
        Direction best = Direction.NORTH;
        float bestDot = -Float.MAX_VALUE;
        for (Direction d : Direction.values()) {
            float dot = normal.x() * d.getStepX() + normal.y() * d.getStepY() + normal.z() * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    private static int packNormal(Vector3f normal) {
        int x = (byte) Math.round(normal.x() * 127.0F) & 0xFF;
        int y = (byte) Math.round(normal.y() * 127.0F) & 0xFF;
        int z = (byte) Math.round(normal.z() * 127.0F) & 0xFF;
        return x | y << 8 | z << 16;
    }
}
