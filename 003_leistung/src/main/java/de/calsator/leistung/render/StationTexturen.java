package de.calsator.leistung.render;

import com.ixnovik.survival.station.StationKind;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.resources.Identifier;

public final class StationTexturen {
  private static final AtomicReferenceArray<Identifier> TEXTUR =
      new AtomicReferenceArray<>(StationKind.values().length);

  private StationTexturen() {
  }

  public static Identifier textur(StationKind kind, Operation<Identifier> operation) {
    if (kind == null) {
      return operation.call(kind);
    }
    int nummer = kind.ordinal();
    Identifier gemerkt = TEXTUR.get(nummer);
    if (gemerkt != null) {
      Aktiv.melde(Aktiv.STATION);
      return gemerkt;
    }
    Identifier textur = operation.call(kind);
    TEXTUR.set(nummer, textur);
    return textur;
  }
}
