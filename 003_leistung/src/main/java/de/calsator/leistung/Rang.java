/*
 * Computes a location's rank as the first four bytes, read big-endian, of a SHA-256 over a fixed
 * prefix (blob, world seed, tags) followed by the location's own fields. rank and worldRank keep
 * per-thread state in a Zust: the digest after the prefix plus a map of finished results. Each
 * call clones that digest and appends only its own tail. The prefix is rebuilt and the map cleared
 * whenever a different inputs object arrives, while rankOriginal and worldRankOriginal hash
 * everything from scratch with ByteBuffer.
 */
package de.calsator.leistung;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Rang eines Ortes: die ersten vier Bytes eines SHA-256 ueber die Eingaben.
 *
 * rank und worldRank halten je Thread den gehashten Anfang und die schon
 * gerechneten Ergebnisse vor; die Zahl ist dieselbe wie bei den *Original-Fassungen.
 */
public final class Rang {

    private Rang() {}

    /**
     * A new instance on each call, since a MessageDigest carries running state and cannot serve
     * two hashes at once.
     */
    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    // Null-Byte als Trennstrich, damit aufeinanderfolgende Zeichenketten
    // nicht ueber ihre Grenze hinweg verschwimmen.
    private static void str(MessageDigest d, String s) {
        d.update(s.getBytes(StandardCharsets.UTF_8));
        d.update((byte) 0);
    }

    /**
     * Writes the long big-endian, most significant byte first, the same eight bytes
     * ByteBuffer.putLong gives in rankOriginal; v = 1 becomes seven zero bytes then 0x01.
     */
    private static void lang(MessageDigest d, long v) {
        d.update(new byte[]{
                (byte) (v >>> 56), (byte) (v >>> 48), (byte) (v >>> 40), (byte) (v >>> 32),
                (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    /**
     * Same big-endian order for an int, matching ByteBuffer.putInt, so the cached and uncached
     * paths feed identical bytes to the digest.
     */
    private static void ganz(MessageDigest d, int v) {
        d.update((byte) (v >>> 24));
        d.update((byte) (v >>> 16));
        d.update((byte) (v >>> 8));
        d.update((byte) v);
    }

    /**
     * Reads the first four digest bytes as a big-endian int, like ByteBuffer.wrap(..).getInt();
     * the 0xff masks stop a negative byte from filling the higher bits, so only h[0] sets the
     * sign.
     */
    private static int erste4(byte[] h) {
        return ((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
    }

    /**
     * Works on a copy because appending to the stored prefix directly would change it for every
     * later call on this thread.
     */
    private static MessageDigest klon(MessageDigest vorn) {
        try {
            return (MessageDigest) vorn.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Memo key whose record equality compares poiKey, x and z, so a repeated place reuses its
     * rank.
     */
    private record Schl(String spur, int x, int z) {}

    /**
     * Per-thread state; the rank fields and the w-prefixed worldRank fields are separate, so
     * alternating between the two methods invalidates neither.
     */
    private static final class Zust {
        Object inputs;
        Object wInputs;
        MessageDigest anfang;
        MessageDigest wAnfang;
        final HashMap<Schl, Integer> memo = new HashMap<>();
        final HashMap<String, Integer> wMemo = new HashMap<>();
    }

    private static final ThreadLocal<Zust> Z = ThreadLocal.withInitial(Zust::new);

    public static long rechnungen;
    public static long treffer;

    /**
     * Der Rang eines Ortes, gleiche Zahl wie rankOriginal.
     *
     * Solange dieselben inputs kommen, wird der Hash-Anfang nur geklont
     * statt neu gerechnet, und schon gerechnete Orte kommen aus dem Speicher.
     */
    public static int rank(
            Object inputs, byte[] blob, long weltseed,
            String seeTag, String toTag, String markenseed,
            String poiKey, int x, int z) {
        Zust z0 = Z.get();
        // inputs is compared by reference, so a different object with equal content still rebuilds
        // the prefix and empties memo.
        if (z0.inputs != inputs || z0.anfang == null) {
            MessageDigest d = sha();
            d.update(blob);
            lang(d, weltseed);
            str(d, seeTag);
            str(d, toTag);
            str(d, markenseed);
            z0.anfang = d;
            z0.inputs = inputs;
            z0.memo.clear();
        }
        Schl schl = new Schl(poiKey, x, z);
        Integer frueher = z0.memo.get(schl);
        if (frueher != null) {
            treffer++;
            return frueher;
        }
        MessageDigest d = klon(z0.anfang);
        str(d, poiKey);
        ganz(d, x);
        ganz(d, z);
        int rang = erste4(d.digest());
        // Caps memory by dropping the whole map once it holds more than 200000 entries, instead of
        // evicting single entries.
        if (z0.memo.size() > 200000) {
            z0.memo.clear();
        }
        z0.memo.put(schl, rang);
        rechnungen++;
        return rang;
    }


    public static int worldRank(Object inputs, byte[] blob, long weltseed,
                                String seeTag, String toTag,
                                String poiKey) {
        Zust z = Z.get();
        if (z.wInputs != inputs || z.wAnfang == null) {
            MessageDigest d = sha();
            d.update(blob);
            lang(d, weltseed);
            str(d, seeTag);
            str(d, toTag);
            // A fixed tag sits where rank hashes markenseed, so world ranks differ from place
            // ranks for the same key.
            str(d, "wilderness-world");
            z.wAnfang = d;
            z.wInputs = inputs;
            z.wMemo.clear();
        }
        Integer frueher = z.wMemo.get(poiKey);
        if (frueher != null) {
            return frueher;
        }
        MessageDigest d = klon(z.wAnfang);
        str(d, poiKey);
        int rang = erste4(d.digest());
        // Same cap pattern as in rank, with a limit of 50000 keys.
        if (z.wMemo.size() > 50000) {
            z.wMemo.clear();
        }
        z.wMemo.put(poiKey, rang);
        return rang;
    }


    /** Der Rang, frisch gerechnet, ohne den Zwischenspeicher. */
    public static int rankOriginal(
            byte[] blob, long weltseed,
            String seeTag, String toTag, String markenseed,
            String poiKey, int x, int z) {
        MessageDigest d = sha();
        d.update(blob);
        d.update(ByteBuffer.allocate(8).putLong(weltseed).array());
        str(d, seeTag);
        str(d, toTag);
        str(d, markenseed);
        str(d, poiKey);
        d.update(ByteBuffer.allocate(4).putInt(x).array());
        d.update(ByteBuffer.allocate(4).putInt(z).array());
        return ByteBuffer.wrap(d.digest()).getInt();
    }

    /** Der frische Rang der Wildnis-Welt, ohne den Zwischenspeicher. */
    public static int worldRankOriginal(byte[] blob, long weltseed,
                                        String seeTag, String toTag,
                                        String poiKey) {
        MessageDigest d = sha();
        d.update(blob);
        d.update(ByteBuffer.allocate(8).putLong(weltseed).array());
        str(d, seeTag);
        str(d, toTag);
        str(d, "wilderness-world");
        str(d, poiKey);
        return ByteBuffer.wrap(d.digest()).getInt();
    }
}
