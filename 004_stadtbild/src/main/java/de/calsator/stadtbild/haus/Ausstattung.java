/*
 * Counts the contents of one reported house. Each own furniture piece on every level of the
 * clamped footprint is counted by kind, each room holding no furniture at all is counted by its
 * use, and one "haus" entry is added, plus one "laden" entry for shops. The counts come back in a
 * key-sorted map, so totals for several houses can be merged key by key. Kinds come from art and
 * emptiness from leer, and both rest on B7SitzOrdnung's furniture test.
 */
package de.calsator.stadtbild.haus;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Die Ausstattung eines gemeldeten Hauses: zählt im Grundriss die eigenen Möbel nach Art
 * (Tische, Sitze, Betten, Schränke, Küchenzeilen, Lampen, sonstige) und die Räume, in denen
 * gar nichts steht, je Nutzung. Der Hausprüfer summiert das für den Stadtbericht.
 * Abschaltbar mit -Db7.ausstattung=false.
 */
final class Ausstattung {

    static final boolean AN = !"false".equals(System.getProperty("b7.ausstattung"));

    private Ausstattung() {
    }

    static Map<String, Integer> haus(Puffer puffer, HausInfo haus) {
        Map<String, Integer> zahl = new TreeMap<>();
        // Corners may come in either order and are clamped into the buffer: a0=5 and a1=2 with A=4
        // scans x from 2 to 3.
        int a0 = Math.max(0, Math.min(haus.a0(), haus.a1()));
        int a1 = Math.min(puffer.b7$A() - 1, Math.max(haus.a0(), haus.a1()));
        int d0 = Math.max(0, Math.min(haus.d0(), haus.d1()));
        int d1 = Math.min(puffer.b7$D() - 1, Math.max(haus.d0(), haus.d1()));
        for (int y = Puffer.UNTEN; y <= Puffer.OBEN; y++) {
            for (int z = d0; z <= d1; z++) {
                for (int x = a0; x <= a1; x++) {
                    String art = art(puffer.holen(x, y, z));
                    if (art != null) {
                        zahl.merge(art, 1, Integer::sum);
                    }
                }
            }
        }
        // Room i and use i are matched by index. Rooms with fewer than four numbers have no
        // rectangle and are skipped.
        for (int i = 0; i < haus.raeume().size(); i++) {
            int[] raum = haus.raeume().get(i);
            if (raum == null || raum.length < 4) {
                continue;
            }
            if (leer(puffer, raum)) {
                String nutzung = haus.nutzung(i);
                // A room without a use counts under "raum_leer"; one with use "kueche" counts
                // under "raum_leer_kueche".
                zahl.merge(nutzung.isEmpty() ? "raum_leer" : "raum_leer_" + nutzung, 1, Integer::sum);
            }
        }
        zahl.merge("haus", 1, Integer::sum);
        if (haus.laden()) {
            zahl.merge("laden", 1, Integer::sum);
        }
        return zahl;
    }

    /** Die Art eines eigenen Möbelstücks; null für alles andere. */
    static String art(BlockState zustand) {
        // The checks run in a fixed order and the first hit wins, so an id that is both a table
        // and a seat counts as "tisch". The "bed"/"bett" test looks only at the short id.
        if (!B7SitzOrdnung.moebel(zustand)) {
            return null;
        }
        String id = B7SitzOrdnung.id(zustand);
        String kurz = B7SitzOrdnung.kurz(id);
        if (B7SitzOrdnung.istTisch(id)) {
            return "tisch";
        }
        if (B7SitzOrdnung.istSitz(id)) {
            return "sitz";
        }
        if (kurz.contains("bed") || kurz.contains("bett")) {
            return "bett";
        }
        if (B7SitzOrdnung.istZeile(id)) {
            return "zeile";
        }
        if (B7SitzOrdnung.WANDMOEBEL.matcher(kurz).find()) {
            return "schrank";
        }
        if (B7SitzOrdnung.LAMPE.matcher(kurz).find()) {
            return "lampe";
        }
        return "sonstig";
    }

    /**
     * Ein Raum {a0, d0, a1, d1, y, ...} ohne ein einziges eigenes Möbelstück auf seiner Ebene
     * (ohne y: auf keiner Ebene).
     */
    private static boolean leer(Puffer puffer, int[] raum) {
        // With a level y in raum[4], levels y and y+1 are scanned; without one, every level from
        // UNTEN to OBEN is scanned. Corners are ordered by min/max but not clamped, so cells
        // outside the buffer read as null. The first furniture piece found ends the search.
        int ya = raum.length > 4 ? raum[4] : Puffer.UNTEN;
        int yb = raum.length > 4 ? raum[4] + 1 : Puffer.OBEN;
        for (int y = ya; y <= yb; y++) {
            for (int z = Math.min(raum[1], raum[3]); z <= Math.max(raum[1], raum[3]); z++) {
                for (int x = Math.min(raum[0], raum[2]); x <= Math.max(raum[0], raum[2]); x++) {
                    if (B7SitzOrdnung.moebel(puffer.holen(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
