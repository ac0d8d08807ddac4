package de.calsator.leistung.client;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.LeistungTexte;
import de.calsator.leistung.LeistungsEinstellung;
import de.calsator.leistung.Leistungswahl;

import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.resources.Identifier;

/**
 * Fuegt das Leistungsprofil als Optionsgruppe in eine Seite der Sodium-Einstellungen ein.
 */
public final class LeistungSeite {

  /** Bauer der laufenden Konfiguration. */
  private static volatile ConfigBuilder bauer;
  /**
   * Ensures the group is added to only one page per builder.
   */
  private static volatile boolean eingefuegt;

  private LeistungSeite() { }

  /** Bauer merken und das Einfuegen wieder freigeben. */
  public static void beginn(ConfigBuilder builder) {
    bauer = builder;
    // A new builder starts a new configuration, so insertion is allowed again.
    eingefuegt = false;
  }

  /** Fuegt die Profil-Gruppe einmal in die uebergebene Seite ein; Fehler werden nur protokolliert. */
  public static void davor(OptionPageBuilder seite) {
    ConfigBuilder b = bauer;
    if (b == null || eingefuegt) return;
    // The flag is set before the attempt, so a failed insert is not retried on the next page.
    eingefuegt = true;
    try {
      seite.addOptionGroup(gruppe(b));
    } catch (Throwable t) {
      B7Leistung.LOGGER.warn("B7LEISTUNG Leistungsseite: Profil nicht eingefuegt ({})", t.toString());
    }
  }

  /** Die Gruppe: ein Auswahlfeld fuer das Profil; eine Aenderung erfordert einen Neustart. */
  public static OptionGroupBuilder gruppe(ConfigBuilder b) {
    return b.createOptionGroup().addOption(
        b.createEnumOption(Identifier.fromNamespaceAndPath("b7_leistung", "profil"), Leistungswahl.class)
            .setName(LeistungTexte.name())
            .setTooltip(wahl -> LeistungTexte.tooltip(wahl, true))
            .setElementNameProvider(LeistungTexte::wert)
            .setDefaultValue(Leistungswahl.AUTOMATISCH)
            .setBinding(LeistungsEinstellung::speichern, LeistungsEinstellung::gewaehlt)
            .setStorageHandler(() -> { })
            .setFlags(OptionFlag.REQUIRES_GAME_RESTART));
  }
}
