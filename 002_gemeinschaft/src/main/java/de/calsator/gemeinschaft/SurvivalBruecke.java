package de.calsator.gemeinschaft;

import com.ixnovik.survival.xp.WorldCreationSettings;

import net.minecraft.server.MinecraftServer;

/** Verbindung zu Survival Experience. */
final class SurvivalBruecke {
  private SurvivalBruecke() {}

  /** Regelwerte aus den Welteinstellungen; ohne Einstellungen Integer.MIN_VALUE. */
  static void an() {
    // Replaces any earlier source. Missing settings yield MIN_VALUE, so Regeln.wert uses the
    // default.
    Regeln.quelle = (srv, key) -> WorldCreationSettings.forWorld(srv)
        .map(s -> s.regel(key)).orElse(Integer.MIN_VALUE);
  }
}
