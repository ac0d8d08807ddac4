/*
 * Switch and counters for the early skip check run by MoebelSicht, plus a report line built from
 * them.
 */
package de.calsator.leistung.render;

import java.util.Locale;

public final class MoebelVorab {
  /**
   * On unless b7.leistung.rein is true or b7.leistung.moebelvorab is false.
   */
  public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
      && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.moebelvorab"));

  static long abfragen;
  static long fern;
  static long leer;

  private MoebelVorab() {
  }

  public static String bericht() {
    long gesamt = abfragen;
    long verdeckt = fern;
    long leerZahl = leer;
    // Empty before any query; example: 200 queries, 30 far and 20 empty give 25 %.
    return gesamt == 0L ? "" : String.format(Locale.ROOT,
        "; Block-Objekt-Vorabprüfung: %d Abfragen, sofort ohne Zeichnung %d außer Zeichenweite + %d leere Möbel (%.0f %%)",
        gesamt, verdeckt, leerZahl, 100.0 * (verdeckt + leerZahl) / gesamt);
  }
}
