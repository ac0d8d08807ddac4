/*
 * Samples chunks on a background daemon thread, drawing them from a fixed-seed random sequence so
 * repeated runs check the same places. For each chunk, the surface batch is taken once with
 * Abtast.AN off and Gelaende.roh(true) as the reference, then again on the fast path, and the two
 * maps are compared. Some columns are also checked for base heights in both modes and for a
 * single-column sample against the batch. A column fingerprint, deviation counts and per-column
 * average timings go into one log line. The switches are static and shared, so anything else
 * reading them during the run sees them change.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.Abtast;
import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Gelaende;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Paritätsprüfung des Geländes: vergleicht an zufälligen Chunks den schnellen Stapel-Weg mit dem
 * alten, die Vanilla-Bodenhöhe mit der neuen und die Einzel- mit der Stapelabtastung. Abweichungen
 * werden mit Ortslage protokolliert.
 */
public final class GelaendePruefung {
    private GelaendePruefung() {}

    /**
     * Returns at once. The check only runs when the overworld generator is a DtcV4ChunkGenerator;
     * otherwise it logs one line and stops. anzahl is the chunk count and bereich the block range
     * around 0, 0 that chunks are drawn from.
     */
    public static void start(MinecraftServer server, int anzahl, int bereich) {
        ServerLevel level = server.overworld();
        if (!(level.getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator dtc)) {
            B7Leistung.LOGGER.info("B7LEISTUNG PRUEF GELAENDE: kein DTC-V4-Generator");
            return;
        }
        DtcV4NaturalTerrain terrain = dtc.naturalTerrain(level, level.getChunkSource().randomState());
        // A daemon thread does not keep the JVM alive at shutdown; the terrain object is built on
        // the calling thread and then used only by this thread.
        Thread thread = new Thread(() -> lauf(terrain, anzahl, bereich), "b7-pruef-gelaende");
        thread.setDaemon(true);
        thread.start();
    }

    private static void lauf(DtcV4NaturalTerrain terrain, int anzahl, int bereich) {
        // Fixed seed: the same anzahl and bereich always pick the same chunk sequence.
        Random zufall = new Random(20261024L);
        long gesamtSchnell = 0, gesamtRohHoehe = 0, gesamtEinzel = 0;
        int spalten = 0, hohenAbwWelt = 0, hohenAbwMeeresboden = 0, vergleichsAbwEinzel = 0;
        int ausgeloggt = 0;
        int rohSpalten = 0, einzelSpalten = 0;
        int chunkAbw = 0, bodenAbwNeu = 0;
        long gesamtRohNeu = 0, gesamtAlt = 0;
        // Fingerabdruck aller Spalten als Paritätsmarke.
        long fp = 1469598103934665603L;
        long ns;
        try {
            for (int i = 0; i < anzahl; i++) {
                // The draw gives a block coordinate in [-bereich, bereich], and floorDiv turns it
                // into a chunk coordinate: with bereich 1000, -1000 maps to chunk -63 and 1000 to
                // chunk 62. A negative bereich makes nextInt throw, which the catch below logs.
                int cx = Math.floorDiv(zufall.nextInt(2 * bereich + 1) - bereich, 16);
                int cz = Math.floorDiv(zufall.nextInt(2 * bereich + 1) - bereich, 16);

                // 1) alter Weg (roh, ohne Abtast) als Referenz
                Abtast.AN = false;
                // roh is on only around the reference call and switched off right after, so the
                // second batch runs in the other mode.
                Gelaende.roh(true);
                ns = System.nanoTime();
                Map<Long, DtcV4NaturalTerrain.SurfaceSample> alt = terrain.sampleSurfaceBatch(cx * 16, cz * 16);
                gesamtAlt += System.nanoTime() - ns;
                Gelaende.roh(false);

                // 2) neuer schneller Weg mit Abtast
                Abtast.AN = true;
                ns = System.nanoTime();
                Map<Long, DtcV4NaturalTerrain.SurfaceSample> neu = terrain.sampleSurfaceBatch(cx * 16, cz * 16);
                gesamtSchnell += System.nanoTime() - ns;

                // Map equality compares every key and sample; any number of differing columns
                // counts the chunk once.
                if (!alt.equals(neu)) {
                    chunkAbw++;
                    // ausgeloggt is shared by all three kinds of deviation, so at most 25 detail
                    // lines are logged per run in total.
                    if (ausgeloggt++ < 25) B7Leistung.LOGGER.info("B7LEISTUNG PRUEF GELAENDE Abweichung schnell/alt in Chunk {} {}", cx, cz);
                }

                for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                    int wx = cx * 16 + lx, wz = cz * 16 + lz;
                    // The batch key packs world x into the high 32 bits and z into the low 32;
                    // masking z stops a negative z from filling the high bits with ones.
                    DtcV4NaturalTerrain.SurfaceSample sample = neu.get(((long) wx << 32) | (wz & 0xffffffffL));
                    // Columns missing from the batch are skipped and count toward nothing,
                    // including the fingerprint.
                    if (sample == null) continue;
                    spalten++;
                    // FNV-artiger Fingerabdruck dieser Spalte
                    fp = (fp ^ (sample.worldSurfaceFreeY() * 31L + sample.oceanFloorFreeY() * 7L + (sample.wet() ? 1 : 0))) * 0x100000001b3L;
                    // Only columns whose lx + lz is a multiple of 4 are checked in detail, 64 of
                    // the 256 per chunk, such as (0,0), (1,3) and (2,2).
                    if (((lx + lz) & 3) != 0) continue;
                    // Stichprobe: Vanilla-Höhe, neue Bodenhöhe und Einzelabtastung mitvergleichen.
                    Gelaende.roh(true);
                    ns = System.nanoTime();
                    int rohWeltAlt = terrain.baseHeight(wx, wz, Heightmap.Types.WORLD_SURFACE_WG);
                    int rohMeereAlt = terrain.baseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG);
                    gesamtRohHoehe += System.nanoTime() - ns;
                    Gelaende.roh(false);
                    // Two lookups per column are counted, so the height timings are averaged per
                    // lookup, not per column.
                    rohSpalten += 2;
                    ns = System.nanoTime();
                    // The same lookups repeated with roh off measure the new path for the
                    // comparison below.
                    int weltNeu = terrain.baseHeight(wx, wz, Heightmap.Types.WORLD_SURFACE_WG);
                    int meereNeu = terrain.baseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG);
                    gesamtRohNeu += System.nanoTime() - ns;
                    // Bodenhöhe alt-vs-neu vergleichen (muss bit-gleich sein).
                    if (weltNeu != rohWeltAlt || meereNeu != rohMeereAlt) {
                        bodenAbwNeu++;
                        if (ausgeloggt++ < 25) {
                            B7Leistung.LOGGER.info("B7LEISTUNG PRUEF GELAENDE Abweichung Bodenhöhe neu {} {}: vanilla {} {} | neu {} {}",
                                wx, wz, rohWeltAlt, rohMeereAlt, weltNeu, meereNeu);
                        }
                    }
                    ns = System.nanoTime();
                    // The single-column sample runs with roh off, like the fast batch it is
                    // compared with.
                    DtcV4NaturalTerrain.SurfaceSample einzel = terrain.sampleSurface(wx, wz);
                    gesamtEinzel += System.nanoTime() - ns;
                    einzelSpalten++;
                    // The reference heights are checked against the fast batch sample, while
                    // einzel is compared with the whole sample through equals.
                    if (rohWeltAlt != sample.worldSurfaceFreeY()) hohenAbwWelt++;
                    if (rohMeereAlt != sample.oceanFloorFreeY()) hohenAbwMeeresboden++;
                    if (!sample.equals(einzel)) vergleichsAbwEinzel++;
                    if (rohWeltAlt != sample.worldSurfaceFreeY()
                            || rohMeereAlt != sample.oceanFloorFreeY()
                            || !sample.equals(einzel)) {
                        if (ausgeloggt++ < 25) {
                            B7Leistung.LOGGER.info("B7LEISTUNG PRUEF GELAENDE Abweichung {} {}: vanilla welt={} boden={} | stapel {} | einzel {}",
                                wx, wz, rohWeltAlt, rohMeereAlt, sample, einzel);
                        }
                    }
                }
            }
            // The fingerprint is joined into the message text rather than passed as a placeholder.
            // Averages divide by at least 1, so zero columns print 0.0 instead of NaN.
            B7Leistung.LOGGER.info(
                "B7LEISTUNG PRUEF GELAENDE fertig: Fingerabdruck " + Long.toHexString(fp)
                    + ", {} Chunks, {} Spalten im Stapel; Chunks schnell≠alt {}; verglichen {} Spalten: Abweichung Welt-Oberfläche {}, Meeresboden {}, Einzel-vs-Stapel {}, Bodenhöhe neu-vs-Vanilla {} | Zeit je Spalte: Stapel alt {} µs, Stapel schnell {} µs, Vanilla-Höhe {} µs, DTC-Einzel {} µs, Bodenhöhe neu {} µs",
                anzahl, spalten, chunkAbw, einzelSpalten, hohenAbwWelt, hohenAbwMeeresboden, vergleichsAbwEinzel, bodenAbwNeu,
                String.format(Locale.ROOT, "%.1f", gesamtAlt / 1000.0 / Math.max(1, spalten)),
                String.format(Locale.ROOT, "%.1f", gesamtSchnell / 1000.0 / Math.max(1, spalten)),
                String.format(Locale.ROOT, "%.1f", gesamtRohHoehe / 1000.0 / Math.max(1, rohSpalten)),
                String.format(Locale.ROOT, "%.1f", gesamtEinzel / 1000.0 / Math.max(1, einzelSpalten)),
                String.format(Locale.ROOT, "%.1f", gesamtRohNeu / 1000.0 / Math.max(1, rohSpalten)));
        } catch (Throwable throwable) {
            B7Leistung.LOGGER.warn("B7LEISTUNG PRUEF GELAENDE Fehler", throwable);
        } finally {
            // Runs even after an error. Abtast.AN ends on unless the system property
            // b7.leistung.rein is "true" in any case, whatever its value was before the run.
            Abtast.AN = !Boolean.getBoolean("b7.leistung.rein");
            Gelaende.roh(false);
        }
    }
}
