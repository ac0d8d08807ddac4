/*
 * Drives the static entry points of Lastregler directly, without a game. It covers the feeder's
 * run count and known cells, the cell scan it runs in place of the caller, the wait after a scan
 * while a game runs, the limit on forced run-state writes and the pool for the capital
 * measurement. The regulator's state is static and outlives each test. For that reason spielLaeuft
 * is reset after every test, and the report counters are compared as differences between before
 * and after.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The load regulator's rules for the road feeder, the capital measurement and the run-state writes, as the
 * mixins hand them on (LastFeederMixin, LastHauptstadtMixin, LastBildSpeicherMixin).
 */
class LastreglerTest {
    @TempDir
    Path dir;

    @BeforeEach
    void spielordner() {
        // the profile the regulator asks for reads the config folder of the game
        System.setProperty("fml.gameDir", dir.toString());
    }

    @AfterEach
    void zuruecksetzen() {
        // A test that leaves the game marked as running would make later tests wait after each
        // scan.
        Lastregler.spielLaeuft = false;
    }

    @Test
    void derZubringerUeberspringtZellenDieErSchonGescanntHat() {
        Lastregler.feederStart();
        try {
            // The third argument decides the outcome: (5, 6), reported with false, stays a
            // candidate, while cells reported with true are dropped.
            Lastregler.feederBekannt(3, 4, true);
            Lastregler.feederBekannt(5, 6, false);
            Lastregler.feederBekannt(-3, -4, true);
            List<long[]> offen = Lastregler.feederKandidaten(List.of(
                    new long[] {3, 4}, new long[] {5, 6}, new long[] {4, 3}, new long[] {3, -4}, new long[] {-3, -4}));
            // only the scanned ones are left out; swapped or sign-flipped coordinates are other cells
            assertEquals(List.of("5,6", "4,3", "3,-4"), zellen(offen));
        } finally {
            Lastregler.feederEnde();
        }
    }

    @Test
    void einNeuerZubringerLaufBeginntOhneBekannteZellenAuchNachEinemEndeZuviel() {
        Lastregler.feederStart();
        Lastregler.feederBekannt(7, 7, true);
        Lastregler.feederEnde();
        // an end without its start must not leave the count below zero ...
        Lastregler.feederEnde();
        // ... so the next start is a first start again and forgets the cells of the last run
        Lastregler.feederStart();
        try {
            // (7, 7) was known in the first run and is offered again, which shows that the set was
            // cleared.
            assertEquals(List.of("7,7"), zellen(Lastregler.feederKandidaten(List.of(new long[] {7, 7}))));
        } finally {
            Lastregler.feederEnde();
        }
    }

    private static List<String> zellen(List<long[]> liste) {
        List<String> s = new ArrayList<>();
        for (long[] z : liste) {
            s.add(z[0] + "," + z[1]);
        }
        return s;
    }

    @Test
    void derReglerFuehrtDenZellscanSelbstAusUndLaesstEinenGestopptenAus() {
        List<long[]> gescannt = new ArrayList<>();
        boolean[] ausserReihe = new boolean[1];
        long[] zelle = {2, 9};
        // vorZelle returns true after it has run the scan itself. The callback records its cell
        // and whether ausserReihe was set while it ran.
        assertTrue(Lastregler.vorZelle(null, zelle, 0, 0, () -> false, new Object(), (welt, z) -> {
            gescannt.add(z);
            ausserReihe[0] = Lastregler.ausserReihe;
        }));
        assertEquals(1, gescannt.size());
        assertArrayEquals(zelle, gescannt.get(0));
        assertTrue(ausserReihe[0], "the scan did not run as the regulator's own");
        // The flag is cleared again once the scan is over.
        assertFalse(Lastregler.ausserReihe);

        // A stop supplier that already answers true makes vorZelle return false without ever
        // calling the scanner.
        assertFalse(Lastregler.vorZelle(null, zelle, 0, 0, () -> true, new Object(), (welt, z) -> gescannt.add(z)));
        assertEquals(1, gescannt.size(), "a stopped feeder's cell was scanned");
    }

    @Test
    void imSpielWartetDerZubringerNachDemScanBisZumStopp() throws Exception {
        Lastregler.spielLaeuft = true;
        Object pause = new Object();
        boolean[] gestoppt = new boolean[1];
        long a = System.nanoTime();
        // a slow cell (200 ms) leaves the feeder its 25 %: it waits up to 500 ms afterwards ...
        Lastregler.vorZelle(null, new long[] {0, 0}, 0, 0, () -> gestoppt[0], pause, (welt, z) -> schlafen(200));
        long mitWarten = System.nanoTime() - a;
        // The 200 ms scan plus a wait of up to 500 ms gives about 700 ms; the bound of 650 leaves
        // room for timer slack.
        assertTrue(mitWarten >= TimeUnit.MILLISECONDS.toNanos(650), "no wait in game: " + mitWarten / 1_000_000 + " ms");

        // ... unless it is stopped: a stop ends the wait
        Thread stopp = new Thread(() -> {
            schlafen(250);
            // The flag is set and notifyAll is sent under the same lock that vorZelle receives, so
            // the waiting feeder wakes early instead of sleeping out its time.
            synchronized (pause) {
                gestoppt[0] = true;
                pause.notifyAll();
            }
        });
        a = System.nanoTime();
        stopp.start();
        Lastregler.vorZelle(null, new long[] {0, 0}, 0, 0, () -> gestoppt[0], pause, (welt, z) -> schlafen(200));
        stopp.join();
        // The stop comes at about 250 ms, just after the 200 ms scan, so the whole call must end
        // well below the 700 ms of a full wait.
        assertTrue(System.nanoTime() - a < TimeUnit.MILLISECONDS.toNanos(600), "a stop did not end the wait");
    }

    private static void schlafen(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void imSpielWirdDerLaufstandHoechstensAlleZehnSekundenErzwungen() throws Exception {
        try (FileChannel kanal = FileChannel.open(dir.resolve("stand"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE)) {
            long[] vorher = laufstand();
            // Traced by the counts: the two writes outside the game are forced. Both writes in
            // game fall within 10 s of the forced write just before them and are left out. This
            // gives 2 forced and 2 left out.
            Lastregler.bildSpeicher(kanal, false);
            Lastregler.spielLaeuft = true;
            Lastregler.bildSpeicher(kanal, true);
            Lastregler.bildSpeicher(kanal, true);
            Lastregler.spielLaeuft = false;
            Lastregler.bildSpeicher(kanal, false);
            long[] nachher = laufstand();
            // outside the game every write is forced; in game the ones within 10 s of the last are left out
            assertEquals(2, nachher[0] - vorher[0]);
            assertEquals(2, nachher[1] - vorher[1]);
        }
    }

    private static long[] laufstand() {
        // Both counters are read from the report text, so its wording must keep exactly this form.
        Matcher m = Pattern.compile("Laufstand erzwungen (\\d+)/ausgelassen (\\d+)").matcher(Lastregler.bericht());
        assertTrue(m.find(), Lastregler.bericht());
        return new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
    }

    @Test
    void dieHauptstadtMessungLaeuftAufDemEigenenPool() throws Exception {
        // The supplier returns the name of the thread it runs on, and the future must complete
        // within 10 s.
        Object ergebnis = Lastregler.hauptstadt(() -> Thread.currentThread().getName()).get(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(ergebnis).startsWith("b7-hauptstadt-"), String.valueOf(ergebnis));
    }
}
