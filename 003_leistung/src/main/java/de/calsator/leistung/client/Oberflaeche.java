/*
 * Lays out, draws and hit-tests a preparation screen showing the phase, a large remaining-time
 * readout, a progress bar, the steps, an optional prolog choice card and an enter button. `raster`
 * turns the window size and a `Zustand` snapshot into a `Raster` of coordinates, choosing the
 * largest `Stufe` that fits. `zeichne` and `klick` each recompute that raster from the same
 * inputs, so drawn buttons and clickable regions coincide. `Zustand.jetzt` reads the shared static
 * state of `Vorbereitung`, `Restzeit` and `Prolog` in one pass. `klick` only maps a point to an
 * `Aktion` and leaves acting on it to the caller.
 */
package de.calsator.leistung.client;

import de.calsator.leistung.Vorbereitung;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Die Vorbereitungsseite: Zeichnung ({@link #zeichne}) und Klicklogik ({@link #klick}).
 *
 * <p>Die Bausteine kommen aus {@link Thema}; hier steht nur, was auf der Seite ist. Für kleine
 * Fenster gibt es kleinere Stufen; {@link #raster} rechnet sie je Fenstergröße aus, Zeichnen und
 * Klicken greifen auf dasselbe Raster zu.
 */
public final class Oberflaeche
{
    /** Was eine Klick-Stelle bedeutet — oder daß keine getroffen wurde. */
    public enum Aktion { NICHTS, MIT_PROLOG, OHNE_PROLOG, BETRETEN }

    /** Die Formen der Seite, von der vollen bis zur kleinsten. */
    private enum Stufe { VOLL, KOMPAKT, MINI }

    /** Die errechnete Form: die Stufe und jede Koordinate. */
    record Raster(
            Stufe stufe, int px, int py, int pw, int ph,
            int[] logo, int kopfY, int kopfH, float titelSkala, int unterY, List<FormattedCharSequence> unter,
            int zeitY, float zeitSkala, int unterzeileY,
            int leisteY,
            int schritteY,
            int karteY, int karteH, List<FormattedCharSequence> karteText, int[] mit, int[] ohne,
            int[] betreten) { }

    /**
     * Horizontal inset of the content inside the panel on each side, so the usable text width is
     * always `pw - 24`.
     */
    private static final int PAD = 12;
    /**
     * Height of one wrapped text line, used by both layout and drawing so that text rows and
     * reserved space stay in step.
     */
    private static final int ZEILE = 11;

    /** Alles, was gezeichnet wird. */
    public record Zustand(
            Vorbereitung.Phase phase,
            int gesamt, int fertig, int radius,
            double sekundenVergangen,
            double restSekunden,
            boolean restGemessen,
            boolean prologDa, /** null = noch nichts gewählt. */ Boolean prologWahl)
    {
        /**
         * Ready only when the phase is FERTIG and, if the prolog mod is present, a choice has been
         * made; without the mod the choice does not matter.
         */
        public boolean bereit()
        {
            return this.phase == Vorbereitung.Phase.FERTIG
                    && (!this.prologDa || this.prologWahl != null);
        }

        /** Liest den Zustand aus der Vorbereitung samt Prolog-Wahl. */
        static Zustand jetzt()
        {
            // Local copy, so the deadline override below changes only this snapshot and not
            // `Vorbereitung`.
            var phase = Vorbereitung.phase;
            long jetzt = System.nanoTime();

            // Zehn Sekunden nach Ablauf der Frist gilt das Erzeugen als fertig.
            if (phase == Vorbereitung.Phase.ERZEUGEN && Vorbereitung.fristNs != 0
                    && jetzt - Vorbereitung.fristNs > 10_000_000_000L)
            {
                // Example: with `fristNs` 5 s in the past, the phase stays ERZEUGEN; at 11 s past,
                // it reads as FERTIG.
                phase = Vorbereitung.Phase.FERTIG;
            }

            long start = Vorbereitung.startNs;
            // End point of the elapsed time: once finished, `fertigNs` if set, otherwise the
            // earlier of now and the deadline. Example: start 1 s, no `fertigNs`, deadline 31 s,
            // now 45 s gives 30.0 seconds elapsed.
            long dauerBis = phase == Vorbereitung.Phase.FERTIG
                    ? (Vorbereitung.fertigNs != 0 ? Vorbereitung.fertigNs
                                                  : Math.min(jetzt, Vorbereitung.fristNs))
                    : jetzt;

            // Must run before `anzeigen` and `gemessen`, because it updates the estimate both of
            // them read.
            Restzeit.messen(jetzt);

            double rest = Restzeit.anzeigen(jetzt);

            return new Zustand(
                    phase,
                    Vorbereitung.gesamt, Vorbereitung.fertig, Vorbereitung.radius,
                    start == 0 ? 0
                            : (dauerBis - start) / 1_000_000_000.0,
                    rest,
                    Restzeit.gemessen(jetzt),
                    Prolog.vorhanden(), Prolog.gewaehlt());
        }
    }

    // ----- Klicklogik --------------------------------------------------------

    /** Wo die Knöpfe sitzen — dieselbe Rechnung wie beim Zeichnen, sonst trifft der Klick daneben. */
    static Raster raster(final int ganzW, final int ganzH, final Zustand z)
    {
        // The panel is at most 440 wide and keeps 8 px free on each side. Example: a window 300
        // wide gives `pw` 284 and `tw` 260, which is wide; 250 gives `tw` 210, which is narrow and
        // stacks the prolog buttons.
        var font = Minecraft.getInstance().font;
        int pw = Math.min(ganzW - 16, 440);
        int tw = pw - PAD * 2;
        boolean breit = tw >= 250;

        List<FormattedCharSequence> unterText = font.split(
                Thema.text(Component.translatable(z.phase() == Vorbereitung.Phase.FERTIG
                        ? "b7_leistung.vorb.unter_fertig" : "b7_leistung.vorb.unter")), tw);
        // Wrapped 16 narrower than the text width because the card content is inset 8 on each
        // side.
        List<FormattedCharSequence> karteText = font.split(
                Thema.text(Component.translatable("b7_leistung.vorb.prolog_text")), tw - 16);

        // Von der vollen Form abwärts die erste Stufe nehmen, die ins Fenster passt.
        Stufe stufe = Stufe.VOLL;
        List<FormattedCharSequence> unter = unterText;
        List<FormattedCharSequence> karte = karteText;
        int hoehe = 0;
        int logoH = 0;
        // Stufen are tried in declaration order VOLL, KOMPAKT, MINI. If none fits, the loop ends
        // with the MINI values, since every iteration assigns them before testing.
        for (Stufe s : Stufe.values())
        {
            stufe       = s;
            unter       = s == Stufe.VOLL ? unterText : List.of();
            // KOMPAKT zeigt nur die ersten zwei Zeilen des Prolog-Texts, MINI keine.
            karte       = s == Stufe.VOLL ? karteText
                    : s == Stufe.KOMPAKT ? karteText.subList(0, Math.min(2, karteText.size())) : List.of();
            hoehe = hoehe(s, unter.size(), z.prologDa(), karte.size(), breit);

            // Logo nur in der vollen Form, und nur wenn es mindestens 24 hoch werden kann.
            logoH = s == Stufe.VOLL ? Math.max(0, Math.min(56, (ganzH - hoehe - 24) / 2)) : 0;
            if (logoH < 24)
                logoH = 0;

            // The stage fits when the panel plus the logo and its 10 px gap leave at least 8 px of
            // the window free.
            if (hoehe + (logoH > 0 ? logoH + 10 : 0) <= ganzH - 8) // Rand, nicht ganz bis oben.
                break;
        }

        // Centres the whole block vertically, but never closer than 4 px to the top. The logo is
        // three times as wide as it is high and is centred horizontally.
        int oben = Math.max(4, (ganzH - (hoehe + (logoH > 0 ? logoH + 10 : 0))) / 2);
        int[] logo = null;
        int px;
        int py;
        if (logoH > 0)
            logo = new int[] { (ganzW - logoH * 3) / 2, oben, logoH * 3, logoH };
        oben += logoH > 0 ? logoH + 10 : 0;

        px = (ganzW - pw) / 2;
        py = oben;

        // From here each Y position follows the one before it, repeating the sums in `hoehe`. A
        // change here needs the same change there, or the stage chosen above will not match the
        // panel that is drawn.
        int kopfY = py + (stufe == Stufe.MINI ? 6 : 8);
        int kopfH = stufe == Stufe.MINI ? 16 : 22;
        float titelSkala = 1f;

        int unterY = kopfY + kopfH + (stufe == Stufe.MINI ? 5 : 8);
        int nachUnter = unterY + unter.size() * ZEILE + (unter.isEmpty() ? 0 : 6);
        float zeitSkala = stufe == Stufe.VOLL ? 2.5f : stufe == Stufe.KOMPAKT ? 2f : 1.5f;
        int zeitY = nachUnter;

        // The time text is 9 px scaled and rounded; for example 2.5 gives `Math.round(22.5)` = 23,
        // plus 3 px gap.
        int nachZeit = zeitY + Math.round(9 * zeitSkala) + 3;

        int unterzeileY = nachZeit;
        int nachZeile = nachZeit + 9 + 5;

        int leisteY = nachZeile;
        // The 8 is the progress bar height that `zeichne` uses.
        int schritteY = nachZeile + 8 + (stufe == Stufe.MINI ? 6 : 9);
        // VOLL lists all three steps at 12 px each; the smaller stages show one line.
        int nachSchritte = schritteY + (stufe == Stufe.VOLL ? 3 * 12 : 12) + (stufe == Stufe.MINI ? 2 : 6);

        int karteY = nachSchritte;
        int karteH = 0;
        int[] mit = null;
        int[] ohne = null;
        int kH = stufe == Stufe.MINI ? 18 : 20;
        if (z.prologDa())
        {
            // MINI always puts the buttons side by side, even in a narrow window.
            karteH = karteHoehe(stufe, karte.size(), breit || stufe == Stufe.MINI);
            // Buttons sit at the card's bottom inside its 8 px padding; stacked buttons need two
            // rows plus a 4 px gap.
            int ky = karteY + karteH - 8 - (breit || stufe == Stufe.MINI ? kH : 2 * kH + 4);
            int ix = px + PAD + 8;
            int iw = tw - 16;
            if (breit || stufe == Stufe.MINI)
            {
                // Two halves with a 6 px gap; the right button takes the remainder, so odd widths
                // still fill `iw`. Example: `iw` 245 gives `bw` 119 and a right button 120 wide at
                // `ix` + 125.
                int bw = (iw - 6) / 2;
                mit = new int[] { ix, ky, bw, kH };
                ohne = new int[] { ix + bw + 6, ky, iw - bw - 6, kH };
            }
            else
            {
                // Schmal: die Knöpfe untereinander, jeder über die ganze Breite.
                mit = new int[] { ix, ky, iw, kH };
                ohne = new int[] { ix, ky + kH + 4, iw, kH };
            }
            nachSchritte += karteH + (stufe == Stufe.MINI ? 5 : 8);
        }

        int innenY = nachSchritte;
        int bh = stufe == Stufe.MINI ? 20 : 24;
        // The enter button always exists and spans the full text width.
        int[] betreten = new int[] { px + PAD, innenY, tw, bh };

        // The panel height is `hoehe`, which also includes the bottom margin after the enter
        // button (6 or 12) that the Y chain above does not add.
        return new Raster(stufe, px, py, pw, hoehe, logo,
                kopfY, kopfH, titelSkala, unterY, unter, zeitY, zeitSkala, unterzeileY, leisteY, schritteY,
                karteY, karteH, karte, mit, ohne, betreten);
    }

    /**
     * Card height is top padding 8, a 13 px title except in MINI, the text lines, a 4 px gap if
     * there are any lines, one or two button rows, and bottom padding 8. Example: KOMPAKT with 2
     * lines side by side gives 8+13+22+4+20+8 = 75.
     */
    private static int karteHoehe(final Stufe s, final int zeilen, final boolean nebeneinander)
    {
        int kH = s == Stufe.MINI ? 18 : 20;
        return 8 + (s == Stufe.MINI ? 0 : 13) + zeilen * ZEILE + (zeilen > 0 ? 4 : 0)
                + (nebeneinander ? kH : 2 * kH + 4) + 8;
    }

    /**
     * Panel height for a stage, built from the same steps as `raster`. Example: VOLL with 2
     * subtitle lines and no prolog gives 8 + 30 + 28 + 57 + 42 + 36 = 201.
     */
    private static int hoehe(final Stufe s, final int unter, final boolean prologDa, final int karteZeilen, final boolean breit)
    {
        var font = Minecraft.getInstance().font;
        float skala = s == Stufe.VOLL ? 2.5f : s == Stufe.KOMPAKT ? 2f : 1.5f;
        int kH = s == Stufe.MINI ? 16 : 22;
        int h = 0;
        h += s == Stufe.MINI ? 6 : 8;
        h += kH + (s == Stufe.MINI ? 5 : 8);
        h += unter * ZEILE + (unter > 0 ? 6 : 0);
        h += Math.round(9 * skala) + 3 + 9 + 5 + 8 + (s == Stufe.MINI ? 6 : 9);
        h += (s == Stufe.VOLL ? 3 * 12 : 12) + (s == Stufe.MINI ? 2 : 6);
        if (prologDa)
            h += karteHoehe(s, karteZeilen, breit || s == Stufe.MINI) + (s == Stufe.MINI ? 5 : 8);
        h += (s == Stufe.MINI ? 20 : 24) + (s == Stufe.MINI ? 6 : 12);
        return h;
    }

    /**
     * Half-open rectangle test on {x, y, w, h}; a null field is never hit, so absent prolog
     * buttons ignore clicks.
     */
    static boolean in(final int[] feld, final double x, final double y)
    {
        return feld != null
                && x >= feld[0] && x < feld[0] + feld[2]
                && y >= feld[1] && y < feld[1] + feld[3];
    }

    /** Deutet einen Klick. */
    public static Aktion klick(final int ganzW, final int ganzH, final double x, final double y,
                               final Zustand z)
    {
        // The click must be judged with the same `Zustand` that was drawn, or the regions can
        // shift between frame and click.
        Raster r = raster(ganzW, ganzH, z);

        if (in(r.mit(), x, y))   return Aktion.MIT_PROLOG;
        if (in(r.ohne(), x, y))  return Aktion.OHNE_PROLOG;
        // The prolog buttons answer in any phase, but entering is reported only once `bereit`
        // holds.
        if (in(r.betreten(), x, y))
            return z.bereit() ? Aktion.BETRETEN : Aktion.NICHTS;

        return Aktion.NICHTS;
    }

    // ----- Zeichnung ---------------------------------------------------------

    /** Kürzt eine zu lange Zeile mit „…“ statt sie abzuschneiden. */
    static FormattedCharSequence zeile(final Font font, final Component text, final int breite)
    {
        // A text that fits is returned unchanged; otherwise the cut is shortened by the ellipsis
        // width, clamped at 0 for very narrow widths.
        if (font.width(text) <= breite)
            return text.getVisualOrderText();

        var punkte = Thema.text(Component.literal("\u2026"));
        var rest   = font.substrByWidth(text, Math.max(0, breite - font.width(punkte)));
        return Language.getInstance().getVisualOrder(
                FormattedText.composite(rest, punkte));
    }

    /** Zeichnet eine Zeile waagrecht zentriert in der Breite {@code pw} ab {@code px}. */
    static void mitte(final GuiGraphics g, final Font font,
                      final FormattedCharSequence zeile,
                      final int px, final int pw, final int y, final int farbe)
    {
        // Integer halving of the leftover width; a line wider than `pw` gets a negative offset and
        // starts left of `px`.
        g.m_280649_(font, zeile, px + (pw - font.width(zeile)) / 2, y, farbe, false);
    }

    public static void zeichne(final GuiGraphics g,
                               final int ganzW, final int ganzH,
                               final int mx, final int my,
                               final Zustand z)
    {
        var font = Minecraft.getInstance().font;
        Raster r = raster(ganzW, ganzH, z);

        int tw = r.pw() - PAD * 2;
        int ix = r.px() + PAD;
        boolean fertig = z.phase() == Vorbereitung.Phase.FERTIG;

        Thema.hintergrund(g, ganzW, ganzH, mx, my);
        if (r.logo() != null)
            Thema.logo(g, r.logo()[0], r.logo()[1], r.logo()[2], r.logo()[3]);

        Thema.tafel(g, r.px(), r.py(), r.pw(), r.ph(), true);
        Thema.tafel(g, r.px() + 4, r.kopfY(), r.pw() - 8, r.kopfH(), false);

        {
            // The translated title is upper-cased with `Locale.ROOT`, so the result does not
            // depend on the default locale.
            Component titel = Thema.kopf(Component.literal(Component.translatable(fertig
                    ? "b7_leistung.vorb.titel_fertig" : "b7_leistung.vorb.titel")
                    .getString().toUpperCase(Locale.ROOT)));
            // The title is limited to `pw - 28` and centred vertically for 8 px glyphs; for
            // example a `kopfH` of 22 puts it 7 px down.
            g.m_280649_(font, zeile(font, titel, r.pw() - 28), r.px() + PAD,
                    r.kopfY() + (r.kopfH() - 8) / 2, 0xFFE8E2D6, false);
        }

        int zy = r.unterY();
        for (var satz : r.unter())
        {
            mitte(g, font, satz, r.px(), r.pw(), zy, 0xFFB9B2A3);
            zy += ZEILE;
        }

        // Die Restzeit groß und zentriert, skaliert um ihren Mittelpunkt oben.
        Component zeit = Thema.kopf(Component.literal(rest(fertig ? 0 : z.restSekunden())));
        var pose = g.m_280168_();
        pose.m_85836_();
        try
        {
            float skala = r.zeitSkala();
            // The origin is moved to the panel's horizontal centre at `zeitY`, and the text is
            // drawn at minus half its width, so its middle stays on that point whatever the scale.
            // The finally block makes sure the closing call runs even if drawing throws.
            pose.m_252880_(r.px() + r.pw() / (float) 2, r.zeitY(), 0);
            pose.m_85841_(skala, skala, 1);
            g.m_280614_(font, zeit, -font.width(zeit) / 2, 0,
                    fertig ? 0xFFE2DACA : 0xFFE8E2D6, false);
        }
        finally
        {
            pose.m_85849_();
        }

        // Square side in chunks, `2 * radius + 1`, with negative radii treated as 0; for example
        // radius 4 gives 9, and 144 is passed as both arguments.
        int cmin = 2 * Math.max(0, z.radius()) + 1;
        mitte(g, font, zeile(font, Thema.text(fertig
                ? Component.translatable("b7_leistung.vorb.zeit_fertig",
                        uhr(z.sekundenVergangen()), cmin * 16, cmin * 16)
                : Component.translatable(z.restGemessen() ? "b7_leistung.vorb.zeit_rest"
                        : "b7_leistung.vorb.zeit_hoechstens",
                        uhr(z.sekundenVergangen()))),
                r.pw() - PAD * 2),
                r.px(), r.pw(), r.unterzeileY(), 0xFFB9B2A3);

        int lx = ix;
        int lw = tw;
        Thema.leiste(g, lx, r.leisteY(), lw, 8, anteil(z));

        String[] schritte = { "b7_leistung.vorb.schritt.anlegen",
                "b7_leistung.vorb.schritt.erzeugen",
                "b7_leistung.vorb.schritt.bereit" };
        // Index of the current step in `schritte`: ERZEUGEN 1, FERTIG 2, any other phase 0.
        int position = switch (z.phase())
        {
            case ERZEUGEN -> 1;
            case FERTIG   -> 2;
            default       -> 0;
        };

        int sy = r.schritteY();
        if (r.stufe() != Stufe.VOLL)
        {
            // Kleinere Stufen: nur der aktuelle Schritt in einer Zeile.
            Component akt = position == 1
                    ? Component.translatable(schritte[1] + "_n", z.fertig(), z.gesamt())
                    : Component.translatable(schritte[position]);
            // The compact line gets the 1-based step number, the step count (3) and the current
            // step's text.
            Component kurz = Component.translatable("b7_leistung.vorb.schritt_kurz",
                    position + 1, schritte.length, akt);
            symbol(g, ix, sy, fertig ? 2 : 1);
            g.m_280649_(font, zeile(font, Thema.text(kurz), tw - 14), ix + 14, sy,
                    0xFFE8E2D6, false);
        }
        else
            for (int i = 0; i < schritte.length; i++)
            {
                // Once FERTIG, all three steps show as done, including the last one, and none
                // shows as running.
                boolean erledigt = i < position || fertig;
                boolean jetzt    = i == position && !fertig;
                symbol(g, ix, sy, erledigt ? 2 : jetzt ? 1 : 0);
                // Only the second step uses the `_n` key with finished and total counts.
                Component c = i == 1
                        ? Component.translatable(schritte[i] + "_n",
                                z.fertig(), z.gesamt())
                        : Component.translatable(schritte[i]);
                g.m_280649_(font, zeile(font, Thema.text(c), tw - 14), ix + 14, sy,
                        erledigt || jetzt ? 0xFFE8E2D6 : 0xFF999488,
                        false);
                sy += 12;
            }

        // Die Prolog-Karte mit den beiden Wahlknöpfen.
        if (r.karteH() > 0)
        {
            // Drawn only when `raster` reserved a card, which it does only with the prolog mod
            // present.
            int ky = r.karteY();
            Thema.tafel(g, ix, ky, tw, r.karteH(), false);
            int ty2 = ky + 8;
            // MINI skips the title, matching the 13 px that `karteHoehe` leaves out for MINI.
            if (r.stufe() != Stufe.MINI)
            {
                g.m_280649_(font, zeile(font, Thema.kopf(Component.translatable(
                                "b7_leistung.vorb.prolog_titel")), tw - 16), ix + 8,
                        ty2, 0xFFD4CAB6, false);
                ty2 += 13;
            }
            for (var satz : r.karteText())
            {
                g.m_280649_(font, satz, ix + 8, ty2, 0xFFB9B2A3, false);
                ty2 += ZEILE;
            }

            // The highlight follows the stored choice; null highlights neither button.
            knopf(g, font, r.mit(),
                    Component.translatable("b7_leistung.vorb.mit_prolog"),
                    true, Boolean.TRUE.equals(z.prologWahl()), mx, my);
            knopf(g, font, r.ohne(),
                    Component.translatable("b7_leistung.vorb.ohne_prolog"),
                    true, Boolean.FALSE.equals(z.prologWahl()), mx, my);
        }

        // Label choice: enter when ready, "choose first" when finished without a choice, otherwise
        // wait.
        Component knopf = z.bereit()
                ? Component.translatable("b7_leistung.vorb.betreten")
                : fertig ? Component.translatable("b7_leistung.vorb.erst_waehlen")
                         : Component.translatable("b7_leistung.vorb.warten");
        // The enter button is active only when ready, and is highlighted when ready but not
        // hovered.
        knopf(g, font, r.betreten(), knopf, z.bereit(),
                z.bereit() && !in(r.betreten(), mx, my), mx, my);
    }

    /** Zeichen vor einem Schritt: 0 offen, 1 laufend (pulsierend), 2 erledigt (Haken). */
    private static void symbol(final GuiGraphics g, final int x, final int y, final int art)
    {
        // Every symbol is an 8 px square.
        final int s = 8;
        if (art == 2)
        {
            // A filled square with dark single pixels stepping down and up to form a check mark.
            g.m_280509_(x, y, x + s, y + s, 0xFFD4CAB6);
            final int w = 0xFF1A1A17;
            g.m_280509_(x + 1, y + 4, x + 2, y + 5, w);
            g.m_280509_(x + 2, y + 5, x + 3, y + 6, w);
            g.m_280509_(x + 3, y + 6, x + 4, y + 7, w);
            g.m_280509_(x + 4, y + 5, x + 5, y + 6, w);
            g.m_280509_(x + 5, y + 4, x + 6, y + 5, w);
            g.m_280509_(x + 6, y + 3, x + 7, y + 4, w);
            g.m_280509_(x + 6, y + 2, x + 7, y + 3, w);
        }
        else if (art == 1)
        {
            g.m_280637_(x, y, s, s, 0xFFE2DACA);
            // The alpha pulses between 20 and 200 over about 1.38 s (2π × 220 ms); the clamp keeps
            // it in the 0–255 byte placed in the top bits.
            int a = (int) (110.0 + 90.0 * Math.sin(System.currentTimeMillis() / 220.0));
            g.m_280509_(x + 2, y + 2, x + s - 2, y + s - 2,
                    (Math.max(0, Math.min(255, a)) << 24) | 0xD4CAB6);
        }
        else
            g.m_280637_(x, y, s, s, 0xFF66635B);
    }

    private static void knopf(final GuiGraphics g, final Font font, final int[] f,
                              final Component text, final boolean aktiv, final boolean hervorheben,
                              final int mx, final int my)
    {
        // A null field, such as a prolog button without the mod, draws nothing.
        if (f == null)
            return;
        // Inactive buttons never show hover.
        boolean hover = aktiv && in(f, mx, my);
        Thema.knopf(g, f[0], f[1], f[2], f[3], aktiv, hover, hervorheben);
        // The label is shortened to the button width minus 14 and centred in both directions.
        var z = zeile(font, Thema.kopf(text), f[2] - 14);
        g.m_280649_(font, z, f[0] + (f[2] - font.width(z)) / 2,
                f[1] + (f[3] - 8) / 2,
                Thema.knopfText(aktiv, hover || hervorheben), false);
    }

    /** Wie weit die Vorbereitung schon ist, als Bruch — für die Leiste. */
    static double anteil(final Zustand z)
    {
        // While running, the fraction is elapsed time over elapsed plus remaining time, capped at
        // 0.99 so the bar is full only at FERTIG. Example: 30 s elapsed and 90 s left give 0.25.
        return switch (z.phase())
        {
            case ANLEGEN, ERZEUGEN ->
            {
                double gesamt = z.sekundenVergangen() + z.restSekunden();
                yield gesamt <= 0 ? 0 : Math.min(0.99, z.sekundenVergangen() / gesamt);
            }
            case FERTIG -> 1;
            default     -> 0;
        };
    }

    /** Vergangene Zeit als m:ss, abgerundet. */
    static String uhr(final double sekunden)
    {
        // Rounds down, but the epsilon lets 59.9999995 count as 60 instead of 59.
        return mmss((int) Math.max(0, Math.floor(sekunden + 1.0e-6)));
    }

    // ----- Einzelnes --------------------------------------------------------

    /** Restzeit als m:ss, aufgerundet. */
    static String rest(final double sekunden)
    {
        // Rounds up, but the epsilon keeps 60.0000004 at 60 instead of 61.
        return mmss((int) Math.max(0, Math.ceil(sekunden - 1.0e-6)));
    }

    private static String mmss(final int s)
    {
        // Minutes are unbounded and seconds are zero-padded; for example 125 gives "2:05".
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }
}
