package de.calsator.leistung.client;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Vorbereitung;
import de.calsator.world.port262.ClientApi;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-Schicht der Weltvorbereitung im Einzelspieler: legt das Overlay ueber den Ladebildschirm, haelt ihn und betritt die Welt.
 */
public final class Klient {

  /** {@code true} sobald die Welt betreten ist. */
  static volatile boolean betreten;
  /** Beginn des Wartens, solange die Vorbereitung noch nicht entschieden ist. */
  static long ladeStartNs;
  /** Merker fuer den zuletzt aktiven Zustand. */
  static boolean aktivZuletzt;

  private Klient() {
  }

  /** Registriert alle Client-Hooks. */
  public static void init(IEventBus bus) {
    // Overlay ueber den Ladebildschirm legen.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ScreenEvent.Render.Post ev) -> {
      if (ev.getScreen() instanceof LevelLoadingScreen && sichtbar()) {
        Oberflaeche.zeichne(ev.getGuiGraphics(), ev.getScreen().width, ev.getScreen().height,
            ev.getMouseX(), ev.getMouseY(), zustand());
      }
    });
    // Klick vor dem Ladebildschirm abfangen.
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ScreenEvent.MouseButtonPressed.Pre ev) -> {
      if (ev.getScreen() instanceof LevelLoadingScreen && sichtbar() && ev.getButton() == 0) {
        Oberflaeche.Aktion aktion = Oberflaeche.klick(ev.getScreen().width, ev.getScreen().height,
            ev.getMouseX(), ev.getMouseY(), zustand());
        if (aktion != Oberflaeche.Aktion.NICHTS) {
          ausfuehren(aktion);
          // Only clicks that hit a menu action are cancelled. Every other click still reaches the
          // screen.
          ev.setCanceled(true);
        }
      }
    });
    // Taste vor dem Ladebildschirm abfangen.
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ScreenEvent.KeyPressed.Pre ev) -> {
      if (ev.getScreen() instanceof LevelLoadingScreen && sichtbar()) {
        int taste = ev.getKeyCode();
        // The key enters the world only once the state is ready. Other keys pass through.
        if ((taste == 40 || taste == 88) && zustand().bereit()) {
          ausfuehren(Oberflaeche.Aktion.BETRETEN);
          ev.setCanceled(true);
        }
      }
    });
    NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post ev) -> Vorschau.bild());
    // Aktuelle Sichtweite des Clients in den gemeinsamen Zustand schreiben.
    NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post ev) -> Vorbereitung.sichtweiteClient =
        Minecraft.getInstance().options.renderDistance().get());
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn ev) -> verbunden());
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ev) -> verbunden());
    B7Leistung.LOGGER.info("B7LEISTUNG Weltvorbereitung (Client) bereit");
  }

  /** Fuehrt eine vom Menue gewaehlte Aktion aus. */
  static void ausfuehren(Oberflaeche.Aktion aktion) {
    switch (aktion) {
      case MIT_PROLOG -> Prolog.waehle(true);
      case OHNE_PROLOG -> Prolog.waehle(false);
      // Readiness is checked again here because the click path calls this without checking it.
      case BETRETEN -> { if (zustand().bereit()) betreteJetzt(); }
      default -> { }
    }
  }

  /** {@code true}, wenn das Overlay eingeblendet werden soll. */
  static boolean sichtbar() {
    // Nur waehrend der Vorbereitung im Einzelspieler.
    return Vorbereitung.phase != Vorbereitung.Phase.AUS && Minecraft.getInstance().getSingleplayerServer() != null;
  }

  /** Ob der Ladebildschirm weiter gehalten werden soll. */
  public static boolean halten(boolean maussichtbar) {
    // Without a visible mouse or an integrated server there is nothing to hold.
    if (!maussichtbar || Minecraft.getInstance().getSingleplayerServer() == null) return false;
    if (!Vorbereitung.entschieden) {
      // Solange die Vorbereitung nicht entschieden ist, hoechstens 120 s warten.
      if (ladeStartNs == 0L) ladeStartNs = System.nanoTime();
      // 120_000_000_000 ns is 120 s. After that the screen is released even if nothing was
      // decided.
      return System.nanoTime() - ladeStartNs < 120_000_000_000L;
    }
    if (Vorbereitung.phase == Vorbereitung.Phase.AUS) return false;
    if (!betreten && Boolean.getBoolean("b7.leistung.autobetreten")
        && zustand().phase() == Vorbereitung.Phase.FERTIG) {
      // Selbsttest-Schalter.
      if (Prolog.vorhanden() && Prolog.gewaehlt() == null) Prolog.waehle(false);
      betreteJetzt();
    }
    // The screen is held until the world has been entered.
    return !betreten;
  }

  static void betreteJetzt() {
    if (betreten) return;
    // The flag is set before the call, so a repeated or nested call returns at once and
    // Vorbereitung.betreten() runs once per run.
    betreten = true;
    Vorbereitung.betreten();
    // Elapsed time is shown in seconds with one decimal, e.g. 12_345_000_000 ns gives "12.3".
    // Locale.ROOT keeps the decimal point.
    B7Leistung.LOGGER.info("B7LEISTUNG Welt betreten nach {} s seit Serverstart",
        String.format(Locale.ROOT, "%.1f", (System.nanoTime() - Vorbereitung.startNs) / 1_000_000_000d));
  }

  /** Ist der Ladebildschirm noch vom Overlay uebernommen? */
  public static boolean uebernimmt() {
    return ClientApi.screen(Minecraft.getInstance()) instanceof LevelLoadingScreen && sichtbar();
  }

  /** Neuer Lauf: Betreten- und Lade-Merker zuruecksetzen. */
  public static void verbunden() {
    // Login and logout both reset these, so each world starts with a fresh wait.
    betreten = false;
    ladeStartNs = 0L;
  }

  static Oberflaeche.Zustand zustand() {
    return Oberflaeche.Zustand.jetzt();
  }
}
