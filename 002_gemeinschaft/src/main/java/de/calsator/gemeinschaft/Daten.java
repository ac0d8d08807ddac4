/*
 * Keeps all saved mod state in one Inhalt object: claims, players keyed by UUID string, one-sided
 * ally sets and groups. It reads and writes that object as one pretty-printed Gson JSON file.
 * laden sets the path and loads, the two save methods write through a temp file, and schliessen
 * saves, then drops the path. In between, the accessors change inhalt directly and set the
 * volatile geaendert flag, so the next speichernWennNoetig call writes. Only loading, closing and
 * saving are synchronized.
 */
package de.calsator.gemeinschaft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die gespeicherten Daten des Mods: Landansprueche, Spieler, Verbuendete und
 * Gruppen in einer einzigen JSON-Datei. Die Speicherroutinen synchronisieren
 * und schreiben ueber eine Temp-Datei mit anschliessendem Umbenennen.
 */
public final class Daten {
    static final Logger LOG = LoggerFactory.getLogger("b7_gemeinschaft");

    /**
     * Also the base name of the .tmp and .defekt files written next to it.
     */
    public static final String DATEI = "b7-gemeinschaft.json";

    /**
     * disableHtmlEscaping keeps characters such as < and = literal in the saved names instead of
     * writing them as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();

    /** Ein Landanspruch an einer Blockposition mit seinem Besitzer. */
    public static final class Anspruch {
        /**
         * dim and besitzer are never null after laden, because claims without them are dropped
         * there.
         */
        public String dim;
        public int x, y, z;
        public String besitzer;
        /** Zeitpunkt der Platzierung. */
        public long gesetzt;
    }

    /** Was zu einem bekannten Spieler gespeichert ist. */
    public static final class Spieler {
        public String name;     // letzter bekannter Anzeigename
        public long zuletzt;
        public String bettDim;  // Dimension des Betts
        public int bx, by, bz;
        public boolean bett;
    }

    /** Eine Gruppe mit ihren Mitgliedern; eine(r) fuehrt. */
    public static final class Gruppe {
        /**
         * The leader is expected to be in mitglieder as well, since the group list tags the leader
         * while walking the members.
         */
        public String fuehrer;
        public List<String> mitglieder = new ArrayList<>();
    }

    public static final class Inhalt {
        public int version = 1;
        public List<Anspruch> ansprueche = new ArrayList<>();
        public Map<String, Spieler> spieler = new HashMap<>();
        /** Spieler-UUID -> UUIDs seiner Verbuendeten (einseitig). */
        public Map<String, Set<String>> freunde = new HashMap<>();
        public List<Gruppe> gruppen = new ArrayList<>();
    }

    /**
     * laden and schliessen replace this object as a whole, so a reference from inhalt() must not
     * be kept across them.
     */
    private static Inhalt inhalt = new Inhalt();
    /**
     * While null, saving does nothing: before laden, after schliessen, or after a failed backup
     * copy.
     */
    private static Path datei;
    /**
     * volatile because the unsynchronized accessors also set it.
     */
    private static volatile boolean geaendert;

    private Daten() {}

    /** Laedt die Datei; ist sie nicht lesbar, wird eine Kopie als .defekt abgelegt. */
    public static synchronized void laden(Path ordner) {
        // The state is reset first, so a missing or unreadable file leaves an empty Inhalt.
        datei = ordner.resolve(DATEI);
        inhalt = new Inhalt();
        geaendert = false;
        if (!Files.exists(datei)) return;  // frischer Server
        try (Reader r = Files.newBufferedReader(datei, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which then also keeps the empty Inhalt.
            Inhalt geladen = GSON.fromJson(r, Inhalt.class);
            if (geladen == null) return;
            // Collections given as null in the JSON are replaced, so later code can iterate them
            // without checks.
            if (geladen.ansprueche == null) geladen.ansprueche = new ArrayList<>();
            if (geladen.spieler == null) geladen.spieler = new HashMap<>();
            if (geladen.freunde == null) geladen.freunde = new HashMap<>();
            if (geladen.gruppen == null) geladen.gruppen = new ArrayList<>();
            geladen.ansprueche.removeIf(an -> an == null || an.dim == null || an.besitzer == null);
            // Gruppen mit weniger als zwei Mitgliedern verwerfen
            geladen.gruppen.removeIf(g -> g == null || g.mitglieder == null
                    || g.mitglieder.size() < 2);
            // Assigned only after the cleanup, so an exception partway through still leaves the
            // empty Inhalt.
            inhalt = geladen;
        } catch (IOException | RuntimeException e) {
            LOG.error("Block 7 Gemeinschaft: {} nicht lesbar, Sicherung bleibt liegen", datei, e);
            try {
                Files.copy(datei, datei.resolveSibling(DATEI + ".defekt"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignoriert) {
                // This turns off saving until the next laden, so the empty state cannot overwrite
                // the unreadable file.
                datei = null;  // ohne Sicherung nicht ueberschreiben
            }
        }
    }

    public static synchronized void schliessen() {
        // Writes the current state, if a path is set, before clearing it.
        speichernJetzt();
        datei = null;
        inhalt = new Inhalt();
    }

    public static Inhalt inhalt() {
        // Returns the live object, not a copy.
        return inhalt;
    }

    public static void geaendert() {
        geaendert = true;
    }

    /** Schreibt nur bei Aenderung. */
    public static synchronized void speichernWennNoetig() {
        if (geaendert) speichernJetzt();
    }

    /**
     * Schreibt sofort. Schlaegt das Schreiben fehl, bleiben die Daten als
     * geaendert markiert.
     */
    public static synchronized void speichernJetzt() {
        if (datei == null) return;
        geaendert = false;  // Aenderungen waehrend des Schreibens bleiben dirty
        try {
            // The JSON goes to a .tmp file first, so an error while writing leaves the previous
            // file in place.
            Path tmp = datei.resolveSibling(DATEI + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(inhalt, w);
            }
            try {
                Files.move(tmp, datei, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException nichtAtomar) {
                // Dateisysteme ohne atomare Umbenennung
                Files.move(tmp, datei, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // Setting the flag again makes the next speichernWennNoetig call retry.
            geaendert = true;
            LOG.error("Block 7 Gemeinschaft: {} nicht speicherbar", datei, e);
        }
    }

    // ---------------- Spieler ----------------

    public static Spieler spieler(String uuid) {
        return inhalt.spieler.get(uuid);
    }

    public static Spieler spielerAnlegen(String uuid, String name) {
        // Creates an empty entry for unknown UUIDs; the change flag is set only when the name
        // actually differs.
        Spieler s = inhalt.spieler.computeIfAbsent(uuid, k -> new Spieler());
        if (name != null && !name.equals(s.name)) {
            s.name = name;
            geaendert = true;
        }
        return s;
    }

    public static String name(String uuid) {
        Spieler s = inhalt.spieler.get(uuid);
        // Without a stored name, the first 8 characters are shown, e.g. "123e4567-e89b-..." gives
        // "123e4567".
        return s != null && s.name != null ? s.name : uuid.substring(0, 8);
    }

    /**
     * A linear, case-insensitive scan that returns the first match in HashMap order, so which UUID
     * wins when two stored names match is not fixed.
     */
    public static String uuidVonName(String name) {
        for (Map.Entry<String, Spieler> e : inhalt.spieler.entrySet()) {
            if (e.getValue().name != null && e.getValue().name.equalsIgnoreCase(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    // ---------------- Freunde ----------------

    public static Set<String> freunde(String uuid) {
        Set<String> s = inhalt.freunde.get(uuid);
        // Returns the live set, or an immutable empty set when the player has no allies.
        return s == null ? Set.of() : s;
    }

    public static boolean freundHinzu(String eigner, String freund) {
        // LinkedHashSet keeps allies in the order they were added; add returns false for a
        // duplicate.
        boolean neu = inhalt.freunde.computeIfAbsent(eigner, k -> new LinkedHashSet<>())
                .add(freund);
        if (neu) geaendert = true;
        return neu;
    }

    public static boolean freundWeg(String eigner, String freund) {
        Set<String> s = inhalt.freunde.get(eigner);
        // False when the owner has no set or the ally was not in it.
        boolean weg = s != null && s.remove(freund);
        if (weg) geaendert = true;
        return weg;
    }

    // ---------------- Gruppen ----------------

    public static Gruppe gruppeVon(String uuid) {
        // Returns the first group listing this UUID, by a linear scan over all groups.
        for (Gruppe g : inhalt.gruppen) {
            if (g.mitglieder.contains(uuid)) return g;
        }
        return null;
    }
}
