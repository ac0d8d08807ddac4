/*
 * Maps each harvest cell's long position to its index in a cell list, using a hash table instead
 * of a scan over all cells. aus builds a table from scratch and platz looks a position up.
 * nachAnhang adds one appended cell to the existing table where it can, and otherwise rebuilds.
 * nachErsatz only switches which list the table tracks. The fields anzahl and spitze record how
 * many entries the table holds and for which list, and each update of an existing index runs while
 * holding that index as its lock. vertraulich marks a list on the current thread while a
 * NaturalHarvestData is built from it.
 */
package de.calsator.leistung.server;

import de.ixvenia.dtccore.harvest.NaturalHarvestData;

import java.util.List;

/**
 * Positions-Index der Erntezellen: eine offen adressierte Tabelle mit
 * linearer Sondierung statt einer Suche über alle Zellen. Einträge
 * speichern Index + 1, 0 heißt leer.
 */
public final class ErnteIndex {
    /**
     * Smallest table size; sizes only double from here, so they stay powers of two and length - 1
     * works as a bit mask.
     */
    public static final int KLEIN = 16;

    public static final Meldung AKTIV =
            new Meldung("Erz-Herkunft: Positions-Index statt O(n²) (NaturalHarvestData)");

    // Liste, die gerade vertraulich an NaturalHarvestData übergeben wird
    private static final ThreadLocal<Object> VERTRAUT = new ThreadLocal<>();

    /**
     * Each slot holds a list index plus one, so a zero slot is free; at most three quarters of the
     * slots are filled, which keeps a free slot for probes to stop at.
     */
    private int[] tabelle;
    private int anzahl;
    private Object spitze; // List<Cell>, die die Tabelle trägt

    private ErnteIndex(int groesse) {
        this.tabelle = new int[groesse];
    }

    public static ErnteIndex aus(final List<NaturalHarvestData.Cell> liste) {
        final int n = liste.size();
        // Sized for one more cell than the list has, so the next append needs no growth; for
        // example 12 cells give kapazitaet(13), and 16 * 3 = 48 < 52 doubles the table to 32.
        final ErnteIndex ix = new ErnteIndex(kapazitaet(n + 1));
        for (int i = 0; i < n; i++) {
            ix.eintragen(liste.get(i).position(), i);
        }
        ix.anzahl = n;
        ix.spitze = liste;
        return ix;
    }

    /**
     * Probes slot after slot from the hashed position until a match or a free slot; indexes at or
     * beyond the given list's size are skipped, and -1 means the position is not present.
     */
    public synchronized int platz(final List<NaturalHarvestData.Cell> liste, final long pos) {
        final int n = liste.size();
        final int[] tab = tabelle;
        final int maske = tab.length - 1;
        int slot = streu(pos) & maske;
        for (;;) {
            final int e = tab[slot] - 1;
            if (e < 0) return -1;
            if (e < n && liste.get(e).position() == pos) return e;
            slot = (slot + 1) & maske;
        }
    }

    /** Genau ein Element hinten angehängt: Nachtrag, sonst Neuaufbau. */
    public static ErnteIndex nachAnhang(final ErnteIndex alt,
                                        final List<NaturalHarvestData.Cell> vorher,
                                        final List<NaturalHarvestData.Cell> nachher) {
        synchronized (alt) {
            // The table is extended in place only if it describes exactly vorher at its full size
            // and nachher is one longer; any other case builds a new index from nachher.
            if (alt.spitze != vorher || alt.anzahl != vorher.size()
                    || nachher.size() != alt.anzahl + 1) {
                return aus(nachher);
            }
            // Grows before inserting once the count after the append would exceed three quarters;
            // with 16 slots and 12 cells, 13 * 4 = 52 > 48, so the table doubles to 32.
            if ((alt.anzahl + 1) * 4 > alt.tabelle.length * 3) {
                alt.vergroessern(nachher);
            }
            alt.eintragen(nachher.get(alt.anzahl).position(), alt.anzahl);
            alt.anzahl++;
            alt.spitze = nachher;
            return alt;
        }
    }

    /** Gleiche Länge: die alte Tabelle bleibt, nur die getragene Liste wechselt. */
    public static ErnteIndex nachErsatz(final ErnteIndex alt,
                                        final List<NaturalHarvestData.Cell> vorher,
                                        final List<NaturalHarvestData.Cell> nachher) {
        synchronized (alt) {
            // Table slots stay as they are, and only the tracked list changes, and only if the
            // table was tracking vorher; platz still compares the position stored at the found
            // index, so a stale entry cannot produce a wrong match.
            if (alt.spitze == vorher) alt.spitze = nachher;
        }
        return alt;
    }

    /**
     * The thread-local holds the list only while the constructor runs and is cleared in finally,
     * even when the constructor throws.
     */
    public static NaturalHarvestData vertraulich(final List<NaturalHarvestData.Cell> liste) {
        VERTRAUT.set(liste);
        try {
            return new NaturalHarvestData(liste);
        } finally {
            VERTRAUT.set(null);
        }
    }

    /**
     * True only on the thread inside vertraulich, and only for that exact list instance.
     */
    public static boolean vertraut(final Object liste) {
        return liste != null && VERTRAUT.get() == liste;
    }

    /**
     * Takes the first free slot without checking for an equal position, so duplicate positions
     * fill two slots and platz returns the one it reaches first.
     */
    private void eintragen(final long pos, final int index) {
        final int[] tab = tabelle;
        final int maske = tab.length - 1;
        int slot = streu(pos) & maske;
        while (tab[slot] != 0) slot = (slot + 1) & maske;
        tab[slot] = index + 1;
    }

    /**
     * Reinserts the first anzahl cells of liste into a table twice the size, because slot numbers
     * depend on the mask.
     */
    private void vergroessern(final List<NaturalHarvestData.Cell> liste) {
        tabelle = new int[tabelle.length * 2];
        for (int i = 0; i < anzahl; i++) {
            eintragen(liste.get(i).position(), i);
        }
    }

    /**
     * Doubles from KLEIN until n fills at most three quarters of the slots.
     */
    private static int kapazitaet(final int n) {
        int c = KLEIN;
        while (c * 3 < n * 4) c <<= 1;
        return c;
    }

    /** Streut benachbarte Positionen über die Tabelle. */
    private static int streu(long pos) {
        // Multiplies by a fixed constant and folds high bits into low ones, so the low bits kept
        // by the mask depend on the whole position.
        pos *= 0x9E3779B97F4A7C15L;
        pos ^= pos >>> 32;
        pos ^= pos >>> 16;
        return (int) pos;
    }
}
