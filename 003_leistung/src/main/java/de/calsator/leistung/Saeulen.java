/*
 * Computes terrain columns from the noise generator and caches them per thread by cells of 4×4
 * blocks. The first request in a cell evaluates all sixteen columns top to bottom and stores them,
 * and later requests in that cell read the stored arrays. Each thread's cache is an access-ordered
 * LinkedHashMap capped at MAX cells. leeren bumps a shared generation counter, and each thread
 * discards its own cache on its next call once it sees the change. roh and aktiv let a thread mark
 * that it should work without the cache, and TREFFER and NEU count hits and newly built cells for
 * bericht.
 */
package de.calsator.leistung;

import de.quavero.dtc.biomes.worldgen.PortNoiseColumns;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Zwischenspeicher fuer Gelaendesaeulen.
 *
 * Eine Anfrage rechnet gleich alle Saeulen ihrer Zelle von vier mal vier
 * Bloecken; weitere Anfragen in derselben Zelle kommen aus dem je Thread
 * gehaltenen Speicher.
 */
public final class Saeulen {

    /**
     * On unless b7.leistung.rein is true or b7.leistung.saeulen is set to false; an unset property
     * leaves it on.
     */
    public static final boolean AN =
            !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.saeulen"));

    /**
     * Cells kept per thread, 48 by default; each cell holds sixteen full-height columns.
     */
    private static final int MAX = Integer.getInteger("b7.leistung.saeulen.zellen", 48);

    /** Je Thread: gesetzt, solange ohne Zwischenspeicher gerechnet werden soll. */
    private static final ThreadLocal<boolean[]> ROH = ThreadLocal.withInitial(() -> new boolean[]{ false });
    /**
     * Volatile so that a bump from leeren on one thread is seen by every other thread's next
     * saeule call.
     */
    private static volatile int generation;

    /**
     * The one-element array gives a mutable per-thread flag without replacing the ThreadLocal
     * value.
     */
    public static void roh(boolean an) {
        ROH.get()[0] = an;
    }

    public static boolean aktiv() {
        return AN && !ROH.get()[0];
    }

    public static void leeren() {
        generation++;
        // Die Zwischenspeicher der anderen Threads raeumen wir nicht selbst:
        // sie sehen die neue Generation und legen sich neu an.
    }

    public static final LongAdder TREFFER = new LongAdder();
    public static final LongAdder NEU = new LongAdder();

    private static final ThreadLocal<Zwischen> ZWISCHEN = ThreadLocal.withInitial(Zwischen::new);

    private record Zelle(Object generator, Object zufall, NoiseSettings einstellungen,
                         Object fluessig, int x0, int z0) {}

    private static final class Zwischen extends LinkedHashMap<Zelle, BlockState[][]> {
        int generation;

        Zwischen() {
            // The true flag orders entries by access, so together with removeEldestEntry the least
            // recently used cell is dropped once size exceeds MAX.
            super(64, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Zelle, BlockState[][]> eldest) {
            return size() > MAX;
        }
    }

    /**
     * Liefert die Saeule an (x4, z4): fuellt auf Wunsch out und gibt die Hoehe
     * ueber dem obersten Block zurueck, auf den stoppt zutrifft.
     */
    public static OptionalInt saeule(Object generator, NoiseGeneratorSettings settings,
                                     Aquifer.FluidPicker fluessig, LevelHeightAccessor welt,
                                     RandomState zufall, int x4, int z4,
                                     MutableObject<NoiseColumn> out, Predicate<BlockState> stoppt) {
        NoiseSettings einstellungen = settings.noiseSettings().clampToHeightAccessor(welt);
        if (einstellungen.height() <= 0) {
            return OptionalInt.empty();
        }
        int seite = 4;
        // floorDiv rounds toward negative infinity so negative coordinates land in the right cell:
        // x4 = -3 gives floorDiv -1, ax = -4 and offset x4 - ax = 1.
        int ax = Math.floorDiv(x4, seite) * seite;
        int az = Math.floorDiv(z4, seite) * seite;
        Zwischen zw = ZWISCHEN.get();
        int gen = generation;
        if (zw.generation != gen) {
            zw.clear();
            zw.generation = gen;
        }
        // Besides the cell corner, the key holds generator, random state, clamped settings and
        // fluid picker, so different generation setups do not share columns.
        Zelle schluessel = new Zelle(generator, zufall, einstellungen, fluessig, ax, az);
        BlockState[][] spalten = zw.get(schluessel);
        if (spalten == null) {
            // Sixteen columns indexed sx * 4 + sz, each with one entry per block of height, index
            // 0 being minY.
            spalten = new BlockState[seite * seite][einstellungen.height()];
            try (PortNoiseColumns acc = new PortNoiseColumns(1, zufall, ax, az, einstellungen,
                    null, settings, fluessig, Blender.empty())) {
                for (int sx = 0; sx < seite; sx++) {
                    for (int sz = 0; sz < seite; sz++) {
                        // Von oben nach unten.
                        for (int y = einstellungen.height() - 1; y >= 0; y--) {
                            acc.updateForX(ax + sx, 0.0);
                            acc.updateForZ(az + sz, 0.0);
                            acc.updateForY(einstellungen.minY() + y, 0.0);
                            BlockState stein = acc.getInterpolatedState();
                            // A null interpolated state falls back to the settings' default block,
                            // so a cached column has no null entries.
                            spalten[sx * seite + sz][y] = stein != null ? stein
                                    : settings.defaultBlock();
                        }
                    }
                }
            }
            zw.put(schluessel, spalten);
            NEU.increment();
        } else {
            TREFFER.increment();
        }
        // Picks the requested column inside the cell; both offsets lie in 0..3.
        BlockState[] spalte = spalten[(x4 - ax) * seite + (z4 - az)];
        if (out != null) {
            // The clone keeps the caller from altering the cached column.
            out.setValue(new NoiseColumn(einstellungen.minY(), spalte.clone()));
        }
        if (stoppt != null) {
            for (int y = spalte.length - 1; y >= 0; y--) {
                if (stoppt.test(spalte[y])) {
                    // Scans from the top and returns the height just above the highest match; with
                    // minY = -64 and a match at y = 70 the result is 7.
                    return OptionalInt.of(einstellungen.minY() + y + 1);
                }
            }
        }
        // Empty when stoppt is null or no block in the column matches.
        return OptionalInt.empty();
    }

    static String bericht() {
        long t = TREFFER.sum();
        long n = NEU.sum();
        // Hit ratio in percent; the zero check avoids dividing by zero before any request.
        return String.format(Locale.ROOT, "Gelände-Spalten %d aus vorhandener Zelle / %d neue Zellen (%.0f %%)",
                t, n, t + n == 0 ? 0.0 : 100.0 * t / (t + n));
    }
}
