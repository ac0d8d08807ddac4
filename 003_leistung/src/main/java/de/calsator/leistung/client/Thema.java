/*
 * Draws the shared look of the Leistung screens: backgrounds, the logo, panels, progress bars and
 * buttons, plus the text styling for headings and body text. When b7_survival and its theme class
 * can be found, da() lets panels, surfaces and text go through ThemaBruecke. Any Throwable from
 * the bridge falls back to the local drawing or to the unchanged Component. Texture presence is
 * cached per ResourceManager instance by texturenPruefen(), which hintergrund() and logo() call
 * before drawing. Colours are ARGB ints shared with the other drawing methods.
 */
package de.calsator.leistung.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraftforge.fml.ModList;

/**
 * Optisches Thema der Leistungsoberfläche. Nutzt das Survival-Thema über
 * {@code ThemaBruecke}, wenn es geladen ist, und zeichnet sonst selbst
 * Tafeln, Leisten und Knöpfe.
 */
final class Thema {

    static final int TEXT = -1514794;
    static final int LEISE = -4607325;
    static final int SIGNAL = -2831690;
    static final int SIGNAL_HELL = -1910070;
    static final int KANTE = -10067109;
    static final int KANTE_DUNKEL = -13685464;
    static final int KANTE_HELL = -6054512;
    static final int LEERE = -15987701;
    static final int AUS = -6712184;
    static final int KNOPF_TEXT_LEISE = -5988717;

    private static final ResourceLocation HINTERGRUND = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "textures/gui/backdrops/loading_wasteland_crossroads.png");
    private static final ResourceLocation VIGNETTE = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "textures/gui/backdrops/shell_vignette.png");
    private static final ResourceLocation LOGO = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "textures/gui/branding/block_7_logo_v1.png");

    /**
     * Null means the check has not run yet; after the first da() call it holds the result for the
     * rest of the JVM's life.
     */
    private static Boolean da;
    /**
     * The manager instance the three texture flags below were computed for; compared by identity.
     */
    private static ResourceManager geprueft;
    private static boolean hgDa;
    private static boolean vignetteDa;
    private static boolean logoDa;

    private Thema() {
    }

    /** Ermittelt einmalig, ob b7_survival samt seinem UI-Thema geladen ist. */
    static boolean da() {
        if (da == null) {
            boolean z = false;
            try {
                z = ModList.get() != null && ModList.get().isLoaded("b7_survival");
                if (z) {
                    // Loading with initialize=false only checks that the class exists without
                    // running its static setup; a missing class throws and is caught below as "not
                    // available".
                    Class.forName("com.ixnovik.survival.client.PostApocalypticUiTheme", false, Thema.class.getClassLoader());
                }
            } catch (Throwable ignoriert) {
                z = false;
            }
            da = z;
        }
        return da;
    }

    private static void texturenPruefen() {
        ResourceManager manager = Minecraft.m_91087_().m_91098_();
        // The lookups are repeated only when a different manager instance is returned, so the
        // per-frame cost is a single reference comparison.
        if (manager == geprueft) {
            return;
        }
        geprueft = manager;
        hgDa = manager.m_213713_(HINTERGRUND).isPresent();
        vignetteDa = manager.m_213713_(VIGNETTE).isPresent();
        logoDa = manager.m_213713_(LOGO).isPresent();
    }

    /**
     * Styles a heading through the bridge, or returns the same Component if the theme is absent or
     * the bridge call fails.
     */
    static Component kopf(Component nachricht) {
        if (da()) {
            try {
                return ThemaBruecke.kopf(nachricht);
            } catch (Throwable ignoriert) {
                return nachricht;
            }
        }
        return nachricht;
    }

    static Component text(Component nachricht) {
        if (da()) {
            try {
                return ThemaBruecke.text(nachricht);
            } catch (Throwable ignoriert) {
                return nachricht;
            }
        }
        return nachricht;
    }

    static Component text(String nachricht) {
        return text(Component.m_237113_(nachricht));
    }

    /**
     * Example at 800x450 with zoom 1.035: skala = max(0.5, 0.5) * 1.035 = 0.5175, so the image is
     * 828 wide and versatzX = -28; with the mouse centred the translation is -14, which centres
     * the image.
     */
    static void hintergrund(GuiGraphics graphics, int breite, int hoehe, int mausX, int mausY) {
        texturenPruefen();
        if (hgDa) {
            int basisBreite = 1600;
            int basisHoehe = 900;
            // Zoom swings between 1.010 and 1.060, completing one cycle every 48 000 units of the
            // clock value.
            float zoom = 1.035f
                    + 0.025f * (float) Math.sin(Util.m_137550_() / 1000.0 * Math.PI * 2.0 / 48.0);
            float skala = Math.max((float) breite / basisBreite, (float) hoehe / basisHoehe) * zoom;
            // Negative or zero because skala already covers both sides; the offset is the overhang
            // to be split.
            float versatzX = breite - basisBreite * skala;
            float versatzY = hoehe - basisHoehe * skala;
            // Mouse position as -1..1 from the centre; Math.max(1, ...) avoids dividing by zero on
            // a zero-size screen.
            float parallaxX = Mth.m_14036_(
                    (mausX - breite * 0.5f) / Math.max(1.0f, breite * 0.5f),
                    -1.0f, 1.0f);
            float parallaxY = Mth.m_14036_(
                    (mausY - hoehe * 0.5f) / Math.max(1.0f, hoehe * 0.5f),
                    -1.0f, 1.0f);

            graphics.m_280168_().m_85836_();
            try {
                // The factor 0.5 - 0.18 * parallax stays between 0.32 and 0.68, so the shifted
                // image never uncovers an edge.
                graphics.m_280168_().m_252880_(
                        versatzX * (0.5f - 0.18f * parallaxX),
                        versatzY * (0.5f - 0.18f * parallaxY),
                        0.0f);
                graphics.m_280168_().m_85841_(skala, skala, 1.0f);
                graphics.m_280411_(HINTERGRUND, 0, 0, basisBreite, basisHoehe, 0.0f, 0.0f,
                        basisBreite, basisHoehe, basisBreite, basisHoehe);
            } finally {
                // Runs even if drawing throws, undoing the call before the try so later drawing
                // starts from an unchanged transform.
                graphics.m_280168_().m_85849_();
            }
            if (vignetteDa) {
                RenderSystem.enableBlend();
                graphics.m_280411_(VIGNETTE, 0, 0, breite, hoehe, 0.0f, 0.0f, 640, 360, 640, 360);
                RenderSystem.disableBlend();
            }
            graphics.m_280024_(0, 0, breite, hoehe, 437260302, 1880100621);
        } else {
            // Fallback when the backdrop texture is missing: gradients with the surface variant 88
            // in between.
            graphics.m_280024_(0, 0, breite, hoehe, -14014172, -15856372);
            materialFlaeche(graphics, 0, 0, breite, hoehe, 88);
            graphics.m_280024_(0, 0, breite, hoehe, 1158680590, -1609560307);
        }

        // Wandernde Funken über dem Hintergrund.
        long zeit = Util.m_137550_() / 42L;
        // Math.max(1, ...) keeps floorMod from dividing by zero on tiny screens.
        int maxX = Math.max(1, breite - 24);
        int maxY = Math.max(1, hoehe - 48);
        // Six sparks with fixed seeds per index; odd indexes move twice as fast in x, and y
        // advances at 1/2, 1/3 or 1/4 of that speed.
        for (int n = 0; n < 6; n++) {
            int zufall = mix(463788 + n * 85906033);
            int x = 12 + Math.floorMod(zufall + (int) (zeit * (1 + (n & 1))), maxX);
            int y = 24 + Math.floorMod((zufall >>> 8) + (int) (zeit / (2 + (n % 3))), maxY);
            // Each spark is 5 to 8 pixels long and 1 high, cut off two pixels before the right
            // edge.
            graphics.m_280509_(x, y, Math.min(breite - 2, x + 5 + (n & 3)), y + 1, 984261526);
        }
    }

    /**
     * Returns false without drawing when the logo texture is absent, so the caller can draw
     * something else instead.
     */
    static boolean logo(GuiGraphics graphics, int x, int y, int breite, int hoehe) {
        texturenPruefen();
        if (!logoDa) {
            return false;
        }
        RenderSystem.enableBlend();
        graphics.m_280411_(LOGO, x, y, breite, hoehe, 0.0f, 0.0f, 2172, 724, 2172, 724);
        RenderSystem.disableBlend();
        return true;
    }

    /**
     * An active panel gets an extra shadow rectangle offset by 3 and 4 pixels; after the fill and
     * inner gradient, four one-pixel lines form the edges.
     */
    static void tafel(GuiGraphics graphics, int x, int y, int breite, int hoehe, boolean aktiv) {
        if (da()) {
            try {
                ThemaBruecke.materialPanel(graphics, x, y, breite, hoehe, aktiv);
                return;
            } catch (Throwable ignoriert) {
                // Rückfall auf die eigene Zeichnung.
            }
        }
        if (aktiv) {
            graphics.m_280509_(x + 3, y + 4, x + breite + 3, y + hoehe + 4, 2013529091);
        }
        graphics.m_280509_(x, y, x + breite, y + hoehe, -15001065);
        graphics.m_280024_(x + 4, y + 4, x + breite - 4, y + hoehe - 4,
                aktiv ? -1205854436 : -1072623345,
                -552595698);
        graphics.m_280509_(x, y, x + breite, y + 1, aktiv ? -8225165 : -10922417);
        graphics.m_280509_(x, y + 1, x + 1, y + hoehe, -12106690);
        graphics.m_280509_(x, y + hoehe - 1, x + breite, y + hoehe, -16316666);
        graphics.m_280509_(x + breite - 1, y, x + breite, y + hoehe, -16316666);
    }

    /**
     * Without the bridge nothing is drawn; variante is passed through unchanged.
     */
    static void materialFlaeche(GuiGraphics graphics, int x, int y, int breite, int hoehe,
            int variante) {
        if (da()) {
            try {
                ThemaBruecke.materialFlaeche(graphics, x, y, breite, hoehe, variante);
            } catch (Throwable ignoriert) {
                // Ohne Survival-Thema bleibt die Fläche leer.
            }
        }
    }

    static void leiste(GuiGraphics graphics, int x, int y, int breite, int hoehe, double anteil) {
        graphics.m_280509_(x, y, x + breite, y + hoehe, LEERE);
        graphics.m_280637_(x, y, breite, hoehe, KANTE);
        // The fill uses the inner width and a fraction clamped to 0..1; for example breite 102 and
        // anteil 0.333 give round(33.3) = 33 pixels.
        int fuellBreite = (int) Math.round((breite - 2) * Mth.m_14008_(anteil, 0.0d, 1.0d));
        if (fuellBreite > 0) {
            graphics.m_280024_(x + 1, y + 1, x + 1 + fuellBreite, y + hoehe - 1,
                    SIGNAL, -9738661);
            graphics.m_280509_(x + 1, y + 1, x + 1 + fuellBreite, y + 2, -1767662192);
        }
    }

    /**
     * Chamfered button drawn from three overlapping spans, an outline in an accent colour, shading
     * lines and state markers.
     */
    static void knopf(GuiGraphics graphics, int x, int y, int breite, int hoehe,
            boolean aktiv, boolean hervorgehoben, boolean hell) {
        // Below 7 pixels the 3-pixel insets on both sides would cross each other.
        if (breite < 7 || hoehe < 7) {
            return;
        }
        // States are checked in the order inactive, then hell, then hervorgehoben, so hell wins
        // over highlighting.
        int fuellung = !aktiv ? -14803943 : hell ? -11185847
                : hervorgehoben ? -11909313 : -13488085;
        int fuellungUnten = !aktiv ? -15790323 : hell ? -13882843
                : hervorgehoben ? -14343136 : -15264237;
        int akzent = !aktiv ? -12895948 : hell ? SIGNAL_HELL
                : hervorgehoben ? SIGNAL : -10133161;

        graphics.m_280024_(x + 3, y, x + breite - 3, y + hoehe, fuellung, fuellungUnten);
        graphics.m_280024_(x + 1, y + 1, x + breite - 1, y + hoehe - 1, fuellung, fuellungUnten);
        graphics.m_280024_(x, y + 3, x + breite, y + hoehe - 3, fuellung, fuellungUnten);
        materialFlaeche(graphics, x + 3, y + 2, breite - 6, hoehe - 4,
                !aktiv ? 55 : hell || hervorgehoben ? 230 : 215);
        // Reuses the fill colours' RGB with fixed alpha 0x48 at the top and 0x80 at the bottom.
        graphics.m_280024_(x + 3, y + 3, x + breite - 3, y + hoehe - 3,
                (fuellung & 0x00FFFFFF) | 0x48000000,
                (fuellungUnten & 0x00FFFFFF) | 0x80000000);

        int rechts = x + breite;
        int unten = y + hoehe;
        graphics.m_280509_(x + 3, y, rechts - 3, y + 1, akzent);
        graphics.m_280509_(x + 1, y + 1, x + 3, y + 2, akzent);
        graphics.m_280509_(rechts - 3, y + 1, rechts - 1, y + 2, akzent);
        graphics.m_280509_(x, y + 3, x + 1, unten - 3, akzent);
        graphics.m_280509_(rechts - 1, y + 3, rechts, unten - 3, akzent);
        graphics.m_280509_(x + 1, unten - 2, x + 3, unten - 1, akzent);
        graphics.m_280509_(rechts - 3, unten - 2, rechts - 1, unten - 1, akzent);
        graphics.m_280509_(x + 3, unten - 1, rechts - 3, unten, akzent);

        graphics.m_280509_(x + 4, y + 1, rechts - 4, y + 2, -2138931853);
        graphics.m_280509_(x + 4, unten - 2, rechts - 4, unten - 1, -1073149688);
        if (hell) {
            graphics.m_280509_(x + 1, y + 4, x + 3, unten - 4, SIGNAL_HELL);
            graphics.m_280509_(x + 3, y + 3, x + 4, y + 5, SIGNAL);
        } else if (aktiv && hervorgehoben) {
            // Underline marker one third of the width, kept between 4 and 12: breite 60 gives 12,
            // breite 9 gives 4.
            graphics.m_280509_(x + 4, unten - 2, x + 4 + Math.max(4, Math.min(12, breite / 3)),
                    unten - 1, SIGNAL);
        }
        if (aktiv && hervorgehoben && breite >= 16) {
            graphics.m_280509_(rechts - 4, y + hoehe / 2 - 2, rechts - 3, y + hoehe / 2 + 2,
                    SIGNAL_HELL);
            graphics.m_280509_(rechts - 3, y + hoehe / 2 - 1, rechts - 2, y + hoehe / 2 + 1,
                    SIGNAL_HELL);
        }
    }

    static int knopfText(boolean aktiv, boolean hervorgehoben) {
        return !aktiv ? AUS : hervorgehoben ? TEXT : KNOPF_TEXT_LEISE;
    }

    /** Kleine Ganzzahl-Mischfunktion für die Funkenpositionen. */
    private static int mix(int wert) {
        // Xor-shift and multiply rounds spread the seed's bits, so neighbouring indexes give
        // unrelated positions.
        int mischung = (wert ^ (wert >>> 16)) * 0x7FEB352D;
        mischung = (mischung ^ (mischung >>> 15)) * 0x846CA68B;
        return mischung ^ (mischung >>> 16);
    }
}
