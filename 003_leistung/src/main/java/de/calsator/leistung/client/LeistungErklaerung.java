/*
 * Scrollable explanation page: the text from LeistungTexte.erklaerung(wahl) is wrapped to the
 * panel width, drawn shifted up by scroll, and a scrollbar appears when the text is taller than
 * the panel. The wheel, arrow and page keys, and dragging the bar all move scroll, which is always
 * clamped to 0..max. m_7856_ computes the layout and max, so drawing and input rely on it having
 * run first. ziehen is set by a press on the bar, read by dragging and by the thumb colour, and
 * cleared on any release. The button and m_7379_ both return to zurueck.
 */
package de.calsator.leistung.client;

import de.calsator.leistung.LeistungTexte;
import de.calsator.leistung.Leistungswahl;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Scrollbare Erklärseite zur Leistungswahl.
 */
public final class LeistungErklaerung extends Screen {
    private static final int ZEILE = 11;

    private final Screen zurueck;
    private final Leistungswahl wahl;
    private List<FormattedCharSequence> zeilen = List.of();
    private int links, breite, oben, unten;
    private int scroll, max;
    private boolean ziehen;

    public LeistungErklaerung(Screen zurueck, Leistungswahl wahl) {
        super(Component.m_237115_("b7_leistung.erklaerung.titel"));
        this.zurueck = zurueck;
        this.wahl = wahl;
    }

    @Override
    protected void m_7856_() {
        // Panel width is f_96543_ minus 40, clamped to 120..380; for example 300 gives 260 and
        // links 20.
        breite = Math.max(120, Math.min(380, f_96543_ - 40));
        links = (f_96543_ - breite) / 2;
        oben = 34;
        // Keeps the panel at least 40 px tall even when f_96544_ is small.
        unten = Math.max(oben + 40, f_96544_ - 36);

        zeilen = f_96547_.m_92923_(LeistungTexte.erklaerung(wahl), breite - 16);
        // Overflow in pixels, plus 8 px of padding; for example 30 lines in a 200 px panel gives
        // 330 + 8 - 200 = 138.
        max = Math.max(0, zeilen.size() * ZEILE + 8 - (unten - oben));
        // Clamps the old scroll to the new max, so a repeated layout keeps the position as far as
        // it still fits.
        scroll = Mth.m_14045_(scroll, 0, max);

        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 100, f_96544_ - 28, 200, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFFFF);
        if (max > 0) {
            graphics.m_280653_(f_96547_,
                    Component.m_237115_("b7_leistung.erklaerung.scrollen").m_130940_(ChatFormatting.GRAY),
                    f_96543_ / 2, 21, 0xFFA0A0A0);
        }

        graphics.m_280509_(links - 4, oben - 4, links + breite + 4, unten + 4, 0xB0000000);
        graphics.m_280588_(links, oben, links + breite, unten);
        int y = oben + 4 - scroll;
        for (FormattedCharSequence zeile : zeilen) {
            // Skips lines wholly above or below the panel; a line starting up to ZEILE-1 px above
            // oben is still drawn.
            if (y > oben - ZEILE && y < unten) {
                graphics.m_280648_(f_96547_, zeile, links + 4, y, 0xFFFFFFFF);
            }
            y += ZEILE;
        }
        graphics.m_280618_();

        if (max > 0) {
            int spur = unten - oben;
            // Thumb length is proportional to the visible share, at least 16 px; with spur 200 and
            // max 138 it is 40000/338 = 118.
            int treffer = Math.max(16, spur * spur / (spur + max));
            // The long cast keeps the product from overflowing before the division by max.
            int ziel = oben + (int) ((long) (spur - treffer) * scroll / max);
            graphics.m_280509_(links + breite - 4, oben, links + breite, unten, 0x40FFFFFF);
            graphics.m_280509_(links + breite - 4, ziel, links + breite, ziel + treffer,
                    ziehen ? 0xFFFFFFFF : 0xC0FFFFFF);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void scrollen(int delta) {
        scroll = Mth.m_14045_(scroll + delta, 0, max);
    }

    private void ziehZu(double mausY) {
        int spur = unten - oben;
        // Same thumb size as in drawing; Math.max(1, ...) keeps the divisors above zero.
        int treffer = Math.max(16, spur * spur / (spur + Math.max(1, max)));
        // Centres the thumb on the mouse and maps the free track length to 0..1, which is then
        // clamped and scaled to max.
        double anteil = (mausY - oben - treffer / 2.0) / Math.max(1, spur - treffer);
        scroll = (int) Math.round(Mth.m_14008_(anteil, 0.0, 1.0) * max);
    }

    private boolean aufLeiste(double mx, double my) {
        // The hit zone runs from 8 px left of the panel's right edge to 4 px beyond it, wider than
        // the 4 px bar.
        return max > 0 && mx >= links + breite - 8 && mx <= links + breite + 4
                && my >= oben && my <= unten;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel unit moves three lines (33 px); a positive delta scrolls up.
        scrollen((int) Math.round(-delta * ZEILE * 3));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // A page is the panel height minus one line, so one line stays visible across the jump,
        // and it is never less than one line.
        int seite = Math.max(ZEILE, unten - oben - ZEILE);
        switch (key) {
            case GLFW.GLFW_KEY_DOWN -> scrollen(ZEILE);
            case GLFW.GLFW_KEY_UP -> scrollen(-ZEILE);
            case GLFW.GLFW_KEY_PAGE_UP -> scrollen(-seite);
            case GLFW.GLFW_KEY_PAGE_DOWN -> scrollen(seite);
            // Scrolling by the full -max or max lands on 0 or max after clamping.
            case GLFW.GLFW_KEY_HOME -> scrollen(-max);
            case GLFW.GLFW_KEY_END -> scrollen(max);
            default -> { return super.m_7933_(key, scan, modifiers); }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0 && aufLeiste(mx, my)) {
            ziehen = true;
            ziehZu(my);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (ziehen) {
            ziehZu(my);
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Clears the drag for any button before passing the release on.
        ziehen = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(zurueck);
    }
}
