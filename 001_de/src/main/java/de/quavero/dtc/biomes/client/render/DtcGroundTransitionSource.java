/*
 * Generates the ground-transition sprites for one ordered family of 2 to 9 materials and hands
 * each one to the atlas as a lazy supplier. The run method checks every material texture first,
 * then registers one supplier for each corner tuple. Each tuple is numbered as a base-N number, so
 * a family of N materials gets N^4 sprites. All suppliers of a family share one FamilyImages
 * holder and one rejection flag, so a failure in any tile makes the remaining tiles yield nothing.
 * Every pixel is copied from exactly one corner material. The choice is either a deterministic
 * highest-score pick (corner mode) or a random draw weighted by score (whole-face mode), both
 * driven by bilinear smoothstep weights and per-material hash noise.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;
import de.quavero.dtc.biomes.client.render.port211.Codecs201;
import de.quavero.dtc.biomes.client.render.port211.Colors201;

import java.io.IOException;
import java.util.ArrayList;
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
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Atlas source that generates one {@code corner_<code>} sprite for every
 * four-corner combination of an ordered ground material family.
 */
public record DtcGroundTransitionSource(List<ResourceLocation> materials, ResourceLocation output,
                                        boolean wholeFace)
    implements SpriteSource {

  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * The size limits are enforced by the codec and again by the constructor and tileCount; 9 caps a
   * family at 9^4 = 6561 sprites.
   */
  private static final int MIN_MATERIALS = 2;
  private static final int MAX_MATERIALS = 9;
  /**
   * materialFactor equals 1 + 0.85 * (0.4c + 0.1d + 0.5g), with each noise term in [-1, 1]. The
   * factor therefore lies in [0.15, 1.85] and stays positive, so a material with any corner weight
   * always scores above zero.
   */
  private static final float MATERIAL_VARIATION = 0.85f;
  private static final float COARSE_WEIGHT = 0.4f;
  private static final float DETAIL_WEIGHT = 0.1f;
  private static final float GRAIN_WEIGHT = 0.5f;
  /**
   * The texel masks below use IMAGE_SIZE - 1 to wrap coordinates, which only works because 32 is a
   * power of two.
   */
  static final int IMAGE_SIZE = 32;
  public static final ResourceLocation TYPE_ID =
      ResourceLocation.fromNamespaceAndPath("b7_biomes", "ground_transitions");

  /** Ordered material IDs; order determines the atlas corner codes. */
  private static final Codec<List<ResourceLocation>> MATERIALS_CODEC = Codecs201.validate(
          Codecs201.listOf(ResourceLocation.f_135803_, MIN_MATERIALS, MAX_MATERIALS),
          DtcGroundTransitionSource::validateMaterials);

  /**
   * Decodes "materials", "output" and an optional "whole_face" flag that defaults to false;
   * duplicate IDs are rejected by validateMaterials.
   */
  public static final MapCodec<DtcGroundTransitionSource> MAP_CODEC =
      RecordCodecBuilder.mapCodec(instance -> instance.group(
              MATERIALS_CODEC.fieldOf("materials").forGetter(DtcGroundTransitionSource::materials),
              ResourceLocation.f_135803_.fieldOf("output").forGetter(DtcGroundTransitionSource::output),
              Codec.BOOL.optionalFieldOf("whole_face", false)
                  .forGetter(DtcGroundTransitionSource::wholeFace))
              .apply(instance, DtcGroundTransitionSource::new));

  /**
   * Returned by the type accessor below; it is null until something outside this record assigns
   * it.
   */
  public static SpriteSourceType TYPE;

  /**
   * Convenience constructor for corner-mode families.
   */
  public DtcGroundTransitionSource(List<ResourceLocation> materials, ResourceLocation output) {
    this(materials, output, false);
  }

  public DtcGroundTransitionSource(List<ResourceLocation> materials, ResourceLocation output,
                                   boolean wholeFace) {
    // The list is copied immutably before any checks, so later changes to the caller's list cannot
    // break the size and uniqueness rules.
    var copy = List.copyOf(Objects.requireNonNull(materials, "materials"));
    Objects.requireNonNull(output, "output");
    if (copy.size() < MIN_MATERIALS || copy.size() > MAX_MATERIALS) {
      throw new IllegalArgumentException(
          "DTC ground-transition materials must contain 2..9 entries");
    }
    // Duplicate IDs would give one material two palette indices, and so two different corner codes
    // for the same look.
    if (new HashSet<>(copy).size() != copy.size()) {
      throw new IllegalArgumentException("DTC ground-transition material IDs must be unique");
    }
    this.materials = copy;
    this.output = output;
    this.wholeFace = wholeFace;
  }

  /**
   * Returns before registering anything when the family is skipped, so a family either gets all
   * N^4 sprites or none.
   */
  @Override
  public void m_260891_(ResourceManager resources, SpriteSource.Output output) {
    // Whole-face families are skipped when the config disables their stitching.
    if (wholeFace && !DtcBiomesClientConfig.stitchGroundFamily(true)) {
      return;
    }
    // Check every material up front; a missing or animated material skips
    // the whole family instead of leaving single tiles undefined.
    var familyMaterials = new ArrayList<ResourceLocation>(materials.size());
    var resourceSnapshots = new ArrayList<Resource>(materials.size());

    for (var material : materials) {
      var textureId = DtcGroundMaterialImages.textureFile(material);
      var resourceOpt = resources.m_213713_(textureId);
      if (resourceOpt.isEmpty()) {
        LOGGER.warn("Skipping DTC corner-transition family {}: missing material {}",
            this.output, textureId);
        return;
      }
      if (hasAnimationMetadata(resourceOpt.get(), textureId)) {
        LOGGER.warn(
            "Skipping DTC corner-transition family {}: animated material {} is unsupported",
            this.output, textureId);
        return;
      }
      familyMaterials.add(material);
      resourceSnapshots.add(resourceOpt.get());
    }

    int paletteSize = materials.size();
    // Each material index sits at a given corner in N^3 of the N^4 tuples, so over the four
    // corners it gets 4 * N^3 holds, one per release call a TileLoader makes. For N = 9 that is 4
    // * 729 = 2916.
    int familyPixelBudget = Math.multiplyExact(4, Math.multiplyExact(paletteSize,
        Math.multiplyExact(paletteSize, paletteSize)));
    // One holder is shared by all tiles of the family, so material images and the whole-face
    // kernel are built per family, not per tile.
    var images = new FamilyImages(familyMaterials, resourceSnapshots, familyPixelBudget,
        wholeFace);
    // Shared rejection flag: once any tile fails, the tiles that load after it return null.
    var familyRejected = new AtomicBoolean();

    // Declaration order defines the corner code.
    for (int northWest = 0; northWest < paletteSize; northWest++) {
      for (int northEast = 0; northEast < paletteSize; northEast++) {
        for (int southWest = 0; southWest < paletteSize; southWest++) {
          for (int southEast = 0; southEast < paletteSize; southEast++) {
            // Nesting order NW, NE, SW, SE matches cornerCode, so the loops register codes in
            // increasing order, from 0 to N^4 - 1.
            int cornerCode = cornerCode(paletteSize, northWest, northEast, southWest, southEast);
            var spriteId = spriteId(this.output, cornerCode);
            output.m_260840_(spriteId,
                new TileLoader(spriteId, northWest, northEast, southWest, southEast, wholeFace,
                    images, familyRejected));
          }
        }
      }
    }
  }

  /**
   * Returns the static TYPE as it is when called.
   */
  @Override
  public SpriteSourceType m_260850_() {
    return TYPE;
  }

  /**
   * N materials give N*N corner pairs, squared to N^4 tiles; for example, 3 materials give 81
   * tiles.
   */
  static int tileCount(int materialCount) {
    if (materialCount < MIN_MATERIALS || materialCount > MAX_MATERIALS) {
      throw new IllegalArgumentException("Material count outside 2..9: " + materialCount);
    }
    int codesPerCorner = Math.multiplyExact(materialCount, materialCount);
    return Math.multiplyExact(codesPerCorner, codesPerCorner);
  }

  /** Corner order is NW, NE, SW, SE. */
  static int cornerCode(int materialCount, int northWest, int northEast, int southWest,
                                int southEast) {
    // Every index must lie in [0, materialCount), so each code is unique within the family.
    if (materialCount < MIN_MATERIALS || materialCount > MAX_MATERIALS
        || northWest < 0 || northWest >= materialCount
        || northEast < 0 || northEast >= materialCount
        || southWest < 0 || southWest >= materialCount
        || southEast < 0 || southEast >= materialCount) {
      throw new IllegalArgumentException("Invalid four-corner material tuple");
    }
    // Base-N encoding with NW as the most significant digit. For N = 3 and (1, 0, 2, 1): ((1*3 +
    // 0)*3 + 2)*3 + 1 = 34.
    return ((northWest * materialCount + northEast) * materialCount + southWest)
        * materialCount + southEast;
  }

  /** Builds the {@code .../corner_<cornerCode>} sprite id. */
  static ResourceLocation spriteId(ResourceLocation output, int cornerCode) {
    if (cornerCode < 0) {
      throw new IllegalArgumentException("Negative corner code: " + cornerCode);
    }
    // The suffix is appended to the output ID's path, so an output of ns:block/x with code 34
    // gives ns:block/x/corner_34.
    return output.m_266382_("/corner_" + cornerCode);
  }

  /**
   * Corner-mode entry point; the images are borrowed and a new owned image is returned.
   */
  static NativeImage generate(List<NativeImage> materialImages, int northWest, int northEast,
                              int southWest, int southEast) {
    return generate(materialImages, northWest, northEast, southWest, southEast, false);
  }

  /**
   * Deterministically renders one whole-face weighted-score variant.
   *
   * <p>Input images are borrowed and never closed. A fresh, owned output image
   * is returned to the caller.
   */
  static NativeImage generateWhole(List<NativeImage> materialImages, int northWest,
                                   int northEast, int southWest, int southEast) {
    return generate(materialImages, northWest, northEast, southWest, southEast, true);
  }

  private static NativeImage generate(List<NativeImage> materialImages, int northWest,
                                      int northEast, int southWest, int southEast,
                                      boolean wholeFace) {
    // The list is copied once so the size check and the lookups below see the same elements.
    var inputs = List.copyOf(materialImages);
    // Called only for its checks: it rejects palette sizes outside 2..9 and indices outside the
    // list.
    cornerCode(inputs.size(), northWest, northEast, southWest, southEast);
    for (int i = 0; i < inputs.size(); i++) {
      // All inputs are checked, including materials this tuple never reads.
      validateInput(inputs.get(i), "material " + i);
    }
    return generateValidated(inputs.get(northWest), inputs.get(northEast),
        inputs.get(southWest), inputs.get(southEast), northWest, northEast, southWest,
        southEast, wholeFace);
  }

  /**
   * Passes no kernel, so whole-face pixels are computed on the fly instead of from precomputed
   * tables.
   */
  private static NativeImage generateValidated(
      NativeImage northWestImage, NativeImage northEastImage,
      NativeImage southWestImage, NativeImage southEastImage,
      int northWest, int northEast, int southWest, int southEast,
      boolean wholeFace) {
    return generateValidated(northWestImage, northEastImage, southWestImage, southEastImage,
        northWest, northEast, southWest, southEast, wholeFace, null);
  }

  /**
   * Callers must have validated the images as opaque 32x32 RGBA; no checks happen here.
   */
  private static NativeImage generateValidated(
      NativeImage northWestImage, NativeImage northEastImage,
      NativeImage southWestImage, NativeImage southEastImage,
      int northWest, int northEast, int southWest, int southEast,
      boolean wholeFace, @Nullable WholeKernel wholeKernel) {
    // Samples the borrowed inputs directly into a freshly owned output image,
    // which is closed again if generation fails.
    var output = new NativeImage(NativeImage.Format.RGBA, IMAGE_SIZE, IMAGE_SIZE, false);
    // Stays false until the image is complete, so the finally block closes the output on any
    // exception and never closes an image that is returned.
    boolean success = false;
    try {
      // Corner tiles sample the materials shifted by half a tile; whole-face tiles unshifted.
      int sampleOffset = wholeFace ? 0 : IMAGE_SIZE / 2;
      for (int y = 0; y < IMAGE_SIZE; y++) {
        // The mask wraps the shifted coordinate: in corner mode y = 20 reads source row (20 + 16)
        // & 31 = 4.
        int sourceY = (y + sampleOffset) & (IMAGE_SIZE - 1);
        for (int x = 0; x < IMAGE_SIZE; x++) {
          int sourceX = (x + sampleOffset) & (IMAGE_SIZE - 1);
          int owner;
          if (wholeFace) {
            int selected = wholeKernel == null
                ? selectWholeMaterialUnchecked(northWest, northEast, southWest, southEast, x, y)
                : wholeKernel.selectUnchecked(northWest, northEast, southWest, southEast,
                y * IMAGE_SIZE + x);
            // Maps the chosen material back to the first corner that holds it, so the matching
            // corner image is sampled.
            owner = selected == northWest ? 0
                : selected == northEast ? 1
                : selected == southWest ? 2
                : 3;
          } else {
            owner = selectOwnerUnchecked(northWest, northEast, southWest, southEast, x, y);
          }
          // The four corner images may be the same object when corners share a material.
          var source = switch (owner) {
            case 0 -> northWestImage;
            case 1 -> northEastImage;
            case 2 -> southWestImage;
            case 3 -> southEastImage;
            default -> throw new IllegalStateException("Invalid corner owner: " + owner);
          };
          // Each pixel is copied whole from a single owning material, so
          // materials are never blended.
          output.m_84988_(x, y,
              Colors201.fromArgb32(
                  Colors201.fromArgb32(source.m_84985_(sourceX, sourceY))));
        }
      }
      success = true;
      return output;
    } finally {
      if (!success) {
        output.close();
      }
    }
  }

  /** South owners are value 2 or 3. East is odd. */
  static boolean selectEast(int materialCount, int northWest, int northEast, int southWest,
                            int southEast, int x, int y) {
    // Bit 0 of the owner index marks the east corners, 1 (NE) and 3 (SE).
    return (selectOwner(materialCount, northWest, northEast, southWest, southEast, x, y) & 1) != 0;
  }

  static boolean selectSouth(int materialCount, int northWest, int northEast, int southWest,
                             int southEast, int x, int y) {
    // Bit 1 marks the south corners, 2 (SW) and 3 (SE).
    return (selectOwner(materialCount, northWest, northEast, southWest, southEast, x, y) & 2) != 0;
  }

  /**
   * Checked wrapper for callers outside the generator; range errors become
   * IllegalArgumentException.
   */
  static int selectOwner(int materialCount, int northWest, int northEast, int southWest,
                         int southEast, int x, int y) {
    cornerCode(materialCount, northWest, northEast, southWest, southEast);
    validatePixel(x, y);
    return selectOwnerUnchecked(northWest, northEast, southWest, southEast, x, y);
  }

  /**
   * Checked whole-face counterpart of selectOwner, computed without a kernel.
   */
  static int wholeMaterialAt(int materialCount, int northWest, int northEast, int southWest,
                             int southEast, int x, int y) {
    cornerCode(materialCount, northWest, northEast, southWest, southEast);
    validatePixel(x, y);
    return selectWholeMaterialUnchecked(northWest, northEast, southWest, southEast, x, y);
  }

  private static int selectWholeMaterialUnchecked(int northWest, int northEast, int southWest,
                                                  int southEast, int x, int y) {
    // Sorts the corner materials, then picks one by comparing a per-pixel
    // random threshold against their cumulative weighted scores.
    int a = northWest;
    int b = northEast;
    int c = southWest;
    int d = southEast;
    // Five compare-swap steps form a sorting network for four values, leaving a <= b <= c <= d.
    // After sorting, equal materials sit next to each other.
    if (a > b) {
      a = northEast;
      b = northWest;
    }
    if (c > d) {
      c = southEast;
      d = southWest;
    }
    if (a > c) {
      int t = a;
      a = c;
      c = t;
    }
    if (b > d) {
      int t = b;
      b = d;
      d = t;
    }
    if (b > c) {
      int t = b;
      b = c;
      c = t;
    }

    // Smoothstep-eased bilinear weights that always sum to 1. At pixel (0, 0) wNw is 1, so only
    // the NW material has a nonzero score there.
    float tx = smoothStep((float) x / (IMAGE_SIZE - 1));
    float ty = smoothStep((float) y / (IMAGE_SIZE - 1));
    float wNw = (1f - tx) * (1f - ty);
    float wNe = tx * (1f - ty);
    float wSw = (1f - tx) * ty;
    float wSe = tx * ty;
    float ca = materialScore(a, northWest, northEast, southWest, southEast, wNw, wNe, wSw, wSe,
        x, y);
    // A material equal to the one before it in sorted order gets 0, so a material held by several
    // corners is counted once, because materialScore already sums all of its corners.
    float cb = b == a ? 0f : materialScore(b, northWest, northEast, southWest, southEast, wNw, wNe,
        wSw, wSe, x, y);
    float cc = c == b ? 0f : materialScore(c, northWest, northEast, southWest, southEast, wNw, wNe,
        wSw, wSe, x, y);
    float cd = d == c ? 0f : materialScore(d, northWest, northEast, southWest, southEast, wNw, wNe,
        wSw, wSe, x, y);
    // The threshold is scaled to the total score and walked through the classes in order. With ca
    // = 0.6, cb = 0.3, cc = cd = 0 and a threshold of 0.8, total = 0.72. That is not below 0.6,
    // leaves 0.12 after subtracting ca, and 0.12 < 0.3 selects b.
    float total = wholeThreshold(x, y) * (ca + cb + cc + cd);
    if (total < ca) {
      return a;
    }
    total -= ca;
    if (total < cb) {
      return b;
    }
    total -= cb;
    if (total < cc) {
      return c;
    }
    // Last non-empty class absorbs float rounding.
    return cd > 0f ? d : cc > 0f ? c : cb > 0f ? b : a;
  }

  /**
   * Per-pixel pseudo-random value in (0, 1), fixed for each (x, y), so generated tiles are the
   * same on every reload.
   */
  private static float wholeThreshold(int x, int y) {
    // The last column and row hash like column and row 0, so the thresholds on opposite edges of a
    // tile match.
    int hash = (x == IMAGE_SIZE - 1 ? 0 : x) * 0x85ebca6b;
    hash ^= (y == IMAGE_SIZE - 1 ? 0 : y) * 0xc2b2ae35;
    hash ^= 0x6a09e667;
    hash = (hash ^ (hash >>> 16)) * 0x7feb352d;
    hash = (hash ^ (hash >>> 15)) * 0x846ca68b;
    hash = hash ^ (hash >>> 16);
    // Open unit interval: every nonempty total-weight class has nonzero
    // probability. Exact 0/1 weights put 0.0/1.0 thresholds on the boundary.
    return (((hash >>> 8) & 0xffff) + 0.5f) / 65536f;
  }

  /**
   * Corner-mode owner: the distinct material with the highest noisy score wins, and the result is
   * the index of the corner (0 NW, 1 NE, 2 SW, 3 SE) that holds it.
   */
  private static int selectOwnerUnchecked(int northWest, int northEast, int southWest,
                                          int southEast, int x, int y) {
    float tx = smoothStep((float) x / (IMAGE_SIZE - 1));
    float ty = smoothStep((float) y / (IMAGE_SIZE - 1));
    float wNw = (1f - tx) * (1f - ty);
    float wNe = tx * (1f - ty);
    float wSw = (1f - tx) * ty;
    float wSe = tx * ty;

    int bestMaterial = northWest;
    float bestCombined =
        materialScore(northWest, northWest, northEast, southWest, southEast, wNw, wNe, wSw, wSe, x, y);
    if (northEast != northWest) {
      float combined = materialScore(northEast, northWest, northEast, southWest, southEast,
          wNw, wNe, wSw, wSe, x, y);
      // Equal scores go to the lower material index, so the result does not depend on which corner
      // is checked first.
      if (combined > bestCombined || combined == bestCombined && northEast < bestMaterial) {
        bestMaterial = northEast;
        bestCombined = combined;
      }
    }
    if (southWest != northWest && southWest != northEast) {
      float combined = materialScore(southWest, northWest, northEast, southWest, southEast,
          wNw, wNe, wSw, wSe, x, y);
      if (combined > bestCombined || combined == bestCombined && southWest < bestMaterial) {
        bestMaterial = southWest;
        bestCombined = combined;
      }
    }
    if (southEast != northWest && southEast != northEast && southEast != southWest) {
      float combined = materialScore(southEast, northWest, northEast, southWest, southEast,
          wNw, wNe, wSw, wSe, x, y);
      if (combined > bestCombined || combined == bestCombined && southEast < bestMaterial) {
        // bestCombined is not updated here because no comparison follows.
        bestMaterial = southEast;
      }
    }

    // Among corners holding the winning material, the one with the largest weight owns the pixel.
    // Strict > keeps the earlier corner on ties.
    int owner = 0;
    float best = northWest == bestMaterial ? wNw : 0f;
    if (northEast == bestMaterial && wNe > best) {
      owner = 1;
      best = wNe;
    }
    if (southWest == bestMaterial && wSw > best) {
      owner = 2;
      best = wSw;
    }
    if (southEast == bestMaterial && wSe > best) {
      owner = 3;
    }
    return owner;
  }

  /**
   * Sums the corner weights held by a material and scales the sum once by
   * the material's noise factor.
   */
  private static float materialScore(
      int material, int northWest, int northEast, int southWest, int southEast,
      float wNw, float wNe, float wSw, float wSe, int x, int y) {
    // A material held by two corners gets the sum of both weights; a material held by none scores
    // 0.
    float weight = (northWest == material ? wNw : 0f)
        + (northEast == material ? wNe : 0f)
        + (southWest == material ? wSw : 0f)
        + (southEast == material ? wSe : 0f);
    return weight * materialFactor(material, x, y);
  }

  /**
   * Combines coarse noise (period 2), detail noise (period 4) and per-pixel grain, each salted
   * differently so the three layers are independent.
   */
  private static float materialFactor(int material, int x, int y) {
    float coarse = periodicMaterialNoise(material, x, y, 2, 1374496523);
    float detail = periodicMaterialNoise(material, x, y, 4, 739982445);
    // As in wholeThreshold, edge grain repeats column and row 0.
    int noiseX = x == IMAGE_SIZE - 1 ? 0 : x;
    int noiseY = y == IMAGE_SIZE - 1 ? 0 : y;
    float grain = hashNoise(material, noiseX, noiseY, 695872825);
    return 1.0f + MATERIAL_VARIATION
        * (COARSE_WEIGHT * coarse + DETAIL_WEIGHT * detail + GRAIN_WEIGHT * grain);
  }

  /**
   * Value noise on a period x period lattice, interpolated with smoothstep. The mask wraps lattice
   * coordinates, which needs a power-of-two period.
   */
  private static float periodicMaterialNoise(int material, int x, int y, int period, int salt) {
    // x = 20 with period 2 gives gx = 1.29, cell x0 = 1 and fx = smoothStep(0.29). At x = 31, gx =
    // period, which wraps to cell 0 with fx = 0, so the last column repeats the noise of column 0.
    float gx = (float) x / (IMAGE_SIZE - 1) * period;
    float gy = (float) y / (IMAGE_SIZE - 1) * period;
    int x0 = (int) gx;
    int y0 = (int) gy;
    float fx = smoothStep(gx - x0);
    float fy = smoothStep(gy - y0);
    int mask = period - 1;
    float n00 = hashNoise(material, x0 & mask, y0 & mask, salt);
    float n10 = hashNoise(material, (x0 + 1) & mask, y0 & mask, salt);
    float n01 = hashNoise(material, x0 & mask, (y0 + 1) & mask, salt);
    float n11 = hashNoise(material, (x0 + 1) & mask, (y0 + 1) & mask, salt);
    return lerp(fy, lerp(fx, n00, n10), lerp(fx, n01, n11));
  }

  /**
   * Integer mixing with wrapping 32-bit multiplies; the same (material, x, y, salt) always gives
   * the same value.
   */
  private static float hashNoise(int material, int x, int y, int salt) {
    int value = material * 0x9e3779b9;
    value ^= x * 0x85ebca6b;
    value ^= y * 0xc2b2ae35;
    value ^= salt;
    value = (value ^ (value >>> 16)) * 0x7feb352d;
    value = (value ^ (value >>> 15)) * 0x846ca68b;
    value = value ^ (value >>> 16);
    // 16 hash bits divided by 32767.5 give [0, 2], and subtracting 1 gives [-1, 1].
    return (((value >>> 8) & 0xffff) / 32767.5f) - 1.0f;
  }

  /**
   * Clamps to [0, 1], then applies 3v^2 - 2v^3, which has zero slope at both ends.
   */
  private static float smoothStep(float value) {
    if (value <= 0f) {
      return 0f;
    }
    if (value >= 1f) {
      return 1f;
    }
    return value * value * (3f - 2f * value);
  }

  private static float lerp(float delta, float first, float second) {
    return first + delta * (second - first);
  }

  /**
   * Pixel coordinates must lie within the 32x32 tile.
   */
  private static void validatePixel(int x, int y) {
    if (x < 0 || x >= IMAGE_SIZE || y < 0 || y >= IMAGE_SIZE) {
      throw new IllegalArgumentException("Pixel outside 32x32 image: " + x + ',' + y);
    }
  }

  /**
   * Checks format, both dimensions and the alpha of every texel; this runs once per family through
   * FamilyImages and on each call to the static generators.
   */
  private static void validateInput(NativeImage image, String label) {
    if (image.m_85102_() != NativeImage.Format.RGBA || image.m_84982_() != IMAGE_SIZE
        || image.m_85084_() != IMAGE_SIZE) {
      throw new IllegalArgumentException(
          "DTC corner-transition " + label + " must be an RGBA " + IMAGE_SIZE + 'x' + IMAGE_SIZE + " image");
    }
    for (int y = 0; y < IMAGE_SIZE; y++) {
      for (int x = 0; x < IMAGE_SIZE; x++) {
        // The generator has no fallback for transparent texels, so
        // transparency is rejected as an input error.
        var argb = Colors201.fromArgb32(image.m_84985_(x, y));
        // Any alpha below 255 fails, even if only one texel is partly transparent.
        if (FastColor.ARGB32.m_13655_(argb) != 255) {
          throw new IllegalArgumentException(
              "DTC corner-transition " + label + " must be fully opaque");
        }
      }
    }
  }

  /**
   * The size bounds come from the list codec; this step only rejects duplicates and returns an
   * immutable copy.
   */
  private static DataResult<List<ResourceLocation>> validateMaterials(
      List<ResourceLocation> values) {
    return new HashSet<>(values).size() == values.size()
        ? DataResult.success(List.copyOf(values))
        : DataResult.error(() -> "DTC ground-transition material IDs must be unique");
  }

  private static boolean hasAnimationMetadata(Resource resource, ResourceLocation id) {
    // Fail closed: unreadable metadata makes the family unsafe.
    try {
      return resource.m_215509_()
          .m_214059_(AnimationMetadataSection.f_119011_).isPresent();
    } catch (Exception failure) {
      LOGGER.warn("Unable to read sprite metadata for {}", id, failure);
      // Returning true makes run skip the family, the same as for a truly animated texture.
      return true;
    }
  }

  /**
   * tileCount is called only to reject counts outside 2..9 before allocating the tables.
   */
  static WholeKernel wholeKernel(int materialCount) {
    tileCount(materialCount);
    return new WholeKernel(materialCount);
  }

  /** Shared material images for the tiles of one family. */
  private static final class FamilyImages {
    /**
     * One shared entry per palette index; TileLoaders fetch and release them by index.
     */
    private final DtcGroundMaterialImages.Shared[] images;
    private final @Nullable WholeKernel wholeKernel;
    /**
     * 0 means not yet checked, 1 means all inputs passed and 2 means rejected; the value only
     * moves away from 0.
     */
    private int validationState;

    private FamilyImages(List<ResourceLocation> materialIds, List<Resource> resources,
                         int familyPixelBudget, boolean wholeFace) {
      wholeKernel = wholeFace ? wholeKernel(materialIds.size()) : null;
      images = new DtcGroundMaterialImages.Shared[materialIds.size()];
      for (int i = 0; i < images.length; i++) {
        images[i] = new DtcGroundMaterialImages.Shared(materialIds.get(i), resources.get(i),
            familyPixelBudget);
      }
    }

    /**
     * Synchronized so concurrent tiles validate the family once; later calls return at once or
     * rethrow a rejection as IOException.
     */
    private synchronized void ensureValid() throws IOException {
      if (validationState == 1) {
        return;
      }
      if (validationState == 2) {
        throw new IOException("Corner-transition family was rejected");
      }
      try {
        for (int i = 0; i < images.length; i++) {
          validateInput(images[i].get(), "material " + i);
        }
        validationState = 1;
      } catch (RuntimeException | IOException failure) {
        // Recorded before rethrowing so every later caller fails fast without checking again.
        validationState = 2;
        throw failure;
      }
    }

    private NativeImage get(int material) throws IOException {
      return images[material].get();
    }

    /**
     * Takes the four corner indices of a tile, repeated ones included, so each hold is released
     * once per corner.
     */
    private void release(int... materials) {
      for (int material : materials) {
        images[material].release();
      }
    }
  }

  /** Each atlas supplier releases its four corner image holds exactly once. */
  private static final class TileLoader implements SpriteSource.SpriteSupplier {
    private final ResourceLocation spriteId;
    private final int northWest;
    private final int northEast;
    private final int southWest;
    private final int southEast;
    private final boolean wholeFace;
    private final FamilyImages images;
    private final AtomicBoolean familyRejected;
    /**
     * Set by the first of get or the discard method, so the corner holds are released on only one
     * of those paths.
     */
    private final AtomicBoolean consumed = new AtomicBoolean();

    private TileLoader(ResourceLocation spriteId, int northWest, int northEast, int southWest,
                       int southEast, boolean wholeFace, FamilyImages images,
                       AtomicBoolean familyRejected) {
      this.spriteId = spriteId;
      this.northWest = northWest;
      this.northEast = northEast;
      this.southWest = southWest;
      this.southEast = southEast;
      this.wholeFace = wholeFace;
      this.images = images;
      this.familyRejected = familyRejected;
    }

    /**
     * Returns null instead of throwing, so a failed tile only yields no sprite.
     */
    @Override
    public @Nullable SpriteContents get() {
      // A second call finds consumed already set and returns null without generating or releasing.
      if (!consumed.compareAndSet(false, true)) {
        return null;
      }
      try {
        // Another tile may have rejected the family already; skipping avoids loading images.
        if (familyRejected.get()) {
          return null;
        }
        images.ensureValid();
        var image = generateValidated(images.get(northWest), images.get(northEast),
            images.get(southWest), images.get(southEast), northWest, northEast, southWest,
            southEast, wholeFace, images.wholeKernel);
        // The family may have been rejected by a concurrent tile during generation; the finished
        // image is closed rather than leaked.
        if (familyRejected.get()) {
          image.close();
          return null;
        }
        try {
          return new SpriteContents(spriteId,
              new FrameSize(IMAGE_SIZE, IMAGE_SIZE), image,
              AnimationMetadataSection.f_119012_);
        } catch (RuntimeException failure) {
          // The image is closed only when SpriteContents construction throws; on success it goes
          // to the returned contents.
          image.close();
          throw failure;
        }
      } catch (RuntimeException | IOException failure) {
        // compareAndSet makes only the first failing tile log the warning.
        if (familyRejected.compareAndSet(false, true)) {
          LOGGER.warn("Rejecting DTC corner-transition family containing {}", spriteId,
              failure);
        }
        // Any failure rejects the whole family; this tile yields no sprite.
        return null;
      } finally {
        // Runs on every path after consumed is set, including the early null returns.
        images.release(northWest, northEast, southWest, southEast);
      }
    }

    @Override
    public void m_260986_() {
      // Releases the holds only if get never ran, so a tile is never released twice.
      if (consumed.compareAndSet(false, true)) {
        images.release(northWest, northEast, southWest, southEast);
      }
    }
  }

  /**
   * Precomputed whole-face tables for one palette size: per-pixel corner weights, thresholds and
   * per-material noise factors, indexed y * 32 + x. Its selections match
   * selectWholeMaterialUnchecked without the per-pixel hashing.
   */
  static final class WholeKernel {
    private final int materialCount;
    private final float[] northWestWeights;
    private final float[] northEastWeights;
    private final float[] southWestWeights;
    private final float[] southEastWeights;
    private final float[] thresholds;
    /**
     * factors[material][index] holds materialFactor for each palette index, materialCount * 1024
     * floats in total.
     */
    private final float[][] factors;

    /**
     * Precomputes every value once per family, so tile generation only does table lookups.
     */
    private WholeKernel(int materialCount) {
      this.materialCount = materialCount;
      int pixels = IMAGE_SIZE * IMAGE_SIZE;
      northWestWeights = new float[pixels];
      northEastWeights = new float[pixels];
      southWestWeights = new float[pixels];
      southEastWeights = new float[pixels];
      thresholds = new float[pixels];
      factors = new float[materialCount][pixels];
      for (int y = 0; y < IMAGE_SIZE; y++) {
        for (int x = 0; x < IMAGE_SIZE; x++) {
          int index = y * IMAGE_SIZE + x;
          float tx = smoothStep((float) x / (IMAGE_SIZE - 1));
          float ty = smoothStep((float) y / (IMAGE_SIZE - 1));
          northWestWeights[index] = (1f - tx) * (1f - ty);
          northEastWeights[index] = tx * (1f - ty);
          southWestWeights[index] = (1f - tx) * ty;
          southEastWeights[index] = tx * ty;
          thresholds[index] = wholeThreshold(x, y);
          for (int material = 0; material < materialCount; material++) {
            factors[material][index] = materialFactor(material, x, y);
          }
        }
      }
    }

    /**
     * Checks the tuple against this kernel's palette size and the pixel bounds, then reads the
     * tables.
     */
    int materialAt(int northWest, int northEast, int southWest, int southEast, int x, int y) {
      cornerCode(materialCount, northWest, northEast, southWest, southEast);
      validatePixel(x, y);
      return selectUnchecked(northWest, northEast, southWest, southEast, y * IMAGE_SIZE + x);
    }

    NativeImage generate(List<NativeImage> materialImages, int northWest, int northEast,
                         int southWest, int southEast) {
      var inputs = List.copyOf(materialImages);
      // The factor table has exactly materialCount rows, so a palette of another size would index
      // the wrong rows.
      if (inputs.size() != materialCount) {
        throw new IllegalArgumentException("Whole-kernel palette size mismatch");
      }
      cornerCode(materialCount, northWest, northEast, southWest, southEast);
      for (int i = 0; i < inputs.size(); i++) {
        validateInput(inputs.get(i), "material " + i);
      }
      return generateValidated(inputs.get(northWest), inputs.get(northEast),
          inputs.get(southWest), inputs.get(southEast), northWest, northEast, southWest,
          southEast, true, this);
    }

    /**
     * Same sort, duplicate skip and cumulative threshold walk as selectWholeMaterialUnchecked,
     * with values read from the tables.
     */
    private int selectUnchecked(int northWest, int northEast, int southWest, int southEast,
                                int index) {
      int a = northWest;
      int b = northEast;
      int c = southWest;
      int d = southEast;
      if (a > b) {
        int t = a;
        a = b;
        b = t;
      }
      if (c > d) {
        int t = c;
        c = d;
        d = t;
      }
      if (a > c) {
        int t = a;
        a = c;
        c = t;
      }
      if (b > d) {
        int t = b;
        b = d;
        d = t;
      }
      if (b > c) {
        int t = b;
        b = c;
        c = t;
      }

      float ca = score(a, northWest, northEast, southWest, southEast, index);
      float cb = b == a ? 0f : score(b, northWest, northEast, southWest, southEast, index);
      float cc = c == b ? 0f : score(c, northWest, northEast, southWest, southEast, index);
      float cd = d == c ? 0f : score(d, northWest, northEast, southWest, southEast, index);
      // The threshold lies strictly between 0 and 1, so any class with a positive score can be
      // chosen; the last return absorbs float rounding.
      float total = thresholds[index] * (ca + cb + cc + cd);
      if (total < ca) {
        return a;
      }
      total -= ca;
      if (total < cb) {
        return b;
      }
      total -= cb;
      if (total < cc) {
        return c;
      }
      return cd > 0f ? d : cc > 0f ? c : cb > 0f ? b : a;
    }

    /**
     * Adds the weight of each corner holding the material, then scales by that material's
     * precomputed factor.
     */
    private float score(int material, int northWest, int northEast, int southWest,
                        int southEast, int index) {
      float weight = (northWest == material ? northWestWeights[index] : 0f)
          + (northEast == material ? northEastWeights[index] : 0f)
          + (southWest == material ? southWestWeights[index] : 0f)
          + (southEast == material ? southEastWeights[index] : 0f);
      return weight * factors[material][index];
    }
  }
}
