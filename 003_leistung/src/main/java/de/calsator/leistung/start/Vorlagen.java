/*
 * Caches the results of template analysis and decoration computations, keyed by the template parts
 * plus the identity of registry objects, and only for as long as at least one section between
 * beginn and ende is open. The last ende empties the cache and logs the counters. merke first
 * places a CompletableFuture in the map, so concurrent callers with the same key wait on one
 * shared computation. A failed computation removes its own entry so that the next call tries
 * again. In check mode, vergleiche counts matching and differing results against the original and
 * logs where they first differ.
 */
package de.calsator.leistung.start;

import de.calsator.leistung.B7Leistung;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

/**
 * Zwischenspeicher für die Verwitterungs-Analyse und Deko-Korrektur von Gebäude-Vorlagen.
 *
 * <p>Ergebnisse werden unter den Vorlagen-Teilen und der Registry-Identität gemerkt und zwischen
 * {@link #beginn} und {@link #ende} wiederverwendet.</p>
 */
public final class Vorlagen {
    private Vorlagen() {}

    /**
     * On unless b7.leistung.rein is true or b7.leistung.vorlagen equals "false" in any letter
     * case, so -Db7.leistung.vorlagen=FALSE also turns it off.
     */
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.vorlagen"));

    /** Prüfmodus: das Original wird mitgerechnet und mit dem Ergebnis verglichen. */
    public static final boolean PRUEF = Boolean.getBoolean("b7.leistung.vorlagenpruef");

    /**
     * As a record, Teil compares all eight fields by value, so two keys built from equal part
     * lists match even when the lists are different objects.
     */
    public record Teil(String ressource, String sha256,
                       int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    /** Vergleicht über Objekt-Identität statt über equals. */
    private record Identitaet(Object objekt) {
        /**
         * Compares by reference, so two registries that are equal but separate instances never
         * share a cache entry; hashCode uses identityHashCode to stay consistent with this.
         */
        @Override public boolean equals(final Object o) {
            return o instanceof Identitaet anderer && anderer.objekt == objekt;
        }
        @Override public int hashCode() { return System.identityHashCode(objekt); }
    }

    /**
     * Schluessel and DekoSchluessel are separate record types, so a decoration key never equals an
     * analysis key with the same parts; merke uses the type to pick which counter to increment.
     */
    private record Schluessel(List<Teil> teile, Identitaet registry) {}

    private record DekoSchluessel(List<Teil> teile, Identitaet registry,
                                  Identitaet registryState, Identitaet regeln) {}

    /** Zählt laufende Abschnitte zwischen {@link #beginn} und {@link #ende}. */
    private static final AtomicInteger AKTIV = new AtomicInteger();

    /** Ergebnisse hinter {@link CompletableFuture}, damit gleichzeitige Anfragen nicht doppelt rechnen. */
    private static final ConcurrentHashMap<Object, CompletableFuture<Object>> MERK = new ConcurrentHashMap<>();

    private static final LongAdder BERECHNET = new LongAdder();
    private static final LongAdder WIEDER = new LongAdder();
    private static final LongAdder DEKO_BERECHNET = new LongAdder();
    private static final LongAdder DEKO_WIEDER = new LongAdder();
    private static final LongAdder GLEICH = new LongAdder();
    private static final LongAdder ANDERS = new LongAdder();
    private static final LongAdder FEHLER = new LongAdder();
    private static volatile boolean gemeldet;

    /**
     * True only when the feature is on and at least one beginn has not yet been matched by its
     * ende.
     */
    public static boolean aktiv() {
        return AN && AKTIV.get() > 0;
    }

    public static void beginn() {
        if (!AN) return;
        AKTIV.incrementAndGet();
        if (!gemeldet) {
            gemeldet = true;
            B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Gebäude-Verwitterung je Bau statt je Platzierung{}",
                    PRUEF ? " (PRÜFMODUS: Original wird mitgerechnet)" : "");
        }
    }

    public static void ende() {
        if (!AN) return;
        // Sections may nest or overlap; only the ende that brings the count to zero clears the
        // cache. The counters are never reset, so the logged figures add up across all sections.
        if (AKTIV.decrementAndGet() == 0) {
            final int bestand = MERK.size();
            MERK.clear();
            B7Leistung.LOGGER.info("B7LEISTUNG Vorlagen: Verwitterungs-Analyse {} gerechnet / {} wiederverwendet, "
                            + "Deko-Korrektur {} / {} ({} Einträge im Zwischenspeicher, jetzt geleert){}",
                    BERECHNET.sum(), WIEDER.sum(), DEKO_BERECHNET.sum(), DEKO_WIEDER.sum(), bestand,
                    PRUEF ? " | PRÜF gleich %d, ANDERS %d, Fehler→Original %d".formatted(GLEICH.sum(), ANDERS.sum(), FEHLER.sum())
                            : FEHLER.sum() > 0 ? " | Fehler→Original " + FEHLER.sum() : "");
        }
    }

    /** Schlüssel aus den Vorlagen-Teilen und der Registry-Identität. */
    public static Object schluessel(final List<Teil> teile, final Object registryEintrag) {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list cannot
        // alter the key's hash while it sits in the map; a null list, a null element or a null
        // registry throws NullPointerException.
        return new Schluessel(List.copyOf(teile), new Identitaet(Objects.requireNonNull(registryEintrag)));
    }

    /** Schlüssel für die Deko-Korrektur. */
    public static Object dekoSchluessel(final List<Teil> teile, final Object registryEintrag,
                                        final Object zustand, final Object regeln) {
        return new DekoSchluessel(List.copyOf(teile), new Identitaet(Objects.requireNonNull(registryEintrag)),
                new Identitaet(Objects.requireNonNull(zustand)), new Identitaet(Objects.requireNonNull(regeln)));
    }

    public static final Object LEER = new Object();

    /**
     * Liefert das gemerkte Ergebnis zum Schlüssel oder rechnet es einmal; gleichzeitige Aufrufe warten auf
     * dieselbe Rechnung und zählen als wiederverwendet.
     */
    public static Object merke(final Object schluessel, final Supplier<Object> rechnen) {
        final var neu = new CompletableFuture<Object>();
        // Only the caller whose future was inserted computes; every other caller with an equal key
        // gets the existing future.
        final var bestehend = MERK.putIfAbsent(schluessel, neu);
        if (bestehend == null) {
            try {
                final Object wert = rechnen.get();
                neu.complete(wert);
                (schluessel instanceof DekoSchluessel ? DEKO_BERECHNET : BERECHNET).increment();
                return wert;
            } catch (final RuntimeException | Error fehler) {
                // Nie kleben bleiben: ein fehlgeschlagener Eintrag würde sonst jeden Nachbau scheitern lassen.
                neu.completeExceptionally(fehler);
                // The two-argument remove deletes the entry only if it still maps to this future,
                // so an entry that another caller added after a clear stays in place; callers
                // already waiting in join receive the error wrapped in a CompletionException.
                MERK.remove(schluessel, neu);
                throw fehler;
            }
        }
        (schluessel instanceof DekoSchluessel ? DEKO_WIEDER : WIEDER).increment();
        // Blocks until the computing caller finishes. The reuse counter is incremented before
        // this, so a wait that ends in an exception still counts as reused.
        return bestehend.join();
    }

    /**
     * Counts fallbacks to the original computation; ende reports the total even outside check mode
     * whenever it is above zero.
     */
    public static void fehler() {
        FEHLER.increment();
    }

    /** Prüfmodus-Abgleich von Original und neuem Ergebnis je Schlüssel. */
    public static void vergleiche(final Object schluessel, final List<?> original, final List<?> schnell) {
        if (Objects.equals(original, schnell)) {
            GLEICH.increment();
            return;
        }
        ANDERS.increment();
        // Finds the first index where the lists differ; for example, [a,b,c] against [a,x] gives
        // 1. If one list is a prefix of the other, such as [a,b] against [a,b,c], the index is 2
        // and the side without an element there is logged as "-".
        int idx = 0;
        final int n = Math.min(original.size(), schnell.size());
        while (idx < n && Objects.equals(original.get(idx), schnell.get(idx))) idx++;
        B7Leistung.LOGGER.warn("B7LEISTUNG VORLAGEN-PRÜFUNG ABWEICHUNG {}: Original {} Einträge, neu {}; "
                        + "erste Abweichung bei {}: {} / {}",
                schluessel, original.size(), schnell.size(), idx,
                idx < original.size() ? original.get(idx) : "-",
                idx < schnell.size() ? schnell.get(idx) : "-");
    }
}
