/*
 * Long-to-long map split into 2^bits shards, each a fastutil open hash map locked on its own
 * monitor, so threads touching different shards do not block each other. A shard that has reached
 * grenzeProTeil entries is emptied before the next insert, so stored values can vanish and callers
 * must be able to recompute them. Missing keys read as FEHLT.
 */
package de.calsator.leistung;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

/**
 * Auf mehrere einzeln gesperrte Teile verteilte Long-auf-Long-Tabelle; ein volles Teil wird geleert.
 */
public final class Streifen {

    /** Rueckgabewert fuer fehlende Eintraege. */
    public static final long FEHLT = Long.MIN_VALUE;

    private final Long2LongOpenHashMap[] teile;
    private final int maske;
    private final int grenze;

    public Streifen(int bits, int grenzeProTeil) {
        teile = new Long2LongOpenHashMap[1 << bits];
        for (int i = 0; i < teile.length; i++) {
            teile[i] = new Long2LongOpenHashMap(256);
            teile[i].defaultReturnValue(FEHLT);
        }
        maske = teile.length - 1;
        grenze = grenzeProTeil;
    }

    private Long2LongOpenHashMap teil(long schluessel) {
        // Spreads keys by multiplying with a fixed odd constant and taking the bits from 40
        // upward, masked to the shard count.
        return teile[(int) (schluessel * 0x9E3779B97F4A7C15L >>> 40) & maske];
    }

    public long hole(long schluessel) {
        Long2LongOpenHashMap t = teil(schluessel);
        synchronized (t) {
            return t.get(schluessel);
        }
    }

    public void lege(long schluessel, long wert) {
        Long2LongOpenHashMap t = teil(schluessel);
        synchronized (t) {
            if (t.size() >= grenze) {
                t.clear();
                t.trim(256);
            }
            t.put(schluessel, wert);
        }
    }

    /**
     * Locks each shard in turn, so under concurrent writes the sum is not one consistent snapshot.
     */
    public long groesse() {
        long n = 0;
        for (Long2LongOpenHashMap t : teile) {
            synchronized (t) {
                n += t.size();
            }
        }
        return n;
    }

    /**
     * x in the high 32 bits and z in the low 32 with its sign bits masked, e.g. x = 1, z = -1
     * gives 0x00000001FFFFFFFF.
     */
    public static long schluessel(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
