/*
 * Once, about forty takt calls after start, finds key mappings named with the "keybind.name."
 * prefix that are still bound to their default, checks whether a bound "key.b7_" mapping uses the
 * same saved key, and if so unbinds the first one and logs it. A text file in the config folder
 * lists every prefixed name already checked. Each default is therefore judged only once, and a
 * later rebinding made by the player is never undone.
 */
package de.calsator.leistung;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Einmal nach dem Start: Essential-Vorgaben, die auf derselben Taste
 * wie eine Block-7-Taste liegen, werden freigegeben und gemeldet.
 */
public final class EssentialTasten {

    /** Praefix der Essential-Tasten. */
    private static final String ESSENTIAL = "keybind.name.";
    /** Praefix unserer Tasten. */
    private static final String UNSERE = "key.b7_";

    /**
     * Counts takt calls until the check runs; it stops growing once fertig is set.
     */
    private static int takte;
    private static boolean fertig;

    private EssentialTasten() {
    }

    public static void takt(Minecraft mc) {
        if (fertig) {
            return;
        }
        /* Etwa zwei Sekunden warten, bis Essentials Tasten da sind. */
        if (++takte < 40) {
            return;
        }
        // Set before the check runs, so pruefen runs at most once, even when it throws.
        fertig = true;
        try {
            pruefen(mc);
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Essential-Tasten: {}", t.toString());
        }
    }

    private static void pruefen(Minecraft mc) throws Exception {
        if (mc.f_91066_ == null) {
            return;
        }
        KeyMapping[] tasten = mc.f_91066_.f_92059_;

        // If no mapping carries the prefix, nothing is checked and the file is not touched.
        boolean essentialVorhanden = false;
        for (KeyMapping t : tasten) {
            if (t.m_90860_().startsWith(ESSENTIAL)) {
                essentialVorhanden = true;
                break;
            }
        }
        if (!essentialVorhanden) {
            return;
        }

        /* Nur was neu hinzugekommen ist, wird geprueft, jede Vorgabe
         * von Essential nur ein einziges Mal. Eine bewusste Aenderung
         * in den Tastenoptionen darf niemand rueckgaengig machen. */
        Path ordner = LastBruecke.konfigOrdner();
        // Falls back to a relative "config" folder when LastBruecke gives no folder.
        Path datei = (ordner != null ? ordner : Path.of("config"))
                .resolve("b7_leistung_essential_tasten.txt");
        Set<String> bekannt = new LinkedHashSet<>();
        if (Files.isRegularFile(datei)) {
            for (String zeile : Files.readAllLines(datei)) {
                String namen = zeile.trim();
                if (!namen.isEmpty() && !namen.startsWith("#")) {
                    bekannt.add(namen);
                }
            }
        }
        int bekannteAnzahl = bekannt.size();

        List<String> geloest = new ArrayList<>();
        for (KeyMapping taste : tasten) {
            String schluessel = taste.m_90860_();
            // Set.add returns false for a name already read from the file, so only unseen names go
            // on. Every unseen name is recorded here, whether or not it gets unbound below.
            if (!schluessel.startsWith(ESSENTIAL) || !bekannt.add(schluessel)) {
                continue;
            }
            /* Nur belegte, unveraenderte Vorgaben anruehren. */
            if (taste.m_90862_() || !taste.m_90864_()) {
                continue;
            }
            String eigene = taste.m_90865_();
            KeyMapping von = null;
            // The partner must carry our prefix, be bound, and have the same saved key string as
            // the default mapping.
            for (KeyMapping andere : tasten) {
                if (andere != taste && andere.m_90860_().startsWith(UNSERE)
                        && !andere.m_90862_() && eigene.equals(andere.m_90865_())) {
                    von = andere;
                    break;
                }
            }
            if (von == null) {
                continue;
            }
            /* Die Essential-Taste wird freigegeben. */
            taste.m_90848_(InputConstants.f_84822_);
            // Strips the prefix, e.g. "keybind.name.abc" is logged as "abc (<key>, belegt von
            // key.b7_...)".
            geloest.add(schluessel.substring(ESSENTIAL.length())
                    + " (" + eigene + ", belegt von " + von.m_90860_() + ")");
        }

        if (!geloest.isEmpty()) {
            // After any rebinding, the key table is rebuilt and the options are saved, so the
            // change outlasts the session.
            KeyMapping.m_90854_();
            mc.f_91066_.m_92169_();
            B7Leistung.LOGGER.info(
                    "B7LEISTUNG Essential-Tasten: {} Vorgaben lagen auf Block-7-Tasten"
                    + " und sind jetzt nicht belegt: {}", geloest.size(), geloest);
        }

        /* Gemeldet oder nicht: geprueft ist geprueft. */
        if (bekannt.size() != bekannteAnzahl) {
            // The file is rewritten only when new names were added. Its header starts with "#", so
            // reading the file skips it.
            List<String> inhalt = new ArrayList<>();
            inhalt.add("# Block 7: Essential-Tasten, die schon einmal auf "
                    + "Ueberschneidung mit Block-7-Tasten geprueft wurden (jede nur einmal).");
            inhalt.addAll(bekannt);
            Files.createDirectories(datei.getParent());
            Files.write(datei, inhalt);
        }
    }
}
