/*
 * Draws text styles and filled rectangles in the colours of PostApocalypticUiTheme, as static
 * helpers with no state of their own. The two text helpers return the given message with a colour
 * (and for headings bold) applied. The drawing helpers paint straight into the given GuiGraphics
 * in call order, so later fills cover earlier ones.
 */
package de.calsator.leistung.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Bruecke zum UI-Thema von b7_survival ({@link PostApocalypticUiTheme}). Wird nur benutzt, wenn
 * {@link Thema#da()} das Thema gefunden hat; sonst zeichnet {@link Thema} selbst.
 */
final class ThemaBruecke {

    private ThemaBruecke() {
    }

    /** Ueberschrift: Akzentfarbe des Themas, fett. */
    static Component kopf(Component nachricht) {
        // The mask keeps the low 24 bits of the theme colour, so only its RGB value reaches the
        // style and the top byte is dropped.
        return nachricht.m_6881_().m_130938_(stil -> stil.m_178520_(PostApocalypticUiTheme.ACCENT & 0xFFFFFF).m_131136_(true));
    }

    /** Fliesstext in der Textfarbe des Themas. */
    static Component text(Component nachricht) {
        return nachricht.m_6881_().m_130938_(stil -> stil.m_178520_(PostApocalypticUiTheme.TEXT & 0xFFFFFF));
    }

    /** Tafel im Thema: Flaeche, Rahmen und bei aktiver Tafel eine Akzentkante oben. */
    static void materialPanel(GuiGraphics graphics, int x, int y, int breite, int hoehe, boolean aktiv) {
        // The whole box is filled with the border colour first, and the inset fill then covers all
        // of it but a one-pixel frame, so this order matters. Example: x 0, y 0, breite 10, hoehe
        // 6 leaves the frame at columns 0 and 9 and rows 0 and 5. A breite or hoehe below 2 leaves
        // no inside.
        graphics.m_280509_(x, y, x + breite, y + hoehe, PostApocalypticUiTheme.BORDER);
        graphics.m_280509_(x + 1, y + 1, x + breite - 1, y + hoehe - 1,
                aktiv ? PostApocalypticUiTheme.PANEL : PostApocalypticUiTheme.BACKGROUND);
        if (aktiv) {
            // The accent strip is the first row inside the frame: one pixel high and as wide as
            // the inside.
            graphics.m_280509_(x + 1, y + 1, x + breite - 1, y + 2, PostApocalypticUiTheme.ACCENT);
        }
    }

    /**
     * Flaeche im Thema: Variante 0 ist der Hintergrund, 1 die Tafelfarbe, 2 ein Verlauf von der
     * Tafel zum Hintergrund, jede weitere die Akzentfarbe.
     */
    static void materialFlaeche(GuiGraphics graphics, int x, int y, int breite, int hoehe, int variante) {
        // Any value other than 0, 1 or 2, negative ones included, falls to the accent fill.
        switch (variante) {
            case 0 -> graphics.m_280509_(x, y, x + breite, y + hoehe, PostApocalypticUiTheme.BACKGROUND);
            case 1 -> graphics.m_280509_(x, y, x + breite, y + hoehe, PostApocalypticUiTheme.PANEL);
            case 2 -> graphics.m_280024_(x, y, x + breite, y + hoehe,
                    PostApocalypticUiTheme.PANEL, PostApocalypticUiTheme.BACKGROUND);
            default -> graphics.m_280509_(x, y, x + breite, y + hoehe, PostApocalypticUiTheme.ACCENT);
        }
    }
}
