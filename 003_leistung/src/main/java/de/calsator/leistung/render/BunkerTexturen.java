/*
 * Caches the bunker door and roller texture identifiers returned by the wrapped lookups in fixed
 * arrays indexed by enum ordinal, so each key is resolved once and later hits report Aktiv.BUNKER.
 */
package de.calsator.leistung.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.deko.bunker.BunkerDoorKind;
import de.calsator.deko.roller.client.RollerGrilleModel;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public final class BunkerTexturen {
  private static final int ANZAHL = BunkerDoorKind.values().length;

  private static final AtomicReferenceArray<Identifier> TUER = new AtomicReferenceArray<>(ANZAHL);
  /**
   * Eight slots per kind: four clamped stages times the unmarked flag.
   */
  private static final AtomicReferenceArray<Identifier> ROLLE = new AtomicReferenceArray<>(ANZAHL * 8);

  private BunkerTexturen() {
  }

  public static Identifier tuer(BunkerDoorKind kind, Operation<Identifier> operation) {
    if (kind == null) {
      return operation.call(kind);
    }
    int nummer = kind.ordinal();
    Identifier gemerkt = TUER.get(nummer);
    if (gemerkt != null) {
      Aktiv.melde(Aktiv.BUNKER);
      return gemerkt;
    }
    Identifier textur = operation.call(kind);
    // A null result is stored as null, so that key is looked up again on the next call.
    TUER.set(nummer, textur);
    return textur;
  }

  public static Identifier rolle(BunkerDoorKind kind, int stufe, BlockPos pos, Operation<Identifier> operation) {
    if (kind == null || pos == null) {
      return operation.call(kind, stufe, pos);
    }
    boolean unmarkiert = !kind.garage() && !RollerGrilleModel.marked(pos);
    // Example: ordinal 2, stage 5 clamped to 3, unmarked gives (2*4+3)*2+1 = 23; the position
    // counts only through the marked test, so the wrapped result must not depend on it in any
    // other way.
    int nummer = (kind.ordinal() * 4 + Math.max(0, Math.min(3, stufe))) * 2 + (unmarkiert ? 1 : 0);
    Identifier gemerkt = ROLLE.get(nummer);
    if (gemerkt != null) {
      Aktiv.melde(Aktiv.BUNKER);
      return gemerkt;
    }
    Identifier textur = operation.call(kind, stufe, pos);
    ROLLE.set(nummer, textur);
    return textur;
  }
}
