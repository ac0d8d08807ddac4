/*
 * Merges runs of opaque single-pixel fills on one row into one wider fill: punkt holds a pending
 * run and extends it while each pixel starts where the last ended, and schliesse draws it. Callers
 * bracket a pass with anfang and schliesse; anfang drops a pending run without drawing it.
 */
package de.calsator.leistung.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Glyphen {
  private static boolean offen;
  private static GuiGraphicsExtractor ziel;
  private static Operation<Void> fill;
  private static int x0;
  private static int x1;
  private static int y;
  private static int farbe;

  private Glyphen() {
  }

  public static void anfang() {
    offen = false;
    ziel = null;
    fill = null;
  }

  public static void punkt(
      GuiGraphicsExtractor ziel, int x0, int y, int x1, int yEnde, int farbe, Operation<Void> fill) {
    // Only fully opaque 1x1 pixels qualify, so merging cannot change how they blend.
    boolean einzeln = x1 == x0 + 1 && x1 > x0 && yEnde == y + 1 && yEnde > y && (farbe >>> 24) == 255;
    // Example: pixels 4..5 then 5..6 on the same row, target and colour become one run 4..6.
    if (offen && einzeln && ziel == Glyphen.ziel && y == Glyphen.y && x0 == Glyphen.x1 && farbe == Glyphen.farbe) {
      Glyphen.x1 = x1;
      return;
    }
    // Flushing first keeps the pending pixels drawn before this fill.
    schliesse();
    if (einzeln) {
      offen = true;
      Glyphen.ziel = ziel;
      Glyphen.fill = fill;
      Glyphen.x0 = x0;
      Glyphen.x1 = x1;
      Glyphen.y = y;
      Glyphen.farbe = farbe;
    } else {
      fill.call(ziel, x0, y, x1, yEnde, farbe);
    }
  }

  public static void schliesse() {
    if (!offen) {
      return;
    }
    offen = false;
    GuiGraphicsExtractor ziel = Glyphen.ziel;
    Operation<Void> fill = Glyphen.fill;
    Glyphen.ziel = null;
    Glyphen.fill = null;
    if (x1 - x0 > 1) {
      Aktiv.melde(Aktiv.GLYPHE);
    }
    fill.call(ziel, x0, y, x1, y + 1, farbe);
  }
}
