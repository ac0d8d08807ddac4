/*
 * Preview screen that draws Oberflaeche with a fixed Zustand, plus a static capture routine that
 * saves screenshots. ausfuehren() queues work on the client thread that picks a screen, sets the
 * GUI scale and optionally arms a capture by name. bild() must be called repeatedly: it counts
 * down, reopens the chosen screen up to five times if it has been closed, and then writes one PNG.
 * The static fields hold this capture state between calls.
 */
package de.calsator.leistung.client;

import com.mojang.blaze3d.platform.NativeImage;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Vorbereitung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

/**
 * Vorschau-Bildschirm der Leistungsoberfläche. Öffnet auf Anfrage einen
 * Bildschirm und speichert nach einigen Bildern ein Bildschirmfoto.
 */
public final class Vorschau extends Screen {
    private final Oberflaeche.Zustand zustand;
    /**
     * Name of the pending capture; null means no capture is armed and bild() does nothing.
     */
    private static String aufnahme;
    private static int aufnahmeIn;
    private static int wiederOeffnen;
    /**
     * Builds the screen to reopen; cleared on "zu" and after each capture.
     */
    private static Supplier<Screen> aufnahmeBildschirm;

    Vorschau(Oberflaeche.Zustand zustand) {
        super(Component.m_237113_("Vorschau"));
        this.zustand = zustand;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mausX, int mausY, float teilTick) {
        Oberflaeche.zeichne(graphics, f_96543_, f_96544_, mausX, mausY, zustand);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    static void bild() {
        if (aufnahme == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Wurde der Bildschirm geschlossen, wird er einige Male neu geöffnet.
        if (minecraft.f_91080_ == null && aufnahmeBildschirm != null && wiederOeffnen < 5) {
            wiederOeffnen++;
            minecraft.m_91152_(aufnahmeBildschirm.get());
            // Ensures at least six more calls after a reopen before the capture, so the new screen
            // has time to draw.
            aufnahmeIn = Math.max(aufnahmeIn, 6);
            return;
        }
        // A fresh capture starts at 12, so the image is taken on the twelfth call unless a reopen
        // raises the count.
        if (--aufnahmeIn > 0) {
            return;
        }
        String name = aufnahme;
        // Cleared before writing, so a failed save is logged once and not retried.
        aufnahme = null;
        aufnahmeBildschirm = null;
        // The system property b7.shots.out overrides the target folder; otherwise the screenshots
        // folder under minecraft.f_91069_ is used.
        Path pfad = System.getProperty("b7.shots.out") != null
                ? Path.of(System.getProperty("b7.shots.out"))
                : minecraft.f_91069_.toPath().resolve("screenshots");
        NativeImage bild = Screenshot.m_92279_(minecraft.m_91385_());
        // try-with-resources closes the native image even if creating the folder or writing fails.
        try (bild) {
            Files.createDirectories(pfad);
            bild.m_85066_(pfad.resolve(name + ".png"));
            B7Leistung.LOGGER.info("B7LEISTUNG Vorschau-Bild {} ({}x{})",
                    name, bild.m_84982_(), bild.m_85084_());
        } catch (Exception fehler) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Vorschau-Bild {}: {}", name, fehler.toString());
        }
    }

    public static void ausfuehren(
            String aktion, String phasenName, int rang, int elemente, String typen,
            int guiSkala, String aufnahmeName) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The whole change runs through minecraft.execute, so the static state and the screen
        // switch happen on the client thread.
        minecraft.execute(() -> {
            // A null or empty name leaves any capture that is already armed untouched.
            if (aufnahmeName != null && !aufnahmeName.isEmpty()) {
                aufnahme = aufnahmeName;
                aufnahmeIn = 12;
                wiederOeffnen = 0;
            }
            // A negative value keeps the current GUI scale.
            if (guiSkala >= 0) {
                minecraft.f_91066_.m_231928_().m_231514_(guiSkala);
                minecraft.m_5741_();
            }
            switch (aktion) {
                case "zu" -> {
                    aufnahmeBildschirm = null;
                    minecraft.m_91152_(null);
                }
                case "inventar" -> {
                    aufnahmeBildschirm = () -> new InventoryScreen(minecraft.f_91074_);
                    // The supplier stays set even when there is no player yet, so bild() may try
                    // to open it again later.
                    if (minecraft.f_91074_ != null) {
                        minecraft.m_91152_(aufnahmeBildschirm.get());
                    }
                }
            case "menue" -> {
                aufnahmeBildschirm = () -> new PauseScreen(true);
                minecraft.m_91152_(aufnahmeBildschirm.get());
            }
                default -> {
                    // valueOf throws for an unknown phase name, and that exception happens inside
                    // the queued task.
                    Vorbereitung.Phase phase = Vorbereitung.Phase.valueOf(phasenName.toUpperCase(Locale.ROOT));
                    // "mit" gives TRUE and "ohne" gives FALSE; any other value leaves the mask
                    // null, and "keiner" also clears the flag after it.
                    Boolean nachbarMaske = typen.equals("mit") ? Boolean.TRUE
                            : typen.equals("ohne") ? Boolean.FALSE : null;
                    // Fixed sample values per phase that fill the preview state.
                    double stundenE = phase == Vorbereitung.Phase.ANLEGEN ? 68.4
                            : phase == Vorbereitung.Phase.ERZEUGEN ? 41.2 : 0.0;
                    Oberflaeche.Zustand zustand = new Oberflaeche.Zustand(
                            phase, elemente, rang, 11,
                            phase == Vorbereitung.Phase.FERTIG ? 62.3 : 21.6, stundenE,
                            phase == Vorbereitung.Phase.ERZEUGEN && rang > 20, !typen.equals("keiner"),
                            nachbarMaske);
                    aufnahmeBildschirm = () -> new Vorschau(zustand);
                    minecraft.m_91152_(aufnahmeBildschirm.get());
                }
            }
        });
    }
}
