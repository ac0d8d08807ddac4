/*
 * Defines the string keys of the community rules, a table giving each key a default and its
 * allowed values, two page groupings of those keys, and the lookup that yields the value in force.
 * Values come from the pluggable quelle function when it and the server are present. A missing,
 * rejected or failing value falls back to the table default, so a known key always yields one of
 * its allowed values.
 */
package de.calsator.gemeinschaft;

import java.util.List;
import java.util.function.ToIntBiFunction;

import net.minecraft.server.MinecraftServer;

public final class Regeln {
  public static final String PVP = "playerKillingMode";
  public static final String GRUPPEN_XP = "partySharedKillRange";
  public static final String NEULING_STUFE = "playerSafeZoneLevel";
  public static final String NEULING_STUNDEN = "playerSafeZoneHours";
  public static final String BETT_ZONE = "bedrollDeadZoneSize";
  public static final String BETT_ABLAUF = "bedrollExpiryTime";
  public static final String ANZAHL = "landClaimCount";
  public static final String GROESSE = "landClaimSize";
  public static final String ABSTAND = "landClaimDeadZone";
  public static final String ABLAUF = "landClaimExpiryTime";
  public static final String VERFALL = "landClaimDecayMode";
  public static final String HAERTE_ONLINE = "landClaimOnlineDurabilityModifier";
  public static final String HAERTE_OFFLINE = "landClaimOfflineDurabilityModifier";
  public static final String OFFLINE_VERZUG = "landClaimOfflineDelay";

  /** Eine Regel: Schlüssel, Standardwert, erlaubte Werte und Art. */
  public record Regel(String key, int standard, List<Integer> werte, int art) {}

  /** Haltbarkeits-Faktoren; 0 steht für unzerstörbar. */
  static final List<Integer> HAERTEN = List.of(0, 1, 2, 4, 8, 16, 32, 64, 128, 256);

  /**
   * Each default is itself one of its allowed values, which wert relies on when it falls back.
   */
  public static final List<Regel> ALLE = List.of(
      new Regel(PVP, 3, List.of(0, 1, 2, 3), 0),
      new Regel(GRUPPEN_XP, 100, List.of(0, 100, 500, 1000, 5000, 10000), 0),
      new Regel(NEULING_STUFE, 5, List.of(0, 1, 2, 3, 5, 10), 0),
      new Regel(NEULING_STUNDEN, 5, List.of(1, 2, 3, 5, 10, 24), 0),
      new Regel(BETT_ZONE, 15, List.of(0, 5, 15, 30), 0),
      new Regel(BETT_ABLAUF, 45, List.of(3, 7, 15, 30, 45, 60), 1),
      new Regel(ANZAHL, 5, List.of(1, 2, 3, 4, 5, 10, 20), 2),
      new Regel(GROESSE, 41, List.of(21, 31, 41, 51, 71), 0),
      new Regel(ABSTAND, 30, List.of(0, 5, 10, 15, 20, 30, 40, 50), 0),
      new Regel(ABLAUF, 7, List.of(1, 2, 3, 4, 5, 7, 10, 30), 1),
      new Regel(VERFALL, 0, List.of(0, 1, 2), 0),
      new Regel(HAERTE_ONLINE, 4, HAERTEN, 0),
      new Regel(HAERTE_OFFLINE, 4, HAERTEN, 0),
      new Regel(OFFLINE_VERZUG, 0, List.of(0, 1, 5, 10, 20, 30, 60), 3));

  /** Regeln der Mehrspieler-Seite. */
  public static final List<String> SEITE_MEHRSPIELER = List.of(
      PVP, GRUPPEN_XP, NEULING_STUFE, NEULING_STUNDEN, BETT_ZONE, BETT_ABLAUF);

  /**
   * Together with SEITE_MEHRSPIELER this lists each of the fourteen keys in ALLE exactly once.
   */
  public static final List<String> SEITE_LANDANSPRUCH = List.of(
      ANZAHL, GROESSE, ABSTAND, ABLAUF, VERFALL, HAERTE_ONLINE, HAERTE_OFFLINE, OFFLINE_VERZUG);

  /** Quelle des aktuellen Spielwerts; Integer.MIN_VALUE heißt: kein Wert. */
  public static volatile ToIntBiFunction<MinecraftServer, String> quelle;

  private Regeln() {}

  /**
   * Linear scan with first match winning; a key outside the table, such as dayMinutes, gives null.
   */
  public static Regel regel(String key) {
    for (Regel r : ALLE) {
      if (r.key.equals(key)) {
        return r;
      }
    }
    return null;
  }

  /** Aktueller Spielwert; ohne Quelle, ohne Wert oder bei unzulässigem Wert: Standard. */
  public static int wert(MinecraftServer srv, String key) {
    // An unknown key gets default 0 and skips the allowed-values check, so any source value other
    // than Integer.MIN_VALUE passes through.
    Regel r = regel(key);
    int standard = r == null ? 0 : r.standard;
    // The volatile field is read once, so the null check and the call use the same function even
    // if quelle is replaced meanwhile.
    ToIntBiFunction<MinecraftServer, String> q = quelle;
    if (q == null || srv == null) {
      return standard;
    }
    try {
      int w = q.applyAsInt(srv, key);
      if (w == Integer.MIN_VALUE) {
        return standard;
      }
      // Example: a source value of 45 for landClaimSize is not among 21, 31, 41, 51, 71, so 41 is
      // returned.
      if (r != null && !r.werte.contains(w)) {
        return standard;
      }
      return w;
    } catch (RuntimeException | LinkageError ex) {
      // A source that throws, or whose classes fail to link, counts like a missing value.
      return standard;
    }
  }
}
