/*
 * Runs the column check and timing on a background daemon thread over randomly placed, seeded
 * rectangles of columns. Each column is generated twice: once with the raw flags of Saeulen and
 * Gelaende switched on, and once with them off. Both passes ask for the full base column and four
 * heightmap heights. The passes are compared block by block and height by height. Counters and
 * nanosecond sums are kept local to the worker and logged as progress every fifth area and as a
 * final summary; the finally block always leaves both flags switched off.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Gelaende;
import de.calsator.leistung.Saeulen;

import java.util.Locale;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Prüfung und Zeitmessung der Säulen: je Spalte werden Säule und vier Höhen einmal mit den
 * rohen (Vanilla-)Bausteinen und einmal mit den neuen abgefragt und verglichen. Läuft auf
 * einem eigenen Thread; gemessen wird Wand-Laufzeit der reinen Rechnung.
 */
public final class SaeulenPruefung {

    private SaeulenPruefung() {}

    /**
     * Both passes index this array in the same order, so hoehenVanilla[i] and hoehenNeu[i] always
     * refer to the same heightmap type.
     */
    private static final Heightmap.Types[] ARTEN = {
        Heightmap.Types.WORLD_SURFACE_WG,
        Heightmap.Types.OCEAN_FLOOR_WG,
        Heightmap.Types.MOTION_BLOCKING,
        Heightmap.Types.OCEAN_FLOOR,
    };

    /**
     * startet die Prüfung im Hintergrund. {@code grundflaechen} = Anzahl rechteckiger Flächen
     * zufälliger Größe (5..32 Blöcke Seite), deren Ecke zufällig im Quadrat um (0,0) mit
     * halber Seite {@code abstand} liegt; seeded, reproduzierbar.
     */
    public static void start(MinecraftServer server, int grundflaechen, int abstand) {
        // Level, generator and random state are fetched on the calling thread and only handed to
        // the worker, which reads them through the generator calls.
        ServerLevel level = server.overworld();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState zufall = level.getChunkSource().randomState();
        Thread t = new Thread(() -> lauf(level, generator, zufall, grundflaechen, abstand),
            "b7-pruef-saeulen");
        // As a daemon the check never keeps the JVM alive on server shutdown; it is simply cut
        // off.
        t.setDaemon(true);
        t.start();
    }

    private static void lauf(ServerLevel level, ChunkGenerator generator, RandomState zufall,
                             int grundflaechen, int abstand) {
        // The fixed seed makes the sequence of corners and sizes identical on every run, so two
        // runs with the same arguments cover the same columns.
        Random wahl = new Random(20_261_024L);
        long nsVanilla = 0;
        long nsNeu = 0;
        long nsSaeuleOnlyVanilla = 0;
        long nsSaeuleOnlyNeu = 0;
        int spalten = 0;
        int saeulenAbweichungen = 0;
        int hoehenAbweichungen = 0;
        int logs = 0;
        int bloecke = 0;
        try {
        for (int flaeche = 0; flaeche < grundflaechen; flaeche++) {
            // nextInt(2*abstand+1) yields 0..2*abstand, so the corner lies in -abstand..abstand;
            // with abstand=100, x0 ranges from -100 to 100. A negative abstand makes nextInt
            // throw, which the catch below logs.
            int x0 = wahl.nextInt(2 * abstand + 1) - abstand;
            int z0 = wahl.nextInt(2 * abstand + 1) - abstand;
            // nextInt(28) gives 0..27, so each side is 5..32 blocks; a 5×32 area contributes 160
            // columns.
            int breite = 5 + wahl.nextInt(28);
            int tiefe = 5 + wahl.nextInt(28);
            for (int x = x0; x < x0 + breite; x++) {
                for (int z = z0; z < z0 + tiefe; z++) {
                    spalten++;
                    // Vanilla: Vergleichswerte und Standzeit.
                    Saeulen.roh(true);
                    // Both flags are set before t0, so toggling them is not counted in the vanilla
                    // time.
                    Gelaende.roh(true);
                    long t0 = System.nanoTime();
                    NoiseColumn saeuleVanilla = generator.getBaseColumn(x, z, level, zufall);
                    long tSaeule = System.nanoTime();
                    // The column-only time is taken separately, so the summary can show the four
                    // height queries' share as the difference between the two sums.
                    nsSaeuleOnlyVanilla += tSaeule - t0;
                    int[] hoehenVanilla = new int[ARTEN.length];
                    for (int i = 0; i < ARTEN.length; i++) {
                        hoehenVanilla[i] = generator.getBaseHeight(x, z, ARTEN[i], level, zufall);
                    }
                    nsVanilla += System.nanoTime() - t0;
                    Gelaende.roh(false);
                    Saeulen.roh(false);

                    // neue Bausteine: Werte und Standzeit.
                    long t1 = System.nanoTime();
                    NoiseColumn saeuleNeu = generator.getBaseColumn(x, z, level, zufall);
                    long tSaeule2 = System.nanoTime();
                    nsSaeuleOnlyNeu += tSaeule2 - t1;
                    int[] hoehenNeu = new int[ARTEN.length];
                    for (int i = 0; i < ARTEN.length; i++) {
                        hoehenNeu[i] = generator.getBaseHeight(x, z, ARTEN[i], level, zufall);
                    }
                    nsNeu += System.nanoTime() - t1;

                    // Vergleich.
                    boolean gleich = true;
                    // Block states are compared by reference, and only the first differing y of a
                    // column is logged before the loop breaks, so bloecke counts only the blocks
                    // actually compared.
                    for (int y = level.getMinY(); y < level.getMaxY(); y++) {
                        bloecke++;
                        if (saeuleVanilla.getBlock(y) != saeuleNeu.getBlock(y)) {
                            gleich = false;
                            // One counter is shared by column and height mismatches, so at most 20
                            // lines in total are logged; it keeps counting past 20 without
                            // logging.
                            if (logs++ < 20) {
                                B7Leistung.LOGGER.info("B7LEISTUNG PRUEF SAEULEN Abweichung"
                                    + " Säule {} {} {}: {} / {}", x, y, z,
                                    saeuleVanilla.getBlock(y), saeuleNeu.getBlock(y));
                            }
                            break;
                        }
                    }
                    if (!gleich) {
                        saeulenAbweichungen++;
                    }
                    for (int i = 0; i < ARTEN.length; i++) {
                        if (hoehenVanilla[i] != hoehenNeu[i]) {
                            hoehenAbweichungen++;
                            if (logs++ < 20) {
                                B7Leistung.LOGGER.info("B7LEISTUNG PRUEF SAEULEN Abweichung"
                                    + " Höhe {} {} {}: {} / {}", ARTEN[i], x, z,
                                    hoehenVanilla[i], hoehenNeu[i]);
                            }
                        }
                    }
                }
            }
            // (flaeche+1) % 5 reports after areas 5, 10, 15 and so on.
            if ((flaeche + 1) % 5 == 0) {
                B7Leistung.LOGGER.info("B7LEISTUNG PRUEF SAEULEN Zwischenstand {} Grundflächen,"
                    + " {} Spalten, Abweichungen Säule {} Höhe {}", flaeche + 1, spalten,
                    saeulenAbweichungen, hoehenAbweichungen);
            }
        }
        B7Leistung.LOGGER.info(String.format(Locale.ROOT,
            "B7LEISTUNG PRUEF SAEULEN %d Grundflächen, %d Spalten (%d Blöcke): Säulen-Abweichungen"
                + " %d, Höhen-Abweichungen %d; Zeit je Spalte (Säule + 4 Höhen) Vanilla %.0f µs,"
                + " neu %.0f µs (%.1f×); nur Säule Vanilla %.0f µs, neu %.0f µs (%.1f×)",
            grundflaechen, spalten, bloecke, saeulenAbweichungen, hoehenAbweichungen,
            nsVanilla / 1000.0 / Math.max(1, spalten), nsNeu / 1000.0 / Math.max(1, spalten),
            nsNeu == 0 ? 0.0 : nsVanilla / (double) nsNeu,
            nsSaeuleOnlyVanilla / 1000.0 / Math.max(1, spalten),
            nsSaeuleOnlyNeu / 1000.0 / Math.max(1, spalten),
            nsSaeuleOnlyNeu == 0 ? 0.0 : nsSaeuleOnlyVanilla / (double) nsSaeuleOnlyNeu));
        } catch (Throwable t) {
            // Throwable is caught so that even an Error is logged with the number of columns done,
            // rather than ending the thread silently.
            B7Leistung.LOGGER.warn("B7LEISTUNG PRUEF SAEULEN abgebrochen nach {} Spalten: {}",
                spalten, t.toString());
        } finally {
            // Resets both flags even when an exception hits in the middle of the vanilla pass, so
            // the flags never stay switched on after the check ends.
            Gelaende.roh(false);
            Saeulen.roh(false);
        }
    }
}
