/*
 * Logs one info line the first time each numbered shortcut takes effect; the public constants
 * index both NAMEN and GEMELDET, so both must keep that order.
 */
package de.calsator.leistung.render;

import de.calsator.leistung.B7Leistung;

public final class Aktiv {
  public static final int MOEBEL = 0, BUNKER = 1, PAKET = 2, GLYPHE = 3, NETZ = 4, STATION = 5, MOEBEL_VORAB = 6;

  private static final String[] NAMEN = {
      "Möbel ohne Zeichnung überspringen",
      "Bunkertür-Texturen gemerkt",
      "Bodenpaket-Ziel je Bild gemerkt",
      "HUD-Glyphen zeilenweise",
      "Sodium-Reflexion gemerkt",
      "Stations-Texturen gemerkt",
      "Möbel ohne Zeichnung vor allen Prüfungen überspringen"
  };

  private static final boolean[] GEMELDET = new boolean[NAMEN.length];

  private Aktiv() {
  }

  /**
   * The unlocked read keeps repeat hits cheap; erstesMal rechecks under the lock, so threads
   * racing past this test still log only once.
   */
  public static void melde(int nummer) {
    if (!GEMELDET[nummer]) {
      erstesMal(nummer);
    }
  }

  private static synchronized void erstesMal(int nummer) {
    if (GEMELDET[nummer]) {
      return;
    }
    GEMELDET[nummer] = true;
    B7Leistung.LOGGER.info("B7LEISTUNG aktiv: " + NAMEN[nummer]);
  }
}
