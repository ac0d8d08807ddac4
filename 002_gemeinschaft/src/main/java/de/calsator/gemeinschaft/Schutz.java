/*
 * Decides who may build where, whether a claim still counts, how tough its blocks are, where a new
 * claim may go and where nothing may spawn. Claims and players are read from Daten and every limit
 * comes from Regeln.wert, so rule changes apply on the next call. The only state held here is the
 * newcomer zone list, accessed solely under the class lock, and the externally set stufe hook.
 */
package de.calsator.gemeinschaft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.server.MinecraftServer;

/** Die Regeln des Rechts: wer baut wo, wo darf niemand erscheinen. */
public final class Schutz {
  public static final double UNZERSTOERBAR = Double.POSITIVE_INFINITY;

  static final long TAG_MS = 24L * 60L * 60L * 1000L;
  static final int NEULING_RADIUS = 32;

  /** Stufe eines Spielers, von außen gesetzt. */
  public static volatile ToIntFunction<UUID> stufe;

  /** Schutzzone um einen Neuling, gültig bis zu einem Tick. */
  public record Zone(String dim, double x, double y, double z, long bisTick) {}

  private static final List<Zone> NEULINGE = new ArrayList<>();

  private Schutz() {}

  public static long jetzt() {
    return System.currentTimeMillis();
  }

  /**
   * A malformed id or a null server gives false rather than an exception.
   */
  public static boolean online(MinecraftServer srv, String spielerId) {
    try {
      return srv != null && srv.m_6846_().m_11259_(UUID.fromString(spielerId)) != null;
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  /**
   * The default size 41 gives 20, so a claim spans its centre plus 20 blocks each way.
   */
  public static int halbe(MinecraftServer srv) {
    return Math.max(1, Regeln.wert(srv, Regeln.GROESSE) / 2);
  }

  /**
   * Only the owner's friend list and group count, unlike verbuendet, which checks both friend
   * lists.
   */
  public static boolean darfBauen(String besitzer, String gast) {
    if (besitzer.equals(gast)) {
      return true;
    }
    if (Daten.freunde(besitzer).contains(gast)) {
      return true;
    }
    Daten.Gruppe g = Daten.gruppeVon(besitzer);
    return g != null && g.mitglieder.contains(gast);
  }

  /** Verbündet = Freunde (in einer der beiden Richtungen) oder Gruppe. */
  public static boolean verbuendet(String a, String b) {
    if (a.equals(b)) {
      return true;
    }
    if (Daten.freunde(a).contains(b) || Daten.freunde(b).contains(a)) {
      return true;
    }
    Daten.Gruppe g = Daten.gruppeVon(a);
    return g != null && g.mitglieder.contains(b);
  }

  /**
   * An online owner counts as seen now; otherwise the later of last-seen (0 if unknown) and
   * placement time is used, so a new claim's expiry starts at placement.
   */
  static long zuletzt(MinecraftServer srv, Daten.Anspruch a) {
    if (online(srv, a.besitzer)) {
      return jetzt();
    }
    Daten.Spieler p = Daten.spieler(a.besitzer);
    return Math.max(p == null ? 0L : p.zuletzt, a.gesetzt);
  }

  public static boolean abgelaufen(MinecraftServer srv, Daten.Anspruch a) {
    // With the default of 7 days, the claim expires after more than 604,800,000 ms.
    return jetzt() - zuletzt(srv, a) > Regeln.wert(srv, Regeln.ABLAUF) * TAG_MS;
  }

  /** Hat der Besitzer mindestens {@code landClaimCount} neuere Ansprüche, zählt dieser nicht mehr. */
  public static boolean uebrigAusAnzahl(MinecraftServer srv, Daten.Anspruch a) {
    // Counts the owner's later claims, with ties ordered by hashCode; with anzahl 5 and six
    // claims, only the oldest sees five later ones and drops out.
    int anzahl = Regeln.wert(srv, Regeln.ANZAHL);
    int aelter = 0;
    for (Daten.Anspruch b : Daten.inhalt().ansprueche) {
      if (b == a || !b.besitzer.equals(a.besitzer)) {
        continue;
      }
      if (b.gesetzt > a.gesetzt || (b.gesetzt == a.gesetzt && b.hashCode() > a.hashCode())) {
        aelter++;
      }
    }
    return aelter >= anzahl;
  }

  public static boolean aktiv(MinecraftServer srv, Daten.Anspruch a) {
    return !uebrigAusAnzahl(srv, a) && !abgelaufen(srv, a);
  }

  public static boolean deckt(MinecraftServer srv, Daten.Anspruch a, String dim,
      double x, double z) {
    // A block-floored square test that ignores height: with h 20 and centre x 100, x 120.9 is
    // covered but 121.0 is not.
    int h = halbe(srv);
    return a.dim.equals(dim)
        && Math.abs(Math.floor(x) - a.x) <= h
        && Math.abs(Math.floor(z) - a.z) <= h;
  }

  /** Aktiver Anspruch unter einem Punkt, auf dem {@code gast} nicht bauen darf (null: jeder). */
  public static Daten.Anspruch fremderAnspruch(MinecraftServer srv, String dim, double x,
      double z, String gast) {
    // Returns the first match in list order; aktiv, which scans all claims, runs last.
    for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
      if (deckt(srv, a, dim, x, z)
          && (gast == null || !darfBauen(a.besitzer, gast))
          && aktiv(srv, a)) {
        return a;
      }
    }
    return null;
  }

  /** Der Anspruch, auf dessen Kern (Markierung) dieser Block steht – unabhängig von der Größe. */
  public static Daten.Anspruch anspruchAn(String dim, int x, int y, int z) {
    for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
      if (a.x == x && a.y == y && a.z == z && a.dim.equals(dim)) {
        return a;
      }
    }
    return null;
  }

  /**
   * Haltbarkeit eines Blocks in diesem Anspruch: 1.0 = normal, > 1 = zäh,
   * POSITIVE_INFINITY = unzerstörbar.
   */
  public static double haerte(MinecraftServer srv, Daten.Anspruch a) {
    if (!aktiv(srv, a)) {
      return 1.0;
    }
    boolean online = online(srv, a.besitzer);
    long offline = online ? 0 : Math.max(0, jetzt() - zuletzt(srv, a));
    int verzug = Regeln.wert(srv, Regeln.OFFLINE_VERZUG);
    // Within landClaimOfflineDelay minutes of leaving, the online factor still applies; with the
    // default of 0, the offline factor applies as soon as the owner is offline.
    boolean verzogen = online || offline < verzug * 60_000L;
    int faktor = verzogen
        ? Regeln.wert(srv, Regeln.HAERTE_ONLINE) : Regeln.wert(srv, Regeln.HAERTE_OFFLINE);
    if (faktor == 0) {
      return UNZERSTOERBAR;
    }
    if (verzogen || faktor <= 1) {
      return Math.max(1, faktor);
    }
    // anteil is the offline share of the expiry period, capped at 1: factor 4, an expiry of 7 days
    // and 3.5 days offline give 0.5, so mode 1 yields 2, mode 2 keeps 4 and the default yields
    // 2.5.
    double anteil = Math.min(1.0, offline / (double) (Regeln.wert(srv, Regeln.ABLAUF) * TAG_MS));
    double ergebnis = switch (Regeln.wert(srv, Regeln.VERFALL)) {
      case 1 -> Math.pow(faktor, 1.0 - anteil);
      case 2 -> faktor;
      default -> 1.0 + (faktor - 1) * (1.0 - anteil);
    };
    return Math.max(1.0, ergebnis);
  }

  /**
   * Grund, warum hier kein Anspruch gesetzt werden darf, als {@code {Schlüssel, Anspruch}};
   * null, wenn es erlaubt ist.
   */
  public static Object[] platzierung(MinecraftServer srv, String dim, int x, int z,
      String spieler) {
    // With h 20 and dead zone 30, min is max(41, 51) = 51: a centre at Chebyshev distance up to 20
    // from an active foreign claim lies inside it, and one at 21 to 50 lies in its dead zone.
    int h = halbe(srv);
    // Mindestabstand der Mittelpunkte: die Flächen dürfen sich nicht überlappen
    // und müssen den Abstand zum fremden Anspruch wahren.
    int min = Math.max(2 * h + 1, h + Regeln.wert(srv, Regeln.ABSTAND) + 1);
    for (Daten.Anspruch b : Daten.inhalt().ansprueche) {
      if (!b.dim.equals(dim) || darfBauen(b.besitzer, spieler) || !aktiv(srv, b)) {
        continue;
      }
      int d = Math.max(Math.abs(b.x - x), Math.abs(b.z - z));
      if (d <= h) {
        return new Object[] {"b7_gemeinschaft.claim.in_foreign", b};
      }
      if (d < min) {
        return new Object[] {"b7_gemeinschaft.claim.dead_zone", b};
      }
    }
    return null;
  }

  public static synchronized void neulingZone(String dim, double x, double y, double z,
      long bisTick) {
    // A new zone replaces any earlier one with the same dimension, x and z, whatever its y.
    NEULINGE.removeIf(z0 -> z0.dim.equals(dim) && z0.x == x && z0.z == z);
    NEULINGE.add(new Zone(dim, x, y, z, bisTick));
  }

  public static synchronized void neulingeAufraeumen(long tick) {
    NEULINGE.removeIf(z -> z.bisTick <= tick);
  }

  /** Eine Stelle ist tabu: fremder Anspruch, frisches Bett in der Nähe oder Neulingszone. */
  public static boolean spawnVerboten(MinecraftServer srv, String dim, double x, double y,
      double z, long tick) {
    // A null guest makes every active claim covering the point forbid spawning.
    if (fremderAnspruch(srv, dim, x, z, null) != null) {
      return true;
    }
    int zone = Regeln.wert(srv, Regeln.BETT_ZONE);
    if (zone > 0) {
      // A bed blocks a sphere around its block's centre while the owner was seen within
      // bedrollExpiryTime days or is online; the default radius of 15 squares to 225.
      long ablauf = Regeln.wert(srv, Regeln.BETT_ABLAUF) * TAG_MS;
      long jetzt = jetzt();
      double quadrat = (double) zone * zone;
      for (Map.Entry<String, Daten.Spieler> e : Daten.inhalt().spieler.entrySet()) {
        Daten.Spieler p = e.getValue();
        if (!p.bett || !dim.equals(p.bettDim)) {
          continue;
        }
        double dx = p.bx + 0.5 - x;
        double dy = p.by + 0.5 - y;
        double dz = p.bz + 0.5 - z;
        boolean frisch = jetzt - p.zuletzt <= ablauf || online(srv, e.getKey());
        if (frisch && dx * dx + dy * dy + dz * dz <= quadrat) {
          return true;
        }
      }
    }
    synchronized (Schutz.class) {
      for (Zone n : NEULINGE) {
        // The check is horizontal only, with radius 32 squared to 1024; expired zones are skipped
        // even before neulingeAufraeumen runs.
        if (n.bisTick <= tick || !n.dim.equals(dim)) {
          continue;
        }
        double dx = n.x - x;
        double dz = n.z - z;
        if (dx * dx + dz * dz <= NEULING_RADIUS * (double) NEULING_RADIUS) {
          return true;
        }
      }
    }
    return false;
  }

  public static int stufeVon(UUID id) {
    ToIntFunction<UUID> s = stufe;
    try {
      // Returns -1 when no hook is set or when it throws.
      return s == null ? -1 : s.applyAsInt(id);
    } catch (RuntimeException | LinkageError ex) {
      return -1;
    }
  }

  /** Spiel-Ticks je Spielstunde, abgeleitet aus {@code dayMinutes} (Minuten je Spieltag). */
  public static long stundenTicks(MinecraftServer srv) {
    // dayMinutes is outside the rule table, so any source value passes; no value or a non-positive
    // one means 60, and at 1200 ticks a minute, 60 gives 3000 ticks per hour.
    int tag = Regeln.wert(srv, "dayMinutes");
    if (tag <= 0) {
      tag = 60;
    }
    return Math.max(1, tag * 1200L / 24);
  }
}
