package de.calsator.leistung;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Rechnet die Regal-Anzeige eines Chunks, bevor er an den Spieler geht.
 *
 * Die Rechnung selbst liegt in b7-loot und wird per Reflexion aufgerufen.
 * Chunks, die hier schon gerechnet wurden, ueberspringt der Nachlauf von
 * b7-loot; schlaegt die Rechnung fehl, uebernimmt er wie bisher.
 */
public final class Regalsicht {

    private Regalsicht() {}

    /**
     * Only "aus", in any case, switches this off. With the empty default it stays on.
     */
    private static final boolean AUS = "aus".equalsIgnoreCase(System.getProperty("b7.regalsicht", ""));

    /** TRUE: Anzeige gerechnet; FALSE: hier nicht mehr anfassen. */
    private static final Map<LevelChunk, Boolean> FERTIG =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Je Block: hat er eine Ganzzahl-Eigenschaft "leer", ist er ein Regal. */
    private static final Map<Block, Boolean> HAT = new IdentityHashMap<>();

    private static Method rechne;
    private static Field taktStart;
    private static boolean gesucht;
    private static boolean gemeldet;
    private static boolean fehlerGemeldet;

    /** Die Rechnung, die wir selber anstossen -- sonst waere sie als Nachlauf-Nutzen gezaehlt. */
    private static boolean selbst;

    private static volatile long gerechnet;
    private static volatile long nanos;
    private static volatile long laengster;
    private static volatile long vomNachlauf;
    private static volatile long uebersprungen;

    /** Rechnet die Anzeige des Chunks einmal, bevor er gesendet wird. */
    public static void vorSenden(ServerLevel level, LevelChunk chunk) {
        if (AUS || level == null || chunk == null) return;
        if (FERTIG.containsKey(chunk)) return;
        try {
            // Nur auf dem Server-Thread.
            if (!level.getServer().isSameThread()) return;
            if (!hatRegale(chunk) || !such()) {
                FERTIG.put(chunk, Boolean.FALSE); // kein Regal, nie wieder anfassen
                return;
            }
            long t0 = System.nanoTime();
            // Den Taktbeginn eine Stunde in die Zukunft legen, damit die Rechnung
            // nicht wegen ihres Zeitbudgets abbricht.
            taktStart.setLong(null, t0 + 3_600_000_000_000L);
            // While set, schonErledigt does not skip our own call, and erledigt does not count it
            // for the Nachlauf. The finally resets it even when the call throws.
            selbst = true;
            try {
                // Exceptions arrive wrapped in InvocationTargetException and fall into the catch
                // below, which marks the chunk FALSE.
                rechne.invoke(null, level, chunk, 0);
            } finally {
                selbst = false;
            }
            FERTIG.put(chunk, Boolean.TRUE);
            long dauer = System.nanoTime() - t0;
            gerechnet++;
            nanos += dauer;
            // Der erste Lauf zaehlt nicht fuer den laengsten.
            if (gerechnet > 1 && dauer > laengster) laengster = dauer;
            if (!gemeldet) {
                gemeldet = true;
                B7Leistung.LOGGER.info("B7LEISTUNG Regalsicht: die Regal-Anzeige wird gerechnet, bevor ein Chunk an den Spieler geht");
            }
        } catch (Throwable t) {
            // FALSE stops further attempts here, but schonErledigt still answers false, so the
            // Nachlauf computes the chunk.
            FERTIG.put(chunk, Boolean.FALSE);
            if (!fehlerGemeldet) {
                fehlerGemeldet = true;
                B7Leistung.LOGGER.warn("B7LEISTUNG Regalsicht: Anzeige vor dem Senden nicht gerechnet, der Nachlauf von b7-loot uebernimmt", t);
            }
        }
    }

    /**
     * Der Nachlauf hat den Chunk angefasst -- ob durch uns oder durch ihn,
     * ist fuer die Rechnung gleich.
     */
    public static void erledigt(LevelChunk chunk) {
        if (AUS || chunk == null) return;
        // Overrides an earlier FALSE.
        FERTIG.put(chunk, Boolean.TRUE);
        if (!selbst) vomNachlauf++;
    }

    /** Diesen Chunk nicht ein zweites Mal durchrechnen. */
    public static boolean schonErledigt(LevelChunk chunk, int phase) {
        // Only phase 0 is ever skipped.
        if (AUS || selbst || phase != 0 || chunk == null) return false;
        boolean fertig = Boolean.TRUE.equals(FERTIG.get(chunk));
        if (fertig) uebersprungen++;
        return fertig;
    }

    private static boolean hatRegale(LevelChunk chunk) {
        for (LevelChunkSection sec : chunk.getSections()) {
            if (sec == null || sec.hasOnlyAir()) continue;
            if (sec.maybeHas(st -> hat(st.getBlock()))) return true;
        }
        return false;
    }

    private static boolean hat(Block block) {
        Boolean e = HAT.get(block);
        if (e == null) {
            // A missing property yields null, and instanceof then gives false.
            e = block.getStateDefinition().getProperty("leer") instanceof IntegerProperty;
            HAT.put(block, e);
        }
        return e;
    }

    private static boolean such() {
        // The lookup runs only once. After a failure every chunk with shelves gets FALSE and is
        // left to the Nachlauf.
        if (!gesucht) {
            gesucht = true;
            try {
                Class<?> klasse = Class.forName("com.ixnovik.immersiveloot.B7Regale");
                Method m = klasse.getDeclaredMethod("chunk", ServerLevel.class, LevelChunk.class, int.class);
                Field f = klasse.getDeclaredField("taktStart");
                m.setAccessible(true);
                f.setAccessible(true);
                rechne = m;
                // taktStart is set only when both members were found, and rechne stays null
                // otherwise.
                taktStart = f;
            } catch (Throwable t) {
                rechne = null;
            }
        }
        return rechne != null;
    }

    public static String stand() {
        return String.format(Locale.ROOT,
                "vor dem Senden gerechnet %d Chunks in %.1f ms (laengster %.2f ms), vom Nachlauf fertig %d, im Nachlauf uebersprungen %d",
                gerechnet, nanos / 1_000_000.0, laengster / 1_000_000.0, vomNachlauf, uebersprungen);
    }

    /** Ist die Anzeige des Chunks schon gerechnet? */
    public static boolean fertig(LevelChunk chunk) {
        return Boolean.TRUE.equals(FERTIG.get(chunk));
    }
}
