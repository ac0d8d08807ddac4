/*
 * Caches the station texture location per StationKind ordinal, so the wrapped lookup runs once per
 * kind and later hits report Aktiv.STATION.
 */
package de.calsator.leistung.render;

import com.ixnovik.survival.station.StationKind;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.resources.ResourceLocation;

public final class StationTexturen {
  private static final AtomicReferenceArray<ResourceLocation> TEXTUR =
      new AtomicReferenceArray<>(StationKind.values().length);

  private StationTexturen() {
  }

  /**
   * A null kind bypasses the cache; a null result is stored as null, so that kind is looked up
   * again next time.
   */
  public static ResourceLocation textur(StationKind kind, Operation<ResourceLocation> operation) {
    if (kind == null) {
      return operation.call(kind);
    }
    int nummer = kind.ordinal();
    ResourceLocation gemerkt = TEXTUR.get(nummer);
    if (gemerkt != null) {
      Aktiv.melde(Aktiv.STATION);
      return gemerkt;
    }
    ResourceLocation textur = operation.call(kind);
    TEXTUR.set(nummer, textur);
    return textur;
  }
}
