/*
 * Checks that a model map holds the expected native models: a weighted model for the state in
 * sand, and simple single models for the state in snow and for layer values 1 to 8 of the state
 * from Blocks.f_50125_. verify picks each model, and part compares its render types, particle
 * sprite and faces with quads that FaceBakery bakes from a reference box. ProbeRandom is the
 * random source handed to the models and allows at most one preset draw. Any mismatch, or any
 * runtime or linkage error, makes verify return false.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Vector3f;

final class DtcNativeGroundModelProof {
  private DtcNativeGroundModelProof() {}

  /**
   * The sand model is probed with selections 0 to 3. Each selection is compared with the box baked
   * with m_119153_(0, turns * 90), and the four collected quad lists must all differ, so each
   * selection yields its own variant.
   */
  static boolean verify(Map<BlockState, BakedModel> models) {
    try {
      var sand = Blocks.f_49992_.m_49966_();
      var model = models.get(sand);
      if (model == null || model.getClass() != WeightedBakedModel.class) return false;
      List<List<BakedQuad>> shapes = new ArrayList<>(4);
      for (int turns = 0; turns < 4; turns++) {
        var selectedTurns = turns;
        var quads = new ArrayList<BakedQuad>(6);
        // quads collects the output of all seven lookups part makes, the six sides and then null.
        // A lookup throws unless the model drew exactly once through m_188505_, and the catch
        // below turns that into false.
        if (!part(model, sand, side -> {
          var random = new ProbeRandom(selectedTurns);
          var result = model.getQuads(sand, side, random, ModelData.EMPTY, null);
          if (!random.complete()) throw new IllegalStateException("non-native model random contract");
          quads.addAll(result);
          return result;
        }, "sand", turns, 8)) return false;
        for (List<BakedQuad> earlier : shapes) {
          if (earlier.equals(quads)) return false;
        }
        shapes.add(quads);
      }
      var snow = Blocks.f_50127_.m_49966_();
      var snowModel = singlePart(models.get(snow));
      if (snowModel == null || !part(snowModel, snow, side -> fixed(snowModel, snow, side), "snow", 0, 8)) return false;
      // Each layer value is checked as a box 2 * layers high; layers = 3 gives 16 x 6 x 16 with an
      // unculled top face.
      for (int layers = 1; layers <= 8; layers++) {
        var state = Blocks.f_50125_.m_49966_().m_61124_(BlockStateProperties.f_61417_, layers);
        var shape = singlePart(models.get(state));
        if (shape == null || !part(shape, state, side -> fixed(shape, state, side), "snow", 0, layers)) return false;
      }
      return true;
    }
    catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  private static BakedModel singlePart(BakedModel model) {
    return model != null && model.getClass() == SimpleBakedModel.class ? model : null;
  }

  /**
   * Selection -1 makes every random call throw and counts as complete only when unused, so single
   * models must not touch the random at all.
   */
  private static List<BakedQuad> fixed(BakedModel model, BlockState state, Direction side) {
    var random = new ProbeRandom(-1);
    var quads = model.getQuads(state, side, random, ModelData.EMPTY, null);
    if (!random.complete()) throw new IllegalStateException("non-native model random contract");
    return quads;
  }

  /**
   * Passes when the model matches a box 16 wide, 2 * layers high and 16 deep, baked with
   * m_119153_(0, rotation * 90) and the model's own particle sprite.
   */
  private static boolean part(
    BakedModel model,
    BlockState state,
    Function<Direction, List<BakedQuad>> quads,
    String texture,
    int rotation,
    int layers
  ) {
    if (!model.m_7541_()) return false;
    // Negative rotations become -1, so the render-type lookup may not draw. The result must be
    // exactly the one type RenderType.m_110451_().
    var renderTypes = model.getRenderTypes(state, new ProbeRandom(rotation < 0 ? -1 : rotation), ModelData.EMPTY);
    if (
      renderTypes.isEmpty() ||
      !renderTypes.asList().equals(List.of(RenderType.m_110451_()))
    ) return false;
    // The sprite must sit in TextureAtlas.f_118259_, be named block/<texture> in the default
    // namespace, return 16 from both size accessors and have at most one element in m_245638_().
    var sprite = model.getParticleIcon(ModelData.EMPTY);
    if (
      !sprite.m_247685_().equals(TextureAtlas.f_118259_) ||
      !sprite.m_245424_().m_246162_().equals(
        ResourceLocation.withDefaultNamespace("block/" + texture)
      ) ||
      sprite.m_245424_().m_246492_() != 16 ||
      sprite.m_245424_().m_245330_() != 16 ||
      sprite.m_245424_().m_245638_().count() > 1L
    ) return false;
    var allFaces = new EnumMap<Direction, List<BakedQuad>>(Direction.class);
    var sided = 0;
    for (var direction : Direction.values()) {
      var result = quads.apply(direction);
      allFaces.put(direction, result);
      sided += result.size();
    }
    var unculled = quads.apply(null);
    // Six quads in total, with one on the null side when layers < 8 and none at 8; for layers 3
    // that means five sided quads plus the top.
    if (sided + unculled.size() != 6 || unculled.size() != (layers < 8 ? 1 : 0)) return false;
    var elementFrom = new Vector3f(0.0F, 0.0F, 0.0F);
    var elementTo = new Vector3f(16.0F, 2.0F * layers, 16.0F);
    var elementFaces = new EnumMap<Direction, BlockElementFace>(Direction.class);
    for (var direction : Direction.values()) {
      var cull = layers < 8 && direction == Direction.UP ? null : direction;
      elementFaces.put(direction, new BlockElementFace(cull, -1, "#texture", new BlockFaceUV(null, 0)));
    }
    var element = new BlockElement(elementFrom, elementTo, elementFaces, null, true);
    var blockRotation = BlockModelRotation.m_119153_(0, rotation * 90);
    var baker = new FaceBakery();
    for (var direction : Direction.values()) {
      var quad = baker.m_111600_(
        element.f_111308_,
        element.f_111309_,
        element.f_111310_.get(direction),
        sprite,
        direction,
        blockRotation,
        null,
        true,
        null
      );
      // Rotation can move a face to another side, so the expected quad is looked up by the side
      // the baked quad reports. The unculled top is compared against the null-side list instead.
      var expected = layers < 8 && direction == Direction.UP
        ? unculled
        : allFaces.get(quad.m_111306_());
      if (expected.size() != 1 || !exactQuad(quad, expected.get(0))) return false;
    }
    return true;
  }

  private static final class ProbeRandom implements RandomSource {
    private final int selection;
    private int calls;
    /**
     * Set by every forbidden call, so complete() fails even when a model catches the exception and
     * carries on.
     */
    private boolean invalid;

    ProbeRandom(int selection) {
      this.selection = selection;
    }

    boolean complete() {
      // Selection 2 completes after exactly one m_188505_ call; selection -1 completes only after
      // none.
      return !invalid && calls == (selection < 0 ? 0 : 1);
    }

    private IllegalStateException forbidden() {
      invalid = true;
      return new IllegalStateException("non-native model random contract");
    }

    @Override
    public RandomSource m_213769_() {
      throw forbidden();
    }

    @Override
    public void m_188584_(long seed) {
      throw forbidden();
    }

    @Override
    public int m_188502_() {
      throw forbidden();
    }

    @Override
    public boolean m_188499_() {
      throw forbidden();
    }

    @Override
    public float m_188501_() {
      throw forbidden();
    }

    @Override
    public double m_188500_() {
      throw forbidden();
    }

    @Override
    public double m_188583_() {
      throw forbidden();
    }

    @Override
    public long m_188505_() {
      if (selection >= 0 && calls++ == 0) return selection;
      throw forbidden();
    }

    @Override
    public int m_216332_(int origin, int bound) {
      throw forbidden();
    }

    @Override
    public int m_216339_(int origin, int bound) {
      throw forbidden();
    }

    @Override
    public PositionalRandomFactory m_188582_() {
      throw forbidden();
    }

    @Override
    public void m_190110_(int skipped) {
      throw forbidden();
    }

    public double m_216328_(double origin, double bound) {
      throw forbidden();
    }

    @Override
    public int m_188503_(int bound) {
      throw forbidden();
    }
  }

  /**
   * Four accessors are compared with ==, which means identity for any that return objects. The
   * ambient-occlusion flag and the m_111303_() arrays, element by element, must also match.
   */
  private static boolean exactQuad(BakedQuad expected, BakedQuad actual) {
    return actual.m_111306_() == expected.m_111306_() &&
           actual.m_173410_() == expected.m_173410_() &&
           actual.m_111305_() == expected.m_111305_() &&
           actual.m_111307_() == expected.m_111307_() &&
           actual.hasAmbientOcclusion() == expected.hasAmbientOcclusion() &&
           Arrays.equals(actual.m_111303_(), expected.m_111303_());
  }
}
