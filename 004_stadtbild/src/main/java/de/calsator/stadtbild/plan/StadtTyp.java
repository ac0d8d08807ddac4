package de.calsator.stadtbild.plan;

import com.ixnovik.cities.city.v6.V6Character;

import de.calsator.stadtbild.Welt;

import java.util.Random;

/**
 * Stadttypen: derselbe Grundriss darf je Weltseed ganz verschieden wirken.
 * Jeder Typ setzt eigene Werte für die Hebel der Stadtgründung:
 *
 * <ul>
 *   <li>RING — radialer Kern, runder Umriss.</li>
 *   <li>RASTER — gerade Straßen, eckige Mauer.</li>
 *   <li>ORGANISCH — viel Rauschen, stark gekrümmt.</li>
 *   <li>STERN — gerade Straßen, hoher Kreiselanteil.</li>
 *   <li>BAND — gerade Straßen, weite Nebenabstände.</li>
 * </ul>
 *
 * Aus mit {@code -Db7.stadtbild.stadttypen=false}. Welt/Character dürfen fehlen.
 */
public enum StadtTyp {
  // strasse umriss radialInnen radialSigma radialAussen kachelStreuungGrad kachelGewicht globalGewicht
  // rausch dsepMajor dsepMinor kreiselAnteil gerade
  RING(0.22, 0.16, 3.0, 45, 1.2, 16, 0.35, 0.0, 1.7, 1.00, 1.00, 0.55, false),
  RASTER(0.08, 0.04, 0.4, 30, 0.0, 0, 0.00, 2.6, 0.12, 0.55, 0.60, 0.0, true),
  ORGANISCH(0.30, 0.20, 3.0, 60, 1.4, 30, 0.25, 0.0, 2.6, 1.00, 1.05, 0.60, false),
  STERN(0.12, 0.06, 3.0, 900, 1.6, 0, 0.05, 0.0, 0.5, 1.00, 1.05, 1.00, true),
  BAND(0.14, 0.08, 2.0, 40, 0.6, 0, 0.00, 2.2, 0.35, 0.80, 1.30, 0.20, true);

  public final double strasse;
  public final double umriss;

  /** Schalter für Stadttypen (samt Masterschalter). */
  public static boolean an() {
    return SCHALTER && Welt.AN;
  }

  private static final boolean SCHALTER =
      !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.stadttypen"));

  /** Weltseed des laufenden Fadens; ist er gesetzt, wählt {@link #fuer} danach. */
  public static final ThreadLocal<Long> WELT = new ThreadLocal<>();

  /** Stadttyp des laufenden Fadens. */
  public static final ThreadLocal<StadtTyp> AKTUELL = new ThreadLocal<>();

  public final double radialInnen;
  public final double radialSigma;
  public final double radialAussen;
  public final double kachelStreuungGrad;
  public final double kachelGewicht;
  public final double globalGewicht;
  public final double rausch;
  public final double dsepMajor;
  public final double dsepMinor;
  public final double kreiselAnteil;
  public final boolean gerade;

  StadtTyp(double strasse, double umriss, double radialInnen, double radialSigma, double radialAussen,
           double kachelStreuungGrad, double kachelGewicht, double globalGewicht, double rausch,
           double dsepMajor, double dsepMinor, double kreiselAnteil, boolean gerade) {
    this.strasse = strasse;
    this.umriss = umriss;
    this.radialInnen = radialInnen;
    this.radialSigma = radialSigma;
    this.radialAussen = radialAussen;
    this.kachelStreuungGrad = kachelStreuungGrad;
    this.kachelGewicht = kachelGewicht;
    this.globalGewicht = globalGewicht;
    this.rausch = rausch;
    this.dsepMajor = dsepMajor;
    this.dsepMinor = dsepMinor;
    this.kreiselAnteil = kreiselAnteil;
    this.gerade = gerade;
  }

  /**
   * Raster-Wall: der Radius schwankt mit 4θ um ±8,5 %, phasenverschoben um π,
   * sodass der runde Umriss eckig wird.
   *
   * @param basis  Grundradius
   * @param winkel Winkel vom Bereichsmittelpunkt
   */
  public static double rasterWall(double basis, double winkel) {
    // cos(4θ + π) = -cos 4θ. With basis 100 the radius is 91.5 at θ = 0, π/2, … and 108.5 at θ =
    // π/4, 3π/4, …
    return basis * (1.0 + 0.085 * Math.cos(4.0 * winkel + Math.PI));
  }

  /** Typabhängiger Mauer-Umriss: Raster → eckige Stadtmauer, Ring → rund. */
  public double[] wall() {
    // A new array is built on each call, so callers may change it. RING falls under default.
    return switch (this) {
      case RASTER -> new double[] {0.00, 0.00, 0.00, 0.00, 0.085, 0.0}; // 0.085 wie in rasterWall()
      case ORGANISCH -> new double[] {0.00, 0.00, 0.110, 0.070, 0.045, 0.030};
      case STERN -> new double[] {0.00, 0.00, 0.020, 0.015, 0.010, 0.000};
      case BAND -> new double[] {0.00, 0.00, 0.130, 0.030, 0.020, 0.010};
      default -> new double[] {0.00, 0.00, 0.075, 0.050, 0.030, 0.020};
    };
  }

  /**
   * Wählt den Stadttyp. Mit Weltseed und Character: die Typen werden je Welt
   * gemischt und per Character-Ordinal zugeordnet. Sonst gewichtete Wahl über
   * {@link #waehle}.
   */
  public static StadtTyp fuer(V6Character character, String char_on, long seed_on) {
    if (WELT.get() != null && character != null) {
      // Fisher–Yates shuffle seeded from the world seed. The same world always gives the same
      // permutation, so each character keeps one type per world.
      StadtTyp[] typen = StadtTyp.values().clone();
      Random rng = new Random(WELT.get() ^ 0x3c79ac492ba7b653L);
      for (int i = typen.length - 1; i > 0; i--) {
        int j = rng.nextInt(i + 1);
        StadtTyp tmp = typen[i];
        typen[i] = typen[j];
        typen[j] = tmp;
      }
      // The modulo keeps the index in range if V6Character has more constants than there are
      // types.
      return typen[character.ordinal() % typen.length];
    }
    // Used when no world seed is set on this thread or the character is null.
    return waehle(seed_on, character, char_on);
  }

  /** Gewichtete Wahl nach Kennung und Character. */
  public static StadtTyp waehle(long seed_on, V6Character character, String char_on) {
    // A null mark counts as empty and uses the default weights.
    String m = char_on == null ? "" : char_on;
    boolean doppelreihe = m.startsWith("DOPPEL") || m.startsWith("REIHE");
    // Reihenfolge = StadtTyp-Ordinal: RING RASTER ORGANISCH STERN BAND
    double[] w = doppelreihe ? new double[] {1.5, 3.0, 1.5, 0.8, 4.0}
                             : new double[] {2.5, 2.5, 2.5, 2.0, 0.5};
    if (character != null) {
      // These factors apply on top of the base weights. DESERT without a row prefix gives 2.5,
      // 4.5, 2.5, 2.6, 0.5, a sum of 12.6.
      switch (character) {
        case DESERT -> {
          w[1] *= 1.8;
          w[3] *= 1.3;
        }
        case BURNT -> {
          w[1] *= 1.5;
          w[4] *= 1.5;
        }
        case WASTE -> {
          w[1] *= 1.6;
          w[4] *= 1.3;
        }
        case PINE -> {
          w[2] *= 1.8;
          w[0] *= 1.3;
        }
        case SNOW -> {
          w[2] *= 1.5;
          w[3] *= 1.4;
        }
        default -> {
        }
      }
    }
    double summe = 0;
    for (double x : w) {
      summe += x;
    }
    // The same seed_on always yields the same type.
    java.util.Random r = new java.util.Random(seed_on ^ 0x7a3d1c5b9e2f4861L);
    double wurf = r.nextDouble() * summe;
    for (int i = 0; i < w.length; i++) {
      // Roulette selection: the throw lies in [0, summe), and the first weight that drives it
      // below zero wins.
      wurf -= w[i];
      if (wurf < 0) {
        return StadtTyp.values()[i];
      }
    }
    // All weights are positive, so this is reached only through rounding at the upper edge.
    return RING;
  }
}
