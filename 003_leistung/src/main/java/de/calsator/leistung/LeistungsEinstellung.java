package de.calsator.leistung;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Speichert das gewaehlte Leistungsprofil und das gemessene Rechnertempo im Konfigurationsordner.
 *
 * Mit {@code -Db7.leistung.profil=schwach} wird die gespeicherte Wahl beim Start uebergangen.
 */
public final class LeistungsEinstellung {

    /** Datei mit dem gemessenen Tempo je CPU. */
    static final String RECHNER = "b7-leistung-rechner.properties";

    private LeistungsEinstellung() {}

    /** Die Wahl beim Start: Systemeigenschaft vor gespeicherter Wahl. */
    static Leistungswahl beimStart() {
        var festbefohlen = System.getProperty("b7.leistung.profil");
        if (festbefohlen != null && !festbefohlen.isBlank()) return Leistungswahl.von(festbefohlen);
        return gewaehlt();
    }

    private static volatile Leistungswahl gespeichert;

    /** Die gespeicherte Wahl, beim ersten Aufruf aus der Datei gelesen. */
    public static Leistungswahl gewaehlt() {
        var w = gespeichert;
        if (w == null) {
            w = lesen();
            gespeichert = w;
        }
        return w;
    }

    /** Schreibt die Wahl ueber eine temporaere Datei; gilt ab dem naechsten Start. */
    public static synchronized void speichern(Leistungswahl wahl) {
        if (wahl == null) wahl = Leistungswahl.AUTOMATISCH;
        if (wahl == gespeichert && Files.isRegularFile(pfad())) return; // unveraendert und schon gespeichert
        gespeichert = wahl;
        var pfad = pfad();
        try {
            Files.createDirectories(pfad.getParent());
            var tmp = pfad.resolveSibling(DATEI + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                writer.write("# Block 7: Leistung - Leistungsprofil / performance profile\n");
                writer.write("# automatisch = automatisch erkennen / detect automatically (empfohlen / recommended)\n");
                writer.write("# schwach = schwacher PC / weak PC, mittel = mittlerer PC / average PC,\n");
                writer.write("# stark = starker PC / strong PC, sehr_stark = sehr starker PC / very strong PC\n");
                writer.write("# Im Spiel: Optionen > Grafikeinstellungen > Leistungsprofil / In game: Options > Video Settings > Performance profile\n");
                writer.write("# Gilt ab dem naechsten Start / takes effect on next start\n");
                writer.write("profil=" + wahl.schluessel + "\n");
            }
            try {
                Files.move(tmp, pfad, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.io.IOException nichtAtomar) {
                Files.move(tmp, pfad, StandardCopyOption.REPLACE_EXISTING);
            }
            B7Leistung.LOGGER.info("B7LEISTUNG Leistungsprofil gespeichert: {} (gilt ab dem naechsten Start)", wahl.schluessel);
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Leistungsprofil konnte nicht gespeichert werden ({}): {}", pfad, t.toString());
        }
    }

    static Leistungswahl lesen() {
        var pfad = pfad();
        try {
            if (!Files.isRegularFile(pfad)) return Leistungswahl.AUTOMATISCH;
            var eigenschaften = new Properties();
            try (var reader = Files.newBufferedReader(pfad, StandardCharsets.UTF_8)) {
                eigenschaften.load(reader);
            }
            return Leistungswahl.von(eigenschaften.getProperty("profil", "automatisch"));
        } catch (Throwable t) {
            return Leistungswahl.AUTOMATISCH;
        }
    }

    static Path pfad() {
        return ordner().resolve(DATEI);
    }

    /** Der Konfigurationsordner; ohne Loader der Ordner "config". */
    static Path ordner() {
        Path konfig;
        try {
            konfig = LastBruecke.konfigOrdner();
        } catch (Throwable t) {
            konfig = null;
        }
        return konfig != null ? konfig : Path.of("config");
    }

    /** Das gemerkte Tempo, sofern es fuer dieselbe CPU gemessen wurde und plausibel ist; sonst 0. */
    static double gemerktesTempo(String cpu) {
        var pfad = ordner().resolve(RECHNER);
        try {
            if (!Files.isRegularFile(pfad)) return 0;
            var eigenschaften = new Properties();
            try (var reader = Files.newBufferedReader(pfad, StandardCharsets.UTF_8)) {
                eigenschaften.load(reader);
            }
            if (!cpu.equals(eigenschaften.getProperty("cpu"))) return 0;
            double wert = Double.parseDouble(eigenschaften.getProperty("tempo", "0"));
            return wert > 0 && wert < 400 ? wert : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Merkt sich das Tempo nur, wenn es hoeher als das gemerkte ist; liefert das hoehere. */
    static synchronized double tempoMerken(String cpu, double tempo) {
        double gemerkt = gemerktesTempo(cpu);
        if (gemerkt >= tempo) return gemerkt;
        var pfad = ordner().resolve(RECHNER);
        try {
            Files.createDirectories(pfad.getParent());
            var tmp = pfad.resolveSibling(RECHNER + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                writer.write("# Block 7: Leistung - vom Spiel in Ruhe gemessen, nicht aendern / measured by the game, do not edit\n");
                writer.write("cpu=" + cpu.replace("\\", "\\\\").replace("\n", " ") + "\n");
                writer.write(String.format(java.util.Locale.ROOT, "tempo=%.1f%n", tempo));
            }
            Files.move(tmp, pfad, StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable ignoriert) {
        }
        return tempo;
    }

    static final String DATEI = "b7-leistung.properties";
}
