package de.calsator.leistung.start;

import de.calsator.leistung.B7Leistung;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Gemeinsamer Formen-Zwischenspeicher: benannte Speicher mit {@link Schluessel}, dazu je eine
 * Tabelle für Lampen (je Zustand und Fach) und Hecken (je Index). Zählt Treffer und
 * Berechnungen für den Bericht; beim ersten Weltladen wird der Bericht geloggt, das Zählen
 * beendet und die Speicher geleert.
 */
public final class Formen {

    /** Während der Selbstprüfung ({@link FormPruefung}) gesetzt, damit die Originalberechnung greift. */
    public static volatile boolean umgehen;

    /** Ob Treffer der Lampen- und Hecken-Tabellen gezählt werden; nach dem ersten Weltladen aus. */
    static boolean zaehlen = true;

    /**
     * These names appear in the active log line and as report labels. aktiv logs each name only
     * once, so they must stay distinct.
     */
    public static final Speicher MOEBEL = new Speicher("Möbel-Formen");
    public static final Speicher DEKO = new Speicher("Deko-Formen");
    public static final Speicher MASCHINE = new Speicher("Maschinen-Formen");
    public static final Speicher RUINWERK = new Speicher("Ruinwerk-Formen");
    public static final Speicher LAMPEN_KOLLISION = new Speicher("Lampen-Kollisionstabelle");

    /** Sämtliche Speicher, für den Bericht. */
    private static final List<Speicher> ALLE = List.of(MOEBEL, DEKO, MASCHINE, RUINWERK,
            LAMPEN_KOLLISION);

    /** Fach der Kollisionsform in der Lampen-Tabelle. */
    public static final int FACH_KOLLISION = 5;

    /**
     * Each state gets one slot array, created on the first store with six slots. fach must lie in
     * 0..5, with FACH_KOLLISION the last; a larger index throws IndexOutOfBoundsException.
     */
    private static final ConcurrentHashMap<BlockState, AtomicReferenceArray<VoxelShape>> LAMPE =
            new ConcurrentHashMap<>();
    private static final LongAdder LAMPE_TREFFER = new LongAdder();
    private static final LongAdder LAMPE_NEU = new LongAdder();
    private static boolean lampeGemeldet;

    /**
     * Sixteen slots, so linien must be 0..15. Otherwise get and compareAndSet throw
     * IndexOutOfBoundsException.
     */
    private static final AtomicReferenceArray<VoxelShape> HECKE = new AtomicReferenceArray<>(16);
    private static final LongAdder HECKE_TREFFER = new LongAdder();
    private static final LongAdder HECKE_NEU = new LongAdder();
    private static boolean heckeGemeldet;

    private Formen() {}

    /** Ein Speicher, der Treffer und Neuberechnungen zählt und seine Größe mitführt. */
    public static final class Speicher {

        final String name;
        /**
         * ConcurrentHashMap rejects null keys, so a null Schluessel, as aus returns for missing
         * rows, makes holen and merken throw NullPointerException.
         */
        private final ConcurrentHashMap<Schluessel, VoxelShape> karte = new ConcurrentHashMap<>();
        private final LongAdder treffer = new LongAdder();
        private final LongAdder neu = new LongAdder();
        private volatile boolean gemeldet;

        /** Höchstgröße über die Leerungen hinweg, für den Bericht. */
        private volatile int verschiedene;

        Speicher(String name) {
            this.name = name;
        }

        /** Die gemerkte Form, sonst {@code null}. Der erste Zugriff meldet den Speicher als aktiv. */
        public VoxelShape holen(Schluessel schluessel) {
            // The flag is only a shortcut. AKTIV decides, so a race that calls aktiv twice still
            // logs once.
            if (!gemeldet) {
                gemeldet = true;
                aktiv(name);
            }
            final VoxelShape gefunden = karte.get(schluessel);
            // Only hits are counted here, and regardless of zaehlen, unlike the lamp and hedge
            // tables. Misses show up as calls to merken.
            if (gefunden != null) treffer.increment();
            return gefunden;
        }

        /** Die frisch errechnete Form merken; liefert die zuerst gemerkte. */
        public VoxelShape merken(Schluessel schluessel, VoxelShape form) {
            if (form == null) return null;
            // This counts even when another thread stored first, so "berechnet" reflects work
            // done, not entries kept.
            neu.increment();
            // putIfAbsent makes the first stored shape win, and every caller then uses that one
            // instance.
            final VoxelShape vorhandene = karte.putIfAbsent(schluessel, form);
            return vorhandene != null ? vorhandene : form;
        }

        /** Leert die Karte; die bisherige Größe bleibt für den Bericht erhalten. */
        void leeren() {
            // Keeps the largest size seen, e.g. 120 before a clear and 80 afterwards reports 120.
            verschiedene = Math.max(verschiedene, karte.size());
            karte.clear();
        }

        /** Ein Berichtsblock: Treffer, Berechnungen, Ersparnis, Größe. */
        String bericht() {
            return zeile(name, treffer.sum(), neu.sum()) + ", "
                    + Math.max(verschiedene, karte.size()) + " verschiedene";
        }
    }

    /** Die gemerkte Form für Zustand und Fach, sonst {@code null}. Der erste Zugriff meldet die Tabelle. */
    public static VoxelShape lampeHolen(BlockState zustand, int fach) {
        if (!lampeGemeldet) {
            lampeGemeldet = true;
            aktiv("Lampen-Formen je Zustand");
        }
        final AtomicReferenceArray<VoxelShape> fachFormen = LAMPE.get(zustand);
        final VoxelShape gefunden = fachFormen == null ? null : fachFormen.get(fach);
        if (gefunden != null && zaehlen) LAMPE_TREFFER.increment();
        return gefunden;
    }

    /** Die frisch errechnete Fachform merken; liefert die zuerst gemerkte. */
    public static VoxelShape lampeMerken(BlockState zustand, int fach, VoxelShape form) {
        if (form == null) return null;
        LAMPE_NEU.increment();
        // computeIfAbsent creates one array per state even under concurrent calls. All slots start
        // as null.
        final AtomicReferenceArray<VoxelShape> fachFormen = LAMPE.computeIfAbsent(zustand,
                k -> new AtomicReferenceArray<>(6));
        // The first stored shape wins and a losing thread gets the stored one. A set slot is never
        // overwritten.
        return fachFormen.compareAndSet(fach, null, form) ? form : fachFormen.get(fach);
    }

    /** Die gemerkte Heckenform für diesen Index, sonst {@code null}. Der erste Zugriff meldet die Tabelle. */
    public static VoxelShape heckeHolen(int linien) {
        if (!heckeGemeldet) {
            heckeGemeldet = true;
            aktiv("Hecken-Formen");
        }
        final VoxelShape gefunden = HECKE.get(linien);
        if (gefunden != null && zaehlen) HECKE_TREFFER.increment();
        return gefunden;
    }

    /** Die frisch errechnete Heckenform merken; liefert die zuerst gemerkte. */
    public static VoxelShape heckeMerken(int linien, VoxelShape form) {
        if (form == null) return null;
        HECKE_NEU.increment();
        // Same rule as the lamp table: the first shape wins and a slot is never overwritten.
        return HECKE.compareAndSet(linien, null, form) ? form : HECKE.get(linien);
    }

    // Eine Meldung je Schicht.

    private static final Set<String> AKTIV = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean HOERER = new AtomicBoolean();
    private static final AtomicBoolean BERICHTET = new AtomicBoolean();

    static void aktiv(String schichtname) {
        // add returns false for a name already seen. So each layer logs once, and only the first
        // layer registers the listener.
        if (!AKTIV.add(schichtname)) return;
        B7Leistung.LOGGER.info("B7LEISTUNG aktiv: {}", schichtname);
        hoererAnmelden();
    }

    /**
     * Meldet beim ersten Weltladen den Bericht, beendet das Zählen und leert die Speicher
     * (außer der Lampen-Kollisionstabelle).
     */
    private static void hoererAnmelden() {
        // Registers at most once. If registration throws, HOERER stays set and is never retried,
        // so the report, the end of counting and the clearing never happen.
        if (!HOERER.compareAndSet(false, true)) return;
        try {
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LevelEvent.Load.class, ereignis -> {
                // LevelEvent.Load fires for every level that loads; only the first one reports and
                // clears.
                if (!BERICHTET.compareAndSet(false, true)) return;
                B7Leistung.LOGGER.info(
                        "B7LEISTUNG Formen-Zwischenspeicher bis zum ersten Weltladen: {}", bericht());
                // Stops only the lamp and hedge hit counting. Speicher hits and all computation
                // counts go on.
                zaehlen = false;
                // LAMPEN_KOLLISION is left out, so its entries survive the first world load.
                for (final Speicher speicher : List.of(MOEBEL, DEKO, MASCHINE, RUINWERK)) {
                    speicher.leeren();
                }
            });
        } catch (Throwable verweigert) {
            B7Leistung.LOGGER.debug("B7LEISTUNG Formen: Zusammenfassung nicht angemeldet", verweigert);
        }
    }

    private static String zeile(String name, long zugriffe, long berechnet) {
        // Gives the share of hits, e.g. 300 hits and 100 computed give 75 %. With both at zero it
        // reports 0 instead of dividing by zero.
        return String.format(Locale.ROOT, "%s %d Treffer / %d berechnet (%.0f %% gespart)",
                name, zugriffe, berechnet,
                zugriffe + berechnet == 0 ? 0.0 : 100.0 * zugriffe / (zugriffe + berechnet));
    }

    /** Der Bericht über alle Speicher und Tabellen. */
    public static String bericht() {
        final StringBuilder text = new StringBuilder();
        for (final Speicher speicher : ALLE) {
            text.append(speicher.bericht()).append("; ");
        }
        text.append(zeile("Lampen je Zustand", LAMPE_TREFFER.sum(), LAMPE_NEU.sum()))
                .append(", ").append(LAMPE.size()).append(" Zustände; ");
        text.append(zeile("Hecken", HECKE_TREFFER.sum(), HECKE_NEU.sum()));
        return text.toString();
    }
}
