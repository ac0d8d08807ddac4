/*
 * Recognises horizontal-facing quads that exactly cover one unit block side and rebuilds them with
 * other sprites. supported checks the shape, and lowerUvOrientation also checks that the UVs map
 * the sprite straight or mirrored. split cuts a supported quad into two halves along its
 * horizontal axis, one sprite each, and whole retextures a quad whose UVs pass. Quads that fail a
 * check come back unchanged.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.MutableQuad;
import de.quavero.dtc.biomes.client.render.port211.Sprites201;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class DtcStoneSideQuadGeometry {
  private DtcStoneSideQuadGeometry() {}

  /**
   * NORTH and SOUTH vary in x with z fixed, WEST and EAST vary in z with x fixed, and SOUTH and
   * EAST sit at 1. Each vertex must be a corner, share vertex 0's color and normal, fill its own
   * cell varying + 2 * y, and step exactly one unit to the next vertex, so the four vertices walk
   * the square's edge.
   */
  static boolean supported(BakedQuad quad) {
    var direction = quad.direction();
    if (direction != Direction.NORTH && direction != Direction.SOUTH
      && direction != Direction.WEST && direction != Direction.EAST) return false;
    var alongX = direction == Direction.NORTH || direction == Direction.SOUTH;
    var fixed = (direction == Direction.SOUTH || direction == Direction.EAST) ? 1.0F : 0.0F;
    var cells = 0;
    for (var index = 0; index < 4; index++) {
      var position = quad.position(index);
      var varying = alongX ? position.x() : position.z();
      var off = alongX ? position.z() : position.x();
      if (off != fixed || (varying != 0.0F && varying != 1.0F)
        || (position.y() != 0.0F && position.y() != 1.0F)
        || quad.bakedColors().color(index) != quad.bakedColors().color(0)
        || quad.bakedNormals().normal(index) != quad.bakedNormals().normal(0)) return false;
      var cell = (int) varying + (int) position.y() * 2;
      if ((cells & (1 << cell)) != 0) return false;
      cells |= 1 << cell;
      var next = quad.position((index + 1) & 3);
      var distance = Math.abs((alongX ? next.x() : next.z()) - varying)
        + Math.abs(next.y() - position.y());
      if (distance != 1.0F) return false;
    }
    var zero = quad.position(0);
    var one = quad.position(1);
    var two = quad.position(2);
    var first = alongX ? one.x() - zero.x() : one.z() - zero.z();
    var second = alongX ? two.x() - zero.x() : two.z() - zero.z();
    // This is the 2D cross product of edges 0→1 and 0→2 in the (varying, y) plane, signed by the
    // face direction. For example, SOUTH vertices (0,1), (0,0), (1,0), (1,1) give 0 * (0 - 1) - (0
    // - 1) * 1 = 1 before the sign factor.
    var oriented = first * (two.y() - zero.y()) - (one.y() - zero.y()) * second;
    oriented *= alongX ? direction.m_122431_() : -direction.m_122429_();
    return cells == 0b1111 && oriented > 0.0F;
  }

  /**
   * Returns 0 when every U equals the sprite's u at the horizontal position (flipped for NORTH and
   * EAST), 1 when every U equals the reverse, and -1 otherwise. V must equal v at 1 - y, and all
   * comparisons use exact floats.
   */
  static int lowerUvOrientation(BakedQuad quad) {
    if (!supported(quad)) return -1;
    var sprite = quad.materialInfo().sprite();
    var normalSupported = true;
    var mirroredSupported = true;
    var direction = quad.direction();
    var alongX = direction == Direction.NORTH || direction == Direction.SOUTH;
    var mirror = direction == Direction.NORTH || direction == Direction.EAST;
    for (var index = 0; index < 4; index++) {
      var position = quad.position(index);
      var varying = alongX ? position.x() : position.z();
      var horizontal = mirror ? 1.0F - varying : varying;
      var packed = quad.packedUV(index);
      if (UVPair.unpackV(packed) != Sprites201.v(sprite, 1.0F - position.y())) return -1;
      var u = UVPair.unpackU(packed);
      normalSupported &= u == Sprites201.u(sprite, horizontal);
      mirroredSupported &= u == Sprites201.u(sprite, 1.0F - horizontal);
    }
    return normalSupported ? 0 : mirroredSupported ? 1 : -1;
  }

  static List<BakedQuad> split(
    BakedQuad source,
    TextureAtlasSprite upper,
    TextureAtlasSprite lower
  ) {
    if (!supported(source)) return List.of(source);
    // The first half spans 0 to 0.5 along the horizontal axis with upper, the second 0.5 to 1 with
    // lower. UVs are recomputed from the unhalved positions, so each half carries its whole
    // sprite.
    return List.of(half(source, upper, 0.0F), half(source, lower, 0.5F));
  }

  static BakedQuad whole(BakedQuad source, TextureAtlasSprite sprite) {
    // The sprite and material checks run only for quads that pass, so an unsupported quad may come
    // with a null sprite.
    if (lowerUvOrientation(source) < 0) return source;
    if (sprite == null) throw new IllegalStateException("A whole-side sprite is required");
    var material = source.materialInfo();
    if (material.layer() == null || material.itemRenderType() == null) {
      throw new IllegalStateException("A whole-side render material is required");
    }
    return new MutableQuad()
      .setFrom(source)
      .setSpriteAndMoveUv(sprite, material.layer(), material.itemRenderType())
      .toBakedQuad();
  }

  private static BakedQuad half(BakedQuad source, TextureAtlasSprite sourceSprite, float offset) {
    var material = source.materialInfo();
    if (sourceSprite == null) {
      throw new IllegalStateException("A sprite has to be set on this quad before UVs are manipulated");
    }
    if (material.layer() == null) {
      throw new IllegalStateException("A ChunkSectionLayer has to be set on this quad before baking");
    }
    if (material.itemRenderType() == null) {
      throw new IllegalStateException("An item RenderType has to be set on this quad before baking");
    }
    var optimizedX = source.direction() == Direction.NORTH || source.direction() == Direction.SOUTH;
    // The existing material is kept when the sprite is the same instance; otherwise every other
    // material field is copied into a new MaterialInfo.
    return new BakedQuad(
      position(source.position(0), optimizedX, offset),
      position(source.position(1), optimizedX, offset),
      position(source.position(2), optimizedX, offset),
      position(source.position(3), optimizedX, offset),
      uv(source.position(0), sourceSprite, optimizedX),
      uv(source.position(1), sourceSprite, optimizedX),
      uv(source.position(2), sourceSprite, optimizedX),
      uv(source.position(3), sourceSprite, optimizedX),
      source.direction(),
      sourceSprite == material.sprite()
        ? material
        : new BakedQuad.MaterialInfo(
          sourceSprite,
          material.layer(),
          material.itemRenderType(),
          material.tintIndex(),
          material.shade(),
          material.lightEmission(),
          material.ambientOcclusion()
        ),
      source.bakedNormals(),
      source.bakedColors()
    );
  }

  private static Vector3fc position(Vector3fc source, boolean alongX, float offset) {
    var axis = alongX ? source.x() : source.z();
    var half = axis * 0.5F + offset;
    // Offset 0 maps 1 to 0.5, and offset 0.5 maps 0 to 0.5. An unchanged coordinate (0 with offset
    // 0, 1 with offset 0.5) returns the source vector itself.
    if (axis == half) return source;
    return alongX ? new Vector3f(half, source.y(), source.z()) : new Vector3f(source.x(), source.y(), half);
  }

  private static long uv(Vector3fc source, TextureAtlasSprite sprite, boolean alongX) {
    return UVPair.pack(
      Sprites201.u(sprite, alongX ? source.x() : source.z()),
      Sprites201.v(sprite, 1.0F - source.y())
    );
  }
}
