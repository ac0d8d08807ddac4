/*
 * Runs through takt once per client tick. While a world is loaded, it keeps the current
 * ClientLevel and ClientPacketListener in weak references and every 200 world ticks trims a static
 * render-state map. After leaving a world, it waits 40 world-less ticks and then makes a single
 * cleanup pass. That pass sets listed static fields to null, calls listed forget methods, and
 * clears Entity-typed fields reached reflectively from the entity render dispatcher, its
 * renderers, models and layers, the level renderer, the Minecraft object and the game renderer. It
 * also resets the old world's chunk storage and the old connection's load tracker. Each step walks
 * class hierarchies up to Object, swallows per-field failures and returns a count, and takt adds
 * the counts up for one log line.
 */
package de.calsator.leistung;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Weltende auf dem Klienten: loest Merker, die die verlassene Welt weiter
 * erreichbar halten, und entkernt die alte Welt.
 */
public final class AufraeumenKlient {

    private AufraeumenKlient() {}

    /**
     * Pairs of fully qualified class name and static field name; index i here matches index i in
     * klientFelder.
     */
    private static final String[][] KLIENT_MERKER = {
            {"de.ixvenia.dtcruinwerk.client.ContentsClient", "lastLevel"},
            {"de.ixvenia.dtcdecor.client.ContentsClient", "lastLevel"},
            {"de.ixvenia.dtccore.client.ClientTableWorkSounds", "observedLevel"},
            {"de.ixvenia.dtccore.client.ConfirmedItemNoticeHud", "observedLevel"},
            {"com.ixnovik.survival.client.SurvivorSenseClient", "boundLevel"},
            {"com.ixnovik.survival.client.ClientSizedWorkbench", "connection"},
            {"com.ixnovik.survival.compat.arsenal.ArsenalBookClient", "trackedPlayer"},
            {"com.ixnovik.survival.compat.arsenal.ArsenalBookClient", "trackedLevel"},
            {"com.ixnovik.survival.client.HeavyAttackClient", "posedPlayer"},
            {"com.ixnovik.survival.client.MotorToolClient$TwoHandedPose", "swingPlayer"},
            {"com.ixnovik.vehicles.client.RiderHooks", "current"},
            {"de.ixvenia.b7arsenal.client.anim.GunAnimator", "stateLevel"},
            {"de.ixvenia.dtcblood.client.BloodClient", "currentLevel"},
            {"de.calsator.leistung.render.PaketZiel", "spieler"},
            {"de.calsator.leistung.render.PaketZiel", "welt"},
            {"de.ixvenia.nvidiadlss.ThirdPersonDlaaSequenceDriver", "ownedPlayer"},
    };

    /**
     * Filled only on the first cleanup pass; an entry stays null when the lookup yields null, and
     * the loop below then skips it.
     */
    private static final Field[] klientFelder = new Field[KLIENT_MERKER.length];
    /**
     * Set before the lookup and never reset, so the field lookup runs at most once per session,
     * even if it failed.
     */
    private static boolean gesucht;
    /**
     * Never cleared once set, so every later world-less period counts toward the 40-tick trigger.
     */
    private static boolean warInWelt;
    private static int menueTakte;

    /**
     * Merkt sich in der Welt die aktuelle Welt und Verbindung; 40 Takte nach
     * dem Verlassen der Welt werden einmalig alle Merker auf sie geloest.
     */
    public static void takt(Minecraft m) {
        ClientLevel st = m.level;
        if (st != null) {
            warInWelt = true;
            menueTakte = 0;
            // Every 200th tick with a world runs the partial trim, which keeps entries whose
            // entity still lives in the current level.
            if (++weltTakte % 200 == 0) zustaendePutzen(m, false);
            // A new WeakReference is created only when the level object changes, not on every
            // tick.
            if (alteWelt.get() != st) alteWelt = new WeakReference<>(st);
            ClientPacketListener v = m.getConnection();
            if (v != null && alteVerbindung.get() != v) alteVerbindung = new WeakReference<>(v);
            return;
        }
        // No world has been seen yet, for example in the menu right after start, so there is
        // nothing to clean up.
        if (!warInWelt) return;
        // Pre-increment with != means the pass runs exactly on the 40th world-less tick. Ticks 41
        // and later keep counting past 40, so the pass does not repeat until a world resets
        // menueTakte to 0.
        if (++menueTakte != 40) return;
        int getan = 0;
        try {
            if (!gesucht) {
                gesucht = true;
                for (int i = 0; i < KLIENT_MERKER.length; i++) {
                    klientFelder[i] = Aufraeumen.feld(KLIENT_MERKER[i][0], KLIENT_MERKER[i][1]);
                }
            }
            for (Field f : klientFelder) {
                // Final fields are skipped because Field.set throws on a static final field.
                if (f == null || Modifier.isFinal(f.getModifiers())) continue;
                try {
                    // Only fields that actually held a value are counted.
                    if (f.get(null) != null) {
                        f.set(null, null);
                        getan++;
                    }
                } catch (Throwable t) {
                    // ein Feld darf das andere nicht aufhalten.
                }
            }
        } catch (Throwable t) {
            // This catch covers the lookup loop, so a failure there ends the static-field step;
            // the steps below still run.
            B7Leistung.LOGGER.warn("B7LEISTUNG Weltende (Klient): {}", t.toString());
        }
        // Each of these steps catches its own errors, so one failing does not stop the others.
        int fremd = fremde();
        // If the old level has already been collected, get() returns null and vergessen returns 0.
        int vergessen = vergessen(alteWelt.get());
        int zeichner = schichten(m);
        int scherben = zustaendePutzen(m, true);
        int welt = weltZeichner(m);
        int literatur = spielMerker(m);
        // The old level and connection are read before both references are emptied on the next
        // lines, so the next pass cannot reach this world again.
        boolean chunks = entkernen(alteWelt.get(), alteVerbindung.get());
        alteWelt = new WeakReference<>(null);
        alteVerbindung = new WeakReference<>(null);
        // The boolean chunk result is not counted; a log line appears only if some reference was
        // cleared or the world was gutted.
        int zusammen = getan + fremd + vergessen + zeichner + scherben + welt + literatur;
        if (zusammen > 0 || chunks)
            B7Leistung.LOGGER.info(
                    "B7LEISTUNG Weltende (Klient): {} Merker auf die verlassene Welt geloest,"
                            + " alte Welt entkernt: {}",
                    zusammen, chunks);
    }

    /** Raeumt die Figur-Merker der Zeichner, ihrer Modelle und Schichten im Dispatcher. */
    private static int schichten(Minecraft m) {
        // Scans every non-static Map field of the dispatcher class and its superclasses and treats
        // the map values as renderers.
        int getan = 0;
        try {
            EntityRenderDispatcher d = m.getEntityRenderDispatcher();
            if (d == null) return 0;
            // Compares by reference, so a renderer registered under several keys is processed only
            // once.
            Set<Object> schon = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Class<?> k = d.getClass(); k != null && k != Object.class; k = k.getSuperclass())
                for (Field g : k.getDeclaredFields()) {
                    if (Modifier.isStatic(g.getModifiers())) continue;
                    if (!Map.class.isAssignableFrom(g.getType())) continue;
                    try {
                        g.setAccessible(true);
                        if (!(g.get(d) instanceof Map<?, ?> tab)) continue;
                        for (Object z : tab.values()) {
                            // Non-renderer values and renderers already handled are skipped.
                            if (!(z instanceof EntityRenderer) || !schon.add(z)) continue;
                            // The renderer's own Entity fields are cleared first. Its fields are
                            // then inspected: a Model field gets its Entity fields cleared, and
                            // each element of a List field is treated as a layer.
                            getan += wesenFelder(z);
                            for (Class<?> zz = z.getClass(); zz != null && zz != Object.class;
                                    zz = zz.getSuperclass())
                                for (Field sf : zz.getDeclaredFields()) {
                                    if (Modifier.isStatic(sf.getModifiers())) continue;
                                    if (sf.getType().isPrimitive()) continue;
                                    Object wert;
                                    try {
                                        sf.setAccessible(true);
                                        wert = sf.get(z);
                                    } catch (Throwable t) {
                                        continue;
                                    }
                                    if (wert instanceof Model) {
                                        getan += wesenFelder(wert);
                                    } else if (wert instanceof List<?> lst) {
                                        for (Object m2 : lst) {
                                            // For each layer: its RenderState fields that lead to
                                            // a world, its own Entity fields, and the Entity
                                            // fields of any models it holds.
                                            getan += schicht(m2);
                                            getan += wesenFelder(m2);
                                            getan += modelleIn(m2);
                                        }
                                    }
                                }
                        }
                    } catch (Throwable t) {
                        // ein Feld darf das andere nicht aufhalten.
                    }
                }
            // Finally the dispatcher's own Entity-typed fields, after all renderers.
            getan += wesenFelder(d);
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Weltende (Klient), Zeichner-Schichten: {}", t.toString());
        }
        return getan;
    }

    /** Nullt alle nicht-finalen {@link Entity}-Felder eines Objekts. */
    private static int wesenFelder(Object z) {
        if (z == null) return 0;
        int getan = 0;
        for (Class<?> zz = z.getClass(); zz != null && zz != Object.class; zz = zz.getSuperclass())
            for (Field f : zz.getDeclaredFields()) {
                // Static and final fields are skipped. Only fields whose declared type is Entity
                // or a subclass are touched, so an Entity stored in an Object field stays.
                // Example: one non-final Entity field holding a value plus one final one gives a
                // result of 1.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                if (!Entity.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    if (f.get(z) != null) { f.set(z, null); getan++; }
                } catch (Throwable t) {
                    // ein Feld darf das andere nicht aufhalten.
                }
            }
        return getan;
    }

    /** Raeumt die Figur-Felder aller Modelle, auf die ein Objekt zeigt. */
    private static int modelleIn(Object z) {
        // Null input gives 0, as in wesenFelder, so list elements can be passed without checks.
        if (z == null) return 0;
        int getan = 0;
        for (Class<?> zz = z.getClass(); zz != null && zz != Object.class; zz = zz.getSuperclass())
            for (Field f : zz.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                // Primitive fields cannot hold a Model. The runtime value is tested, so a model
                // stored in a field declared as Object still counts; only one level of fields is
                // examined.
                if (f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    if (f.get(z) instanceof Model mf) getan += wesenFelder(mf);
                } catch (Throwable t) {
                    // ein Feld darf das andere nicht aufhalten.
                }
            }
        return getan;
    }

    private static WeakReference<ClientLevel> alteWelt = new WeakReference<>(null);
    private static WeakReference<ClientPacketListener> alteVerbindung = new WeakReference<>(null);

    /**
     * Cached result of the single lookup guarded by zombieGesucht; it stays null if that lookup
     * yields nothing.
     */
    private static Field zombieZustaende;
    private static boolean zombieGesucht;
    private static int weltTakte;

    /**
     * Leert die Zeichenzustaende von DtcZombie: am Weltende alle, sonst nur
     * die von entfernten Figuren oder Figuren einer anderen Welt.
     */
    private static int zustaendePutzen(Minecraft m, boolean alle) {
        try {
            if (!zombieGesucht) {
                zombieGesucht = true;
                zombieZustaende = Aufraeumen.feld("de.ixvenia.dtczombie.port.client.RenderStates",
                        "CURRENT");
            }
            if (zombieZustaende == null) return 0;
            // A value that is not a Map, or an empty map, gives 0 without further work.
            if (!(zombieZustaende.get(null) instanceof java.util.Map<?, ?> tab) || tab.isEmpty())
                return 0;
            int vorher = tab.size();
            // Periodic mode: removes keys that are not entities, are removed, or belong to a level
            // other than the current one. Removing through keySet drops the whole map entry.
            if (!alle) {
                ClientLevel welt = m.level;
                tab.keySet().removeIf(k -> !(k instanceof Entity e) || e.isRemoved()
                        || e.level() != welt);
            } else {
                // End-of-world mode: the current level is gone, so every entry is dropped.
                tab.clear();
            }
            // Number of entries removed, for example 10 before and 7 after gives 3.
            return vorher - tab.size();
        } catch (Throwable t) {
            // Any failure, including concurrent modification of the map, is reported as 0 without
            // logging.
            return 0;
        }
    }

    /**
     * Clears Entity fields of the Minecraft object and game renderer, and hit results on entities,
     * but only while no world is loaded.
     */
    private static int spielMerker(Minecraft m) {
        // Nur ohne Welt.
        if (m.level != null) return 0;
        int getan = 0;
        try {
            getan += wesenFelder(m);
            getan += wesenFelder(m.gameRenderer);
            // Treffer auf Figuren im Minecraft-Objekt loesen.
            for (Class<?> zz = m.getClass(); zz != null && zz != Object.class;
                    zz = zz.getSuperclass())
                for (Field f : zz.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                        continue;
                    // Only fields declared as HitResult or a subtype are considered.
                    if (!HitResult.class.isAssignableFrom(f.getType())) continue;
                    try {
                        f.setAccessible(true);
                        // Only entity hits are nulled; a block hit stored in the same field is
                        // left in place.
                        if (f.get(m) instanceof EntityHitResult) { f.set(m, null); getan++; }
                    } catch (Throwable t) {
                    }
                }
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Weltende (Klient), Spiel-Merker: {}", t.toString());
        }
        return getan;
    }

    /** Nullt die Figur-Felder des Welt-Zeichners, solange keine Welt geladen ist. */
    private static int weltZeichner(Minecraft m) {
        int getan = 0;
        try {
            LevelRenderer w = m.levelRenderer;
            // While a world is loaded the level renderer's entity fields are in use, so nothing is
            // cleared then.
            if (w == null || m.level != null) return 0;
            for (Class<?> zz = w.getClass(); zz != null && zz != Object.class; zz = zz.getSuperclass())
                for (Field f : zz.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                        continue;
                    if (!Entity.class.isAssignableFrom(f.getType())) continue;
                    try {
                        f.setAccessible(true);
                        if (f.get(w) != null) { f.set(w, null); getan++; }
                    } catch (Throwable t) {
                    }
                }
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn(
                    "B7LEISTUNG Weltende (Klient), Welt-Zeichner: {}", t.toString());
        }
        return getan;
    }

    /** Nullt RenderState-Felder einer Schicht, die zu einer Figur oder Welt fuehren. */
    private static int schicht(Object o) {
        if (o == null) return 0;
        int getan = 0;
        for (Class<?> zz = o.getClass(); zz != null && zz != Object.class; zz = zz.getSuperclass())
            for (Field f : zz.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                    continue;
                // The filter uses the declared type's class name ending in RenderState, not a
                // common supertype.
                if (!f.getType().getName().endsWith("RenderState")) continue;
                try {
                    f.setAccessible(true);
                    Object wert = f.get(o);
                    if (wert == null) continue;
                    // A state is nulled only if the search below reaches an Entity or a Level from
                    // it.
                    if (!haeltWelt(wert)) continue;
                    f.set(o, null);
                    getan++;
                } catch (Throwable t2) {
                    // ein Feld darf das andere nicht aufhalten.
                }
            }
        return getan;
    }

    /**
     * Begrenzte Breitensuche ueber Felder, Reihen, Sammlungen und Tabellen:
     * fuehrt das Objekt in hoechstens vier Stufen zu einer Figur oder Welt?
     */
    private static boolean haeltWelt(Object wurzel) {
        // Used as a FIFO queue, so the search is breadth-first despite the name.
        ArrayDeque<Object> stapel = new ArrayDeque<>();
        // Holds the depth of each object already queued, compared by reference, which also
        // prevents cycles from looping.
        IdentityHashMap<Object, Integer> gesehen = new IdentityHashMap<>();
        stapel.add(wurzel);
        gesehen.put(wurzel, 0);
        int pruefe = 0;
        // At most 4000 objects are taken from the queue, so a large graph ends with false.
        while (!stapel.isEmpty() && pruefe++ < 4000) {
            Object zz = stapel.poll();
            // The check runs before the depth limit, so an Entity or Level found at depth 4 still
            // counts. Example: root 0, its field values 1, and so on; depth-4 objects are tested
            // but not expanded.
            if (zz instanceof Entity || zz instanceof Level) return true;
            int tiefe = gesehen.get(zz);
            if (tiefe >= 4) continue;
            Class<?> k = zz.getClass();
            // Enums and java.lang types such as String or boxed numbers are not expanded.
            if (k.isEnum() || k.getName().startsWith("java.lang.")) continue;
            if (k.isArray()) {
                // Primitive arrays hold no references; object arrays contribute only their first
                // 64 elements.
                if (k.getComponentType().isPrimitive()) continue;
                Object[] reihe = (Object[]) zz;
                for (int i = 0; i < reihe.length && i < 64; i++) dazu(reihe[i], tiefe + 1, stapel, gesehen);
                continue;
            }
            if (zz instanceof Collection<?> q) {
                int z = 0;
                // Only the first 64 elements in iteration order are queued; an iteration failure
                // ends only this collection.
                try { for (Object elem : q) { dazu(elem, tiefe + 1, stapel, gesehen);
                        if (++z >= 64) break; }
                } catch (Throwable t) { /* darf das andere nicht aufhalten */ }
                continue;
            }
            if (zz instanceof java.util.Map<?, ?> map) {
                int z = 0;
                // For maps only values are followed; keys are ignored.
                try { for (Object elem : map.values()) { dazu(elem, tiefe + 1, stapel, gesehen);
                        if (++z >= 64) break; }
                } catch (Throwable t) { /* darf das andere nicht aufhalten */ }
                continue;
            }
            // Any other object: every non-static, non-primitive field across its class hierarchy.
            for (Class<?> kk = k; kk != null && kk != Object.class; kk = kk.getSuperclass())
                for (Field f : kk.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    try {
                        f.setAccessible(true);
                        dazu(f.get(zz), tiefe + 1, stapel, gesehen);
                    } catch (Throwable t) { /* darf das andere nicht aufhalten */ }
                }
        }
        return false;
    }

    private static void dazu(Object z, int tiefe, ArrayDeque<Object> stapel,
                             IdentityHashMap<Object, Integer> gesehen) {
        // Null and already-seen objects are skipped. The first recorded depth is kept, which in
        // FIFO order is the smallest.
        if (z == null || gesehen.containsKey(z)) return;
        gesehen.put(z, tiefe);
        stapel.add(z);
    }

    /** Klassen mit einer statischen Methode (Level), die ihre Merker auf die Welt loest. */
    private static final String[][] VERGESSEN = {
            {"de.ixvenia.dtcfurniture.api.power.PowerTicker", "forget"}};

    /**
     * Calls each listed static method with the old level and counts the successful calls, not the
     * references those methods release.
     */
    private static int vergessen(ClientLevel st) {
        if (st == null) return 0;
        int getan = 0;
        for (String[] k : VERGESSEN) {
            try {
                // getMethod finds only public methods with exactly one Level parameter; the null
                // receiver means a static call.
                Class.forName(k[0]).getMethod(k[1],
                        net.minecraft.world.level.Level.class).invoke(null, st);
                getan++;
            } catch (Throwable t) {
                // fehlende Klasse oder Methode wird uebergangen.
            }
        }
        return getan;
    }

    /** Fremde Merker: Klasse, statisches Feld des Besitzers, Feld am Besitzer, das genullt wird. */
    private static final String[][] FREMD_MERKER = {
            { "team.creative.ambientsounds.AmbientSounds", "TICK_HANDLER", "environment" },
    };

    /**
     * For each entry it reads the static owner, then sets the named instance field on that owner
     * to null.
     */
    private static int fremde() {
        int getan = 0;
        for (String[] k : FREMD_MERKER) {
            try {
                Field feld = Aufraeumen.feld(k[0], k[1]);
                if (feld == null) continue;
                Object besitzer = feld.get(null);
                if (besitzer == null) continue;
                Field merker = null;
                // Searches from the owner's runtime class upward and stops at the first class
                // declaring the field name.
                for (Class<?> zz = besitzer.getClass(); zz != null && zz != Object.class
                        && merker == null; zz = zz.getSuperclass()) {
                    try {
                        merker = zz.getDeclaredField(k[2]);
                    } catch (NoSuchFieldException zu) {
                    }
                }
                // Final fields cannot be set, and primitive fields cannot be set to null.
                if (merker == null || Modifier.isFinal(merker.getModifiers())
                        || merker.getType().isPrimitive()) continue;
                merker.setAccessible(true);
                // A field that is already null is not counted.
                if (merker.get(besitzer) == null) continue;
                merker.set(besitzer, null);
                getan++;
            } catch (Throwable t) {
                // ein Feld darf das andere nicht aufhalten.
            }
        }
        return getan;
    }

    /**
     * Entkernt die verlassene Welt und Verbindung, sofern sie nicht mehr die
     * aktuellen sind: Chunk-Ablage leeren und den Lade-Tracker loesen.
     */
    private static boolean entkernen(ClientLevel st,
                                     ClientPacketListener listener) {
        boolean getan = false;
        try {
            // Only a level that is no longer the current one is touched, compared by reference.
            if (st != null && st != Minecraft.getInstance().level) {
                ClientChunkCache chunks = st.getChunkSource();
                // Sichtmitte weit weg verlegen und den Radius neu setzen, damit die Ablage neu angelegt wird.
                chunks.updateViewCenter(1800000, 1800000);
                // Two different radii in a row mean at least one call differs from the radius the
                // storage had before.
                chunks.updateViewRadius(2);
                chunks.updateViewRadius(3);
                getan = true;
            }
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Weltende (Klient), Chunk-Ablage: {}", t.toString());
        }
        try {
            // The tracker is released only on a connection that is no longer the current one.
            if (listener != null && listener != Minecraft.getInstance().getConnection()) {
                Field feld = null;
                // The loop condition stops at the first class, from the most derived upward, that
                // declares levelLoadTracker.
                for (Class<?> zz = listener.getClass(); zz != null && zz != Object.class
                        && feld == null; zz = zz.getSuperclass()) {
                    try {
                        feld = zz.getDeclaredField("levelLoadTracker");
                    } catch (NoSuchFieldException zu) {
                    }
                }
                if (feld != null) {
                    feld.setAccessible(true);
                    Object tracker = feld.get(listener);
                    if (tracker != null) {
                        Class<?> klasse = tracker.getClass();
                        // Walks the tracker's hierarchy until the field is found; the break ends
                        // the search once found, whether or not it was cleared.
                        while (klasse != null && klasse != Object.class) {
                            try {
                                Field block = klasse.getDeclaredField("serverChunkStatusView");
                                if (!Modifier.isFinal(block.getModifiers())) {
                                    block.setAccessible(true);
                                    if (block.get(tracker) != null) {
                                        block.set(tracker, null);
                                        getan = true;
                                    }
                                }
                                break;
                            } catch (NoSuchFieldException zu) {
                                klasse = klasse.getSuperclass();
                            }
                        }
                        // The tracker field on the listener is nulled after its inner field, and
                        // only if it is not final.
                        if (!Modifier.isFinal(feld.getModifiers())) {
                            feld.set(listener, null);
                            getan = true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn(
                    "B7LEISTUNG Weltende (Klient), Lade-Anzeige: {}", t.toString());
        }
        // True if either the chunk reset or any tracker field succeeded; the two sections fail
        // independently.
        return getan;
    }
}
