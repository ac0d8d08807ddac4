/*
 * Called once the server shuts down, this clears what other parts still hold in static fields, so
 * they drop their references to the finished server and its levels. It first runs the shutdown
 * hooks of three other classes, then a series of helpers. Each helper finds classes and fields by
 * name through reflection, clears or nulls what points at the ended server, and returns a count.
 * The counts are added up and logged. A class or field that is not present makes its helper return
 * 0 rather than fail. The only shared state is the cached field table used by serverMerker.
 */
package de.calsator.leistung;

import com.google.common.cache.Cache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Weltende (B7): löst die Verweise statischer Merker auf die beendete
 * Welt.
 */
public final class Aufraeumen {

    private Aufraeumen() {}

    /**
     * Löst die Verweise statischer Merker auf den beendeten Server und
     * meldet die Zahl der in anderen Teilen gelösten Verweise.
     */
    public static void serverEnde(MinecraftServer server) {
        // A null server returns at once, with no hooks run and nothing logged.
        if (server == null) return;
        int gelöst = 0;
        // Each hook has its own try, so a failure in one (including linkage errors, since
        // Throwable is caught) is logged as a warning and the later hooks and helpers still run.
        try { Lastregler.serverEnde(server); }
        catch (Throwable t) { B7Leistung.LOGGER.warn("B7LEISTUNG Weltende: Lastregler {}", t.toString()); }
        try { Kopflampe.serverEnde(server); }
        catch (Throwable t) { B7Leistung.LOGGER.warn("B7LEISTUNG Weltende: Kopflampe {}", t.toString()); }
        try { Beutedichte.serverEnde(server); }
        catch (Throwable t) { B7Leistung.LOGGER.warn("B7LEISTUNG Weltende: Beutedichte {}", t.toString()); }
        // Every helper below catches its own failures and returns 0, so the sum always reaches the
        // log line. The counts are not all of one kind: a cleared map with 3 entries adds 3, but
        // kodierSpeicher adds at most 1.
        gelöst += ladeAnzeige(server);
        gelöst += v9Listener();
        gelöst += protoAblagen();
        gelöst += kartenLeeren();
        gelöst += generatorLoesen(server);
        gelöst += kodierSpeicher();
        gelöst += serverMerker(server);
        gelöst += moebelOrdnung(server);
        gelöst += schilder(server);
        gelöst += regale(server);
        B7Leistung.LOGGER.info("B7LEISTUNG Weltende: Verweise auf die beendete Welt geloest"
                + " (in anderen Block-7-Teilen: {})", gelöst);
    }

    /** Statische Server-/Welt-Merker anderer Teile ({@code Klasse}, {@code Feld}).
     *  Felder ohne {@code final}, die auf den beendeten Server oder eine seiner
     *  Welten zeigen, werden auf null gesetzt. */
    private static final String[][] SERVER_MERKER = {
        {"de.calsator.leistung.Vorbereitung",                "server"},
        {"de.calsator.leistung.Vorbereitung",                "level"},
        {"com.ixnovik.cities.DtcCities", "naturalCityServer"},
        {"com.ixnovik.cities.DtcCities",                          "v4FreshWorldServer"},
        {"de.quavero.settlements.runtime.worldgen.v9.facts.V10PilotRegionAuthority", "serverIdentity"},
        {"com.ixnovik.immersiveloot.ConsumeRules",                      "queueOwner"},
        {"com.ixnovik.immersiveloot.B7Beute",                           "merkServer"},
        {"de.quavero.dtc.biomes.worldgen.B7Vorflaeche",    "server"}};

    /**
     * Same index as SERVER_MERKER; an entry stays null when its class or field could not be found.
     */
    private static final Field[] serverFelder = new Field[SERVER_MERKER.length];
    /**
     * Read and written only inside the synchronized serverMerker, so the lookup runs once.
     */
    private static boolean serverGesucht;

    private static synchronized int serverMerker(MinecraftServer server) {
        int z = 0;
        try {
            // The lookup result from the first call is kept, and every later call reuses it.
            if (!serverGesucht) {
                serverGesucht = true;
                for (int i = 0; i < SERVER_MERKER.length; i++)
                    serverFelder[i] = feld(SERVER_MERKER[i][0], SERVER_MERKER[i][1]);
            }
            for (Field f : serverFelder) {
                // Final fields are skipped because setting a static final field through reflection
                // throws.
                if (f == null || Modifier.isFinal(f.getModifiers())) continue;
                try {
                    Object wert = f.get(null);
                    // Comparison is by identity. A field holding a level of some other server
                    // instance is left alone.
                    if (wert == server
                            || (wert instanceof ServerLevel l && l.getServer() == server)) {
                        f.set(null, null);
                        z++;
                    }
                } catch (Throwable ignoriert) { }
            }
        } catch (Throwable ignoriert) { }
        return z;
    }

    /** Löst in den {@code LevelLoadListener}-Feldern des Servers (auch in
     *  seinen Oberklassen) den Verweis {@code serverChunkStatusView}. Der
     *  Griff geht über Namen, weil die Listener-Klassen hier nicht bekannt
     *  sind. */
    private static int ladeAnzeige(MinecraftServer server) {
        int z = 0;
        try {
            for (Class<?> kl = server.getClass(); kl != null && kl != Object.class;
                    kl = kl.getSuperclass()) {
                for (Field f : kl.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (!f.getType().getName().endsWith("LevelLoadListener")) continue;
                    f.setAccessible(true);
                    z += blickLoesen(f.get(server), 0);
                }
            }
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Weltende: Lade-Anzeige {}", t.toString());
        }
        return z;
    }

    /** Setzt {@code serverChunkStatusView} auf null und steigt in
     *  verschachtelte Listener ab, höchstens bis Ebene 3. */
    private static int blickLoesen(Object listener, int ebene) {
        // Levels 0 to 3 are searched and level 4 returns 0, which also ends any loop between
        // listeners that refer to each other.
        if (listener == null || ebene > 3) return 0;
        int z = 0;
        // getDeclaredFields only returns a class's own fields, so each superclass up to Object is
        // walked.
        for (Class<?> kl = listener.getClass(); kl != null && kl != Object.class;
                kl = kl.getSuperclass()) {
            for (Field f : kl.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    // Matched by name alone, whatever the field's type. It is counted only when a
                    // non-null value was actually cleared.
                    if (f.getName().equals("serverChunkStatusView")) {
                        if (!Modifier.isFinal(f.getModifiers())) {
                            f.setAccessible(true);
                            if (f.get(listener) != null) { f.set(listener, null); z++; }
                        }
                        // This keeps the view field from also being treated as a nested listener.
                        continue;
                    }
                    if (!f.getType().getName().endsWith("LevelLoadListener")) continue;
                    f.setAccessible(true);
                    z += blickLoesen(f.get(listener), ebene + 1);
                } catch (Throwable ignoriert) { }
            }
        }
        return z;
    }

    /** Leert die {@code retainedListeners} des V9-Koordinators. */
    private static int v9Listener() {
        try {
            Field feld = feld("de.quavero.settlements.runtime.worldgen.v9"
                    + ".facts.V9RuntimeLoadGenerationCoordinator", "INSTANCE");
            if (feld == null) return 0;
            Object besitzer = feld.get(null);
            if (besitzer == null) return 0;
            // Looked up only on the runtime class of the instance. If the field is absent,
            // NoSuchFieldException returns 0 with no warning.
            Field merker = besitzer.getClass().getDeclaredField("retainedListeners");
            merker.setAccessible(true);
            if (!(merker.get(besitzer) instanceof Map<?, ?> karte)) return 0;
            // The size is read before clearing, so the count is the number of entries removed.
            int z = karte.size();
            karte.clear();
            return z;
        } catch (NoSuchFieldException e) {
            return 0;
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Weltende: V9-Listener {}", t.toString());
            return 0;
        }
    }

    /** Leert {@code PROTO_STORES} in jeder der beiden Attachments-Klassen,
     *  die vorhanden ist. */
    private static int protoAblagen() {
        int z = 0;
        // Both class names are tried on their own; a missing one just gives a null field and adds
        // nothing.
        for (String paket : new String[]{
                "de.calsator.world.port201.Attachments",
                "de.ixvenia.dtccore.port201.Attachments"}) {
            try {
                Field feld = feld(paket, "PROTO_STORES");
                if (feld != null && feld.get(null) instanceof Map<?, ?> karte) {
                    z += karte.size();
                    karte.clear();
                }
            } catch (Throwable ignoriert) { }
        }
        return z;
    }

    /** Setzt {@code roadCorridorProvider} in den Generatoren aller Welten auf
     *  null, gesucht in den Oberklassen bis zu den Klassen des Kerns. */
    private static int generatorLoesen(MinecraftServer server) {
        int z = 0;
        try {
            // Identity set: a generator shared by several levels is handled only once, because add
            // returns false on repeats.
            Set<Object> werte = Collections.newSetFromMap(new IdentityHashMap<>());
            for (ServerLevel welt : server.getAllLevels()) {
                ChunkGenerator gen;
                // A level whose generator cannot be read is skipped, and the other levels are
                // still handled.
                try { gen = welt.getChunkSource().getGenerator(); }
                catch (Throwable ignoriert) { continue; }
                if (gen == null || !werte.add(gen)) continue;
                // The walk stops at the first class in the net.minecraft package, so only fields
                // declared in subclasses outside the base game are searched. A matching field is
                // cleared at each level where it is declared.
                for (Class<?> kl = gen.getClass(); kl != null && kl != Object.class
                        && !kl.getName().startsWith("net.minecraft."); kl = kl.getSuperclass()) {
                    try {
                        Field feld = kl.getDeclaredField("roadCorridorProvider");
                        if (Modifier.isStatic(feld.getModifiers()) || Modifier.isFinal(feld.getModifiers()))
                            continue;
                        feld.setAccessible(true);
                        if (feld.get(gen) != null) { feld.set(gen, null); z++; }
                    } catch (NoSuchFieldException ignoriert) { }
                }
            }
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Weltende: Generator {}", t.toString());
        }
        return z;
    }

    /** Leert den Zwischenspeicher der Komponentenkodierung; zählt 1, wenn er
     *  nicht leer war. */
    private static int kodierSpeicher() {
        try {
            Field feld = feld("net.minecraft.core.component.DataComponents", "ENCODER_CACHE");
            if (feld == null) return 0;
            Object speicher = feld.get(null);
            if (speicher == null) return 0;
            // The field is looked up on the runtime class of the stored object, not on its
            // superclasses.
            Field merker = speicher.getClass().getDeclaredField("cache");
            merker.setAccessible(true);
            if (!(merker.get(speicher) instanceof Cache<?, ?> zwischen))
                return 0;
            long alt = zwischen.size();
            zwischen.invalidateAll();
            // Returns 1 rather than the entry count, as documented above; an empty cache adds 0.
            return alt > 0 ? 1 : 0;
        } catch (NoSuchFieldException e) {
            return 0;
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Weltende: Kodier-Zwischenspeicher {}", t.toString());
            return 0;
        }
    }

    /** Statische Maps anderer Teile ({@code Klasse}, {@code Feld}), die beim
     *  Weltende geleert werden. */
    private static final String[][] KARTEN = {
            {"de.calsator.neofab.Neuladen", "GEHALTEN"},
            {"de.calsator.neofab.neoforge.common.world.ModifiableBiomeInfo", "CACHE"},
            {"de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo", "CACHE"},
            {"de.calsator.neofab.neoforge.common.util.FakePlayerFactory", "CACHE"},
            {"de.calsator.neofab.neoforge.common.CommonHooks", "TOD"},
    };

    private static int kartenLeeren() {
        int z = 0;
        // Entries are independent. A missing class or a value that is not a Map is skipped.
        for (String[] eintrag : KARTEN) {
            try {
                Field feld = feld(eintrag[0], eintrag[1]);
                if (feld != null && feld.get(null) instanceof Map<?, ?> karte) {
                    z += karte.size();
                    karte.clear();
                }
            } catch (Throwable ignoriert) { }
        }
        return z;
    }

    /** Deklariertes Feld nach dem Namen, zugänglich gemacht. {@code null},
     *  wenn Klasse oder Feld fehlen. */
    static Field feld(String klasse, String name) {
        // Class.forName initialises the class, so a lookup can run its static initialiser. Any
        // failure, whether missing class, missing field or refused access, becomes null.
        try {
            Field feld = Class.forName(klasse).getDeclaredField(name);
            feld.setAccessible(true);
            return feld;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Setzt {@code regServer} auf null, wenn er auf den beendeten Server
     *  zeigt. */
    private static int moebelOrdnung(MinecraftServer server) {
        try {
            Field feld = feld("com.ixnovik.cities.city.materialization.v4.B7MoebelOrdnung", "regServer");
            // Cleared only when the field holds exactly this server. A null value returns 0
            // because server is non-null here.
            if (feld == null || feld.get(null) != server) return 0;
            feld.set(null, null);
            return 1;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Ersetzt die Siedlungsabfrage der Wegweiser durch eine leere, wenn sie
     *  den beendeten Server hält. */
    private static int schilder(MinecraftServer server) {
        try {
            Field feld = feld("com.ixnovik.roadnetwork.corridor.CorridorSignage", "settlements");
            if (feld == null) return 0;
            Object blick = feld.get(null);
            // haelt only looks at fields declared on the object's own class, not inherited ones.
            if (blick == null || !haelt(blick, server)) return 0;
            // Leere Abfrage statt null.
            feld.set(null, (Function<String, Optional>) s -> Optional.empty());
            return 1;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Ob ein nicht-statisches Objektfeld von {@code besitzer} genau
     *  {@code gesucht} enthält. */
    private static boolean haelt(Object besitzer, Object gesucht) {
        try {
            for (Field feld : besitzer.getClass().getDeclaredFields()) {
                // Primitive fields cannot hold the reference, and static fields are not part of
                // this object.
                if (Modifier.isStatic(feld.getModifiers()) || feld.getType().isPrimitive()) continue;
                feld.setAccessible(true);
                // Identity comparison; the first match ends the search.
                if (feld.get(besitzer) == gesucht) return true;
            }
        } catch (Throwable t) { }
        return false;
    }

    /** Entfernt aus den Regal-Warteschlangen die Einträge, deren Feld
     *  {@code stufe} eine Welt des beendeten Servers ist. */
    private static int regale(MinecraftServer server) {
        int z = 0;
        try {
            // The field of the nested entry class, used to read each queued entry's level.
            Field stufe = feld("com.ixnovik.immersiveloot.B7Regale$Geladen", "stufe");
            if (stufe == null) return 0;
            for (String stapel : new String[]{"WARTET", "SPAETER", "SPAETER_FOLGE"}) {
                Field feld = feld("com.ixnovik.immersiveloot.B7Regale", stapel);
                // A missing field, or a value that is not a Collection, skips only that queue.
                if (feld == null || !(feld.get(null) instanceof Collection<?> liste)) continue;
                int vorher = liste.size();
                // An entry whose field read throws, for example because it is of another class, is
                // kept.
                liste.removeIf(eintrag -> {
                    try {
                        return stufe.get(eintrag) instanceof ServerLevel welt
                                && welt.getServer() == server;
                    } catch (Throwable t) { return false; }
                });
                // Removed count as a size difference: 5 before and 2 after adds 3.
                z += vorher - liste.size();
            }
        } catch (Throwable ignoriert) { }
        return z;
    }
}
