package de.calsator.stadtbild.plan;

import de.calsator.stadtbild.Welt;

/**
 * Schneller Kleinkram für häufige Rechnungen.
 *
 * <p>Aus mit {@code -Db7.stadtbild.schnell=false}.</p>
 */
public final class Schnell {

  private Schnell() {
  }

  private static final boolean SCHALTER =
      !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.schnell"));

  /** Ist der Beschleuniger aktiv (samt Masterschalter)? */
  public static boolean an() {
    return SCHALTER && Welt.AN;
  }

  /**
   * {@code Math.hypot(x, y)} als einfache Wurzel aus der Quadratsumme, solange
   * diese weder über- noch unterläuft; sonst Fallback auf {@code Math.hypot}.
   */
  public static double hypot(double x, double y) {
    if (SCHALTER && Welt.AN) {
      double q = x * x + y * y;
      // The bounds keep x*x + y*y from overflowing to infinity or losing precision near zero. Only
      // a true zero (both legs 0) takes the fast path at 0; a sum that underflowed to 0 does not.
      if (q < 1e300 && (q > 1e-300 || (x == 0.0 && y == 0.0))) {
        return Math.sqrt(q);
      }
    }
    return Math.hypot(x, y);
  }
}
