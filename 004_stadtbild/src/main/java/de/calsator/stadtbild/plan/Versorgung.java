package de.calsator.stadtbild.plan;

import de.calsator.stadtbild.Welt;

import java.util.concurrent.atomic.LongAdder;

/**
 * Zähler der Versorgungs-Planer, deren Entscheidungen sonst unsichtbar wären.
 */
public final class Versorgung {
  private Versorgung() {
  }

  /** Schalter {@code -Db7.stadtbild.versorgung=false} zum Abschalten (samt Masterschalter). */
  public static boolean an() {
    // The counters below carry no check of this switch. Callers decide whether to count.
    return SCHALTER && Welt.AN;
  }

  /**
   * Read once at class load. Any value other than "false" (in any case), including unset, keeps it
   * on.
   */
  private static final boolean SCHALTER =
      !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.versorgung"));

  /** Umgezogene Wasserwerke. */
  public static final LongAdder WASSERWERK_UMGEZOGEN = new LongAdder();

  /** Sägewerke. */
  public static final LongAdder SAEGEWERK = new LongAdder();

  /** Umspannwerke. */
  public static final LongAdder UMSPANNWERK = new LongAdder();

  /** Zweite Kraftwerke. */
  public static final LongAdder KRAFTWERK_ZWEITER = new LongAdder();
}
