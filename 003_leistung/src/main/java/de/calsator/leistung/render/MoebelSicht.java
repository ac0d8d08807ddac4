/*
 * Decides before a block entity renderer runs whether it can be skipped: too far from the camera,
 * or furniture with nothing to draw. Renderer classes are sorted once into kinds, then per-kind
 * checks read block state and contents; blocks with an open property must also show as settled
 * closed in the shared handover map. Any runtime failure in a check answers false, so the renderer
 * runs as usual.
 */
package de.calsator.leistung.render;

import de.calsator.leistung.mixin.render.OpenHandoverAccessor;
import de.ixvenia.dtcdecor.client.FurnitureRenderer;
import de.ixvenia.dtcdecor.furniture.FurnitureBlockEntity;
import de.ixvenia.dtcfurniture.block.FurnitureProps;
import de.ixvenia.dtcfurniture.blockentity.CookerBlockEntity;
import de.ixvenia.dtcfurniture.blockentity.DeviceBlockEntity;
import de.ixvenia.dtcfurniture.blockentity.DisplayBlockEntity;
import de.ixvenia.dtcfurniture.blockentity.StorageBlockEntity;
import de.ixvenia.dtcruinwerk.RuinwerkBlock;
import de.ixvenia.dtcruinwerk.client.MotionRenderer;
import de.ixvenia.dtcruinwerk.motion.MotionBlockEntity;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class MoebelSicht {
  /**
   * Raw bits of 1.0f widened to a long, compared with the fourth handover value.
   */
  private static final long EINS = Float.floatToRawIntBits(1.0f);
  private static Map<BlockEntity, long[]> zustand;
  private static final int ANDERE = 0, NUR_ABSTAND = 1, DEKO = 2, MOTION = 3, MOEBEL = 4;

  private MoebelSicht() {
  }

  /**
   * True means skip drawing; every query and each early exit is counted in MoebelVorab.
   */
  public static boolean leerVorab(BlockEntity entity, Object renderer, Vec3 kamera) {
    if (renderer == null || kamera == null) {
      return false;
    }
    int art = ART.get(renderer.getClass());
    if (art == ANDERE) {
      return false;
    }
    MoebelVorab.abfragen++;
    // Uses the renderer's own view distance from the block centre; anything beyond it is skipped
    // for every classified kind.
    if (!Vec3.atCenterOf(entity.getBlockPos()).closerThan(
        kamera, ((BlockEntityRenderer) renderer).getViewDistance())) {
      MoebelVorab.fern++;
      Aktiv.melde(Aktiv.MOEBEL_VORAB);
      return true;
    }
    // These renderers keep the inherited shouldRender, so nothing beyond the distance test
    // applies.
    if (art == NUR_ABSTAND) {
      return false;
    }
    boolean leer = art == DEKO ? dekoLeer(entity) : art == MOTION ? motionLeer(entity) : moebelLeer(entity);
    if (leer) {
      MoebelVorab.leer++;
      Aktiv.melde(Aktiv.MOEBEL_VORAB);
    }
    return leer;
  }

  /**
   * Cached per renderer class, so the reflective probe runs once per class.
   */
  private static final ClassValue<Integer> ART = new ClassValue<>() {
    @Override
    protected Integer computeValue(Class<?> klasse) {
      if (klasse == FurnitureRenderer.class) {
        return DEKO;
      }
      if (klasse == MotionRenderer.class) {
        return MOTION;
      }
      if (klasse == de.ixvenia.dtcfurniture.client.FurnitureRenderer.class) {
        return MOEBEL;
      }
      try {
        // Qualifies for the distance test only if shouldRender is not overridden and
        // getViewDistance returns int; any reflective or linkage failure leaves the class as
        // ANDERE.
        if (klasse.getMethod("shouldRender", BlockEntity.class, Vec3.class).getDeclaringClass()
                == BlockEntityRenderer.class
            && klasse.getMethod("getViewDistance").getReturnType() == int.class) {
          return NUR_ABSTAND;
        }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError ignorieren) {
      }
      return ANDERE;
    }
  };

  /**
   * Storage, devices, cookers and displays get their own checks; any other entity reaching here
   * counts as empty.
   */
  public static boolean moebelLeer(BlockEntity entity) {
    try {
      BlockState blockState = entity.getBlockState();
      if (entity instanceof StorageBlockEntity lager) {
        return lagerZu(lager, blockState);
      }
      if (entity instanceof DeviceBlockEntity geraet) {
        // A device counts as empty when its fan is not spinning or it has no level.
        return !geraet.fanSpinning() || geraet.getLevel() == null;
      }
      if (entity instanceof CookerBlockEntity kocher) {
        NonNullList<ItemStack> liste = kocher.food();
        int groesse = liste.size();
        for (int index = 0; index < groesse; index++) {
          if (!liste.get(index).isEmpty()) {
            return false;
          }
        }
        return true;
      }
      if (entity instanceof DisplayBlockEntity anzeige) {
        return anzeige.item().isEmpty();
      }
      return true;
    } catch (RuntimeException ignorieren) {
      return false;
    }
  }

  /**
   * Storage without the OPEN property is always empty; otherwise it must be closed, not seen open
   * on the client, and settled in the handover map.
   */
  private static boolean lagerZu(StorageBlockEntity entity, BlockState state) {
    if (!state.hasProperty(FurnitureProps.OPEN)) {
      return true;
    }
    if (state.getValue(FurnitureProps.OPEN)) {
      return false;
    }
    if (entity.clientSeenOpen != 0) {
      return false;
    }
    if (!handoverStill(entity)) {
      return false;
    }
    return entity.clientClosedNanos == 0L || System.nanoTime() - entity.clientClosedNanos > -1L;
  }

  public static boolean dekoLeer(BlockEntity entity) {
    try {
      if (!(entity instanceof FurnitureBlockEntity moebel)) {
        return false;
      }
      BlockState blockState = moebel.getBlockState();
      // Missing data or no OPEN property means nothing to draw.
      if (moebel.data() == null || !blockState.hasProperty(BlockStateProperties.OPEN)) {
        return true;
      }
      if (blockState.getValue(BlockStateProperties.OPEN)) {
        return false;
      }
      return handoverStill(moebel);
    } catch (RuntimeException ignorieren) {
      return false;
    }
  }

  public static boolean motionLeer(BlockEntity entity) {
    try {
      if (!(entity instanceof MotionBlockEntity motion)) {
        return false;
      }
      BlockState blockState = motion.getBlockState();
      // The open and settled checks apply only with the OPEN property; the closing time test
      // applies to every motion entity.
      if (blockState.hasProperty(RuinwerkBlock.OPEN)) {
        if (blockState.getValue(RuinwerkBlock.OPEN)) {
          return false;
        }
        if (!handoverStill(motion)) {
          return false;
        }
      }
      return motion.closedNanos == 0L || System.nanoTime() - motion.closedNanos > -1L;
    } catch (RuntimeException ignorieren) {
      return false;
    }
  }

  /**
   * Settled means an entry exists, its first value is zero, its fourth holds the bits of 1.0f, and
   * its second is zero or at least 400_000_000 ns (0.4 s) past; no entry means not settled.
   */
  private static boolean handoverStill(BlockEntity entity) {
    Map<BlockEntity, long[]> zustand = MoebelSicht.zustand;
    if (zustand == null) {
      MoebelSicht.zustand = zustand = OpenHandoverAccessor.b7leistung$state();
    }
    long[] werte = zustand.get(entity);
    if (werte == null || werte[0] != 0L || werte[3] != EINS) {
      return false;
    }
    return werte[1] == 0L || System.nanoTime() - werte[1] >= 400_000_000L;
  }
}
