/*
 * Adds one button to the title screen after it is built and places it below the central button
 * row, or in the top-left corner when it would not fit there. Pressing the button opens a
 * confirm-link screen for LINK.
 */
package de.calsator.gemeinschaft;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** Ein Knopf im Hauptmenü, der einen Link öffnet. */
final class TitelKnopf {
  static final String LINK = "https://hosting.example/partner";

  private TitelKnopf() {}

  /**
   * Each call registers another listener, so this should run once.
   */
  static void an() {
    MinecraftForge.EVENT_BUS.addListener(TitelKnopf::init);
  }

  private static void init(ScreenEvent.Init.Post e) {
    if (!(e.getScreen() instanceof TitleScreen ts)) {
      return;
    }
    int mitte = ts.f_96543_ / 2;
    // Unterkante der mittigen Knopfreihe suchen.
    int unten = -1;
    for (GuiEventListener l : e.getListenersList()) {
      if (!(l instanceof AbstractWidget w) || !w.f_93624_ || w.m_93694_() < 18) {
        continue;
      }
      if (w.m_252754_() < mitte - 110 || w.m_252754_() + w.m_5711_() > mitte + 110) {
        continue; // seitliche Knöpfe zählen nicht zur Reihe
      }
      unten = Math.max(unten, w.m_252907_() + w.m_93694_());
    }
    // Without a qualifying widget, a fixed offset from the screen height is used: f_96544_ 240
    // gives 60 + 48 + 108 = 216, and since 236 exceeds 228, the corner fallback then applies.
    int y = unten < 0 ? ts.f_96544_ / 4 + 48 + 108 : unten + 4;
    int x = mitte - 100;
    int breite = 200;
    if (y + 20 > ts.f_96544_ - 12) { // kein Platz – Ecke oben links
      y = 4;
      x = 4;
      breite = 150;
    }
    e.addListener(Button.m_253074_(Component.m_237115_("b7_gemeinschaft.title.apex"),
        b -> ConfirmLinkScreen.m_274480_(LINK, ts, true))
        .m_252987_(x, y, breite, 20)
        .m_257505_(Tooltip.m_257550_(Component.m_237115_("b7_gemeinschaft.title.apex.tip")))
        .m_253136_());
  }
}
